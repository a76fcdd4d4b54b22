/*
 * Packs a purchase-history answer for Unity: a non-OK response code becomes an SA_Error, and each
 * PurchaseHistoryRecord becomes an AN_Purchase, the same type AN_PurchasesUpdatedResult uses.
 */
package com.ixlaza.iapnative.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.ixlaza.iapnative.core.templates.SA_Error;
import com.ixlaza.iapnative.core.templates.SA_Result;

import java.util.ArrayList;
import java.util.List;

public class AN_OnPurchaseHistoryResponseResult extends SA_Result
{
	/**
	 * Starts empty, so the JSON holds an empty array when no records come.
	 */
	private List<AN_Purchase> m_PurchaseHistoryRecordList = new ArrayList<>();

	public AN_OnPurchaseHistoryResponseResult(BillingResult result, List<PurchaseHistoryRecord> records)
	{
		if(result.getResponseCode() != BillingClient.BillingResponseCode.OK)
			setError(new SA_Error(result.getResponseCode(), result.getDebugMessage()));
		// The error and the records are filled independently; the in-memory BillingClient sends
		// null records whenever it is not connected.
		if(records != null)
			for(PurchaseHistoryRecord record : records)
				m_PurchaseHistoryRecordList.add(new AN_Purchase(record));
	}
}
