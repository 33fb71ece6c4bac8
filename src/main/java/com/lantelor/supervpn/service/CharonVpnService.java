/*
 * Runs a VPN session that is driven by commands in start intents. An acquire fetches a profile
 * from a server through VpnApi and downloads its certificate. A connect job then starts the native
 * charon code, which sets up the tunnel through BuilderAdapter and reports back through
 * updateStatus. The acquire, connect, extend and disconnect jobs are posted to one background
 * HandlerThread, so they run one at a time in the order they were posted. Every state change is
 * broadcast to this app's own package, and ServiceConfig keeps a preferred gateway after a connect
 * and an excluded gateway after an error. A timestamp token, renewed on each acquire and
 * disconnect, decides whether a delayed automatic disconnect still applies.
 */
package com.lantelor.supervpn.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.lantelor.supervpn.download.DeviceInfo;
import com.lantelor.supervpn.exception.ErrorDetailException;
import com.lantelor.supervpn.exception.HttpStatusException;
import com.lantelor.supervpn.exception.NetworkException;
import com.lantelor.supervpn.exception.ParseException;
import com.lantelor.supervpn.exception.ServerException;
import com.lantelor.supervpn.model.VpnProfile;
import com.lantelor.supervpn.view.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import zentevio.free.fast.vpn.proxy.R;

public class CharonVpnService extends VpnService {
    private static final String TAG = CharonVpnService.class.getSimpleName();
    /**
     * These keys name extras in both directions. Command intents carry KEY_COMMAND and
     * KEY_LOCATION, and the outgoing broadcasts carry the rest.
     */
    public static final String KEY_COMMAND = "command";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_TYPE = "type";
    public static final String KEY_STATE = "state";
    public static final String KEY_ERROR = "error";
    public static final String KEY_PROFILE = "profile";
    public static final String KEY_IS_QUERY = "isQuery";
    public static final String KEY_MISC_ACTION = "misc_action";
    public static final String KEY_MSG = "msg";
    public static final String KEY_UPGRADE_URL = "upgradeUrl";
    public static final String KEY_MIGRATE_ACTION = "migrateAction";
    public static final String KEY_MIGRATE_MESSAGE = "migrateMessage";
    public static final String KEY_APK = "apk";

    /**
     * Values for KEY_MISC_ACTION, sent only in type 2 broadcasts from sendMisc.
     */
    public static final int MISC_ACTION_UPGRADE_REQUIRE = 1;
    public static final int MISC_ACTION_NOTIFY = 2;
    public static final int MISC_ACTION_PAYMENT_SERVICE_REQUIRE = 102;
    
    /**
     * Service-level states sent under KEY_STATE. They are separate from the native status codes
     * further down, which updateStatus maps onto these.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACQUIRING = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_DISCONNECTING = 4;
    public static final int STATE_DISCONNECT_WAITING = 5;
    public static final int STATE_ERROR = 6;
    public static final int STATE_EXTENDING = 7;
    public static final int STATE_EXTENDING_ERROR = 8;
    public static final int STATE_AD_REQUIRE = 9;
    public static final int STATE_AD_SHOWED = 10;

    /**
     * Passed as the first argument of initiate for every connection.
     */
    private static final String VPN_TYPE = "ikev2-eap";
    public static final String LOG_FILE = "charon.log";
    /**
     * Held while VpnConnectJob reads the log and initializes charon.
     */
    private final Object locker = new Object();

    /**
     * The two plain Handlers are created in onCreate and bind to the looper of that thread.
     * vpnHandler runs on handlerThread.
     */
    private Handler delayHandler, uiHandler;
    private Handler vpnHandler;
    private HandlerThread handlerThread;

    private TelephonyManager tm;
    private ServiceConfig config;
    private VpnApi vpnApi;
    private int vpnState;
    private String mLogFile;
    private int vpnErrorState;
    private String apkDownload;
    /**
     * Types for showNotification. Any value other than DISCONNECTED or WARNING shows the connected
     * text.
     */
    private static final int NOTIFY_CONNECTED = 2;
    private static final int NOTIFY_DISCONNECTED = 1;
    private static final int NOTIFY_WARNING = 3;
    /**
     * Set only after initializeCharon succeeds and initiate returns. deinitVpn checks and clears
     * it, so deinitializeCharon runs once per successful init.
     */
    private boolean charonInited = false;

    /**
     * Status codes received by updateStatus.
     */
    static final int STATE_CHILD_SA_UP = 1;
    static final int STATE_CHILD_SA_DOWN = 2;
    static final int STATE_AUTH_ERROR = 3;
    static final int STATE_PEER_AUTH_ERROR = 4;
    static final int STATE_LOOKUP_ERROR = 5;
    static final int STATE_UNREACHABLE_ERROR = 6;
    static final int STATE_GENERIC_ERROR = 7;

    private VpnProfile currentProfile;
    /**
     * Millisecond timestamp from refreshToken. A delayed disconnect acts only if this value has
     * not changed since the disconnect was scheduled.
     */
    private long currentVpnToken;
    private String broadcastAction;
    /**
     * Boxed from the command intent, defaulting to 0. VpnAcquireJob reads it later on the
     * background thread.
     */
    private Integer location;

    /**
     * All notifications share this id, so a connect, disconnect or warning notice replaces the
     * previous one.
     */
    private static final int NOTIFICATION_ID = 1001;

    static {
        // These run once, when the class is first initialized and before the native methods below
        // can be called. A missing library throws UnsatisfiedLinkError.
        System.loadLibrary("crypto");
        System.loadLibrary("strongswan");
        System.loadLibrary("hydra");
        System.loadLibrary("charon");
        System.loadLibrary("ipsec");
        System.loadLibrary("androidbridge");
    }

    /**
     * Command 1 acquires, 3 stops, 4 re-broadcasts the current state as a query reply, and 6
     * extends. A null intent or any other command does nothing. START_NOT_STICKY keeps the system
     * from restarting the service just to deliver a null intent.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int cmd = intent.getIntExtra(KEY_COMMAND, 0);
            if (cmd == 1) {
                // Stored before the acquire is queued, because the job reads the field only when
                // it runs.
                location = intent.getIntExtra(KEY_LOCATION, 0);
                acquireConnection();
            } else if (cmd == 3) {
                stopCurrentConnection();
            } else if (cmd == 4) {
                // Replies with isQuery set to true so receivers can tell this apart from a real
                // state change.
                sendState(vpnState, vpnErrorState, currentProfile, true);
            } else if(cmd == 6){
                startExtending();
            }
        }
        return START_NOT_STICKY;
    }

    public void onCreate() {
        // The log file path inside the app's files directory is handed to initializeCharon.
        File file = new File(getFilesDir().getAbsolutePath()
                + File.separator + LOG_FILE);
        mLogFile = file.getAbsolutePath();
        uiHandler = new Handler();
        delayHandler = new Handler();
        handlerThread = new HandlerThread("supervpn");
        // The thread must be started before getLooper can return a looper for vpnHandler.
        handlerThread.start();
        vpnHandler = new Handler(handlerThread.getLooper());
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        config = ServiceConfig.get(this);
        vpnApi = new VpnApi(this);
        // Every broadcast from sendState and sendMisc uses this action and is limited to this
        // package.
        broadcastAction = getString(R.string.action_name);
    }

    /**
     * Called when the system revokes VPN permission. It takes the same path as command 3.
     */
    public void onRevoke() {
        stopCurrentConnection();
    }

    public void onDestroy() {
        // Only the background thread is stopped. Jobs still queued on vpnHandler do not run after
        // this.
        handlerThread.quit();
    }

    /**
     * refresh the current token
     * @return The refreshed token.
     */
    synchronized private long refreshToken(){
        // Example: an acquire at time 1000 sets the token to 1000, and CHILD_SA_UP captures 1000.
        // A stop at 5000 sets it to 5000, so the delayed job sees 1000 ≠ 5000 and does nothing.
        currentVpnToken = Calendar.getInstance().getTimeInMillis();
        return currentVpnToken;
    }

    /**
     * verify if the token is same as the current one
     */
    synchronized private boolean isSameToken(long token){
        // Synchronized on the service like refreshToken, so the compare never sees a half-written
        // long.
        return currentVpnToken==token;
    }

    /**
     * Type 1 broadcast. The profile can be null, for example before the first acquire.
     */
    private void sendState(int state, int error, VpnProfile profile, boolean isQuery) {
        Intent intent = new Intent(broadcastAction);
        intent.putExtra(KEY_TYPE, 1);
        intent.putExtra(KEY_STATE, state);
        intent.putExtra(KEY_ERROR, error);
        intent.putExtra(KEY_PROFILE, profile);
        intent.putExtra(KEY_IS_QUERY, isQuery);
        // apkDownload is assigned only in the ServerException branch of VpnAcquireJob. After that
        // it rides along on every later state broadcast.
        intent.putExtra(KEY_APK, apkDownload);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Type 2 broadcast carrying the current profile, with no upgrade or migrate extras.
     */
    private void sendMisc(int action, String msg) {
        Intent intent = new Intent(broadcastAction);
        intent.putExtra(KEY_TYPE, 2);
        intent.putExtra(KEY_MISC_ACTION, action);
        intent.putExtra(KEY_MSG, msg);
        intent.putExtra(KEY_PROFILE, currentProfile);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Type 2 broadcast that also carries the upgrade URL and the migrate details from an
     * ErrorDetailException.
     */
    private void sendMisc(int action, String msg, String upgradeUrl, String migrateAction, String migrateMessage) {
        Intent intent = new Intent(broadcastAction);
        intent.putExtra(KEY_TYPE, 2);
        intent.putExtra(KEY_MISC_ACTION, action);
        intent.putExtra(KEY_MSG, msg);
        intent.putExtra(KEY_UPGRADE_URL, upgradeUrl);
        intent.putExtra(KEY_MIGRATE_ACTION, migrateAction);
        intent.putExtra(KEY_MIGRATE_MESSAGE, migrateMessage);
        intent.putExtra(KEY_PROFILE, currentProfile);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * DISCONNECTING is broadcast at once on the calling thread. The teardown waits behind any job
     * already queued on vpnHandler.
     */
    private void stopCurrentConnection() {
        setVpnState(STATE_DISCONNECTING, 0);
        vpnHandler.post(new VpnDisconnectJob());
    }

    private void acquireConnection() {
        setVpnState(STATE_ACQUIRING, 0);
        // Clears any earlier connected or warning notice before a new session starts.
        hideNotification();
        vpnHandler.post(new VpnAcquireJob());
    }

    private void startConnection() {
        setVpnState(STATE_CONNECTING, 0);
        vpnHandler.post(new VpnConnectJob());
    }

    private void startExtending() {
        setVpnState(STATE_EXTENDING, 0);
        vpnHandler.post(new VpnExtendJob());
    }

    /**
     * Synchronized on the service. CONNECTED records the current server as preferred. ERROR clears
     * the preference and, unless the error code is 1, excludes the server and logs the error.
     * Example: setVpnState(STATE_ERROR, 4) with server "s" clears the preferred gateway, excludes
     * "s", logs ("s", 4) and broadcasts state 6 with error 4.
     */
    synchronized private void setVpnState(int state, int error) {
        vpnState = state;
        if (vpnState == STATE_CONNECTED) {
            if (currentProfile != null) {
                config.setPreferGateway(currentProfile.getServer());
            }
        } else if (vpnState == STATE_ERROR) {
            config.setPreferGateway(null);
            if (error != 1) {
                // save log
                VpnProfile profile = currentProfile;
                if (profile != null) {
                    config.setExcludeGateway(profile.getServer());
                    vpnApi.logError(getApplicationContext(), profile.getServer(), error);
                }
            }
        }
        // Broadcast even when the state value is unchanged.
        sendState(state, error, currentProfile, false);
    }

    /**
     * The argument is used as the intent action, and the target package is fixed. This returns
     * true only when startService resolves a component. An empty string or any thrown exception
     * gives false.
     */
    private boolean startPaymentService(String packageName) {
        if (packageName.length() > 0) {
            Intent intent = new Intent(packageName);
            intent.setPackage("zentevio.free.fast.vpn.proxypayment");
            try {
                ComponentName cn = startService(intent);
                if (cn != null) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Shows the profile's info text as a long toast only when it is non-empty.
     */
    private void showProfileInfo(VpnProfile profile) {
        if (profile != null) {
            CharSequence info = profile.getInfo();
            if (info != null && info.length() > 0) {
                Toast.makeText(this, info, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void clearWarningDelay() {
        delayHandler.removeCallbacksAndMessages(null);
    }

    /**
     * getRenewTime is used as a delay in milliseconds from now. Example: 60000 shows the warning
     * after 60 s if the service is still connected. A value of 0 or less only cancels the pending
     * warning.
     */
    private void postWarningDelay(VpnProfile profile) {
        if (profile != null) {
            long warning = profile.getRenewTime();
            delayHandler.removeCallbacksAndMessages(null);
            if (warning > 0)
                delayHandler.postDelayed(new WarningNotifyJob(), warning);
        }
    }

    /**
     * Synchronized with setVpnState on the service. Returns whether a teardown actually ran.
     */
    synchronized private boolean deinitVpn() {
        if (this.charonInited) {
            deinitializeCharon();
            this.charonInited = false;
            return true;
        }
        return false;
    }

    /**
     * The state is checked when the job fires, so a disconnect or error before then suppresses the
     * warning.
     */
    class WarningNotifyJob implements Runnable {
        @Override
        public void run() {
            if (vpnState == STATE_CONNECTED) {
                showNotification(NOTIFY_WARNING);
            }
        }
    }


    /**
     * Every notification type uses the same icon, is not auto-cancelled, and opens MainActivity
     * when tapped.
     */
    private void showNotification(int notifyType) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        if (NOTIFY_DISCONNECTED == notifyType) {
            builder.setSmallIcon(R.drawable.icon);
            builder.setContentTitle(getResources().getString(R.string.notify_disconnected));
            builder.setContentText(getResources().getString(R.string.notify_disconnect_info));
        } else if (NOTIFY_WARNING == notifyType) {
            builder.setSmallIcon(R.drawable.icon);
            builder.setContentTitle(getResources().getString(R.string.notify_extend));
            builder.setContentText(getResources().getString(R.string.notify_extend_info));
        } else {
            builder.setSmallIcon(R.drawable.icon);
            builder.setContentTitle(getResources().getString(R.string.notify_connect));
            builder.setContentText(getResources().getString(R.string.notify_connect_info));
        }
        builder.setAutoCancel(false);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void hideNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Turns a native status code into a service state. For error codes, the second argument of
     * setVpnState is the error number that gets broadcast and logged.
     */
    public void updateStatus(int status) {
        VpnProfile profile = currentProfile;
        switch (status) {
            case STATE_CHILD_SA_UP:
                // The token is read before the state changes, so the delayed disconnect belongs to
                // this connection only. Any later disconnect or acquire calls refreshToken, which
                // turns this pending job into a no-op.
                long token = currentVpnToken;
                if (profile != null) {
                    long remainingTime = profile.getRemainingTime();
                    //valid profile
                    if (remainingTime > 0) {
                        // The delayed stop runs on uiHandler after remainingTime milliseconds.
                        // Example: 3600000 stops the tunnel an hour after CHILD_SA_UP unless the
                        // token has changed. A value of 0 or less schedules nothing.
                        uiHandler.postDelayed(new VpnDisconnectDelayJob(token), remainingTime);
                    }
                }
                setVpnState(STATE_CONNECTED, 0);
                // The warning timer starts after CONNECTED is set, because WarningNotifyJob shows
                // its notice only in that state.
                postWarningDelay(profile);
                showNotification(NOTIFY_CONNECTED);
                break;
            case STATE_CHILD_SA_DOWN:
                // The tunnel went down without an error, so the service goes IDLE, drops the
                // pending warning and shows the disconnected notice.
                setVpnState(STATE_IDLE, 0);
                clearWarningDelay();
                showNotification(NOTIFY_DISCONNECTED);
                break;
            case STATE_AUTH_ERROR:
                // VpnDisconnectJob sets disconnecting before tearing down. An auth failure on such a
                // profile is therefore reported as IDLE and does not exclude the server.
                if (profile != null && profile.disconnecting) {
                    setVpnState(STATE_IDLE, 0);
                    break;
                }
                setVpnState(STATE_ERROR, 5);
                break;
            case STATE_PEER_AUTH_ERROR:
                setVpnState(STATE_ERROR, 2);
                break;
            case STATE_LOOKUP_ERROR:
                setVpnState(STATE_ERROR, 3);
                break;
            case STATE_UNREACHABLE_ERROR:
                setVpnState(STATE_ERROR, 4);
                break;
            case STATE_GENERIC_ERROR:
                setVpnState(STATE_ERROR, 11);
                break;
            // Any code not listed is treated like STATE_GENERIC_ERROR.
            default:
                setVpnState(STATE_ERROR, 11);
        }
    }

    /**
     * Looks up the certificate stream under the key server + "_" + cert and parses it as X.509.
     * Example: server "gw" and cert 17 give "gw_17". Returns a one-element array of DER bytes, or
     * null on any failure.
     */
    private byte[][] getTrustedCertificates(String server, long cert) {
        ArrayList<byte[]> certs = new ArrayList<byte[]>();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream in = vpnApi.getCertInput(server + "_" + cert);
            Certificate certificate = cf.generateCertificate(in);
            in.close();
            certs.add(certificate.getEncoded());
            byte[][] trust = new byte[certs.size()][];
            certs.toArray(trust);
            return trust;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private byte[][] getUserCertificate() {
        ArrayList<byte[]> certs = new ArrayList<byte[]>();
        String alias = null;
        X509Certificate[] chain = new X509Certificate[0];
        try {
            // The alias is null here, so the chain comes from whatever KeyChain returns for it.
            // Interrupts and KeyChain errors leave the empty array, and the method then returns
            // null.
            chain = KeyChain.getCertificateChain(getApplicationContext(), alias);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (KeyChainException e) {
            e.printStackTrace();
        }
        if (chain == null || chain.length == 0) {
            return null;
        }

        // A certificate that fails to encode is skipped, so the result can be shorter than the
        // chain.
        for (X509Certificate x : chain) {
            try {
                certs.add(x.getEncoded());
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
        }

        byte[][] bytes = new byte[certs.size()][];
        certs.toArray(bytes);
        return bytes;
    }

    /**
     * Returns null when KeyChain fails or is interrupted.
     */
    private PrivateKey getUserKey() {
        String alias = null;
        PrivateKey key = null;
        try {
            key = KeyChain.getPrivateKey(getApplicationContext(), alias);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (KeyChainException e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Wraps VpnService.Builder for the native side. Addresses, routes and MTU are also recorded in
     * a BuilderCache so establishNoDns can rebuild the tunnel later. DNS servers and search
     * domains are not recorded. Every method is synchronized on the adapter, and each add or set
     * returns false when Builder rejects the value with IllegalArgumentException.
     */
    public class BuilderAdapter {
        private BuilderCache mEstablishedCache;
        private BuilderCache mCache;
        private Builder mBuilder;
        private final String mName;

        public BuilderAdapter(String name) {
            mName = name;
            mBuilder = createBuilder(name);
            mCache = new BuilderCache();
        }

        private Builder createBuilder(String name) {
            Builder builder = new Builder();
            // Configures each Builder with the adapter's session name and a configure intent that
            // opens MainActivity.
            builder.setSession(mName);
            PendingIntent intent = PendingIntent.getActivity(CharonVpnService.this, 0,
                    new Intent(CharonVpnService.this, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setConfigureIntent(intent);
            return builder;
        }

        synchronized public boolean addAddress(String address, int prefix) {
            try {
                mBuilder.addAddress(address, prefix);
                // Recorded only after Builder accepts the value, so the cache never holds a
                // rejected entry.
                mCache.addAddress(address, prefix);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        synchronized public boolean addDnsServer(String address) {
            try {
                mBuilder.addDnsServer(address);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        synchronized public boolean addRoute(String address, int prefix) {
            try {
                mBuilder.addRoute(address, prefix);
                mCache.addRoute(address, prefix);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        synchronized public boolean addSearchDomain(String domain) {
            try {
                mBuilder.addSearchDomain(domain);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        synchronized public boolean setMtu(int mtu) {
            try {
                mBuilder.setMtu(mtu);
                mCache.setMtu(mtu);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        /**
         * Returns the raw tunnel descriptor, and detachFd hands its ownership to the caller.
         * Returns -1 if establish throws or returns null; the current Builder and cache are then
         * kept.
         */
        synchronized public int establish() {
            ParcelFileDescriptor pfd;
            try {
                pfd = mBuilder.establish();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            if (pfd == null) {
                return -1;
            }
            // After a successful establish, a fresh Builder and an empty cache are in place for
            // the next configuration. The cache just used becomes the established one.
            mBuilder = createBuilder(mName);
            mEstablishedCache = mCache;
            mCache = new BuilderCache();
            return pfd.detachFd();
        }

        /**
         * Replays the last established addresses, routes and MTU into a new Builder, without DNS
         * servers or search domains. Returns -1 if nothing has been established yet or the Builder
         * fails. mBuilder and the caches are left unchanged.
         */
        synchronized public int establishNoDns() {
            if (mEstablishedCache == null)
                return -1;

            ParcelFileDescriptor pfd;
            try {
                Builder builder = createBuilder(mName);
                mEstablishedCache.applyData(builder);
                pfd = builder.establish();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            if (pfd == null) {
                return -1;
            }

            return pfd.detachFd();
        }
    }

    public class BuilderCache {
        private final List<PrefixedAddress> mAddresses;
        private final List<PrefixedAddress> mRoutes;
        private int mMtu;

        public BuilderCache() {
            mAddresses = new ArrayList<PrefixedAddress>();
            mRoutes = new ArrayList<PrefixedAddress>();
        }

        public void addAddress(String address, int prefix) {
            mAddresses.add(new PrefixedAddress(address, prefix));
        }

        public void addRoute(String address, int prefix) {
            mRoutes.add(new PrefixedAddress(address, prefix));
        }

        public void setMtu(int mtu) {
            mMtu = mtu;
        }

        /**
         * Applies addresses, then routes, then the MTU. mMtu is 0 until setMtu has been called.
         */
        public void applyData(Builder builder) {
            for (PrefixedAddress address : mAddresses) {
                builder.addAddress(address.mAddress, address.mPrefix);
            }
            for (PrefixedAddress address : mRoutes) {
                builder.addRoute(address.mAddress, address.mPrefix);
            }
            builder.setMtu(mMtu);
        }

        private class PrefixedAddress {
            public String mAddress;
            public int mPrefix;

            public PrefixedAddress(String address, int prefix) {
                mAddress = address;
                mPrefix = prefix;
            }
        }
    }

    /**
     * Runs on vpnHandler. Errors during teardown are swallowed, so the state always ends IDLE. The
     * new token then voids any pending timed disconnect.
     */
    private class VpnDisconnectJob implements Runnable {
        @Override
        public void run() {
            // The profile is marked disconnecting before deinit, so an auth error raised during
            // teardown maps to IDLE rather than ERROR.
            if (currentProfile != null) {
                currentProfile.disconnecting = true;
            }
            try {
                deinitVpn();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setVpnState(STATE_IDLE, 0);
            refreshToken();
        }
    }

    /**
     * Posted on uiHandler by updateStatus. When it fires, it only queues a normal disconnect, and
     * only if the token is unchanged.
     */
    private class VpnDisconnectDelayJob implements Runnable {
        private long token;

        private VpnDisconnectDelayJob(long token){
            this.token = token;
        }

        @Override
        public void run() {
            if (isSameToken(token)) {
                stopCurrentConnection();
            }
        }
    }

    /**
     * Runs on vpnHandler. A successful acquire queues VpnConnectJob, while every failure ends in
     * STATE_ERROR with an error number that depends on the exception type.
     */
    private class VpnAcquireJob implements Runnable {
        @Override
        public void run() {
            // Any running charon session is torn down, and its timed disconnect dropped by a new
            // token, before a new profile is fetched.
            deinitVpn();
            refreshToken();
            //fetch vpn service from server
            try {
                // Sends the IMEI, a natively built secret from the telephony manager and Android
                // id, the location from the command, the config, the SIM country and the app
                // version.
                VpnProfile profile = vpnApi.acquireVpnProfile(DeviceInfo.getImei(CharonVpnService.this, tm),
                        buildSecret(tm, DeviceInfo.getAndroidId(CharonVpnService.this)), location, config,
                        DeviceInfo.getSimCountry(tm), DeviceInfo.getAppVersion(CharonVpnService.this));
                showProfileInfo(profile);
                // The profile is stored before the checks below, so their error broadcasts and
                // logs already refer to it.
                currentProfile = profile;
                sendMisc(MISC_ACTION_NOTIFY, "");
                // A non-empty getPaymentService value is used as the intent action for the payment
                // service. If no such service can be started, the acquire stops with error 7 and a
                // payment-required broadcast.
                if (profile.getPaymentService().length() > 0 && !startPaymentService(profile.getPaymentService())) {
                    setVpnState(STATE_ERROR, 7);
                    sendMisc(MISC_ACTION_PAYMENT_SERVICE_REQUIRE, "");
                    return;
                }
                try {
                    // The certificate is stored under the server and certTime values, and the same
                    // certTime is later passed to initiate as certNumber. A download failure ends
                    // the acquire with error 12 and no connect.
                    vpnApi.writeCert(profile.getServer(), profile.getCert(), profile.getCertTime());
                } catch (HttpStatusException e) {
                    e.printStackTrace();
                    setVpnState(STATE_ERROR, 12);
                    return;
                }
                // Sets CONNECTING and queues the connect job behind this one on the same thread.
                startConnection();
            } catch (HttpStatusException e) {
                e.printStackTrace();
                setVpnState(STATE_ERROR, 6);
            } catch (ParseException e) {
                e.printStackTrace();
                setVpnState(STATE_ERROR, 6);
            } catch (ErrorDetailException e) {
                setVpnState(STATE_ERROR, 7);
                // The exception's message, upgrade URL, migrate action and migrate message travel in
                // the msg, upgradeUrl, migrateAction and migrateMessage extras, in that order.
                sendMisc(MISC_ACTION_UPGRADE_REQUIRE, e.getMessage(), e.getUpgradeUrl(), e.getMigrateAction(), e.getMigrateMessage());
            } catch (NetworkException e) {
                // Network failures map to error 9 and server failures to error 10.
                setVpnState(STATE_ERROR, 9);
            } catch (ServerException e) {
                // Stored before setVpnState so the error broadcast carries the apk value.
                apkDownload = e.getApk();
                setVpnState(STATE_ERROR, 10);
            }
        }
    }

    /**
     * Runs on vpnHandler. On success it hides the notice, restarts the warning timer and sets
     * CONNECTED, which records the server as preferred again. A null profile or any other
     * exception gives STATE_EXTENDING_ERROR.
     */
    private class VpnExtendJob implements Runnable {
        @Override
        public void run() {
            String secret = buildSecret(tm, DeviceInfo.getAndroidId(CharonVpnService.this));
            try {
                VpnProfile profile = currentProfile;
                if (profile != null) {
                    vpnApi.extend(profile, secret, config);
                    hideNotification();
                    postWarningDelay(profile);
                    setVpnState(STATE_CONNECTED, 0);
                } else {
                    setVpnState(STATE_EXTENDING_ERROR, 0);
                }
            } catch (ErrorDetailException e) {
                // Only the upgrade broadcast is sent here, so the state stays EXTENDING.
                sendMisc(MISC_ACTION_UPGRADE_REQUIRE, e.getMessage(), e.getUpgradeUrl(), e.getMigrateAction(), e.getMigrateMessage());
            } catch (Exception e) {
                setVpnState(STATE_EXTENDING_ERROR, 0);
            }
        }
    }

    /**
     * Runs on vpnHandler. Any earlier charon session is torn down before a new adapter is built. A
     * missing profile maps to error 6, and a failed init maps to IDLE with error 11.
     */
    private class VpnConnectJob implements Runnable {
        @Override
        public void run() {
            deinitVpn();
            VpnProfile profile = currentProfile;
            if (profile == null) {
                setVpnState(STATE_ERROR, 6);
                return;
            }
            BuilderAdapter builderAdapter = new BuilderAdapter("supervpn");
            synchronized (locker) {
                File logFile = new File(getFilesDir().getAbsolutePath() + File.separator + LOG_FILE);
                StringBuilder text = new StringBuilder();
                String line;
                try {
                    // The existing log is read only to write it to logcat. A missing or unreadable
                    // file leaves the text empty.
                    BufferedReader br = new BufferedReader(new FileReader(logFile));
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                        text.append('\n');
                    }
                    br.close();
                } catch (IOException e) {

                }
                Log.i(TAG, "run: text of file " + text);
                // The adapter is handed to the native side together with the log path. The last
                // argument, byLocalHost, is false.
                boolean initialized = initializeCharon(builderAdapter, mLogFile, false);
                Log.i(TAG, "run: "+initialized);
                if (initialized) {
                    // certNumber is the same getCertTime value that writeCert used when it stored
                    // the certificate.
                    initiate(VPN_TYPE, profile.getServer(), profile.getUsername(), profile.getPassword(), profile.getTypeId(), profile.getCertTime());
                    charonInited = true;
                } else {
                    setVpnState(STATE_IDLE, 11);
                }
            }
        }
    }

    public native void initiate(String type, String gateway, String username, String password, int typeId, long certNumber);

    public native void deinitializeCharon();
    // return the true if initialized is ok
    public native boolean initializeCharon(BuilderAdapter builder, String logfile, boolean byLocalHost);
    /**
     * Computed natively from the telephony manager and the Android id. The result is sent as the
     * secret in both acquire and extend.
     */
    public native String buildSecret(TelephonyManager tm, String androidId);

}
