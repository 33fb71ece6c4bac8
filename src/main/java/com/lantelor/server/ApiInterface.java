/*
 * Declares the two Retrofit endpoints, relative to the client's base URL: a GET of options and a
 * form-encoded POST of device fields. Both requests send the same fixed User-Agent and App-Version
 * headers, built from the two constants.
 */
package com.lantelor.server;

import com.lantelor.server.model.Options;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface ApiInterface {
    /**
     * Also sent as the app_id form field by ApiHandler.sendNode.
     */
    String Version = "2";
    String Agent = "zentevio.free.fast.vpn.proxy";

    @GET("getOptions")
    @Headers({"User-Agent:"+Agent, "App-Version:"+Version})
    Call<Options> getOptions();

    @FormUrlEncoded
    @POST("node")
    @Headers({"User-Agent:"+Agent, "App-Version:"+Version})
    Call<ResponseBody> sendNode(@Field("app_id") String appId,
                                @Field("device_id") String deviceId,
                                @Field("device_name") String deviceName,
                                @Field("android_version") String androidVersion,
                                 @Field("android_name") String androidBaseOs,
                                  @Field("app_version") String appVersion);
}
