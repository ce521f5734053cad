package net.dravafen.papertrell.sociallayer;

import android.webkit.WebView;

import java.util.HashMap;

/**
 * Parameters of a papertrell://mblurb link: the action, the query ("type" is the user action,
 * "onSuccess" the page's JavaScript callback, "hideskip" hides the skip button) and the calling
 * web view that gets the callback.
 */
public class MBParams {
	private String callBackActionType;
	private String callBackFunction;
	private String callBackUserAction;
	private boolean hideSkip;
	private WebView wvCaller;

	public static MBParams getInstance(HashMap<String, Object> mapQuery, WebView webView, String action) {
		MBParams params = new MBParams();
		params.callBackActionType = action;
		params.wvCaller = webView;
		if (mapQuery != null) {
			params.callBackFunction = getValue(mapQuery, "onSuccess");
			params.callBackUserAction = getValue(mapQuery, "type");
			params.hideSkip = Boolean.parseBoolean(getValue(mapQuery, "hideskip"));
		}
		return params;
	}

	private static String getValue(HashMap<String, Object> mapQuery, String key) {
		return mapQuery.containsKey(key) ? String.valueOf(mapQuery.get(key)) : null;
	}

	public String getCallBackActionType() {
		return callBackActionType;
	}

	public String getCallBackFunction() {
		return callBackFunction;
	}

	public String getCallBackUserAction() {
		return callBackUserAction;
	}

	public boolean getHideSkip() {
		return hideSkip;
	}

	public WebView getWVCaller() {
		return wvCaller;
	}
}
