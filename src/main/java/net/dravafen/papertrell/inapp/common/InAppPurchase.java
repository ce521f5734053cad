/*
 * Singleton that forwards billing calls to one InApp implementation, chosen in setUp by comparing
 * the configured app store name with the Kindle store string: InAppKindle on a match,
 * InAppPlayStore otherwise. setUp must run before purchaseItem or getProductInfo, which call
 * through without a null check. The activity-result and resume hooks do nothing until a store has
 * been set up.
 */
package net.dravafen.papertrell.inapp.common;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.kindle.InAppKindle;

/**
 * Sends billing calls to the store that R.string.curr_app_store_type names. Each setUp replaces
 * the store session, so the listener of the last setUp gets the results.
 */
public class InAppPurchase
{
	private static final InAppPurchase instance = new InAppPurchase();
	private InApp inApp;

	public static InAppPurchase getInstance()
	{
		return instance;
	}

	public void setUp(Context mContext, String productId, InAppPurchaseListener listener)
	{
		// Any store name other than the Kindle one falls to the Play Store implementation.
		if (PapyrusBaseLibraryActivity.getAppStoreName(mContext).equals(mContext.getString(R.string.app_store_type_kindle)))
			inApp = new InAppKindle(mContext, productId, listener);
		else
			inApp = new InAppPlayStore(productId, listener);
	}

	public void purchaseItem(boolean isSubscription)
	{
		inApp.purchaseItem(isSubscription);
	}

	public void getProductInfo(ArrayList<String> arrProductIDs, IProductInfo listener)
	{
		inApp.getProductInfo(arrProductIDs, listener);
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (inApp != null)
			inApp.handleActivityResult(requestCode, resultCode, data);
	}

	public void onResumeInApp()
	{
		if (inApp != null)
			inApp.onResumeInApp();
	}
}
