// Stand-in for com.google.android.gms.common.api.Status (Google Play services); the constructor is for the stand-in's own use.
package com.google.android.gms.common.api;

/**
 * Status code 0 is success. 8001 and 8002 are the Nearby "already advertising" and "already
 * discovering" codes.
 */
public final class Status implements Result {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
