/*
 * Runs the Google Play Games real-time multiplayer handshake and hands back a RoomSession. connect
 * shows RoomChoiceDialog, whose buttons start quick automatch, the opponent picker (request 10000)
 * or the invitation inbox (request 10001). onActivityResult turns a picker or inbox result into a
 * create or join call. The room callbacks then open the waiting room (request 10002), whose OK
 * result builds the session and reports success through ClientConnCallback. activity, callback,
 * apiClient, room, progressDialog and hostChoice are shared across these callbacks, so connect and
 * a dialog choice must come first.
 */
package com.fendedex.model;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RealTimeRoomConnector extends AdsCallback implements ConnectStrategy,
		RealTimeMessageReceivedListener, RoomStatusUpdateListener,
		RoomUpdateListener {
	private static final Logger log = LoggerFactory
			.getLogger(RealTimeRoomConnector.class);
	private Activity activity;
	private ClientConnCallback callback;
	private GoogleApiClient apiClient;
	/**
	 * Key under which this object is registered with AppUtils so activity results reach
	 * onActivityResult; it is separate from the 10000/10001/10002 codes used for the Games UI
	 * screens.
	 */
	private int requestCode = 400;
	private RoomSession session;
	private Room room;
	/**
	 * Created by each dialog choice and cancelled when a room fails, when the picker or inbox is
	 * cancelled, or when the waiting room returns; each of those cancels relies on a choice having
	 * been made first.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Passed to RoomSession as its host override: true after picking opponents, false after
	 * accepting an invitation, and null for quick automatch, so the session works out the host
	 * from participant IDs.
	 */
	private Boolean hostChoice = false;

	/**
	 * params[0] must be a GoogleApiClient; a missing or wrongly typed argument throws before any
	 * callback fires.
	 */
	@Override
	public final void connect(Activity activity, ClientConnCallback callback,
			Object... params) {
		this.activity = activity;
		this.callback = callback;
		this.apiClient = (GoogleApiClient) params[0];
		// A disconnected client fails at once. Otherwise this object is registered under
		// requestCode only if not already present, so repeated connects do not add it twice, and
		// then the player is asked how to find a match.
		if (!apiClient.isConnected()) {
			log.warn("client is not connect!");
			callback.connectCallback(false);
		} else {
			if (!AppUtils.hasAdsCallback(requestCode)) {
				AppUtils.addAdsCallback(requestCode, this);
			}
			new RoomChoiceDialog(activity).show();
		}
	}

	@Override
	public final ConnectSession getSession() {
		// Null until the waiting room returns OK; after a leave the same session remains but
		// reports not connected.
		return session;
	}

	// 创建房间配置
	private RoomConfig.Builder createRoomConfigBuilder() {
		// Every room config built here routes room updates, status updates and messages to this
		// object, which is how the callbacks below are reached.
		return RoomConfig.builder(this).setMessageReceivedListener(this)
				.setRoomStatusUpdateListener(this);
	}

	@Override
	public void onConnectedToRoom(Room connectedRoom) {
		log.info("onConnectedToRoom({})", connectedRoom);
		this.room = connectedRoom;
	}

	@Override
	public void onDisconnectedFromRoom(Room disconnectedRoom) {
		// Leaves by the id of the stored room rather than the argument, and lets the screen sleep
		// again.
		Games.RealTimeMultiplayer.leave(apiClient, this, room.getRoomId());
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onP2PConnected(String participantId) {
		log.info("onP2PDisconnected({})", participantId);
	}

	@Override
	public void onP2PDisconnected(String participantId) {
		log.info("onP2PDisconnected({})", participantId);
	}

	@Override
	public void onPeerDeclined(Room room, List<String> participantIds) {

	}

	@Override
	public void onPeerInvitedToRoom(Room room, List<String> participantIds) {
		log.info("onPeerInvitedToRoom({},{})", room, participantIds);
	}

	@Override
	public void onPeerJoined(Room room, List<String> participantIds) {
		log.info("onPeerJoined({},{})", room, participantIds);
	}

	@Override
	public void onPeerLeft(Room room, List<String> participantIds) {
		log.info("onPeersConnected({},{})", room, participantIds);
	}

	@Override
	public void onPeersConnected(Room room, List<String> participantIds) {
		log.info("onPeersConnected({},{})", room, participantIds);
	}

	@Override
	public void onPeersDisconnected(Room room, List<String> participantIds) {
		log.info("onPeersDisconnected({},{})", room, participantIds);
	}

	@Override
	public void onRoomAutoMatching(Room room) {
		log.info("onRoomAutoMatching({})", room);
	}

	@Override
	public void onRoomConnecting(Room room) {
		log.info("onRoomConnecting({})", room);
	}

	@Override
	public void onRealTimeMessageReceived(RealTimeMessage message) {
		// Incoming payloads go to the callback unchanged, with no sender information.
		callback.readCallback(message.getMessageData());
	}

	@Override
	public void onJoinedRoom(int statusCode, Room joinedRoom) {
		// Reached after accepting an invitation. Success opens the waiting room under 10002;
		// failure closes the progress dialog and reports false.
		if (statusCode != GamesStatusCodes.STATUS_OK) {
			progressDialog.cancel();
			callback.connectCallback(false);
			// let screen go to sleep
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			// kept so BACK in the waiting room can leave before the room connects
			this.room = joinedRoom;
			// show the waiting room UI
			Intent intent = Games.RealTimeMultiplayer
					.getWaitingRoomIntent(apiClient, joinedRoom, Integer.MAX_VALUE);
			// Integer.MAX_VALUE as the minimum number of players to start keeps the waiting room
			// open until every participant has connected or the player backs out.
			activity.startActivityForResult(intent, 10002);
		}
	}

	@Override
	public void onLeftRoom(int statusCode, String roomId) {
		// Each leave requested with this object as listener, from BACK, RESULT_LEFT_ROOM, a
		// disconnect or RoomSession.close, arrives here. It marks any session inactive and reports
		// false to the caller.
		if (session != null) {
			session.setActive(false);
		}
		callback.connectCallback(false);
	}

	@Override
	public void onRoomConnected(int statusCode, Room connectedRoom) {
		// A failed connection is reported, but the room is still stored below.
		if (statusCode != GamesStatusCodes.STATUS_OK) {
			callback.connectCallback(false);
			// let screen go to sleep
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		this.room = connectedRoom;
	}

	@Override
	public void onRoomCreated(int statusCode, Room createdRoom) {
		// Reached after creating a room by automatch or from the picker, and handled the same way
		// as onJoinedRoom.
		if (statusCode != GamesStatusCodes.STATUS_OK) {
			progressDialog.cancel();
			callback.connectCallback(false);
			// let screen go to sleep
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			// kept so BACK in the waiting room can leave before the room connects
			this.room = createdRoom;
			// show the waiting room UI
			Intent intent = Games.RealTimeMultiplayer
					.getWaitingRoomIntent(apiClient, createdRoom, Integer.MAX_VALUE);
			activity.startActivityForResult(intent, 10002);
		}
	}

	@Override
	public final void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		// Codes 10000, 10001 and 10002 match the startActivityForResult calls made in the dialog
		// and in the room callbacks.
		if (requestCode == 10000) {
			// we got the result from the "select players" UI -- ready to
			// create the room
			if (resultCode != Activity.RESULT_OK) {
				progressDialog.cancel();
				callback.connectCallback(false);
			} else {
				// get the invitee list
				final ArrayList<String> invitees = data
						.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);

				// get automatch criteria
				Bundle autoMatchCriteria = null;
				// A minimum of 0, the default when the picker returns no automatch extra, leaves
				// only the chosen invitees; a positive minimum adds automatch criteria to the
				// config.
				int minAutoMatchPlayers = data.getIntExtra(
						Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
				int maxAutoMatchPlayers = data.getIntExtra(
						Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);
				if (minAutoMatchPlayers > 0) {
					autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
							minAutoMatchPlayers, maxAutoMatchPlayers, 0);
				}

				// create the room
				RoomConfig.Builder rtmConfigBuilder = createRoomConfigBuilder();
				rtmConfigBuilder.addPlayersToInvite(invitees);

				if (autoMatchCriteria != null) {
					rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
				}
				RoomConfig roomConfig = rtmConfigBuilder.build();
				Games.RealTimeMultiplayer.create(apiClient, roomConfig);
				// The screen stays on from here until a failure or a leave clears the flag.
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				// prevent screen from sleeping during handshake
			}
		} else if (requestCode == 10001) {
			// we got the result from the "select invitation" UI (invitation
			// inbox). We're
			// ready to accept the selected invitation:
			if (resultCode != Activity.RESULT_OK) {
				// canceled
				progressDialog.cancel();
				callback.connectCallback(false);
			} else {
				// get the selected invitation
				Bundle extras = data.getExtras();
				// The inbox result carries the chosen Invitation, whose id is all the join config
				// needs.
				Invitation invitation = extras
						.getParcelable(Multiplayer.EXTRA_INVITATION);

				// accept it!
				RoomConfig roomConfig = createRoomConfigBuilder()
						.setInvitationIdToAccept(invitation.getInvitationId())
						.build();
				Games.RealTimeMultiplayer.join(apiClient, roomConfig);
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				// prevent screen from sleeping during handshake
			}
		} else if (requestCode == 10002) {
			// result from the waiting room UI
			progressDialog.cancel();
			if (resultCode == Activity.RESULT_OK) {
				// The session takes the room stored by onRoomCreated or onJoinedRoom and the
				// hostChoice set by the dialog. It is marked active before success is reported.
				session = new RoomSession(room, apiClient, this, hostChoice);
				session.setActive(true);
				callback.connectCallback(true);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// waiting room was dismissed with the BACK button: leave the
				// room; onLeftRoom reports the failure
				// BACK dismisses the waiting room, but we are still in the room, so it has to be
				// left explicitly.
				log.info("leave {}", room);
				Games.RealTimeMultiplayer.leave(apiClient, this,
						room.getRoomId());
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else if (resultCode == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
				// player wants to leave the room; onLeftRoom reports the failure.
				Games.RealTimeMultiplayer.leave(apiClient, this,
						room.getRoomId());
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				// Any other result code reports failure at once and does not call leave.
				callback.connectCallback(false);
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	/**
	 * Asks the player how to find a match: quick automatch, picking opponents, the invitation
	 * inbox, or right_text to give up.
	 */
	final class RoomChoiceDialog extends Dialog implements View.OnClickListener {

		public RoomChoiceDialog(Context context) {
			super(context, com.fendedex.sdk.r.R.style.dialogTheme);
			// BACK and outside touches are disabled, so the player has to press one of the four
			// buttons.
			setCanceledOnTouchOutside(false);
			setCancelable(false);
			setContentView(com.fendedex.sdk.r.R.layout.fendedex_google_rt);
			int[] ids = new int[] { com.fendedex.sdk.r.R.id.fendedex_sqg,
					com.fendedex.sdk.r.R.id.fendedex_iselect,
					com.fendedex.sdk.r.R.id.fendedex_inbox,
					com.fendedex.sdk.r.R.id.right_text };
			for (int i = 0; i < ids.length; ++i) {
				findViewById(ids[i]).setOnClickListener(this);
			}
		}

		@Override
		public final void onClick(final View view) {
			// right_text reports failure without touching the API client.
			if (com.fendedex.sdk.r.R.id.right_text == view.getId()) {
				callback.connectCallback(false);
			} else {
				// If the client has dropped since connect, it is reconnected through
				// AppUtils.getGoogleCalls(). The choice then runs only if postGoogleAccount finds
				// the client connected; otherwise the failure is reported.
				if (!apiClient.isConnected()) {
					AppUtils.getGoogleCalls().connect(activity,
							new GoogleCalls.GoogleAccountCallback() {
								@Override
								public void postGoogleAccount(
										GoogleCalls.GoogleAccount account) {
									if (apiClient.isConnected()) {
										progressDialog = new ProgressDialog(
												activity);
										progressDialog
												.setMessage(activity
														.getString(com.fendedex.sdk.r.R.string.loading_status));
										progressDialog.setCancelable(false);
										progressDialog
												.setCanceledOnTouchOutside(false);
										progressDialog.show();
										if (view.getId() == com.fendedex.sdk.r.R.id.fendedex_sqg) {
											// Quick automatch with exactly one opponent;
											// hostChoice stays null, so RoomSession picks the host
											// from participant IDs.
											hostChoice = null;
											// automatch criteria to only accept
											// a single opponent
											final int MIN_OPPONENTS = 1, MAX_OPPONENTS = 1;
											Bundle autoMatchCriteria = RoomConfig
													.createAutoMatchCriteria(
															MIN_OPPONENTS,
															MAX_OPPONENTS, 0);
											// create the room
											RoomConfig.Builder roomConfigBuilder = createRoomConfigBuilder();
											roomConfigBuilder
													.setAutoMatchCriteria(autoMatchCriteria);
											RoomConfig roomConfig = roomConfigBuilder
													.build();
											Games.RealTimeMultiplayer.create(
													apiClient, roomConfig);
											activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
										} else if (view.getId() == com.fendedex.sdk.r.R.id.fendedex_iselect) {
											// The picker allows exactly one opponent, and its
											// result comes back through onActivityResult as
											// request 10000.
											hostChoice = true;
											int MIN_OPPONENTS = 1, MAX_OPPONENTS = 1;
											activity.startActivityForResult(
													Games.RealTimeMultiplayer
															.getSelectOpponentsIntent(
																	apiClient,
																	MIN_OPPONENTS,
																	MAX_OPPONENTS),
													10000);
										} else if (view.getId() == com.fendedex.sdk.r.R.id.fendedex_inbox) {
											// Accepting an invitation makes this player the
											// non-host.
											hostChoice = false;
											log.info(
													"startInvitationInbox(){}",
													apiClient.isConnected());
											activity.startActivityForResult(
													Games.Invitations
															.getInvitationInboxIntent(apiClient),
													10001);
										}
									} else {
										callback.connectCallback(false);
									}
								}
							}, null);
				} else {
					// Same three choices as in the reconnect branch above, run at once because the
					// client is already connected.
					progressDialog = new ProgressDialog(activity);
					progressDialog.setMessage(activity
							.getString(com.fendedex.sdk.r.R.string.loading_status));
					progressDialog.setCancelable(false);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
					if (view.getId() == com.fendedex.sdk.r.R.id.fendedex_sqg) {
						hostChoice = null;
						// automatch criteria to only accept
						// a single opponent
						final int MIN_OPPONENTS = 1, MAX_OPPONENTS = 1;
						Bundle autoMatchCriteria = RoomConfig
								.createAutoMatchCriteria(MIN_OPPONENTS,
										MAX_OPPONENTS, 0);
						// create the room
						RoomConfig.Builder roomConfigBuilder = createRoomConfigBuilder();
						roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
						RoomConfig roomConfig = roomConfigBuilder.build();
						Games.RealTimeMultiplayer.create(apiClient, roomConfig);
						activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} else if (view.getId() == com.fendedex.sdk.r.R.id.fendedex_iselect) {
						hostChoice = true;
						int MIN_OPPONENTS = 1, MAX_OPPONENTS = 1;
						activity.startActivityForResult(
								Games.RealTimeMultiplayer
										.getSelectOpponentsIntent(apiClient,
												MIN_OPPONENTS, MAX_OPPONENTS),
								10000);
					} else if (view.getId() == com.fendedex.sdk.r.R.id.fendedex_inbox) {
						hostChoice = false;
						log.info("startInvitationInbox(){}",
								apiClient.isConnected());
						activity.startActivityForResult(
								Games.Invitations
										.getInvitationInboxIntent(apiClient),
								10001);
					}
				}
			}
			// The choice dialog closes right after the click; in the reconnect branch the choice
			// itself may run later.
			cancel();
		}

		@Override
		public void cancel() {
			// Exceptions from cancel, dismiss and show are logged instead of reaching the caller.
			try {
				super.cancel();
			} catch (Exception e) {
				log.warn("Exception", e);
			}
		}

		@Override
		public void dismiss() {
			try {
				super.dismiss();
			} catch (Exception e) {
				log.warn("Exception", e);
			}
		}

		@Override
		public void show() {
			try {
				super.show();
			} catch (Exception e) {
				log.warn("Exception", e);
			}
		}
	}
}
