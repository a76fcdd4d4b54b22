/*
 * Packs one consume answer for Unity: any non-OK response code becomes an SA_Error, and the
 * purchase token travels with it so Unity can match the answer to its request.
 */
package com.ixlaza.iapnative.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.ixlaza.iapnative.core.templates.SA_Error;
import com.ixlaza.iapnative.core.templates.SA_Result;

public class AN_OnConsumeResponseResult extends SA_Result
{
	private String m_PurchaseToken;

	public AN_OnConsumeResponseResult(BillingResult result, String outPurchaseToken)
	{
		// A non-OK code sets an error. An empty debug message still leaves HasError false.
		if(result.getResponseCode() != BillingClient.BillingResponseCode.OK)
			setError(new SA_Error(result.getResponseCode(), result.getDebugMessage()));
		// Stored whatever the response code is.
		m_PurchaseToken = outPurchaseToken;
	}
}
