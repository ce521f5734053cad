/*
 * Drives one purchase: purchaseItem fixes the product id and calls setUp on the InAppPurchase
 * singleton with this handler as listener, and onSetUpComplete starts the store purchase. A
 * successful result becomes an XML body, saved in PendingPurchases under the title id or
 * subscription product id and then posted by PushPurchaseAsync. In the background the task sends
 * the body, stores it again if there is no reply, reads the server message and, for titles, the
 * verification status. On the main thread it then refreshes a subscription view, offers the
 * download of a purchased title, or shows the message. The second constructor has no BookView, so
 * only the subscription path uses it.
 */
package net.dravafen.papertrell.purchase;

import android.os.AsyncTask;

import java.io.InputStream;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.bookshelf.BookView;
import net.dravafen.papertrell.bookshelf.BuyBookAlert;
import net.dravafen.papertrell.bookshelf.SubscriptionActivity;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.inapp.common.InAppPurchase;
import net.dravafen.papertrell.inapp.common.InAppPurchaseListener;
import net.dravafen.papertrell.inapp.common.InAppPurchaseResult;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

/**
 * Buys a title or a subscription in the app store, keeps the store's receipt in PendingPurchases
 * and hands it to the server. A title counts as purchased only when the server's purchase
 * verification says so afterwards; a subscription is then verified again by SubscriptionActivity.
 */
public class PurchaseHandler implements InAppPurchaseListener
{
	private static final String TAG = "PurchaseHandler";

	private PapyrusBaseLibraryActivity activity;
	private BookView bookView;
	private BookView.BookViewListener listener;
	private String productId;
	/**
	 * Set by purchaseItem and again by pushDataToServer; getPendingKey and the push task read it.
	 */
	private boolean isSubscription;

	public PurchaseHandler(PapyrusBaseLibraryActivity activity, BookView bookView, BookView.BookViewListener listener)
	{
		this.activity = activity;
		this.bookView = bookView;
		this.listener = listener;
	}

	public PurchaseHandler(PapyrusBaseLibraryActivity activity, String productId)
	{
		this.activity = activity;
		this.productId = productId;
	}

	/**
	 * A title is bought under the SKU ProductPriceHandler picks for its id and price.
	 */
	public void purchaseItem(boolean isSubscription)
	{
		this.isSubscription = isSubscription;
		if (!isSubscription)
		{
			TitleObject titleObject = bookView.getTitleObject();
			ProductPriceHandler.isBookConsumable(activity, titleObject.getTitleID(), titleObject.getPrice());
			// productId is read back from the SKU ProductPriceHandler settled on in the call
			// above.
			productId = ProductPriceHandler.getCurrentBookIDtoBuy();
		}
		Utils.Logd(TAG, "purchaseItem " + productId);
		// setUp replaces any earlier store session, so the flow continues only through
		// onSetUpComplete on this handler.
		InAppPurchase.getInstance().setUp(activity, productId, this);
	}

	@Override
	public void onSetUpComplete(boolean isSuccess)
	{
		// A failed setUp becomes a failed result, so the user gets the toast and the listener's
		// onCancelPurchase as for any other failure.
		if (isSuccess)
			InAppPurchase.getInstance().purchaseItem(isSubscription);
		else
			onPurchaseComplete(new InAppPurchaseResult(false, "The store is not available", productId, null));
	}

	@Override
	public void onPurchaseComplete(InAppPurchaseResult result)
	{
		Utils.Logd(TAG, "onPurchaseComplete " + result.isSuccess() + " " + result.getMessage());
		if (!result.isSuccess())
		{
			Utils.showToast(activity, result.getMessage());
			if (listener != null)
				listener.onCancelPurchase();
			return;
		}
		// A title gives
		// <Purchase><TitleId>T1</TitleId><ProductId>p</ProductId><StoreType>name</StoreType><StoreResponse>receipt</StoreResponse></Purchase>;
		// a subscription uses <Subscription> without TitleId. Product id and receipt are
		// HTML-escaped so their markup characters stay text.
		String root = isSubscription ? "Subscription" : "Purchase";
		String postData = "<" + root + ">" + (isSubscription ? "" : "<TitleId>" + getPendingKey() + "</TitleId>")
				+ "<ProductId>" + android.text.TextUtils.htmlEncode(result.getProductId()) + "</ProductId><StoreType>"
				+ PapyrusBaseLibraryActivity.getAppStoreName(activity) + "</StoreType><StoreResponse>"
				+ android.text.TextUtils.htmlEncode(result.getResponse()) + "</StoreResponse></" + root + ">";
		// Stored before sending, so the receipt is kept if the push does not complete and can be
		// sent again.
		PendingPurchases.storeData(activity, getPendingKey(), postData);
		pushDataToServer(postData, isSubscription);
	}

	@Override
	public boolean launchAddAccount()
	{
		return false;
	}

	/**
	 * Sends a stored receipt to the server. It stays stored when the server cannot be reached, so
	 * the next click on the title or plan sends it again.
	 */
	public void pushDataToServer(String postData, boolean isSubscription)
	{
		this.isSubscription = isSubscription;
		// Marks the key as being pushed; doInBackground clears the flag once the server call
		// returns, whether or not a reply came.
		PendingPurchases.setIsPushindData(activity, getPendingKey(), true);
		new PushPurchaseAsync().execute(postData);
	}

	private String getPendingKey()
	{
		return isSubscription ? productId : bookView.getTitleObject().getTitleID();
	}

	private class PushPurchaseAsync extends AsyncTask<String, Void, Boolean>
	{
		private String message = "";
		private PurchaseStates purchaseState = PurchaseStates.NOT_PURCHASED;

		@Override
		protected Boolean doInBackground(String... postData)
		{
			// Users not signed in with email send skipSignup true to both the save and the
			// verification call.
			boolean skipSignup = !MBlurbUtils.isLoggedInWithEmail(activity);
			InputStream in = isSubscription ? SocialLayer.saveSubscriptionPurchaseInfo(postData[0], MBConst.ACCESS_TOKEN)
					: SocialLayer.savePurchaseInfo(postData[0], MBConst.ACCESS_TOKEN, skipSignup);
			PendingPurchases.setIsPushindData(activity, getPendingKey(), false);
			// A null stream means no reply: the body is stored again under the same key and the
			// task reports false.
			if (in == null)
			{
				PendingPurchases.storeData(activity, getPendingKey(), postData[0]);
				return false;
			}
			message = XMLUtils.getDocNodeValue(in, "Message", false, true);
			if (!isSubscription)
			{
				String status = XMLUtils.getDocNodeValue(SocialLayer.getPurchaseVerfication(getPendingKey(), MBConst.ACCESS_TOKEN, skipSignup),
						"TitlePurchaseStatus", false, true);
				// Only an all-digit status is mapped; anything else, an empty value included,
				// leaves NOT_PURCHASED.
				if (status.matches("\\d+"))
					purchaseState = PurchaseStates.getValue(Integer.parseInt(status));
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean isSent)
		{
			// Order of outcomes: no reply gives a generic message; a subscription on
			// SubscriptionActivity refreshes the view, then shows the server message; a title
			// verified PURCHASED offers the download with no toast and no cancel callback;
			// otherwise the server message and onCancelPurchase.
			if (!isSent)
				message = "Some Error occured!";
			else if (isSubscription && activity instanceof SubscriptionActivity)
				((SubscriptionActivity) activity).resetSubscriptionView();
			else if (purchaseState == PurchaseStates.PURCHASED)
			{
				showPurchased();
				return;
			}
			// message is the server's "Message" node; an empty one shows no toast.
			if (!message.equals(""))
				Utils.showToast(activity, message);
			if (listener != null)
				listener.onCancelPurchase();
		}
	}

	/**
	 * Offers the download of the title the server now counts as purchased.
	 */
	private void showPurchased()
	{
		final TitleObject titleObject = bookView.getTitleObject();
		// Marks the title purchased before redrawing, so updateUI draws it in the purchased state.
		titleObject.setTitlePurchaseState(PurchaseStates.PURCHASED);
		bookView.updateUI(false, false);
		new BuyBookAlert(activity, titleObject, new BuyBookAlert.OnBuyClickListner()
		{
			@Override
			public void OnBtnBuyClicked()
			{
				// Accepting the alert downloads the title through the app click listener;
				// dismissing it does nothing.
				bookView.getAppClickListener().downloadBook(null, false);
			}

			@Override
			public void onDismissbtnClicked()
			{
			}
		}, false).show();
	}
}
