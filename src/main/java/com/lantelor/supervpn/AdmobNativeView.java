/*
 * Shows one Google banner ad in a shared container and, when loading fails, hands loading over to
 * the next ad in a chain. The listener swaps the loaded AdView into the container. A load failure
 * leads either to one retry or to the fallback ad.
 */
package com.lantelor.supervpn;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdmobNativeView implements INativeAd{

    private ViewGroup container;
    private AdView adView;
    private INativeAd nextAd;
    /**
     * Set after the first network retry and never cleared, so an instance retries a network error
     * at most once in its lifetime.
     */
    private boolean retried = false;

    public AdmobNativeView(Context context, ViewGroup container, String adUnitId, int size){

        this.container = container;
        adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        // SIZE_100 maps to LARGE_BANNER and SIZE_300 to MEDIUM_RECTANGLE. Any other value,
        // including SIZE_120, maps to BANNER.
        AdSize adSize = AdSize.BANNER;
        if (size == SIZE_100){
            adSize = AdSize.LARGE_BANNER;
        } else if (size == SIZE_300){
            adSize = AdSize.MEDIUM_RECTANGLE;
        }
        adView.setAdSize(adSize);
        adView.setAdListener(new AdLoadListener());


    }

    class AdLoadListener extends AdListener{
        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            // A network error is retried once before falling back to the next ad
            if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR){
                if(!retried){
                    retryLoad();
                    retried = true;
                } else {
                    if (nextAd!=null){
                        nextAd.load();
                    }
                }
            } else if (nextAd!=null){
                nextAd.load();
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            showAd();
        }
    }

    private void showAd(){
        // Clearing the container first means an ad loaded here replaces whatever view another ad
        // in the chain placed there.
        container.removeAllViews();
        container.addView(adView);
        container.setVisibility(View.VISIBLE);
    }

    @Override
    public void load() {

        adView.loadAd(new AdRequest.Builder().addTestDevice("2CF8002BA40D145544486A86B52BE6E4").build());

    }

    @Override
    public void setNextAd(INativeAd nativeAd) {
        nextAd = nativeAd;
    }

    private void retryLoad(){
        load();
    }
}
