/*
 * Builds a square toolbar button that shows the user's profile picture and a small badge for
 * whichever of likes, loves or comments has the highest count on the current instance. The button
 * is inflated from a layout and sized from the top bar height. Construction resets the shared
 * counters in MBConst and registers this view as the static single instance. It then starts
 * background tasks that fetch an access token, load or refresh the profile picture, and then fetch
 * all counts. When counts arrive the badge is redrawn, and once per initMBComponent call a
 * JavaScript callback described by the static MBParams may run in its web view. Tapping opens
 * MBComponentDialog, and the public methods start the comments, sign-in and share screens.
 */
package net.dravafen.papertrell.sociallayer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.RoundedImageView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MBComponent extends LinearLayout {
	private Context mContext;

	private RoundedImageView ivIcon;
	private ImageView ivActionSmallBG, ivActionSmall;
	private RelativeLayout rlBtnContainer;

	private AnimationSet setSlideDown, setSlideUp;

	/**
	 * Set by startMBHomeScreen and checked in onResume, so counts are refetched only after
	 * returning from a comments screen this component opened.
	 */
	private boolean commentListOpened = false;

	private final int ANIM_DURATION = 500;

	private ProgressDialog pdDialog;

	/**
	 * Flipped on each slideUpOrDown call to pick which animation runs next.
	 */
	private boolean slidedDown = false;

	private LinearLayout llParent;

	/**
	 * Shared by every profile-image task and passed to BitmapUtils.getBitmap with returnNull set
	 * to true.
	 */
	private Bundle profileImgExtra = new Bundle();

	/**
	 * Static, so the params last set by initMBComponent or getCurrentInstance are what every count
	 * task and reloadWebView read, whichever component set them.
	 */
	private static MBParams mbParams = null;

	/**
	 * Assigned in init by casting the constructing context, so that context must be a
	 * PapyrusBaseLibraryActivity or construction throws ClassCastException; updateAccessToken runs
	 * its SQL through it.
	 */
	public static PapyrusBaseLibraryActivity baseLibraryActivity;
	private String instanceId;

	private static SocialLayer socialLayer = new SocialLayer();
	private Resources mResources;

	/**
	 * Points at the most recently initialised component until onDestroy clears it.
	 */
	private static MBComponent mbSingleInstance = null;

	private String contextName = "";

	/**
	 * Returns the live component only when its instance id matches, and as a side effect swaps in
	 * the new params. Example: stored id "p7", request "p7" returns it and replaces mbParams;
	 * request "p8", or any request after onDestroy, returns null and leaves params as they were.
	 */
	public static MBComponent getCurrentInstance(String instanceID,
			MBParams mbParams) {
		if (mbSingleInstance != null && mbSingleInstance.getInstaceID() != null
				&& mbSingleInstance.getInstaceID().equals(instanceID)) {
			MBComponent.mbParams = mbParams;
			return mbSingleInstance;
		} else {
			return null;
		}
	}

	@SuppressLint("NewApi")
	public MBComponent(Context context, String attrs, String title) {
		this(context, attrs, title, null);
	}

	@SuppressLint("NewApi")
	public MBComponent(Context context, String instanceID, String pageTitle,
			MBParams mbParams) {
		super(context);
		this.mContext = context;
		init();
		initMBComponent(mContext, instanceID, pageTitle, mbParams);
		setProfileImage();
		initAnim();
		updateProfileImage("fbImageUpdated");
		updateProfileImage("tImageUpdated");

		initListener();
	}

	@SuppressLint("NewApi")
	public void initMBComponent(Context context, String instanceID,
			String pageTitle, MBParams mbParams) {

		callBackExucted = false;
		setPageDetails(instanceID, pageTitle);
		MBComponent.mbParams = mbParams;
		mbSingleInstance = this;
		if (instanceID != null) {
			MBlurbUtils.initSocialLayerValues(mContext);
			MBlurbUtils.mbIsUserLoggedIn(mContext);
			// executeOnExecutor exists from API 11; using the thread pool keeps this task from
			// queuing behind the profile-image tasks on the serial default executor.
			if (Build.VERSION.SDK_INT >= 11) {
				new GetAccessToken().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				new GetAccessToken().execute((Void[]) null);
			}
		}
	}

	public static void reloadWebView() {
		if (mbParams != null && mbParams.getWVCaller() != null) {
			mbParams.getWVCaller().reload();
		}
	}

	/**
	 * Counts are requested only from onPostExecute, after the token is set, because GetAllCounts
	 * reads MBConst.ACCESS_TOKEN; updateCounts then runs on the main thread.
	 */
	public class GetAccessToken extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			MBlurbUtils.setAccessToken(false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			updateCounts();
			super.onPostExecute(result);
		}
	}

	@TargetApi(11)
	private void executeGetAllCommentsCount() {
		if (Build.VERSION.SDK_INT >= 11) {
			new GetAllCounts().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			new GetAllCounts().execute((Void[]) null);
		}
	}

	/**
	 * Fetches totals and user-active flags into MBConst off the main thread, then on the main
	 * thread hides the dialog, may run the callback, and redraws the badge.
	 */
	private class GetAllCounts extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			MBlurbUtils.getAllCommentsCount(instanceId, MBConst.ACCESS_TOKEN,
					true);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideDialog();
			// The callback fires only if it has not fired since initMBComponent and the action
			// type, function, web view and user action are all present.
			if (!callBackExucted && mbParams != null
					&& mbParams.getCallBackActionType() != null
					&& mbParams.getCallBackFunction() != null
					&& mbParams.getWVCaller() != null
					&& mbParams.getCallBackUserAction() != null) {
				int count = 0;
				boolean isUserActive = false;
				String javascriptToCall = null;
				// Example: action type "stats", user action "loves", function "onStats",
				// tot_love_count 12, love active true gives "javascript:onStats(true,12);". Other
				// action types leave the script null so nothing loads. An unmatched user action
				// under "stats" still calls with false and 0.
				if (mbParams.getCallBackActionType().equalsIgnoreCase("stats")) {
					if (mbParams.getCallBackUserAction().equalsIgnoreCase(
							"likes")) {
						count = MBConst.tot_like_count;
						isUserActive = MBConst.IS_LIKE_USER_ACTIVE;
					} else if (mbParams.getCallBackUserAction()
							.equalsIgnoreCase("loves")) {
						count = MBConst.tot_love_count;
						isUserActive = MBConst.IS_LOVE_USER_ACTIVE;
					} else if (mbParams.getCallBackUserAction()
							.equalsIgnoreCase("comments")) {
						count = MBConst.tot_comments_count;
						isUserActive = MBConst.IS_COMMENT_USER_ACTIVE;
					}
					javascriptToCall = "javascript:"
							+ mbParams.getCallBackFunction() + "("
							+ isUserActive + "," + count + ");";
				}
				if (javascriptToCall != null) {
					mbParams.getWVCaller().loadUrl(javascriptToCall);
				}
			}
			// Set even when the callback was skipped, so later refreshes from onResume or the like
			// and love tasks never fire it until initMBComponent runs again.
			callBackExucted = true;
			ivActionSmall.setImageDrawable(getActionIconDrawable());
		}
	}

	public void updateAccessToken() {
		// Doubling each single quote keeps a quote inside the token or book id from ending the SQL
		// string literal.
		baseLibraryActivity
				.executeDBManagement("update books set accessToken='"
						+ String.valueOf(MBConst.ACCESS_TOKEN).replace("'", "''")
						+ "', isStatsAccessToken='"
						+ MBConst.IS_STATS_ACCESS_TOKEN.toString()
						+ "' where bookid='"
						+ String.valueOf(PapyrusConst.CURRENT_BOOK_ID).replace("'", "''")
						+ "'");
	}

	public void setPageDetails(String instanceID, String contextName) {
		this.instanceId = instanceID;
		this.contextName = contextName;
	}

	public String getInstaceID() {
		return instanceId;
	}

	/**
	 * Resets the static counters and active flags, so the badge shows the like icon and any
	 * callback reports zeros until fresh counts arrive.
	 */
	private void init() {
		profileImgExtra.putBoolean("returnNull", true);
		MBConst.MB_USERNAME_PASSWORD = "";
		MBConst.IS_LIKE_USER_ACTIVE = false;
		MBConst.IS_LOVE_USER_ACTIVE = false;
		MBConst.IS_COMMENT_USER_ACTIVE = false;
		CommentsHome.SCREEN_ACTIVE = false;
		commentListOpened = false;
		MBConst.tot_comments_count = 0;
		MBConst.tot_like_count = 0;
		MBConst.tot_love_count = 0;

		pdDialog = new ProgressDialog(mContext);
		pdDialog.setCancelable(false);
		// Clearing FLAG_DIM_BEHIND keeps the screen behind the dialog from darkening.
		pdDialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		baseLibraryActivity = (PapyrusBaseLibraryActivity) mContext;

		llParent = (LinearLayout) ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.mblurbmain, null);

		rlBtnContainer = (RelativeLayout) llParent
				.findViewById(R.id.rlBtnContainer);
		ivIcon = (RoundedImageView) llParent.findViewById(R.id.ivIcon);
		ivActionSmallBG = (ImageView) llParent.findViewById(R.id.ivActionSmallBG);
		ivActionSmall = (ImageView) llParent.findViewById(R.id.ivActionSmall);

		// Example: top bar 56 px at density 2 gives container 56 − 16 = 40, icon 40 − 4 = 36,
		// badge circle 36 / 2 = 18, badge icon 36 / 3 = 12, with integer division.
		int containerHeightWidth = (int) (PapyrusConst.layoutHeights
				.getTopBarHeight() - (8f * PapyrusConst.DISPLAY_DENSITY));

		int ivIconHeightWidth = (int) (containerHeightWidth - (2f * PapyrusConst.DISPLAY_DENSITY));

		int ivActionSmallBGHeightWidth = ivIconHeightWidth / 2;
		int ivActionSmallHeightWidth = ivIconHeightWidth / 3;

		rlBtnContainer.getLayoutParams().height = containerHeightWidth;
		rlBtnContainer.getLayoutParams().width = containerHeightWidth;

		ivIcon.getLayoutParams().height = ivIconHeightWidth;
		ivIcon.getLayoutParams().width = ivIconHeightWidth;

		ivActionSmallBG.getLayoutParams().height = ivActionSmallBGHeightWidth;
		ivActionSmallBG.getLayoutParams().width = ivActionSmallBGHeightWidth;

		ivActionSmall.getLayoutParams().height = ivActionSmallHeightWidth;
		ivActionSmall.getLayoutParams().width = ivActionSmallHeightWidth;

		mResources = mContext.getResources();

		// Brightness above 130 means light header text, which gets a white circle and the normal
		// icons; darker text gets a black circle and the active icons. Slots 0, 1 and 2 hold like,
		// love and comment, the same order getActionIconDrawable indexes by.
		if (ColorUtils.getBrightness(HomeComponentProperties.getInstance()
				.getHeaderTextColor()) > 130) {
			ivActionSmallBG.setImageDrawable(mResources
					.getDrawable(R.drawable.white_circle));
			userActionSmallIcons[0] = mResources
					.getDrawable(R.drawable.icon_cmt_tab_likenormal);
			userActionSmallIcons[1] = mResources
					.getDrawable(R.drawable.icon_cmt_tab_lovenormal);
			userActionSmallIcons[2] = mResources
					.getDrawable(R.drawable.icon_cmt_tab_cmtnormal);
		} else {
			ivActionSmallBG.setImageDrawable(mResources
					.getDrawable(R.drawable.black_circle));
			userActionSmallIcons[0] = mResources
					.getDrawable(R.drawable.icon_cmt_tab_likeactive);
			userActionSmallIcons[1] = mResources
					.getDrawable(R.drawable.icon_cmt_tab_loveactive);
			userActionSmallIcons[2] = mResources
					.getDrawable(R.drawable.icon_cmt_tab_cmtactive);
		}

		addView(llParent);
	}

	/**
	 * params[0] picks Facebook (true) or Twitter (false). The picture is downloaded, saved under
	 * profileImages, and its path recorded. ivIcon is not touched here, so the new picture appears
	 * the next time SetProfileImageAsynch loads the stored path.
	 */
	private class UpdateProfileImageAsync extends
			AsyncTask<Boolean, Void, Void> {

		@Override
		protected Void doInBackground(Boolean... params) {
			boolean isFacebook = params[0];
			String imageUrl;

			if (isFacebook) {
				imageUrl = MBlurbUtils
						.getFacebookProfileImageUrl(MBConst.FB_USER_ID);
			} else {
				imageUrl = MBlurbUtils
						.getTwitterProfileImageUrl(MBConst.T_USER_ID);
			}

			Bitmap bmp = BitmapUtils.getBitmap(mContext, imageUrl, false,
					profileImgExtra);

			String fileName;
			if (isFacebook) {
				fileName = "profileFacebook.jpg";
			} else {
				fileName = "profileTwitter.jpg";
			}
			BitmapUtils.saveImageToSdCard(mContext, bmp, fileName,
					"profileImages", Bitmap.CompressFormat.JPEG);
			MBlurbUtils.storeProfileImageName(mContext, MBlurbUtils
					.getProfilePicturePath(mContext, fileName));

			return null;
		}
	}

	@SuppressLint("NewApi")
	private void updateProfileImage(String what) {
		long profileUpdatedTime = MBlurbUtils.getProfileImgUpdatedTime(what,
				mContext);
		if (profileUpdatedTime != -1) {
			long imageUpdateDifference = System.currentTimeMillis()
					- profileUpdatedTime;

			if (Utils.checkNetworkStatus(mContext)
					&& imageUpdateDifference > (1000 * 60 * 60 * 24 * 7)) {
				boolean isFacebook = what.equals("fbImageUpdated");
				if (!((isFacebook) ? MBConst.FB_USER_ID : MBConst.T_USER_ID)
						.equals("-1")) {
					if (Build.VERSION.SDK_INT >= 11) {
						new UpdateProfileImageAsync().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new Boolean[] { isFacebook });
					} else {
						new UpdateProfileImageAsync()
								.execute(new Boolean[] { isFacebook });
					}
				}
			}
		}
	}

	/**
	 * Tries the cached picture first and falls back to the profile-details XML. Bitmaps reach the
	 * view through publishProgress, so ivIcon is only touched on the main thread.
	 */
	private class SetProfileImageAsynch extends AsyncTask<Void, Bitmap, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			String localImagePath = MBlurbUtils
					.getStoredProfilePath(mContext);
			Bitmap bmp = null;
			profileImgExtra.putBoolean("returnNull", true);

			if (!localImagePath.equalsIgnoreCase("-1")) {
				bmp = BitmapUtils.getBitmap(mContext, localImagePath, true,
						profileImgExtra);
			}

			// The network fallback runs when no path is stored or the stored file gave no bitmap.
			// When offline, the else branch publishes whatever was loaded, and onProgressUpdate
			// ignores null.
			if (bmp == null && Utils.checkNetworkStatus(mContext)) {
				String profileImageUrl = getDocNodeValue(SocialLayer
						.getProfileDetails(TextUtils.getUserNameOrPassWord(
								MBConst.MB_USERNAME_PASSWORD, 0)));

				if (profileImageUrl != null
						&& !profileImageUrl.equalsIgnoreCase("")) {
					bmp = BitmapUtils.getBitmap(mContext, profileImageUrl,
							false, profileImgExtra);
					// Published before saving, so the icon updates without waiting for the disk
					// write.
					publishProgress(bmp);

					// The URL host picks the cache file name; a picture from any other host is
					// shown but not cached.
					if (profileImageUrl.contains("graph.facebook")) {
						MBlurbUtils.storeProfileImageName(
								mContext,
								MBlurbUtils.getProfilePicturePath(mContext,
										"profileFacebook.jpg"));

						BitmapUtils.saveImageToSdCard(mContext, bmp,
								"profileFacebook.jpg", "profileImages",
								Bitmap.CompressFormat.JPEG);

					} else if (profileImageUrl.contains("api.twitter")) {
						MBlurbUtils.storeProfileImageName(
								mContext,
								MBlurbUtils.getProfilePicturePath(mContext,
										"profileTwitter.jpg"));

						BitmapUtils.saveImageToSdCard(mContext, bmp,
								"profileTwitter.jpg", "profileImages",
								Bitmap.CompressFormat.JPEG);
					}
				}
			} else {
				publishProgress(bmp);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Bitmap... values) {
			super.onProgressUpdate(values);

			// The picture is shown only while the user is logged in and the bitmap has not been
			// recycled.
			if ((values[0] != null)
					&& (MBlurbUtils.mbIsUserLoggedIn(mContext))) {
				if ((values[0] != null) && (!values[0].isRecycled())) {
					ivIcon.setImageBitmap(values[0]);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void setProfileImage() {
		if (Build.VERSION.SDK_INT >= 11) {
			new SetProfileImageAsynch().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			new SetProfileImageAsynch().execute((Void[]) null);
		}
	}

	@SuppressWarnings("deprecation")
	public static final String getDocNodeValue(InputStream is) {
		DocumentBuilder db;
		Document doc;
		String profileImageUrl = "";
		if (is != null) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Refuse DTDs where the parser supports it, so no external entities get resolved
			try {
				dbf.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);
			} catch (ParserConfigurationException ignored) {
			}
			dbf.setExpandEntityReferences(false);

			try {
				db = dbf.newDocumentBuilder();
				doc = db.parse(is);

				Node userNodeVal = doc.getElementsByTagName("UserValues")
						.item(0);
				if (userNodeVal != null) {
					NodeList userValuesNodeList = doc
							.getElementsByTagName("UserValues")
							.item(0).getChildNodes();
					int length = userValuesNodeList.getLength();
					// Each child of the first UserValues element is scanned for name–value pairs
					// among its own children.
					for (int i = 0; i < length; i++) {
						NodeList userValue = userValuesNodeList.item(i)
								.getChildNodes();

						// Each value node directly follows the node naming it
						for (int j = 0; j < userValue.getLength(); j++) {
							String nodeName = userValue.item(j).getNodeName();
							String textContent = userValue.item(j)
									.getTextContent();

							// Example: children [Entityname "ProfileImageUrl", Value "…"] move j
							// to the Value node and take its text. The URL match checks only the
							// text, whatever the node name, while DisplayName also needs the node
							// to be named Entityname.
							if ((textContent != null)
									&& (textContent
											.equalsIgnoreCase("ProfileImageUrl"))) {
								j++;
								profileImageUrl = userValue.item(j)
										.getTextContent();
							} else if (nodeName
									.equalsIgnoreCase("Entityname")
									&& textContent
											.equalsIgnoreCase("DisplayName")) {
								j++;
								MBConst.MB_DISPLAY_NAME = userValue.item(j)
										.getTextContent();
							}
						}
					}
					doc.getElementsByTagName("UserValues")
							.item(0).getChildNodes().item(1).getChildNodes()
							.item(1).getTextContent();
					is.close();
				} else {
					profileImageUrl = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (Exception ignored) {
				}
			}
		}

		return profileImageUrl;
	}

	/**
	 * Uses hide rather than dismiss, so the same dialog can be reused; onDestroy dismisses it.
	 */
	private void hideDialog() {
		pdDialog.hide();
	}

	/**
	 * RELATIVE_TO_SELF values are fractions of the view's own height. Slide down fades in while
	 * moving from one full height above to its place, and slide up does the reverse.
	 */
	private void initAnim() {
		setSlideDown = new AnimationSet(true);
		setSlideDown.addAnimation(getAlphaAnim(0f, 1f));
		setSlideDown.addAnimation(getTranslateAnim(-1f, 0f));

		setSlideUp = new AnimationSet(true);
		setSlideUp.addAnimation(getAlphaAnim(1f, 0f));
		setSlideUp.addAnimation(getTranslateAnim(0f, -1f));
		setSlideUp.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}

	private AlphaAnimation getAlphaAnim(float from, float to) {
		AlphaAnimation animation = new AlphaAnimation(from, to);
		animation.setDuration(ANIM_DURATION);
		return animation;
	}

	private TranslateAnimation getTranslateAnim(float fromY, float toY) {
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, fromY,
				Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(ANIM_DURATION);
		return animation;
	}

	private void initListener() {
		// The key "instnaceId" is spelled as the receiving screens expect, and startMBHomeScreen
		// uses the same key.
		rlBtnContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				intentMBDialog = new Intent(mContext, MBComponentDialog.class);
				intentMBDialog.putExtra("instnaceId", instanceId);
				intentMBDialog.putExtra("contextName", contextName);
				mContext.startActivity(intentMBDialog);
			}
		});
	}

	/**
	 * Each call tracks the matching analytics event and plays the opposite animation to the last
	 * one.
	 */
	private void slideUpOrDown() {
		if (slidedDown) {
			slideUp();
		} else {
			slideDown();
		}
		slidedDown = !slidedDown;
	}

	private void slideDown() {
		MBlurbUtils.TrackEvent(MBFlurryParams.DD_CLICKED, instanceId);
		setSlideDown.start();
	}

	private void slideUp() {
		MBlurbUtils.TrackEvent(MBFlurryParams.DD_CLOSE_CLICKED, instanceId);
		setSlideUp.start();
	}

	/**
	 * When offline no counts are fetched, so the badge and MBConst totals keep their last values.
	 */
	private void updateCounts() {
		if (Utils.checkNetworkStatus(mContext)) {
			executeGetAllCommentsCount();
		}
	}

	/**
	 * Refetches only when this component opened the comments screen and that screen reports it is
	 * no longer active.
	 */
	public void onResume() {
		if (!CommentsHome.SCREEN_ACTIVE && commentListOpened) {
			commentListOpened = false;
			updateCounts();
		}
	}

	/**
	 * After this call getCurrentInstance returns null, and the dialog window is released.
	 */
	public void onDestroy() {
		mbSingleInstance = null;
		pdDialog.dismiss();
	}

	private void showToast(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a no-network toast and returns false when offline.
	 */
	private boolean checkNetworkStatus() {
		boolean flag = true;
		if (!Utils.checkNetworkStatus(mContext)) {
			showToast(mContext.getResources().getString(
					R.string.str_no_network_msg));
			flag = false;
		}
		return flag;
	}

	/**
	 * contextName is sent both as contextName and as pageTitle. Setting commentListOpened lets
	 * onResume refresh counts when the user returns.
	 */
	public void startMBHomeScreen(int screenType, String userActionText) {
		Intent intent;

		intent = new Intent(mContext, CommentsHome.class);

		intent.putExtra("instnaceId", instanceId);
		intent.putExtra("contextName", contextName);
		intent.putExtra("pageTitle", contextName);
		intent.putExtra("userActionText", userActionText);
		intent.putExtra("screenType", screenType);

		commentListOpened = true;
		mContext.startActivity(intent);
	}

	public void startNativeShare(HashMap<String, Object> mapQuery) {
		mapQuery.get("type").toString();
		String userActionText = "", stringImageUrl = "", stringShareUrl = "";

		if (mapQuery.containsKey("text")) {
			userActionText = mapQuery.get("text").toString();
		}
		if (mapQuery.containsKey("imageurl")) {
			stringImageUrl = mapQuery.get("imageurl").toString();
		}
		if (mapQuery.containsKey("shareurl")) {
			stringShareUrl = mapQuery.get("shareurl").toString();
		}
		stringImageUrl = FileUtils.getSDCardPathOf(stringImageUrl);

		Intent shareIntent = new Intent();

		Uri pictureUri = Uri.parse("file://"
				+ new File(stringImageUrl).getPath());

		shareIntent.setAction(Intent.ACTION_SEND);

		shareIntent.putExtra(Intent.EXTRA_TITLE, userActionText);
		shareIntent.putExtra(Intent.EXTRA_TEXT, userActionText + "\n"
				+ stringShareUrl);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, userActionText);

		shareIntent.putExtra(Intent.EXTRA_STREAM, pictureUri);
		shareIntent.setType("image/*");
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mContext.startActivity(Intent.createChooser(shareIntent, "Share to.."));
	}

	public void startSignInScreen(MBParams mbParams) {
		Intent intent = null;
		// A bookshelf app type opens LoginLandingPage; any other opens MBRegisterHome.
		if (mContext
				.getResources()
				.getString(R.string.curr_app_type)
				.equalsIgnoreCase(
						getResources()
								.getString(R.string.app_type_book_shelf))) {
			intent = new Intent(mContext, LoginLandingPage.class);
		} else {
			intent = new Intent(mContext, MBRegisterHome.class);
			intent.putExtra("", mbParams.getHideSkip());
		}
		mContext.startActivity(intent);
	}

	public void startMBHomeScreen() {
		// Opens the comments screen with type 1 and no action text, only when online and an
		// instance id is set.
		if (checkNetworkStatus() && instanceId != null) {
			startMBHomeScreen(1, null);
		}
	}

	/**
	 * doAction carries 0 from the like task and 1 from the love task.
	 */
	private void startRegisterHome(int actionType) {
		Intent intentExtras = new Intent(mContext, MBRegisterHome.class);
		intentExtras.putExtra("doAction", actionType);
		mContext.startActivity(intentExtras);
	}

	/**
	 * Toggles the user's like: it deletes the like when the user already likes, otherwise tracks
	 * and creates one. Totals are refreshed first. On success the counts are refetched, which
	 * hides the dialog and redraws the badge; when the action is refused, the dialog is hidden and
	 * registration opens with action 0.
	 */
	private class LikeCommentAsynch extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean userCanPerform = false;

			if (MBlurbUtils.canDoAction(mContext, 0)) {
				userCanPerform = true;
				MBlurbUtils.setTotalLikes(instanceId, MBConst.ACCESS_TOKEN);

				if (MBConst.IS_LIKE_USER_ACTIVE) {
					socialLayer.deleteLike(instanceId, MBConst.ACCESS_TOKEN,
							instanceId, PapyrusConst.CURRENT_BOOK_ID);
				} else {
					MBlurbUtils.TrackEvent(MBFlurryParams.DD_LIKE_CLICKED,
							instanceId);
					socialLayer.createLike(instanceId, MBConst.ACCESS_TOKEN,
							contextName, PapyrusConst.CURRENT_BOOK_ID);
				}
			}
			return userCanPerform;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				executeGetAllCommentsCount();
			} else {
				hideDialog();
				startRegisterHome(0);
			}
		}
	}

	private class LoveCommentAsynch extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean userCanPerform = false;
			// Unlike the like task, totals are refreshed before the permission check, so they
			// update even when the action is refused.
			MBlurbUtils.setTotalLove(instanceId, MBConst.ACCESS_TOKEN);
			if (MBlurbUtils.canDoAction(mContext, 1)) {
				userCanPerform = true;
				if (MBConst.IS_LOVE_USER_ACTIVE) {
					socialLayer.deleteLove(instanceId, MBConst.ACCESS_TOKEN,
							instanceId, PapyrusConst.CURRENT_BOOK_ID);
				} else {
					MBlurbUtils.TrackEvent(MBFlurryParams.DD_LOVE_CLICKED,
							instanceId);
					socialLayer.createLove(instanceId, MBConst.ACCESS_TOKEN,
							contextName, PapyrusConst.CURRENT_BOOK_ID);
				}
			}
			return userCanPerform;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				executeGetAllCommentsCount();
			} else {
				hideDialog();
				startRegisterHome(1);
			}
		}
	}

	private Intent intentMBDialog = null;
	private Drawable[] userActionSmallIcons = new Drawable[3];
	private boolean callBackExucted = false;

	/**
	 * Strict > keeps the first of equal maxima. Example: likes 3, loves 7, comments 7 give index
	 * 1, the love icon; all zero gives index 0, the like icon.
	 */
	private Drawable getActionIconDrawable() {
		int[] arrCounts = { MBConst.tot_like_count, MBConst.tot_love_count,
				MBConst.tot_comments_count };
		int largeIndex = 0;
		int maxValue = 0;
		for (int i = 0; i < arrCounts.length; i++) {
			if (arrCounts[i] > maxValue) {
				maxValue = arrCounts[i];
				largeIndex = i;
			}
		}
		return userActionSmallIcons[largeIndex];
	}
}
