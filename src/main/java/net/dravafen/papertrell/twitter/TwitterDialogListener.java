package net.dravafen.papertrell.twitter;

/**
 * Hands the end of a TwitterApp sign-in on to the screen that started it.
 */
public class TwitterDialogListener {
	private final TwitterApp twitterApp;
	private final TwitterListener listener;

	public TwitterDialogListener(TwitterApp twitterApp, TwitterListener listener) {
		this.twitterApp = twitterApp;
		this.listener = listener;
	}

	public void onComplete(String value) {
		listener.onTwDialogComplete(value);
	}

	public void onError(String value) {
		twitterApp.resetAccessToken();
		listener.onTwDialogError(value);
	}
}
