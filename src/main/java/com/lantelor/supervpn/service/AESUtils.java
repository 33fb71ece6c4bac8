/*
 * Holds a single static method that fails on every call, whatever the input; its
 * GeneralSecurityException is checked, so each caller must catch or declare it.
 */
package com.lantelor.supervpn.service;

import java.security.GeneralSecurityException;

/**
 * Would decode the app's built-in encrypted server address. That address is hidden on purpose and
 * no key for it is here, so decrypt decodes nothing: it always throws, and callers fall back to the
 * "server_base" setting in the "mainconfig" preferences.
 */
public class AESUtils {

    public static String decrypt(String encrypted) throws GeneralSecurityException {
        throw new GeneralSecurityException("no key to decrypt the built-in address");
    }
}
