/*
 * Tests the download of the res_data resource. AppUtils.startResDownload starts DownloadActivity,
 * which fetches the file from the stub AccountServer into the OBB directory by way of a ".dsdl"
 * partial file, then calls back with success and the file paths. setUp clears the server's request
 * log, deletes any earlier target and partial file, and sets Wi-Fi, so each test starts with
 * nothing downloaded. The tests cover reuse of a finished file, resuming when the saved ETag
 * matches, starting over otherwise, the mobile-network and no-network dialogs, four attempts
 * before the failure dialog, and following a redirect. ranges lists the Range header of each
 * request to the resource route; the tests use it to count requests and to tell resumes from full
 * requests.
 */
package com.fendedex.model;

import static com.fendedex.model.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendedex.sdk.r.R;
import com.fendedex.stubserver.AccountServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** startResDownload and DownloadActivity fetching res_data, with resume, retries and redirects. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadTest {
    private static final AccountServer SERVER = TestSupport.SERVER;
    private static final String ROUTE = "/files/res_pack.dat";

    /**
     * Holds {success, paths} from the latest callback; await waits for it and clears it, so each
     * start is matched to its own callback.
     */
    private final AtomicReference<Object[]> result = new AtomicReference<>();
    private Activity game;
    private byte[] resource;
    private File target;

    @Before
    public void setUp() throws Exception {
        SERVER.reset();
        game = TestSupport.gameActivity();
        // The expected file content, read from the stubs folder.
        resource = Files.readAllBytes(Paths.get("stubs/server/files/res_pack.dat"));
        // The file is named by AdsCallback.encodeName over the bytes of the res_data URL, in the
        // OBB directory; this is the same path the callback must report.
        target = new File(StorageUtils.getObbDirectory(game),
                AdsCallback.encodeName(AppUtils.loadServerAppInfo().resData.getBytes()));
        // Deleting a file that does not exist returns false and is harmless. Both files are
        // deleted so that no earlier test causes a reuse or a resume.
        target.delete();
        new File(target.getPath() + ".dsdl").delete();
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    @Test
    public void downloadsOnWifiThenReusesTheFile() throws Exception {
        // With Wi-Fi set in setUp, getNetworkType returns 2.
        assertEquals(2, AppUtils.getNetworkType(game));
        DownloadActivity download = start();
        assertSucceeded(await());
        assertArrayEquals(resource, Files.readAllBytes(target.toPath()));
        assertNotNull(AppUtils.getPreference("ds_res_" + target.getName(), null));
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.download_progress)).getProgress());
        assertTrue(download.isFinishing());
        // A single list entry of null means one request, sent without a Range header.
        assertEquals(Arrays.asList((String) null), ranges());

        DownloadActivity second = start();
        assertSucceeded(await());
        // The second run still counts only one request, so the finished file was reused without a
        // download.
        assertEquals(1, ranges().size());
        assertTrue(second.isFinishing());
    }

    @Test
    public void downloadsWithoutAListener() throws Exception {
        // Called directly with no ETag and no listener. It returns only after the file is written,
        // because the next line reads the file.
        Downloader.download(AppUtils.loadServerAppInfo().resData, target.getParent(), target.getName(), null, null);
        assertArrayEquals(resource, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void resumesWithRangeWhenETagMatches() throws Exception {
        // The ETag is the quoted MD5 of the resource in lowercase hex, zero-padded to 32 digits by
        // %032x. It matches the server's, so the download resumes.
        partial(10000, "\"" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(resource))) + "\"");
        start();
        assertSucceeded(await());
        // There is exactly one request, for bytes from 10000 on; the rest is appended to the first
        // 10000 bytes to give the whole file.
        assertEquals(Arrays.asList("bytes=10000-"), ranges());
        assertArrayEquals(resource, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void resumeAnsweredWithTheWholeFileStartsOver() throws Exception {
        partial(10000, "\"v1\"");
        // A local server on a free port (port 0) that ignores Range and always answers 200 with
        // the whole file and the ETag "v1".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("ETag", "\"v1\"");
            exchange.sendResponseHeaders(200, resource.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(resource);
            }
        });
        server.start();
        try {
            // The ETag passed matches the saved one, so a ranged request is sent. The 200 answer
            // with the whole body must replace the partial file, not be appended to it.
            Downloader.download("http://127.0.0.1:" + server.getAddress().getPort() + "/res_pack.dat",
                    target.getParent(), target.getName(), "\"v1\"", null);
        } finally {
            server.stop(0);
        }
        assertArrayEquals(resource, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void startsAgainWhenETagDiffers() throws Exception {
        partial(10000, "\"stale\"");
        start();
        assertSucceeded(await());
        // The ranged attempt comes first; since the ETag differs, a full request without Range
        // follows.
        assertEquals(Arrays.asList("bytes=10000-", null), ranges());
        assertArrayEquals(resource, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void mobileNetworkAsksFirst() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        start();
        // Declining on a mobile network calls back {false, null} and sends no request.
        click(dialogShowing(R.string.phone_network_status_mobile_msg), R.id.negative_btn);
        assertArrayEquals(new Object[] {false, null}, await());
        assertTrue(ranges().isEmpty());

        start();
        click(dialogShowing(R.string.phone_network_status_mobile_msg), R.id.positive_btn);
        assertSucceeded(await());
        assertArrayEquals(resource, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void noNetworkShowsTheDialogUntilCancelled() {
        // -1 sets no active network at all.
        setNetwork(-1);
        start();
        Dialog dialog = dialogShowing(R.string.phone_network_status_none_msg);
        // The positive button retries, but with still no network the same dialog stays showing.
        click(dialog, R.id.positive_btn);
        assertSame(dialog, dialogShowing(R.string.phone_network_status_none_msg));
        click(dialog, R.id.negative_btn);
        assertArrayEquals(new Object[] {false, null}, await());
        assertTrue(ranges().isEmpty());
    }

    @Test
    public void failingRouteIsAskedFourTimesThenTheDialog() {
        // Every request to the download route gets a 500.
        SERVER.setDownloadStatus(500);
        long begin = System.currentTimeMillis();
        start();
        Dialog dialog = dialogShowing(R.string.network_fail);
        // The first attempt and three retries 1.5 s apart, then the dialog; no retry runs on after it.
        assertTrue(System.currentTimeMillis() - begin >= 4500);
        // Four requests: the first attempt and three retries.
        assertEquals(4, ranges().size());
        click(dialog, R.id.negative_btn);
        Object[] got = await();
        assertEquals(false, got[0]);
        // On failure the paths array holds one null entry.
        assertArrayEquals(new String[] {null}, (String[]) got[1]);
        // Waits until the executor has no active tasks before counting again; still four requests
        // proves that no retry ran after the dialog.
        idleUntil(() -> AppUtils.getExecutor().getActiveCount() == 0);
        assertEquals(4, ranges().size());
    }

    @Test
    public void followsARedirectItself() throws Exception {
        SERVER.setDownloadRedirect(true);
        // Automatic redirects are turned off for every HttpURLConnection, so the downloader has to
        // follow the redirect itself. The old setting is restored in the finally block.
        boolean follow = HttpURLConnection.getFollowRedirects();
        HttpURLConnection.setFollowRedirects(false);
        try {
            start();
            assertSucceeded(await());
        } finally {
            HttpURLConnection.setFollowRedirects(follow);
        }
        assertArrayEquals(resource, Files.readAllBytes(target.toPath()));
        // Leaving out /AccountServer/ calls, the requests are the resource route and then the
        // redirected path, in that order.
        assertEquals(List.of(ROUTE, "/direct/res_pack.dat"), SERVER.getRequests().stream()
                .map(AccountServer.Request::getPath).filter(p -> !p.startsWith("/AccountServer/"))
                .collect(Collectors.toList()));
    }

    // ---- helpers ----

    /** startResDownload from the game, then the DownloadActivity it started. */
    private DownloadActivity start() {
        // The callback stores success and paths for await to pick up.
        AppUtils.startResDownload(game, (success, paths) -> result.set(new Object[] {success, paths}));
        // The start is posted, so the test waits until an intent has been started before taking
        // it.
        idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the DownloadActivity built from that intent through create, start and
        // resume, which begins the download.
        return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
    }

    private Object[] await() {
        idleUntil(() -> result.get() != null);
        return result.getAndSet(null);
    }

    private void assertSucceeded(Object[] got) {
        assertEquals(true, got[0]);
        // Success reports exactly one path, the target file.
        assertArrayEquals(new String[] {target.getPath()}, (String[]) got[1]);
    }

    /** The first bytes of the resource as the partial file, and the ETag saved for it. */
    private void partial(int length, String etag) throws Exception {
        target.getParentFile().mkdirs();
        // The first length bytes of the resource are written as the partial file beside the
        // target.
        Files.write(Paths.get(target.getPath() + ".dsdl"), Arrays.copyOf(resource, length));
        // The ETag is saved as JSON under dl_res_<name>.dsdl, with its quotes escaped; "\"v1\""
        // becomes {"etag":"\"v1\""}.
        AppUtils.saveValue("dl_res_" + target.getName() + ".dsdl", "{\"etag\":\"" + etag.replace("\"", "\\\"") + "\"}");
    }

    /** The Range header of each request to the resource route (null without one). */
    private static List<String> ranges() {
        // Only exact matches of ROUTE are kept, so the redirected path does not count.
        return SERVER.getRequests().stream().filter(r -> r.getPath().equals(ROUTE))
                .map(AccountServer.Request::getRange).collect(Collectors.toList());
    }

    private Dialog dialogShowing(int messageId) {
        String message = game.getString(messageId);
        idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The mobile, no-network and failure dialogs are all AlertDialogBuilder instances, so
            // they are told apart by their message text.
            return dialog instanceof AlertDialogBuilder && dialog.isShowing()
                    && message.equals(((TextView) dialog.findViewById(R.id.message_text)).getText().toString());
        });
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
    }

    /** -1 for no network, else a ConnectivityManager.TYPE_*. */
    private static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active NetworkInfo means no network; any other type is registered as connected
        // and available.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
