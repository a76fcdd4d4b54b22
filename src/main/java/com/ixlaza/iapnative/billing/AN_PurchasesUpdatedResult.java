/*
 * Packs a billing-flow outcome for Unity, the answer the builder's purchases listener receives: a
 * non-OK code becomes an SA_Error, and each Purchase is wrapped as an AN_Purchase.
 */
package com.ixlaza.iapnative.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.ixlaza.iapnative.core.templates.SA_Error;
import com.ixlaza.iapnative.core.templates.SA_Result;

import java.util.ArrayList;
import java.util.List;

public class AN_PurchasesUpdatedResult extends SA_Result
{
	/**
	 * Starts empty, so a canceled flow still shows Unity an m_Purchases array of size 0.
	 */
	private List<AN_Purchase> m_Purchases = new ArrayList<>();

	/**
	 * A null list, as a failed or canceled flow gives, leaves m_Purchases empty.
	 */
	public AN_PurchasesUpdatedResult(BillingResult result, List<Purchase> purchases)
	{
		// The error and the purchases are set independently, so purchases sent with a non-OK code
		// are still copied.
		if(result.getResponseCode() != BillingClient.BillingResponseCode.OK)
			setError(new SA_Error(result.getResponseCode(), result.getDebugMessage()));
		if(purchases != null)
			for(Purchase purchase : purchases)
				m_Purchases.add(new AN_Purchase(purchase));
	}
}
