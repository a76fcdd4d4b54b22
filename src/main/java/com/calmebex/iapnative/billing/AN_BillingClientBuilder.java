/*
 * Configures and builds a BillingClient.Builder that was stored by AN_BillingClient.NewBuilder,
 * always addressing it by its hash-storage handle. EnablePendingPurchases and SetListener change
 * the stored builder, so they must run before Build for the built client to pick them up. Build
 * stores the new client and returns its handle as JSON.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.BillingClient;
import com.calmebex.iapnative.core.interfaces.AN_CallbackJsonHandler;
import com.calmebex.iapnative.core.templates.AN_LinkedObject;
import com.calmebex.iapnative.core.utility.AN_HashStorage;
import com.calmebex.iapnative.core.utility.AN_UnityBridge;

public class AN_BillingClientBuilder {

    /**
     *
     * @param builderHashCode
     * Link to BillingClient.Builder object
     */
    public static String Build(int builderHashCode) {

        BillingClient.Builder m_BillingClientBuilder = (BillingClient.Builder) AN_HashStorage.get(builderHashCode);
        BillingClient result = m_BillingClientBuilder.build();

        return new AN_LinkedObject(result).toJson();
    }


    public static void EnablePendingPurchases(int builderHashCode) {
        BillingClient.Builder m_BillingClientBuilder = (BillingClient.Builder) AN_HashStorage.get(builderHashCode);
        m_BillingClientBuilder.enablePendingPurchases();
    }

    public static void SetListener(int builderHashCode, final AN_CallbackJsonHandler _handler) {
        BillingClient.Builder m_BillingClientBuilder = (BillingClient.Builder) AN_HashStorage.get(builderHashCode);
        // Every purchase update, including failures and cancellations, is forwarded as one result
        // object; purchaseList may be null in those cases.
        m_BillingClientBuilder.setListener((result, purchaseList) -> {
            AN_UnityBridge.sendCallback(_handler, new AN_PurchasesUpdatedResult(result, purchaseList));
        });
    }
}
