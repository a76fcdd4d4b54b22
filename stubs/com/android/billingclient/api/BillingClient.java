// Stand-in for the Google Play Billing library's BillingClient (com.android.billingclient.api, not
// on Maven Central). The Play billing service behind it is not rebuilt: this keeps a product
// catalogue and the user's purchases in memory, shared by every client, as the service would.
// It answers unpaid: a billing flow never makes a purchase. The catalogue is filled through
// addToCatalogue; an owned purchase comes only from a test's own call to addOwnedPurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final List<SkuDetails> catalogue = new ArrayList<>();
    private static final Map<String, List<Purchase>> ownedBySkuType = new HashMap<>();
    private static final Map<String, List<PurchaseHistoryRecord>> historyBySkuType = new HashMap<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored, so even null passes, while the library's builder refuses a null
     * context at build().
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Puts a product, given as its JSON text (productId, type, title, price, ...), in the catalogue. */
    public static void addToCatalogue(String skuDetailsJson) throws JSONException {
        catalogue.add(new SkuDetails(skuDetailsJson));
    }

    /** Gives the user a purchase of the SKU type ("inapp" or "subs"); it also enters the history. */
    public static void addOwnedPurchase(String skuType, String purchaseJson, String signature) throws JSONException {
        Purchase purchase = new Purchase(purchaseJson, signature);
        ownedBySkuType.computeIfAbsent(skuType, type -> new ArrayList<>()).add(purchase);
        historyBySkuType.computeIfAbsent(skuType, type -> new ArrayList<>()).add(purchase);
    }

    /**
     * Answers OK at once on the calling thread; the library binds to the Play Store service,
     * answers asynchronously and can fail.
     */
    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        connected = false;
    }

    public boolean isReady() {
        return connected;
    }

    /** Every feature is supported while connected. */
    public BillingResult isFeatureSupported(String feature) {
        // The feature name is ignored; the library answers per feature and gives
        // FEATURE_NOT_SUPPORTED for one the device lacks.
        return connectionResult();
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        BillingResult result = connectionResult();
        List<SkuDetails> found = null;
        if (result.getResponseCode() == BillingResponseCode.OK) {
            found = new ArrayList<>();
            for (SkuDetails skuDetails : catalogue) {
                if (params.getSkusList().contains(skuDetails.getSku()) && skuDetails.getType().equals(params.getSkuType())) {
                    found.add(skuDetails);
                }
            }
        }
        listener.onSkuDetailsResponse(result, found);
    }

    /** The outcome goes to the PurchasesUpdatedListener: the user cancels, since nothing is paid here. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown and the activity is ignored; the library opens Google Play's
        // purchase UI in that activity.
        BillingResult result = connectionResult();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            result = params.getSkuDetails() == null
                    ? new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "The billing flow params carry no SkuDetails")
                    : new BillingResult(BillingResponseCode.USER_CANCELED, "No purchase is made through the billing stand-in");
        }
        purchasesUpdatedListener.onPurchasesUpdated(result, null);
        return result;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        BillingResult result = connectionResult();
        return new Purchase.PurchasesResult(result, result.getResponseCode() == BillingResponseCode.OK
                ? new ArrayList<>(ownedBySkuType.getOrDefault(skuType, new ArrayList<>())) : null);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        BillingResult result = connectionResult();
        listener.onPurchaseHistoryResponse(result, result.getResponseCode() == BillingResponseCode.OK
                ? new ArrayList<>(historyBySkuType.getOrDefault(skuType, new ArrayList<>())) : null);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = findOwned(params.getPurchaseToken());
        BillingResult result = ownedResult(purchase, params.getPurchaseToken());
        if (result.getResponseCode() == BillingResponseCode.OK) {
            for (List<Purchase> owned : ownedBySkuType.values()) {
                owned.remove(purchase);
            }
        }
        listener.onConsumeResponse(result, params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = findOwned(params.getPurchaseToken());
        BillingResult result = ownedResult(purchase, params.getPurchaseToken());
        if (result.getResponseCode() == BillingResponseCode.OK) {
            purchase.acknowledge();
        }
        listener.onAcknowledgePurchaseResponse(result);
    }

    private BillingResult connectionResult() {
        return connected
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "The billing service is not connected");
    }

    private static Purchase findOwned(String purchaseToken) {
        for (List<Purchase> owned : ownedBySkuType.values()) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    /** OK when connected and the token is owned; ITEM_NOT_OWNED for a token that is not. */
    private BillingResult ownedResult(Purchase purchase, String purchaseToken) {
        BillingResult result = connectionResult();
        if (result.getResponseCode() == BillingResponseCode.OK && purchase == null) {
            return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has the token " + purchaseToken);
        }
        return result;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        /** Refuses a builder with no purchases listener, or without pending purchases enabled. */
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener must be set before build()");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Pending purchases must be enabled before build()");
            }
            return new BillingClient(listener);
        }
    }
}
