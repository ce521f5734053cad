package com.amazon.inapp.purchasing;

import java.lang.reflect.Field;

/** Test only: the Amazon stand-in answers the next purchase as paid, with a receipt for the SKU. */
public class PaidStore extends BasePurchasingObserver {
	private final BasePurchasingObserver app;
	private final String sku;

	private PaidStore(BasePurchasingObserver app, String sku) {
		super(null);
		this.app = app;
		this.sku = sku;
	}

	/** Call once the app has registered its observer. */
	public static void payNextPurchase(String sku) throws Exception {
		Field observer = PurchasingManager.class.getDeclaredField("observer");
		observer.setAccessible(true);
		PurchasingManager.registerObserver(new PaidStore((BasePurchasingObserver) observer.get(null), sku));
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		app.onPurchaseResponse(new PurchaseResponse(response.getRequestId(), response.getUserId(),
				PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku, "token-" + response.getRequestId())));
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		app.onPurchaseUpdatesResponse(response);
	}
}
