package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Amazon In-App Purchasing SDK's PurchasingManager. The Amazon Appstore and its
 * billing are not rebuilt: this answers as the store of a user who has bought nothing here. The
 * user id request succeeds, every SKU is unavailable (no prices), every purchase fails and the
 * purchase history is empty. Each answer reaches the registered observer later on the main
 * thread, under the request id returned at once.
 */
public final class PurchasingManager
{
	static final String USER_ID = "stand-in-user";

	private static BasePurchasingObserver observer;

	private PurchasingManager()
	{
	}

	private static void post(Runnable answer)
	{
		new Handler(Looper.getMainLooper()).post(answer);
	}

	public static void registerObserver(BasePurchasingObserver purchasingObserver)
	{
		observer = purchasingObserver;
	}

	public static String initiateGetUserIdRequest()
	{
		final String requestId = UUID.randomUUID().toString();
		final BasePurchasingObserver target = observer;
		post(() -> target.onGetUserIdResponse(new GetUserIdResponse(requestId,
				GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID)));
		return requestId;
	}

	public static String initiateItemDataRequest(Set<String> skus)
	{
		final String requestId = UUID.randomUUID().toString();
		final BasePurchasingObserver target = observer;
		final Set<String> unavailableSkus = new HashSet<String>(skus);
		post(() -> target.onItemDataResponse(new ItemDataResponse(requestId,
				unavailableSkus.isEmpty() ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
						: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
				Collections.<String, Item>emptyMap(), unavailableSkus)));
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku)
	{
		final String requestId = UUID.randomUUID().toString();
		final BasePurchasingObserver target = observer;
		post(() -> target.onPurchaseResponse(new PurchaseResponse(requestId, USER_ID,
				PurchaseResponse.PurchaseRequestStatus.FAILED, null)));
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset)
	{
		final String requestId = UUID.randomUUID().toString();
		final BasePurchasingObserver target = observer;
		post(() -> target.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, USER_ID,
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
				Collections.<Receipt>emptySet(), Collections.<String>emptySet())));
		return requestId;
	}
}
