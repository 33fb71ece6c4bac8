/*
 * Each method acts on one colored view. loadAd adds it to the construction container unless
 * disabled, attachTo moves it into any ViewGroup, and destroyAd removes it from its current
 * parent.
 */
package com.mopub.superad;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the custom ad slot's loader, which AdLoader finds by reflection (an ad service: not
 * rebuilt here). It has the constructor and the methods AdLoader looks up, in the forms it looks
 * them up, and each acts on one plain ad view: a solid box where the ad would show.
 */
public class SmartAdLoader {
    private static final int AD_COLOR = 0xFF00897B;
    private static final int AD_HEIGHT_DP = 50;

    private final ViewGroup container;
    private final View adView;
    private boolean enabled = true;

    public SmartAdLoader(ViewGroup container, String apiKey, String slotId) {
        this.container = container;
        adView = new View(container.getContext());
        adView.setBackgroundColor(AD_COLOR);
        float density = container.getResources().getDisplayMetrics().density;
        adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (AD_HEIGHT_DP * density)));
    }

    /**
     * Puts the ad into the container it was made with, unless the loader is disabled.
     */
    public void loadAd() {
        if (enabled) {
            attachTo(container);
        }
    }

    public void destroyAd() {
        ViewGroup current = getCurrentContainer();
        if (current != null) {
            current.removeView(adView);
        }
    }

    public View getAdView() {
        return adView;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public void show() {
        adView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        adView.setVisibility(View.GONE);
    }

    public void reset(Boolean testMode) {
        destroyAd();
        loadAd();
    }

    /**
     * Moves the ad into view, which must be a ViewGroup.
     */
    public void attachTo(View view) {
        destroyAd();
        ((ViewGroup) view).addView(adView);
    }

    public ViewGroup getContainer() {
        return container;
    }

    public ViewGroup getCurrentContainer() {
        return (ViewGroup) adView.getParent();
    }
}
