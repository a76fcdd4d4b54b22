/*
 * Bridges static integer-handle calls onto a Google Play BillingClient: each entry point looks the
 * client up in AN_HashStorage, decodes any JSON argument into a parameter wrapper through
 * AN_UnityBridge.fromJson, and calls the library. The asynchronous calls wrap the library's
 * BillingResult and payload in a result object and pass it to AN_UnityBridge.sendCallback with the
 * caller's handler. The handle comes from NewBuilder followed by AN_BillingClientBuilder.Build,
 * and StartConnection must report setup before the query and purchase calls can succeed. A handle
 * missing from the storage gives null from get, so the call that follows throws
 * NullPointerException.
 */
package com.calmebex.iapnative.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.calmebex.iapnative.core.interfaces.AN_CallbackJsonHandler;
import com.calmebex.iapnative.core.templates.AN_LinkedObject;
import com.calmebex.iapnative.core.templates.SA_Result;
import com.calmebex.iapnative.core.utility.AN_HashStorage;
import com.calmebex.iapnative.core.utility.AN_UnityBridge;

public class AN_BillingClient {
    /**
     * The acknowledge listener only reports a BillingResult, so the token is read back from the
     * params built here and sent along with the result.
     */
    public  static void AcknowledgePurchase(int nativeHashId, String _AcknowledgePurchaseParams, final AN_CallbackJsonHandler _handler) {
        BillingClient m_BillingClient = (BillingClient) AN_HashStorage.get(nativeHashId);

        AN_AcknowledgePurchaseParams m_AcknowledgePurchaseParams = AN_UnityBridge.fromJson(_AcknowledgePurchaseParams, AN_AcknowledgePurchaseParams.class);
        AcknowledgePurchaseParams params = m_AcknowledgePurchaseParams.getAcknowledgeParams();

        m_BillingClient.acknowledgePurchase(params,result -> {
            AN_OnAcknowledgeResponseResult _result = new AN_OnAcknowledgeResponseResult(result, params.getPurchaseToken());
            AN_UnityBridge.sendCallback(_handler, _result);
        });
    }

    public  static void ConsumeAsync(int nativeHashId, String consumeParams, final AN_CallbackJsonHandler _handler) {
        BillingClient m_BillingClient = (BillingClient) AN_HashStorage.get(nativeHashId);

        AN_ConsumeParams m_ConsumeParams = AN_UnityBridge.fromJson(consumeParams, AN_ConsumeParams.class);
        ConsumeParams params = m_ConsumeParams.getConsumeParams();

        // Unlike acknowledge, the consume listener supplies the token itself, so the token is
        // taken from the callback rather than from the params.
        m_BillingClient.consumeAsync(params,(result, outToken) -> {
            AN_OnConsumeResponseResult  _result = new AN_OnConsumeResponseResult(result, outToken);
            AN_UnityBridge.sendCallback(_handler, _result);
        });
    }

    public  static void EndConnection(int nativeHashId) {
        BillingClient m_BillingClient = (BillingClient) AN_HashStorage.get(nativeHashId);
        m_BillingClient.endConnection();
    }

    /**
     * Only the response code of the feature check reaches the caller; the debug message is
     * dropped.
     */
    public  static int IsFeatureSupported(int nativeHashId, String feature) {
        BillingClient m_BillingClient = (BillingClient) AN_HashStorage.get(nativeHashId);
        return m_BillingClient.isFeatureSupported(feature).getResponseCode();
    }


    public  static boolean IsReady(int nativeHashId) {
        BillingClient m_BillingClient = (BillingClient) AN_HashStorage.get(nativeHashId);
        return m_BillingClient.isReady();
    }

    /**
     * No result is returned here; the purchase outcome arrives through the
     * PurchasesUpdatedListener installed by AN_BillingClientBuilder.SetListener before the client
     * was built.
     */
    public  static void LaunchBillingFlow(int nativeHashId, String _BillingFlowParams) {
        BillingClient m_BillingClient = (BillingClient) AN_HashStorage.get(nativeHashId);
        AN_BillingFlowParams params = AN_UnityBridge.fromJson(_BillingFlowParams, AN_BillingFlowParams.class);
        m_BillingClient.launchBillingFlow(AN_UnityBridge.currentActivity, params.getBillingFlowParams());
    }

    /**
     *
     * @return
     * Link to BillingClient.Builder object in JSON format
     */
    public  static String NewBuilder() {
        // The builder is bound to AN_UnityBridge.currentActivity and stored in the hash storage;
        // the returned JSON carries its handle for the later builder calls.
        BillingClient.Builder result = BillingClient.newBuilder(AN_UnityBridge.currentActivity);
        return new AN_LinkedObject(result).toJson();
    }

    public  static void QueryPurchaseHistoryAsync(int nativeHashId, String productType, final AN_CallbackJsonHandler _handler) {
        BillingClient m_BillingClient = (BillingClient) AN_HashStorage.get(nativeHashId);
        m_BillingClient.queryPurchaseHistoryAsync(productType, (result, purchasesList) ->
        {
            AN_UnityBridge.sendCallback(_handler, new AN_OnPurchaseHistoryResponseResult(result, purchasesList));
        });
    }

    public  static void QueryPurchasesAsync(int nativeHashId, String productType, final AN_CallbackJsonHandler _handler) {
        BillingClient m_BillingClient = (BillingClient) AN_HashStorage.get(nativeHashId);
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();
        m_BillingClient.queryPurchasesAsync(params, (result, purchasesList) -> {
            // The response code is passed on its own and also inside the full BillingResult.
            AN_UnityBridge.sendCallback(_handler, new AN_Purchase.PurchasesResult(result.getResponseCode(), result, purchasesList));
        });
    }

    public  static void QuerySkuDetailsAsync(int nativeHashId, String skuDetailParams, final AN_CallbackJsonHandler _handler) {
        BillingClient m_BillingClient = (BillingClient) AN_HashStorage.get(nativeHashId);

        AN_SkuDetailsParams m_SkuDetailsParams = AN_UnityBridge.fromJson(skuDetailParams, AN_SkuDetailsParams.class);

        // The decoded wrapper supplies only the product type and the SKU list; nothing else goes
        // into the request.
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setType(m_SkuDetailsParams.getType());
        skuDetailsParamsBuilder.setSkusList(m_SkuDetailsParams.getSkusList());
        SkuDetailsParams params = skuDetailsParamsBuilder.build();

        m_BillingClient.querySkuDetailsAsync(params, (result, skuDetailsList) ->
        {
            AN_UnityBridge.sendCallback(_handler, new AN_SkuDetailsResult(result, skuDetailsList));
        });
    }

    public  static void StartConnection(int nativeHashId, final AN_CallbackJsonHandler onBillingSetupFinished, final AN_CallbackJsonHandler onBillingServiceDisconnected) {
        BillingClient m_BillingClient = (BillingClient) AN_HashStorage.get(nativeHashId);


        m_BillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                SA_Result result;
                // OK maps to a result with no error; any other code carries its code and debug
                // message. SA_Result.HasError also needs a non-empty message, so a non-OK code
                // with an empty debug message still reads as success.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                     result = new SA_Result();
                else
                     result = new SA_Result(billingResult.getResponseCode(), billingResult.getDebugMessage());
                AN_UnityBridge.sendCallback(onBillingSetupFinished, result);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Disconnection is reported as an error-free result and serves only as a signal;
                // the caller has to call StartConnection again to reconnect.
                AN_UnityBridge.sendCallback(onBillingServiceDisconnected, new SA_Result());
            }
        });
    }
}
