package net.dravafen.papertrell.baselibrary;

import android.app.Activity;
import android.content.Context;

/**
 * Asks before a standalone book's home screen closes the app (Back on the home component).
 */
public class ExitAlertDIalog implements ShowAlert.ShowAlertListener {

	private final Context mContext;

	public ExitAlertDIalog(Context context) {
		mContext = context;
	}

	public void show() {
		new ShowAlert(mContext, "Do you want to exit " + PapyrusConst.APP_NAME + "?", mContext.getString(R.string.alert_yes),
				mContext.getString(R.string.alert_no), mContext.getString(R.string.str_alert_confirm_title), this);
	}

	@Override
	public void onPositiveBtnClicked() {
		if (mContext instanceof Activity) {
			((Activity) mContext).finish();
		}
	}

	@Override
	public void onNegativeBtnClicked() {
	}
}
