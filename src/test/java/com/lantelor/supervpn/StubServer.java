/*
 * Static, process-wide test support. start launches or reuses one gateway server subprocess per
 * payment service and routes the JVM's HTTP through it with proxy properties, while
 * proxyToPlainServer can swap in an in-process server with canned bodies. The subprocess's output
 * after startup goes into log, which logged searches. The other helpers drive Robolectric: waitFor
 * idles the main looper, broadcasts and awaitState watch the service's state intents, allowVpn
 * grants the permission request and runStartedServices delivers queued service starts. start
 * belongs at the beginning of each test, since it also resets settings a previous test may have
 * left.
 */
package com.lantelor.supervpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.lantelor.supervpn.service.CharonVpnService;
import com.lantelor.supervpn.service.ServiceConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import zentevio.free.fast.vpn.proxy.R;

/**
 * Test helper: runs stubs/GatewayServer.java once per test JVM (once per payment service), points
 * the app at it as README says, and does what Android would do around the app (runs its looper,
 * starts its service).
 */
public final class StubServer {
    /**
     * Maps each payment service to the port of its running subprocess; a subprocess stays up for
     * the rest of the JVM and is reused by later start calls.
     */
    private static final Map<String, Integer> ports = new HashMap<>();
    /**
     * Port of the subprocess the current test uses; fetch reads from it.
     */
    private static int port;
    /**
     * Synchronized because the reader thread appends while tests read; iteration still needs the
     * explicit lock taken in logged.
     */
    private static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Non-null only while a server from proxyToPlainServer is running.
     */
    private static HttpServer plain;

    public static int start(Context context) throws IOException {
        return start(context, "");
    }

    /**
     * Starts the server whose accounts need paymentService ("" for none) if needed, sends all HTTP
     * through it, sets "server_base" for this test's app and clears what the process keeps between
     * tests: the VPN settings in ServiceConfig (preferred and excluded gateway, saved gateways) and
     * FileProvider's folders.
     */
    public static synchronized int start(Context context, String paymentService) throws IOException {
        if (!ports.containsKey(paymentService)) {
            // Binding port 0 lets the OS choose a free port, which is read and then released for
            // the subprocess to bind.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Runs the server source file directly with this JVM's java launcher, passing the port
            // and the payment service as arguments; stderr is merged so all output arrives on one
            // stream.
            final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/GatewayServer.java", String.valueOf(port), paymentService).redirectErrorStream(true).start();
            // Ends the subprocess when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String first = out.readLine();
            // Blocks until the first line arrives; a missing or different first line means the
            // server is not serving, so the test fails early.
            if (first == null || !first.startsWith("listening")) {
                throw new IOException("stub server did not start: " + first);
            }
            // Every later line is kept for logged; the thread ends when the stream closes.
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        log.add(line);
                    }
                } catch (IOException ignored) {
                }
            });
            // Daemon, so the reader doesn't keep the JVM alive.
            reader.setDaemon(true);
            reader.start();
            ports.put(paymentService, port);
        }
        // A plain server left from an earlier proxyToPlainServer is stopped here, since proxyTo
        // below sends traffic back to the gateway server.
        if (plain != null) {
            plain.stop(0);
            plain = null;
        }
        port = ports.get(paymentService);
        proxyTo(port);
        // The base URL the app reads, stored with its trailing slash.
        context.getSharedPreferences("mainconfig", 0).edit()
                .putString("server_base", "http://127.0.0.1:" + port + "/").commit();
        // Resetting these keeps a gateway chosen or excluded in an earlier test from steering this
        // one.
        ServiceConfig settings = ServiceConfig.get(context);
        settings.setPreferGateway("");
        settings.setExcludeGateway("");
        settings.setVpnGateways(null);
        // FileProvider keeps the folders it found first; each test has folders of its own
        try {
            // The field is private and static, so it is reached by reflection; a failed lookup is
            // rethrown as IOException.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        return port;
    }

    /**
     * The bytes the server serves at path, fetched straight from it.
     */
    public static byte[] fetch(String path) throws IOException {
        // NO_PROXY ignores the proxy properties, so the request goes straight to the port instead
        // of through whatever proxyTo last set.
        try (InputStream in = new URL("http://127.0.0.1:" + port + path).openConnection(Proxy.NO_PROXY).getInputStream()) {
            return in.readAllBytes();
        }
    }

    public static void proxyTo(int proxyPort) {
        // These system properties apply to every HttpURLConnection in the JVM, the app's included.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxyPort));
        System.setProperty("http.nonProxyHosts", "");
    }

    /**
     * Until start is called again, sends all HTTP to a plain server that answers with bodies in turn
     * (the last one from then on), chunked: replies the stub server doesn't give.
     */
    public static void proxyToPlainServer(final String... bodies) throws IOException {
        // Port 0 again picks a free port; the single context answers every path.
        plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final AtomicInteger next = new AtomicInteger();
        plain.createContext("/", exchange -> {
            // A length of 0 makes HttpServer send the body chunked.
            exchange.sendResponseHeaders(200, 0);
            // The counter keeps rising but the index is capped: with bodies "a" and "b", requests
            // get a, b, b, b and so on; ISO-8859-1 maps each char to one byte.
            exchange.getResponseBody().write(bodies[Math.min(next.getAndIncrement(), bodies.length - 1)]
                    .getBytes(StandardCharsets.ISO_8859_1));
            exchange.close();
        });
        plain.start();
        proxyTo(plain.getAddress().getPort());
    }

    /**
     * Whether the server printed a request line holding every one of texts.
     */
    public static boolean logged(String... texts) {
        synchronized (log) {
            for (String line : log) {
                boolean all = true;
                for (String text : texts) {
                    // Every text must be found in the same line; with no texts at all, any logged
                    // line matches, and an empty log never does.
                    all &= line.contains(text);
                }
                if (all) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the main looper until condition holds, for up to 20 seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs queued main-looper work first, so a condition the app changes on the main
            // thread can become true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The short sleep lets background threads, such as network calls, make progress
            // between checks.
            Thread.sleep(20);
        }
    }

    /**
     * Collects the service's broadcasts.
     */
    public static List<Intent> broadcasts(Context context) {
        // Copy-on-write, so lastState can iterate while the receiver adds without a
        // ConcurrentModificationException.
        final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(context.getString(R.string.action_name)));
        return broadcasts;
    }

    /**
     * The last state broadcast with this state, once it has come.
     */
    public static Intent awaitState(final List<Intent> broadcasts, final int state) throws InterruptedException {
        waitFor(() -> lastState(broadcasts, state) != null);
        // Scanned again after waiting so the newest match is returned, even if more arrived.
        return lastState(broadcasts, state);
    }

    public static Intent lastState(List<Intent> broadcasts, int state) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // KEY_STATE defaults to -1, so a state broadcast without a state never matches state
            // 0; the loop keeps the last match, not the first.
            if (intent.getIntExtra(CharonVpnService.KEY_TYPE, 0) == 1
                    && intent.getIntExtra(CharonVpnService.KEY_STATE, -1) == state) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Allows the VPN in the system dialog that connect opened, as a person does.
     */
    public static void allowVpn(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent;
        do {
            // Skips other activities started for a result until the one with request code 1, the
            // code MainActivity uses for its permission request.
            consent = shadowOf(activity).getNextStartedActivityForResult();
        } while (consent.requestCode != 1);
        // Feeds RESULT_OK back to the activity, which then sends the connect command to the
        // service.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
    }

    /**
     * Hands the commands the app sent to its VPN service over to the one service instance.
     */
    public static void runStartedServices(ServiceController<CharonVpnService> service) {
        Intent intent;
        // Drains the whole queue; intents for other components are taken off and dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(CharonVpnService.class.getName())) {
                // withIntent hands each command to the same instance, so service state carries
                // over between commands as it would in a running service.
                service.withIntent(intent).startCommand(0, 0);
            }
        }
    }
}
