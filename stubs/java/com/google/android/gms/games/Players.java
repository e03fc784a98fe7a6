// Stand-in for com.google.android.gms.games.Players (Google Play games services); each client has its own player id.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Players {
    String getCurrentPlayerId(GoogleApiClient client);
}
