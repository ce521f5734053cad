package net.dravafen.papertrell.fbshare;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The Facebook sign-in button. Facebook sign-in is a service this build does not have, so a
 * sign-in attempt is reported to the listener as failed ("not available").
 */
public class LoginButton extends Button {
	private FBLoginListener listener;

	public interface FBLoginListener {
		void onLoginSuccess(FaceBookExt fb);

		void onFBLoginFailed(String error);

		void onFBLoginBtnClicked();
	}

	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Activity activity, FaceBookExt fb, String[] permissions, FBLoginListener listener,
			boolean hidden) {
		this.listener = listener;
	}

	public void onBtnClick() {
		if (listener != null) {
			listener.onFBLoginBtnClicked();
			listener.onFBLoginFailed("Facebook sign-in is not available");
		}
	}

	public void logout() {
		SessionStore.clear(getContext());
	}
}
