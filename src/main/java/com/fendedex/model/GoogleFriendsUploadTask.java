/*
 * Turns the friends list into JSON and logs it, then saves it locally under a key built from the
 * current unid and the Google platform code. It then uploads the JSON for the signed-in Google
 * account's id and logs the server reply.
 */
package com.fendedex.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

final class GoogleFriendsUploadTask implements Runnable {
	GoogleFriendsUploadTask(List friends) {
		super();
		this.friends = friends;
	}

	private final List friends;

	@Override
	public final void run() {
		// A failure at any step, including reading the Google account, is only logged.
		try {
			String googleFriends = new Gson().toJson(friends);
			AppUtils.logger.info("upload friends:{}", googleFriends);
			AppUtils.saveValue(
					"FRIEND_STATUS_" + AppUtils.getUnid() + "_" + SocialPlatform.GOOGLE.getCode(),
					googleFriends);
			JsonObject ret = AccountApi.uploadFriends(AppUtils.googleCalls.getAccount().getId(),
					googleFriends);
			AppUtils.logger.info("upload friend result:{}", ret);
		} catch (Exception e) {
			AppUtils.logger.warn("Exception", e);
		}
	}

}
