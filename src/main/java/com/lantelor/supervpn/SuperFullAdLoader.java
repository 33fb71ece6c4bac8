/*
 * Loads a full-screen Google ad from a primary slot and, if that fails, from a backup slot, then
 * shows whichever one is ready. load starts the primary slot, and its failure listener starts the
 * backup. Each listener updates the loading and loaded flags that callers poll. show clears both
 * flags, so load must be called again before the next ad.
 */
package com.lantelor.supervpn;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.lantelor.supervpn.download.DebugLog;

public class SuperFullAdLoader {

    private InterstitialAd fullAd1;
    private InterstitialAd fullAd2;
    private Activity activity;
    private long adFullLoadBegin = 0;
    private boolean loading = false;
    private boolean loaded = false;

    public SuperFullAdLoader(Activity activity, String appId, String slot1, String slot2){

        MobileAds.initialize(activity, appId);

        fullAd1 = new InterstitialAd(activity);
        fullAd1.setAdUnitId(slot1);

        fullAd2 = new InterstitialAd(activity);
        fullAd2.setAdUnitId(slot2);

        fullAd1.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                DebugLog.log("full AD 1 loaded");
                loading = false;
                loaded = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                DebugLog.log("full AD 1 fail to load: "+errorCode);
                // loading stays true while the backup loads; only the backup's listeners end the
                // attempt.
                loadAd2();
            }

        });

        fullAd2.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                DebugLog.log("full AD 2 loaded");
                loading = false;
                loaded = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                DebugLog.log("full AD 2 fail to load: "+errorCode);
                // When both slots fail, the attempt ends with loading and loaded both false.
                loading = false;
                loaded = false;
            }
        });
    }

    public void load(){

        DebugLog.log("full AD 1 start to load");
        adFullLoadBegin = System.currentTimeMillis();
        // Resetting loaded keeps a true value left from an earlier round from reporting the new
        // attempt as ready.
        loading = true;
        loaded = false;
        fullAd1.loadAd(new AdRequest.Builder().addTestDevice("2CF8002BA40D145544486A86B52BE6E4").build());
    }

    public boolean isLoading(){
        return loading;
    }
    public boolean isLoaded(){
        return loaded;
    }

    public void show(){

        // Prefers the primary slot; if neither slot is ready, nothing is shown and the flags are
        // left unchanged.
        if (fullAd1.isLoaded()){
            DebugLog.log("full AD 1 to show");
            fullAd1.show();
            loading = false;
            loaded = false;
        } else if (fullAd2.isLoaded()){
            DebugLog.log("full AD 2 to show");
            fullAd2.show();
            loading = false;
            loaded = false;
        }
    }

    private void loadAd2(){
        DebugLog.log("full AD 2 start to load");
        fullAd2.loadAd(new AdRequest.Builder().addTestDevice("2CF8002BA40D145544486A86B52BE6E4").build());
    }
}
