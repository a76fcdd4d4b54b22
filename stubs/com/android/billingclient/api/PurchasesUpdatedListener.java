// Stand-in for the Google Play Billing library (not on Maven Central); see BillingClient.java.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
