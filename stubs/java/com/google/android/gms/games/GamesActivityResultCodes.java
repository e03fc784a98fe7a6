// Stand-in for com.google.android.gms.games.GamesActivityResultCodes (Google Play games services).
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_LEFT_ROOM = 10005;

    private GamesActivityResultCodes() {
    }
}
