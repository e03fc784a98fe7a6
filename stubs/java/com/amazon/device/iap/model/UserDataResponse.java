// Stand-in for com.amazon.device.iap.model.UserDataResponse (Amazon In-App Purchasing).
package com.amazon.device.iap.model;

public final class UserDataResponse {

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final UserData userData;

    /** For the stand-in's own use. */
    public UserDataResponse(RequestId requestId, RequestStatus requestStatus, UserData userData) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.userData = userData;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    public enum RequestStatus {
        SUCCESSFUL, FAILED, NOT_SUPPORTED
    }
}
