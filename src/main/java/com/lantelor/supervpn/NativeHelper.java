/*
 * Collects Google banner ads for one container, in the order their setters are called. It then
 * links them into a fallback chain and starts loading the first.
 */
package com.lantelor.supervpn;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class NativeHelper {

    private AdmobNativeView admobNativeView1;
    private AdmobNativeView admobNativeView2;
    private List<INativeAd> adList = new ArrayList<INativeAd>();

    private Activity activity;
    private ViewGroup container;

    public NativeHelper(Activity activity, ViewGroup container){
        this.activity = activity;
        this.container = container;
    }

    /**
     * Each call appends a new ad, so calling a setter twice adds two entries while the field keeps
     * only the latest.
     */
    public void setAdmob1(String id, int size){
        admobNativeView1 = new AdmobNativeView(activity, container, id, size);
        adList.add(admobNativeView1);
    }

    public void setAdmob2(String id, int size){
        admobNativeView2 = new AdmobNativeView(activity, container, id, size);
        adList.add(admobNativeView2);
    }

    public void load(){
        // With no ads set, load does nothing.
        if(adList.size() == 0){
            return;
        }

        // Chain each ad to the next one as its fallback
        for (int i=0; i<adList.size()-1; i++){
            INativeAd ad1 = adList.get(i);
            INativeAd ad2 = adList.get(i+1);
            if(ad1!=null){
                ad1.setNextAd(ad2);
            }
        }

        adList.get(0).load();

    }
}
