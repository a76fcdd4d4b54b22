/*
 * Builds the Play Billing ConsumeParams from the purchase token that Unity's JSON carried.
 */
package com.ixlaza.iapnative.billing;

import com.android.billingclient.api.ConsumeParams;

/**
 * Gson fills m_Builder from Unity's JSON; the library's params are built from it.
 */
public class AN_ConsumeParams
{
	private Builder m_Builder;

	public ConsumeParams getConsumeParams()
	{
		// A token absent from the JSON passes through as null.
		return ConsumeParams.newBuilder().setPurchaseToken(m_Builder.m_PurchaseToken).build();
	}

	public class Builder
	{
		private String m_PurchaseToken;
	}
}
