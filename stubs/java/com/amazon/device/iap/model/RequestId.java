// Stand-in for com.amazon.device.iap.model.RequestId (Amazon In-App Purchasing).
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {

    private final String id = UUID.randomUUID().toString();

    /** For the stand-in's own use: a new, unique id. */
    public RequestId() {
    }

    @Override
    public String toString() {
        return id;
    }
}
