/*
 * Robolectric tests of the SDK's Play Games jobs through AppUtils and GoogleCalls, with the Games
 * and Plus test helpers supplying achievements and a signed-in person. setUp resumes a game
 * activity so that AppUtils.googleCalls exists, and @After swaps in a new unconnected GoogleCalls
 * so no test inherits another's client. Achievement changes pass through a log in AppUtils that
 * empties once they are sent, so tests wait for an empty log before reading state back as JSON
 * from ahievements_load.
 */
package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.plus.Plus;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Play Games jobs: achievements and their log replay, the achievements and leaderboard screens, scores, callGoogleApi. */
@RunWith(RobolectricTestRunner.class)
public class GoogleGamesTest {
    private Activity act;

    @Before
    public void setUp() {
        act = TestSupport.gameActivity();
        // With pay_type_google, onResume makes googleCalls (once per JVM; @After gives each later test a fresh one).
        AppUtils.onResume(act);
        assertNotNull(AppUtils.googleCalls);
        // A random id per test gives each test a fresh signed-in person.
        Plus.setTestUser("g-" + UUID.randomUUID(), "Gail", "gail@example.com");
    }

    @After
    public void freshGoogleCalls() {
        AppUtils.googleCalls = new GoogleCalls(RuntimeEnvironment.getApplication());
    }

    @Test
    public void achievementUpdatesReachGamesAndLeaveTheLog() {
        // a4 is added as incremental with 10 steps so it can take increments.
        Games.addTestAchievement("a4", 10);
        AppUtils.achievements_unlock(act, "a1");
        // An empty log means the unlock went through, and the test expects an unlocked achievement
        // to read as state 0.
        TestSupport.idleUntil(() -> AppUtils.getAchievementLogs().size() == 0);
        assertEquals(0, achievement("a1").get("state").getAsInt());

        AppUtils.achievements_reveal(act, "a3");
        // The increment adds 3 from 0; setSteps later sets 5 outright rather than adding.
        AppUtils.achievements_increment(act, "a4", 3);
        TestSupport.idleUntil(() -> AppUtils.getAchievementLogs().size() == 0);
        assertEquals(1, achievement("a3").get("state").getAsInt());
        assertEquals(3, achievement("a4").get("currentSteps").getAsInt());

        AppUtils.achievements_setSteps(act, "a4", 5);
        TestSupport.idleUntil(() -> AppUtils.getAchievementLogs().size() == 0);
        assertEquals(5, achievement("a4").get("currentSteps").getAsInt());
    }

    @Test
    public void theLogIsReplayedOnConnect() {
        GoogleCalls saved = AppUtils.googleCalls;
        // With no GoogleCalls the unlock cannot be sent and stays in the log with its id and type;
        // the finally restores the client even if the call throws.
        AppUtils.googleCalls = null;
        try {
            AppUtils.achievements_unlock(act, "a2");
        } finally {
            AppUtils.googleCalls = saved;
        }
        JsonArray log = AppUtils.getAchievementLogs();
        assertEquals(1, log.size());
        assertEquals("a2", log.get(0).getAsJsonObject().get("achievementId").getAsString());
        assertEquals("unlock", log.get(0).getAsJsonObject().get("type").getAsString());

        // A new, unconnected client: any Games call connects it, and onConnected sends what is in the log.
        AppUtils.googleCalls = new GoogleCalls(act);
        // The load both triggers the connect and waits for its answer.
        achievements();
        TestSupport.idleUntil(() -> AppUtils.getAchievementLogs().size() == 0);
        assertEquals(0, achievement("a2").get("state").getAsInt());
    }

    @Test
    public void achievementsScreenAndLoad() {
        List<Boolean> closed = new CopyOnWriteArrayList<>();
        // The close callback runs only once onActivityResult brings back request code 9002.
        AppUtils.achievements_show(act, () -> closed.add(true));
        ShadowActivity.IntentForResult shown = startedForResult();
        assertEquals(9002, shown.requestCode);
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shown.intent.getAction());
        assertTrue(closed.isEmpty());
        AppUtils.onActivityResult(act, 9002, Activity.RESULT_OK, null);
        assertEquals(1, closed.size());

        // Steps fields only for incremental achievements.
        Games.addTestAchievement("std8", 0);
        Games.addTestAchievement("inc8", 10);
        JsonObject standard = achievement("std8");
        // A freshly added standard achievement reads as state 2 and carries no steps fields.
        assertEquals(2, standard.get("state").getAsInt());
        assertFalse(standard.has("currentSteps") || standard.has("totalSteps"));
        JsonObject incremental = achievement("inc8");
        assertEquals(1, incremental.get("type").getAsInt());
        assertEquals(0, incremental.get("currentSteps").getAsInt());
        assertEquals(10, incremental.get("totalSteps").getAsInt());
        assertEquals("10", incremental.get("formattedTotalSteps").getAsString());

        // With no GoogleCalls, the load answers with an empty JSON array.
        AppUtils.googleCalls = null;
        assertEquals("[]", this.<String>await(cb -> AppUtils.ahievements_load(act, cb)));
    }

    @Test
    public void scoresLeaderboardAndApi() {
        // The plain and the tagged overloads both answer with status code 0.
        Leaderboards.SubmitScoreResult plain = await(cb -> AppUtils.submitGoogleScoreImmediate(act, "lb1", 100, cb));
        assertEquals(0, plain.getStatus().getStatusCode());
        Leaderboards.SubmitScoreResult tagged =
                await(cb -> AppUtils.submitGoogleScoreImmediate(act, "lb1", 120, "tag", cb));
        assertEquals(0, tagged.getStatus().getStatusCode());

        List<Boolean> closed = new CopyOnWriteArrayList<>();
        // The close callback waits for request code 9003 to come back, just as the achievements
        // screen waits for 9002.
        AppUtils.showGoogleScoreView("lb1", () -> closed.add(true));
        ShadowActivity.IntentForResult shown = startedForResult();
        assertEquals(9003, shown.requestCode);
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", shown.intent.getAction());
        assertTrue(closed.isEmpty());
        AppUtils.onActivityResult(act, 9003, Activity.RESULT_OK, null);
        assertEquals(1, closed.size());

        // callGoogleApi hands over the same client that googleCalls holds, already connected.
        GoogleApiClient client = await(AppUtils::callGoogleApi);
        assertSame(AppUtils.googleCalls.getClient(), client);
        assertTrue(client.isConnected());

        // Without a person the connect posts no account, so the waiting action never runs.
        Plus.setTestUser(null, null, null);
        AppUtils.googleCalls = new GoogleCalls(act);
        List<GoogleApiClient> none = new CopyOnWriteArrayList<>();
        AppUtils.callGoogleApi(none::add);
        TestSupport.idleUntil(() -> AppUtils.googleCalls.getClient().isConnected());
        // One more idle of the main looper lets any posted action run before the emptiness check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(none.isEmpty());
    }

    @Test
    public void leaderboardBeforeSignInAndFailureWithoutAccountCallback() throws Exception {
        // A client whose connect has just begun, so it is not yet signed in.
        GoogleCalls calls = new GoogleCalls(act);
        calls.connect(act, null, null);
        // still signing in: no leaderboard screen, the callback runs at once
        List<Boolean> closed = new CopyOnWriteArrayList<>();
        calls.showLeaderboard("lb1", () -> closed.add(true));
        assertEquals(1, closed.size());
        assertNull(shadowOf(act).peekNextStartedActivityForResult());

        // The no-argument ConnectionResult constructor is private, hence the reflection; the test
        // passes only if a failure with no resolution and no account callback does not throw.
        Constructor<ConnectionResult> noResolution = ConnectionResult.class.getDeclaredConstructor();
        noResolution.setAccessible(true);
        calls.onConnectionFailed(noResolution.newInstance());
    }

    private ShadowActivity.IntentForResult startedForResult() {
        // Waits until some activity has been started for a result, then takes it off the shadow's
        // queue.
        TestSupport.idleUntil(() -> shadowOf(act).peekNextStartedActivityForResult() != null);
        return shadowOf(act).getNextStartedActivityForResult();
    }

    /** ahievements_load's JSON as a game reads it. */
    private JsonArray achievements() {
        return new Gson().fromJson(this.<String>await(cb -> AppUtils.ahievements_load(act, cb)), JsonArray.class);
    }

    private JsonObject achievement(String id) {
        // A linear search by achievementId; an id that is not found fails the test.
        for (JsonElement e : achievements()) {
            if (id.equals(e.getAsJsonObject().get("achievementId").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no achievement " + id);
    }

    /** Runs the call with a callback and waits for its value. */
    private <T> T await(Consumer<ArgCallback<T>> call) {
        // Collecting into a list lets a null value still count as arrived.
        List<T> got = new CopyOnWriteArrayList<>();
        call.accept(got::add);
        TestSupport.idleUntil(() -> !got.isEmpty());
        return got.get(0);
    }
}
