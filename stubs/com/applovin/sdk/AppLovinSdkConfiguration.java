/* Stand-in for the AppLovin SDK's configuration (see AppLovinSdk). */
package com.applovin.sdk;

/**
 * Holds nothing, where the SDK's configuration reports values such as the country code.
 */
public class AppLovinSdkConfiguration {
}
