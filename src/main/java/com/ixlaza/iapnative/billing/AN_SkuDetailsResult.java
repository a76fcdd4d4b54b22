/*
 * Packs a product-details answer for Unity: a non-OK code becomes an SA_Error, and every
 * SkuDetails is wrapped as an AN_SkuDetails carrying the fields Unity reads, such as m_Price.
 */
package com.ixlaza.iapnative.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.ixlaza.iapnative.core.templates.SA_Error;
import com.ixlaza.iapnative.core.templates.SA_Result;

import java.util.ArrayList;
import java.util.List;

public class AN_SkuDetailsResult extends SA_Result
{
	/**
	 * Unity later sends each entry's m_SkuDetailsHashId back as m_SkuNativeHashId to launch a
	 * billing flow.
	 */
	private List<AN_SkuDetails> m_SkuDetailsList = new ArrayList<>();

	/**
	 * Each SkuDetails is stored in AN_HashStorage by AN_SkuDetails. A null list gives an empty one.
	 */
	public AN_SkuDetailsResult(BillingResult result, List<SkuDetails> skuDetailsList)
	{
		if(result.getResponseCode() != BillingClient.BillingResponseCode.OK)
			setError(new SA_Error(result.getResponseCode(), result.getDebugMessage()));
		if(skuDetailsList != null)
			for(SkuDetails skuDetails : skuDetailsList)
				m_SkuDetailsList.add(new AN_SkuDetails(skuDetails));
	}
}
