/*
 * Holds purchase-flow options decoded from JSON by Gson into m_Builder and turns them into a
 * library BillingFlowParams on demand.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.calmebex.iapnative.core.utility.AN_HashStorage;

public class AN_BillingFlowParams {

    private Builder m_Builder;



    public BillingFlowParams getBillingFlowParams() {
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();

        // The SKU details are not carried in the JSON; they are looked up by handle, so the
        // SkuDetails object must already be registered in AN_HashStorage.
        builder.setSkuDetails((SkuDetails) AN_HashStorage.get(m_Builder.m_SkuNativeHashId));
        builder.setObfuscatedAccountId(m_Builder.m_AccountId);
        builder.setObfuscatedProfileId(m_Builder.m_ProfileId);
        builder.setIsOfferPersonalized(m_Builder.m_IsOfferPersonalized);

        // A non-empty old SKU is only the trigger for adding subscription-update parameters; the
        // update itself sends the old purchase token and the replacement mode, never the SKU.
        if (m_Builder.m_OldSku != null && !m_Builder.m_OldSku.isEmpty()) {
            BillingFlowParams.SubscriptionUpdateParams.Builder subscrBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
            subscrBuilder.setOldPurchaseToken(m_Builder.m_PurchaseToken);
            subscrBuilder.setSubscriptionReplacementMode(m_Builder.m_SubscriptionReplacementMode);
            builder.setSubscriptionUpdateParams(subscrBuilder.build());
        }

        return builder.build();
    }

    /**
     * Gson fills these fields from JSON keys that match the field names; keys left out leave them
     * at 0, false or null.
     */
    public class Builder {
        private int m_SubscriptionReplacementMode = 0;
        private int m_SkuNativeHashId = 0;
        private String m_OldSku;
        private String m_PurchaseToken;
        private String m_AccountId;
        private String m_ProfileId;
        private boolean m_IsOfferPersonalized = false;
    }
}
