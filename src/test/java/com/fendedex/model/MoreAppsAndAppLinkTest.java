/*
 * Checks with Robolectric that the more-apps dialog shows a saved app list in id order, and that a
 * click on an item opens its link. Ids 1 and 2 go to a banner pager; ids 3 to 8 go to a FlowLayout
 * inside a scroll view in portrait, or onto pages of a secondary pager in landscape. It also
 * checks that App Link data reaching ShareActivity, or the data of a game activity's intent, is
 * stored under the fendedex_applinks_cb preference. setUp configures the shared Universal Image
 * Loader before each test. showMoreApps saves the list and opens the dialog, and the static
 * helpers read item views back through the JsonObject each view carries as its tag.
 */
package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.fendedex.sdk.r.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The more-apps dialog (MoreAppsDialog) and ShareActivity's App Link entry. */
@RunWith(RobolectricTestRunner.class)
public class MoreAppsAndAppLinkTest {
    /**
     * Game activity rebuilt before each test; it is the context the dialog opens on and the
     * activity whose started intents the click checks read.
     */
    private Activity act;

    @Before
    public void setUp() {
        // TestSupport.gameActivity is called afresh for each test, so no dialog or started intent
        // carries over from an earlier test.
        act = TestSupport.gameActivity();
        // As initial() sets Universal Image Loader up.
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(act.getApplicationContext());
        builder.threadPriority(3);
        builder.denyCacheImageMultipleSizesInMemory();
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // The disk cache limit is given in bytes: 52428800 is 50 × 1024 × 1024.
        builder.diskCacheSize(52428800);
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        builder.writeDebugLogs();
        // ImageLoader.getInstance() returns one shared instance, so this configuration applies to
        // every image load the dialog makes in the test.
        ImageLoader.getInstance().init(builder.build());
    }

    @Test
    public void moreAppsPortrait() {
        // MORE_APPS_SAVE has not been written yet in this test, so startMyMoreApp must not open a
        // dialog; the latest dialog therefore stays the same object.
        Dialog before = ShadowDialog.getLatestDialog();
        AppUtils.startMyMoreApp(act);
        assertSame("no list saved, no dialog", before, ShadowDialog.getLatestDialog());

        MoreAppsDialog dialog = showMoreApps();
        try {
            // The pages are compared in on-screen order rather than child order. Ids 1 then 2 come
            // out even though showMoreApps saved the list reversed.
            assertEquals(Arrays.asList(1, 2), ids(ordered(dialog.bannerPager)));
            // In portrait the secondary pager is hidden, and the scroll view's single FlowLayout
            // holds all six remaining items.
            assertEquals(View.GONE, dialog.findViewById(R.id.viewpager_gs2).getVisibility());
            ScrollView sv = (ScrollView) dialog.findViewById(R.id.sv_gs2);
            assertEquals(View.VISIBLE, sv.getVisibility());
            assertEquals(1, sv.getChildCount());
            assertTrue(sv.getChildAt(0) instanceof FlowLayout);
            assertEquals(Arrays.asList(3, 4, 5, 6, 7, 8), ids(children((ViewGroup) sv.getChildAt(0))));

            // A click opens link_key; an item without one opens nothing.
            view(dialog.bannerPager, 1).performClick();
            // getNextStartedActivity removes the intent it returns, so the assertNull below sees
            // only what the second click started.
            Intent opened = shadowOf(act).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse("https://apps.example.com/banner1"), opened.getData());
            view((ViewGroup) sv.getChildAt(0), 4).performClick();
            assertNull(shadowOf(act).getNextStartedActivity());

            // The close button must dismiss the dialog itself; the finally block dismisses again
            // only so that a failed assertion does not leave a dialog showing.
            dialog.findViewById(R.id.close).performClick();
            assertFalse(dialog.isShowing());
        } finally {
            dialog.dismiss();
        }
    }

    @Test
    public void moreAppsLandscape() {
        // setLandscape changes static AppUtils state, so the finally block resets it; otherwise
        // later tests would get the landscape layout.
        AppUtils.setLandscape(true);
        // Starts as null so the finally block can tell whether showMoreApps returned a dialog
        // before something failed.
        MoreAppsDialog dialog = null;
        try {
            dialog = showMoreApps();
            assertEquals(View.GONE, dialog.findViewById(R.id.sv_gs2).getVisibility());
            // In landscape the six secondary items are split over two pages of the secondary
            // pager: five (3 to 7), then one (8).
            List<View> pages = ordered(dialog.secondaryPager);
            assertEquals(2, pages.size());
            assertEquals(Arrays.asList(3, 4, 5, 6, 7), ids(children((ViewGroup) pages.get(0))));
            assertEquals(Arrays.asList(8), ids(children((ViewGroup) pages.get(1))));
        } finally {
            AppUtils.setLandscape(false);
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    @Test
    public void appLinkEntry() {
        // A MAIN/LAUNCHER activity is registered in the shadow PackageManager so that
        // ShareActivity has a launcher activity of this package to resolve and start.
        Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app.getPackageName(), "com.example.game.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // The link arrives as a Bundle under al_applink_data with its URL in target_url; that URL
        // is what ShareActivity stores.
        Bundle appLinkData = new Bundle();
        appLinkData.putString("target_url", "https://game.example.com/invite?dreamskyack=abc");
        Intent link = new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLinkData);
        // Only create() runs, because ShareActivity stores the URL, starts the launcher and
        // finishes, all within onCreate.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, link).create().get();
        assertEquals("https://game.example.com/invite?dreamskyack=abc",
                AppUtils.getPreference("fendedex_applinks_cb", null));
        assertEquals(launcher, shadowOf(share).getNextStartedActivity().getComponent());
        assertTrue(share.isFinishing());

        // A game activity opened by a link (the intent's data) stores it through AppUtils.onCreate.
        Activity game = Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example.com/open?x=1"))).create().get();
        // AppUtils.onCreate reads the intent's data URI and writes it under the same key,
        // replacing the URL stored by ShareActivity.
        AppUtils.onCreate(game);
        assertEquals("https://game.example.com/open?x=1", AppUtils.getPreference("fendedex_applinks_cb", null));
    }

    /** The server's more-apps list, saved in reverse so the dialog has to order it. */
    private MoreAppsDialog showMoreApps() {
        // The "data" array returned by AccountApi.queryMoreAppList supplies the app objects; each
        // object has an "id" and possibly a link_key.
        JsonArray apps = AccountApi.queryMoreAppList().getAsJsonArray("data");
        JsonArray reversed = new JsonArray();
        // Copies from the last index down to 0, so the saved order runs 8 down to 1 and the dialog
        // has to sort it.
        for (int i = apps.size() - 1; i >= 0; i--) {
            reversed.add(apps.get(i));
        }
        // startMyMoreApp reads this JSON string back from MORE_APPS_SAVE.
        AppUtils.saveValue("MORE_APPS_SAVE", reversed.toString());
        AppUtils.startMyMoreApp(act);
        // The cast fails with a ClassCastException if the latest dialog is not a MoreAppsDialog.
        MoreAppsDialog dialog = (MoreAppsDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Runs the work the dialog posted to the main looper before callers inspect its views.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Returns the children in child-index order; an empty group gives an empty list.
     */
    private static List<View> children(ViewGroup group) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            views.add(group.getChildAt(i));
        }
        return views;
    }

    /** A pager's pages as laid out, left to right. */
    private static List<View> ordered(ViewGroup pager) {
        // Pager children are not necessarily in display order, so they are sorted by left edge.
        // List.sort is stable, so views with the same left edge keep their index order.
        List<View> views = children(pager);
        views.sort(Comparator.comparingInt(View::getLeft));
        return views;
    }

    /** The app ids the items carry. */
    private static List<Integer> ids(List<View> views) {
        List<Integer> ids = new ArrayList<>();
        for (View v : views) {
            // Each view must carry a JsonObject tag with a numeric "id"; a view without one fails
            // with a ClassCastException or a NullPointerException.
            ids.add(((JsonObject) v.getTag()).get("id").getAsInt());
        }
        return ids;
    }

    private static View view(ViewGroup group, int id) {
        for (int i = 0; i < group.getChildCount(); i++) {
            // Returns the first child whose tag id matches.
            if (((JsonObject) group.getChildAt(i).getTag()).get("id").getAsInt() == id) {
                return group.getChildAt(i);
            }
        }
        // Throwing AssertionError turns a missing item into a test failure that names the id.
        throw new AssertionError("no item " + id);
    }
}
