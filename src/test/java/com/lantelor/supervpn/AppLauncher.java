/*
 * Drives one connect cycle end to end and writes the view tree to standard output before and after
 * it. The service exists only as a Robolectric controller, so every intent the app sends to it is
 * delivered by hand through StubServer.
 */
package com.lantelor.supervpn;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lantelor.supervpn.service.CharonVpnService;
import com.lantelor.supervpn.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import zentevio.free.fast.vpn.proxy.R;

/**
 * Starts the app with Robolectric as its host (README: mvn test -Dtest=AppLauncher), kept out of the
 * default test run. It starts the stub server and points the app at it, lets Robolectric create
 * SuperApplication and MainActivity, presses connect, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Must come before the activity is built, because onCreate already sends requests to the
        // configured server.
        StubServer.start(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<CharonVpnService> service = Robolectric.buildService(CharonVpnService.class).create();
        // Delivers the command the activity sent from onResume.
        StubServer.runStartedServices(service);
        print("Started:", activity.findViewById(android.R.id.content), "  ");

        activity.findViewById(R.id.connect).performClick();
        // The click only opened the permission request; granting it makes the activity send the
        // connect command, which the next line delivers.
        StubServer.allowVpn(activity);
        StubServer.runStartedServices(service);
        final TextView status = (TextView) activity.findViewById(R.id.status);
        // Stops at the connected text or any text starting with "error"; otherwise waitFor fails
        // once its time runs out.
        StubServer.waitFor(() -> status.getText().toString().matches("connected|error.*"));
        print("After pressing connect:", activity.findViewById(android.R.id.content), "  ");
    }

    private static void print(String title, View view, String indent) {
        if (title != null) {
            System.out.println(title);
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof Spinner ? " [" + ((Spinner) view).getSelectedItem() + "]" : "";
        // Views without an id have a non-positive id and print none.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        // Spinners are ViewGroups but are shown by their selected item only, so they are not
        // descended into.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(null, ((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
