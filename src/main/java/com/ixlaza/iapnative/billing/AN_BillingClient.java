/*
 * Static entry points that let Unity-side code drive a Play Billing BillingClient through integer
 * handles. NewBuilder returns a new BillingClient.Builder wrapped in an AN_LinkedObject as JSON.
 * Every other method looks a BillingClient up in AN_HashStorage by nativeHashId and casts it, so
 * the id must refer to a client made by AN_BillingClientBuilder.Build. Parameters arrive as JSON
 * and become library objects through AN_UnityBridge.fromJson. Asynchronous answers are wrapped in
 * result classes and sent back with AN_UnityBridge.sendCallback. StartConnection has to succeed
 * before the purchase, consume and query calls are used, and EndConnection closes the client.
 */
package com.ixlaza.iapnative.billing;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ixlaza.iapnative.core.interfaces.AN_CallbackJsonHandler;
import com.ixlaza.iapnative.core.templates.AN_LinkedObject;
import com.ixlaza.iapnative.core.templates.SA_Result;
import com.ixlaza.iapnative.core.utility.AN_HashStorage;
import com.ixlaza.iapnative.core.utility.AN_UnityBridge;

import java.util.List;

public class AN_BillingClient
{	
	/**
	 * Uses the current Unity activity as the builder's context. The caller configures the returned
	 * builder with AN_BillingClientBuilder and then calls Build.
	 */
	public static String NewBuilder()
	{
		BillingClient.Builder builder = BillingClient.newBuilder(AN_UnityBridge.currentActivity);
		return new AN_LinkedObject(builder).toJson();
	}
	
    public static void StartConnection(
    		int nativeHashId,
    		final AN_CallbackJsonHandler onBillingSetupFinished,
    		final AN_CallbackJsonHandler onBillingServiceDisconnected)
    {
    	// An id that holds an object of another type throws ClassCastException here instead of
    	// reaching a callback.
    	BillingClient client = (BillingClient)AN_HashStorage.get(nativeHashId);
    	// onBillingSetupFinished answers this call. onBillingServiceDisconnected fires later if
    	// the connection to the Play service drops, and nothing here reconnects.
    	client.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(BillingResult result) 
			{
				SA_Result setupResult;
				// Only a non-OK code is copied into the result, together with its debug message.
				// For example, code 3 reaches Unity as code 3 with that message, while OK becomes
				// the argument-free SA_Result.
				if(result.getResponseCode() != BillingClient.BillingResponseCode.OK)
					setupResult = new SA_Result(result.getResponseCode(), result.getDebugMessage());
				else
					setupResult = new SA_Result();
				
				AN_UnityBridge.sendCallback(onBillingSetupFinished, setupResult);
			}
			
			@Override
			public void onBillingServiceDisconnected()
			{
				// The library gives no data on disconnect, so an empty SA_Result is sent only to
				// signal the event.
				SA_Result disconnectResult = new SA_Result();
				AN_UnityBridge.sendCallback(onBillingServiceDisconnected, disconnectResult);
			}
		});
    }
    
    public static void LaunchBillingFlow(int nativeHashId, String jsonBillingFlowParams)
    {
    	BillingClient client = (BillingClient)AN_HashStorage.get(nativeHashId);
    	AN_BillingFlowParams params = AN_UnityBridge.fromJson(jsonBillingFlowParams, AN_BillingFlowParams.class);
    	// The BillingResult this returns is not used. The purchase outcome reaches Unity through
    	// the PurchasesUpdatedListener set by AN_BillingClientBuilder.SetListener.
    	client.launchBillingFlow(AN_UnityBridge.currentActivity, params.getBillingFlowParams());
    }
    
    public static void ConsumeAsync(int nativeHashId, String jsonConsumeParams, final AN_CallbackJsonHandler callback)
    {
    	BillingClient client = (BillingClient)AN_HashStorage.get(nativeHashId);
    	AN_ConsumeParams params = AN_UnityBridge.fromJson(jsonConsumeParams, AN_ConsumeParams.class);
    	client.consumeAsync(params.getConsumeParams(), new ConsumeResponseListener()
		{
			@Override
			public void onConsumeResponse(BillingResult billingResult, String outToken)
			{
				// The billing result and the token of the consumed purchase travel together in one
				// callback.
				AN_OnConsumeResponseResult result = new AN_OnConsumeResponseResult(billingResult, outToken);
				AN_UnityBridge.sendCallback(callback, result);
			}
		});
    }
    
    public static void AcknowledgePurchase(int nativeHashId, String jsonAcknowledgeParams, final AN_CallbackJsonHandler callback)
    {
    	BillingClient client = (BillingClient)AN_HashStorage.get(nativeHashId);
    	AN_AcknowledgePurchaseParams params = AN_UnityBridge.fromJson(jsonAcknowledgeParams, AN_AcknowledgePurchaseParams.class);
    	client.acknowledgePurchase(params.getAcknowledgeParams(), new AcknowledgePurchaseResponseListener()
		{
			@Override
			public void onAcknowledgePurchaseResponse(BillingResult result)
			{
				SA_Result acknowledgeResult;
				// Handled the same way as setup: OK becomes an argument-free SA_Result, and any
				// other code is sent with its debug message.
				if(result.getResponseCode() != BillingClient.BillingResponseCode.OK)
					acknowledgeResult = new SA_Result(result.getResponseCode(), result.getDebugMessage());
				else
					acknowledgeResult = new SA_Result();
				
				AN_UnityBridge.sendCallback(callback, acknowledgeResult);
			}
		});
    }
    
    public static void QuerySkuDetailsAsync(int nativeHashId, String jsonQueryParams, final AN_CallbackJsonHandler callback)
    {
    	BillingClient client = (BillingClient)AN_HashStorage.get(nativeHashId);
    	AN_SkuDetailsParams queryParams = AN_UnityBridge.fromJson(jsonQueryParams, AN_SkuDetailsParams.class);
    	
    	// The library's SkuDetailsParams is built here from the type and SKU list read out of the
    	// JSON.
    	SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
    	builder.setType(queryParams.getType());
    	builder.setSkusList(queryParams.getSkusList());
    	client.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener()
		{
			@Override
			public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList)
			{
				AN_SkuDetailsResult skuDetails = new AN_SkuDetailsResult(result, skuDetailsList);
				AN_UnityBridge.sendCallback(callback, skuDetails);
			}
		});
    }
    
    public static String QueryPurchases(int nativeHashId, String skuType)
    {
    	BillingClient client = (BillingClient)AN_HashStorage.get(nativeHashId);
    	// Unlike the other queries this call is synchronous and returns JSON directly. It reads
    	// the purchases the library holds for the given type rather than waiting on a listener.
    	Purchase.PurchasesResult result = client.queryPurchases(skuType);
    	
    	// The response code is passed on its own as well as inside the BillingResult, so the JSON
    	// carries both.
    	AN_Purchase.PurchasesResult purchasesResult = new AN_Purchase.PurchasesResult(
    			result.getResponseCode(),
    			result.getBillingResult(),
    			result.getPurchasesList());
    	
    	return purchasesResult.toJson();
    }
    
    public static void QueryPurchaseHistoryAsync(int nativeHashId, String skuType, final AN_CallbackJsonHandler callback)
    {
    	BillingClient client = (BillingClient)AN_HashStorage.get(nativeHashId);
    	client.queryPurchaseHistoryAsync(skuType, new PurchaseHistoryResponseListener()
		{
			@Override
			public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList)
			{
				AN_OnPurchaseHistoryResponseResult responseResult = new AN_OnPurchaseHistoryResponseResult(billingResult, purchasesList);
				AN_UnityBridge.sendCallback(callback, responseResult);
			}
		});
    }
    
    public static void EndConnection(int nativeHashId)
    {
    	BillingClient client = (BillingClient)AN_HashStorage.get(nativeHashId);
    	client.endConnection();
    }
    
    public static boolean IsReady(int nativeHashId)
    {
    	BillingClient client = (BillingClient)AN_HashStorage.get(nativeHashId);
    	// Returns false after a disconnect, and StartConnection must then be called again before
    	// further requests.
    	return client.isReady();
    }
    
    public static int IsFeatureSupported(int nativeHashId, String feature)
    {
    	BillingClient client = (BillingClient)AN_HashStorage.get(nativeHashId);
    	BillingResult result = client.isFeatureSupported(feature);
    	// Only the code is returned, for example OK when the feature is supported, so callers
    	// compare it with BillingResponseCode values rather than reading a boolean.
    	return result.getResponseCode();
    }
}
