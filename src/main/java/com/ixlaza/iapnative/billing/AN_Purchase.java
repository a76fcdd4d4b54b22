/*
 * Flattens a library Purchase or PurchaseHistoryRecord into plain fields so it can be serialized
 * for Unity. The nested PurchasesResult adds the raw response code to a purchases-updated result
 * for the synchronous QueryPurchases call.
 */
package com.ixlaza.iapnative.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

public class AN_Purchase
{
	private String m_DeveloperPayload;
	private String m_OrderId;
	private String m_OriginalJson;
	private String m_PackageName;
	/**
	 * Holds the library's purchase-state constant unchanged, for example PURCHASED or PENDING.
	 */
	private int m_PurchaseState;
	/**
	 * Milliseconds since the epoch, as the library reports it.
	 */
	private long m_PurchaseTime;
	private String m_PurchaseToken;
	private String m_Signature;
	private String m_Sku;	
	private boolean m_IsAcknowledged;
	private boolean m_IsAutoRenewing;
		
	/**
	 * Takes a snapshot of every getter once, at construction.
	 */
	public AN_Purchase(Purchase purchase)
	{
		m_DeveloperPayload = purchase.getDeveloperPayload();
		m_OrderId = purchase.getOrderId();
		m_OriginalJson = purchase.getOriginalJson();
		m_PackageName = purchase.getPackageName();
		m_PurchaseState = purchase.getPurchaseState();
		m_PurchaseTime = purchase.getPurchaseTime();
		m_PurchaseToken = purchase.getPurchaseToken();
		m_Signature = purchase.getSignature();
		m_Sku = purchase.getSku();
		m_IsAcknowledged = purchase.isAcknowledged();
		m_IsAutoRenewing = purchase.isAutoRenewing();
	}
	
	/**
	 * Copies the getters that a history record has. The order, package, state, acknowledged and
	 * auto-renewing fields keep their defaults.
	 */
	public AN_Purchase(PurchaseHistoryRecord record)
	{
		m_DeveloperPayload = record.getDeveloperPayload();
		m_OriginalJson = record.getOriginalJson();
		m_PurchaseTime = record.getPurchaseTime();
		m_PurchaseToken = record.getPurchaseToken();
		m_Signature = record.getSignature();
		m_Sku = record.getSku();
	}
	
	/**
	 * Reuses the parent's handling of the BillingResult and the purchase list. m_ResponseCode
	 * holds the separate code from Purchase.PurchasesResult.getResponseCode.
	 */
	public static class PurchasesResult extends AN_PurchasesUpdatedResult
	{
		public int m_ResponseCode;
		
		public PurchasesResult(int responseCode, BillingResult result, List<Purchase> purchases)
		{
			super(result, purchases);
			m_ResponseCode = responseCode;
		}
	}
}
