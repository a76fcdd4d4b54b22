// Stand-in for the Google Play Billing library (not on Maven Central); see BillingClient.java.
package com.android.billingclient.api;

import org.json.JSONException;

import java.util.List;

/**
 * An owned purchase, read from its JSON text and signature. It has the history record's fields and
 * the ones below; acknowledgement is kept apart, since the service marks it after the purchase.
 */
public class Purchase extends PurchaseHistoryRecord {
    private boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException {
        super(originalJson, signature);
        // Absent means false here; the library reads a missing acknowledged field as true.
        acknowledged = json.optBoolean("acknowledged");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    /**
     * Raw JSON value here; the library maps 4 to PENDING and other values to PURCHASED.
     */
    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing");
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
