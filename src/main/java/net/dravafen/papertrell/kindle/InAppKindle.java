/*
 * Connects the app's generic in-app purchase interface to the Amazon purchasing API. The
 * constructor registers an AppPurchasingObserver that calls back into this object, then asks for
 * the user id. The outcome of that request is what reports setup success or failure to the
 * InAppPurchaseListener. Purchases and item-data lookups start here and finish later in the
 * observer callbacks. Those callbacks forward results either to the purchase listener or to the
 * IProductInfo listener stored by the latest getProductInfo call. A PurchaseDataStorage shared
 * with the observer keeps per-request state, so purchases left unfinished can be settled when the
 * next user id response arrives.
 */
package net.dravafen.papertrell.kindle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.inapp.common.IProductInfo;
import net.dravafen.papertrell.inapp.common.InApp;
import net.dravafen.papertrell.inapp.common.InAppPurchaseListener;
import net.dravafen.papertrell.inapp.common.InAppPurchaseResult;
import net.dravafen.papertrell.inapp.common.ProductInfo;
import net.dravafen.papertrell.utils.Utils;

public class InAppKindle implements InApp, AppPurchasingObserverListener{

	/**
	 * The single SKU that purchaseItem buys, and the one named in every purchase result whatever
	 * SKU a callback reports.
	 */
	private String productIdentifier;
	private static final String TAG = "SampleIAPConsumablesApp";
	private Context context;
	
	private InAppPurchaseListener inAppListener;
	/**
	 * Set by getProductInfo, and each call replaces the previous listener; onProductPriceReceived
	 * sends results only while this is non-null.
	 */
	private IProductInfo productInfoListener;
	
	/**
	 * Shared with the registered observer; it maps request ids to PurchaseData and also holds SKU
	 * and purchase-token state.
	 */
	private AppPurchasingObserver.PurchaseDataStorage purchaseDataStorage;
	
	public InAppKindle(Context mContext,String identifier,InAppPurchaseListener listener)
	{
		context=mContext;
		productIdentifier=identifier;
		inAppListener=listener;
		
		// mContext must be an Activity, because both the storage and the observer are built with a
		// cast and any other Context throws ClassCastException.
		purchaseDataStorage = new AppPurchasingObserver.PurchaseDataStorage((Activity)mContext);
        final AppPurchasingObserver purchasingObserver = new AppPurchasingObserver((Activity)mContext, purchaseDataStorage);
        purchasingObserver.setListener(this);
        // The observer is registered before the user id request, so the response has a receiver
        // when it arrives.
        PurchasingManager.registerObserver(purchasingObserver);
        
        PurchasingManager.initiateGetUserIdRequest();
	}
	
	@Override
	public void purchaseItem(boolean isSubscription) {
		final String requestId = PurchasingManager.initiatePurchaseRequest(productIdentifier);
        // A PurchaseData is recorded under the returned request id right away, so the response
        // callbacks and the replay in onGetUserIdResponseSuccessful can find it.
        final AppPurchasingObserver.PurchaseData newPurchaseData = purchaseDataStorage.newPurchaseData(requestId);
        Log.i(TAG, "onBuyOrangeClick: requestId (" + requestId
                + ") requestState (" + newPurchaseData.getRequestState() + ")");
	}
	

	@Override
	public void handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		
	}

	@Override
	public void getProductInfo(ArrayList<String> arrProductIDs,IProductInfo listener) {
		productInfoListener=listener;
		Set<String> skuSet = new HashSet<String>();
		
		
		// The ids are split into ceil(total / maxLimit) requests. With a limit of 100 and 250 ids,
		// count is 2 plus 1 for the remainder of 50, giving batches 0–100, 100–200 and 200–250.
		// With 200 ids there is no remainder and count stays 2. An empty list gives count 0 and
		// sends no request.
		int maxLimit  = PapyrusConst.KINDLE_INAPP_MAX_SKU_COUNT;
		int totalSKU = arrProductIDs.size();
		int count = totalSKU/maxLimit;
		int modulus = totalSKU % maxLimit;
		
		if(modulus>0)
			count++;
		
        int ctr=0;
		int start=0;
        int buffer =0;
        int end=0;
        Log.v("KINDLE", "start maxLimit "+maxLimit);
        Log.v("KINDLE", "start totalSKU "+totalSKU);
        Log.v("KINDLE", "start count "+count);
        
        // Request item data in batches of at most maxLimit SKUs
        while(ctr<count)
        {
        	start=ctr*maxLimit;
        	// buffer grows by maxLimit on each pass, so end starts out as start plus maxLimit.
        	// Only the last, partial batch is clipped, to start plus the remainder.
        	end=buffer+maxLimit;
        	
        	if(end>totalSKU)
        	{
        		end= start+totalSKU % maxLimit; 
        	}

    		Log.v("KINDLE", "start "+start);
    		Log.v("KINDLE", "end "+end);
        	for (int i = start; i < end; i++) {
        		skuSet.add(arrProductIDs.get(i));
        	}
        	
        	PurchasingManager.initiateItemDataRequest(skuSet);

    		Log.v("KINDLE", "skuSet.size() "+skuSet.size());
        	
        	// The same set is reused for every batch, so it is emptied before the next batch is
        	// filled.
        	skuSet.clear();
        	ctr++;
        	buffer+=maxLimit;
        }
	}
	
	
	
	/**
	 * Setup success is reported first, then every saved request is walked. Entries with no data,
	 * or still in SENT state, are skipped. An unfulfilled purchase token is marked fulfilled
	 * together with its request, and the loop moves on. Only an already fulfilled token reaches
	 * the quantity logging at the end.
	 */
	@Override
	public void onGetUserIdResponseSuccessful(String userId,
			boolean userChanged) {

        Log.i(TAG, "onGetUserIdResponseSuccessful: update display based on current userId");
		inAppListener.onSetUpComplete(true);

        /*
         * Go through the saved purchase requests and mark any purchase token
         * that was not yet fulfilled as fulfilled.
         */
        final Set<String> requestIds = purchaseDataStorage.getAllRequestIds();

        Log.i(TAG, "onGetUserIdResponseSuccessful: (" + requestIds.size() + ") saved requestIds");

        for(final String requestId : requestIds) {
            final AppPurchasingObserver.PurchaseData purchaseData = purchaseDataStorage.getPurchaseData(requestId);

            if (purchaseData == null) {
                Log.i(TAG, "onGetUserIdResponseSuccessful: could NOT find purchaseData for requestId ("
                                + requestId
                                + "), skipping");
                continue;
            }

            /*
             * Do nothing when purchase Request is still marked as sent
             */
            if(purchaseDataStorage.isRequestStateSent(requestId)) {
                Log.i(TAG, "onGetUserIdResponseSuccessful: have not received purchase response for requestId still in SENT status: requestId ("
                        + requestId
                        + "), skipping");
                continue;
            }

            Utils.Logd(TAG, "onGetUserIdResponseSuccessful: requestId ("
                    + requestId + ") " + purchaseData);
            final String sku = purchaseData.getSKU();

            final AppPurchasingObserver.SKUData skuData = purchaseDataStorage.getSKUData(sku);

            /*
             * Check to see if the purchase token was marked fulfilled, if not,
             * then do so
             */
            if (!purchaseData.isPurchaseTokenFulfilled()) {
                Log.i(TAG,"onGetUserIdResponseSuccessful: purchaseToken ("
                        + purchaseData.getPurchaseToken() + ") was NOT fulfilled, fulfilling purchase now");
                purchaseDataStorage
                        .setPurchaseTokenFulfilled(
                                purchaseData.getPurchaseToken());

                /*
                 * Update the data model so we know the pending requestId has
                 * been fulfilled
                 */
                purchaseDataStorage.setRequestStateFulfilled(requestId);
                continue;

            } else {
                Log.i(TAG, "onGetUserIdResponseSuccessful: for purchaseToken ("
                        + purchaseData.getPurchaseToken()
                        + ") call fulfillSKU on SKU: " + purchaseData.getSKU());
            }

            int haveQuantity = skuData.getHaveQuantity();
            int consumedQuantity = skuData.getConsumedQuantity();
            Log.i(TAG, "onGetUserIdResponseSuccessful: call updateOrangesInView, have ("
                    +
                    haveQuantity + ") oranges and consumed (" + consumedQuantity
                    + ") oranges");
        }
	}

	/**
	 * Setup is reported as failed, and no saved requests are examined on this path.
	 */
	@Override
	public void onGetUserIdResponseFailed(String requestId) {
		inAppListener.onSetUpComplete(false);	
	}

	@Override
	public void onItemDataResponseSuccessfulWithUnavailableSkus(
			Set<String> unavailableSkus) {
		
	}

	@Override
	public void onItemDataResponseSuccessful(Map<String, Item> itemData) {
		for (final Map.Entry<String, Item> entry : itemData
                .entrySet()) {
            final String sku = entry.getKey();
            final Item item = entry.getValue();
            Log.i(TAG, "onItemDataResponseSuccessful: sku (" + sku + ") item (" + item + ")");

            productIdentifier.equals(sku);
        }
	}

	@Override
	public void onItemDataResponseFailed(String requestId) {
		
	}

	@Override
	public void onPurchaseResponseSuccess(String userId, String sku,
			String purchaseToken) {
		Log.i(TAG, "onPurchaseResponseSuccess: for userId (" + userId + ") sku (" + sku + ")");
		// The purchase token is passed through as the result's response; every failure callback
		// sends null instead.
		dispatchOnPurchaseComplete(true, "Sucess", purchaseToken);
        final AppPurchasingObserver.SKUData skuData = purchaseDataStorage.getSKUData(sku);

        if (null != skuData) {

            productIdentifier.equals(skuData.getSKU());
        }
	}

	@Override
	public void onPurchaseResponseAlreadyEntitled(String userId, String sku) {

        Log.i(TAG, "onPurchaseResponseAlreadyEntitled: for userId (" + userId + ") sku (" + sku + ")");
		// An already entitled user is reported to the listener as an unsuccessful purchase with no
		// token.
		dispatchOnPurchaseComplete(false, "Already Entitled", null);
	}

	@Override
	public void onPurchaseResponseInvalidSKU(String userId, String sku) {
		Log.i(TAG, "onPurchaseResponseInvalidSKU: for userId (" + userId + ") sku (" + sku + ")");
		dispatchOnPurchaseComplete(false, "Invalid SKU", null);
	}

	@Override
	public void onPurchaseResponseFailed(String requestId, String sku) {
		Log.i(TAG, "onPurchaseResponseFailed: for requestId (" + requestId + ") sku (" + sku + ")");
		dispatchOnPurchaseComplete(false, "Failed", null);
	}

	@Override
	public void onPurchaseUpdatesResponseSuccess(String userId, String sku,
			String purchaseToken) {
        Log.i(TAG, "onPurchaseUpdatesResponseSuccess: for userId (" + userId + ") sku (" + sku + ") purchaseToken (" + purchaseToken + ")");
	}

	@Override
	public void onPurchaseUpdatesResponseSuccessRevokedSku(String userId,
			String revokedSku) {
        Log.i(TAG, "onPurchaseUpdatesResponseSuccessRevokedSku: for userId (" + userId + ")");
        
	}

	@Override
	public void onPurchaseUpdatesResponseFailed(String requestId) {
        Log.i(TAG, "onPurchaseUpdatesResponseFailed: for requestId (" + requestId + ")");

	}
	
    protected void disableButtonsForUnavailableSkus(Set<String> unavailableSkus) {
    }

	@Override
	public void onResumeInApp() {
		
	}
	
    /**
     * Every result names productIdentifier rather than the SKU from the callback, so all outcomes
     * are credited to the item this instance was built for.
     */
    private void dispatchOnPurchaseComplete(boolean isSuccess, String msg, String response) {
		InAppPurchaseResult result = new InAppPurchaseResult(
				isSuccess, msg, productIdentifier, response);
		
		inAppListener.onPurchaseComplete(result);
    }

	/**
	 * Each Item becomes a ProductInfo keyed by the item's own SKU, keeping its price and its
	 * string form. A null or empty itemData still delivers an empty map to the listener; with no
	 * listener, nothing is sent.
	 */
	@Override
	public void onProductPriceReceived(Map<String, Item> itemData) {

		HashMap<String,ProductInfo> mapProInfo=new HashMap<String, ProductInfo>();
		
		if(productInfoListener!=null)
		{
			if(itemData!=null && !itemData.isEmpty())
			{
				for(Map.Entry<String, Item> elem:itemData.entrySet())
				{	
					ProductInfo proInfo = new ProductInfo();
					
					Item item=elem.getValue();
					proInfo.setPrice(item.getPrice());
					proInfo.setjsonPlay(item.toString());
					mapProInfo.put(item.getSku(), proInfo);
				}
			}
			productInfoListener.onProductInfoRecieved(mapProInfo);
		}
	}
}
