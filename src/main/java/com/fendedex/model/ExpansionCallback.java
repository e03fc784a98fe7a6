package com.fendedex.model;

/**
 * Receives the downloader's answer: downloads allowed, not allowed, or an application error.
 */
interface ExpansionCallback {
    void onAllow(int reason);
    void onDontAllow(int reason);
    void onApplicationError(int errorCode);
}
