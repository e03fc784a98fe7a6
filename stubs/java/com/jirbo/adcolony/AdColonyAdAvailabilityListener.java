// Stand-in for com.jirbo.adcolony.AdColonyAdAvailabilityListener (AdColony SDK).
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
