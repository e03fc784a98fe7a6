package com.fendedex.model;

/**
 * Hands back a message and the server's code (1000 on success).
 */
public interface ResultCallback<T> {
    /**
     * ReloadResultRunnable passes 1000 on success and 0 otherwise.
     */
    void callback(T message, int code);
}
