/*
 * Drives CharonVpnService through Robolectric by handing it start intents that carry a command and
 * a location. It then checks the state broadcasts the service sends, the files and ServiceConfig
 * values it leaves behind, its notification and toast, and the requests logged by the local test
 * server. setUp starts that server before the service is created, so every request goes to it, and
 * tearDown destroys the service so no session outlives a test. Timed behaviour is tested by moving
 * the main looper's clock by amounts taken from the connected profile. Several tests clear the
 * recorded broadcasts between steps, so awaitState and lastState see only what came after.
 */
package com.lantelor.supervpn.service;

import static com.lantelor.supervpn.StubServer.awaitState;
import static com.lantelor.supervpn.StubServer.lastState;
import static com.lantelor.supervpn.service.CharonVpnService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lantelor.supervpn.StubServer;
import com.lantelor.supervpn.model.VpnProfile;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import zentevio.free.fast.vpn.proxy.R;

@RunWith(RobolectricTestRunner.class)
public class CharonVpnServiceTest {
    private Application app;
    /**
     * Filled with the service's broadcasts as they are sent; tests clear it so that later lookups
     * only see broadcasts sent after that point.
     */
    private List<Intent> broadcasts;
    private ServiceController<CharonVpnService> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StubServer.start(app);
        broadcasts = StubServer.broadcasts(app);
        // Created here but not yet started; each test starts it through command() or calls its
        // methods directly.
        controller = Robolectric.buildService(CharonVpnService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Sends one start command the way a client would: command and location ride as extras on an
     * explicit intent, and startCommand runs onStartCommand with flags and start id 0.
     */
    private void command(int command, int location) {
        controller.withIntent(new Intent(app, CharonVpnService.class)
                .putExtra(KEY_COMMAND, command).putExtra(KEY_LOCATION, location)).startCommand(0, 0);
    }

    /**
     * Sends command 1 with location 0 and blocks until a STATE_CONNECTED broadcast arrives,
     * returning the profile it carries; the tests use this as their connect step.
     */
    private VpnProfile connect() throws InterruptedException {
        command(1, 0);
        return (VpnProfile) awaitState(broadcasts, STATE_CONNECTED).getSerializableExtra(KEY_PROFILE);
    }

    /**
     * Gives null while no notification is posted under that id, so waitFor can poll this until the
     * expected title appears.
     */
    private String notificationTitle() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1001);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void connectAcquiresAProfileAndStartsTheEngine() throws Exception {
        VpnProfile profile = connect();

        // The server must be a loopback gateway, and its certificate must be saved under cert2 as
        // server_certTime. The gateway is then stored as the preferred one and kept in the gateway
        // list.
        assertTrue(profile.getServer().startsWith("127.0.0."));
        assertTrue(new File(app.getFilesDir(), "cert2/" + profile.getServer() + "_" + profile.getCertTime()).isFile());
        assertEquals(profile.getServer(), ServiceConfig.get(app).getPreferGateway());
        assertTrue(ServiceConfig.get(app).getVpnGateways().contains(profile.getServer()));
        // The profile's info text must be shown as a toast, and the notification title changes to
        // notify_connect only once the session is up, so it is polled rather than read once.
        assertEquals(profile.getInfo(), ShadowToast.getTextOfLatestToast());
        StubServer.waitFor(() -> app.getString(R.string.notify_connect).equals(notificationTitle()));
        // the engine writes a line to its log file each time it is initialised
        assertEquals(1, Files.readAllLines(new File(app.getFilesDir(), LOG_FILE).toPath()).size());
    }

    @Test
    public void queryRebroadcastsTheState() throws Exception {
        connect();
        // Clearing here means the next STATE_CONNECTED found can only come from the query.
        broadcasts.clear();

        command(4, 0);
        Intent query = awaitState(broadcasts, STATE_CONNECTED);

        // KEY_IS_QUERY marks this broadcast as a re-sent state rather than a change of state.
        assertTrue(query.getBooleanExtra(KEY_IS_QUERY, false));
    }

    @Test
    public void extendAddsTimeOnTheGateway() throws Exception {
        VpnProfile profile = connect();
        long remaining = profile.getRemainingTime();
        broadcasts.clear();

        command(6, 0);
        VpnProfile extended = (VpnProfile) awaitState(broadcasts, STATE_CONNECTED).getSerializableExtra(KEY_PROFILE);

        StubServer.waitFor(() -> StubServer.logged("/m/extend.json", "username=" + profile.getUsername()));
        // Remaining time is in milliseconds, so the check needs more than 3000 s (3,000,000 ms)
        // added. The server must also have logged an extend call for this account's username.
        assertTrue(extended.getRemainingTime() > remaining + 3000 * 1000L);
    }

    @Test
    public void disconnectAndRevokeGoIdle() throws Exception {
        connect();
        command(3, 0);
        awaitState(broadcasts, STATE_IDLE);
        broadcasts.clear();

        // onRevoke is what the system calls when VPN permission is taken away, and it must lead to
        // STATE_IDLE again even right after a disconnect.
        controller.get().onRevoke();

        awaitState(broadcasts, STATE_IDLE);
    }

    @Test
    public void warnsAtRenewTimeAndDisconnectsWhenTimeRunsOut() throws Exception {
        VpnProfile profile = connect();
        // Moving the clock to 1 s past the renew time must change the notification to
        // notify_extend while the session is still up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(profile.getRenewTime() + 1000));
        assertEquals(app.getString(R.string.notify_extend), notificationTitle());

        // This second step brings the total to the remaining time plus 1 s, past the session's
        // end, so the service must disconnect and report idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(profile.getRemainingTime() - profile.getRenewTime()));

        awaitState(broadcasts, STATE_IDLE);
    }

    @Test
    public void noTimedDisconnectAfterADisconnect() throws Exception {
        VpnProfile profile = connect();
        command(3, 0);
        awaitState(broadcasts, STATE_IDLE);
        broadcasts.clear();

        // Time runs to 1 s past when the old session would have ended. The sleep gives work on
        // other threads time to post back, and the second idle runs it, so a leftover timer would
        // show up as STATE_DISCONNECTING.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(profile.getRemainingTime() + 1000));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(lastState(broadcasts, STATE_DISCONNECTING));
    }

    @Test
    public void reconnectDropsTheOldSessionsTimedDisconnect() throws Exception {
        VpnProfile first = connect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        broadcasts.clear();
        connect();
        broadcasts.clear();

        // With R as the first profile's remaining time, 10 minutes pass before the reconnect and R
        // − 10 min + 30 s after it. The clock then stands 30 s past the first session's end, so
        // any STATE_DISCONNECTING would come from the old session's timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(first.getRemainingTime() - 10 * 60000 + 30000));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(lastState(broadcasts, STATE_DISCONNECTING));
    }

    @Test
    public void gatewayRepliesBecomeErrorCodes() throws Exception {
        // location (as server.properties answers it) -> error code
        int[][] cases = {{7, 9}, {8, 7}, {9, 10}, {10, 6}, {11, 6}, {12, 6}};
        // Each case selects a reply through the location and expects that code in KEY_ERROR; the
        // assertion message names the location when it fails.
        for (int[] c : cases) {
            broadcasts.clear();
            command(1, c[0]);
            Intent error = awaitState(broadcasts, STATE_ERROR);
            assertEquals("location " + c[0], c[1], error.getIntExtra(KEY_ERROR, 0));
            // Location 8 must also send a misc broadcast that asks for an upgrade and carries the
            // update apk's URL, while location 9 must put that URL in the error itself as KEY_APK.
            if (c[0] == 8) {
                StubServer.waitFor(() -> broadcasts.stream().anyMatch(i -> i.getIntExtra(KEY_MISC_ACTION, 0)
                        == MISC_ACTION_UPGRADE_REQUIRE && i.getStringExtra(KEY_UPGRADE_URL).endsWith("/apk/update.apk")));
            } else if (c[0] == 9) {
                assertTrue(error.getStringExtra(KEY_APK).endsWith("/apk/update.apk"));
            }
        }
    }

    @Test
    public void noGatewayAnsweringIsANetworkError() throws Exception {
        int port;
        // Binding to port 0 takes a free port, and closing it at once leaves nothing listening
        // there, so no gateway request through the proxy can connect.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        StubServer.proxyTo(port);
        try {
            command(1, 0);
            assertEquals(9, awaitState(broadcasts, STATE_ERROR).getIntExtra(KEY_ERROR, 0));
        } finally {
            // Restarting the server points the proxy back at the normal server even when the
            // assertion fails.
            StubServer.start(app);
        }
    }

    @Test
    public void malformedReplyOrNoGatewayMovesOnToTheNextGateway() throws Exception {
        // The three bodies are JSON cut off after data, a reply whose gatewayList is empty, and a
        // complete reply. Getting vpn1 back shows that acquireVpnProfile passed over the first two
        // and asked the next gateway.
        StubServer.proxyToPlainServer("{\"status\": 0, \"data\":", "{\"status\": 0, \"data\": {\"gatewayList\": []}}",
                "{\"status\": 0, \"data\": {\"username\": \"vpn1\", \"gatewayList\": [{\"gateway\": \"127.0.0.1\"}]}}");
        try {
            VpnProfile profile = new VpnApi(app).acquireVpnProfile("id", "secret", 0, ServiceConfig.get(app), "", 1);
            assertEquals("vpn1", profile.getUsername());
            assertEquals("127.0.0.1", profile.getServer());
        } finally {
            StubServer.start(app);
        }
    }

    @Test
    public void engineStatusesMapToStates() throws Exception {
        VpnProfile profile = connect();

        // Status 3 while connected must end in error 5, mark the current server as the gateway to
        // exclude, and report errorState=5 to the error endpoint.
        controller.get().updateStatus(3);
        assertEquals(5, awaitState(broadcasts, STATE_ERROR).getIntExtra(KEY_ERROR, 0));
        assertEquals(profile.getServer(), ServiceConfig.get(app).getExcludeGateway());
        StubServer.waitFor(() -> StubServer.logged("/m/error.json", "errorState=5"));

        command(3, 0);
        awaitState(broadcasts, STATE_IDLE);
        broadcasts.clear();
        // The same status after a disconnect must give STATE_IDLE.
        controller.get().updateStatus(3);
        assertNotNull(awaitState(broadcasts, STATE_IDLE));
    }
}
