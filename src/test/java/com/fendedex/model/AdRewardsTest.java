package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fendedex.sdk.r.R;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.jirbo.adcolony.AdColony;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.unity3d.ads.android.UnityAds;
import com.vungle.publisher.VunglePub;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What each network's shown ad gives the game's AdBuyCallback. One test on purpose: AdColony keeps every
 * V4VC listener it was given, so a second initAdBuyCallback in this JVM would double its notices.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRewardsTest {

    /**
     * Reuses AdJobsTest's recorder, which keeps notices in call order.
     */
    private final AdJobsTest.Events events = new AdJobsTest.Events();

    /** Shows an ad through startAdBuy and returns the notices it gave. */
    private List<String> show() {
        events.list.clear();
        // Every call expects an ad to be shown. A false start fails here, before any notices are
        // read.
        assertTrue(AppUtils.startAdBuy());
        shadowOf(Looper.getMainLooper()).idle();
        return events.list;
    }

    @Test
    public void everyNetworkRewardsTheGame() {
        Activity activity = TestSupport.gameActivity();
        // No config: every network but ADMOB is a candidate.
        int currency = AppUtils.loadServerAppInfo().vungleFreeCurrency;
        AppUtils.removeValue("DR_OL_FIX_KEY_ADAPP_CONF");
        // onCreate must run before initAdBuyCallback, as in AdJobsTest.
        AppUtils.onCreate(activity);
        // Flurry fetches when its provider is made: the fill is there for that fetch only.
        FlurryAdInterstitial.setTestFill(true);
        AppUtils.initAdBuyCallback(activity, events);
        FlurryAdInterstitial.setTestFill(false);
        // Only Flurry has fill at this point, so the first ad shown is Flurry's, and it gives no
        // reward.
        assertEquals(Arrays.asList("show", "dismiss"), show());

        VunglePub.setTestPlayable(true);
        // Vungle and Unity both pay the app info's vungleFreeCurrency.
        assertEquals(Arrays.asList("show", "reward " + currency, "dismiss"), show());
        UnityAds.setTestReady(true);
        assertEquals(Arrays.asList("show", "reward " + currency, "dismiss"), show());
        AdColony.setTestReady(activity.getString(R.string.adcolony_zone), 5);
        // AdColony's reward arrives after the dismiss, not between show and dismiss.
        assertEquals(Arrays.asList("show", "dismiss", "reward 5"), show());

        // Fyber: the offer comes on resume, its screen closes through onActivityResult, its coins on the next resume.
        SponsorPayPublisher.setTestOffer(12.7);
        AppUtils.onResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("show"), show());
        // Fyber's screen was opened for a result with request code 1991. The same code is used to
        // close it.
        assertEquals(1991, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        AppUtils.onActivityResult(activity, 1991, Activity.RESULT_OK, new Intent());
        AppUtils.onResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The list was not cleared, so "show" comes first. The 12.7 offer arrives as "reward 12",
        // with the fraction dropped.
        assertEquals(Arrays.asList("show", "dismiss", "reward 12"), events.list);
    }
}
