// Stand-in for com.google.android.gms.games.multiplayer.Invitation (Google Play games services); test member: Games.getTestInvitation(String playerId).
package com.google.android.gms.games.multiplayer;

import android.os.Parcelable;

public interface Invitation extends Parcelable {
    String getInvitationId();
}
