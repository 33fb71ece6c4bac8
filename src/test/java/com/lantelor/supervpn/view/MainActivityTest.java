/*
 * Runs MainActivity against a CharonVpnService controller and the local test server. It checks the
 * start-up requests, the connect path, update and payment-tool downloads handed to the installer,
 * and the ad slots. Tests choose a location by firing the spinner's listener and press connect,
 * then call StubServer.allowVpn and runStartedServices to carry the request on to the service
 * controller. Downloads are checked by comparing the file the installer receives with the bytes
 * the server gives for the same path. Tests that point the proxy elsewhere restart the server in
 * finally, so later tests get the normal replies.
 */
package com.lantelor.supervpn.view;

import static com.lantelor.supervpn.StubServer.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.lantelor.server.ApiHandler;
import com.lantelor.server.model.Update;
import com.lantelor.supervpn.AdLoader;
import com.lantelor.supervpn.INativeAd;
import com.lantelor.supervpn.NativeHelper;
import com.lantelor.supervpn.StubServer;
import com.lantelor.supervpn.SuperApplication;
import com.lantelor.supervpn.SuperFullAdLoader;
import com.lantelor.supervpn.model.HistoryUtils;
import com.lantelor.supervpn.service.CharonVpnService;

import java.io.File;
import java.nio.file.Files;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zentevio.free.fast.vpn.proxy.BuildConfig;
import zentevio.free.fast.vpn.proxy.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private ServiceController<CharonVpnService> service;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StubServer.start(app);
        service = Robolectric.buildService(CharonVpnService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private void start(int location) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner spinner = (Spinner) activity.findViewById(R.id.location);
        // The listener is called directly, as a user's pick would call it, so a later connect uses
        // this location; the view argument is null.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, location, location);
    }

    private void connect(View button) {
        button.performClick();
        StubServer.allowVpn(activity);
    }

    /**
     * The file that the installer is handed: the app's own, through GenericFileProvider.
     */
    private File awaitInstaller() throws InterruptedException {
        // Drains every started activity and keeps the last ACTION_VIEW one, since other activities
        // may be started too; waitFor repeats until one is seen.
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                started[0] = Intent.ACTION_VIEW.equals(next.getAction()) ? next : started[0];
            }
            return started[0] != null;
        });
        // The installer must get the apk MIME type through the app's file provider. The provider's
        // content path is relative to the files directory, so joining it to getFilesDir finds the
        // stored file.
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        assertEquals("zentevio.free.fast.vpn.proxy.provider", started[0].getData().getAuthority());
        return new File(app.getFilesDir(), started[0].getData().getPath());
    }

    private void assertServed(String path, File file) throws Exception {
        assertArrayEquals(StubServer.fetch(path), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void startRegistersTheDeviceAndFetchesOptions() throws Exception {
        start(0);

        assertSame(app, SuperApplication.applicationContext);
        // Start-up work runs off the main thread, so this waits until need_send_node_1 is cleared,
        // ad_interval reads 30 and an update has been stored. It then waits for the server to have
        // seen a /node request with app_id=2.
        waitFor(() -> !app.getSharedPreferences("mainconfig", 0).getBoolean("need_send_node_1", true)
                && app.getSharedPreferences("mainconfig", 0).getInt("ad_interval", 0) == 30
                && HistoryUtils.getUpdate() != null);
        StubServer.waitFor(() -> StubServer.logged("/node", "app_id=2"));
        assertTrue(app.getSharedPreferences("mainconfig", 0).getBoolean("show_ads", false));
        assertEquals("https://example.org/promote", app.getSharedPreferences("mainconfig", 0).getString("promote_url", ""));
        assertEquals(2, HistoryUtils.getUpdate().getAppVersion());
    }

    @Test
    public void optionWithABadValueIsSkippedAndTheRestKept() throws Exception {
        // The first option's integer value is empty and can't be parsed. The string option after
        // it must still be saved, and an empty update list must leave no update stored.
        StubServer.proxyToPlainServer("{\"options\": [{\"name\": \"integer\", \"m_key\": \"ad_interval\", \"m_value\": \"\"},"
                + " {\"name\": \"string\", \"m_key\": \"promote_url\", \"m_value\": \"https://example.org/p\"}], \"update\": []}");
        try {
            final OkHttpClient client = (OkHttpClient) com.lantelor.server.ApiClient.getClient().callFactory();
            // Closing the pooled connections makes the next call open a new one, so it goes
            // through the proxy just set rather than reusing an earlier connection.
            client.connectionPool().evictAll();
            ApiHandler.getInstance().checkOptions();

            // checkOptions runs asynchronously; OkHttp counts a call as running until its callback
            // has returned, so at zero the options have been applied.
            waitFor(() -> client.dispatcher().runningCallsCount() == 0);
            assertEquals("https://example.org/p", app.getSharedPreferences("mainconfig", 0).getString("promote_url", ""));
            assertFalse(app.getSharedPreferences("mainconfig", 0).contains("ad_interval"));
            assertNull(HistoryUtils.getUpdate());
        } finally {
            StubServer.start(app);
        }
    }

    @Test
    public void connectShowsConnected() throws Exception {
        start(2);
        // Seven locations are offered and index 2 is chosen, so the acquire request must carry
        // location=2.
        assertEquals(7, ((Spinner) activity.findViewById(R.id.location)).getCount());

        connect(activity.findViewById(R.id.connect));
        StubServer.runStartedServices(service);

        TextView status = (TextView) activity.findViewById(R.id.status);
        waitFor(() -> status.getText().toString().equals("connected"));
        StubServer.waitFor(() -> StubServer.logged("/m/vpnAcquire.json", "location=2"));
    }

    @Test
    public void newerUpdateOpensTheUpdateScreen() {
        Update update = new Update();
        // Any version above BuildConfig.VERSION_CODE counts as newer, so start-up must open
        // UpdateActivity.
        update.setAppVersion(BuildConfig.VERSION_CODE + 1);
        HistoryUtils.setUpdate(update);

        start(0);

        assertEquals(UpdateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newApkErrorDownloadsAndOpensTheInstaller() throws Exception {
        start(0);

        // location 9: the stand-in's "install the new apk" reply (status -6)
        service.withIntent(new Intent(app, CharonVpnService.class).putExtra(CharonVpnService.KEY_COMMAND, 1)
                .putExtra(CharonVpnService.KEY_LOCATION, 9)).startCommand(0, 0);

        // The apk must reach the installer whole and the progress dialog must end at 100. The
        // status must show error 10, the code CharonVpnServiceTest expects for location 9.
        assertServed("/apk/update.apk", awaitInstaller());
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        assertEquals("error (10)", ((TextView) activity.findViewById(R.id.status)).getText().toString());
    }

    private void misc(int action, String upgradeUrl) {
        // Sends the same kind of broadcast as the service, under the app's action name, so the
        // activity's handling of a misc action can be tested without the service reaching that
        // state.
        app.sendBroadcast(new Intent(app.getString(R.string.action_name)).putExtra(CharonVpnService.KEY_TYPE, 2)
                .putExtra(CharonVpnService.KEY_MISC_ACTION, action).putExtra(CharonVpnService.KEY_UPGRADE_URL, upgradeUrl));
    }

    @Test
    public void failedUpgradeDownloadShowsAnError() throws Exception {
        start(0);

        // The download can't fetch this URL, so download_error must be shown as a toast.
        misc(CharonVpnService.MISC_ACTION_UPGRADE_REQUIRE, "http://127.0.0.1:1/apk/none.apk");

        waitFor(() -> app.getString(R.string.download_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The host as a device without the payment tool: no service of its package starts.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ShadowNoPaymentTool extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            // Returns null for the payment tool's package, as Context.startService does when no
            // such service exists, and starts every other service normally.
            return "zentevio.free.fast.vpn.proxypayment".equals(service.getPackage()) ? null : super.startService(service);
        }
    }

    @Test
    @Config(shadows = ShadowNoPaymentTool.class)
    public void paymentRequiredDownloadsThePaymentToolThenConnects() throws Exception {
        // The extra argument names the payment tool's service. Under ShadowNoPaymentTool that
        // service can't start, so connecting must fail with error 7 and download the tool.
        StubServer.start(app, "zentevio.free.fast.vpn.proxypayment.PAY");
        start(0);

        connect(activity.findViewById(R.id.connect));
        StubServer.runStartedServices(service);

        assertServed("/apk/payment.apk", awaitInstaller());
        assertEquals("error (7)", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        // Clearing the started services first makes the next one the start caused by the dialog's
        // positive button. It must carry command 1, the same command that connect() in
        // CharonVpnServiceTest sends.
        shadowOf(app).clearStartedServices();
        connect(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra(CharonVpnService.KEY_COMMAND, 0));
    }

    @Test
    public void paymentToolErrorWhenNoGatewayServesIt() throws Exception {
        start(0);
        // With the proxy moved off the server, no gateway can serve the tool, so the
        // download_payment_tool_error toast must follow.
        StubServer.proxyTo(1);
        try {
            misc(CharonVpnService.MISC_ACTION_PAYMENT_SERVICE_REQUIRE, null);
            waitFor(() -> app.getString(R.string.download_payment_tool_error).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            StubServer.start(app);
        }
    }

    @Test
    public void bannerSlotsFallBackInOrder() {
        start(0);
        // Idling runs the posted ad loads; the banner in ad_container must then be an AdView.
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout container = (FrameLayout) activity.findViewById(R.id.ad_container);
        assertTrue(container.getChildAt(0) instanceof AdView);

        FrameLayout other = new FrameLayout(activity);
        NativeHelper helper = new NativeHelper(activity, other);
        // Slot one gets an empty ID, so the helper must fall back to slot two, leaving exactly one
        // ad view in a visible container.
        helper.setAdmob1("", INativeAd.SIZE_100);
        helper.setAdmob2(BuildConfig.NATIVE_2, INativeAd.SIZE_120);
        helper.load();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, other.getChildCount());
        assertEquals(View.VISIBLE, other.getVisibility());
    }

    @Test
    public void interstitialTakesSlotTwoWhenSlotOneFails() {
        start(0);
        // With an empty slot-one ID the loader must still fill from slot two. It reports loading
        // at once and loaded after the looper idles, and show uses the ad up. With both IDs empty,
        // nothing loads.
        SuperFullAdLoader loader = new SuperFullAdLoader(activity, BuildConfig.AdvsBase, "", BuildConfig.FULL_2);

        loader.load();
        assertTrue(loader.isLoading());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loader.isLoaded());

        loader.show();
        assertFalse(loader.isLoaded());

        SuperFullAdLoader none = new SuperFullAdLoader(activity, BuildConfig.AdvsBase, "", "");
        none.load();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(none.isLoaded());
    }

    @Test
    public void customAdSlotShowsTheLoadersAdAndFollowsItsCalls() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FrameLayout slot = (FrameLayout) controller.get().findViewById(R.id.custom_ad);
        // MainActivity puts one view in custom_ad, and destroying the activity must take it out
        // again.
        assertEquals(1, slot.getChildCount());
        controller.destroy();
        assertEquals(0, slot.getChildCount());

        AdLoader loader = new AdLoader(slot, BuildConfig.AdvsBase, BuildConfig.NATIVE_3);
        loader.loadAd();
        loader.hide();
        FrameLayout other = new FrameLayout(app);
        // After load and hide, attachTo must move the ad view to the new container, still hidden.
        // getContainer keeps the slot it was built with, which is now empty.
        loader.attachTo(other);

        assertEquals(View.GONE, loader.getAdView().getVisibility());
        assertSame(other, loader.getCurrentContainer());
        assertSame(slot, loader.getContainer());
        assertEquals(0, slot.getChildCount());
    }
}
