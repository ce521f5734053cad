/*
 * Parses a JSON user response into MBConst's static user fields, writes the same three values
 * through SessionStore, and then calls the FacebookListener. The id is required, while name falls
 * back to empty and email to "-1". A parse failure is routed through onError, so it reaches the
 * listener as onFBIDRequestError.
 */
package net.dravafen.papertrell.fbshare;

import android.content.Context;

import com.facebook.android.AsyncFacebookRunner;

import org.json.JSONObject;

import net.dravafen.papertrell.sociallayer.MBConst;

/**
 * Reads the signed-in Facebook user ("me": id, name, email) into MBConst and the session store,
 * then tells the listener.
 */
public class IDRequestListener implements AsyncFacebookRunner.RequestListener {
	private final Context mContext;
	private final FacebookListener listener;

	public IDRequestListener(Context context, FacebookListener listener) {
		this.mContext = context;
		this.listener = listener;
	}

	@Override
	public void onComplete(String response) {
		try {
			JSONObject user = new JSONObject(response);
			// getString throws when "id" is absent, so such a response ends in onFBIDRequestError
			// before anything is stored.
			MBConst.FB_USER_ID = user.getString("id");
			MBConst.FB_USER_NAME = user.optString("name");
			// A response without an email stores "-1" in MBConst and in the session store.
			MBConst.FB_EMAIL_ID = user.optString("email", "-1");
			SessionStore.saveData(mContext, "fb_user_id", MBConst.FB_USER_ID);
			SessionStore.saveData(mContext, "fb_user_name", MBConst.FB_USER_NAME);
			SessionStore.saveData(mContext, "fb_email_id", MBConst.FB_EMAIL_ID);
			listener.onFBIDRequestComplete();
		} catch (Exception e) {
			onError(e);
		}
	}

	@Override
	public void onError(Exception e) {
		listener.onFBIDRequestError();
	}
}
