/*
 * Tests the Bluetooth two-player link on Robolectric's Bluetooth shadows. Each side records its
 * ClientConnCallback results and reads in a blocking queue, and waits on it by idling through
 * TestSupport.idleUntil. The main test lets the game host through AppUtils, reads the private
 * bluetoothConnector by reflection and waits for its server socket. A second strategy then joins
 * from the picker after a broadcast reports the host device. The shadow sockets are not connected
 * to each other, so two pump threads copy each side's output into the other's input before frames
 * are exchanged and the link is closed. The other tests cover a device that cannot be reached and
 * calls made without any connection.
 */
package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.ViewGroup;

import com.fendedex.sdk.r.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Bluetooth two-player connection on Robolectric's Bluetooth shadows, and the calls without a connection. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectTest {

    /** One side's ClientConnCallback: results and messages in arrival order. */
    static final class Side implements ClientConnCallback {
        /**
         * Each connectCallback gives one entry: true when a link is up, false when it fails or
         * drops.
         */
        final BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
        final BlockingQueue<byte[]> reads = new LinkedBlockingQueue<>();

        @Override
        public void connectCallback(boolean success) {
            results.add(success);
        }

        @Override
        public void readCallback(byte[] data) {
            reads.add(data);
        }

        /**
         * Waits until a result is queued and then takes the oldest one, so results are checked in
         * the order they came.
         */
        boolean nextResult() {
            TestSupport.idleUntil(() -> !results.isEmpty());
            return results.poll();
        }

        String nextRead() {
            TestSupport.idleUntil(() -> !reads.isEmpty());
            // The bytes are turned into text with the default charset, the same one the test's
            // getBytes() used.
            return new String(reads.poll());
        }
    }

    @Test
    public void hostAndPeerExchangeFramesThenDisconnect() throws Exception {
        Activity game = TestSupport.gameActivity();
        Activity peerActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Side gameSide = new Side();
        Side peerSide = new Side();

        // game side hosts: the strategy enables the adapter and listens
        AppUtils.startBluethoothConnect(game, gameSide);
        // The positive button of the first dialog makes this side the host, which enables the
        // adapter and starts listening.
        click(ShadowDialog.getLatestDialog(), R.id.positive_btn);
        // The host strategy is reached only through AppUtils' private static field, read here by
        // reflection.
        BluetoothConnectStrategy host = (BluetoothConnectStrategy) staticField(AppUtils.class, "bluetoothConnector");
        // serverSocket is set from the listening side, so the test waits for it instead of reading
        // it at once.
        TestSupport.idleUntil(() -> host.serverSocket != null);

        // peer joins: the host's device is found by broadcast and tapped in the picker
        BluetoothConnectStrategy peer = new BluetoothConnectStrategy();
        peer.connect(peerActivity, peerSide);
        // The negative button makes this side join, which opens the device picker.
        click(ShadowDialog.getLatestDialog(), R.id.negative_btn);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof BluetoothSearchDialog);
        BluetoothDevice hostDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, hostDevice));
        ViewGroup list = (ViewGroup) picker.findViewById(R.id.flowLayout);
        // The picker gets one row per found device, and the row's first child is the view that is
        // tapped.
        TestSupport.idleUntil(() -> list.getChildCount() == 1);
        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
        // The peer reports success right after its own socket connects. The host only sees a
        // connection once the shadow server socket is given a device below.
        assertTrue(peerSide.nextResult());
        TestSupport.idleUntil(() -> !picker.isShowing());

        // deviceConnected makes the host's pending accept return this socket, so the host side
        // reports success next.
        BluetoothSocket hostSocket = shadowOf(host.serverSocket)
                .deviceConnected(ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB"));
        assertTrue(gameSide.nextResult());
        assertTrue(AppUtils.isConnectHost());
        assertTrue(AppUtils.isAppConnected());
        assertFalse(peer.getSession().isHost());

        // the shadow sockets are not linked: pump each side's output into the other's input
        BluetoothSocket peerSocket = (BluetoothSocket) field(peer.getSession(), "socket");
        // The pumps must be running before any write, or the bytes would stay in the writing
        // socket's sink.
        pump(shadowOf(hostSocket).getOutputStreamSink(), shadowOf(peerSocket).getInputStreamFeeder());
        pump(shadowOf(peerSocket).getOutputStreamSink(), shadowOf(hostSocket).getInputStreamFeeder());

        AppUtils.writeDataToConnect("hello host".getBytes());
        assertEquals("hello host", peerSide.nextRead());
        // Two writes in a row arrive as two separate reads in order, so each write is framed on
        // its own rather than merged into one read.
        AppUtils.writeDataToConnect("first".getBytes());
        AppUtils.writeDataToConnect("second".getBytes());
        assertEquals("first", peerSide.nextRead());
        assertEquals("second", peerSide.nextRead());
        peer.getSession().write("hello game".getBytes());
        assertEquals("hello game", gameSide.nextRead());

        // closing ends the game's output, so the link drops and the peer's read fails
        AppUtils.disAppConnect();
        // Closing ends the game's output stream, so the pump stops, the peer's read fails, and
        // both sides report false.
        assertFalse(gameSide.nextResult());
        assertFalse(peerSide.nextResult());
        assertFalse(AppUtils.isAppConnected());

        // the picker's back icon gives up
        Side backSide = new Side();
        new BluetoothConnectStrategy().connect(peerActivity, backSide);
        click(ShadowDialog.getLatestDialog(), R.id.negative_btn);
        click(ShadowDialog.getLatestDialog(), R.id.back_icon);
        assertFalse(backSide.nextResult());
    }

    @Test
    @Config(shadows = OutOfRangeDevice.class)
    public void aDeviceThatCannotBeReachedClosesTheProgressAndFails() throws Exception {
        Activity peerActivity = TestSupport.gameActivity();
        Side peerSide = new Side();
        new BluetoothConnectStrategy().connect(peerActivity, peerSide);
        click(ShadowDialog.getLatestDialog(), R.id.negative_btn);
        Dialog picker = ShadowDialog.getLatestDialog();
        BluetoothDeviceReceiver found = BluetoothDeviceReceiver.getInstance(peerActivity);
        try {
            // The found-device receiver is shared per app, so its map is cleared first. With the
            // one unreachable device put in, the picker shows exactly one row.
            found.devices.clear();
            found.devices.put("out of range", ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"));
            ViewGroup list = (ViewGroup) picker.findViewById(R.id.flowLayout);
            TestSupport.idleUntil(() -> list.getChildCount() == 1);
            ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            // The connect fails, the progress dialog closes, and the failure toast is shown.
            assertFalse(peerSide.nextResult());
            TestSupport.idleUntil(() -> !progress.isShowing());
            assertEquals(peerActivity.getString(R.string.client_connet_fail), ShadowToast.getTextOfLatestToast());
            // The picker stays open after the failure, so another device can still be chosen.
            assertTrue(picker.isShowing());
        } finally {
            // ends the picker's refresh; the next test registers its own receiver for found devices
            picker.cancel();
            // Setting the receiver's static instance back to null makes the next test create a new
            // receiver.
            Field instance = BluetoothDeviceReceiver.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** A device out of range: connecting its socket fails. */
    @Implements(BluetoothDevice.class)
    public static class OutOfRangeDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // A socket that is already closed makes the strategy's connect throw, which is how the
            // device behaves as unreachable.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            socket.close();
            return socket;
        }
    }

    @Test
    public void callsWithoutAConnectionDoNothing() {
        // The activity is opened, but no connect was started, so each call finds no link: the
        // write is dropped and both checks report false.
        TestSupport.gameActivity();
        AppUtils.writeDataToConnect("lost".getBytes());
        assertFalse(AppUtils.isConnectHost());
        assertFalse(AppUtils.isAppConnected());
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // The condition is always true, so this call only runs whatever work idleUntil does itself
        // after the click.
        TestSupport.idleUntil(() -> true);
    }

    /** Copies until the source ends; the thread then ends, which the reading side sees as a dropped link. */
    private static void pump(InputStream from, OutputStream to) {
        Thread thread = new Thread(() -> {
            byte[] buf = new byte[1024];
            try {
                // The loop ends when read returns 0 or -1, or throws. The thread then ends, and
                // the other side's read sees the link as dropped.
                for (int n; (n = from.read(buf)) > 0;) {
                    to.write(buf, 0, n);
                    to.flush();
                }
            } catch (IOException e) {
                // link gone
            }
        });
        // A daemon thread cannot keep the JVM alive if a pump is still blocked when the tests
        // finish.
        thread.setDaemon(true);
        thread.start();
    }

    private static Object staticField(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class's own fields, so the named field has to
        // be declared on that exact class.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
