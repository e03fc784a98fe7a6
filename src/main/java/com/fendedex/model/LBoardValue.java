/*
 * Holds one leaderboard row (ids, score, display name and location) and fills it from a Gson
 * JsonObject by hand in fromJson. The SerializedName annotations give the same key names for
 * Gson's reflective mapping.
 */
package com.fendedex.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class LBoardValue {
	@SerializedName("unid")
	private int unid;
	@SerializedName("appid")
	private String appid;
	@SerializedName("bid")
	private String bid;
	@SerializedName("score")
	private int score;
	@SerializedName("numId")
	private int numId;
	@SerializedName("displayName")
	private String displayName;
	@SerializedName("location")
	private String location;
	public int getUnid() {
		return unid;
	}
	public void setUnid(int unid) {
		this.unid = unid;
	}
	public String getAppid() {
		return appid;
	}
	public void setAppid(String appid) {
		this.appid = appid;
	}
	public String getBid() {
		return bid;
	}
	public void setBid(String bid) {
		this.bid = bid;
	}
	public int getScore() {
		return score;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public int getNumId() {
		return numId;
	}
	public void setNumId(int numId) {
		this.numId = numId;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	
	/**
	 * Each of the seven keys is copied only when present, so a missing key leaves 0 in the int
	 * fields and null in the strings; for example {"score":12} yields score 12 and unid 0. A
	 * present value that getAsInt cannot read as a number, such as "abc" for score, makes the call
	 * throw instead of being skipped.
	 */
	public static LBoardValue fromJson(JsonObject obj) {
		LBoardValue value = new LBoardValue();
		if (obj.has("unid")) {
			value.unid = obj.get("unid").getAsInt();
		}
		if (obj.has("appid")) {
			value.appid = obj.get("appid").getAsString();
		}
		if (obj.has("bid")) {
			value.bid = obj.get("bid").getAsString();
		}
		if (obj.has("score")) {
			value.score = obj.get("score").getAsInt();
		}
		if (obj.has("numId")) {
			value.numId = obj.get("numId").getAsInt();
		}
		if (obj.has("displayName")) {
			value.displayName = obj.get("displayName").getAsString();
		}
		if (obj.has("location")) {
			value.location = obj.get("location").getAsString();
		}
		return value;
	}
}
