// Stand-in for com.amazon.ags.api.player.RequestPlayerResponse (Amazon GameCircle); made by the AmazonGamesClient stand-in.
package com.amazon.ags.api.player;

public interface RequestPlayerResponse {
    Player getPlayer();
}
