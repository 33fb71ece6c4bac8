/*
 * Stores the application context in a static field at startup, for code that has no Context of its
 * own. It then starts Firebase and two push services.
 */
package com.lantelor.supervpn;

import android.app.Application;
import android.content.Context;

import co.ronash.pushe.Pushe;

import com.google.firebase.FirebaseApp;
import com.onesignal.OneSignal;

public class SuperApplication extends Application {

    public static Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();

        applicationContext = this;

        FirebaseApp.initializeApp(this);

        // Start-up exceptions from Pushe and OneSignal are caught and ignored, so a failure in
        // either leaves the rest of onCreate running.
        try {
            Pushe.initialize(applicationContext,true);
        } catch (Exception e){
        }

        try {
            OneSignal.startInit(applicationContext)
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .unsubscribeWhenNotificationsAreDisabled(true)
                    .init();
        } catch (Exception e){
        }
    }
}
