// Stand-in for the Google Play Billing library (not on Maven Central); see BillingClient.java.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
