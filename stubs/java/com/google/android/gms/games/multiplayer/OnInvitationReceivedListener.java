// Stand-in for com.google.android.gms.games.multiplayer.OnInvitationReceivedListener (Google Play games services).
package com.google.android.gms.games.multiplayer;

public interface OnInvitationReceivedListener {

    void onInvitationReceived(Invitation invitation);

    void onInvitationRemoved(String invitationId);
}
