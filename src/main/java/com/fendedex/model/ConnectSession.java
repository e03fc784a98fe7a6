package com.fendedex.model;

interface ConnectSession {

    void write(final byte[] buf);

    boolean isPersistent();

    boolean isConnected();

    void close();
}
