// Stand-in for the Amazon in-app purchasing SDK's answer about the signed-in store user.
package com.amazon.device.iap.model;

public class UserDataResponse {
    private final RequestStatus status;
    private final String userId;

    public UserDataResponse(RequestStatus status, String userId) {
        this.status = status;
        this.userId = userId;
    }

    public RequestStatus getRequestStatus() { return status; }

    public String getUserId() { return userId; }
}
