package net.dravafen.papertrell.inapp.common;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for Google Play In-app Billing (the Play Store's billing service and the app's link
 * to it), which is not rebuilt. It answers as a store that sells nothing: setup succeeds, no
 * product has a price, and every purchase ends as not purchased. Answers arrive later on the
 * main thread, as a store's do.
 */
class InAppPlayStore implements InApp
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String productId;
	private final InAppPurchaseListener listener;

	InAppPlayStore(String productId, final InAppPurchaseListener listener)
	{
		this.productId = productId;
		this.listener = listener;
		handler.post(() -> listener.onSetUpComplete(true));
	}

	@Override
	public void purchaseItem(boolean isSubscription)
	{
		handler.post(() -> listener.onPurchaseComplete(new InAppPurchaseResult(false, "Purchase cancelled", productId, null)));
	}

	@Override
	public void getProductInfo(ArrayList<String> arrProductIDs, final IProductInfo productListener)
	{
		handler.post(() -> productListener.onProductInfoRecieved(new HashMap<String, ProductInfo>()));
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	public void onResumeInApp()
	{
	}
}
