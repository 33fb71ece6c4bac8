/*
 * Only the start-up call the app makes; it never starts a push service.
 */
package co.ronash.pushe;

import android.content.Context;

/**
 * Stand-in for the Pushe push SDK (not served): the app only starts it, and there is no push
 * service here to register with.
 */
public class Pushe {

    /**
     * Does nothing here, unlike the Pushe SDK, which starts its push service.
     */
    public static void initialize(Context context, boolean showDialog) {
    }
}
