package com.fendedex.model;

/**
 * Two-player connection events: connected or lost, and each message read.
 */
public interface ClientConnCallback {
    void connectCallback(boolean success);

    void readCallback(byte[] data);
}
