// Stand-in for com.amazon.ags.api.AmazonGamesCallback (Amazon GameCircle).
package com.amazon.ags.api;

public interface AmazonGamesCallback {
    void onServiceNotReady(AmazonGamesStatus reason);

    void onServiceReady(AmazonGamesClient client);
}
