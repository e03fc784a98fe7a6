// Stand-in for com.amazon.ags.api.player.Player (Amazon GameCircle); the player is made by the AmazonGamesClient stand-in.
package com.amazon.ags.api.player;

public interface Player {
    String getPlayerId();

    String getAlias();

    String getAvatarUrl();
}
