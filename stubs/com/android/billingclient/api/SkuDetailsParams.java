// Stand-in for the Google Play Billing library (not on Maven Central); see BillingClient.java.
package com.android.billingclient.api;

import java.util.List;

/**
 * The product ids to look up, and their SKU type ("inapp" or "subs").
 */
public class SkuDetailsParams {
    private String skuType;
    private List<String> skusList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSkuType() {
        return skuType;
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        /**
         * Unchecked here; the library's build throws IllegalArgumentException if type or list is
         * unset.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}
