/*
 * The builder ignores every option and init starts nothing, unlike the OneSignal SDK, which
 * registers for push.
 */
package com.onesignal;

import android.content.Context;

/**
 * Stand-in for the OneSignal push SDK (its releases need packages that are not served): the
 * start-up chain the app calls, with no push service behind it.
 */
public class OneSignal {

    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public void init() {
        }
    }
}
