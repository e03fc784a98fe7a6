// Stand-in for com.jirbo.adcolony.AdColonyV4VCListener (AdColony SDK).
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
