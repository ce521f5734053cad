package net.dravafen.papertrell.fbshare;

import com.facebook.android.Facebook;

/**
 * The app's Facebook session (over the Facebook SDK stand-in, which answers "not available").
 */
public class FaceBookExt extends Facebook {

	public FaceBookExt(String appId) {
		super(appId);
	}

	/** The sign-in dialog would be laid out again here; the stand-in shows none. */
	public void onConfigChange(int orientation) {
	}
}
