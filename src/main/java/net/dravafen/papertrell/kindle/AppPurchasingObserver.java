/*
 * Amazon purchasing observer that turns each store response into calls on
 * AppPurchasingObserverListener and records purchase requests in SharedPreferences through
 * PurchaseDataStorage. A user id response starts a purchase-updates request. Item data responses
 * report unavailable SKUs, then items, then prices. Purchase responses mark a successful request
 * received and drop any other. Updates responses report revoked SKUs before receipts. setListener
 * must be called before responses arrive, since every handler calls the listener without a null
 * check. PurchaseData and SKUData are the stored records, each kept as newline-joined fields.
 */
package net.dravafen.papertrell.kindle;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.HashSet;
import java.util.Set;

import net.dravafen.papertrell.utils.Utils;

/**
 * Receives the Amazon store's responses, keeps the purchase requests in PurchaseDataStorage and
 * hands each response on to the listener.
 */
public class AppPurchasingObserver extends BasePurchasingObserver
{
	private static final String TAG = "AppPurchasingObserver";
	/**
	 * Static, so a user change is detected across observer instances in one process; the first
	 * successful id after start never counts as a change.
	 */
	private static String currentUserId = null;

	private final PurchaseDataStorage purchaseDataStorage;
	private AppPurchasingObserverListener listener;

	public AppPurchasingObserver(Activity activity, PurchaseDataStorage purchaseDataStorage)
	{
		super(activity);
		this.purchaseDataStorage = purchaseDataStorage;
	}

	public void setListener(AppPurchasingObserverListener listener)
	{
		this.listener = listener;
	}

	/**
	 * After a user id the purchase history is asked for, so purchases made elsewhere reach the
	 * listener too.
	 */
	@Override
	public void onGetUserIdResponse(GetUserIdResponse response)
	{
		Utils.Logd(TAG, "onGetUserIdResponse: " + response.getUserIdRequestStatus());
		if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)
		{
			// Null then "u1" gives false; "u1" then "u2" gives true.
			boolean userChanged = currentUserId != null && !currentUserId.equals(response.getUserId());
			currentUserId = response.getUserId();
			listener.onGetUserIdResponseSuccessful(currentUserId, userChanged);
			// Offset.BEGINNING asks for the whole purchase history rather than changes since a
			// saved offset.
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		}
		else
		{
			listener.onGetUserIdResponseFailed(response.getRequestId());
		}
	}

	@Override
	public void onItemDataResponse(ItemDataResponse response)
	{
		Utils.Logd(TAG, "onItemDataResponse: " + response.getItemDataRequestStatus());
		switch (response.getItemDataRequestStatus())
		{
		case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
			listener.onItemDataResponseSuccessfulWithUnavailableSkus(response.getUnavailableSkus());
			// the available items follow as in a plain success
		case SUCCESSFUL:
			listener.onItemDataResponseSuccessful(response.getItemData());
			// onProductPriceReceived gets the same item map, right after
			// onItemDataResponseSuccessful.
			listener.onProductPriceReceived(response.getItemData());
			break;
		default:
			listener.onItemDataResponseFailed(response.getRequestId());
		}
	}

	/**
	 * Only a successful purchase stays in the storage, to be fulfilled; the receipt gives its SKU.
	 */
	@Override
	public void onPurchaseResponse(PurchaseResponse response)
	{
		String requestId = response.getRequestId();
		Receipt receipt = response.getReceipt();
		String sku = receipt == null ? null : receipt.getSku();
		Utils.Logd(TAG, "onPurchaseResponse: " + response.getPurchaseRequestStatus() + " requestId " + requestId);
		switch (response.getPurchaseRequestStatus())
		{
		case SUCCESSFUL:
			// The request is rewritten as RECEIVED with its SKU and token, and the SKU's owned
			// count rises by one; the early return keeps it out of the removal below.
			purchaseDataStorage.setPurchaseReceived(requestId, sku, receipt.getPurchaseToken());
			listener.onPurchaseResponseSuccess(response.getUserId(), sku, receipt.getPurchaseToken());
			return;
		case ALREADY_ENTITLED:
			listener.onPurchaseResponseAlreadyEntitled(response.getUserId(), sku);
			break;
		case INVALID_SKU:
			listener.onPurchaseResponseInvalidSKU(response.getUserId(), sku);
			break;
		default:
			listener.onPurchaseResponseFailed(requestId, sku);
		}
		// Already-entitled, invalid-SKU and failed requests are deleted from storage, so no record
		// of them is left to fulfil.
		purchaseDataStorage.removePurchaseData(requestId);
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		Utils.Logd(TAG, "onPurchaseUpdatesResponse: " + response.getPurchaseUpdatesRequestStatus());
		if (response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL)
		{
			listener.onPurchaseUpdatesResponseFailed(response.getRequestId());
			return;
		}
		// Neither loop writes to PurchaseDataStorage; history only reaches the listener.
		for (String revokedSku : response.getRevokedSkus())
			listener.onPurchaseUpdatesResponseSuccessRevokedSku(response.getUserId(), revokedSku);
		for (Receipt receipt : response.getReceipts())
			listener.onPurchaseUpdatesResponseSuccess(response.getUserId(), receipt.getSku(), receipt.getPurchaseToken());
	}

	/**
	 * Purchase requests by request id and the count of each SKU, in SharedPreferences, so that a
	 * purchase answered while the app was away is fulfilled at the next start.
	 */
	public static class PurchaseDataStorage
	{
		/**
		 * Request id mapped to "state\nsku\ntoken\nfulfilled".
		 */
		private final SharedPreferences requests;
		/**
		 * SKU mapped to "owned\nconsumed".
		 */
		private final SharedPreferences skus;

		public PurchaseDataStorage(Activity activity)
		{
			requests = activity.getSharedPreferences("kindle.purchase.requests", Context.MODE_PRIVATE);
			skus = activity.getSharedPreferences("kindle.purchase.skus", Context.MODE_PRIVATE);
		}

		public PurchaseData newPurchaseData(String requestId)
		{
			// A new request starts SENT with empty SKU and token, and is stored at once so a
			// response after a restart still finds it.
			PurchaseData purchaseData = new PurchaseData(requestId, PurchaseData.STATE_SENT, "", "", false);
			save(purchaseData);
			return purchaseData;
		}

		public Set<String> getAllRequestIds()
		{
			// Copies the key set, so callers can save or remove entries while iterating over it.
			return new HashSet<String>(requests.getAll().keySet());
		}

		public PurchaseData getPurchaseData(String requestId)
		{
			String stored = requests.getString(requestId, null);
			if (stored == null)
				return null;
			// A new request is stored as "SENT\n\n\nfalse", which splits into state SENT, empty
			// SKU, empty token and false.
			String[] fields = stored.split("\n", -1);
			return new PurchaseData(requestId, fields[0], fields[1], fields[2], Boolean.parseBoolean(fields[3]));
		}

		public boolean isRequestStateSent(String requestId)
		{
			PurchaseData purchaseData = getPurchaseData(requestId);
			// False both for unknown ids and for requests already received or fulfilled.
			return purchaseData != null && PurchaseData.STATE_SENT.equals(purchaseData.requestState);
		}

		public void setRequestStateFulfilled(String requestId)
		{
			PurchaseData purchaseData = getPurchaseData(requestId);
			// Only the state changes; SKU, token and token flag are written back as read.
			purchaseData.requestState = PurchaseData.STATE_FULFILLED;
			save(purchaseData);
		}

		/**
		 * The request that holds the token is marked fulfilled and its SKU counts one more consumed.
		 */
		public void setPurchaseTokenFulfilled(String purchaseToken)
		{
			// Every stored request whose token matches is flagged and adds one consumed to its
			// SKU, e.g. owned 2, consumed 0 becomes owned 2, consumed 1.
			for (String requestId : getAllRequestIds())
			{
				PurchaseData purchaseData = getPurchaseData(requestId);
				if (purchaseToken.equals(purchaseData.purchaseToken))
				{
					purchaseData.purchaseTokenFulfilled = true;
					save(purchaseData);
					SKUData skuData = getSKUData(purchaseData.sku);
					saveSKUData(purchaseData.sku, skuData.haveQuantity, skuData.consumedQuantity + 1);
				}
			}
		}

		public SKUData getSKUData(String sku)
		{
			String stored = skus.getString(sku, null);
			if (stored == null)
				return null;
			String[] quantities = stored.split("\n");
			// "3\n1" reads as 3 owned and 1 consumed.
			return new SKUData(sku, Integer.parseInt(quantities[0]), Integer.parseInt(quantities[1]));
		}

		void setPurchaseReceived(String requestId, String sku, String purchaseToken)
		{
			// Overwrites the SENT record for this request id and starts its token flag at false.
			save(new PurchaseData(requestId, PurchaseData.STATE_RECEIVED, sku, purchaseToken, false));
			SKUData skuData = getSKUData(sku);
			// The first purchase of a SKU stores 1 owned and 0 consumed; later ones add one to
			// owned and keep consumed.
			saveSKUData(sku, skuData == null ? 1 : skuData.haveQuantity + 1, skuData == null ? 0 : skuData.consumedQuantity);
		}

		void removePurchaseData(String requestId)
		{
			requests.edit().remove(requestId).commit();
		}

		private void save(PurchaseData purchaseData)
		{
			// Joined in the order getPurchaseData reads back: state, SKU, token, flag; commit
			// writes before returning.
			requests.edit().putString(purchaseData.requestId, purchaseData.requestState + "\n" + purchaseData.sku + "\n"
					+ purchaseData.purchaseToken + "\n" + purchaseData.purchaseTokenFulfilled).commit();
		}

		private void saveSKUData(String sku, int haveQuantity, int consumedQuantity)
		{
			skus.edit().putString(sku, haveQuantity + "\n" + consumedQuantity).commit();
		}
	}

	/**
	 * One request's record: SENT when created, RECEIVED after a successful purchase response,
	 * FULFILLED through setRequestStateFulfilled; the token flag is set separately by
	 * setPurchaseTokenFulfilled.
	 */
	public static class PurchaseData
	{
		static final String STATE_SENT = "SENT";
		static final String STATE_RECEIVED = "RECEIVED";
		static final String STATE_FULFILLED = "FULFILLED";

		private final String requestId;
		private String requestState;
		private final String sku;
		private final String purchaseToken;
		private boolean purchaseTokenFulfilled;

		PurchaseData(String requestId, String requestState, String sku, String purchaseToken, boolean purchaseTokenFulfilled)
		{
			this.requestId = requestId;
			this.requestState = requestState;
			this.sku = sku;
			this.purchaseToken = purchaseToken;
			this.purchaseTokenFulfilled = purchaseTokenFulfilled;
		}

		public String getRequestState()
		{
			return requestState;
		}

		public String getSKU()
		{
			return sku;
		}

		public String getPurchaseToken()
		{
			return purchaseToken;
		}

		public boolean isPurchaseTokenFulfilled()
		{
			return purchaseTokenFulfilled;
		}

		@Override
		public String toString()
		{
			// The text leaves out the request id and the token flag.
			return "requestState (" + requestState + ") sku (" + sku + ") purchaseToken (" + purchaseToken + ")";
		}
	}

	/**
	 * A snapshot of one SKU's owned and consumed counts as read from storage; changes are written
	 * through saveSKUData, not through this object.
	 */
	public static class SKUData
	{
		private final String sku;
		private final int haveQuantity;
		private final int consumedQuantity;

		SKUData(String sku, int haveQuantity, int consumedQuantity)
		{
			this.sku = sku;
			this.haveQuantity = haveQuantity;
			this.consumedQuantity = consumedQuantity;
		}

		public String getSKU()
		{
			return sku;
		}

		public int getHaveQuantity()
		{
			return haveQuantity;
		}

		public int getConsumedQuantity()
		{
			return consumedQuantity;
		}
	}
}
