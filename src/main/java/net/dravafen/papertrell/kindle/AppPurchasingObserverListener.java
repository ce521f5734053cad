/*
 * Callbacks from AppPurchasingObserver, grouped by the Amazon response they come from: user id,
 * item data, purchase and purchase updates. Failures carry the request id. Purchase outcomes carry
 * user and SKU, and successes also the purchase token. Revoked SKUs from a history response arrive
 * before its receipts.
 */
package net.dravafen.papertrell.kindle;

import com.amazon.inapp.purchasing.Item;

import java.util.Map;
import java.util.Set;

/**
 * What AppPurchasingObserver makes of each Amazon store response.
 */
public interface AppPurchasingObserverListener
{
	/**
	 * userChanged is true only when an earlier id was seen in this process and differs.
	 */
	public void onGetUserIdResponseSuccessful(String userId, boolean userChanged);

	public void onGetUserIdResponseFailed(String requestId);

	public void onItemDataResponseSuccessfulWithUnavailableSkus(Set<String> unavailableSkus);

	public void onItemDataResponseSuccessful(Map<String, Item> itemData);

	public void onItemDataResponseFailed(String requestId);

	/**
	 * Follows every successful item data response, with the items that have a price.
	 */
	public void onProductPriceReceived(Map<String, Item> itemData);

	public void onPurchaseResponseSuccess(String userId, String sku, String purchaseToken);

	public void onPurchaseResponseAlreadyEntitled(String userId, String sku);

	public void onPurchaseResponseInvalidSKU(String userId, String sku);

	public void onPurchaseResponseFailed(String requestId, String sku);

	public void onPurchaseUpdatesResponseSuccess(String userId, String sku, String purchaseToken);

	public void onPurchaseUpdatesResponseSuccessRevokedSku(String userId, String revokedSku);

	public void onPurchaseUpdatesResponseFailed(String requestId);
}
