/*
 * Exercises the sign-in calls that a game makes directly on AppUtils (Facebook, Google, Amazon and
 * a device-based guest login) against the shared AccountServer from TestSupport. setUp resets the
 * server and the static test identities of AccessToken, Plus and AmazonGamesClient. Each test then
 * sets an identity, calls the login method with a callback that records {success, Bundle}, and
 * waits for exactly one call through awaitCall. Success is checked by matching the returned unid
 * to the server account bound to that identity. Values saved in preferences let a later call
 * succeed without a fresh identity.
 */
package com.fendedex.model;

import static com.fendedex.model.TestSupport.SERVER;
import static com.fendedex.model.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.amazon.ags.api.AmazonGamesClient;
import com.facebook.AccessToken;
import com.fendedex.sdk.r.R;
import com.fendedex.stubserver.AccountServer;
import com.google.android.gms.plus.Plus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The sign-in calls a game makes on AppUtils without the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginApiTest {

    /** LoginCallback calls, each {Boolean success, Bundle data}. */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    /**
     * One callback instance is shared by every login call in a test, so calls.clear() must run
     * between steps.
     */
    private final LoginCallback callback = (ok, data) -> calls.add(new Object[] {ok, data});
    private Activity game;

    @Before
    public void setUp() {
        SERVER.reset();
        // The test identities are static, so they are cleared here to keep one test's user out of
        // the next.
        AccessToken.setCurrentAccessToken(null);
        Plus.setTestUser(null, null, null);
        AmazonGamesClient.setTestPlayer(null, null, null);
        game = TestSupport.gameActivity();
    }

    @Test
    public void facebookLogin() {
        AppUtils.onCreate(game);
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "fb-7", "Ann"));
        AppUtils.facebookLogin(game, callback);
        String unid = awaitCall(true).getString("unid");
        // The Facebook id is stored in slot 1 of the account's bindings list; googleLogin below
        // finds Google ids in slot 4.
        assertEquals(account(a -> "fb-7".equals(a.getBindings().get(1))).getUnid(), unid);
        assertEquals(unid, AppUtils.getUnid());

        calls.clear();
        // Without a token the call fails with an empty Bundle and shows the Facebook failure
        // toast.
        AccessToken.setCurrentAccessToken(null);
        AppUtils.facebookLogin(game, callback);
        assertTrue(awaitCall(false).isEmpty());
        assertEquals("Facebook login failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleLogin() {
        AppUtils.onResume(game);
        AppUtils.googleCalls.disconnect();
        Plus.setTestUser("g-300", "Gil", "gil@example.com");
        AppUtils.googleLogin(game, false, callback);
        String unid = awaitCall(true).getString("unid");
        assertEquals(account(a -> "g-300".equals(a.getBindings().get(4))).getUnid(), unid);
        assertEquals(unid, AppUtils.getUnid());
        // The Google id is saved in the google_plus_account_save preference.
        assertTrue(AppUtils.getPreference("google_plus_account_save", "").contains("g-300"));

        calls.clear();
        AppUtils.googleCalls.disconnect();
        Plus.setTestUser(null, null, null);
        // With no test user but the flag set to true, the call still succeeds with the earlier
        // unid and leaves the client disconnected.
        AppUtils.googleLogin(game, true, callback);
        assertEquals(unid, awaitCall(true).getString("unid"));
        assertFalse(AppUtils.googleCalls.getClient().isConnected());

        calls.clear();
        GoogleCalls saved = AppUtils.googleCalls;
        // With googleCalls null the call fails with a null Bundle; the finally block puts the
        // client back for the tests that follow.
        AppUtils.googleCalls = null;
        try {
            AppUtils.googleLogin(game, false, callback);
            assertNull(awaitCall(false));
        } finally {
            AppUtils.googleCalls = saved;
        }
    }

    @Test
    public void googleSignInErrorCallsBackWithFailure() {
        // The task is run on its own rather than through a login call, so the callback is set on
        // the static loginCallback field.
        AppUtils.loginCallback = callback;
        new GoogleSignInTask(new AppUtils.GoogleCallbackAdapter(game), null).run(); // the sign-in step throws
        assertTrue(awaitCall(false).isEmpty());
        // The failure shows the network_fail string as a toast.
        assertEquals(game.getString(R.string.network_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonLogin() {
        AmazonGamesClient.setTestPlayer("amz-1", "Amy", "http://img.example/amy.png");
        AppUtils.amazonLogin(game, callback);
        String unid = awaitCall(true).getString("unid");
        assertEquals(account(a -> "amz-1".equals(a.getAmazonId())).getUnid(), unid);
        // The first login saves the Amazon id in the AMAZON_LOGIN preference.
        assertTrue(AppUtils.getPreference("AMAZON_LOGIN", "").contains("amz-1"));

        calls.clear();
        AmazonGamesClient.setTestPlayer(null, null, null);
        // With no player set, the saved AMAZON_LOGIN value signs in to the same account.
        AppUtils.amazonLogin(game, callback);
        assertEquals(unid, awaitCall(true).getString("unid"));

        calls.clear();
        AppUtils.removeValue("AMAZON_LOGIN");
        // With neither a player nor a saved value, the call fails with a null Bundle.
        AppUtils.amazonLogin(game, callback);
        assertNull(awaitCall(false));
    }

    @Test
    public void asynLoginSignsInAGuestWithoutUi() {
        String deviceUid = AppUtils.deviceUid();
        // deviceUid returns the same value on repeated calls and stores it under GUEST_TAG_FLAG.
        assertEquals(deviceUid, AppUtils.deviceUid());
        assertEquals(deviceUid, AppUtils.getPreference("GUEST_TAG_FLAG", null));

        AppUtils.asynLogin(RuntimeEnvironment.getApplication());
        // The wait is on the user location, and the unid is then expected to be set as well.
        idleUntil(() -> AppUtils.getUserLocation() != null);
        AccountServer.Account guest = account(a -> deviceUid.equals(a.getDeviceId()));
        assertEquals(guest.getUnid(), AppUtils.getUnid());
        assertEquals(guest.getLocation(), AppUtils.getUserLocation());
        assertEquals(deviceUid, AppUtils.getPreference("guest_login", null));
        // No activity was started, so this guest login ran without any screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Waits for the one callback call, checks its result and returns its Bundle. */
    private Bundle awaitCall(boolean success) {
        idleUntil(() -> !calls.isEmpty());
        // Exactly one call is required; a second call would point to a duplicate callback.
        assertEquals(1, calls.size());
        assertEquals(success, calls.get(0)[0]);
        return (Bundle) calls.get(0)[1];
    }

    private static AccountServer.Account account(Predicate<AccountServer.Account> match) {
        // orElseThrow fails the test when no account matches.
        return SERVER.getAccounts().stream().filter(match).findFirst().orElseThrow();
    }
}
