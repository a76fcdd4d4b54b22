/*
 * Holds purchase-flow settings in the nested Builder, as read from JSON, and turns them into the
 * library's BillingFlowParams when a purchase is launched. The SkuDetails is not part of the JSON.
 * It is fetched from AN_HashStorage by m_SkuNativeHashId, the same storage that AN_SkuDetails
 * registers its objects in.
 */
package com.ixlaza.iapnative.billing;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.ixlaza.iapnative.core.utility.AN_HashStorage;

public class AN_BillingFlowParams
{
	private Builder m_Builder;	
	
	public BillingFlowParams getBillingFlowParams()
	{
		BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
		builder.setSkuDetails((SkuDetails)AN_HashStorage.get(m_Builder.m_SkuNativeHashId));
		builder.setObfuscatedAccountId(m_Builder.m_AccountId);
		builder.setObfuscatedProfileId(m_Builder.m_ProfileId);
		builder.setVrPurchaseFlow(m_Builder.m_IsVrPurchaseFlow);
		// Replacement settings apply only when an old SKU is given. With null or "" they are
		// skipped, and m_PurchaseToken and the proration mode are then ignored.
		if((m_Builder.m_OldSku != null) && (m_Builder.m_OldSku.length() > 0))
		{
			builder.setOldSku(m_Builder.m_OldSku, m_Builder.m_PurchaseToken);
			builder.setReplaceSkusProrationMode(m_Builder.m_ReplaceSkusProrationMode);
		}
		return builder.build();
	}
	
	public class Builder
	{
		private String m_AccountId;
		private String m_ProfileId;
		private String m_OldSku;
		private String m_PurchaseToken;
		private int m_ReplaceSkusProrationMode = BillingFlowParams.ProrationMode.UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY;
		private boolean m_IsVrPurchaseFlow = false;
		private int m_SkuNativeHashId = 0;
	}
}
