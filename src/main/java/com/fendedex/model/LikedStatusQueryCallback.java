/*
 * Reads a liked-pages query reply and sets the status's liked flag by matching entry ids against
 * the status id. Both branches then hand the status to the result callback.
 */
package com.fendedex.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class LikedStatusQueryCallback implements ArgCallback {
	LikedStatusQueryCallback(ArgCallback resultCallback, FbLikedStatus status) {
		super();
		this.resultCallback = resultCallback;
		this.status = status;
	}

	private final ArgCallback resultCallback;
	private final FbLikedStatus status;

	@Override
	public  void callback(Object response) {
		JsonObject ret = (JsonObject) response;
		AppUtils.logger.info("queryLikedStatus ret:{}", ret);
		boolean hasData = ret != null && ret.has("data");
		if (hasData) {
			JsonArray data = ret.getAsJsonArray(
					"data");
			// The flag is overwritten for each entry until one matches. For example, ids a then b
			// with status id b give false, then true, and the loop stops. An empty array leaves
			// the flag unchanged.
			for (JsonElement datum : data) {
				final JsonObject o = datum.getAsJsonObject();
				status.setLiked(
						o.get(
								"id").getAsString().equals(status.getId()));
				if (status.isLiked()) {
					break;
				}
			}
			resultCallback.callback(status);
		} else {
			// A null reply or a reply without data returns the status unchanged.
			resultCallback.callback(status);
		}
	}

}
