/*
 * Robolectric tests that drive the SDK's cloud features against the shared in-process account
 * server from TestSupport, reset before each test. Each test checks both what the SDK callbacks
 * report and what the server recorded. Most tests first log in as a guest through the SDK, because
 * saves, leaderboards and unid events need a saved unid. Callbacks write their arguments into the
 * shared got reference, and await polls the looper with idleUntil until a value arrives, then
 * clears it for the next call. Leaderboard queries report to a Board recorder, which keeps the
 * order of its cache and remote callbacks so tests can assert it.
 */
package com.fendedex.model;

import static com.fendedex.model.TestSupport.idleUntil;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fendedex.stubserver.AccountServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Cloud saves, leaderboards, events, CD keys, server time and online config, language, crash log. */
@RunWith(RobolectricTestRunner.class)
public class CloudDataTest {
    /**
     * The same instance serves every test class, so the reset in setUp is what keeps one test's
     * accounts, saves and requests out of the next.
     */
    private static final AccountServer SERVER = TestSupport.SERVER;
    /**
     * The preference key that holds a pending crash log, and also the event key the server stores
     * crash events under; crashEvent and both crash tests filter on it.
     */
    private static final String CRASH_KEY = "FENDEDEX_EXCEPTION_ARRAY";

    /**
     * Holds the arguments of the latest callback; await takes and clears them, so a value left
     * over here would satisfy the next wait at once.
     */
    private final AtomicReference<Object[]> got = new AtomicReference<>();
    private Activity game;

    @Before
    public void setUp() {
        SERVER.reset();
        game = TestSupport.gameActivity();
    }

    @Test
    public void saveRoundTrip() throws Exception {
        String unid = login();
        File save = new File(game.getFilesDir(), "save.dat");
        byte[] content = "level=7;gold=120".getBytes(UTF_8);
        Files.write(save.toPath(), content);

        // Only save.dat is named, yet the expected entry set below also holds the app's default
        // shared preferences file, with both paths relative to the app data folder.
        AppUtils.uploadStore(game, new String[] {"save.dat"}, ok -> got.set(new Object[] {ok}));
        assertEquals(true, await()[0]);
        Set<String> entries = new TreeSet<>();
        // The server keeps the save as Base64 text of a zip archive, so the test decodes it and
        // lists the entry names.
        try (ZipInputStream zip = new ZipInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(SERVER.getSaves().get(unid))))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
        }
        assertEquals(Set.of("files/save.dat", "shared_prefs/" + game.getPackageName() + "_preferences.xml"), entries);

        // false runs reloadStore and true runs fetchStore; each pass first overwrites the file, so
        // matching the original bytes proves the server copy was written back.
        for (boolean fetch : new boolean[] {false, true}) {
            Files.write(save.toPath(), "changed".getBytes(UTF_8));
            ResultCallback<String> cb = (message, code) -> got.set(new Object[] {message, code});
            if (fetch) {
                AppUtils.fetchStore(game, cb);
            } else {
                AppUtils.reloadStore(game, cb);
            }
            // "Done." with code 1000 is the success pair both restore calls report.
            assertArrayEquals(new Object[] {"Done.", 1000}, await());
            assertArrayEquals(content, Files.readAllBytes(save.toPath()));
        }
        // Both restores hit restoredata.json with limit true, and they differ only in fetch, so
        // the pairs read true/false and then true/true in loop order.
        assertEquals(List.of("true/false", "true/true"), SERVER.getRequests().stream()
                .filter(r -> r.getPath().endsWith("/restoredata.json"))
                .map(r -> r.getParams().get("limit") + "/" + r.getParams().get("fetch")).collect(Collectors.toList()));
    }

    @Test
    public void restoreWritesFilesUnderAFolderEntry() throws Exception {
        // The archive puts a bare folder entry ahead of the file inside it, and the test expects
        // extractZip to cope with it and still write files/save.dat under the target folder.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("files/"));
            zip.putNextEntry(new ZipEntry("files/save.dat"));
            zip.write("level=7".getBytes(UTF_8));
        }
        File dir = new File(game.getCacheDir(), "restore");
        ZipUtils.extractZip(dir, new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals("level=7".getBytes(UTF_8), Files.readAllBytes(new File(dir, "files/save.dat").toPath()));
    }

    @Test
    public void saveErrors() {
        // No login yet, so there is no unid: the upload reports false and the server holds no
        // save.
        AppUtils.uploadStore(game, new String[] {"save.dat"}, ok -> got.set(new Object[] {ok}));
        assertEquals(false, await()[0]);
        assertTrue(SERVER.getSaves().isEmpty());

        login();
        // Logged in but nothing uploaded: reload reports code 1008 and shows the same text as a
        // toast.
        AppUtils.reloadStore(game, (message, code) -> got.set(new Object[] {message, code}));
        assertArrayEquals(new Object[] {"No saved game on the server.", 1008}, await());
        assertEquals("No saved game on the server.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void brokenSavesFail() throws Exception {
        String unid = login();
        // A symlink to a missing file makes save.dat unreadable, so the archive cannot be built
        // and the upload reports false without storing anything.
        Files.createSymbolicLink(new File(game.getFilesDir(), "save.dat").toPath(), new File("gone").toPath());
        AppUtils.uploadStore(game, new String[] {"save.dat"}, ok -> got.set(new Object[] {ok}));
        assertEquals(false, await()[0]);
        assertTrue(SERVER.getSaves().isEmpty());

        // Stores text that is not Base64 directly through the API under this unid and device, so
        // the reload fails while decoding and reports "Failed." with code 0.
        AccountApi.storeData(unid, AppUtils.deviceUid(), "not base64!");
        AppUtils.reloadStore(game, (message, code) -> got.set(new Object[] {message, code}));
        assertArrayEquals(new Object[] {"Failed.", 0}, await());

        // A real zip holding 5000 zero bytes, to be cut short below.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("files/save.dat"));
            zip.write(new byte[5000]);
        }
        // Only the first 40 bytes are kept, so the Base64 decodes but the archive ends early, and
        // extraction fails with the same "Failed." and 0.
        AccountApi.storeData(unid, AppUtils.deviceUid(), Base64.getEncoder().encodeToString(Arrays.copyOf(bytes.toByteArray(), 40)));
        AppUtils.reloadStore(game, (message, code) -> got.set(new Object[] {message, code}));
        assertArrayEquals(new Object[] {"Failed.", 0}, await());
    }

    @Test
    public void putLBoardSendsOrQueues() {
        String unid = login();
        AppUtils.putLBoard("lb1", 120);
        // While online, the score reaches the server and the pending queue in LBOARD_DATA is left
        // as an empty JSON array.
        idleUntil(() -> bestScore(unid) == 120 && "[]".equals(AppUtils.getPreference("LBOARD_DATA", null)));

        // With no active network the score of 150 is queued in LBOARD_DATA instead; draining the
        // executor then shows that only the first putlboard request was ever sent.
        setNetwork(-1);
        AppUtils.putLBoard("lb1", 150);
        idleUntil(() -> AppUtils.getPreference("LBOARD_DATA", "").contains("\"score\":150"));
        drainExecutor();
        assertEquals(1, requests("putlboard"));

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Back on a mobile network, a call with a null id and a score of 0 flushes the queue: the
        // queued 150 reaches the server and the queue empties.
        AppUtils.putLBoard(null, 0);
        idleUntil(() -> bestScore(unid) == 150 && "[]".equals(AppUtils.getPreference("LBOARD_DATA", null)));
    }

    @Test
    public void lboardQueriesByScope() {
        // Three accounts score 120, 300 and 80; only me and bob share the FR location, and only
        // bob is bound to a Facebook id, which is what the location and friends scopes below
        // filter on.
        String me = login();
        String bob = SERVER.addAccount("bob", "pw", "bob@example.com");
        String cat = SERVER.addAccount("cat", "pw", "cat@example.com");
        AccountApi.bindThirdParty(bob, SocialPlatform.FACEBOOK.getCode(), "fb-bob", "Bob", false);
        seedScore(me, 120);
        seedScore(bob, 300);
        seedScore(cat, 80);
        SERVER.setLocation(me, "FR");
        SERVER.setLocation(bob, "FR");

        // The first world query has nothing cached, so only remote is called; my own entry comes
        // back apart, and the others arrive as bob (300) then cat (80).
        Board world = query(q -> AppUtils.queryForLBoardWorld("lb1", 0, q));
        assertEquals(List.of("remote"), world.calls);
        assertEquals(120, world.remote.getMyValue().getScore());
        assertEquals(List.of(bob, cat), others(world.remote));
        // The second query answers first from the cache, then from the server, and the cached
        // status serializes the same as the earlier remote result.
        Board again = query(q -> AppUtils.queryForLBoardWorld("lb1", 0, q));
        assertEquals(List.of("cache", "remote"), again.calls);
        assertEquals(new Gson().toJson(world.remote), new Gson().toJson(again.cache));

        // The location scope keeps only accounts in my location, which leaves bob.
        assertEquals(List.of(bob), others(query(q -> AppUtils.queryForLBoardLocation("lb1", 0, q)).remote));

        // The friend list is saved under FRIEND_STATUS_<unid>_1, the key the friends query reads;
        // the request's friend_status parameter then groups the ids under platform code 1.
        AppUtils.saveValue("FRIEND_STATUS_" + me + "_1", "[{\"id\":\"fb-bob\"}]");
        Board friends = query(q -> AppUtils.queryForLBoardFriends("lb1", 0, q));
        assertEquals(List.of(bob), others(friends.remote));
        List<AccountServer.Request> sent = SERVER.getRequests();
        assertEquals("{\"1\":[\"fb-bob\"]}", sent.get(sent.size() - 1).getParams().get("friend_status"));
    }

    @Test
    public void lboardQueryRefused() {
        seedScore(login(), 120);
        // The first query fills the cache for lb1 before the server starts refusing querylboard.
        query(q -> AppUtils.queryForLBoardWorld("lb1", 0, q));
        SERVER.setRefused("querylboard", null);

        // With the server refusing, the remote callback falls back to the cached status: it is the
        // very object the cache callback got.
        Board cached = query(q -> AppUtils.queryForLBoardWorld("lb1", 0, q));
        assertEquals(List.of("cache", "remote"), cached.calls);
        assertSame(cached.cache, cached.remote);
        assertEquals(120, cached.remote.getMyValue().getScore());

        // lb2 was never cached, so no cache callback runs and remote gets null.
        Board uncached = query(q -> AppUtils.queryForLBoardWorld("lb2", 0, q));
        assertEquals(List.of("remote"), uncached.calls);
        assertNull(uncached.remote);
    }

    @Test
    public void eventsByDeviceAndByUnid() {
        // Without a login there is no unid: the callback gets null and no logevent request is
        // sent.
        AppUtils.logEventByUnid("level", "{\"lv\":1}", data -> got.set(new Object[] {data}));
        assertNull(await()[0]);
        assertEquals(0, requests("logevent"));

        String unid = login();
        String device = AppUtils.deviceUid();
        // logEvent targets the device id, while logEventByUnid targets the account unid.
        assertEquals(device, event(cb -> AppUtils.logEvent("level", "{\"lv\":2}", cb)).get("targetid").getAsString());
        event(cb -> AppUtils.logEvent("level", "{\"lv\":3}", cb));
        assertEquals(unid, event(cb -> AppUtils.logEventByUnid("level", "{\"lv\":9}", cb))
                .get("targetid").getAsString());

        // queryLastEvent gives the newer of the two device events (lv 3 over lv 2), and the unid
        // query sees only the unid event.
        assertEquals("{\"lv\":3}", event(cb -> AppUtils.queryLastEvent("level", cb))
                .get("eventvalue").getAsString());
        assertEquals("{\"lv\":9}", event(cb -> AppUtils.queryLastEventByUnid("level", cb))
                .get("eventvalue").getAsString());
        // The server holds the three logged events in send order; the two queries add none.
        assertEquals(List.of(device + "={\"lv\":2}", device + "={\"lv\":3}", unid + "={\"lv\":9}"),
                SERVER.getEvents().stream().map(e -> e.getTargetId() + "=" + e.getEventValue())
                        .collect(Collectors.toList()));
    }

    @Test
    public void cdKeys() {
        String unid = login();
        CdkeyCallback cb = (ok, data, error) -> got.set(new Object[] {ok, data, error});
        // An empty code fails at once, before any request, so the result is read straight from got
        // without waiting.
        AppUtils.useCdkey("", cb);
        assertArrayEquals(new Object[] {false, null, "Failed."}, got.getAndSet(null));
        assertEquals(0, requests("usecdkey"));

        // The first use returns the code's payload and records which unid used it; a second use
        // and an unknown code both fail with the server's message.
        AppUtils.useCdkey("GOLD-2016-AAAA", cb);
        assertArrayEquals(new Object[] {true, "gold:100", null}, await());
        assertEquals(Map.of("GOLD-2016-AAAA", unid), SERVER.getUsedCdKeys());
        AppUtils.useCdkey("GOLD-2016-AAAA", cb);
        assertArrayEquals(new Object[] {false, null, "This code has been used."}, await());
        AppUtils.useCdkey("NONE-2016-ZZZZ", cb);
        assertArrayEquals(new Object[] {false, null, "No such code."}, await());
    }

    @Test
    public void serverTimeAndOnlineConfig() {
        // The server time has to fall between the clock readings taken before and after the call.
        long before = System.currentTimeMillis();
        AppUtils.queryTime(time -> got.set(new Object[] {time}));
        long time = (Long) await()[0];
        assertTrue(time >= before && time <= System.currentTimeMillis());

        // The only test here that loads app info, so the DR_OL_FIX_ values go to this test's preferences.
        AppUtils.loadServerAppInfo();
        // Keys present in the online config return their values; an unknown key falls back to the
        // default given.
        assertEquals("50", AppUtils.getOnlineConfig("daily_bonus", "def"));
        assertEquals("Welcome back!", AppUtils.getOnlineConfig("welcome_text", "def"));
        assertEquals("def", AppUtils.getOnlineConfig("no_such_key", "def"));
    }

    @Test
    public void language() {
        // No language saved yet, so findLang gives null.
        assertNull(AppUtils.findLang());
        AppUtils.updateLang(AppUtils.SIMPLIFIED_CHINESE);
        assertEquals(Locale.SIMPLIFIED_CHINESE, AppUtils.findLang());
        // initLang applies the saved language to the activity's resource configuration.
        AppUtils.initLang(game);
        assertEquals(Locale.SIMPLIFIED_CHINESE, game.getResources().getConfiguration().locale);
        // Passing null clears the saved choice again.
        AppUtils.updateLang(null);
        assertNull(AppUtils.findLang());
    }

    @Test
    public void crashIsLoggedAndCleared() throws Exception {
        String device = AppUtils.deviceUid();
        // The default handler is JVM-wide and later tests share the JVM, so the one in place
        // before init is put back in finally.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            AppInitializer.init();
            Thread thread = new Thread(() -> {
                throw new RuntimeException("boom");
            });
            thread.start();
            thread.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The crash is sent as an event under CRASH_KEY for the device, and the pending copy in
        // preferences is removed once it is sent.
        idleUntil(() -> crashEvent(device) != null && AppUtils.getPreference(CRASH_KEY, null) == null);
        assertTrue(crashEvent(device).getEventValue().contains("boom"));
    }

    @Test
    public void refusedCrashLogStaysUntilSentAgain() {
        String device = AppUtils.deviceUid();
        SERVER.setRefused("logevent", null);
        AppUtils.logException(new RuntimeException("boom"));
        // The single logevent request is refused; draining the executor ensures the job has ended
        // before the preference is checked.
        idleUntil(() -> requests("logevent") == 1);
        drainExecutor();
        // A refused send keeps the crash text in preferences.
        assertTrue(AppUtils.getPreference(CRASH_KEY, null).contains("boom"));

        SERVER.clearRefused("logevent");
        // Passing null logs no new crash, but it resends the stored log, which now succeeds and
        // clears the key.
        AppUtils.logException(null);
        idleUntil(() -> crashEvent(device) != null && AppUtils.getPreference(CRASH_KEY, null) == null);
        assertTrue(crashEvent(device).getEventValue().contains("boom"));
    }

    // ---- helpers ----

    /** A guest login through the SDK; returns the new unid. */
    private String login() {
        AppUtils.asynLogin(game);
        // Polls the looper until asynLogin has saved a unid.
        idleUntil(() -> AppUtils.getUnid() != null);
        return AppUtils.getUnid();
    }

    private Object[] await() {
        // Returns a non-null array, though its elements may be null, such as the null event data
        // before login.
        idleUntil(() -> got.get() != null);
        return got.getAndSet(null);
    }

    /** Runs an event call and returns the event the callback got. */
    private JsonObject event(Consumer<ArgCallback<String>> call) {
        // Event callbacks deliver JSON text, which is parsed so tests can read fields such as
        // targetid and eventvalue.
        call.accept(data -> got.set(new Object[] {data}));
        return JsonParser.parseString((String) await()[0]).getAsJsonObject();
    }

    /** Waits for the executor's work to end; call it once the job is known to have started. */
    private static void drainExecutor() {
        // Both checks are needed: between the moment a task leaves the queue and the moment it
        // starts, the queue and the active count can both read empty.
        idleUntil(() -> AppUtils.getExecutor().getActiveCount() == 0 && AppUtils.getExecutor().getQueue().isEmpty());
    }

    private static long requests(String endpoint) {
        // Counts requests by exact path; for example, requests("logevent") matches
        // /AccountServer/logevent.json.
        String path = "/AccountServer/" + endpoint + ".json";
        return SERVER.getRequests().stream().filter(r -> r.getPath().equals(path)).count();
    }

    private static int bestScore(String unid) {
        // The first lb1 score stored for the unid, or -1 when there is none, which keeps idleUntil
        // polling.
        return SERVER.getScores().stream().filter(s -> s.getUnid().equals(unid) && s.getBid().equals("lb1"))
                .mapToInt(AccountServer.Score::getScore).findFirst().orElse(-1);
    }

    private static void seedScore(String unid, int score) {
        // Writes straight to the server through AccountApi, bypassing the SDK's queue, with the
        // current time as the timestamp.
        AccountApi.putLeaderboardScore(unid, "lb1", score, System.currentTimeMillis());
    }

    private static AccountServer.Event crashEvent(String device) {
        // The first crash event for the device, or null while none has arrived yet.
        return SERVER.getEvents().stream()
                .filter(e -> e.getTargetId().equals(device) && e.getEventKey().equals(CRASH_KEY))
                .findFirst().orElse(null);
    }

    /** -1 for no network, else a ConnectivityManager.TYPE_*. */
    private static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how Robolectric shows no connection; any other type gets a
        // connected network of that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static List<String> others(LBoardStatus status) {
        // Unids of the other players in the order the server returned them; String.valueOf makes
        // them comparable with the String unids used in the tests.
        return status.getOtherValues().stream().map(v -> String.valueOf(v.getUnid())).collect(Collectors.toList());
    }

    private static Board query(Consumer<Board> call) {
        // Waits only for the remote callback, because the asserted orders show that a cache
        // callback, when there is one, comes first.
        Board board = new Board();
        call.accept(board);
        idleUntil(() -> board.calls.contains("remote"));
        return board;
    }

    /** Records the leaderboard callbacks in order. */
    private static final class Board implements QueryLBoardInf {
        /**
         * A thread-safe list and volatile fields, because callbacks may run on another thread than
         * the polling test.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        volatile LBoardStatus cache;
        volatile LBoardStatus remote;

        @Override
        public void cacheCallback(LBoardStatus status) {
            cache = status;
            calls.add("cache");
        }

        @Override
        public void remoteCallback(LBoardStatus status) {
            remote = status;
            calls.add("remote");
        }
    }
}
