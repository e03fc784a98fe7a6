/*
 * Robolectric tests of the SDK's Facebook jobs against the shared account server and the
 * AccessToken class, which can hold a signed-in test user and that user's friends. setUp resets
 * the server, builds a game activity, hands it to AppUtils.onCreate and signs out any user, so
 * each test decides through user() whether someone is signed in. Connect tests catch the activity
 * the SDK starts, build it with Robolectric, answer any confirm dialog and wait for the boolean
 * result. Account bindings are then read back from the server under platform code 1.
 */
package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.share.model.ShareContent;
import com.fendedex.sdk.r.R;
import com.fendedex.stubserver.AccountServer;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Facebook jobs: connect, name and disconnect, invites, page likes, like status, share and the friend sync. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSocialTest {
    private static final AccountServer SERVER = TestSupport.SERVER;

    private Activity act;

    @Before
    public void setUp() {
        SERVER.reset();
        act = TestSupport.gameActivity();
        AppUtils.onCreate(act);
        // No user is signed in by default; tests that need one call user().
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void connectBindsTheUserAndSyncsFriends() {
        String unid = guestUnid();
        AccessToken user = user("Ann");
        // The two friends on the token feed the friend sync that follows a successful connect.
        user.addFriend("fb-f1", "Bea");
        user.addFriend("fb-f2", "Cy");

        List<Boolean> result = new CopyOnWriteArrayList<>();
        Activity connect = connect(result);

        assertEquals(Boolean.TRUE, result.get(0));
        assertEquals(act.getString(R.string.CODE_SUCCESS), ShadowToast.getTextOfLatestToast());
        // A successful connect finishes the connect activity and binds the Facebook id to this
        // unid on the server.
        assertTrue(connect.isFinishing());
        assertEquals(user.getUserId(), binding(unid));
        // The friend list, under the key queryForLBoardFriends reads, and on the server under the Facebook id.
        TestSupport.idleUntil(() -> SERVER.getFriends().containsKey(user.getUserId()));
        String friends = AppUtils.getPreference("FRIEND_STATUS_" + unid + "_1", null);
        // Each friend is stored with third_party 1, and the server receives the same text.
        assertEquals("[{\"id\":\"fb-f1\",\"name\":\"Bea\",\"third_party\":1},"
                + "{\"id\":\"fb-f2\",\"name\":\"Cy\",\"third_party\":1}]", friends);
        assertEquals(friends, SERVER.getFriends().get(user.getUserId()));
    }

    @Test
    public void connectToAnIdBoundElsewhereAsksFirst() {
        String unid = guestUnid();
        AccessToken user = user("Bob");
        String other = SERVER.addAccount("other-" + UUID.randomUUID(), "pw", "other@example.com");
        // The Facebook id is already bound to another account, so connect shows a confirm dialog
        // before moving it.
        AccountApi.bindThirdParty(other, 1, user.getUserId(), "Bob", false);

        // Cancel keeps the binding where it was.
        List<Boolean> result = new CopyOnWriteArrayList<>();
        Activity connect = connect(result, R.id.negative_btn);
        assertEquals(Boolean.FALSE, result.get(0));
        assertTrue(connect.isFinishing());
        assertNull(binding(unid));
        assertEquals(user.getUserId(), binding(other));

        // Confirm moves it to this account.
        result.clear();
        connect(result, R.id.positive_btn);
        assertEquals(Boolean.TRUE, result.get(0));
        assertEquals(user.getUserId(), binding(unid));
        assertNull(binding(other));
    }

    @Test
    public void connectFailsWhenLoginIsCancelledOrTheServerRefuses() {
        guestUnid();
        List<Boolean> result = new CopyOnWriteArrayList<>();
        // No user is signed in, so the login is cancelled and the toast shows the platform's
        // cancel text.
        connect(result);
        assertEquals(Boolean.FALSE, result.get(0));
        assertEquals(act.getString(android.R.string.cancel), ShadowToast.getTextOfLatestToast());

        // A unid the server does not know: refused with its codeValue.
        AppUtils.saveValue("fendedex_unid", "999999");
        user("Dan");
        result.clear();
        connect(result);
        assertEquals(Boolean.FALSE, result.get(0));
        // The toast joins the localized message with the server's code in parentheses, here 1007.
        assertEquals(AppUtils.findString("USER_NOT_EXIST") + "(1007)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nameAndDisconnect() {
        String unid = guestUnid();
        AccessToken user = user("Eve");
        // Bound directly on the server, so the name lookup has something to find without running a
        // connect.
        AccountApi.bindThirdParty(unid, 1, user.getUserId(), "Eve", false);

        assertEquals("Eve", this.<String>await(AppUtils::loadConnectSocialFacebookName));

        List<Boolean> done = new CopyOnWriteArrayList<>();
        // Disconnect signs the user out and removes the server binding, so the name lookup
        // afterwards gives null.
        AppUtils.disconnectSocialFacebook(() -> done.add(true));
        TestSupport.idleUntil(() -> !done.isEmpty());
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(binding(unid));
        assertNull(this.<String>await(AppUtils::loadConnectSocialFacebookName));
    }

    @Test
    public void appInvites() {
        guestUnid();
        user("Ivy");
        // With a user signed in, the invite reports true; once signed out, it reports false.
        assertTrue(this.<Boolean>await(cb -> AppUtils.doAppInvites(act,
                new AppInviteRef("https://game.example.com/app", "https://game.example.com/p.png", cb))));

        AccessToken.setCurrentAccessToken(null);
        assertFalse(this.<Boolean>await(cb -> AppUtils.doAppInvites(act,
                new AppInviteRef("https://game.example.com/app", "https://game.example.com/p.png", cb))));
    }

    @Test
    public void likePageThenLikeStatus() {
        user("Lou");
        List<Object[]> liked = new CopyOnWriteArrayList<>();
        // doLikePage reports success and echoes the page id back.
        AppUtils.doLikePage(act, "page-1", (ok, page) -> liked.add(new Object[] {ok, page}));
        TestSupport.idleUntil(() -> !liked.isEmpty());
        assertEquals(Boolean.TRUE, liked.get(0)[0]);
        assertEquals("page-1", liked.get(0)[1]);

        // The like is recorded for page-1, and the status carries what the "/" request answered.
        FbLikedStatus status = await(cb -> AppUtils.queryLikeStatus(act, "page-1", cb));
        assertTrue(status.isLiked());
        assertTrue(status.getLikes() >= 1);
        assertEquals("page-1", status.getId());
        assertEquals("page-1", status.getLink());
        assertEquals("page-1", status.getName());
        // page-2 was never liked, so its status is not liked.
        assertFalse(this.<FbLikedStatus>await(cb -> AppUtils.queryLikeStatus(act, "page-2", cb)).isLiked());

        AccessToken.setCurrentAccessToken(null);
        // With no user, the status query gives null, and a like page call reports false while
        // still echoing the page.
        assertNull(this.<FbLikedStatus>await(cb -> AppUtils.queryLikeStatus(act, "page-1", cb)));
        liked.clear();
        AppUtils.doLikePage(act, "page-1", (ok, page) -> liked.add(new Object[] {ok, page}));
        TestSupport.idleUntil(() -> !liked.isEmpty());
        assertEquals(Boolean.FALSE, liked.get(0)[0]);
        assertEquals("page-1", liked.get(0)[1]);
    }

    @Test
    public void share() {
        user("Sam");
        // An empty ShareContent is enough for a share to succeed, while null content reports
        // false.
        ShareContent<Object, Object> content = new ShareContent<Object, Object>() {
        };
        assertTrue(this.<Boolean>await(cb -> AppUtils.doShare(act, new ShareContentRef(content, cb))));
        assertFalse(this.<Boolean>await(cb -> AppUtils.doShare(act, new ShareContentRef(null, cb))));

        AccessToken.setCurrentAccessToken(null);
        assertFalse(this.<Boolean>await(cb -> AppUtils.doShare(act, new ShareContentRef(content, cb))));
    }

    @Test
    public void shareActivityRunsTheStoredOperation() {
        List<Object> got = new CopyOnWriteArrayList<>();
        // ShareActivity runs whichever stored operation facebook_op selects; the like page result
        // echoes the page saved under facebook_likepage_url.
        ShareActivity.storedShare = new ShareContentRef(new ShareContent<Object, Object>() {
        }, got::add);
        ShareActivity.storedInvite = new AppInviteRef("https://game.example.com/app", "https://game.example.com/p.png", got::add);
        ShareActivity.storedLikePage = (ok, page) -> got.add(ok + " " + page);
        AppUtils.saveValue("facebook_likepage_url", "page-1");
        user("Tia");
        // Ops 1 to 3 run in turn and each appends one result, so the list ends as true, true,
        // "true page-1".
        for (int op = 1; op <= 3; op++) {
            runStored(op, got);
        }
        assertEquals(Arrays.asList(true, true, "true page-1"), got);

        // With no user the login is cancelled: each reports false and the activity finishes.
        AccessToken.setCurrentAccessToken(null);
        got.clear();
        for (int op = 1; op <= 3; op++) {
            assertTrue(runStored(op, got).isFinishing());
        }
        assertEquals(Arrays.asList(false, false, "false page-1"), got);
    }

    /** A guest login through the SDK; returns the unid it saved. */
    private static String guestUnid() {
        AppUtils.asynLogin(RuntimeEnvironment.getApplication());
        TestSupport.idleUntil(() -> AppUtils.getUnid() != null);
        return AppUtils.getUnid();
    }

    /** Gives the Facebook stand-in a signed-in user with a fresh id. */
    private static AccessToken user(String name) {
        // A random id on each call keeps users distinct across tests that share the server.
        AccessToken token = new AccessToken("token-" + name, "fb-" + UUID.randomUUID(), name);
        AccessToken.setCurrentAccessToken(token);
        return token;
    }

    private static String binding(String unid) {
        // The binding stored under platform code 1, or null when there is none.
        return SERVER.getAccount(unid).getBindings().get(1);
    }

    /**
     * connectSocialFacebook as a game calls it, then the started FacebookSocialConnectActivity is launched;
     * a ConnectDialog on the way is answered with the given button. Returns once the callback came.
     */
    private Activity connect(List<Boolean> result, int... dialogButton) {
        AppUtils.connectSocialFacebook(act, result::add);
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(FacebookSocialConnectActivity.class.getName(), started.getComponent().getClassName());
        Activity connect = Robolectric.buildActivity(FacebookSocialConnectActivity.class, started).setup().get();
        // Only the first vararg is used; with none given, no dialog is expected or answered.
        if (dialogButton.length > 0) {
            // The dialog appears after asynchronous work, so the test waits until the SDK's dialog
            // is showing before it clicks.
            TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialogBuilder
                    && ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(dialogButton[0]).performClick();
        }
        TestSupport.idleUntil(() -> !result.isEmpty());
        return connect;
    }

    /** Stores operation op (1 share, 2 invite, 3 like page), launches ShareActivity and waits for the op-th report. */
    private static Activity runStored(int op, List<Object> got) {
        // facebook_op selects the stored operation, and facebook_status is reset to 0 before each
        // launch.
        AppUtils.saveValue("facebook_op", String.valueOf(op));
        AppUtils.saveValue("facebook_status", "0");
        Activity share = Robolectric.buildActivity(ShareActivity.class).create().get();
        // got keeps results across the ops, so the op-th result marks this launch as done; only
        // create() is run.
        TestSupport.idleUntil(() -> got.size() == op);
        return share;
    }

    /** Runs the call with a callback and waits for its value (which may be null). */
    private <T> T await(Consumer<ArgCallback<T>> call) {
        // A list is used rather than a single field, so a null value still counts as arrived.
        List<T> got = new CopyOnWriteArrayList<>();
        call.accept(got::add);
        TestSupport.idleUntil(() -> !got.isEmpty());
        return got.get(0);
    }
}
