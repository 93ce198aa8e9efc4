/* Stand-in for an AppLovin MAX ad (see com.applovin.sdk.AppLovinSdk). */
package com.applovin.mediation;

/**
 * Has no members, unlike the SDK's MaxAd, which reports the ad unit and network.
 */
public class MaxAd {
}
