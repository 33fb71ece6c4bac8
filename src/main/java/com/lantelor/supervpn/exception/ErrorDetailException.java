/*
 * Unchecked error that carries, besides its message, an upgrade URL, a migrate action and a
 * migrate message for the catcher to read back; the constructor stores them as given, so any of
 * them may be null.
 */
package com.lantelor.supervpn.exception;

/**
 * The server asked for an upgrade or a migration; the details travel with the error message.
 */
public class ErrorDetailException extends RuntimeException {
    private String upgradeUrl;
    private String migrateAction;
    private String migrateMessage;

    public ErrorDetailException(String message, String upgradeUrl, String migrateAction, String migrateMessage) {
        super(message);
        this.upgradeUrl = upgradeUrl;
        this.migrateAction = migrateAction;
        this.migrateMessage = migrateMessage;
    }

    public String getUpgradeUrl() {
        return upgradeUrl;
    }

    public String getMigrateAction() {
        return migrateAction;
    }

    public String getMigrateMessage() {
        return migrateMessage;
    }
}
