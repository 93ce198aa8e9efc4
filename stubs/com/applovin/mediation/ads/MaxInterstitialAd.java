/* Stand-in for the AppLovin MAX interstitial ad (see com.applovin.sdk.AppLovinSdk): no ad ever loads. */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd {
    private final String adUnitId;
    private MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /**
     * Fails at once, before returning, where the SDK loads in the background and calls back later.
     */
    public void loadAd() {
        listener.onAdLoadFailed(adUnitId, new MaxError("No ad: ads are a stand-in here"));
    }

    public boolean isReady() {
        return false;
    }

    public void showAd() {
    }

    public void destroy() {
    }
}
