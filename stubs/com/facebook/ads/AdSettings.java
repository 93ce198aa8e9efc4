/* Stand-in for Meta Audience Network's settings (com.facebook.android:audience-network-sdk), an ad service no registry serves. */
package com.facebook.ads;

public class AdSettings {
    /**
     * Does nothing with the hash, where the SDK marks that device to get test ads.
     */
    public static void addTestDevice(String deviceHash) {
    }
}
