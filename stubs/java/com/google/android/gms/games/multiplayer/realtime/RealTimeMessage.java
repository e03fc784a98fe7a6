// Stand-in for com.google.android.gms.games.multiplayer.realtime.RealTimeMessage (Google Play games services); the constructor is for the stand-in's own use.
package com.google.android.gms.games.multiplayer.realtime;

public final class RealTimeMessage {
    private final byte[] messageData;

    RealTimeMessage(byte[] messageData) {
        this.messageData = messageData;
    }

    /**
     * Unlike Play games services, there is no sender id or reliability flag.
     */
    public byte[] getMessageData() {
        return messageData;
    }
}
