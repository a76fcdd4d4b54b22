// Stand-in for the Google Play Billing library (not on Maven Central); see BillingClient.java.
package com.android.billingclient.api;

/**
 * The product to buy. The stand-in makes no purchase, so the account and profile ids, the VR flow
 * and a replaced SKU are taken and have no effect.
 */
public class BillingFlowParams {
    private SkuDetails skuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    /**
     * Holds only 0; the library's ProrationMode also names the immediate and deferred replacement
     * modes.
     */
    public static final class ProrationMode {
        public static final int UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY = 0;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            return this;
        }

        public Builder setObfuscatedProfileId(String profileId) {
            return this;
        }

        public Builder setVrPurchaseFlow(boolean isVrPurchaseFlow) {
            return this;
        }

        public Builder setOldSku(String oldSku, String purchaseToken) {
            return this;
        }

        public Builder setReplaceSkusProrationMode(int prorationMode) {
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
