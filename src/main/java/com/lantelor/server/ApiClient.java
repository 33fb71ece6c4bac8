/*
 * Builds one shared Retrofit client on first use. Its base URL comes from the stored "server_base"
 * preference. When that value is missing or shorter than three characters, the URL comes from a
 * string passed through AESUtils.decrypt instead. Responses are parsed by a lenient Gson
 * converter.
 */
package com.lantelor.server;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lantelor.supervpn.SuperApplication;
import com.lantelor.supervpn.service.AESUtils;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * Cached after the first getClient call, so a later change to server_base has no effect until
     * the process restarts.
     */
    private static Retrofit retrofit = null;

    public static Retrofit getClient() {
        if (retrofit==null) {

            String url = SuperApplication.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE).getString("server_base",null);
            if (url == null || url.length()<3){
                try {
                    String encrypted = "D59769F58BEAAE5853000179A6C1F13DA59B8D9841EC9053107B753B668718B3391B1FE7B7E263322259FB16934AFB5A";
                    url = AESUtils.decrypt(encrypted);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();

            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
        }

        return retrofit;
    }

}
