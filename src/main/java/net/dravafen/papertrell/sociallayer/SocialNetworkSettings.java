/*
 * Shows the user's account and social-network settings screen: the display name and email, plus
 * Facebook and Twitter connection toggles with profile names and pictures. onCreate runs init,
 * configUI and initListener in that order, then may click a toggle itself when the launching
 * intent asks for an automatic login. The toggles either start a Facebook or Twitter login or ask
 * for confirmation before disconnecting. Login callbacks save the network id to the server and
 * refresh the screen through configUI and the profile-picture loaders. Most displayed state is
 * read from MBConst fields, and network work runs in AsyncTasks whose results reach the views on
 * the UI thread.
 */
package net.dravafen.papertrell.sociallayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.android.AsyncFacebookRunner;

import java.io.InputStream;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.fbshare.FaceBookExt;
import net.dravafen.papertrell.fbshare.FacebookListener;
import net.dravafen.papertrell.fbshare.IDRequestListener;
import net.dravafen.papertrell.fbshare.LoginButton;
import net.dravafen.papertrell.twitter.TwitterApp;
import net.dravafen.papertrell.twitter.TwitterDialogListener;
import net.dravafen.papertrell.twitter.TwitterListener;
import net.dravafen.papertrell.twitter.TwitterSession;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

public class SocialNetworkSettings extends Activity implements
		LoginButton.FBLoginListener, TwitterListener, FacebookListener {
	/**
	 * Intent extra key read in init; its int value chooses which network onCreate logs in to
	 * automatically, and 0, the default when the extra is absent, means none.
	 */
	public static String AUTO_LOGIN_TO = "auto_login_to_";
	/**
	 * Values for the AUTO_LOGIN_TO extra; after the matching network's login completes, the screen
	 * finishes itself.
	 */
	public static int AUTO_LOGIN_FACEBOOK = 100;
	public static int AUTO_LOGIN_TWITTER = 200;

	private EditText etEditeddisplayname;
	private ImageView ivFB;
	private ImageView ivTwitter;
	private MBButton btnDone;
	private MBButton btnCancel;
	private AlertDialog.Builder alert_box;
	private LoginButton btnFBLogin;
	private ToggleButton toggleFB;
	private ToggleButton toggleTwitter;
	private PTextView tvDisplayName;
	private PTextView tvSettingsEmail;
	private PTextView tvFBName;
	private PTextView tvTwitterName;
	private ProgressBar pdloader;

	/**
	 * View ids assigned in init so the shared click listeners can switch on getId().
	 */
	private final int ID_FACEBOOK = 0;
	private final int ID_TWITTER = 1;
	private final int BTN_SIGN_OUT = 2;
	private final int BTN_CUSTOM_LOG = 3;
	private Context mContext;
	private ProgressDialog pdDialog;
	private FaceBookExt mFaceBook;

	private PTextView tvSignOut;
	private int autoLogin;
	private Drawable defaultImage;

	private TwitterApp mTwitter = null;
	private LinearLayout llCustomLog = null;
	private ToggleButton toggleCustomLog;

	/**
	 * Extras passed to every BitmapUtils.getBitmap call; init sets returnNull to true in them.
	 */
	private Bundle imgExtra = new Bundle();

	/**
	 * A restored instance (savedInstanceState not null) finishes at once, so the setup below runs
	 * only on a fresh launch.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_network_setting);
		if (savedInstanceState != null) {
			this.finish();
		} else {

			Utils.setHardWareFlags(getWindow());
			DisplayUtils.setScreenConfiguration(this);
			
			// init must run first: it finds the views and reads autoLogin, which configUI,
			// initListener and the auto-login branch below all depend on.
			init();
			configUI();
			initListener();
			// performClick flips the toggle before the listener reads it, so a network not yet
			// connected ends up checked and starts a login, while a connected one ends up
			// unchecked and opens the disconnect confirmation.
			if (autoLogin == AUTO_LOGIN_FACEBOOK) {
				toggleFB.performClick();
			} else if (autoLogin == AUTO_LOGIN_TWITTER) {
				toggleTwitter.performClick();
			}
			pdloader.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the intent, finds the views, renumbers the clickable ones and builds the Facebook and
	 * Twitter helpers before loading any cached profile pictures.
	 */
	private void init() {
		mContext = this;
		autoLogin = getIntent().getIntExtra(AUTO_LOGIN_TO, 0);
		imgExtra.putBoolean("returnNull", true);
		defaultImage = getResources().getDrawable(R.drawable.user);
		alert_box = new AlertDialog.Builder(this);
		toggleFB = (ToggleButton) findViewById(R.id.toggleFB);
		toggleTwitter = (ToggleButton) findViewById(R.id.toggleTweet);
		toggleCustomLog = (ToggleButton) findViewById(R.id.toggleCustomLog);
		tvDisplayName = (PTextView) findViewById(R.id.tvSettingsDisplayName);
		tvSettingsEmail = (PTextView) findViewById(R.id.tvSettingsEmail);
		tvFBName = (PTextView) findViewById(R.id.tvFBName);
		tvTwitterName = (PTextView) findViewById(R.id.tvTwitterName);
		ivFB = (ImageView) findViewById(R.id.ivFB);
		ivTwitter = (ImageView) findViewById(R.id.ivTwitter);
		tvSignOut = (PTextView) findViewById(R.id.tvSignOut);
		pdloader = (ProgressBar) findViewById(R.id.pdloader);
		llCustomLog = (LinearLayout) findViewById(R.id.reportLayout);
		
		// Sign out stays visible only in a standalone app or when login was skipped; INVISIBLE
		// still keeps its space in the layout.
		if (!PapyrusConst.IS_STANDALONE_APP && !PapyrusConst.IS_LOGIN_SKIPPED) {
			tvSignOut.setVisibility(View.INVISIBLE);
		}
		// After these calls the views carry ids 0 to 3 instead of their layout ids, so
		// findViewById with the old R.id values no longer finds them.
		toggleFB.setId(ID_FACEBOOK);
		toggleTwitter.setId(ID_TWITTER);
		tvSignOut.setId(BTN_SIGN_OUT);
		toggleCustomLog.setId(BTN_CUSTOM_LOG);
		pdDialog = new ProgressDialog(mContext);
		pdDialog.setCancelable(false);
		btnFBLogin = (LoginButton) findViewById(R.id.btnFBLogin);
		mFaceBook = new FaceBookExt(getResources().getString(
				R.string.facebook_api_key));

		// This activity is passed as the FBLoginListener, so onLoginSuccess and onFBLoginFailed
		// are called back here.
		btnFBLogin.init(this, mFaceBook, MBConst.FB_PERMS, this, false);
		mTwitter = new TwitterApp(mContext, getResources().getString(
				R.string.twitter_api_key), getResources().getString(
				R.string.twitter_api_key_secret));
		// The listener receives this activity, which implements TwitterListener.
		mTwitter.setListener(new TwitterDialogListener(mTwitter, this));
		// true reads pictures saved earlier to local storage; a network whose user id is "-1" gets
		// the default image instead.
		setFBProfilePic(true);
        setTwitterProfilePic(true);
	}

	/**
	 * Refreshes the screen from MBConst and is called again after each login, logout and error.
	 * The string "-1" marks a network with no signed-in user: its toggle is unchecked and its name
	 * shows the not-signed-in text.
	 */
	private void configUI() {
		
		if (PapyrusConst.IS_TABLET) {
			LinearLayout lcontainer = (LinearLayout) findViewById(R.id.llayoutcontainer);
			RelativeLayout.LayoutParams myparams = (RelativeLayout.LayoutParams) lcontainer.getLayoutParams();
			myparams.setMargins(10, 50, 10, 10);
		
		}
		
		tvDisplayName.setTextColor(Color.parseColor("#6D41D1"));
		// For example, FB_USER_ID "-1" leaves toggleFB unchecked, while any other id checks it.
		toggleFB.setChecked(!MBConst.FB_USER_ID
				.equals("-1") ? true : false);
		toggleTwitter.setChecked(!MBConst.T_USER_ID
				.equals("-1") ? true : false);
		toggleCustomLog.setChecked(false);
		tvFBName
				.setText(MBConst.FB_USER_NAME
						.equals("-1") ? mContext
						.getResources().getString(R.string.str_not_signed_in)
						: MBConst.FB_USER_NAME);
		tvTwitterName.setText(MBConst.T_USER_NAME
				.equals("-1") ? mContext.getResources()
				.getString(R.string.str_not_signed_in) : MBConst.T_USER_NAME);

		// Index 0 of the stored username/password value is what the screen shows as the email.
		String emailId = TextUtils.getUserNameOrPassWord(
				MBConst.MB_USERNAME_PASSWORD, 0);
		// With no cached display name, the profile is fetched in the background and
		// GetProfileDetailsAsynch fills tvDisplayName when it finishes.
		if (MBConst.MB_DISPLAY_NAME == null
				|| MBConst.MB_DISPLAY_NAME.equals("")) {
			AsyncTaskExecutor.executeConcurrently(
					new GetProfileDetailsAsynch(), emailId);
		} else {
			tvDisplayName.setText(MBConst.MB_DISPLAY_NAME);
		}
		tvSettingsEmail.setText(emailId);
	}

	/**
	 * The two network toggles share onToggleClickListener; sign-out and the display name share
	 * onDisplayNameClicked.
	 */
	private void initListener() {
		toggleTwitter.setOnClickListener(onToggleClickListener);
		toggleFB.setOnClickListener(onToggleClickListener);		
		tvSignOut.setOnClickListener(onDisplayNameClicked);
		tvDisplayName.setOnClickListener(onDisplayNameClicked);
	}

	/**
	 * Reuses the single non-cancelable progress dialog, replacing its message each time.
	 */
	private void showDialog(String message) {
		pdDialog.setMessage(message);
		pdDialog.show();
	}

	/**
	 * runOnUiThread lets background callers hide the dialog; on the UI thread it runs at once.
	 * hide keeps the dialog for reuse, and onDestroy dismisses it.
	 */
	private final void hideDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				pdDialog.hide();
			}
		});

	}

	/**
	 * The default branch covers tvDisplayName, whose id was left unchanged, and opens the
	 * edit-name dialog.
	 */
	private View.OnClickListener onDisplayNameClicked = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// Sign-out needs the network. It clears social and profile preferences, sets the
			// access token to "-1" and the stored credentials to empty, then returns RESULT_OK to
			// the caller and closes.
			case BTN_SIGN_OUT:
				if (Utils.checkNetworkStatus(mContext)) {
					MBConst.IS_LOGGED_IN = false;
					MBlurbUtils.clearSocialnetworkValus(mContext);
					MBlurbUtils.clearProfileSharedPref(mContext);
					MBConst.ACCESS_TOKEN = "-1";
					MBConst.IS_STATS_ACCESS_TOKEN = true;
					MBConst.MB_USERNAME_PASSWORD = "";
					MBlurbUtils
							.updateUserSharedpref(
									mContext,
									"");
					MBlurbUtils.updateAccessToken();
					setResult(RESULT_OK);
					finish();
				} else {
					showToast(mContext.getResources().getString(
							R.string.str_no_network_msg));
				}
				break;
			case BTN_CUSTOM_LOG:
				llCustomLog.setVisibility(View.VISIBLE);

				break;
			default:
				showAlert();
			}
		}
	};
	/**
	 * Ids for the edit dialog's buttons, set apart from 0 to 3 used on the main screen.
	 */
	private final int BTN_CANCEL = 0x00ff0011;
	private final int BTN_DONE = 0x00ff0022;
	private AlertDialog alert = null;
	/**
	 * Trimmed name typed in the dialog, read later by UpdateDisplayNameAsynch on its background
	 * thread.
	 */
	private String editedDisplayName = "";

	/**
	 * Builds the edit-name dialog once and caches it in alert; each call refills the field with
	 * the current name before showing it. Example: on a 720x1280 portrait phone the view's minimum
	 * size is 640 high and 360 wide, while tablets use a fixed height of 450.
	 */
	private void showAlert() {
		if (alert == null) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int dialogHeight = (PapyrusConst.IS_TABLET) ? 450 : (metrics.heightPixels / 2);
			int width = (metrics.widthPixels / 2);

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.editdisplayname, null);

			view.setMinimumHeight(dialogHeight);
			view.setMinimumWidth(width);

			etEditeddisplayname = (EditText) view
					.findViewById(R.id.etDisplayName);
			btnDone = (MBButton) view.findViewById(R.id.btnDone);
			btnCancel = (MBButton) view.findViewById(R.id.btnCancel);
			btnDone.setId(BTN_DONE);
			btnCancel.setId(BTN_CANCEL);
			btnDone.setOnClickListener(onalertButtonsClicked);
			btnCancel.setOnClickListener(onalertButtonsClicked);

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setView(view);
			alert = builder.create();
		}
		etEditeddisplayname.setText(tvDisplayName.getText().toString());
		alert.show();
	}

	private void cancelDialog() {
		if (alert != null)
		{
			alert.cancel();
		}
	}

	/**
	 * Handles the edit dialog's buttons; Cancel only closes it, and Done may send the new name.
	 */
	private View.OnClickListener onalertButtonsClicked = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case BTN_CANCEL:
				cancelDialog();
				break;
			case BTN_DONE:
				String oldDisplayName = tvDisplayName.getText().toString();
				editedDisplayName = etEditeddisplayname.getText().toString()
						.trim();
				// A case-insensitive match counts as no change: "abc" against "ABC" closes the
				// dialog without a request.
				if (oldDisplayName.equalsIgnoreCase(editedDisplayName)) {
					cancelDialog();
					break;
				}

				// An empty name or no network leaves the dialog open and sends nothing, without
				// any message.
				if (!editedDisplayName.equals("")
						&& Utils.checkNetworkStatus(mContext)) {
					showDialog(mContext.getResources().getString(
							R.string.str_loader_updating_msg));
					AsyncTaskExecutor.executeConcurrently(
							new UpdateDisplayNameAsynch());
				}
				break;
			}
		}
	};

	/**
	 * Sends editedDisplayName with the current access token and returns "true" on success or a
	 * message to show otherwise.
	 */
	private class UpdateDisplayNameAsynch extends
			AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			InputStream in = SocialLayer.updateDisplayName(editedDisplayName,
					MBConst.ACCESS_TOKEN);
			if (in == null) {
				result = mContext.getResources().getString(
						R.string.str_some_error_occurred_msg);
			} else {
				String[] arrNodeValues = XMLUtils.getDocNodeValue(in,
						new String[] { "StatusCode",
								"Status", "Message" }, false);
				// Success needs a non-empty StatusCode and a Status that isn't "failed" in any
				// case. For example, StatusCode "200" with Status "success" gives "true", while
				// Status "FAILED" returns the Message text.
				result = (arrNodeValues[0].equals("")
						|| arrNodeValues[1].equalsIgnoreCase("failed")) ? arrNodeValues[2]
						: "true";
			}
			return result;
		}

		/**
		 * On success, stores and shows the name, closes the dialog and sets nameUpdated so back
		 * returns RESULT_OK. On failure, clears the cached name so the next configUI fetches it
		 * again.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			hideDialog();
			if (result.equals("true")) {
				MBConst.MB_DISPLAY_NAME = editedDisplayName;
				tvDisplayName.setText(editedDisplayName);
				cancelDialog();
				nameUpdated = true;
			} else {
				MBConst.MB_DISPLAY_NAME = "";
				showToast(result);
			}
		}
	}

	/**
	 * Returns false when offline, after undoing the checked change the click just made and showing
	 * a toast, so the toggle keeps matching the real connection state.
	 */
	private boolean processToggleChange(ToggleButton toggleBtn) {
		boolean result = true;
		if (!Utils.checkNetworkStatus(mContext)) {
			// No network: revert the toggle state
			toggleBtn.setChecked(toggleBtn.isChecked() ? false : true);
			showToast(mContext.getResources().getString(
					R.string.str_no_network_msg));
			result = false;

		}
		return result;
	}

	private void setFBProfilePic(boolean getImageFromLocal) {
		if (MBConst.FB_USER_ID.equals("-1")) {
			setDefaultProfileImage(ivFB);
		} else {
			setImage(ivFB, MBlurbUtils.getFacebookProfileImageUrl(MBConst.FB_USER_ID), getImageFromLocal, "profileFacebook.jpg");
		}
	}

	private void setTwitterProfilePic(boolean getImageFromLocal) {
		if (MBConst.T_USER_ID.equals("-1")) {
			setDefaultProfileImage(ivTwitter);
		} else {
			setImage(ivTwitter, TwitterSession.getInstance(mContext).getProfileImageUrl(), getImageFromLocal
					, "profileTwitter.jpg");
		}
	}

	/**
	 * Arguments go in the order doInBackground unpacks them: view, URL, local flag, file name.
	 */
	private void setImage(ImageView ivProfile,String url,boolean getImageFromLocal,String imgName){
		AsyncTaskExecutor.executeConcurrently(
				new ProfileImageLoadAsynch(),ivProfile,url
				,getImageFromLocal,imgName);
	}
	
	/**
	 * Each instance serves one image view: iv is set in doInBackground and read in
	 * onProgressUpdate, which gets the bitmap through publishProgress.
	 */
	private class ProfileImageLoadAsynch extends
			AsyncTask<Object, Bitmap, Void> {
		private ImageView iv;

		@Override
		protected synchronized Void doInBackground(Object... params) {
			iv=(ImageView)params[0];
			String url=(String)params[1];
			boolean getImageFromLocal=((Boolean)params[2]).booleanValue();
			String imageName=(String)params[3];
			// The local path reads the file saved under imageName and skips the network check.
			if (getImageFromLocal) {
				publishProgress(BitmapUtils.getBitmap(mContext, MBlurbUtils
						.getProfilePicturePath(mContext, imageName), true,
						imgExtra));
			} else {
				Bitmap bmpImage = null;
				if (Utils.checkNetworkStatus(mContext)) {
					// URLs containing "api.twitter" are fetched through getTwitterProfileImg;
					// other URLs go through BitmapUtils.
					if(url.contains("api.twitter")){//This condition will handle twitter profile image
						bmpImage=getTwitterProfileImg(url);
					} else {
						bmpImage = BitmapUtils.getBitmap(mContext, url, false,
								imgExtra);
					}
				}
				// The bitmap is published even when null, so the view falls back to the default
				// image; only a downloaded bitmap is saved under profileImages with imageName, for
				// later local loads.
				publishProgress(bmpImage);
				if (bmpImage != null) {
					MBlurbUtils.storeProfileImageName(mContext, 
							MBlurbUtils.getProfilePicturePath(mContext, imageName));
					BitmapUtils.saveImageToSdCard(mContext, bmpImage, imageName,
							"profileImages", Bitmap.CompressFormat.JPEG);
				}
			}
			return null;
		}

		/**
		 * Runs on the UI thread; an exception while setting the bitmap is printed and ignored.
		 */
		protected void onProgressUpdate(Bitmap... values) {
			super.onProgressUpdate(values);
			try {
				setProfileBitmap(values[0],iv);
			} catch (  Exception e) {
				e.printStackTrace();
			}
		};
	}



	/**
	 * A null bitmap shows the default picture; a recycled bitmap is skipped, leaving the view as
	 * it was.
	 */
	private void setProfileBitmap(Bitmap bitmap,ImageView iv) {
		if (bitmap == null) {
			setDefaultProfileImage(iv);
		} else if (bitmap != null && !bitmap.isRecycled()) {
			iv.setImageBitmap(bitmap);
		}
	}

	private void setDefaultProfileImage(ImageView iv) {
		iv.setImageDrawable(defaultImage);
	}

	/**
	 * isChecked is the state after the click. Checked means connect: Facebook goes through the
	 * login button, and Twitter clears stored values and starts a fresh authorisation. Unchecked
	 * asks for confirmation before disconnecting.
	 */
	private View.OnClickListener onToggleClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			ToggleButton toggleBtn = (ToggleButton) v;
			boolean isChecked = toggleBtn.isChecked();
			switch (toggleBtn.getId()) {
			case ID_FACEBOOK:
				// currToggleId records which network the confirmation dialog's buttons act on.
				currToggleId = ID_FACEBOOK;
				if (processToggleChange(toggleBtn)) {
					if (isChecked) {
						MBlurbUtils.TrackEvent(
								MBFlurryParams.SETTINGS_FB_CONNECT, "");
						
						btnFBLogin.onBtnClick();
					} else {
						showAlert(ID_FACEBOOK);
					}
				}
				break;
			case ID_TWITTER:
				currToggleId = ID_TWITTER;
				if (processToggleChange(toggleBtn)) {
					if (isChecked) {
						MBlurbUtils.TrackEvent(
								MBFlurryParams.SETTINGS_T_CONNECT, "");
						MBlurbUtils.clearTwitterValues(mContext);
						// A new TwitterApp is created on each connect and its token reset, so
						// authorize starts with no saved access.
						mTwitter = new TwitterApp(mContext,
								getResources().getString(
										R.string.twitter_api_key),
								getResources().getString(
										R.string.twitter_api_key_secret));
						mTwitter.setListener(new TwitterDialogListener(
								mTwitter, SocialNetworkSettings.this));
						mTwitter.resetAccessToken();

						mTwitter.authorize();
					} else {
						showAlert(ID_TWITTER);
					}
				}
				break;
			}
		}
	};
	private int currToggleId = -1;

	private void showToast(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Reuses the one builder and sets the icon, title, message and all three handlers on every
	 * call, so show builds a dialog for the network now chosen.
	 */
	private void showAlert(int profileType) {
		alert_box.setIcon((profileType == ID_FACEBOOK) ? R.drawable.facebook_icon
				: R.drawable.twitter_icon);
		alert_box
				.setTitle((profileType == ID_FACEBOOK) ? mContext
						.getResources().getString(
								R.string.str_confirm_fb_logout_title)
						: mContext.getResources().getString(
								R.string.str_confirm_twitter_logout_title));
		alert_box
				.setMessage(""
						+ mContext.getResources().getString(
								R.string.str_confirm_social_network_logout_msg)
						+ ((profileType == ID_FACEBOOK) ? mContext
								.getResources().getString(R.string.str_from_fb)
								: mContext.getResources().getString(
										R.string.str_from_twitter)));
		// Yes clears that network's stored values and logs out, then rebuilds the screen and
		// reloads the picture from the network. Facebook logout errors are printed and ignored, so
		// the screen is still refreshed.
		alert_box.setPositiveButton(
				mContext.getResources().getString(R.string.str_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (currToggleId == ID_FACEBOOK) {
							MBlurbUtils.clearFaceBookValues(mContext);
							try {
								MBlurbUtils.TrackEvent(
										MBFlurryParams.SETTINGS_FB_DISCONNECT, "");
								btnFBLogin.logout();
								mFaceBook.logout(mContext);
							} catch (Exception e) {
								e.printStackTrace();
							}

							configUI();
							setFBProfilePic(false);
						} else if (currToggleId == ID_TWITTER) {
							MBlurbUtils.TrackEvent(
									MBFlurryParams.SETTINGS_T_DISCONNECT, "");
							mTwitter.resetAccessToken();
							MBlurbUtils.clearTwitterValues(mContext);
							configUI();
							setTwitterProfilePic(false);
						}
					}
				});
		// No re-checks the toggle, because the click unchecked it while the account is still
		// connected.
		alert_box.setNegativeButton(
				mContext.getResources().getString(R.string.str_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (currToggleId == ID_FACEBOOK) {
							toggleFB.setChecked(true);
						} else if (currToggleId == ID_TWITTER) {
							toggleTwitter.setChecked(true);
						}
					}
				});
		// Cancelling with back or a touch outside re-checks the toggle, the same as No.
		alert_box.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (currToggleId == ID_FACEBOOK) {
					toggleFB.setChecked(true);
				} else if (currToggleId == ID_TWITTER) {
					toggleTwitter.setChecked(true);
				}
			}
		});
		alert_box.show();
	}

	/**
	 * params[0] is the email. The response goes to MBComponent.getDocNodeValue, and onPostExecute
	 * then shows whatever MBConst.MB_DISPLAY_NAME holds.
	 */
	private class GetProfileDetailsAsynch extends AsyncTask<String, Void, Void> {

		protected Void doInBackground(String... params) {
			InputStream tempInputStream = SocialLayer.getProfileDetails(params[0]);
			MBComponent.getDocNodeValue(tempInputStream);
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			tvDisplayName.setText(MBConst.MB_DISPLAY_NAME); 

		}
	}

	/**
	 * The Facebook connection isn't finished here: the "me" request follows, with this activity as
	 * listener, and onFBIDRequestComplete or onFBIDRequestError later hides the progress dialog
	 * shown here.
	 */
	public void onLoginSuccess(FaceBookExt fb) {
		MBlurbUtils.TrackEvent(MBFlurryParams.SIGNUP_BUTTONS_PG_FB_SUCCESS
				, "");
		
		showDialog(mContext.getResources().getString(
				R.string.str_loader_loading_msg));
		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(fb);
		asyncRunner.request("me", new IDRequestListener(mContext, this));

	}

	public void onFBLoginBtnClicked() {

	}

	/**
	 * configUI resets toggleFB and the name from FB_USER_ID after the failed attempt.
	 */
	public void onFBLoginFailed(String error) {
		hideDialog();
		configUI();
	}

	/**
	 * Saves the Twitter id to the server, then refreshes the picture from the network and the
	 * screen on the UI thread. In the auto-login case, finish is called right after posting that
	 * refresh.
	 */
	public void onTwDialogComplete(String value) {
		SocialLayer.saveSocialNetworkId("TwitterId", MBConst.T_USER_ID,
				MBConst.ACCESS_TOKEN);
		runOnUiThread(new Runnable() {
			public void run() {
				nameUpdated = true;
				setTwitterProfilePic(false);
				configUI();
			}
		});
		if (autoLogin == AUTO_LOGIN_TWITTER) {
			finish();
		}
	}

	/**
	 * Set by a display-name change or a completed login; onBackPressed then reports RESULT_OK.
	 */
	private boolean nameUpdated = false;

	public void onTwDialogError(String value) {
		runOnUiThread(new Runnable() {
			public void run() {
				
				configUI();
			}
		});

	}

	/**
	 * Saves the Facebook id to the server, then refreshes on the UI thread; in the auto-login
	 * case, finish runs inside the same runnable, after the refresh.
	 */
	public void onFBIDRequestComplete() {
		SocialLayer
				.saveSocialNetworkId("FacebookId", MBConst.FB_USER_ID,
						MBConst.ACCESS_TOKEN);
		runOnUiThread(new Runnable() {
			public void run() {
				nameUpdated = true;
				setFBProfilePic(false);
				hideDialog();
				configUI();
				if (autoLogin == AUTO_LOGIN_FACEBOOK) {
					finish();
				}
			}
		});
	}

	public void onFBIDRequestError() {
		runOnUiThread(new Runnable() {
			public void run() {
				hideDialog();
				configUI();
			}
		});
	}

	/**
	 * Sets RESULT_OK before the default back handling so the caller sees it when this screen
	 * closes.
	 */
	public void onBackPressed() {
		if (nameUpdated) {
			setResult(RESULT_OK);
		}
		super.onBackPressed();
	}

	/**
	 * Dismisses both dialogs before the window goes away, then releases bitmaps and unbinds
	 * drawables under llMain.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (pdDialog != null) {
			pdDialog.dismiss();
		}
		if (alert != null) {
			alert.dismiss();
		}
		BitmapUtils.recycleBitmapOnDestroy(this);
		BitmapUtils.unbindDrawables(findViewById(R.id.llMain));
		System.gc();
	}
	

	/**
	 * The Flurry session covers the visible lifetime: it starts in onStart and ends in onStop.
	 */
	protected void onStart() {
		super.onStart();
		PapyrusBaseLibraryActivity.startFlurrySession(this, PapyrusConst.FLURRY_KEY);
	}

	protected void onStop() {
		super.onStop();
		PapyrusBaseLibraryActivity.endFlurrySession(this);
	}

	/**
	 * Returns null when fetching or decoding fails; a stream that was opened is closed in every
	 * case, and errors on close are ignored.
	 */
	public static Bitmap getTwitterProfileImg(String imgUrl) {
		Bitmap bmp = null;
		InputStream is=null;
		try {
			is = SocialLayer.getTwitterProfileImage(imgUrl);
			bmp = BitmapFactory.decodeStream(is);

		} catch (Exception e) {
			e.printStackTrace();
		} finally
		{ 
			if(is!=null){
				try {
					is.close();
			
				} catch (Exception e) {
					
				}
		}
		}

		return bmp;
	}
	/**
	 * Only when screen rotation is allowed are the Twitter and Facebook helpers told the new
	 * orientation.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
			if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			if (mTwitter != null) {
				mTwitter.onConfigChanged(newConfig.orientation);
			}
			if (mFaceBook != null) {
				mFaceBook.onConfigChange(newConfig.orientation);
			}
		}
	}
	/**
	 * Shows the reportLayout section while the toggle is checked and hides it with GONE otherwise,
	 * which also frees its space.
	 */
	public void onToggleClicked(View view) {
	    // Is the toggle on?
	    boolean on = ((ToggleButton) view).isChecked();
	    
	    if (on) {
	        llCustomLog.setVisibility(View.VISIBLE);
	    } else {
	        llCustomLog.setVisibility(View.GONE);
	    }
	}
}
