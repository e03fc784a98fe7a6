// Stand-in for com.google.android.gms.games.multiplayer.Multiplayer (Google Play games services); only the extra keys.
package com.google.android.gms.games.multiplayer;

public interface Multiplayer {
    String EXTRA_INVITATION = "invitation";
    String EXTRA_MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
    String EXTRA_MAX_AUTOMATCH_PLAYERS = "max_automatch_players";
}
