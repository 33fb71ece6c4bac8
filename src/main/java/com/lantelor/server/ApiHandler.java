/*
 * Sends two background requests through the shared ApiClient. One reports device details to the
 * "node" endpoint. The other fetches server options and copies them into the "mainconfig"
 * preferences. Both run asynchronously through enqueue, so their results arrive later in
 * callbacks, and failures are dropped without retry. The options call also passes the first update
 * record, if any, to HistoryUtils.
 */
package com.lantelor.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lantelor.server.model.Option;
import com.lantelor.server.model.Options;
import com.lantelor.server.model.Update;
import com.lantelor.supervpn.SuperApplication;
import com.lantelor.supervpn.model.HistoryUtils;
import com.lantelor.supervpn.download.DeviceInfo;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiHandler {

    /**
     * Created eagerly as a singleton; the class keeps no fields, so all its state lives in
     * preferences.
     */
    private static final ApiHandler ourInstance = new ApiHandler();

    public static ApiHandler getInstance() {
        return ourInstance;
    }

    private ApiHandler() {
    }

    public void sendNode(){
        String version = Build.VERSION.RELEASE;
        // Spaces become hyphens and the model is cut to at most 39 characters; for example, a
        // 45-character name keeps its first 39.
        String model = Build.MODEL.replace(" ", "-");
        if (model.length() > 39){
            model = model.substring(0, 39);
        }

        TelephonyManager telephonyManager = (TelephonyManager) SuperApplication.applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        @SuppressLint("MissingPermission") String id = DeviceInfo.getDeviceId(SuperApplication.applicationContext, telephonyManager);

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // Arguments follow the sendNode field order, so Version goes out as app_id and the literal
        // 1 goes out as app_version.
        Call<ResponseBody> call = apiService.sendNode(ApiInterface.Version, id, model, version, Build.VERSION.BASE_OS, String.valueOf(1));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()){
                    // Only a successful response clears need_send_node_1; after a failure the flag
                    // is left as it was.
                    SuperApplication.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE).edit().putBoolean("need_send_node_1", false).commit();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    public void checkOptions(){
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<Options> call = apiService.getOptions();
        call.enqueue(new Callback<Options>() {
            @Override
            public void onResponse(Call<Options> call, Response<Options> response) {
                if (response.isSuccessful() && response.body() != null){
                    if (response.body().getOptions() != null){
                        // One editor collects every option and is committed once, after the loop.
                        SharedPreferences.Editor editor = SuperApplication.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE).edit();
                        for (int i=0; i<response.body().getOptions().size(); i++){
                            Option option = response.body().getOptions().get(i);
                            try {
                                // getName holds the value type and getMKey the preference key.
                                // Types are matched ignoring case, and any type other than string,
                                // boolean or integer is ignored.
                                if (option.getName().equalsIgnoreCase("string")){
                                    editor.putString(option.getMKey()+"",option.getMValue());
                                } else if (option.getName().equalsIgnoreCase("boolean")){
                                    // The value must parse as an integer, else the option is
                                    // skipped; only "1" gives true, so "0" or "2" give false.
                                    editor.putBoolean(option.getMKey()+"",Integer.valueOf(option.getMValue()) == 1);
                                } else if (option.getName().equalsIgnoreCase("integer")){
                                    // A value such as "abc" throws NumberFormatException, which is
                                    // caught per option, so the remaining options are still
                                    // stored.
                                    editor.putInt(option.getMKey()+"",Integer.valueOf(option.getMValue()));
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        editor.commit();
                    }

                    // Only the first entry of the update list is kept.
                    if (response.body().getUpdate() != null && !response.body().getUpdate().isEmpty()){
                        HistoryUtils.setUpdate(response.body().getUpdate().get(0));
                    }


                }
            }

            @Override
            public void onFailure(Call<Options> call, Throwable t) {

            }
        });
    }
}
