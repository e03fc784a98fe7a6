/*
 * Turns the account server's app-info JSON into a ServerAppInfo by reading each known key by hand.
 * Keys that are absent leave string fields null and numeric fields 0. The product, pay and app
 * configuration maps are always created as TreeMaps, which are empty when their key is missing and
 * sorted by key otherwise.
 */
package com.fendedex.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

final class ServerAppInfo {

	@SerializedName("app_id")
	private String appId;

	@SerializedName("res_data")
	protected String resData;
	
	@SerializedName("res_size")
	protected long resSize;

	@SerializedName("google_key")
	protected String googleKey;

	@SerializedName("vungle_free_currency")
	protected int vungleFreeCurrency;

	@SerializedName("productMap")
	protected Map<String, ProductInfo> products;
	
	@SerializedName("payConfig")
    private Map<String, String> payConfig;
	
	@SerializedName("appConfig")
	protected Map<String, JsonModel> appConfigs;
	
	/**
	 * Scalars are read only when their key exists, so a reply without res_size leaves resSize at
	 * 0.
	 */
	public static ServerAppInfo parse(JsonObject jsonObject) {
		JsonObject content = new Gson().fromJson(jsonObject, JsonObject.class);
		ServerAppInfo result = new ServerAppInfo();
		
		// parse catches nothing. A present key of the wrong type, such as a non-numeric res_size,
		// makes the getAs call throw to the caller.
		if (content.has("app_id")) {
			result.appId = content.get("app_id").getAsString();
		}
		if (content.has("res_data")) {
			result.resData = content.get("res_data").getAsString();
		}
		if (content.has("res_size")) {
			result.resSize = content.get("res_size").getAsLong();
		}
		if (content.has("google_key")) {
			result.googleKey = content.get("google_key").getAsString();
		}
		if (content.has("vungle_free_currency")) {
			result.vungleFreeCurrency = content.get("vungle_free_currency")
					.getAsInt();
		}
		if (content.has("pub_key")) {
			content.get("pub_key").getAsString();
		}
		if (content.has("plugin_flag")) {
			content.get("plugin_flag").getAsBoolean();
		}
		// Created on every call, so products is never null after parse. Each productMap value must
		// be a JSON object for getAsJsonObject, and TreeMap keeps the keys sorted for toString.
		result.products = new TreeMap<String, ProductInfo>();
		if (content.has("productMap")) {
			Set<Entry<String, JsonElement>> set = jsonObject.get("productMap")
					.getAsJsonObject().entrySet();
			for (Entry<String, JsonElement> element : set) {
				result.products.put(element.getKey(), ProductInfo.fromJson(element
						.getValue().getAsJsonObject()));
			}
		}
		// Each payConfig value must be a JSON primitive, because getAsString is called on it.
		result.payConfig = new TreeMap<String, String>();
		if (content.has("payConfig")) {
			Set<Entry<String, JsonElement>> set = jsonObject.get("payConfig")
					.getAsJsonObject().entrySet();
			for (Entry<String, JsonElement> element : set) {
				result.payConfig.put(element.getKey(), element
						.getValue().getAsString());
			}
		}
		result.appConfigs = new TreeMap<String, JsonModel>();
		if (content.has("appConfig")) {
			final Set<Entry<String, JsonElement>> set = jsonObject
					.get("appConfig").getAsJsonObject().entrySet();
			for (final Entry<String, JsonElement> element : set) {
				result.appConfigs
						.put(element.getKey(), JsonModel
								.fromJson(element.getValue().getAsJsonObject()));
			}
		}
		return result;
	}

	/**
	 * Lists only appId and products; the other fields are left out.
	 */
	@Override
	public final String toString() {
		return "ServerAppinfo [app_id=" + appId + ", productMap=" + products
				+ "]";
	}
}
