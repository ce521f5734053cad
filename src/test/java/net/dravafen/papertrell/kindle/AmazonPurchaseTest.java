/*
 * Buys one SKU through InAppKindle the way PurchaseHandler does, and checks what reaches the
 * listener, with and without PaidStore told to pay.
 */
package net.dravafen.papertrell.kindle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazon.inapp.purchasing.PaidStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import net.dravafen.papertrell.inapp.common.InAppPurchaseListener;
import net.dravafen.papertrell.inapp.common.InAppPurchaseResult;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseTest {
	private static final String SKU = "net.dravafen.papertrell.shelf1000.tier2";
	private InAppKindle kindle;
	/**
	 * Written by onPurchaseComplete; it stays null if the looper never delivers an answer.
	 */
	private InAppPurchaseResult result;

	/** Buys as PurchaseHandler does: the purchase starts once the store's setup (its user id) is complete. */
	private InAppPurchaseResult buy(boolean paid) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		kindle = new InAppKindle(activity, SKU, new InAppPurchaseListener() {
			public void onSetUpComplete(boolean isSuccess) {
				kindle.purchaseItem(false);
			}

			public void onPurchaseComplete(InAppPurchaseResult purchase) {
				result = purchase;
			}

			public boolean launchAddAccount() {
				return false;
			}
		});
		// Registered before the main looper is idled, which is when the setup callback and the
		// purchase it starts get to run.
		if (paid)
			PaidStore.payNextPurchase(SKU);
		ShadowLooper.idleMainLooper();
		return result;
	}

	@Test
	public void amazonStoreStandInAnswersUnpaid() throws Exception {
		InAppPurchaseResult unpaid = buy(false);
		// An unpaid purchase reports failure, with the message Failed and no receipt.
		assertFalse(unpaid.isSuccess());
		assertEquals("Failed", unpaid.getMessage());
		assertNull(unpaid.getResponse());
	}

	@Test
	public void paidAmazonReceiptReachesTheListenerAndIsCounted() throws Exception {
		InAppPurchaseResult paid = buy(true);
		assertTrue(paid.isSuccess());
		assertEquals(SKU, paid.getProductId());
		// A paid purchase carries the SKU and a receipt starting with token-, and the stored SKU
		// data counts one unit held.
		assertTrue(paid.getResponse().startsWith("token-"));
		AppPurchasingObserver.PurchaseDataStorage storage = new AppPurchasingObserver.PurchaseDataStorage(
				Robolectric.buildActivity(Activity.class).get());
		assertEquals(1, storage.getSKUData(SKU).getHaveQuantity());
	}
}
