package com.fendedex.model;

/**
 * Ad reward and ad content events for the game.
 */
public interface AdBuyCallback {
    /**
     * The reward value is passed through as given; no range is checked here.
     */
    void buyResultCallback(int reward);

    void onContentShow();

    void onContentDismiss();
}
