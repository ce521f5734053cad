package net.dravafen.papertrell.fbshare;

/**
 * Told by IDRequestListener whether the signed-in Facebook user's details were read.
 */
public interface FacebookListener {
	void onFBIDRequestComplete();

	void onFBIDRequestError();
}
