/*
 * Drives FendeDexActivity the way a player does. startLogin has AppUtils.startLogin launch the
 * login screen from the game activity, then builds the started intent into a live activity, so
 * tests can type, click, press back and read toasts and dialogs. Each test resets the shared
 * AccountServer and the static Facebook and Google identities and records LoginCallback results in
 * calls; awaitSuccess expects exactly one successful call whose Bundle has no pwd key. page tells
 * the screens apart by which views exist, and count reads the server's request log for one
 * endpoint, so a test can check both what the player sees and what reached the server. The guest
 * countdown and the two-second auto login are moved forward with idleFor on the main looper.
 */
package com.fendedex.model;

import static com.fendedex.model.TestSupport.SERVER;
import static com.fendedex.model.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.fendedex.sdk.r.R;
import com.fendedex.stubserver.AccountServer;
import com.google.android.gms.plus.Plus;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The login screen (FendeDexActivity and its pages) driven the way a player does, against the account-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {

    /** LoginCallback calls, each {Boolean success, Bundle data}. */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    private Activity game;

    @Before
    public void setUp() {
        game = TestSupport.gameActivity();
        SERVER.reset();
        AccessToken.setCurrentAccessToken(null);
        Plus.setTestUser(null, null, null);
    }

    @Test
    public void signInEntersTheGame() {
        // addAccount returns the new account's unid.
        String unid = SERVER.addAccount("alice", "pw1", "alice@example.com");
        FendeDexActivity a = startLogin();
        type(a, R.id.username_edit, "alice");
        type(a, R.id.password_edit, "pw1");
        click(a, R.id.login_btn);

        Bundle data = awaitSuccess();
        assertEquals(unid, data.getString("unid"));
        // A successful sign-in saves the name and password and sets AUTO_LOGIN_STATUS to 1; the
        // tests below see 2 for guest, 3 for Facebook and 4 for Google.
        assertEquals("alice", AppUtils.getPreference("accountid", null));
        assertEquals("pw1", AppUtils.getPreference("password", null));
        assertEquals("1", AppUtils.getPreference("AUTO_LOGIN_STATUS", null));
        assertEquals(unid, AppUtils.getUnid());
        assertEquals(SERVER.getAccount(unid).getLocation(), AppUtils.getUserLocation());
        // The login screen finishes itself once the game has been entered.
        assertTrue(a.isFinishing());
    }

    @Test
    public void signInErrorsShowTheirToast() {
        SERVER.addAccount("alice", "pw1", "alice@example.com");
        // A saved password must survive failed sign-ins; it is checked after both server errors.
        AppUtils.saveValue("password", "saved");
        FendeDexActivity a = startLogin();
        type(a, R.id.username_edit, "alice");
        type(a, R.id.password_edit, "wrong");
        // Server errors show their message with the error code in parentheses.
        assertEquals("Wrong password.(1005)", clickForToast(a, R.id.login_btn));
        type(a, R.id.username_edit, "nobody");
        assertEquals("No such account.(1004)", clickForToast(a, R.id.login_btn));
        assertEquals("saved", AppUtils.getPreference("password", null));

        // An empty name or password is caught before any request: the login_empty toast appears
        // and no signin request is sent.
        type(a, R.id.username_edit, "");
        assertEquals(a.getString(R.string.login_empty), clickForToast(a, R.id.login_btn));
        type(a, R.id.username_edit, "alice");
        type(a, R.id.password_edit, "");
        assertEquals(a.getString(R.string.login_empty), clickForToast(a, R.id.login_btn));
        // Idles the main looper before counting, so that any pending request would be logged; the
        // count is 2, one for each server error above.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count("signin"));
        assertTrue(calls.isEmpty());
        assertFalse(a.isFinishing());
    }

    @Test
    public void registerMakesTheAccount() {
        SERVER.addAccount("carol", "pw", "carol@example.com");
        FendeDexActivity a = startLogin();
        click(a, R.id.register_btn);
        assertEquals("register", page(a));
        fill(a, "carol", "pw2", "c2@example.com");
        // A taken name shows the server error and makes no callback.
        assertEquals("This account name is taken.(1003)", clickForToast(a, R.id.submit_btn));
        assertTrue(calls.isEmpty());

        fill(a, "bob", "pw2", "bob@example.com");
        click(a, R.id.submit_btn);
        Bundle data = awaitSuccess();
        AccountServer.Account bob = account(x -> "bob".equals(x.getAccountId()));
        assertEquals("pw2", bob.getPwd());
        assertEquals(bob.getUnid(), data.getString("unid"));
    }

    @Test
    public void firstGuestLoginUsesTheDeviceId() {
        FendeDexActivity a = startLogin();
        click(a, R.id.guest_login);
        Bundle data = awaitSuccess();
        // The first guest login saves deviceUid as guest_login and uses it as the server account's
        // device id.
        assertEquals(AppUtils.deviceUid(), AppUtils.getPreference("guest_login", null));
        assertEquals("2", AppUtils.getPreference("AUTO_LOGIN_STATUS", null));
        assertEquals(AppUtils.deviceUid(), SERVER.getAccount(data.getString("unid")).getDeviceId());
        assertTrue(a.isFinishing());
    }

    @Test
    public void returningGuestEntersAfterCountdownOrAtOnce() {
        // A saved guest_login marks a returning guest, whose click opens a dialog instead of
        // entering at once.
        AppUtils.saveValue("guest_login", "dev-back");
        FendeDexActivity a = startLogin();
        click(a, R.id.guest_login);
        TextView countdown = guestDialog().findViewById(R.id.right_text);
        // one step per second of clock; the game is entered when the count runs out
        for (int left = 10; left > 0; left--) {
            // Before each second passes, the text shows the seconds left, from 10s down to 1s, and
            // no callback has fired yet; after the tenth second the game is entered.
            assertEquals(left + "s", countdown.getText().toString());
            assertTrue(calls.isEmpty());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        Bundle data = awaitSuccess();
        // The guest account carries the saved device id, not deviceUid.
        assertEquals("dev-back", SERVER.getAccount(data.getString("unid")).getDeviceId());

        calls.clear();
        a = startLogin();
        click(a, R.id.guest_login);
        // positive_btn enters at once, so the callback is checked straight after the click without
        // waiting.
        guestDialog().findViewById(R.id.positive_btn).performClick();
        assertEquals(1, calls.size());
        assertEquals(true, calls.get(0)[0]);
        assertTrue(a.isFinishing());
    }

    @Test
    public void returningGuestBindsAnAccount() {
        AppUtils.saveValue("guest_login", "dev-bind");
        FendeDexActivity a = startLogin();
        click(a, R.id.guest_login);
        // negative_btn leads to the binding page instead of entering the game.
        guestDialog().findViewById(R.id.negative_btn).performClick();
        assertEquals("binding", page(a));
        fill(a, "dana", "pw3", "dana@example.com");
        click(a, R.id.submit_btn);
        Bundle data = awaitSuccess();
        // Binding updates the guest account itself: the same device id now carries the chosen name
        // and password.
        AccountServer.Account guest = account(x -> "dev-bind".equals(x.getDeviceId()));
        assertEquals("dana", guest.getAccountId());
        assertEquals("pw3", guest.getPwd());
        assertEquals(guest.getUnid(), data.getString("unid"));

        // Signing in with the bound name on a fresh screen returns the same unid.
        assertEquals(guest.getUnid(), signInThroughPage("dana", "pw3").getString("unid"));
    }

    @Test
    public void forgottenPasswordIsSent() {
        SERVER.addAccount("erin", "pw", "erin@example.com");
        FendeDexActivity a = startLogin();
        click(a, R.id.setting);
        // The forget page is reached through the settings page.
        click(a, R.id.forget_pwd_btn);
        assertEquals("forget", page(a));
        type(a, R.id.username_edit, "erin");
        type(a, R.id.email_edit, "other@example.com");
        // An email that does not match keeps the player on the forget page.
        assertEquals("The email does not match the account.(1006)", clickForToast(a, R.id.submit_btn));
        assertEquals("forget", page(a));
        type(a, R.id.email_edit, "erin@example.com");
        // Success returns to settings, and both attempts reached the server as forgetpwd requests.
        assertEquals("Done.", clickForToast(a, R.id.submit_btn));
        assertEquals("setting", page(a));
        assertEquals(2, count("forgetpwd"));
    }

    @Test
    public void changedPasswordIsSavedAndUsable() {
        String unid = SERVER.addAccount("finn", "old", "finn@example.com");
        // The saved accountid fills the name field on the change-password page.
        AppUtils.saveValue("accountid", "finn");
        FendeDexActivity a = startLogin();
        click(a, R.id.setting);
        click(a, R.id.edit_pwd_btn);
        assertEquals("finn", ((EditText) a.findViewById(R.id.username_edit)).getText().toString());
        type(a, R.id.old_password_edit, "bad");
        type(a, R.id.new_password_edit, "new");
        assertEquals("Wrong password.(1005)", clickForToast(a, R.id.submit_btn));
        // A wrong old password leaves the server's password unchanged.
        assertEquals("old", SERVER.getAccount(unid).getPwd());

        type(a, R.id.old_password_edit, "old");
        assertEquals("Done.", clickForToast(a, R.id.submit_btn));
        assertEquals("setting", page(a));
        assertEquals("new", SERVER.getAccount(unid).getPwd());
        // The new password is saved locally as well, so a later sign-in uses it.
        assertEquals("new", AppUtils.getPreference("password", null));
        assertEquals(unid, signInThroughPage("finn", "new").getString("unid"));
    }

    @Test
    public void autoLoginSignsInAfterTwoSecondsUnlessCancelled() {
        String unid = SERVER.addAccount("gail", "pw", "gail@example.com");
        AppUtils.saveValue("accountid", "gail");
        AppUtils.saveValue("password", "pw");
        // Saved credentials together with status 1 make the screen show the auto-login dialog when
        // it starts.
        AppUtils.saveValue("AUTO_LOGIN_STATUS", "1");
        FendeDexActivity a = startLogin();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.cannel_auto_login).performClick();
        // After cancelling, even 3 seconds of clock (more than the 2-second delay) send no signin
        // request, and the login page stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(dialog.isShowing());
        assertEquals(0, count("signin"));
        assertEquals("login", page(a));
        assertFalse(a.isFinishing());

        a = startLogin();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Without cancelling, 2 seconds of clock start the sign-in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(unid, awaitSuccess().getString("unid"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsPageAndBackKeyTree() {
        FendeDexActivity a = startLogin();
        click(a, R.id.setting);
        // With no saved guest and no Facebook token, the binding and logout_fb entries are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.binding).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.logout_fb).getVisibility());
        click(a, R.id.forget_pwd_btn);
        back(a, "setting");
        click(a, R.id.edit_pwd_btn);
        back(a, "setting");
        back(a, "login");
        click(a, R.id.register_btn);
        back(a, "login");

        // With a saved guest and a Facebook token, both entries show the next time the settings
        // page opens.
        AppUtils.saveValue("guest_login", "dev-set");
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "fb-1", "Hal"));
        click(a, R.id.setting);
        assertEquals(View.VISIBLE, a.findViewById(R.id.binding).getVisibility());
        click(a, R.id.binding);
        // Back from the binding page goes straight to the login page, not to settings.
        back(a, "login");
        click(a, R.id.setting);
        assertEquals(View.VISIBLE, a.findViewById(R.id.logout_fb).getVisibility());
        // Logging out of Facebook clears the current token and returns to the login page.
        assertEquals("Done.", clickForToast(a, R.id.logout_fb));
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("login", page(a));

        // Back on the login page finishes the screen and reports failure with a null Bundle.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        idleUntil(() -> !calls.isEmpty());
        assertEquals(false, calls.get(0)[0]);
        assertNull(calls.get(0)[1]);
    }

    @Test
    public void facebookFromLoginPage() {
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "fb-100", "Fay"));
        // While fbsignin is refused, the button shows the server's failure toast and no callback
        // is made.
        SERVER.setRefused("fbsignin", null);
        FendeDexActivity a = startLogin();
        assertEquals("Failed.(1013)", clickForToast(a, R.id.fb_login));
        assertTrue(calls.isEmpty());

        SERVER.clearRefused("fbsignin");
        click(a, R.id.fb_login);
        Bundle data = awaitSuccess();
        assertEquals(account(x -> "fb-100".equals(x.getBindings().get(1))).getUnid(), data.getString("unid"));
        assertEquals("3", AppUtils.getPreference("AUTO_LOGIN_STATUS", null));
    }

    @Test
    public void googleFromLoginPage() {
        Plus.setTestUser("g-200", "Gus", "gus@example.com");
        Plus.addTestPerson("g-201", "Gia");
        FendeDexActivity a = startLogin();
        // The Google button is hidden until setGoogleAccountEnabled; opening settings and pressing
        // back rebuilds the login page so the button becomes visible.
        assertEquals(View.GONE, a.findViewById(R.id.gplus_login).getVisibility());
        AppUtils.setGoogleAccountEnabled(true);
        click(a, R.id.setting);
        back(a, "login");
        assertEquals(View.VISIBLE, a.findViewById(R.id.gplus_login).getVisibility());

        AppUtils.googleCalls.disconnect();
        click(a, R.id.gplus_login);
        Bundle data = awaitSuccess();
        assertEquals(account(x -> "g-200".equals(x.getBindings().get(4))).getUnid(), data.getString("unid"));
        assertEquals("4", AppUtils.getPreference("AUTO_LOGIN_STATUS", null));
        // Friends reach the server after the callback, so the test waits for them; the second test
        // person ends up in the signed-in user's friend list.
        idleUntil(() -> SERVER.getFriends().containsKey("g-200"));
        assertTrue(SERVER.getFriends().get("g-200").contains("g-201"));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheWideLayout() {
        // The landscape flag is reset in finally so that later tests run in portrait.
        AppUtils.setLandscape(true);
        try {
            FendeDexActivity a = startLogin();
            assertNotNull(a.findViewById(R.id.login_btn));
            click(a, R.id.register_btn);
            // In landscape the register page hides the fendedex_icon view.
            assertEquals(View.GONE, a.findViewById(R.id.fendedex_icon).getVisibility());
        } finally {
            AppUtils.setLandscape(false);
        }
    }

    private FendeDexActivity startLogin() {
        // AppUtils.startLogin only starts an intent from the game, so the activity is built from
        // that intent to run with its extras.
        AppUtils.startLogin(game, (ok, data) -> calls.add(new Object[] {ok, data}));
        return Robolectric.buildActivity(FendeDexActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get();
    }

    private Bundle signInThroughPage(String name, String pwd) {
        // Clears earlier calls so that awaitSuccess sees only this sign-in.
        calls.clear();
        FendeDexActivity a = startLogin();
        type(a, R.id.username_edit, name);
        type(a, R.id.password_edit, pwd);
        click(a, R.id.login_btn);
        return awaitSuccess();
    }

    private Bundle awaitSuccess() {
        idleUntil(() -> !calls.isEmpty());
        assertEquals(1, calls.size());
        assertEquals(true, calls.get(0)[0]);
        Bundle data = (Bundle) calls.get(0)[1];
        // The Bundle handed to the game must never carry a pwd key.
        assertFalse(data.containsKey("pwd"));
        return data;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void fill(Activity a, String name, String pwd, String email) {
        type(a, R.id.username_edit, name);
        type(a, R.id.password_edit, pwd);
        type(a, R.id.email_edit, email);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String clickForToast(Activity a, int id) {
        // Counts toasts before the click and waits for a new one, so a repeated identical message
        // is still caught.
        int shown = ShadowToast.shownToastCount();
        click(a, id);
        idleUntil(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void back(Activity a, String expectedPage) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(expectedPage, page(a));
    }

    private static Dialog guestDialog() {
        // Waits until the latest dialog is an AlertDialogBuilder that is showing, which is how the
        // guest dialog appears.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialogBuilder
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The page on screen, told apart by its views. */
    private static String page(Activity a) {
        // The checks run from the most telling view down: login_btn marks login, edit_pwd_btn
        // marks settings, and old_password_edit marks the change-password page.
        if (a.findViewById(R.id.login_btn) != null) {
            return "login";
        } else if (a.findViewById(R.id.edit_pwd_btn) != null) {
            return "setting";
        } else if (a.findViewById(R.id.old_password_edit) != null) {
            return "editpwd";
        } else if (a.findViewById(R.id.password_edit) == null) {
            return "forget";
        }
        String submit = ((Button) a.findViewById(R.id.submit_btn)).getText().toString();
        // Register and binding share one layout, so the submit button's label tells them apart.
        return submit.equals(a.getString(R.string.login_label_binding)) ? "binding" : "register";
    }

    private static AccountServer.Account account(Predicate<AccountServer.Account> match) {
        return SERVER.getAccounts().stream().filter(match).findFirst().orElseThrow();
    }

    private static long count(String endpoint) {
        // Counts the logged requests to one endpoint by its exact path, so other endpoints do not
        // add to the count.
        return SERVER.getRequests().stream()
                .filter(r -> r.getPath().equals("/AccountServer/" + endpoint + ".json")).count();
    }
}
