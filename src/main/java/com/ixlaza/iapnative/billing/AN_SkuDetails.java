/*
 * Copies the fields of a library SkuDetails into plain fields for serialization. It also registers
 * the original object in AN_HashStorage and keeps the returned id in m_SkuDetailsHashId. Through
 * that id Unity can refer back to the same object, which AN_BillingFlowParams looks up by id when
 * a purchase is launched.
 */
package com.ixlaza.iapnative.billing;

import com.android.billingclient.api.SkuDetails;
import com.ixlaza.iapnative.core.utility.AN_HashStorage;

public class AN_SkuDetails
{
	private String m_Type;
	private String m_Sku;
	private String m_Title;
	private String m_Description;
	private String m_FreeTrialPeriod;
	private String m_IconUrl;
	private String m_IntroductoryPrice;
	/**
	 * Stored in micro-units of the currency, so 1,990,000 stands for 1.99.
	 */
	private long m_IntroductoryPriceAmountMicros;
	private String m_IntroductoryPriceCycles;
	private String m_IntroductoryPricePeriod;
	private String m_OriginalPrice;
	private long m_OriginalPriceAmountMicros;
	private String m_Price;
	private long m_PriceAmountMicros;
	private String m_PriceCurrencyCode;
	private String m_SubscriptionPeriod;
	private String m_OriginalJson;
	private int m_SkuDetailsHashId;
				
	public AN_SkuDetails(final SkuDetails skuDetails)
	{		
		m_Type = skuDetails.getType();
		m_Sku = skuDetails.getSku();
		m_Title = skuDetails.getTitle();
		m_Description = skuDetails.getDescription();
		m_FreeTrialPeriod = skuDetails.getFreeTrialPeriod();
		m_IconUrl = skuDetails.getIconUrl();
		m_IntroductoryPrice = skuDetails.getIntroductoryPrice();
		m_IntroductoryPriceAmountMicros = skuDetails.getIntroductoryPriceAmountMicros();
		// Stored as text, so a count of 2 cycles becomes "2".
		m_IntroductoryPriceCycles = Integer.toString(skuDetails.getIntroductoryPriceCycles());
		m_IntroductoryPricePeriod = skuDetails.getIntroductoryPricePeriod();
		m_OriginalPrice = skuDetails.getOriginalPrice();
		m_OriginalPriceAmountMicros = skuDetails.getOriginalPriceAmountMicros();
		m_Price = skuDetails.getPrice();
		m_PriceAmountMicros = skuDetails.getPriceAmountMicros();
		m_PriceCurrencyCode = skuDetails.getPriceCurrencyCode();
		m_SubscriptionPeriod = skuDetails.getSubscriptionPeriod();
		m_OriginalJson = skuDetails.getOriginalJson();
		
		// Registration happens once for each wrapper constructed, and the id is serialized with
		// the other fields.
		m_SkuDetailsHashId = AN_HashStorage.add(skuDetails);
	}
}
