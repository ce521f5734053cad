package net.dravafen.papertrell.twitter;

/**
 * Told whether a Twitter sign-in ended well.
 */
public interface TwitterListener {
	void onTwDialogComplete(String value);

	void onTwDialogError(String value);
}
