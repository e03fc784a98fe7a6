// Stand-in for com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer (Google Play games services); in-process rooms linking the clients of one JVM, test member: Games.getTestInvitation(String playerId).
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.InProcessRegistry;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rooms of the clients of one JVM. A create with auto-match criteria and no invitees joins the
 * open auto-match room of another client (one that has not yet been full), else opens a room; a create with invitees records an
 * invitation for each invited player id, which join accepts. When a room holds all its
 * participants, each gets onConnectedToRoom, onRoomConnected and onPeersConnected.
 */
public final class RealTimeMultiplayer {
    /** Any status other than STATUS_OK fails the join. */
    private static final int STATUS_NO_ROOM = 1;

    private final List<LocalRoom> rooms = new ArrayList<LocalRoom>();
    /** Invitation id to the room it opens. */
    private final Map<String, LocalRoom> invitations = new HashMap<String, LocalRoom>();
    private int lastRoomId;
    private int lastInvitationId;
    private int lastToken;

    public interface ReliableMessageSentCallback {
    }

    public RealTimeMultiplayer() {
    }

    public synchronized void create(GoogleApiClient client, RoomConfig config) {
        int autoMatch = config.autoMatchCriteria == null ? 0
                : config.autoMatchCriteria.getInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS);
        LocalRoom room = null;
        if (autoMatch > 0 && config.invitees.isEmpty()) {
            for (LocalRoom open : rooms) {
                if (open.autoMatch && !open.filled && open.member(client) == null) {
                    room = open;
                    break;
                }
            }
        }
        if (room == null) {
            room = new LocalRoom("room_" + (++lastRoomId), 1 + config.invitees.size() + autoMatch, autoMatch > 0);
            rooms.add(room);
            for (String playerId : config.invitees) {
                String invitationId = "invitation_" + (++lastInvitationId);
                invitations.put(invitationId, room);
                // The invitation is only recorded for Games.getTestInvitation, and no
                // OnInvitationReceivedListener is called, whereas Play games services notifies the
                // invited player.
                InProcessRegistry.putInvitation(playerId, new InProcessRegistry.RoomInvitation(invitationId));
            }
        }
        enter(room, client, config, true);
    }

    public synchronized void join(GoogleApiClient client, final RoomConfig config) {
        LocalRoom room = config.invitationId == null ? null : invitations.remove(config.invitationId);
        if (room == null || !rooms.contains(room)) {
            InProcessRegistry.post(new Runnable() {
                @Override
                public void run() {
                    config.updateListener.onJoinedRoom(STATUS_NO_ROOM, null);
                }
            });
            return;
        }
        enter(room, client, config, false);
    }

    /** Posts onLeftRoom to the leaver; the others get onPeerLeft and onPeersDisconnected. */
    public synchronized void leave(GoogleApiClient client, final RoomUpdateListener listener, final String roomId) {
        final LocalRoom room = find(roomId);
        Member leaver = room == null ? null : room.member(client);
        if (leaver != null) {
            room.members.remove(leaver);
            final List<String> left = Collections.singletonList(leaver.participantId);
            for (final Member other : room.members) {
                InProcessRegistry.post(new Runnable() {
                    @Override
                    public void run() {
                        if (other.statusListener != null) {
                            other.statusListener.onPeerLeft(room, left);
                            other.statusListener.onPeersDisconnected(room, left);
                        }
                    }
                });
            }
            if (room.members.isEmpty()) {
                rooms.remove(room);
                invitations.values().removeAll(Collections.singleton(room));
            }
        }
        InProcessRegistry.post(new Runnable() {
            @Override
            public void run() {
                listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId);
            }
        });
    }

    /**
     * The room and minimum are ignored and the intent carries no extras; Play games services
     * returns its waiting room screen for that room.
     */
    public Intent getWaitingRoomIntent(GoogleApiClient client, Room room, int minParticipantsToStart) {
        return new Intent("com.google.android.gms.games.SHOW_WAITING_ROOM");
    }

    /**
     * The player counts are ignored; Play games services' intent opens its opponent picker with
     * those limits.
     */
    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
        return new Intent("com.google.android.gms.games.SHOW_SELECT_OPPONENTS");
    }

    /**
     * Posts the bytes to the message listener of the named participant. Returns a token, or -1 when
     * there is no such participant.
     */
    public synchronized int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback,
            byte[] messageData, String roomId, String recipientParticipantId) {
        // The callback is never called, unlike Play games services, which reports the outcome of
        // each reliable send to it.
        LocalRoom room = find(roomId);
        Member recipient = null;
        if (room != null) {
            for (Member m : room.members) {
                if (m.participantId.equals(recipientParticipantId)) {
                    recipient = m;
                }
            }
        }
        if (recipient == null || recipient.messageListener == null) {
            return -1;
        }
        final RealTimeMessageReceivedListener listener = recipient.messageListener;
        final RealTimeMessage message = new RealTimeMessage(messageData.clone());
        InProcessRegistry.post(new Runnable() {
            @Override
            public void run() {
                listener.onRealTimeMessageReceived(message);
            }
        });
        return ++lastToken;
    }

    private LocalRoom find(String roomId) {
        for (LocalRoom room : rooms) {
            if (room.roomId.equals(roomId)) {
                return room;
            }
        }
        return null;
    }

    private void enter(final LocalRoom room, GoogleApiClient client, RoomConfig config, final boolean created) {
        final Member member = new Member(client, "p_" + (++room.lastParticipant), config);
        room.members.add(member);
        InProcessRegistry.post(new Runnable() {
            @Override
            public void run() {
                if (created) {
                    member.updateListener.onRoomCreated(GamesStatusCodes.STATUS_OK, room);
                } else {
                    member.updateListener.onJoinedRoom(GamesStatusCodes.STATUS_OK, room);
                }
            }
        });
        if (room.members.size() == room.capacity) {
            room.filled = true;
            for (final Member m : room.members) {
                final List<String> others = room.getParticipantIds();
                others.remove(m.participantId);
                InProcessRegistry.post(new Runnable() {
                    @Override
                    public void run() {
                        if (m.statusListener != null) {
                            m.statusListener.onConnectedToRoom(room);
                        }
                        m.updateListener.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
                        if (m.statusListener != null) {
                            m.statusListener.onPeersConnected(room, others);
                        }
                    }
                });
            }
        }
    }

    private static final class Member implements Participant {
        final GoogleApiClient client;
        final String playerId;
        final String participantId;
        final RoomUpdateListener updateListener;
        final RoomStatusUpdateListener statusListener;
        final RealTimeMessageReceivedListener messageListener;

        Member(GoogleApiClient client, String participantId, RoomConfig config) {
            this.client = client;
            this.playerId = ((InProcessRegistry.Client) client).getPlayerId();
            this.participantId = participantId;
            this.updateListener = config.updateListener;
            this.statusListener = config.statusListener;
            this.messageListener = config.messageListener;
        }

        @Override
        public String getParticipantId() {
            return participantId;
        }
    }

    /** A live room: its participants change as clients enter and leave. */
    private static final class LocalRoom implements Room {
        final String roomId;
        final int capacity;
        final boolean autoMatch;
        final List<Member> members = new CopyOnWriteArrayList<Member>();
        int lastParticipant;
        /** Set once the room held all its participants; it then takes no more auto-match players. */
        boolean filled;

        LocalRoom(String roomId, int capacity, boolean autoMatch) {
            this.roomId = roomId;
            this.capacity = capacity;
            this.autoMatch = autoMatch;
        }

        Member member(GoogleApiClient client) {
            for (Member m : members) {
                if (m.client == client) {
                    return m;
                }
            }
            return null;
        }

        @Override
        public String getRoomId() {
            return roomId;
        }

        @Override
        public ArrayList<String> getParticipantIds() {
            ArrayList<String> ids = new ArrayList<String>();
            for (Member m : members) {
                ids.add(m.participantId);
            }
            return ids;
        }

        @Override
        public String getParticipantId(String playerId) {
            for (Member m : members) {
                if (m.playerId.equals(playerId)) {
                    return m.participantId;
                }
            }
            return null;
        }

        @Override
        public ArrayList<Participant> getParticipants() {
            return new ArrayList<Participant>(members);
        }

        @Override
        public String toString() {
            return "Room{" + roomId + " " + getParticipantIds() + "}";
        }
    }
}
