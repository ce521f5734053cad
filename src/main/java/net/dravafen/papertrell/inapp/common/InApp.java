/*
 * Contract for one store's billing; InAppPurchase builds one implementation per setUp and forwards
 * each of these calls to it.
 */
package net.dravafen.papertrell.inapp.common;

import android.content.Intent;

import java.util.ArrayList;

/**
 * One app store's billing, as InAppPurchase drives it.
 */
public interface InApp
{
	public void purchaseItem(boolean isSubscription);

	public void handleActivityResult(int requestCode, int resultCode, Intent data);

	public void getProductInfo(ArrayList<String> arrProductIDs, IProductInfo listener);

	public void onResumeInApp();
}
