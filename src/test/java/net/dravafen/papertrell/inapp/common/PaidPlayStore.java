package net.dravafen.papertrell.inapp.common;

import android.content.Intent;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** Test only: the Google Play stand-in of the current store session answers its purchase as paid, with a receipt. */
public class PaidPlayStore implements InApp {
	private final InAppPlayStore store;

	private PaidPlayStore(InAppPlayStore store) {
		this.store = store;
	}

	/** Call once the app has set up the store session that buys (PurchaseHandler.purchaseItem). */
	public static void payThisPurchase() throws Exception {
		Field inApp = InAppPurchase.class.getDeclaredField("inApp");
		inApp.setAccessible(true);
		inApp.set(InAppPurchase.getInstance(), new PaidPlayStore((InAppPlayStore) inApp.get(InAppPurchase.getInstance())));
	}

	public void purchaseItem(boolean isSubscription) {
		String sku = field("productId");
		((InAppPurchaseListener) field("listener")).onPurchaseComplete(
				new InAppPurchaseResult(true, "", sku, "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token\"}"));
	}

	public void getProductInfo(ArrayList<String> ids, IProductInfo listener) {
		store.getProductInfo(ids, listener);
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onResumeInApp() {
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) {
		try {
			Field f = InAppPlayStore.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(store);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
