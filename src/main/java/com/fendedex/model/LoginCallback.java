package com.fendedex.model;

import android.os.Bundle;

/**
 * Login result for the game: true with the server data, or false with a bundle or null.
 */
public interface LoginCallback {
    /**
     * On failure the bundle may be null (LoginFailRunnable), so check it before reading.
     */
    void callback(boolean success, Bundle bundle);
}
