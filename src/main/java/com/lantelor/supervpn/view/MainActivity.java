/*
 * Main screen controller. onCreate builds the location spinner and buttons, registers the receiver
 * for the service's broadcasts, sends the server requests and starts the ads. Every button press
 * and every resume becomes a start-service intent that carries a numeric command and the selected
 * location. The service answers by broadcast. A state broadcast updates the status line and may
 * start an apk download or show a full-screen ad, while other broadcasts can start an upgrade or a
 * payment download. The receiver is registered in onCreate and removed in onDestroy, so it lives
 * exactly as long as the activity.
 */
package com.lantelor.supervpn.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lantelor.server.ApiHandler;
import com.lantelor.server.model.Update;
import com.lantelor.supervpn.AdLoader;
import com.lantelor.supervpn.INativeAd;
import com.lantelor.supervpn.NativeHelper;
import com.lantelor.supervpn.SuperFullAdLoader;
import com.lantelor.supervpn.model.HistoryUtils;
import com.lantelor.supervpn.service.CharonVpnService;
import com.lantelor.supervpn.service.Config;

import zentevio.free.fast.vpn.proxy.BuildConfig;
import zentevio.free.fast.vpn.proxy.R;

/**
 * The start screen: picks the location, sends the VPN service its commands and shows the state it
 * broadcasts.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request code for the VPN permission dialog; onActivityResult acts only on this code.
     */
    private static final int REQUEST_VPN = 1;

    private Config config;
    private TextView statusText;
    private SuperFullAdLoader fullAdLoader;
    private AdLoader adLoader;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Type 1 marks a state broadcast; anything else is read as a misc action, and a
            // missing or unknown action does nothing.
            if (intent.getIntExtra(CharonVpnService.KEY_TYPE, 0) == 1) {
                onState(intent);
                return;
            }
            int action = intent.getIntExtra(CharonVpnService.KEY_MISC_ACTION, 0);
            if (action == CharonVpnService.MISC_ACTION_UPGRADE_REQUIRE) {
                new ApkDownloader(MainActivity.this, intent.getStringExtra(CharonVpnService.KEY_UPGRADE_URL)).start();
            } else if (action == CharonVpnService.MISC_ACTION_PAYMENT_SERVICE_REQUIRE) {
                // Once the payment download lets the user go on, connect runs again, repeating the
                // permission check.
                new PaymentDownloader(MainActivity.this, config, new PaymentDownloader.PurchaseCallback() {
                    @Override
                    public void onContinue() {
                        connect();
                    }
                }).startDownload(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        config = Config.get(this);
        statusText = findViewById(R.id.status);

        Spinner location = findViewById(R.id.location);
        location.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, config.getLocationNames()));
        // Restores the saved index; the listener below stores each new pick, so config always
        // holds the current position.
        location.setSelection(config.getLocation());
        location.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                config.setLocation(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect();
            }
        });
        // Disconnect and extend send commands 3 and 6 straight away; only connect goes through the
        // permission step.
        findViewById(R.id.disconnect).setOnClickListener(new CommandListener(3));
        findViewById(R.id.extend).setOnClickListener(new CommandListener(6));
        registerReceiver(stateReceiver, new IntentFilter(getString(R.string.action_name)));

        // need_send_node_1 defaults to true, so sendNode runs on every launch until false is
        // stored under that key.
        if (getSharedPreferences("mainconfig", MODE_PRIVATE).getBoolean("need_send_node_1", true)) {
            ApiHandler.getInstance().sendNode();
        }
        ApiHandler.getInstance().checkOptions();
        Update update = HistoryUtils.getUpdate();
        // Opens the update screen only when the stored entry names a higher version code than this
        // build; with no stored entry getUpdate gives null and nothing opens.
        if (update != null && update.getAppVersion() > BuildConfig.VERSION_CODE) {
            startActivity(new Intent(this, UpdateActivity.class));
        }

        NativeHelper nativeHelper = new NativeHelper(this, findViewById(R.id.ad_container));
        nativeHelper.setAdmob1(BuildConfig.NATIVE_1, INativeAd.SIZE_300);
        nativeHelper.setAdmob2(BuildConfig.NATIVE_2, INativeAd.SIZE_300);
        nativeHelper.load();
        fullAdLoader = new SuperFullAdLoader(this, BuildConfig.AdvsBase, BuildConfig.FULL_1, BuildConfig.FULL_2);
        fullAdLoader.load();
        adLoader = new AdLoader(findViewById(R.id.custom_ad), BuildConfig.AdvsBase, BuildConfig.NATIVE_3);
        adLoader.loadAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the foreground, not just after creation.
        sendCommand(4);
    }

    @Override
    protected void onDestroy() {
        // Paired with registerReceiver in onCreate; without it the receiver would leak along with
        // the activity.
        unregisterReceiver(stateReceiver);
        adLoader.destroyAd();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the dialog's result and the direct call from connect end here; a refused dialog
        // sends nothing.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) {
            sendCommand(1);
        }
    }

    /**
     * Asks for the VPN permission first; the connect command goes once it is given.
     */
    private void connect() {
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, REQUEST_VPN);
        } else {
            // prepare returns null when the permission is already held, so the result path runs at
            // once, without a dialog.
            onActivityResult(REQUEST_VPN, RESULT_OK, null);
        }
    }

    private void sendCommand(int command) {
        Intent intent = new Intent(this, CharonVpnService.class);
        intent.putExtra(CharonVpnService.KEY_COMMAND, command);
        // Every command carries the current location index, not just connect.
        intent.putExtra(CharonVpnService.KEY_LOCATION, config.getLocation());
        startService(intent);
    }

    private void onState(Intent intent) {
        int state = intent.getIntExtra(CharonVpnService.KEY_STATE, 0);
        int error = intent.getIntExtra(CharonVpnService.KEY_ERROR, 0);
        boolean isQuery = intent.getBooleanExtra(CharonVpnService.KEY_IS_QUERY, false);
        // The state number indexes R.array.states, so it must stay within that array; a non-zero
        // error is appended, e.g. state text T with error 5 shows "T (5)".
        String text = getResources().getStringArray(R.array.states)[state];
        statusText.setText(error == 0 ? text : text + " (" + error + ")");
        // Query replies only refresh the text; the apk download and the full-screen ad happen only
        // for broadcasts without the query flag.
        if (isQuery) {
            return;
        }
        String apk = intent.getStringExtra(CharonVpnService.KEY_APK);
        // An error state with a non-empty apk name starts that download; a connected state shows
        // the full-screen ad loaded in onCreate.
        if (state == CharonVpnService.STATE_ERROR && apk != null && apk.length() > 0) {
            new ApkDownloader(this, apk).start();
        } else if (state == CharonVpnService.STATE_CONNECTED) {
            fullAdLoader.show();
        }
    }

    private class CommandListener implements View.OnClickListener {
        private final int command;

        CommandListener(int command) {
            this.command = command;
        }

        @Override
        public void onClick(View v) {
            sendCommand(command);
        }
    }
}
