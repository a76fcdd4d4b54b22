// Stand-in for the Google Play Billing library (not on Maven Central); see BillingClient.java.
package com.android.billingclient.api;

/**
 * A response code from BillingClient.BillingResponseCode, with a short debug message when it is
 * not OK.
 */
public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    /**
     * Package-private; the library builds these with BillingResult.newBuilder() instead.
     */
    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
