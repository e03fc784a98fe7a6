/*
 * Tests the ad calls of a game that registered an AdBuyCallback, on the ad SDK test fakes under
 * Robolectric. setUp gives every test the same start: a game activity, loaded app info with the
 * saved ad config removed, and every fake network set to have no ad. After that it calls onCreate
 * and initAdBuyCallback with an Events recorder. Each test then saves a config string, marks some
 * networks ready and calls a start method. It reads which network showed by which readiness flag
 * went false. Notices are checked only after the main looper is idled, since they arrive through
 * it.
 */
package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.chartboost.sdk.Chartboost;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.unity3d.ads.android.UnityAds;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ad jobs of a game that called initAdBuyCallback: picking a network, AdMob, Chartboost, banners, lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {

    /** The game's AdBuyCallback; records the notices in order. */
    static final class Events implements AdBuyCallback {
        /**
         * Notices are kept in arrival order, so assertions compare whole sequences such as show
         * then dismiss.
         */
        final List<String> list = new ArrayList<>();

        @Override
        public void buyResultCallback(int reward) {
            list.add("reward " + reward);
        }

        @Override
        public void onContentShow() {
            list.add("show");
        }

        @Override
        public void onContentDismiss() {
            list.add("dismiss");
        }
    }

    private Activity activity;
    private final Events events = new Events();

    @Before
    public void setUp() {
        activity = TestSupport.gameActivity();
        // App info is loaded once per JVM; its first load saves the server's ad config, so clear it after.
        AppUtils.loadServerAppInfo();
        AppUtils.removeValue("DR_OL_FIX_KEY_ADAPP_CONF");
        // Every fake starts without an ad, so a test only sees the networks it makes ready itself.
        InterstitialAd.setTestFill(false);
        VunglePub.setTestPlayable(false);
        UnityAds.setTestReady(false);
        FlurryAdInterstitial.setTestFill(false);
        Chartboost.setTestInterstitial("Default", false);
        Chartboost.setTestMoreApps("Default", false);
        // onCreate comes before initAdBuyCallback, and onCreate is the call that sets the
        // Chartboost delegate the rewarded-video notices come through.
        AppUtils.onCreate(activity);
        AppUtils.initAdBuyCallback(activity, events);
    }

    /**
     * Runs the posted main-looper tasks; ad notices reach Events only then.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void config(String value) {
        AppUtils.saveValue("DR_OL_FIX_KEY_ADAPP_CONF", value);
    }

    @Test
    public void defaultNetworkIsShownFirst() {
        // The part before '#' names the network tried first. Both networks are ready here, yet
        // only Unity's readiness is used up, while Vungle's stays playable even though it has the
        // larger weight.
        config("UNITY#VUNGLE:3|UNITY:1");
        VunglePub.setTestPlayable(true);
        UnityAds.setTestReady(true);

        assertTrue(AppUtils.startAdBuy());
        assertFalse(UnityAds.canShow());
        assertTrue(VunglePub.getInstance().isAdPlayable());

        VunglePub.setTestPlayable(false);
        // The looper is idled before the clear, so the notices of the first show do not leak into
        // the check below.
        idle();
        events.list.clear();
        // Unity was used up and Vungle is now off, so no network is ready: startAdBuy returns
        // false and gives no notice.
        assertFalse(AppUtils.startAdBuy());
        idle();
        assertEquals(Arrays.asList(), events.list);
    }

    @Test
    public void weightsOrderTheNetworksAndAdmobIsSkipped() {
        // 'X' names no network, so the weights decide. Vungle should win about 3 of every 3+1
        // tries, which is 300 of 400 runs. The check allows 240 to 360.
        config("X#VUNGLE:3|UNITY:1");
        int vungle = 0;
        for (int i = 0; i < 400; i++) {
            VunglePub.setTestPlayable(true);
            UnityAds.setTestReady(true);
            assertTrue(AppUtils.startAdBuy());
            // A false isAdPlayable means this round's show used Vungle's ad; otherwise Unity must
            // have been the one used.
            if (!VunglePub.getInstance().isAdPlayable()) {
                vungle++;
                assertTrue(UnityAds.canShow());
            } else {
                assertFalse(UnityAds.canShow());
            }
        }
        assertTrue("Vungle shown " + vungle + " of 400", vungle >= 240 && vungle <= 360);

        // Without a config every network but ADMOB is tried.
        AppUtils.removeValue("DR_OL_FIX_KEY_ADAPP_CONF");
        InterstitialAd.setTestFill(true);
        AppUtils.initAdBuyCallback(activity, events);
        VunglePub.setTestPlayable(true);
        UnityAds.setTestReady(false);
        // With no config, Vungle is still a candidate and gets used.
        assertTrue(AppUtils.startAdBuy());
        assertFalse(VunglePub.getInstance().isAdPlayable());
        // AdMob is filled and enabled, yet startAdBuy fails, because ADMOB is never a candidate
        // without a config.
        assertFalse(AppUtils.startAdBuy());
        assertTrue(AppUtils.isAdmobEnabled());
    }

    @Test
    public void adBuyEnabledFollowsTheWeights() {
        InterstitialAd.setTestFill(true);
        AppUtils.initAdBuyCallback(activity, events);
        // With ADMOB in the weights, a filled AdMob interstitial makes ad-buy available.
        config("X#ADMOB:1");
        assertTrue(AppUtils.isAdBuyEnabled());

        AppUtils.removeValue("DR_OL_FIX_KEY_ADAPP_CONF");
        // Once the config is gone AdMob no longer counts, so ad-buy is off until another network,
        // Unity here, becomes ready.
        assertFalse(AppUtils.isAdBuyEnabled());
        UnityAds.setTestReady(true);
        assertTrue(AppUtils.isAdBuyEnabled());
    }

    @Test
    public void weightItemWithoutColonIsSkipped() {
        // 'VUNGLE' has no colon and is dropped. The one valid item, UNITY:1, still lets the call
        // succeed.
        config("X#VUNGLE|UNITY:1");
        UnityAds.setTestReady(true);
        assertTrue(AppUtils.startAdBuy());
    }

    @Test
    public void admobInterstitialShowsAndReloads() {
        // Without a fill, AdMob is not enabled, startAdmob returns false and no notice is queued.
        assertFalse(AppUtils.isAdmobEnabled());
        assertFalse(AppUtils.startAdmob());
        idle();
        assertEquals(Arrays.asList(), events.list);

        InterstitialAd.setTestFill(true);
        // initAdBuyCallback is called again so the interstitial loads with the fill now on.
        AppUtils.initAdBuyCallback(activity, events);
        idle();
        assertTrue(AppUtils.isAdmobEnabled());
        assertTrue(AppUtils.startAdmob());
        // Showing uses up the loaded interstitial. After the dismiss, isAdmobEnabled is true
        // again, so a new one has been loaded.
        assertFalse(AppUtils.isAdmobEnabled());
        idle();
        assertEquals(Arrays.asList("show", "dismiss"), events.list);
        assertTrue(AppUtils.isAdmobEnabled());
    }

    @Test
    public void chartboostMoreAppsInterstitialAndRewardedVideo() {
        assertFalse(AppUtils.isMoreAppEnabled());
        assertFalse(AppUtils.isInterstitialEnabled());
        assertFalse(AppUtils.startMoreApp());
        assertFalse(AppUtils.startInterstitial());

        // Chartboost readiness is set per location, "Default" here. Starting more-apps or the
        // interstitial uses up that location's cached ad.
        Chartboost.setTestMoreApps("Default", true);
        Chartboost.setTestInterstitial("Default", true);
        assertTrue(AppUtils.isMoreAppEnabled());
        assertTrue(AppUtils.isInterstitialEnabled());
        assertTrue(AppUtils.startMoreApp());
        assertTrue(AppUtils.startInterstitial());
        assertFalse(AppUtils.isMoreAppEnabled());
        assertFalse(AppUtils.isInterstitialEnabled());

        // The rewarded video's notices come through ChartboostListener, the delegate onCreate set.
        Chartboost.setTestRewardedVideo("Default", 7);
        assertTrue(AppUtils.startAdBuy());
        idle();
        // The list holds the notices of both the interstitial and the rewarded video, in the order
        // they were posted, including the reward amount of 7.
        assertEquals(Arrays.asList("show", "dismiss", "reward 7", "dismiss"), events.list);
    }

    @Test
    public void bannerIsAddedShownAndHidden() {
        int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The banner is added under the activity's content view with "unit-1".hashCode() as its
        // view id, which is how it is found below.
        AppUtils.addAdmobBanner(activity, "unit-1", gravity);

        View banner = activity.findViewById(android.R.id.content).findViewById("unit-1".hashCode());
        assertTrue(banner instanceof AdView);
        assertEquals(gravity, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        // A newly added banner is hidden until showAdmobBanner is called.
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(AppUtils.isHadAdmobBanner("unit-1"));

        AppUtils.showAdmobBanner("unit-1");
        assertEquals(View.VISIBLE, banner.getVisibility());
        AppUtils.hiddenAdmobbanner("unit-1");
        assertEquals(View.GONE, banner.getVisibility());

        assertFalse(AppUtils.isHadAdmobBanner("unit-2"));
        // An ad unit that was never added is ignored: showing it throws nothing and leaves
        // unit-1's banner hidden.
        AppUtils.showAdmobBanner("unit-2");
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void resumeReloadsAdmobAndAsksFyberForOffers() {
        InterstitialAd.setTestFill(true);
        SponsorPayPublisher.setTestOffer(3);
        // Idling first shows that the fill and offer alone load nothing; only onResume starts the
        // AdMob reload and the Fyber offer request.
        idle();
        assertFalse(AdManager.isAdReady("ADMOB"));
        assertFalse(AdManager.isAdReady("FYBER"));

        AppUtils.onResume(activity);
        idle();
        assertTrue(AdManager.isAdReady("ADMOB"));
        assertTrue(AdManager.isAdReady("FYBER"));
    }
}
