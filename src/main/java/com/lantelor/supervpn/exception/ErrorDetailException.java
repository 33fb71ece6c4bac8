package com.lantelor.supervpn.exception;

/**
 * The server asked for an upgrade or a migration; the details travel with the error message.
 */
public class ErrorDetailException extends RuntimeException {
    private String requestUrl;
    private String responseBody;
    private String errorType;

    public ErrorDetailException(String message, String requestUrl, String responseBody, String errorType) {
        super(message);
        this.requestUrl = requestUrl;
        this.responseBody = responseBody;
        this.errorType = errorType;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public String getErrorType() {
        return errorType;
    }
}
