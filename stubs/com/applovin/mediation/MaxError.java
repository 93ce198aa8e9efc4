/* Stand-in for an AppLovin MAX error (see com.applovin.sdk.AppLovinSdk). */
package com.applovin.mediation;

/**
 * Holds only a message, with no error code or getMessage as the SDK's MaxError has.
 */
public class MaxError {
    private final String message;

    public MaxError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
