// Stand-in for com.google.android.gms.games.multiplayer.realtime.Room (Google Play games services); implemented by RealTimeMultiplayer's in-process rooms.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public interface Room {

    String getRoomId();

    ArrayList<String> getParticipantIds();

    /** The participant id of the given player in this room, or null. */
    String getParticipantId(String playerId);

    ArrayList<Participant> getParticipants();
}
