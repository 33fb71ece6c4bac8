/*
 * Unchecked error whose only payload is the apk name given at construction; its message is always
 * null.
 */
package com.lantelor.supervpn.exception;

/**
 * The server refused the request and names the apk to download instead.
 */
public class ServerException extends RuntimeException {
    private String apk;

    public ServerException(String apk) {
        this.apk = apk;
    }

    public String getApk() {
        return apk;
    }
}
