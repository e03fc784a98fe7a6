// Stand-in for com.vungle.publisher.VunglePub (Vungle SDK); in-process, test member: static setTestPlayable(boolean playable).
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * One shared instance. No ad is playable unless a test made one playable.
 */
public final class VunglePub {

    // Length of the stand-in's video, in milliseconds.
    private static final int VIDEO_MILLIS = 30000;
    private static final VunglePub instance = new VunglePub();
    private static volatile boolean playable;

    private volatile EventListener[] eventListeners = new EventListener[0];

    private VunglePub() {
    }

    public static VunglePub getInstance() {
        return instance;
    }

    /**
     * Sets nothing up here; the real init starts the SDK with the app id.
     */
    public void init(Context context, String appId) {
    }

    public void setEventListeners(EventListener... listeners) {
        eventListeners = listeners;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public boolean isAdPlayable() {
        return playable;
    }

    /**
     * When playable, posts start, a fully watched view and end, and uses up the readiness.
     */
    public void playAd(AdConfig adConfig) {
        if (!playable) {
            return;
        }
        playable = false;
        final EventListener[] listeners = eventListeners;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onAdStart();
                    listener.onVideoView(true, VIDEO_MILLIS, VIDEO_MILLIS);
                    listener.onAdEnd(false);
                }
            }
        });
    }

    /**
     * Test member: makes an ad playable (or not).
     */
    public static void setTestPlayable(boolean testPlayable) {
        playable = testPlayable;
    }
}
