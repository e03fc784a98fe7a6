// Stand-in for the Google Play services back end (no class of the real SDK): the in-process registry that links the GoogleApiClients of one JVM for Nearby and real-time rooms; test member: none (Games.getTestInvitation reads the invitations kept here).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.nearby.Nearby;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared state and helpers of the stand-ins. Callbacks to project code are posted to the main
 * looper, as the real services deliver them on the UI thread.
 */
public final class InProcessRegistry {
    private static int lastClientId;
    /** Player id to the last invitation recorded for that player. */
    private static final Map<String, Invitation> invitations = new HashMap<String, Invitation>();

    private InProcessRegistry() {
    }

    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** A pending result that posts the given result to its callback. */
    public static <R extends Result> PendingResult<R> pending(final R result) {
        return new PendingResult<R>() {
            @Override
            public void setResultCallback(final ResultCallback<? super R> callback) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        };
    }

    public static synchronized void putInvitation(String playerId, Invitation invitation) {
        invitations.put(playerId, invitation);
    }

    public static synchronized Invitation getInvitation(String playerId) {
        return invitations.get(playerId);
    }

    private static synchronized int nextClientId() {
        return ++lastClientId;
    }

    /**
     * The client that GoogleApiClient.Builder builds. Ids follow build order: the first client is
     * "player_1", "endpoint_1", "device_1".
     */
    public static final class Client extends GoogleApiClient {
        private final int id = nextClientId();
        private final List<ConnectionCallbacks> callbacks;
        private boolean connected;
        private boolean connecting;
        /** Counts connect calls, so a connect undone by disconnect does not report later. */
        private int attempt;

        Client(List<ConnectionCallbacks> callbacks) {
            this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
        }

        public String getPlayerId() {
            return "player_" + id;
        }

        public String getEndpointId() {
            return "endpoint_" + id;
        }

        public String getDeviceId() {
            return "device_" + id;
        }

        /** Posts onConnected(null); the client counts as connected from then on. */
        @Override
        public void connect() {
            final int thisAttempt;
            synchronized (this) {
                if (connected || connecting) {
                    return;
                }
                connecting = true;
                thisAttempt = ++attempt;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    synchronized (Client.this) {
                        // A connect undone by disconnect, or replaced by a newer connect, reports
                        // nothing.
                        if (!connecting || attempt != thisAttempt) {
                            return;
                        }
                        connecting = false;
                        connected = true;
                    }
                    for (ConnectionCallbacks callback : callbacks) {
                        callback.onConnected(null);
                    }
                }
            });
        }

        /** Ends the client's Nearby links, advertising and discovery. */
        @Override
        public void disconnect() {
            synchronized (this) {
                connected = false;
                connecting = false;
            }
            Nearby.Connections.stopAllEndpoints(this);
            Nearby.Connections.stopAdvertising(this);
            Nearby.Connections.stopDiscovery(this, null);
        }

        @Override
        public void reconnect() {
            disconnect();
            connect();
        }

        @Override
        public synchronized boolean isConnected() {
            return connected;
        }

        @Override
        public synchronized boolean isConnecting() {
            return connecting;
        }

        @Override
        public String toString() {
            return "Client{" + getPlayerId() + "}";
        }
    }

    /** An invitation to a real-time room, known by its id. */
    public static final class RoomInvitation implements Invitation {
        public static final Parcelable.Creator<RoomInvitation> CREATOR = new Parcelable.Creator<RoomInvitation>() {
            @Override
            public RoomInvitation createFromParcel(Parcel source) {
                return new RoomInvitation(source.readString());
            }

            @Override
            public RoomInvitation[] newArray(int size) {
                return new RoomInvitation[size];
            }
        };

        private final String invitationId;

        public RoomInvitation(String invitationId) {
            this.invitationId = invitationId;
        }

        @Override
        public String getInvitationId() {
            return invitationId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(invitationId);
        }
    }
}
