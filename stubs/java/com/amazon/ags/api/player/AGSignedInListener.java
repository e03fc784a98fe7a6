// Stand-in for com.amazon.ags.api.player.AGSignedInListener (Amazon GameCircle).
package com.amazon.ags.api.player;

public interface AGSignedInListener {
    void onSignedInStateChange(boolean isSignedIn);
}
