package com.lantelor.supervpn.view;

import static com.lantelor.supervpn.StubServer.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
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
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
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
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, location, location);
    }

    private void connect(View button) {
        button.performClick();
        StubServer.allowVpn(activity);
    }

    private Intent awaitInstaller() throws InterruptedException {
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                started[0] = Intent.ACTION_VIEW.equals(next.getAction()) ? next : started[0];
            }
            return started[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        return started[0];
    }

    private void assertServed(String path, File file) throws Exception {
        assertArrayEquals(StubServer.fetch(path), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void startRegistersTheDeviceAndFetchesOptions() throws Exception {
        start(0);

        assertSame(app, SuperApplication.applicationContext);
        waitFor(() -> !app.getSharedPreferences("mainconfig", 0).getBoolean("need_send_node_1", true)
                && app.getSharedPreferences("mainconfig", 0).getInt("ad_interval", 0) == 30
                && HistoryUtils.getUpdate() != null);
        assertTrue(StubServer.logged("/node", "app_id=2"));
        assertTrue(app.getSharedPreferences("mainconfig", 0).getBoolean("show_ads", false));
        assertEquals("https://example.org/promote", app.getSharedPreferences("mainconfig", 0).getString("promote_url", ""));
        assertEquals(2, HistoryUtils.getUpdate().getAppVersion());
    }

    @Test
    public void connectShowsConnected() throws Exception {
        start(2);
        assertEquals(7, ((Spinner) activity.findViewById(R.id.location)).getCount());

        connect(activity.findViewById(R.id.connect));
        StubServer.runStartedServices(service);

        TextView status = (TextView) activity.findViewById(R.id.status);
        waitFor(() -> status.getText().toString().equals("connected"));
        assertTrue(StubServer.logged("/m/vpnAcquire.json", "location=2"));
    }

    @Test
    public void newerUpdateOpensTheUpdateScreen() {
        Update update = new Update();
        update.setAppVersion(BuildConfig.VERSION_CODE + 1);
        HistoryUtils.setUpdate(update);

        start(0);

        assertEquals(UpdateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newApkErrorDownloadsAndOpensTheInstaller() throws Exception {
        start(6);

        connect(activity.findViewById(R.id.connect));
        StubServer.runStartedServices(service);

        Intent installer = awaitInstaller();
        assertServed("/apk/update.apk", new File(installer.getData().getPath()));
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        assertEquals("error (10)", ((TextView) activity.findViewById(R.id.status)).getText().toString());
    }

    private void misc(int action, String upgradeUrl) {
        app.sendBroadcast(new Intent(app.getString(R.string.action_name)).putExtra(CharonVpnService.KEY_TYPE, 2)
                .putExtra(CharonVpnService.KEY_MISC_ACTION, action).putExtra(CharonVpnService.KEY_UPGRADE_URL, upgradeUrl));
    }

    @Test
    public void failedUpgradeDownloadShowsAnError() throws Exception {
        start(0);

        misc(CharonVpnService.MISC_ACTION_UPGRADE_REQUIRE, "http://127.0.0.1:1/apk/none.apk");

        waitFor(() -> app.getString(R.string.download_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void paymentRequiredDownloadsThePaymentToolThenConnects() throws Exception {
        start(0);

        misc(CharonVpnService.MISC_ACTION_PAYMENT_SERVICE_REQUIRE, null);

        assertServed("/apk/payment.apk", new File(awaitInstaller().getData().getPath()));
        shadowOf(app).clearStartedServices();
        connect(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra(CharonVpnService.KEY_COMMAND, 0));
    }

    @Test
    public void paymentToolErrorWhenNoGatewayServesIt() throws Exception {
        start(0);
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
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout container = (FrameLayout) activity.findViewById(R.id.ad_container);
        assertTrue(container.getChildAt(0) instanceof AdView);

        FrameLayout other = new FrameLayout(activity);
        NativeHelper helper = new NativeHelper(activity, other);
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
        SuperFullAdLoader loader = new SuperFullAdLoader(activity, BuildConfig.AdvsBase, "", BuildConfig.FULL_2);

        loader.load();
        assertTrue(loader.isLoading());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loader.isLoaded());

        loader.show();
        assertFalse(loader.isLoaded());
    }

    @Test
    public void customAdSlotIsANoOpWithoutItsLoader() {
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        AdLoader loader = new AdLoader(new FrameLayout(app), BuildConfig.AdvsBase, BuildConfig.NATIVE_3);

        loader.loadAd();
        loader.show();
        loader.reset(true);
        loader.attachTo(null);

        for (View view : Arrays.asList(loader.getAdView(), loader.getContainer(), loader.getCurrentContainer())) {
            assertNull(view);
        }
    }
}
