/*
 * Wraps one GoogleApiClient that signs in with the Plus and Games APIs and offers leaderboard,
 * achievement and friend-list calls on top of it. connect stores the activity and callbacks and
 * starts the connection. A failure with a resolution launches it under request 9001, and the host
 * activity must forward its results to handleActivityResult, which reconnects or reports a null
 * account. onConnected replays logged achievement updates on a background thread, builds, saves
 * and reports the GoogleAccount, then loads visible people, whose result reaches onResult and the
 * friends callback. The resolving flag, the stored activity and the callbacks are shared across
 * these asynchronous callbacks.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GoogleCalls implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback, OnInvitationReceivedListener {
	static final Logger logger = LoggerFactory.getLogger(GoogleCalls.class);
	/**
	 * True while a resolution activity started in onConnectionFailed is pending; further failures
	 * are ignored until handleActivityResult clears it for request 9001.
	 */
	private boolean resolving=false;
	/**
	 * Set only by connect; it hosts the resolution and leaderboard activities, so it is null
	 * before connect runs.
	 */
	private Activity activity;
	private GoogleApiClient client;
	/**
	 * Filled in onConnected when a current person is returned; otherwise it keeps its earlier
	 * value, null at first.
	 */
	private GoogleAccount account;
	private GoogleAccountCallback accountCallback;
	/**
	 * Kept so that handleActivityResult can run them when the matching request code returns.
	 */
	private VoidCallback leaderboardCallback;
	private VoidCallback achievementsCallback;
	private FriendsCallback friendsCallback;
	
	/**
	 * Holds a person's id, display name and optional email; Gson writes them under the names given
	 * in SerializedName.
	 */
	public static class GoogleAccount{
		@SerializedName(value="id")
		private String id;
		@SerializedName(value="displayName")
		private String displayName;
		@SerializedName(value="email")
		private String email;
		
		public GoogleAccount(Person p,String email){
			this.id=p.getId();
			this.displayName=p.getDisplayName();
			this.email=email;
		}
		/**
		 * Email stays null; onResult builds friend entries this way.
		 */
		public GoogleAccount(Person p){
			this(p,null);
		}
		public String getEmail() {
			return email;
		}
		public String getId() {
			return id;
		}
		public String getDisplayName() {
			return displayName;
		}
		/**
		 * Leaves every field null so that toGoogleAccount can fill only the keys it finds.
		 */
		public GoogleAccount(){
			super();
		}
		@Override
		public String toString() {
			return "GoogleAccount [id=" + id + ", displayName=" + displayName
					+ ", email=" + email + "]";
		}
		/**
		 * The JSON stored under google_plus_account_save, which toGoogleAccount reads back.
		 */
		public String toJsonString() {
			return new Gson().toJson(this);
		}
		/**
		 * Parses the text into a JsonObject and copies only the keys that are present, so missing
		 * ones stay null; for example {"id":"7"} gives id "7" with a null display name and email.
		 */
		public static GoogleAccount toGoogleAccount(String data) {
			logger.debug("Google Account data:{}", data);
			JsonObject accountObj = new Gson().fromJson(data, JsonObject.class);
			GoogleAccount account = new GoogleAccount();
			if (accountObj.has("id")) {
				account.id = accountObj.get("id").getAsString();
			}
			
			if (accountObj.has("displayName")) {
				account.displayName = accountObj.get("displayName").getAsString();
			}
			
			if (accountObj.has("email")) {
				account.email = accountObj.get("email").getAsString();
			}
			
			logger.info("account obj:{}", account);
			return account;
		}
		
	}
	
	public static interface FriendsCallback{
		public void postFriends(List<GoogleAccount> friends);
	}
	
	public static interface GoogleAccountCallback{
		public void postGoogleAccount(GoogleAccount account);
	}
	

	/**
	 * Registers this object as both the connection and failure listener; nothing connects until
	 * connect is called.
	 */
	public GoogleCalls(Context context){
		client=new GoogleApiClient.Builder(context)
			.addConnectionCallbacks(this).addOnConnectionFailedListener(this)
			.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_PROFILE)
			.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
			.addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
	}
	
	/**
	 * Fire-and-forget: no result or status reaches the caller.
	 */
	public final void submitScore(String leaderboardID,long score){
		Games.Leaderboards.submitScore(client, leaderboardID, score);
	}
	public final void submitScoreWithTag(String leaderboardID,long score,String tag){
		Games.Leaderboards.submitScore(client, leaderboardID, score,tag);
	}
	/**
	 * submitScoreImmediate yields a PendingResult; the callback gets the cast result whatever its
	 * status, so status checks are left to the callback.
	 */
	public final void submitScoreAsync(String leaderboardID,long score,final ArgCallback<Leaderboards.SubmitScoreResult> callback){
		PendingResult<Leaderboards.SubmitScoreResult> presult = Games.Leaderboards.submitScoreImmediate(client, leaderboardID, score);
		presult.setResultCallback(new ResultCallback() {
			@Override
			public void onResult(Result result) {
				Leaderboards.SubmitScoreResult submitScoreresult = (Leaderboards.SubmitScoreResult) result;
				callback.callback(submitScoreresult);
			}
		});
	}
	public final void submitScoreWithTagAsync(String leaderboardID,long score,String tag,final ArgCallback<Leaderboards.SubmitScoreResult> callback){
		PendingResult<Leaderboards.SubmitScoreResult> presult = Games.Leaderboards.submitScoreImmediate(client, leaderboardID, score,tag);
		presult.setResultCallback(new ResultCallback() {
			@Override
			public void onResult(Result result) {
				Leaderboards.SubmitScoreResult submitScoreresult = (Leaderboards.SubmitScoreResult) result;
				callback.callback(submitScoreresult);
			}
		});
	}
	public final void showLeaderboard(String leaderboardID,VoidCallback callback){
		// Stored even when not connected, so a later 9003 result would still run the latest
		// callback.
		leaderboardCallback=callback;
		// Request code 9003 is matched in handleActivityResult to run leaderboardCallback.
		// activity is null until connect has run; without a connection the callback runs at once.
		if(client.isConnected()){
			activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(client, leaderboardID), 9003);
		}else if(callback!=null){
			callback.callback();
		}
	}
	public final GoogleApiClient getClient(){
		return client;
	}
	
	/**
	 * The fields are set before client.connect, so onConnected and onConnectionFailed see this
	 * activity and these callbacks. If anything throws, it is only logged and neither callback
	 * runs.
	 */
	public final void connect(Activity activity,GoogleAccountCallback accountCallback,FriendsCallback friendsCallback){
		try{
			this.activity=activity;
			this.accountCallback=accountCallback;		
			this.friendsCallback=friendsCallback;
			client.connect();
		}catch(Throwable e){
			logger.warn("Exception", e);
		}
	}
	
	/**
	 * Produces a JSON array string of achievements; false asks for cached data rather than a
	 * forced reload. On a non-OK status the callback still runs, with "[]".
	 */
	public final void loadAchievements(final ArgCallback<String> callback){
		PendingResult<Achievements.LoadAchievementsResult> ap = Games.Achievements.load(client, false);
		ap.setResultCallback(new ResultCallback() {
			@Override
			public void onResult(Result result) {
				Achievements.LoadAchievementsResult r = (Achievements.LoadAchievementsResult) result;
				com.google.gson.JsonArray ajson = new com.google.gson.JsonArray();
				int statusCode = r.getStatus().getStatusCode();
				if (statusCode == GamesStatusCodes.STATUS_OK) {
					AchievementBuffer buf = r.getAchievements();
					try {
						int item_count = buf.getCount();
						for (int i = 0; i < item_count; i++) {
							Achievement ach = buf.get(i);
							logger.warn("ahievements_load:{} {} {}", ach.getAchievementId(), ach.getName(), ach.getType());
							JsonObject aobj = new JsonObject();
							aobj.addProperty("achievementId", ach.getAchievementId());
							aobj.addProperty("name", ach.getName());
							aobj.addProperty("description", ach.getDescription());
							// Integer division by 1000 drops the last three digits, e.g. 1234567
							// becomes 1234.
							aobj.addProperty("lastUpdated", ach.getLastUpdatedTimestamp() / 1000);
							aobj.addProperty("state", ach.getState());
							aobj.addProperty("revealedImageUrl", ach.getRevealedImageUrl());
							aobj.addProperty("unlockedImageUrl", ach.getUnlockedImageUrl());
							aobj.addProperty("xpValue", ach.getXpValue());
							aobj.addProperty("type", ach.getType());
							// Step fields are added only for incremental achievements, so readers
							// must treat them as optional.
							if (ach.getType() == Achievement.TYPE_INCREMENTAL) {
								aobj.addProperty("currentSteps", ach.getCurrentSteps());
								aobj.addProperty("totalSteps", ach.getTotalSteps());
								aobj.addProperty("formattedCurrentSteps", ach.getFormattedCurrentSteps());
								aobj.addProperty("formattedTotalSteps", ach.getFormattedTotalSteps());
							}
							ajson.add(aobj);
						}
					} finally {
						// Closed in finally so the buffer is released even if reading an entry
						// throws.
						buf.close();
					}
				}
				callback.callback(ajson.toString());
			}
		});
	}
	
	/**
	 * The callback is stored only when the achievements screen is really launched. When not
	 * connected, or if launching throws, it runs at once, so the caller always gets it once.
	 */
	public final void showAchievements(Activity activity,VoidCallback callback){
		try{
			if(client.isConnected()){
				achievementsCallback=callback;
				activity.startActivityForResult(Games.Achievements.getAchievementsIntent(client), 9002);
			}else{
				if(callback!=null){
					callback.callback();
				}
			}
		}catch(Exception e){
			logger.warn("Exception", e);
			if(callback!=null){
				callback.callback();
			}
		}
	}
	
	/**
	 * The log entry is removed only on STATUS_OK. A failed or null result leaves it for the next
	 * replay in onConnected.
	 */
	public final void revealAchievement(String achievementID,final String logId) {
		Games.Achievements.revealImmediate(client, achievementID).setResultCallback(new ResultCallback() {
			@Override
			public void onResult(Result result) {
				Achievements.UpdateAchievementResult r = (Achievements.UpdateAchievementResult) result;
				if (r != null && r.getStatus() != null && r.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
					AppUtils.removeAchievementLog(logId);
				}
			}
		});
	}

	/**
	 * Sets the absolute step count, unlike incrementAchievement, which adds numSteps; the log
	 * entry is removed only on STATUS_OK.
	 */
	public final void setAchievementSteps(String achievementID, int steps,final String logId) {
		Games.Achievements.setStepsImmediate(client, achievementID, steps)
				.setResultCallback(new ResultCallback() {
					@Override
					public void onResult(Result result) {
						Achievements.UpdateAchievementResult r = (Achievements.UpdateAchievementResult) result;
						if (r != null && r.getStatus() != null && r.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
							AppUtils.removeAchievementLog(logId);
						}
					}
				});
	}

	/**
	 * Removes the log entry only when the unlock returns STATUS_OK.
	 */
	public final void unlockAchievement(String achievementID,final String logId) {
		Games.Achievements.unlockImmediate(client, achievementID).setResultCallback(new ResultCallback() {
					@Override
					public void onResult(Result result) {
						Achievements.UpdateAchievementResult r = (Achievements.UpdateAchievementResult) result;
						if (r != null && r.getStatus() != null && r.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
							AppUtils.removeAchievementLog(logId);
						}
					}
				});
	}

	/**
	 * Adds numSteps to the current progress. Replaying an entry that succeeded but was not removed
	 * would add the steps again.
	 */
	public final void incrementAchievement(String achievementID, int numSteps,final String logId) {
		Games.Achievements.incrementImmediate(client, achievementID, numSteps)
				.setResultCallback(new ResultCallback() {
					@Override
					public void onResult(Result result) {
						Achievements.UpdateAchievementResult r = (Achievements.UpdateAchievementResult) result;
						if (r != null && r.getStatus() != null && r.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
							AppUtils.removeAchievementLog(logId);
						}
					}
				});
	}
	
	
	/**
	 * A resolvable failure opens the resolution under request 9001. If the intent cannot be sent,
	 * the client tries to connect again. With no resolution, or on any exception, a null account
	 * is posted.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		logger.debug("onConnectionFailed() called, result: {}", result);
		if(resolving){
			logger.debug("onConnectionFailed() ignoring connection failure; already resolving.");
			return;
		}
		try{
			if(result.hasResolution()){			
				try {
					result.startResolutionForResult(activity, 9001);
					// Set only after the launch succeeded, so a send failure leaves the flag
					// false.
					resolving = true;
				} catch (IntentSender.SendIntentException e) {
					logger.warn("Exception", e);
					client.connect();
					resolving=false;
				}
			}else{
				logger.warn("error have no resolution:{}",result);
				if(this.accountCallback!=null){
					this.accountCallback.postGoogleAccount(null);
				}
			}
		}catch(Throwable e){
			if(this.accountCallback!=null){
				this.accountCallback.postGoogleAccount(null);
			}
			logger.warn("Exception", e);
		}
	}
	
	public final GoogleAccount getAccount(){
		return account;
	}

	/**
	 * Runs on each successful connection, including reconnects from handleActivityResult and
	 * onConnectionSuspended, so the log replay and account posting repeat each time.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		logger.debug("onConnected() called. Sign in successful!");
		try{
			final GoogleCalls _self = this;
			{
				// Replays the locally logged achievement updates; each entry is removed once its update succeeds.
				Thread t = new Thread(){
					@Override
					public void run() {
						try {
							JsonArray alogs = AppUtils.getAchievementLogs();
							for (JsonElement log : alogs) {
								try {
									JsonObject logobj = log.getAsJsonObject();
									String log_id = logobj.get("log_id").getAsString();
									String logType = logobj.get("type").getAsString();
									String achievementId = logobj.get("achievementId").getAsString();
									// Only increment and setSteps use the value; it defaults to 0
									// when absent.
									int logVal = 0;
									if (logobj.has("val")) {
										logVal = logobj.get("val").getAsInt();
									}
	
									// Entries of any other type are skipped and stay in the log.
									if ("increment".equalsIgnoreCase(logType)) {
										_self.incrementAchievement(achievementId, logVal, log_id);
									} else if ("reveal".equalsIgnoreCase(logType)) {
										_self.revealAchievement(achievementId, log_id);
									} else if ("unlock".equalsIgnoreCase(logType)) {
										_self.unlockAchievement(achievementId, log_id);
									} else if ("setSteps".equalsIgnoreCase(logType)) {
										_self.setAchievementSteps(achievementId, logVal, log_id);
									}
								} catch (Exception e) {
									logger.warn("Exception", e);
								}
							}
						} catch (Exception e) {
							logger.warn("Exception", e);
						}
					}
				};
				t.start();
			}
			
			// When no current person is returned, no account is built or posted, but people are
			// still loaded below.
			if(Plus.PeopleApi.getCurrentPerson(client)!=null){
				Person person= Plus.PeopleApi.getCurrentPerson(client);
				// If reading the account name throws, the account is kept without an email.
				try{account=new GoogleAccount(person,Plus.AccountApi.getAccountName(client));}catch(Exception e){
					account=new GoogleAccount(person);
					logger.warn("Error for get Account", e);
				}
				logger.info("googleAccount json_data:{}", new Gson().toJson(account));
				// Same JSON as toJsonString, so toGoogleAccount can rebuild the account later.
				AppUtils.saveValue("google_plus_account_save", new Gson().toJson(account));
				
				if(this.accountCallback!=null){
					this.accountCallback.postGoogleAccount(account);
				}
				
			}
			// A null page token asks for the first page; its result arrives in onResult because
			// this object is the callback.
			PendingResult<People.LoadPeopleResult> circle = Plus.PeopleApi.loadVisible(client, null);
			circle.setResultCallback(this);
		}catch(Exception e){
			if(this.accountCallback!=null){
				this.accountCallback.postGoogleAccount(null);
			}
			logger.warn("Exception", e);
		}
	}
	
	
	/**
	 * Only the loadVisible request uses this object as its callback; the other requests have their
	 * own anonymous callbacks. Status code 0 is taken as success; any other status still posts an
	 * empty list.
	 */
	@Override
	public void onResult(Result result) {
		People.LoadPeopleResult peopleData = (People.LoadPeopleResult) result;
		logger.info("onResult peopleData:{}", peopleData);
		List<GoogleAccount> accounts = new ArrayList<>();
		try {
			if (peopleData.getStatus().getStatusCode() == 0) {
				PersonBuffer personBuffer = peopleData.getPersonBuffer();
				try {
					int count = personBuffer.getCount();
					for (int i = 0; i < count; i++) {
						accounts.add(new GoogleAccount(personBuffer.get(i)));
					}
				} finally {
					// Closed in finally so the buffer is released even if building an account
					// throws.
					personBuffer.close();
				}
			} else {
				logger.debug("Error requesting visible circles: {}", peopleData.getStatus());
			}
			if(friendsCallback!=null){
				friendsCallback.postFriends(accounts);
			}
		} catch (Throwable e) {
			logger.warn("Exception", e);
		}
	}

	/**
	 * Must receive the host activity's onActivityResult. For 9001 it clears resolving and either
	 * reconnects on RESULT_OK or posts a null account. 9003 and 9002 run the leaderboard and
	 * achievements callbacks; any other code is ignored.
	 */
	protected final void handleActivityResult(int requestCode, int responseCode,Intent intent){
		try{
			if (requestCode == 9001) {
				logger.debug("onActivityResult with requestCode == RC_SIGN_IN, responseCode={}, intent={}",responseCode, intent);
				resolving = false;
				if (responseCode == Activity.RESULT_OK) {
					client.connect();
				} else {
					if(this.accountCallback!=null){
						logger.warn("responseCode is not ok");
						this.accountCallback.postGoogleAccount(null);
					}
				}
				logger.warn("responseCode is not ok error...");
			} else if(requestCode==9003){
				if(leaderboardCallback!=null){
			    	leaderboardCallback.callback();
			    }
			}else if(requestCode==9002){
				if(achievementsCallback!=null){
					achievementsCallback.callback();
				}
			}
		}catch(Throwable e){
			logger.warn("Exception", e);
		}
	}
	/**
	 * Tolerates a null or unconnected client and only logs any error.
	 */
	public final void disconnect(){
		try{
			if(client!=null&&client.isConnected()){
				client.disconnect();
			}
		}catch(Throwable e){
			logger.warn("throwable", e);
		}
	}

	/**
	 * Reconnecting will run onConnected again once it succeeds.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		logger.debug("onConnectionSuspended() called. Trying to reconnect.");
		try{
			if(client!=null){
				client.connect();
			}
		}catch(Throwable th){
			logger.warn("throwable", th);
		}
		
	}

	/**
	 * Invitations are only logged here; nothing is stored or forwarded.
	 */
	@Override
	public void onInvitationReceived(Invitation invitation) {
		logger.info("invite income...");
	}

	@Override
	public void onInvitationRemoved(String invitationId) {
		logger.info("invite remove");
	}

	

}
