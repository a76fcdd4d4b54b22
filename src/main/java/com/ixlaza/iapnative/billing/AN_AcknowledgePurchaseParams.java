/*
 * Builds the Play Billing acknowledgement params from the purchase token that Unity's JSON
 * carried.
 */
package com.ixlaza.iapnative.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;

/**
 * Gson fills m_Builder from Unity's JSON; the library's params are built from it.
 */
public class AN_AcknowledgePurchaseParams
{
	private Builder m_Builder;

	public AcknowledgePurchaseParams getAcknowledgeParams()
	{
		// If the JSON has no m_Builder, the field stays null and this line throws
		// NullPointerException.
		return AcknowledgePurchaseParams.newBuilder().setPurchaseToken(m_Builder.m_PurchaseToken).build();
	}

	public class Builder
	{
		private String m_PurchaseToken;
	}
}
