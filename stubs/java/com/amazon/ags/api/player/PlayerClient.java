// Stand-in for com.amazon.ags.api.player.PlayerClient (Amazon GameCircle); implemented by the AmazonGamesClient stand-in.
package com.amazon.ags.api.player;

import com.amazon.ags.api.AGResponseHandle;

public interface PlayerClient {
    void setSignedInListener(AGSignedInListener listener);

    boolean isSignedIn();

    AGResponseHandle<RequestPlayerResponse> getLocalPlayer(Object... userData);
}
