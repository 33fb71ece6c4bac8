/*
 * The view draws no ad content and holds no children.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad service's banner view (the ad SDK is not rebuilt here): a view of the ad's
 * size, whose loads are answered by AdRequest.answer, and that shows as a solid box once loaded.
 */
public class AdView extends View {
    private static final int LOADED_COLOR = 0xFFFF8F00;
    private String adUnitId;
    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.answer(adUnitId, adListener, new Runnable() {
            @Override
            public void run() {
                // A loaded ad is only a solid colored box, not ad content.
                setBackgroundColor(LOADED_COLOR);
                requestLayout();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
    }
}
