/*
 * Contract for an open link: send bytes, report host role and link state, and close.
 */
package com.fendedex.model;

interface ConnectSession {

    void write(final byte[] buf);

    boolean isHost();

    boolean isConnected();

    void close();
}
