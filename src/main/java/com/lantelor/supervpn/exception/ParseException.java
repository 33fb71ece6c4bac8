/*
 * Unchecked error with no message or cause; only its type informs.
 */
package com.lantelor.supervpn.exception;

public class ParseException extends RuntimeException {
}
