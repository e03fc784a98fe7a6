package com.fendedex.model;

/**
 * Hands one result value back to the caller.
 */
public interface ArgCallback<T> {
    /**
     * Raw implementations must cast arg to the type they expect.
     */
    void callback(T arg);
}
