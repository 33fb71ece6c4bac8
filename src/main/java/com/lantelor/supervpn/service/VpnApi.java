/*
 * Talks to the service's HTTP endpoints through ApiClient, trying each address from
 * ServiceConfig.getVpnGateways in turn until one answers. acquireVpnProfile sends a request and
 * parseAcquireJson turns the JSON reply into a VpnProfile. It also stores the reply's gateway list
 * back into ServiceConfig and lets speedTest pick the server by pinging; extend renews an
 * account's expiry the same way. Reply status codes map to exceptions: 0 is success, -5 gives
 * NetworkException, -2 ErrorDetailException, -6 ServerException on acquire, and anything else
 * ParseException. Certificates are kept as files in cert2 under the app's files directory, and
 * logError reports failures on a background thread.
 */
package com.lantelor.supervpn.service;

import android.content.Context;

import com.lantelor.supervpn.download.ApiClient;
import com.lantelor.supervpn.download.DeviceInfo;
import com.lantelor.supervpn.download.JsonUtils;
import com.lantelor.supervpn.exception.ErrorDetailException;
import com.lantelor.supervpn.exception.NetworkException;
import com.lantelor.supervpn.exception.ParseException;
import com.lantelor.supervpn.exception.ServerException;
import com.lantelor.supervpn.model.TimedRecord;
import com.lantelor.supervpn.model.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnApi {
    /**
     * Used for the files directory in writeCert and getCertInput.
     */
    private Context context;

    public VpnApi(Context context) {
        this.context = context;
    }


    /**
     * Sends to each gateway in order and stops at the first reply that parses; only the expire
     * time of the parsed reply is copied onto vpnProfile. Every exception, ErrorDetailException
     * included, is logged and the next gateway is tried. When all gateways fail, vpnProfile is
     * left unchanged and nothing is thrown. Network I/O runs on the calling thread.
     */
    public void extend(VpnProfile vpnProfile, String secret, ServiceConfig config)
    {
        for (String gateway : config.getVpnGateways()) {

            try {
                ApiClient client = ApiClient.create("http://" + gateway + "/m/extend.json");
                client.addParam("username", vpnProfile.getUsername());
                client.addParam("secret", secret);
                client.addParam("gateway", vpnProfile.getServer());
                client.setCancellable(true);

                String json = client.send();
                VpnProfile result = parseExtendJson(json, config);

                vpnProfile.setExpireTime(result.getExpireTime());

                break;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * preferLocation goes through String.valueOf, so null is sent as the text "null". Only
     * NetworkException and ParseException move on to the next gateway. A ServerException or
     * ErrorDetailException from parseAcquireJson leaves the loop at once and reaches the caller.
     */
    public VpnProfile acquireVpnProfile(String username,
                                        String secret,
                                        Integer preferLocation,
                                        ServiceConfig config,
                                        String simCountry,
                                        int version) {
        // A gateway that can't be reached or gives a malformed reply is skipped. When none gives an
        // account, the last malformed reply's ParseException, else a NetworkException, is thrown.
        ParseException malformed = null;
        for (String gateway : config.getVpnGateways()) {

            try {
                ApiClient client = ApiClient.create("http://" + gateway + "/m/vpnAcquire.json");
                client.addParam("username", username);
                client.addParam("preferGateway", config.getPreferGateway());
                client.addParam("excludeGateway", config.getExcludeGateway());
                client.addParam("location", String.valueOf(preferLocation));
                client.addParam("secret", secret);
                client.addParam("portSupport", "true");
                client.addParam("imsi", simCountry);
                client.addParam("version", String.valueOf(version));


                client.setCancellable(true);

                String json = client.send();
                // The gateway list for this loop was read before the call, so the list saved
                // inside parseAcquireJson only affects later calls.
                return parseAcquireJson(json, config);
            } catch (NetworkException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
                malformed = e;
            }
        }

        throw malformed != null ? malformed : new NetworkException();
    }

    private VpnProfile parseExtendJson(String json, ServiceConfig config){
        try
        {
            JSONObject jObject = new JSONObject(json);
            // A reply without a status reads as -1, so it counts as a failure and ends in
            // ParseException.
            int status = JsonUtils.optInt(jObject, "status", -1);
            JSONObject data = JsonUtils.optJsonObject(jObject, "data");

            if (status != 0) {
                String msg = JsonUtils.optStringSafe(jObject, "msg");

                // -5 becomes NetworkException and -2 becomes ErrorDetailException carrying the
                // message and the data's upgrade and migrate fields; any other non-zero status is
                // treated as a malformed reply.
                if (status == -5) {
                    throw new NetworkException();
                } else if (status == -2) {
                    throw new ErrorDetailException(msg,
                            JsonUtils.optStringSafe(data, "upgradeUrl"),
                            JsonUtils.optStringSafe(data, "migrateAction"),
                            JsonUtils.optStringSafe(data, "migrateMessage"));
                } else {
                    throw new ParseException();
                }
            }

            VpnProfile vpnProfile = new VpnProfile();
            vpnProfile.setUsername(JsonUtils.optStringSafe(data, "username"));
            vpnProfile.setPassword(JsonUtils.optStringSafe(data, "password"));
            // expire is in seconds counted from now: expire 3600 gives the current time plus
            // 3,600,000 ms. accountType defaults to 1.
            vpnProfile.setExpireTime(Calendar.getInstance().getTimeInMillis() + JsonUtils.optLong(data, "expire") * 1000L);
            vpnProfile.setTypeId(JsonUtils.optInt(data, "accountType", 1));
            vpnProfile.setAcquire(JsonUtils.optBoolean(data, "isAcquire"));

            return vpnProfile;

        } catch (NetworkException ne) {
            throw ne;
        } catch (ErrorDetailException ede) {
            throw ede;
        } catch (ParseException pe) {
            throw pe;
        } catch (Exception ee) {
            ee.printStackTrace();
            throw new ParseException();
        }
    }

    /**
     * Only JSONException is converted here; the status exceptions thrown inside, and the
     * ParseException for an empty gateway list, leave the method as they are.
     */
    private VpnProfile parseAcquireJson(String json, ServiceConfig config) {

        try {
            JSONObject jObject = new JSONObject(json);
            int status = JsonUtils.optInt(jObject, "status", -1);
            JSONObject data = JsonUtils.optJsonObject(jObject, "data");

            if (status != 0) {
                String msg = JsonUtils.optStringSafe(jObject, "msg");
                // -6 carries the data's "apk" field in a ServerException; -5 and -2 behave as in
                // parseExtendJson; any other non-zero status, including a missing one read as -1,
                // ends in ParseException.
                if (status == -6) {
                    throw new ServerException(JsonUtils.optStringSafe(data, "apk"));
                } else if (status == -5) {
                    throw new NetworkException();
                } else if (status == -2) {
                    throw new ErrorDetailException(msg,
                            JsonUtils.optStringSafe(data, "upgradeUrl"),
                            JsonUtils.optStringSafe(data, "migrateAction"),
                            JsonUtils.optStringSafe(data, "migrateMessage"));
                }
                throw new ParseException();
            }

            List<TimedRecord> jsonList = parseGatewayJson(JsonUtils.optJsonArray(data, "gatewayList"));
            // an account without gateways can't be used, and speedTest needs one
            if (jsonList.isEmpty()) {
                throw new ParseException();
            }

            List<String> gatewayList = new ArrayList<String>();

            for (TimedRecord gateway : jsonList) {
                gatewayList.add(gateway.getGateway());
            }

            // Saves the reply's gateways before the speed test, so later getVpnGateways calls add
            // them after the fixed entries even if the rest of this parse fails.
            config.setVpnGateways(gatewayList);
            // Server, port, location and certificate all come from the one record that speedTest
            // picks.
            TimedRecord record = speedTest(jsonList);

            VpnProfile vpnProfile = new VpnProfile();
            vpnProfile.setUsername(JsonUtils.optStringSafe(data, "username"));
            vpnProfile.setPassword(JsonUtils.optStringSafe(data, "password"));
            vpnProfile.setLocation(record.getLocation());
            vpnProfile.setServer(record.getGateway());
            vpnProfile.setPort(record.getPort());
            vpnProfile.setCert(record.getCert());
            vpnProfile.setCertTime(record.getCertTime());

            // May be null when the info text can't be read.
            vpnProfile.setInfo(parseInfo(data));

            vpnProfile.setDebug(JsonUtils.optBoolean(data, "debug"));
            vpnProfile.setVersion(JsonUtils.optInt(data, "version", 0));
            vpnProfile.setAmazon(JsonUtils.optBoolean(data, "amazon"));
            vpnProfile.setPaymentService(JsonUtils.optStringSafe(data, "paymentService"));

            // Same rule as in parseExtendJson: now plus expire seconds times 1000, with
            // accountType defaulting to 1.
            vpnProfile.setExpireTime(Calendar.getInstance().getTimeInMillis() + JsonUtils.optLong(data, "expire") * 1000L);
            vpnProfile.setTypeId(JsonUtils.optInt(data, "accountType", 1));
            vpnProfile.setAcquire(JsonUtils.optBoolean(data, "isAcquire"));

            vpnProfile.setPromoteUrl(JsonUtils.optStringSafe(data, "promoteUrl"));
            vpnProfile.setPromoteTitle(JsonUtils.optStringSafe(data, "promoteTitle"));
            vpnProfile.setPrUrl(JsonUtils.optStringSafe(data, "prUrl"));
            vpnProfile.setPrTitle(JsonUtils.optStringSafe(data, "prTitle"));
            vpnProfile.setPrMsg(JsonUtils.optStringSafe(data, "prMsg"));
            vpnProfile.setIp(JsonUtils.optStringSafe(data, "ip"));
            vpnProfile.setExtra(JsonUtils.optBoolean(data, "extra"));

            return vpnProfile;

        } catch (JSONException e) {
            e.printStackTrace();
            throw new ParseException();
        }
    }

    /**
     * Picks the info text in the device's language, for example key "fr" on a French device, and
     * falls back to "en" when that text is missing or empty. Returns null if reading fails.
     */
    private String parseInfo(JSONObject data) {
        try {
            JSONObject infoJson = JsonUtils.optJsonObject(data, "info");

            String info = JsonUtils.optStringSafe(infoJson, Locale.getDefault().getLanguage());

            if (info == null || info.length() == 0) {
                info = JsonUtils.optStringSafe(infoJson, "en");
            }

            return info;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Pings the gateways in list order and stores each measured value with setSpeed. It stops once
     * four gateways have answered with a non-zero value; gateways after that keep whatever speed
     * they already had. The list is then sorted in place by TimedRecord's natural order and its
     * first element is returned. The list must not be empty, which parseAcquireJson checks before
     * calling.
     */
    TimedRecord speedTest(List<TimedRecord> recordList) {
        int answered = 0;

        for (TimedRecord record : recordList) {

            long value = getGatewaySpeedByPing(record.getGateway());

            // fast enough: take this gateway without testing the rest
            if (value > 160L << 10) {

                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return record;
            }

            record.setSpeed(value);

            if (value > 0) {
                answered++;
            }

            if (answered >= 4) {
                break;
            }
        }

        Collections.sort(recordList);
        return recordList.get(0);
    }

    /**
     * Resolves the host and calls isReachable twice with a 2000 ms limit each, so one test can
     * block for about 4 seconds plus the name lookup. Returns 0 if either check fails or anything
     * throws. Otherwise the score is (50 << 10) / elapsed ms = 51200 / elapsed: 200 ms gives 256
     * and 50 ms gives 1024, so higher means faster. An elapsed time of 0 ms gives 100 instead of
     * dividing by zero.
     */
    private long getGatewaySpeedByPing(String host) {
        try {
            InetAddress inet = InetAddress.getByName(host);

            long start = Calendar.getInstance().getTimeInMillis();

            boolean ok = inet.isReachable(2000);
            boolean again = inet.isReachable(2000);

            long end = Calendar.getInstance().getTimeInMillis();

            if (ok && again) {
                long delta = end - start;
                return delta > 0 ? (50L << 10) / delta : 100L;
            } else {
                return 0L;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Builds one TimedRecord per array element, in array order. An element that fails to read is
     * logged and skipped, so the list may be shorter than the array; a null array gives an empty
     * list.
     */
    private List<TimedRecord> parseGatewayJson(JSONArray jArray) {

        List<TimedRecord> list = new ArrayList<TimedRecord>();

        if (jArray != null) {

            for (int i = 0; i < jArray.length(); i++) {
                try {

                    JSONObject jObject = jArray.getJSONObject(i);

                    TimedRecord record = new TimedRecord();
                    record.setGateway(JsonUtils.optString(jObject, "gateway"));
                    record.setCertTime(JsonUtils.optLong(jObject, "certTime"));
                    record.setCert(JsonUtils.optStringSafe(jObject, "cert"));

                    int port = JsonUtils.optInt(jObject, "port", 0);

                    // A missing or zero port becomes 500.
                    if (port == 0) {
                        port = 500;
                    }

                    record.setPort(port);
                    record.setLocation(JsonUtils.optInt(jObject, "location", 0));

                    list.add(record);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return list;
    }

    /**
     * Stores the certificate text under cert2 in the files directory, in a file named gateway +
     * "_" + certTime; for example, gateway gw and certTime 42 give "gw_42". getCertInput reads it
     * back by that name. mkdir creates only the last directory level, and the files directory
     * above it is supplied by getFilesDir. On any failure the file is deleted so that a partly
     * written certificate is not left behind.
     */
    public void writeCert(String gateway, String cert, long certTime) {

        File dir = new File(context.getFilesDir(), "cert2");
        File file = new File(dir, gateway + "_" + certTime);

        try {
            byte[] data = cert.getBytes();

            if (! dir.exists()) {
                dir.mkdir();
            }

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.close();
        } catch (Exception ignore) {
            file.delete();
        }
    }

    /**
     * gatewayFile is the gateway + "_" + certTime name used by writeCert. Returns null when the
     * file is missing, and the caller must close the stream it gets.
     */
    public InputStream getCertInput(String gatewayFile) {

        try {
            return new FileInputStream(
                    new File(new File(context.getFilesDir(), "cert2"), gatewayFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns at once; the report runs on a new thread that sends to each gateway's /m/error.json
     * until one send finishes without an exception. Both the gateway list and the app version come
     * from the context argument, not the field.
     */
    public void logError(final Context context, final String gateway, final int errorState) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                for (String api : ServiceConfig.get(context).getVpnGateways()) {

                    try {
                        ApiClient client = ApiClient.create("http://" + api + "/m/error.json");
                        client.addParam("name", gateway);
                        client.addParam("errorState", "" + errorState);
                        client.addParam("version", "" + DeviceInfo.getAppVersion(context));
                        client.setCancellable(true);

                        client.send();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        thread.start();
    }

}
