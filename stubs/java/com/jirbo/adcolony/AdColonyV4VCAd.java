// Stand-in for com.jirbo.adcolony.AdColonyV4VCAd (AdColony SDK); in-process, readiness set by AdColony.setTestReady.
package com.jirbo.adcolony;

public class AdColonyV4VCAd {

    private final String zoneId;

    public AdColonyV4VCAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public boolean isReady() {
        return AdColony.isReady(zoneId);
    }

    /**
     * No video plays here; the real ad shows one before rewarding.
     */
    public void show() {
        AdColony.show(zoneId);
    }
}
