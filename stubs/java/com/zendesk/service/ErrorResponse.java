// Stands in for the Zendesk support SDK, which is not part of this build: the error of a call.
package com.zendesk.service;

public class ErrorResponse {
    private final String reason;

    public ErrorResponse(String reason) {
        this.reason = reason;
    }

    // HTTP status; 0 when no server answered.
    public int getStatus() {
        return 0;
    }

    public String getResponseBody() {
        return reason;
    }

    public String getResponseBodyType() {
        return "text/plain";
    }

    public boolean isHTTPError() {
        return false;
    }

    public boolean isConversionError() {
        return false;
    }

    public boolean isNetworkError() {
        return true;
    }
}
