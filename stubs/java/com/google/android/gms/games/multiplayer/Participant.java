// Stand-in for com.google.android.gms.games.multiplayer.Participant (Google Play games services).
package com.google.android.gms.games.multiplayer;

public interface Participant {
    String getParticipantId();
}
