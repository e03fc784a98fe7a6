/*
 * Turns the friends list into JSON with Gson and saves it locally under a key built from the
 * current unid and the Facebook platform code. It then uploads the same JSON for the given user
 * id.
 */
package com.fendedex.model;

import com.google.gson.Gson;

import java.util.List;

final class FacebookFriendsUploadTask implements Runnable {
	private final List friends;
	private final String userId;

	FacebookFriendsUploadTask( List friends,  String userId) {
		super();
		this.friends = friends;
		this.userId = userId;
	}

	public final void run() {
		// A failure in serializing, saving or uploading is only logged.
		try {
			String array = new Gson().toJson(friends);
			AppUtils.saveValue(
					"FRIEND_STATUS_" + AppUtils.getUnid() + "_" + SocialPlatform.FACEBOOK.getCode(),
					array);
			AccountApi.uploadFriends(userId, array);
		} catch (Exception e) {
			AppUtils.logger.warn("Exception",e);
		}
	}
}
