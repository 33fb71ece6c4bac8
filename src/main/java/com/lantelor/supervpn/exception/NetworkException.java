/*
 * Unchecked error with no message or cause, thrown when a connection fails.
 */
package com.lantelor.supervpn.exception;

public class NetworkException extends RuntimeException {
}
