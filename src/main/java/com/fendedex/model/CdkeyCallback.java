package com.fendedex.model;

/**
 * Result of redeeming a cdkey: the server data on success, an error message on failure.
 */
public interface CdkeyCallback {
    void cdkeyCallback(boolean success, String data, String errorMessage);
}
