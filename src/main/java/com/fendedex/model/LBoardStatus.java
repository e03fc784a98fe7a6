/*
 * Builds a leaderboard status from JSON: one entry for the current player in myValue and a list of
 * other entries, each parsed by LBoardValue.fromJson. The string overload parses the text with
 * Gson and hands the resulting JsonObject to the object overload.
 */
package com.fendedex.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LBoardStatus {
	@SerializedName("myValue")
	private LBoardValue myValue;
	@SerializedName("otherValues")
	private List<LBoardValue> otherValues;
	public LBoardValue getMyValue() {
		return myValue;
	}
	public void setMyValue(LBoardValue myValue) {
		this.myValue = myValue;
	}
	public List<LBoardValue> getOtherValues() {
		return otherValues;
	}
	public void setOtherValues(List<LBoardValue> otherValues) {
		this.otherValues = otherValues;
	}
	
	public static LBoardStatus toLBoardStatus(String jsonStr) {
		JsonObject obj = new Gson().fromJson(jsonStr, JsonObject.class);
		return toLBoardStatus(obj);
	}
	/**
	 * A key that is absent leaves its field null, so callers must check both fields. An element of
	 * otherValues that is not a JSON object makes getAsJsonObject throw.
	 */
	public static LBoardStatus toLBoardStatus(JsonObject obj) {
		LBoardStatus lStatus = new LBoardStatus();
		if (obj.has("myValue")) {
			lStatus.myValue = LBoardValue.fromJson(obj.getAsJsonObject("myValue"));
		}
		if (obj.has("otherValues")) {
			lStatus.otherValues = new ArrayList<LBoardValue>();
			JsonArray array = obj.getAsJsonArray("otherValues");
			for (JsonElement e : array) {
				lStatus.otherValues.add(LBoardValue.fromJson(e.getAsJsonObject()));
			}
		}
		return lStatus;
	}
}
