package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon In-App Purchasing SDK's product description (see PurchasingManager).
 */
public class Item
{
	private final String sku;
	private final String price;

	Item(String sku, String price)
	{
		this.sku = sku;
		this.price = price;
	}

	public String getSku()
	{
		return sku;
	}

	public String getPrice()
	{
		return price;
	}

	@Override
	public String toString()
	{
		return "{\"sku\":\"" + sku + "\",\"price\":\"" + price + "\"}";
	}
}
