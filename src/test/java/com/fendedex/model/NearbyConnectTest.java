/*
 * Drives a two-player Nearby connection under Robolectric. The game activity hosts, through
 * AppUtils.startNearbyConnect or its own NearbyConnectStrategy, and a second plain activity joins
 * through a separate strategy. Each side reports connection results and received bytes to a
 * BluetoothConnectTest.Side. Wi-Fi state is set on the shadow ConnectivityManager first; without
 * Wi-Fi, connect fails at once and shows no dialog. On each side a choice dialog appears: positive
 * hosts and advertises, negative discovers. The helpers wait with TestSupport.idleUntil for each
 * dialog before clicking it.
 */
package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;

import com.fendedex.sdk.r.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Nearby two-player connection over the in-process Nearby stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NearbyConnectTest {

    @Test
    public void hostAndPeerExchangeMessagesThenDisconnect() {
        // The game activity connects through AppUtils; the plain peer activity gets a full
        // lifecycle from setup() and joins through a strategy of its own.
        Activity game = TestSupport.gameActivity();
        Activity peerActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Wi-Fi must be connected before connect is called, or the attempt fails at once.
        setWifi(game, true);
        // Each Side collects the callbacks of one side: nextResult gives the next connect result
        // and nextRead the next received text.
        BluetoothConnectTest.Side gameSide = new BluetoothConnectTest.Side();
        BluetoothConnectTest.Side peerSide = new BluetoothConnectTest.Side();

        // game side hosts: choice dialog once its client connects, then advertising and the waiting dialog
        AppUtils.startNearbyConnect(game, gameSide);
        // The positive button makes this side the host; advertising then starts and the waiting
        // dialog appears.
        click(choiceDialog(), R.id.positive_btn);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof NearbyConnectStrategy.WaitingAdvertiseDialog);
        Dialog waiting = ShadowDialog.getLatestDialog();

        // peer joins: discovery lists the game's endpoint, a tap sends the request
        NearbyConnectStrategy peer = new NearbyConnectStrategy();
        // AppUtils tracks only the game side's connection, as isConnectHost and isAppConnected
        // show, so the peer keeps its state in a separate strategy.
        peer.connect(peerActivity, peerSide);
        // The negative button makes this side join, which opens the device list once discovery
        // starts.
        click(choiceDialog(), R.id.negative_btn);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof NearbyDeviceDialog);
        Dialog devices = ShadowDialog.getLatestDialog();
        ViewGroup list = (ViewGroup) devices.findViewById(R.id.flowLayout);
        // Waits until discovery has added the game's one endpoint as a row; tapping the row's
        // first child sends the connection request.
        TestSupport.idleUntil(() -> list.getChildCount() == 1);
        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();

        // An accepted request gives true on both sides and dismisses both the waiting dialog and
        // the device list.
        assertTrue(gameSide.nextResult());
        assertTrue(peerSide.nextResult());
        assertFalse(waiting.isShowing());
        assertFalse(devices.isShowing());
        // The side that advertised is the host, so the game is host and the peer is not.
        assertTrue(AppUtils.isConnectHost());
        assertTrue(AppUtils.isAppConnected());
        assertFalse(peer.getSession().isHost());

        // Bytes written through AppUtils arrive at the peer's Side as text, and bytes from the
        // peer's session arrive at the game's Side.
        AppUtils.writeDataToConnect("hello peer".getBytes());
        assertEquals("hello peer", peerSide.nextRead());
        peer.getSession().write("hello game".getBytes());
        assertEquals("hello game", gameSide.nextRead());

        // One disconnect from the game ends the link for both sides, so each Side then gets false.
        AppUtils.disAppConnect();
        assertFalse(gameSide.nextResult());
        assertFalse(peerSide.nextResult());
        assertFalse(AppUtils.isAppConnected());
    }

    @Test
    public void afterAFailedRequestOnEitherSideTheNextOneIsReported() {
        Activity game = TestSupport.gameActivity();
        Activity peerActivity = Robolectric.buildActivity(Activity.class).setup().get();
        setWifi(game, true);
        BluetoothConnectTest.Side gameSide = new BluetoothConnectTest.Side();
        BluetoothConnectTest.Side peerSide = new BluetoothConnectTest.Side();
        // The game side uses a strategy directly here so the test can call onConnectionRequest on
        // it with an endpoint that no longer exists.
        NearbyConnectStrategy host = new NearbyConnectStrategy();
        host.connect(game, gameSide);
        click(choiceDialog(), R.id.positive_btn);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof NearbyConnectStrategy.WaitingAdvertiseDialog);
        // a request whose sender has gone: accepting it fails, the host keeps waiting
        host.onConnectionRequest("endpoint_gone", "device_gone", "app", null);
        // A failed accept reports false once but leaves the host advertising, so the real request
        // below is still accepted.
        assertFalse(gameSide.nextResult());

        NearbyConnectStrategy peer = new NearbyConnectStrategy();
        peer.connect(peerActivity, peerSide);
        click(choiceDialog(), R.id.negative_btn);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof NearbyDeviceDialog);
        ViewGroup list = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.flowLayout);
        TestSupport.idleUntil(() -> list.getChildCount() == 1);
        // a device that has gone: the request fails, the list stays open
        peer.connectTo("endpoint_gone", "gone");
        assertFalse(peerSide.nextResult());
        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();

        // The earlier failures on both sides do not block the next request: both sides report
        // true.
        assertTrue(gameSide.nextResult());
        assertTrue(peerSide.nextResult());
        host.getSession().write("hello peer".getBytes());
        assertEquals("hello peer", peerSide.nextRead());
        peer.getSession().write("hello game".getBytes());
        assertEquals("hello game", gameSide.nextRead());
        // Closing the host's session reports false on the game side.
        host.getSession().close();
        assertFalse(gameSide.nextResult());
    }

    @Test
    public void withoutWifiOrOnCancelTheConnectionFails() {
        Activity game = TestSupport.gameActivity();
        BluetoothConnectTest.Side noWifi = new BluetoothConnectTest.Side();
        setWifi(game, false);
        // With Wi-Fi off, connect reports false at once; assertNull shows that no dialog was shown
        // in this test.
        new NearbyConnectStrategy().connect(game, noWifi);
        assertFalse(noWifi.nextResult());
        assertNull(ShadowDialog.getLatestDialog());

        setWifi(game, true);
        BluetoothConnectTest.Side choiceCancelled = new BluetoothConnectTest.Side();
        new NearbyConnectStrategy().connect(game, choiceCancelled);
        // right_text cancels the choice dialog, which reports false.
        click(choiceDialog(), R.id.right_text);
        assertFalse(choiceCancelled.nextResult());

        BluetoothConnectTest.Side waitCancelled = new BluetoothConnectTest.Side();
        // A new strategy on the same activity; this time the waiting dialog is cancelled through
        // its right_text.
        new NearbyConnectStrategy().connect(game, waitCancelled);
        click(choiceDialog(), R.id.positive_btn);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof NearbyConnectStrategy.WaitingAdvertiseDialog);
        click(ShadowDialog.getLatestDialog(), R.id.right_text);
        assertFalse(waitCancelled.nextResult());
    }

    /**
     * Registers a Wi-Fi NetworkInfo on the shadow ConnectivityManager; the last argument sets
     * isConnected to match the detailed state.
     */
    private static void setWifi(Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /** The choice dialog, shown once the side's Google client has connected. */
    private static Dialog choiceDialog() {
        // Requires exactly the AlertDialogBuilder class, not a subclass, and a showing dialog, so
        // neither a dismissed earlier choice dialog nor another dialog type is returned.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().getClass() == AlertDialogBuilder.class
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // A condition that is always true makes idleUntil return after running the work the click
        // posted.
        TestSupport.idleUntil(() -> true);
    }
}
