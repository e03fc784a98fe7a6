// Stand-in for com.jirbo.adcolony.AdColony (AdColony SDK); in-process, test member: setTestReady(String zoneId, int amount).
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the V4VC listeners and the zones a test made ready. No zone is ready otherwise.
 */
public final class AdColony {

    private static final Set<AdColonyV4VCListener> v4vcListeners = new CopyOnWriteArraySet<AdColonyV4VCListener>();
    // Reward amount per ready zone.
    private static final Map<String, Integer> readyZones = new ConcurrentHashMap<String, Integer>();

    private AdColony() {
    }

    /**
     * Sets nothing up here, whereas the real SDK starts with the given app id and zones.
     */
    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        v4vcListeners.add(listener);
    }

    /**
     * Availability never changes on its own, so the listener is not called.
     */
    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
    }

    public static void pause() {
    }

    public static void resume(Activity activity) {
    }

    /**
     * Test member: makes the zone ready; showing it rewards the given amount.
     */
    public static void setTestReady(String zoneId, int amount) {
        readyZones.put(zoneId, amount);
    }

    static boolean isReady(String zoneId) {
        return readyZones.containsKey(zoneId);
    }

    /**
     * Uses up the zone's readiness and posts a successful reward to the V4VC listeners.
     */
    static void show(String zoneId) {
        Integer amount = readyZones.remove(zoneId);
        if (amount == null) {
            return;
        }
        final AdColonyV4VCReward reward = new AdColonyV4VCReward(true, amount);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AdColonyV4VCListener listener : v4vcListeners) {
                    listener.onAdColonyV4VCReward(reward);
                }
            }
        });
    }
}
