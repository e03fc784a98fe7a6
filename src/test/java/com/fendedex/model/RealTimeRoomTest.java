/*
 * Checks real-time multiplayer rooms between two sides. The game is driven through AppUtils and
 * its googleCalls; a second activity is driven through a RealTimeRoomConnector and a
 * GoogleApiClient of its own. setUp signs in a test user, resumes the game through AppUtils, and
 * waits for the peer's client to connect. Each side picks quick game, invite selection or inbox in
 * the room choice dialog. The test answers each started activity through onActivityResult: 10000
 * is player selection, 10001 the inbox and 10002 the waiting room. Connect results and received
 * text arrive in BluetoothConnectTest.Side instances.
 */
package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.fendedex.sdk.r.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.InProcessRegistry;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Real-time rooms between the game (through AppUtils and googleCalls) and a peer connector with its own client. */
@RunWith(RobolectricTestRunner.class)
public class RealTimeRoomTest {
    private Activity game;
    private Activity peerActivity;
    private GoogleApiClient peerClient;
    /**
     * The final fields are created anew for each test method, so results never carry over between
     * tests.
     */
    private final BluetoothConnectTest.Side gameSide = new BluetoothConnectTest.Side();
    private final BluetoothConnectTest.Side peerSide = new BluetoothConnectTest.Side();
    private final RealTimeRoomConnector peer = new RealTimeRoomConnector();

    @Before
    public void setUp() {
        game = TestSupport.gameActivity();
        Plus.setTestUser("gamer_1", "Gamer", "gamer@example.com");
        AppUtils.onResume(game);
        peerActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The peer gets a separate client on its own activity, so it has its own player id,
        // distinct from the game's.
        peerClient = new GoogleApiClient.Builder(peerActivity).build();
        // connect does not finish before it returns, so setUp waits until the client reports
        // isConnected.
        peerClient.connect();
        TestSupport.idleUntil(peerClient::isConnected);
    }

    @Test
    public void quickGameOnBothSidesConnectsThenLeaves() {
        AppUtils.startGoogleRtConnect(game, gameSide);
        choose(R.id.fendedex_sqg);
        // Both sides choose quick game, which puts them in the same room.
        peer.connect(peerActivity, peerSide, peerClient);
        choose(R.id.fendedex_sqg);
        waitingRoomOk();

        assertTrue(gameSide.nextResult());
        assertTrue(peerSide.nextResult());
        assertTrue(AppUtils.isAppConnected());
        // the game entered first, so it has the smallest participant id
        assertTrue(AppUtils.isConnectHost());
        assertFalse(peer.getSession().isHost());

        AppUtils.writeDataToConnect("hello peer".getBytes());
        assertEquals("hello peer", peerSide.nextRead());
        peer.getSession().write("hello game".getBytes());
        assertEquals("hello game", gameSide.nextRead());

        // The game leaving reports false only to the game's Side; the peer's false comes after its
        // own session closes.
        AppUtils.disAppConnect();
        assertFalse(gameSide.nextResult());
        assertFalse(AppUtils.isAppConnected());
        peer.getSession().close();
        assertFalse(peerSide.nextResult());
    }

    @Test
    public void inviterHostsAndInviteeJoinsFromTheInbox() {
        AppUtils.startGoogleRtConnect(game, gameSide);
        choose(R.id.fendedex_iselect);
        // Choosing invite selection starts the player picker with request code 10000. The test
        // answers it with the peer's player id as the only invitee.
        assertEquals(10000, shadowOf(game).getNextStartedActivityForResult().requestCode);
        ArrayList<String> invitees = new ArrayList<>(
                Collections.singletonList(Games.Players.getCurrentPlayerId(peerClient)));
        AppUtils.onActivityResult(game, 10000, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, invitees));

        peer.connect(peerActivity, peerSide, peerClient);
        choose(R.id.fendedex_inbox);
        // Choosing the inbox starts the invitation inbox with code 10001. The answer is the test
        // invitation for the peer's player id, which joins the room the game created.
        assertEquals(10001, shadowOf(peerActivity).getNextStartedActivityForResult().requestCode);
        peer.onActivityResult(peerActivity, 10001, Activity.RESULT_OK, new Intent().putExtra(
                Multiplayer.EXTRA_INVITATION, Games.getTestInvitation(Games.Players.getCurrentPlayerId(peerClient))));
        waitingRoomOk();

        assertTrue(gameSide.nextResult());
        assertTrue(peerSide.nextResult());
        // The inviter created the room, and it is the host.
        assertTrue(AppUtils.isConnectHost());
        assertFalse(peer.getSession().isHost());
        AppUtils.disAppConnect();
        peer.getSession().close();
        assertFalse(gameSide.nextResult());
        assertFalse(peerSide.nextResult());
    }

    @Test
    public void cancelledWaitingRoomOrRightTextOrNoGoogleFails() {
        // waiting room cancelled: the room is left, which reports false once
        AppUtils.startGoogleRtConnect(game, gameSide);
        choose(R.id.fendedex_sqg);
        peer.connect(peerActivity, peerSide, peerClient);
        choose(R.id.fendedex_sqg);
        // Both waiting rooms must be started before either is answered.
        waitingRoomStarted(game);
        waitingRoomStarted(peerActivity);
        // Cancelling the waiting room (code 10002) makes the game leave the room; idling and then
        // checking that results is empty shows that no second false follows.
        AppUtils.onActivityResult(game, 10002, Activity.RESULT_CANCELED, null);
        assertFalse(gameSide.nextResult());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gameSide.results.isEmpty());
        peer.onActivityResult(peerActivity, 10002, Activity.RESULT_CANCELED, null);
        assertFalse(peerSide.nextResult());

        BluetoothConnectTest.Side rightText = new BluetoothConnectTest.Side();
        AppUtils.startGoogleRtConnect(game, rightText);
        choose(R.id.right_text);
        assertFalse(rightText.nextResult());

        // googleCalls is a static field of AppUtils; setting it to null makes startGoogleRtConnect
        // fail at once. The finally block restores it for later tests.
        GoogleCalls saved = AppUtils.googleCalls;
        AppUtils.googleCalls = null;
        try {
            BluetoothConnectTest.Side noGoogle = new BluetoothConnectTest.Side();
            AppUtils.startGoogleRtConnect(game, noGoogle);
            assertFalse(noGoogle.nextResult());
        } finally {
            AppUtils.googleCalls = saved;
        }
    }

    @Test
    public void backBeforeAnOpponentOrAFailedJoinOrCreateEndsTheWait() {
        // waiting room cancelled before an opponent came: the room is still left
        AppUtils.startGoogleRtConnect(game, gameSide);
        choose(R.id.fendedex_sqg);
        waitingRoomStarted(game);
        AppUtils.onActivityResult(game, 10002, Activity.RESULT_CANCELED, null);
        assertFalse(gameSide.nextResult());

        // the invitation is no longer open: the join fails, the progress closes, the screen may sleep
        peer.connect(peerActivity, peerSide, peerClient);
        choose(R.id.fendedex_inbox);
        // After choosing the inbox, the latest dialog is the progress shown while joining.
        Dialog joining = ShadowDialog.getLatestDialog();
        peer.onActivityResult(peerActivity, 10001, Activity.RESULT_OK, new Intent().putExtra(
                Multiplayer.EXTRA_INVITATION, new InProcessRegistry.RoomInvitation("invitation_gone")));
        assertFalse(peerSide.nextResult());
        assertFalse(joining.isShowing());
        // After the failed join the keep-screen-on flag is cleared from the peer's window.
        assertEquals(0, peerActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // the room is not created
        peer.connect(peerActivity, peerSide, peerClient);
        choose(R.id.fendedex_iselect);
        Dialog creating = ShadowDialog.getLatestDialog();
        // Any status other than STATUS_OK, with a null room, counts as a failed create: false is
        // reported and the progress dialog closes.
        peer.onRoomCreated(GamesStatusCodes.STATUS_OK + 1, null);
        assertFalse(peerSide.nextResult());
        assertFalse(creating.isShowing());
    }

    /** Clicks a button of the room choice dialog that is showing. */
    private static void choose(int id) {
        // Waits for a showing RoomChoiceDialog and, after the click, until it is dismissed, so the
        // next step sees the state the click produced.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof RealTimeRoomConnector.RoomChoiceDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        TestSupport.idleUntil(() -> !dialog.isShowing());
    }

    /** Waits for both waiting rooms and the room to connect, then answers RESULT_OK on both sides. */
    private void waitingRoomOk() {
        // Both waiting rooms must have started before either side answers RESULT_OK.
        waitingRoomStarted(game);
        waitingRoomStarted(peerActivity);
        AppUtils.onActivityResult(game, 10002, Activity.RESULT_OK, null);
        peer.onActivityResult(peerActivity, 10002, Activity.RESULT_OK, null);
    }

    private static void waitingRoomStarted(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // peek leaves the intent in place for the get below, which consumes it and checks that it
        // is the waiting room (code 10002).
        TestSupport.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        assertEquals(10002, shadow.getNextStartedActivityForResult().requestCode);
        // runs the posted onConnectedToRoom/onRoomConnected
        TestSupport.idleUntil(() -> true);
    }
}
