/*
 * Wraps a joined real-time room as a ConnectSession for the code that RealTimeRoomConnector
 * reports to. It sends bytes to every other participant and decides the host either from the
 * override given at creation or from participant IDs. On close it leaves the room, which brings
 * the connector's onLeftRoom to mark it inactive.
 */
package com.fendedex.model;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.Room;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RoomSession implements ConnectSession {
    private static final Logger log = LoggerFactory.getLogger(RoomSession.class);
    private RealTimeRoomConnector owner;
    private GoogleApiClient apiClient;
    private Room room;
    private String myParticipantId;
    private boolean active = false;
    private Boolean hostOverride = null;
    
    public RoomSession(Room room, GoogleApiClient apiClient, 
            RealTimeRoomConnector owner, Boolean hostOverride) {
        this.room = room;
        this.apiClient = apiClient;
        // The player's id inside this room, used to skip self when sending and to compare against
        // in isHost.
        this.myParticipantId = room.getParticipantId(Games.Players
                .getCurrentPlayerId(apiClient));
        this.owner = owner;
        this.hostOverride = hostOverride;
    }
    
    public final void setActive(boolean active) {
        if (!active) {
            // Clearing the override on deactivation makes later isHost calls fall back to the ID
            // rule.
            hostOverride = null;
        }
        this.active = active;
    }
    
    @Override
    public final boolean isHost() {
        boolean host;
        if (hostOverride != null) {
            log.warn("isHost is {}", hostOverride);
            host = hostOverride;
        } else {
            // The TreeSet sorts IDs in string order and the smallest one is host, so members with
            // the same participant list pick the same host without messaging; for example, with
            // p_2 and p_1, the player holding p_1 is host.
            Set<String> idSet = new TreeSet<String>(room.getParticipantIds());
            log.warn("idSet is {}", idSet);
            if (idSet.size() == 0) {
                host = false;
            } else {
                log.warn("host id:{} {}", idSet.iterator().next(), myParticipantId);
                host = idSet.iterator().next().equals(myParticipantId);
            }
        }
        return host;
    }

    @Override
    public final boolean isConnected() {
        return active;
    }
    
    @Override
    public final void write(final byte[] message) {
        // Sending runs on a new thread for each call, so write returns at once. The null callback
        // means no delivery result is reported.
        Runnable task = new Runnable() {
            @Override
            public final void run() { 
                List<Participant> members = room.getParticipants();
                for (Participant p : members) {
                    if (!p.getParticipantId().equals(myParticipantId)) {
                        Games.RealTimeMultiplayer.sendReliableMessage(apiClient,
                                null, message, room.getRoomId(),
                                p.getParticipantId());
                    }
                }
            }
        };
        new Thread(task).start();
    }
    
    @Override
    public final void close() {
        Games.RealTimeMultiplayer.leave(apiClient, owner, room.getRoomId());
    }
}
