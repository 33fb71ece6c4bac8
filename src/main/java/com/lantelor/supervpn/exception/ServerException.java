package com.lantelor.supervpn.exception;

/**
 * The server refused the request; the detail is the apk to download instead.
 */
public class ServerException extends RuntimeException {
    private String detail;

    public ServerException(String detail) {
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }
}
