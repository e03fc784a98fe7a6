// Stand-in for com.amazon.device.iap.model.ProductDataResponse (Amazon In-App Purchasing).
package com.amazon.device.iap.model;

import java.util.Set;

/**
 * Unlike Amazon's class, there is no request id or product map.
 */
public final class ProductDataResponse {

    private final RequestStatus requestStatus;
    private final Set<String> unavailableSkus;

    /** For the stand-in's own use. */
    public ProductDataResponse(RequestStatus requestStatus, Set<String> unavailableSkus) {
        this.requestStatus = requestStatus;
        this.unavailableSkus = unavailableSkus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }

    public enum RequestStatus {
        SUCCESSFUL, FAILED, NOT_SUPPORTED
    }
}
