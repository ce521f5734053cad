package net.dravafen.papertrell.twitter;

import android.content.Context;

/**
 * The app's Twitter sign-in. Twitter is a service this build does not have, so authorize()
 * reports to the listener that it is not available.
 */
public class TwitterApp {
	private final Context mContext;
	private TwitterDialogListener listener;

	public TwitterApp(Context context, String consumerKey, String consumerSecret) {
		this.mContext = context;
	}

	public void setListener(TwitterDialogListener listener) {
		this.listener = listener;
	}

	public void authorize() {
		if (listener != null) {
			listener.onError("Twitter sign-in is not available");
		}
	}

	public void resetAccessToken() {
		TwitterSession.getInstance(mContext).resetAccessToken();
	}

	/** The sign-in dialog would be laid out again here; none is shown. */
	public void onConfigChanged(int orientation) {
	}
}
