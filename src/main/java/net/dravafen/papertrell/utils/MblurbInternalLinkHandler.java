/*
 * Handles the web view's internal social links through one shared instance.
 * processMblurbInternalLink stores the context, web view, instance ID, title, query map and a new
 * MBParams in fields. It then sends "open" to openMBDialog, "stats" to getMblurbStats and "create"
 * to doMblurbAction. Those helpers read only the stored fields, so they depend on that call
 * running first, and each new link overwrites the previous link's state. getMBComponent and
 * getMBDialog reuse the object that getCurrentInstance returns for the instance ID, or build a new
 * one.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.webkit.WebView;

import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.baselibrary.ShowAlert;
import net.dravafen.papertrell.sociallayer.MBComponent;
import net.dravafen.papertrell.sociallayer.MBComponentDialog;
import net.dravafen.papertrell.sociallayer.MBParams;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;

public class MblurbInternalLinkHandler {

	private static final String TAG = "mb internal link";

	/**
	 * Created eagerly, so every caller shares one set of fields holding the most recent link's
	 * context and web view.
	 */
	private static MblurbInternalLinkHandler instance = new MblurbInternalLinkHandler();

	private Context mContext;
	private WebView webView;
	private String instanceID;
	private String title;

	private HashMap<String, Object> mapQuery;
	private MBParams mbParams = null;

	private MblurbInternalLinkHandler() {
	}

	public static MblurbInternalLinkHandler getInstance() {
		return instance;
	}

	/**
	 * Handle an MBlurb internal link action (open, stats or create)
	 * 
	 * @param context
	 * @param currentWebView
	 * @param action
	 * @param mapObjets
	 * @param instanceIDpar
	 * @param titlePar
	 */
	public void processMblurbInternalLink(Context context, WebView currentWebView, String action,
			HashMap<String, Object> mapObjets, String instanceIDpar, String titlePar) {

		// A null action or instance ID returns before any field is assigned, so the previous
		// link's state stays in place.
		if (action == null || instanceIDpar == null) {
			return;
		}
		mbParams = MBParams.getInstance(mapObjets, currentWebView, action);
		this.mContext = context;
		this.webView = currentWebView;
		this.instanceID = instanceIDpar;
		this.title = titlePar;
		this.mapQuery = mapObjets;

		// Actions match regardless of case. An unknown action stores the state and then does
		// nothing.
		if (action.equalsIgnoreCase("open")) {
			// open
			if (mapObjets != null && mapObjets.containsKey("type")) {
				String screenType = mapObjets.get("type").toString();
				// screenType 'likes, loves, comments, commentpost,newslettersignup'
				openMBDialog(screenType);
			}
		} else if (action.equalsIgnoreCase("stats")) {
			getMblurbStats();
		} else if (action.equalsIgnoreCase("create") && mapObjets != null) {
			// create
			String userActionText = "";
			// "text" is optional and defaults to "", which is what the comment screen then
			// receives as its starting text.
			String userActionType = mapObjets.get("type").toString();
			if (mapObjets.containsKey("text"))
				userActionText = mapObjets.get("text").toString();
			doMblurbAction(userActionType, userActionText);
		}

	}

	/**
	 * get MBlurb Stats based on the map query
	 * 
	 * @return
	 */
	private boolean getMblurbStats() {
		// Returns true only when the query holds both "type" and "onSuccess". Their values are
		// read just to check that they are present, and the only other step is making sure an
		// MBComponent exists.
		boolean gotValue = false;
		if (mapQuery == null)
			return gotValue;

		String type = null;
		String callBack = null;
		if (mapQuery.containsKey("type")) {
			type = mapQuery.get("type").toString();
		}
		if (mapQuery.containsKey("onSuccess")) {
			callBack = mapQuery.get("onSuccess").toString();
		}
		if (type == null || callBack == null)
			return gotValue;

		getMBComponent();
		gotValue = true;
		return gotValue;
	}

	/**
	 * Open the MBlurb dialog
	 * 
	 * @param screenType
	 */
	private boolean openMBDialog(String screenType) {
		boolean dialogOpened = false;
		// Screen types map to home screen indexes: likes 1, loves 2, comments 3, commentpost 4. An
		// unknown type opens nothing and returns false.
		if (screenType.equalsIgnoreCase("likes")) {
			dialogOpened = true;
			getMBComponent().startMBHomeScreen(1, null);
		} else if (screenType.equalsIgnoreCase("loves")) {
			dialogOpened = true;
			getMBComponent().startMBHomeScreen(2, null);
		} else if (screenType.equalsIgnoreCase("comments")) {
			dialogOpened = true;
			getMBComponent().startMBHomeScreen(3, null);
		} else if (screenType.equalsIgnoreCase("commentpost")) {
			dialogOpened = true;
			getMBComponent().startMBHomeScreen(4, null);
		} else if (screenType.equalsIgnoreCase("newslettersignup")) {
			dialogOpened = true;
			// Logged-in users get a signed-up alert, and others get the sign-in screen. Both paths
			// return true.
			if (MBlurbUtils.mbIsUserLoggedIn(mContext)) {
				new ShowAlert(mContext, mContext.getResources().getString(R.string.str_u_r_signed_up_msg), mContext
						.getResources().getString(R.string.str_btn_Ok), "", "", null);
			} else {
				getMBComponent().startSignInScreen(mbParams);
			}
		}
		return dialogOpened;
	}

	/**
	 * Do the MB actions based on the type. like,love,comments,share
	 * 
	 * @param userActionType
	 * @param userActionText
	 * @return
	 */
	private boolean doMblurbAction(String userActionType, String userActionText) {
		boolean actionDone = false;
		// The dialog is fetched and initialised before the type is checked, so even an unmatched
		// type creates or reinitialises it.
		MBComponentDialog mbComponent = getMBDialog();
		if (userActionType.equalsIgnoreCase("likes")) {
			actionDone = true;
			mbComponent.createLike();
		} else if (userActionType.equalsIgnoreCase("loves")) {
			actionDone = true;
		} else if (userActionType.equalsIgnoreCase("comments")
				|| userActionType.equalsIgnoreCase("comment")) {
			actionDone = true;
			// Uses the same index 4 as "commentpost" under open, but passes the given text
			// through.
			getMBComponent().startMBHomeScreen(4, userActionText);
		} else if (userActionType.equalsIgnoreCase("share")
				|| userActionType.equalsIgnoreCase("share")) {
			actionDone = true;
			// The whole query map is handed on, not just the type.
			getMBComponent().startNativeShare(mapQuery);
		}
		return actionDone;
	}

	/**
	 * get the existing MB dialog object from the cache or create new one and assign
	 * 
	 * @return
	 */
	private MBComponent getMBComponent() {
		MBComponent mbComponent = MBComponent.getCurrentInstance(instanceID, mbParams);
		if (mbComponent == null) {
			Utils.Logd(TAG, "mb internal link create new mbdialog");
			mbComponent = new MBComponent(mContext, instanceID, title, mbParams);
		} else {
			// A reused component is reinitialised with this link's context, title and params, so
			// it does not keep the values it was created with.
			mbComponent.initMBComponent(mContext, instanceID, title, mbParams);
		}
		return mbComponent;
	}

	private MBComponentDialog getMBDialog() {
		MBComponentDialog mbComponentDialog = MBComponentDialog.getCurrentInstance(instanceID);
		if (mbComponentDialog == null) {
			mbComponentDialog = new MBComponentDialog();
		}
		// Runs for both a found dialog and a new one, because the no-argument constructor takes no
		// values.
		mbComponentDialog.initMBDialog(mContext, instanceID, title);
		return mbComponentDialog;
	}

}
