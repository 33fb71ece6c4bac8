/*
 * Contract for chained ads: load shows an ad, and setNextAd names its fallback; the three
 * constants are size codes.
 */
package com.lantelor.supervpn;

public interface INativeAd {

    int SIZE_100 = 1;

    int SIZE_120 = 2;

    int SIZE_300 = 3;

    void load();

    void setNextAd(INativeAd nativeAd);

}
