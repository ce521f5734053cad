package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Stand-in for the Amazon In-App Purchasing SDK's observer base class (the Amazon Appstore is
 * not rebuilt; see PurchasingManager). A response the subclass does not handle is dropped.
 */
public abstract class BasePurchasingObserver
{
	public BasePurchasingObserver(Context context)
	{
	}

	public void onGetUserIdResponse(GetUserIdResponse response)
	{
	}

	public void onItemDataResponse(ItemDataResponse response)
	{
	}

	public void onPurchaseResponse(PurchaseResponse response)
	{
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
	}
}
