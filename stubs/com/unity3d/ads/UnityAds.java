/* Stand-in for Unity Ads (com.unity3d.ads:unity-ads), an ad service no registry serves: no ad is ever ready. */
package com.unity3d.ads;

import android.app.Activity;

public class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, SHOW_ERROR }

    public static void addListener(IUnityAdsListener listener) {
    }

    public static void removeListener(IUnityAdsListener listener) {
    }

    public static void initialize(Activity activity, String gameId) {
    }

    public static boolean isReady(String placementId) {
        return false;
    }

    /**
     * Shows nothing; Unity Ads plays the ad, then tells listeners.
     */
    public static void show(Activity activity, String placementId) {
    }
}
