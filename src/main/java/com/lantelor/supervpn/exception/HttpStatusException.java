/*
 * Unchecked error whose message records the status, e.g. 503 gives "HTTP 503".
 */
package com.lantelor.supervpn.exception;

/**
 * A server answered with an HTTP status outside 2xx.
 */
public class HttpStatusException extends RuntimeException {

    public HttpStatusException(int status) {
        super("HTTP " + status);
    }
}
