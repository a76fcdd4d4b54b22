/*
 * Configures a BillingClient.Builder held in AN_HashStorage under an integer handle and turns it
 * into a BillingClient. EnablePendingPurchases and SetListener change the builder in place, so
 * they take effect only if called before Build. Build returns the new client wrapped in an
 * AN_LinkedObject as JSON, and AN_BillingClient then uses that client.
 */
package com.ixlaza.iapnative.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.ixlaza.iapnative.core.interfaces.AN_CallbackJsonHandler;
import com.ixlaza.iapnative.core.templates.AN_LinkedObject;
import com.ixlaza.iapnative.core.utility.AN_HashStorage;
import com.ixlaza.iapnative.core.utility.AN_UnityBridge;

import java.util.List;

public class AN_BillingClientBuilder
{
	public static void EnablePendingPurchases(int nativeHashId)
	{
		BillingClient.Builder builder = (BillingClient.Builder)AN_HashStorage.get(nativeHashId);
		builder.enablePendingPurchases();
	}
	
	public static void SetListener(int nativeHashId, final AN_CallbackJsonHandler callback)
	{
		BillingClient.Builder builder = (BillingClient.Builder)AN_HashStorage.get(nativeHashId);
		// This listener receives every purchase update for the client built from this builder,
		// including results of LaunchBillingFlow, and forwards each as an
		// AN_PurchasesUpdatedResult.
		builder.setListener(new PurchasesUpdatedListener()
		{	
			@Override
			public void onPurchasesUpdated(BillingResult result, List<Purchase> outPurchases)
			{
				AN_PurchasesUpdatedResult response = new AN_PurchasesUpdatedResult(result, outPurchases);
				AN_UnityBridge.sendCallback(callback, response);
			}
		});
	}
	
	public static String Build(int nativeHashId)
	{
		BillingClient.Builder builder = (BillingClient.Builder)AN_HashStorage.get(nativeHashId);
		BillingClient client = builder.build();
		return new AN_LinkedObject(client).toJson();
	}
}
