package com.fendedex.model;

/**
 * Called when an action is done; carries no value.
 */
public interface VoidCallback {
    /**
     * It takes no argument, so success and failure cannot be told apart here.
     */
    void callback();
}
