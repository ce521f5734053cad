/*
 * Runs the account settings screen, where a signed-in user sees their profile, links or unlinks
 * Facebook and Twitter, edits the display name, switches analytics tracking and a diagnostic log
 * on or off, and signs out. onCreate calls init to bind and theme the views, then initListener to
 * wire the clicks, then starts GetProfileDetailsAsynch, which parses the profile XML into MBConst
 * static fields that configUI and the picture loaders then render. Turning a toggle on starts a
 * login flow whose callbacks run SocialConnectAsync and SaveSocialNetworkAsynch. Turning it off
 * runs SocialDisconnectAsync, which may first ask for a password through SetPasswordAsync before
 * disconnectFB or disconnectTwitter clear local state. The outer fields currToggleId,
 * socialnetworktype, editedDisplayName, count and nameUpdated carry state between these listeners
 * and tasks.
 */
package net.dravafen.papertrell.sociallayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.android.AsyncFacebookRunner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.dravafen.papertrell.analytics.GoogleAnalyticsTracking;
import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.DatabaseHelper;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.customviews.RoundedImageView;
import net.dravafen.papertrell.customviews.ShowMessage;
import net.dravafen.papertrell.fbshare.FaceBookExt;
import net.dravafen.papertrell.fbshare.FacebookListener;
import net.dravafen.papertrell.fbshare.IDRequestListener;
import net.dravafen.papertrell.fbshare.LoginButton;
import net.dravafen.papertrell.twitter.TwitterApp;
import net.dravafen.papertrell.twitter.TwitterDialogListener;
import net.dravafen.papertrell.twitter.TwitterListener;
import net.dravafen.papertrell.twitter.TwitterSession;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.CustomLog;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * Acts as listener for the Facebook login button, the Twitter dialog and the Facebook profile
 * request, so the login results come back into the callback methods below.
 */
public class BookShelfSocialNetworkSettings extends Activity implements LoginButton.FBLoginListener, TwitterListener, FacebookListener {

	/**
	 * Intent extra key and codes for auto-login; onCreate compares the extra against 100 or 200 to
	 * tap the matching toggle, and SocialConnectAsync closes the screen after a successful
	 * auto-login.
	 */
	public static String AUTO_LOGIN_TO = "auto_login_to_";
	public static int AUTO_LOGIN_FACEBOOK = 100;
	public static int AUTO_LOGIN_TWITTER = 200;

	private Context mContext;

	private PTextView tvSettingsEmail, tvDisplayName, tvTitle;

	private PTextView tvFBName, tvTwitterName, txtloginHeader;

	private RoundedImageView ivFB, ivTwitter;

	private FaceBookExt mFaceBook;

	private LoginButton btnFBLogin;

	private ToggleButton toggleFB, toggleTwitter, toggleAnalytics, toggleCustomLog;

	private Drawable defaultImage;

	private AlertDialog.Builder alert_box;

	private PTextView tvSignOut, tvtermsncondtns, tvprivacypolicy;

	private ProgressDialog pdDialog;

	private int autoLogin;

	private FrameLayout fltopbar;

	private LinearLayout llLogo, llGoogleAnalytics;

	private ProgressBar pdloader;

	private ScrollView svbg;

	private ImageView ivLogo, ivBackground;

	private ImageView ivHeaderBg, ivInnerheaderImageview;

	private Button btnBookShelfSetting, btnSendReport, btnClearReport;

	/**
	 * Countdown of volume key events before the hidden bookshelf settings button appears; it is
	 * reset to 2 in onCreate, on clear report and when logging is turned off. Starting at 2, two
	 * events bring it to 0 and the third shows the button.
	 */
	private int count = 2;

	/**
	 * View ids that init assigns at runtime in place of the layout ids, so both click listeners
	 * can switch on them; tvDisplayName keeps its layout id and so falls into the default branch
	 * that opens the name editor.
	 */
	private final int ID_FACEBOOK = 0;
	private final int ID_TWITTER = 1;
	private final int BTN_SIGN_OUT = 2;
	private final int BTN_TERMS_AND_CONDITIONS = 3;
	private final int BTN_PRIVACY_POLICY = 4;
	private final int BTN_SEND_REPORT = 5;
	private final int BTN_CLEAR_REPORT = 6;
	private final int BTN_BOOKSHELF_SETTING = 7;
	private final int ID_GOOGLE_ANALYTICS = 8;

	private EditText etEditeddisplayname;

	private TwitterApp mTwitter = null;

	private Animation fadeInAnimation = null;

	private LinearLayout llCustomLog = null;

	/**
	 * Options bundle with the "returnNull" flag set in init, passed to every BitmapUtils.getBitmap
	 * call for profile pictures.
	 */
	private Bundle imgExtra = new Bundle();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.next_activity_in_1, R.anim.current_activity_out_1);
		setContentView(R.layout.social_network_setting);
		// A non-null saved state means the activity was recreated by the system, and in that case
		// it closes instead of rebuilding the screen.
		if (savedInstanceState != null) {
			this.finish();
		} else {
			Utils.setHardWareFlags(this.getWindow());
			DisplayUtils.setScreenConfiguration(this);
			// Reset before any volume key events can arrive, so the hidden button always needs the
			// full count of key events.
			count = 2;
			init();
			initListener();
			// The profile fetch starts before any auto-login, so the connect flow can overlap with
			// loading the profile.
			AsyncTaskExecutor.executeConcurrently(new GetProfileDetailsAsynch());
			// performClick on a ToggleButton flips its checked state before the listener runs, so
			// an unchecked toggle becomes checked and onToggleClickListener takes its connect
			// branch, the same path as a user tap.
			if (autoLogin == AUTO_LOGIN_FACEBOOK) {
				toggleFB.performClick();
			} else if (autoLogin == AUTO_LOGIN_TWITTER) {
				toggleTwitter.performClick();
			}
		}
	}

	private void init() {

		mContext = this;
		// Defaults to 0 when the extra is absent, which matches neither auto-login code, so
		// nothing is clicked automatically.
		autoLogin = getIntent().getIntExtra(SocialNetworkSettings.AUTO_LOGIN_TO, 0);
		imgExtra.putBoolean("returnNull", true);
		defaultImage = getResources().getDrawable(R.drawable.user);
		txtloginHeader = (PTextView) findViewById(R.id.txtloginHeader);
		txtloginHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);
		alert_box = new AlertDialog.Builder(this);
		ivHeaderBg = (ImageView) findViewById(R.id.img_header_bg);
		ivLogo = (ImageView) findViewById(R.id.ivLogo);
		tvtermsncondtns = (PTextView) findViewById(R.id.tvtermsncondnts);
		tvtermsncondtns.setText(Html.fromHtml("<u>Terms &amp; Conditions</u>"));
		tvprivacypolicy = (PTextView) findViewById(R.id.tvprivacypolicy);
		tvprivacypolicy.setText(Html.fromHtml("<u>Privacy Policy</u>"));
		pdloader = (ProgressBar) findViewById(R.id.pdloader);
		toggleCustomLog = (ToggleButton) findViewById(R.id.toggleCustomLog);
		toggleFB = (ToggleButton) findViewById(R.id.toggleFB);
		toggleTwitter = (ToggleButton) findViewById(R.id.toggleTweet);
		toggleAnalytics = (ToggleButton) findViewById(R.id.toggleAnalytics);
		llGoogleAnalytics = (LinearLayout) findViewById(R.id.llGoogleAnalytics);
		tvDisplayName = (PTextView) findViewById(R.id.tvSettingsDisplayName);
		tvSettingsEmail = (PTextView) findViewById(R.id.tvSettingsEmail);
		tvFBName = (PTextView) findViewById(R.id.tvFBName);
		tvTwitterName = (PTextView) findViewById(R.id.tvTwitterName);
		ivFB = (RoundedImageView) findViewById(R.id.ivFB);
		ivTwitter = (RoundedImageView) findViewById(R.id.ivTwitter);
		tvSignOut = (PTextView) findViewById(R.id.tvSignOut);
		fltopbar = (FrameLayout) findViewById(R.id.flTopBar);
		llLogo = (LinearLayout) findViewById(R.id.llLogo);
		svbg = (ScrollView) findViewById(R.id.svbg);
		ivBackground = (ImageView) findViewById(R.id.ivBackground);

		llCustomLog = (LinearLayout) findViewById(R.id.reportLayout);
		btnBookShelfSetting = (Button) findViewById(R.id.btnBookShelfSetting);
		btnSendReport = (Button) findViewById(R.id.btnSendReport);
		btnClearReport = (Button) findViewById(R.id.btnClearReport);

		if (PapyrusConst.ENABLE_GOOGLE_ANALYTICS) {
			llGoogleAnalytics.setVisibility(View.VISIBLE);
			// Loads the saved tracking choice into the shared PapyrusConst flag so the toggle, and
			// the rest of the app, start from the stored value.
			PapyrusConst.GOOGLE_SET_USER_TRACKING = Utils.getGoogleTrackingStatus(mContext);
			if (PapyrusConst.GOOGLE_SET_USER_TRACKING) {
				toggleAnalytics.setChecked(true);
			} else {
				toggleAnalytics.setChecked(false);
			}
		} else {
			llGoogleAnalytics.setVisibility(View.GONE);
		}

		// The existence of the log file on external storage is what marks logging as on: if it
		// exists the toggle starts checked, sending is enabled and a start marker is written; if
		// not, the whole report panel is hidden.
		File file = new File(Environment.getExternalStorageDirectory() + "/TrellLog.txt");
		if (file.exists()) {
			toggleCustomLog.setChecked(true);
			btnSendReport.setEnabled(true);
			new File(Environment.getExternalStorageDirectory() + "/Android");
			CustomLog.writeCustomLog("***** LOG STARTS ******");
		} else {
			toggleCustomLog.setChecked(false);
			llCustomLog.setVisibility(View.GONE);
		}

		// Loaded only once per instance and reused for the background fade-in.
		if (fadeInAnimation == null) {
			fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
		}

		// The background setting is read in two forms: a value starting with "#", such as
		// "#FFFFFF", is parsed as a colour, and any other non-empty value is a file name under the
		// bookshelf base directory. Color.parseColor throws on a malformed colour string, and an
		// empty value still makes the view visible with no image.
		Bundle bundle = Utils.getBundleImageExtra();
		bundle.putInt("maxWidth", PapyrusConst.SCREEN_HEIGHT);
		if (BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE != null) {
			if (BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE.startsWith("#")) {
				ivBackground.setBackgroundColor(Color.parseColor(BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE));
			} else if (!BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE.equals("")) {
				Bitmap img = BitmapUtils.getBitmap(mContext, PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE, true, bundle);
				// A missing or recycled bitmap is skipped so setImageBitmap never gets an unusable
				// bitmap.
				if (img != null && !img.isRecycled()) {
					ivBackground.setImageBitmap(img);
				}
			}
			ivBackground.setVisibility(View.VISIBLE);
			ivBackground.startAnimation(fadeInAnimation);
		}

		ivInnerheaderImageview = (ImageView) findViewById(R.id.ivHeaderInnerView);

		@SuppressWarnings("unused")
		FrameLayout.LayoutParams headerHeight = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (PapyrusConst.layoutHeights.getTopBarHeight() - 3.0f * PapyrusConst.DISPLAY_DENSITY));
		// Bookshelf builds take their header from the theme; other app types use the home header
		// and pick white or black sign-out text from the header text brightness, with white above
		// 130.
		if (getResources().getString(R.string.curr_app_type).equalsIgnoreCase(getResources().getString(R.string.app_type_book_shelf))) {
			BookShelfTheme.SetHeader(ivHeaderBg, ivInnerheaderImageview);
		} else {
			BitmapUtils.setHomeScreenHeader(mContext, HomeComponentProperties.getInstance().getHeaderImagePath(), ivHeaderBg, null);
			if (ColorUtils.getBrightness(HomeComponentProperties.getInstance().getHeaderTextColor()) > 130) {
				tvSignOut.setTextColor(Color.WHITE);
			} else {
				tvSignOut.setTextColor(Color.BLACK);
			}
		}

		// Stand-alone builds hide the terms and privacy links and, further down, skip the brand
		// logo setup.
		boolean isPapertrellStandAlone = getResources().getString(R.string.curr_app_type).equalsIgnoreCase(getResources().getString(R.string.app_type_stand_alone));

		if (isPapertrellStandAlone) {
			findViewById(R.id.llTermsContainer).setVisibility(View.GONE);
		}

		// Sign out stays visible only for a stand-alone app or when login was skipped.
		if (!PapyrusConst.IS_STANDALONE_APP && !PapyrusConst.IS_LOGIN_SKIPPED) {
			tvSignOut.setVisibility(View.INVISIBLE);
		}

		if (!PapyrusConst.IS_STANDALONE_APP && !PapyrusConst.IS_LOGIN_SKIPPED) {
			tvSignOut.setVisibility(View.INVISIBLE);
		}

		// These ids must be set before initListener runs and before any click, because both click
		// switches depend on them.
		toggleFB.setId(ID_FACEBOOK);
		toggleTwitter.setId(ID_TWITTER);

		tvSignOut.setId(BTN_SIGN_OUT);
		tvtermsncondtns.setId(BTN_TERMS_AND_CONDITIONS);
		tvprivacypolicy.setId(BTN_PRIVACY_POLICY);
		btnSendReport.setId(BTN_SEND_REPORT);
		btnClearReport.setId(BTN_CLEAR_REPORT);
		btnBookShelfSetting.setId(BTN_BOOKSHELF_SETTING);

		// A single non-cancellable progress dialog is shared by every showDialog and hideDialog
		// call; hideDialog only hides it, and onDestroy dismisses it.
		pdDialog = new ProgressDialog(mContext);
		pdDialog.setCancelable(false);

		btnFBLogin = (LoginButton) findViewById(R.id.btnFBLogin);
		mFaceBook = new FaceBookExt(getResources().getString(R.string.facebook_api_key));
		// Registers this activity as the login listener, so a Facebook login started through
		// btnFBLogin.onBtnClick ends in onLoginSuccess or onFBLoginFailed.
		btnFBLogin.init(this, mFaceBook, MBConst.FB_PERMS, this, false);

		// The dialog listener wraps this activity, so a Twitter authorization ends in
		// onTwDialogComplete or onTwDialogError; the toggle handler later replaces this instance
		// with a fresh one for each connect.
		mTwitter = new TwitterApp(mContext, getResources().getString(R.string.twitter_api_key), getResources().getString(R.string.twitter_api_key_secret));
		mTwitter.setListener(new TwitterDialogListener(mTwitter, this));

		fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();

		if (PapyrusConst.IS_TABLET) {
			LinearLayout lcontainer = (LinearLayout) findViewById(R.id.llayoutcontainer);
			RelativeLayout.LayoutParams llcontainer = (RelativeLayout.LayoutParams) lcontainer.getLayoutParams();
			// The margins are raw pixel values, not scaled by display density.
			llcontainer.setMargins(10, 50, 10, 10);
		}
		tvDisplayName.setTextColor(Color.parseColor("#6D41D1"));
		if (!isPapertrellStandAlone) {
			llLogo.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
			// The brand logo shows only when the theme value equals "true", ignoring case; a null
			// or any other value hides it but keeps its space.
			if (BookShelfTheme.SHOW_PAPERTRELL_BRAND != null && ivLogo != null) {
				if (BookShelfTheme.SHOW_PAPERTRELL_BRAND.equalsIgnoreCase("true")) {
					ivLogo.setVisibility(View.VISIBLE);
				} else {
					ivLogo.setVisibility(View.INVISIBLE);
				}
			} else if (ivLogo != null) {
				ivLogo.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Renders the connection state from the MBConst fields, where "-1" means not connected or
	 * unknown; GetProfileDetailsAsynch resets every field to "-1" before parsing, so a network
	 * missing from the response shows its toggle off with the not-signed-in label.
	 */
	private void configUI() {
		toggleFB.setChecked(!MBConst.FB_USER_ID.equals("-1"));
		toggleTwitter.setChecked(!MBConst.T_USER_ID.equals("-1"));
		tvFBName.setText(
				MBConst.FB_USER_NAME.equals("-1")
				? TextUtils.getStringFromRes(mContext, R.string.bs_social_networking_not_signed_in) : MBConst.FB_USER_NAME);
		tvTwitterName.setText(
				MBConst.T_USER_NAME.equals("-1")
				? TextUtils.getStringFromRes(mContext, R.string.bs_social_networking_not_signed_in) : MBConst.T_USER_NAME);

		tvDisplayName.setText(MBConst.MB_DISPLAY_NAME);
		tvSettingsEmail.setText(MBConst.MB_EMAIL_ID);
	}

	private void initListener() {
		toggleTwitter.setOnClickListener(onToggleClickListener);
		toggleFB.setOnClickListener(onToggleClickListener);
		tvSignOut.setOnClickListener(onClickListener);
		tvDisplayName.setOnClickListener(onClickListener);
		tvtermsncondtns.setOnClickListener(onClickListener);
		tvprivacypolicy.setOnClickListener(onClickListener);
		btnSendReport.setOnClickListener(onClickListener);
		btnClearReport.setOnClickListener(onClickListener);
		btnBookShelfSetting.setOnClickListener(onClickListener);

	}

	/**
	 * Dispatches on the runtime ids set in init; anything not listed, in practice the display name
	 * view, opens the display-name editor.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				// Undoes all logging state: deletes both the custom log file and the other log
				// files, disables sending, and hides the hidden settings button again with a fresh
				// countdown.
				case BTN_CLEAR_REPORT:
					count = 2;
					llCustomLog.setVisibility(View.GONE);
					CustomLog.deleteCustomLogFile();
					CustomLog.deleteLogFiles();
					toggleCustomLog.setChecked(false);
					btnSendReport.setEnabled(false);
					btnBookShelfSetting.setVisibility(View.INVISIBLE);
					break;
				case BTN_BOOKSHELF_SETTING:
					// Opened by its class name string through the base library, so this module
					// needs no compile-time reference to that screen.
					PapyrusBaseLibraryActivity.startActivityWithClassName(mContext, "net.dravafen.papertrell.bookshelf.BookShelfServersettings", null);
					break;
				case BTN_SIGN_OUT:
					// Sign out needs the network check to pass; otherwise only a toast is shown
					// and no state changes.
					if (!Utils.checkNetworkStatus(mContext)) {
						Toast.makeText(mContext, mContext.getResources().getString(R.string.str_no_network_msg), Toast.LENGTH_LONG).show();
					} else {
						MBConst.IS_LOGGED_IN = false;
						MBlurbUtils.clearSocialnetworkValus(mContext);
						MBlurbUtils.clearProfileSharedPref(mContext);
						// The access token is set to "-1" before updateAccessToken runs, and
						// RESULT_OK tells the calling screen that the user signed out.
						MBConst.ACCESS_TOKEN = "-1";
						MBConst.IS_STATS_ACCESS_TOKEN = true;
						MBConst.MB_USERNAME_PASSWORD = "";
						MBlurbUtils.updateUserSharedpref(mContext, "");
						MBlurbUtils.updateAccessToken();
						setResult(RESULT_OK);
						BookShelfSocialNetworkSettings.this.finish();
					}
					break;

				case BTN_TERMS_AND_CONDITIONS:
					// The node values 2 and 3 are handed to AboutActivity through the "nodeValue"
					// extra to choose the terms page or the privacy page.
					showAboutPage(2);
					break;
				case BTN_PRIVACY_POLICY:
					showAboutPage(3);
					break;
				case BTN_SEND_REPORT:
					sendLogAsEmail();
					break;
				default:
					showAlert();
			}
		}

	};

	/**
	 * Opens AboutActivity with the chosen node value as its only extra.
	 */
	private void showAboutPage(int nodeValue) {
		Intent intent = new Intent(mContext, AboutActivity.class);
		intent.putExtra("nodeValue", nodeValue);
		startActivity(intent);
	}

	private void showDialog(String message) {
		pdDialog.setMessage(message);
		pdDialog.show();
	}

	/**
	 * Posts to the UI thread so it can be called from login and request callbacks that may run on
	 * other threads.
	 */
	private final void hideDialog() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pdDialog.hide();
			}
		});
	}

	/**
	 * Ids given to the Cancel and Done views of the name editor in showAlert and matched in
	 * onalertButtonsClicked.
	 */
	private final int BTN_CANCEL = 16711697;
	private final int BTN_DONE = 16711714;

	private View.OnClickListener onalertButtonsClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case BTN_DONE:
					// The edited name is stored in an outer field because UpdateDisplayNameAsynch
					// reads it later on its background thread.
					String oldDisplayName = tvDisplayName.getText().toString();
					editedDisplayName = etEditeddisplayname.getText().toString().trim();
					// The comparison ignores case, so changing "Ann" to "ann" just closes the
					// dialog without a request.
					if (oldDisplayName.equalsIgnoreCase(editedDisplayName)) {
						cancelDialog();
						return;
					}

					// An empty trimmed name, or a failed network check, does nothing and leaves
					// the dialog open.
					if (!editedDisplayName.equals("")) {
						if (Utils.checkNetworkStatus(mContext)) {
							showDialog("Updating...");
							AsyncTaskExecutor.executeConcurrently(new UpdateDisplayNameAsynch());
						}
					}
					break;
				case BTN_CANCEL:
					cancelDialog();
					break;
				default:
					break;
			}

		}
	};

	private PTextView btnDone, btnCancel;

	private AlertDialog alert = null;

	private String editedDisplayName = "";

	/**
	 * Builds the dialog once and caches it in alert; later calls only refill the field with the
	 * current display name before showing it again.
	 */
	private void showAlert() {
		if (alert == null) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int h;
			if (!PapyrusConst.IS_TABLET) {
				h = metrics.heightPixels / 2;
			}
			int w = metrics.widthPixels / 2;

			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.editdisplayname, null);
			view.findViewById(R.id.txtMessage).setVisibility(View.GONE);
			tvTitle = (PTextView) view.findViewById(R.id.txtTitle);

			etEditeddisplayname = (EditText) view.findViewById(R.id.etDisplayName);
			btnDone = (PTextView) view.findViewById(R.id.btnDone);
			btnCancel = (PTextView) view.findViewById(R.id.btnCancel);
			// The numbers passed to setTypeFace are PTextView font codes and are used as given.
			btnDone.setTypeFace(10);
			btnCancel.setTypeFace(5);
			tvTitle.setTypeFace(10);
			// The runtime ids must be set before the shared listener is attached, since that
			// listener switches on them.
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

	/**
	 * Sends the new display name with the current access token and turns the XML reply into either
	 * "true" or a message to show.
	 */
	private class UpdateDisplayNameAsynch extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			InputStream in = SocialLayer.updateDisplayName(editedDisplayName, MBConst.ACCESS_TOKEN);

			String s;

			// A null stream means the request gave no response, so a generic error text is
			// returned for the toast.
			if (in == null) {
				s = "Some error occured!";
			} else {

				String[] arrNodeValues = XMLUtils.getDocNodeValue(in, new String[] { "StatusCode", "Status", "Message" }, false);

				// Success needs a non-empty StatusCode and a Status other than "failed"; for
				// example StatusCode "0" with Status "Success" gives "true", while Status "Failed"
				// returns the server Message.
				s = (arrNodeValues[0].equals("") || arrNodeValues[1].equalsIgnoreCase("failed")) ? arrNodeValues[2] : "true";

			}

			return s;
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			hideDialog();
			// On success the name is stored globally and on screen, and nameUpdated makes the back
			// press return RESULT_OK; on failure the global display name is set to empty.
			if (result.equals("true")) {
				MBConst.MB_DISPLAY_NAME = editedDisplayName;
				tvDisplayName.setText(editedDisplayName);
				cancelDialog();
				nameUpdated = true;
			} else {
				MBConst.MB_DISPLAY_NAME = "";
				showToast(result);
			}

		};
	}

	private void cancelDialog() {
		if (alert != null) {
			alert.cancel();
		}
	}

	/**
	 * By the time this runs the click has already flipped the toggle, so when the network check
	 * fails it flips it back to match the unchanged connection and returns false.
	 */
	private boolean processToggleChange(ToggleButton toggleBtn) {
		boolean proceed = false;
		if (!Utils.checkNetworkStatus(mContext)) {
			toggleBtn.setChecked(!toggleBtn.isChecked());
			showToast(mContext.getResources().getString(R.string.str_no_network_msg));
		} else {
			proceed = true;
		}
		return proceed;
	}

	/**
	 * An id of "-1" or "" means no linked account and shows the default picture; otherwise the
	 * flag decides between the cached file and a fresh download.
	 */
	private void setFBProfilePic(boolean getImageFromLocal) {
		if (MBConst.FB_USER_ID.equals("-1") || MBConst.FB_USER_ID.equals("")) {
			setDefaultProfileImage(ivFB);
		} else {
			setImage(ivFB, MBlurbUtils.getFacebookProfileImageUrl(MBConst.FB_USER_ID), getImageFromLocal, "profileFacebook.jpg");
		}
	}

	private void setTwitterProfilePic(boolean getImageFromLocal) {
		if (MBConst.T_USER_ID.equals("-1") || MBConst.T_USER_ID.equals("")) {
			setDefaultProfileImage(ivTwitter);
		} else {
			setImage(ivTwitter, TwitterSession.getInstance(mContext).getProfileImageUrl(), getImageFromLocal, "profileTwitter.jpg");
		}
	}

	/**
	 * The arguments travel as an Object array in the order view, url, local flag, file name, which
	 * ProfileImageLoadAsynch reads back by position with casts.
	 */
	private void setImage(ImageView ivProfile, String url, boolean getImageFromLocal, String imgName) {
		AsyncTaskExecutor.executeConcurrently(new ProfileImageLoadAsynch(), ivProfile, url, getImageFromLocal, imgName);
	}

	/**
	 * A null bitmap falls back to the default picture, and a recycled one leaves the view
	 * unchanged.
	 */
	private void setProfileBitmap(Bitmap bitmap, ImageView iv) {
		if (bitmap == null) {
			setDefaultProfileImage(iv);
		} else {
			if (bitmap != null && !bitmap.isRecycled()) {
				iv.setImageBitmap(bitmap);
			}
		}
	}

	private void setDefaultProfileImage(ImageView iv) {
		iv.setImageDrawable(defaultImage);
	}

	private void showToast(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Overload of the no-argument showAlert: it starts the disconnect request rather than a
	 * dialog. The network name string comes from currToggleId, set by the toggle listener, while
	 * profileType picks which local state is later cleared; from the toggle handler the two always
	 * match.
	 */
	@SuppressLint("NewApi")
	private void showAlert(final int profileType) {
		String type = "";

		if (currToggleId == ID_FACEBOOK) {
			type = "Facebook";
		} else if (currToggleId == ID_TWITTER) {
			type = "Twitter";
		}

		// Runs on the thread pool when Utils.doExecuteOnExecutor allows it, and otherwise with the
		// plain execute call.
		if (Utils.doExecuteOnExecutor()) {
			new SocialDisconnectAsync(profileType, MBConst.MB_EMAIL_ID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type);
		} else {
			new SocialDisconnectAsync(profileType, MBConst.MB_EMAIL_ID).execute(type);
		}

	}

	/**
	 * Asks the server to unlink a network; the server may refuse until the account has a password,
	 * and in that case a password dialog is shown first.
	 */
	private class SocialDisconnectAsync extends AsyncTask<String, Void, String[]> {
		private int networkTypeId;
		private String emailID;

		public SocialDisconnectAsync(int networkTypeId, String emailID) {
			this.networkTypeId = networkTypeId;
			this.emailID = emailID;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog("Disconnecting...");
		}

		// 0 = facebook
		// 1 = twitter

		@Override
		protected String[] doInBackground(String... params) {

			// Stored in the outer field so the password dialog callback can pass the same network
			// name to SetPasswordAsync.
			socialnetworktype = params[0];
			InputStream resp = SocialLayer.disconnectSocialNetwork(socialnetworktype, MBConst.ACCESS_TOKEN);
			// The result indices are 0 StatusCode, 1 Status, 2 Value, 3 Message, 4 Title; a null
			// response gives a null result, which onPostExecute only answers by hiding the dialog.
			return resp != null ? XMLUtils.getDocNodeValue(resp, new String[] { "StatusCode", "Status", "Value", "Message", "Title" }, false) : null;

		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			hideDialog();
			if (result != null) {
				// Only a Status of "success", ignoring case, clears local state for the network
				// that was toggled.
				if (result[1].equalsIgnoreCase("success")) {// show toggle off
					if (networkTypeId == ID_TWITTER) {
						disconnectTwitter();
					} else if (networkTypeId == ID_FACEBOOK) {
						disconnectFB();
					}
				} else if ((!result[1].equals("") || result[1].equalsIgnoreCase("failed")) && (!result[2].equals("") || result[2].equalsIgnoreCase("setpassword"))) {
					// display warning message for setting password before
					// disconnecting...
					String s = result[4].equals("") ? "Set a Password" : result[4];
					// Reached when both Status and Value are non-empty, for example Status
					// "Failed" with Value "SetPassword". The dialog uses Title, or "Set a
					// Password" when Title is empty, as its heading and Message as its text.
					dialogChangePassword = new BookShelfChangePassword(mContext, s, result[3], emailID, new BookShelfChangePassword.ChangePasswordListener() {

						@SuppressLint("NewApi")
						@Override
						public boolean onBtnDoneClick(String newchangedPassword, String emailID) {
							// Done starts SetPasswordAsync with the email captured when the
							// disconnect began; that task dismisses this dialog when it finishes.
							if (Utils.doExecuteOnExecutor()) {
								new SetPasswordAsync(emailID, newchangedPassword, socialnetworktype, networkTypeId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								new SetPasswordAsync(emailID, newchangedPassword, socialnetworktype, networkTypeId).execute();
							}
							return false;
						}

						@Override
						public void onBtnCancelClick(String textEntered) {
							// Cancel re-checks the toggle because the user turned it off but the
							// account is still linked.
							if (networkTypeId == ID_TWITTER) {
								toggleTwitter.setChecked(true);
							} else if (networkTypeId == ID_FACEBOOK) {
								toggleFB.setChecked(true);
							}
						}
					});
					dialogChangePassword.show();
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void disconnectFB() {
		MBlurbUtils.clearFaceBookValues(mContext);
		try {
			MBlurbUtils.TrackEvent(MBFlurryParams.SETTINGS_FB_DISCONNECT, "");

			btnFBLogin.logout();

			if (Utils.doExecuteOnExecutor()) {
				new FacebookLogoutAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new FacebookLogoutAsynch().execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		configUI();
		setFBProfilePic(false);
	}

	/**
	 * Resets the token and stored values, then unchecks the toggle directly, since no background
	 * logout follows for Twitter.
	 */
	private void disconnectTwitter() {
		MBlurbUtils.TrackEvent(MBFlurryParams.SETTINGS_T_DISCONNECT, "");
		mTwitter.resetAccessToken();
		MBlurbUtils.clearTwitterValues(mContext);
		configUI();
		setTwitterProfilePic(false);
		toggleTwitter.setChecked(false);
	}

	/**
	 * Shared between SocialDisconnectAsync and the password dialog callback it creates.
	 */
	private String socialnetworktype = "";

	/**
	 * Sets a password for the account so that an unlink the server refused can go ahead, then
	 * disconnects locally on success.
	 */
	private class SetPasswordAsync extends AsyncTask<String, Void, String[]> {
		private String newchangedPassword, socialnetworktype;
		private int networkTypeID;
		private String emailID;

		public SetPasswordAsync(String emailID, String newchangedPassword, String socialnetworktype, int networkTypeID) {
			this.newchangedPassword = newchangedPassword;
			this.socialnetworktype = socialnetworktype;
			this.networkTypeID = networkTypeID;
			this.emailID = emailID;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog("Setting Password...");
		}

		@Override
		protected String[] doInBackground(String... params) {
			InputStream resp = null;
			try {
				// The password is encrypted by TextUtils before it is sent; any exception leaves
				// the response null.
				resp = SocialLayer.setpassword(emailID, TextUtils.getEncryptedData(newchangedPassword), socialnetworktype, MBConst.ACCESS_TOKEN);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The result indices are 0 StatusCode, 1 Status, 2 Value, 3 Message.
			return resp != null ? XMLUtils.getDocNodeValue(resp, new String[] { "StatusCode", "Status", "Value", "Message" }, false) : null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			hideDialog();
			// The password dialog closes whatever the result; only "success" goes on to
			// disconnect, and otherwise the toggle stays off while the account remains linked.
			if (dialogChangePassword != null) {
				dialogChangePassword.dismiss();
			}
			if (result != null && result[1].equalsIgnoreCase("success")) {
				if (networkTypeID == ID_TWITTER) {
					disconnectTwitter();
				} else if (networkTypeID == ID_FACEBOOK) {
					disconnectFB();
				}
			}

		}
	}

	private BookShelfChangePassword dialogChangePassword = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pdDialog != null) {
			pdDialog.dismiss();
		}
		if (alert != null) {
			alert.dismiss();
		}
		BitmapUtils.recycleBitmapOnDestroy(mContext);
		BitmapUtils.unbindDrawables(findViewById(R.id.llMain));
		System.gc();
	}

	@Override
	protected void onStart() {
		super.onStart();
		PapyrusBaseLibraryActivity.startFlurrySession(this, PapyrusConst.FLURRY_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		PapyrusBaseLibraryActivity.endFlurrySession(this);
	}

	/**
	 * Loads the user profile and linked networks from the server into MBConst on a background
	 * thread, then renders them on the UI thread.
	 */
	private class GetProfileDetailsAsynch extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			InputStream is = SocialLayer.getUserProfileDetails(MBConst.ACCESS_TOKEN);
			// A null stream leaves every previous MBConst value untouched.
			if (is != null) {
				// Every field is reset to the "-1" sentinel first, so a network absent from the
				// reply reads as not connected in configUI.
				MBConst.MB_DISPLAY_NAME = MBConst.MB_EMAIL_ID = MBConst.T_USER_ID = MBConst.T_USER_NAME = MBConst.T_EMAIL_ID = MBConst.FB_USER_ID = MBConst.FB_USER_NAME = MBConst.FB_EMAIL_ID = "-1";
				SAXReader xmlReader = new SAXReader();
				try {
					org.dom4j.Node nodeUser = xmlReader.read(is);
					if (nodeUser != null) {
						// The "//" paths match DisplayName and UserName anywhere in the document;
						// UserName fills the email field shown on screen.
						if (nodeUser.selectSingleNode("//DisplayName") != null)
							MBConst.MB_DISPLAY_NAME = nodeUser.selectSingleNode("//DisplayName").getText();

						if (nodeUser.selectSingleNode("//UserName") != null)
							MBConst.MB_EMAIL_ID = nodeUser.selectSingleNode("//UserName").getText();

					}
					org.dom4j.Node nodeSettings = nodeUser.selectSingleNode("//Settings");
					if (nodeSettings != null) {

						List nodeConnected = nodeSettings.selectNodes("Connected");

						// Each Connected entry under Settings names its network, compared
						// case-insensitively; networks other than Twitter and Facebook are
						// ignored, and a later entry for the same network overwrites an earlier
						// one.
						for (int i = 0; i < nodeConnected.size(); i++) {
							org.dom4j.Node currNode = (org.dom4j.Node) nodeConnected.get(i);
							String socialnetworktype = currNode.selectSingleNode("SocialNetwork/text()").getText();
							socialnetworktype = socialnetworktype.toLowerCase();
							String socialnetworkUserId = currNode.selectSingleNode("SocialNetworkUserId/text()").getText();
							org.dom4j.Node socialnetworkScreenNameNode = currNode.selectSingleNode("ScreenName/text()");
							org.dom4j.Node socialnetworkEmailIdnode = currNode.selectSingleNode("EmailId/text()");
							String socialnetworkEmailId = "";
							String socialnetworkScreenName = "";

							// ScreenName and EmailId are optional and default to an empty string,
							// so a linked account with no screen name shows a blank name rather
							// than the not-signed-in label.
							if (socialnetworkEmailIdnode != null) {
								socialnetworkEmailId = currNode.selectSingleNode("EmailId/text()").getText();
							}
							if (socialnetworkScreenNameNode != null) {
								socialnetworkScreenName = currNode.selectSingleNode("ScreenName/text()").getText();
							}

							if (socialnetworktype.equalsIgnoreCase("twitter")) {
								MBConst.T_USER_ID = socialnetworkUserId;
								MBConst.T_USER_NAME = socialnetworkScreenName;
								MBConst.T_EMAIL_ID = socialnetworkEmailId;
							} else if (socialnetworktype.equalsIgnoreCase("facebook")) {
								MBConst.FB_USER_ID = socialnetworkUserId;
								MBConst.FB_USER_NAME = socialnetworkScreenName;
								MBConst.FB_EMAIL_ID = socialnetworkEmailId;
							}
						}
					}
					nodeUser.selectSingleNode("//Value");

				} catch (DocumentException e) {
					e.printStackTrace();
				}

				// The stream is closed even when parsing throws a DocumentException.
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			tvDisplayName.setText(MBConst.MB_DISPLAY_NAME);
			configUI();
			// Passing true loads the pictures saved by earlier downloads instead of fetching them
			// again.
			setFBProfilePic(true);
			setTwitterProfilePic(true);
			pdloader.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoginSuccess(FaceBookExt fb) {
		MBlurbUtils.TrackEvent(MBFlurryParams.SIGNUP_BUTTONS_PG_FB_SUCCESS, "");
		showDialog("Loading..");
		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(fb);
		asyncRunner.request("me", new IDRequestListener(mContext, this));
	}

	@Override
	public void onFBLoginFailed(String error) {
		// configUI sets the toggle back to match the stored Facebook id, undoing the checked state
		// left by the click.
		hideDialog();
		configUI();
	}

	@Override
	public void onFBLoginBtnClicked() {
	}

	/**
	 * The last toggle tapped, read by showAlert(int) to name the network; -1 until a toggle is
	 * tapped.
	 */
	private int currToggleId = -1;

	private View.OnClickListener onToggleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ToggleButton toggleBtn = (ToggleButton) v;
			// Read after the click has flipped the state, so true means the user asked to connect
			// and false means disconnect.
			boolean isChecked = toggleBtn.isChecked();
			boolean proceed = false;
			switch (toggleBtn.getId()) {
				case ID_FACEBOOK:
					currToggleId = ID_FACEBOOK;
					proceed = processToggleChange(toggleBtn);
					if (proceed) {
						if (isChecked) {
							MBlurbUtils.TrackEvent(MBFlurryParams.SETTINGS_FB_CONNECT, "");
							// Hands off to the Facebook login button, whose result arrives in
							// onLoginSuccess or onFBLoginFailed.
							btnFBLogin.onBtnClick();
						} else {
							showAlert(ID_FACEBOOK);
						}
					}
					break;
				case ID_TWITTER:
					currToggleId = ID_TWITTER;
					proceed = processToggleChange(toggleBtn);
					if (proceed) {
						if (isChecked) {
							MBlurbUtils.TrackEvent(MBFlurryParams.SETTINGS_T_CONNECT, "");
							// Each Twitter connect starts from cleared values and a new TwitterApp
							// with a reset token, so authorize always asks again; the result comes
							// through onTwDialogComplete or onTwDialogError.
							MBlurbUtils.clearTwitterValues(mContext);
							mTwitter = new TwitterApp(mContext, getResources().getString(R.string.twitter_api_key), getResources().getString(R.string.twitter_api_key_secret));
							mTwitter.setListener(new TwitterDialogListener(mTwitter, BookShelfSocialNetworkSettings.this));
							mTwitter.resetAccessToken();
							mTwitter.authorize();
						} else {
							showAlert(ID_TWITTER);
						}
					}
					break;
				default:
					break;
			}
		}

	};

	@Override
	public void onTwDialogComplete(String value) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AsyncTaskExecutor.executeConcurrently(new SocialConnectAsync(MBConst.T_USER_ID, MBConst.T_USER_NAME, "Twitter", MBConst.ACCESS_TOKEN, "", 3));
				AsyncTaskExecutor.executeConcurrently(new SaveSocialNetworkAsynch(), "TwitterId", MBConst.T_USER_ID, MBConst.ACCESS_TOKEN);
				nameUpdated = true;
			}
		});

	}

	@Override
	public void onTwDialogError(String value) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				configUI();
			}
		});
	}

	@Override
	public void onFBIDRequestComplete() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AsyncTaskExecutor.executeConcurrently(new SocialConnectAsync(MBConst.FB_USER_ID, MBConst.FB_USER_NAME, "Facebook", MBConst.ACCESS_TOKEN, MBConst.FB_EMAIL_ID, 2));
				AsyncTaskExecutor.executeConcurrently(new SaveSocialNetworkAsynch(), "FacebookId", MBConst.FB_USER_ID, MBConst.ACCESS_TOKEN);
				nameUpdated = true;
				hideDialog();
			}
		});

	}

	@Override
	public void onFBIDRequestError() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				hideDialog();
				configUI();
			}
		});
	}

	/**
	 * Set after a name change or a network connect so the back press returns RESULT_OK and the
	 * caller can refresh.
	 */
	private boolean nameUpdated = false;

	@Override
	public void onBackPressed() {
		if (nameUpdated) {
			setResult(RESULT_OK);
		}
		super.onBackPressed();
		overridePendingTransition(R.anim.next_activity_in_2, R.anim.current_activity_out_2);
	}

	/**
	 * Saves a network user id on the server; the parameters are key name, user id and access token
	 * in that order, and a progress dialog covers the request.
	 */
	private class SaveSocialNetworkAsynch extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			SocialLayer.saveSocialNetworkId(params[0], params[1], params[2]);
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			BookShelfSocialNetworkSettings.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					hideDialog();
				}
			});
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			BookShelfSocialNetworkSettings.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					showDialog("Loading...");
				}
			});
		}
	}

	/**
	 * Loads one profile picture either from the local cache or from its URL and delivers it to the
	 * UI thread through publishProgress; each instance handles a single view.
	 */
	private class ProfileImageLoadAsynch extends AsyncTask<Object, Bitmap, Void> {
		private ImageView iv;

		@Override
		synchronized protected Void doInBackground(Object... params) {
			// iv is stored on the task so onProgressUpdate, which runs on the UI thread, knows
			// which view to fill.
			iv = (ImageView) params[0];
			String url = (String) params[1];
			boolean getImageFromLocal = (Boolean) params[2];
			String imageName = (String) params[3];
			if (getImageFromLocal) {
				publishProgress(BitmapUtils.getBitmap(mContext, MBlurbUtils.getProfilePicturePath(mContext, imageName), true, imgExtra));

			} else {
				// A failed network check leaves the bitmap null, and null is still published so
				// the view falls back to the default picture.
				Bitmap bmpImage = null;
				if (Utils.checkNetworkStatus(mContext)) {
					bmpImage = BitmapUtils.getBitmap(mContext, url, false, imgExtra);
				}
				publishProgress(bmpImage);
				// A downloaded picture is saved as a JPEG under "profileImages" and its path
				// stored, which is what the next start reads when it loads from the local cache.
				if (bmpImage != null) {
					MBlurbUtils.storeProfileImageName(mContext, MBlurbUtils.getProfilePicturePath(mContext, imageName));
					BitmapUtils.saveImageToSdCard(mContext, bmpImage, imageName, "profileImages", Bitmap.CompressFormat.JPEG);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Bitmap... values) {
			super.onProgressUpdate(values);
			try {
				// Exceptions from setting the bitmap are printed so a failed image does not end
				// the task.
				setProfileBitmap(values[0], iv);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the Facebook logout off the UI thread and unchecks the toggle once it returns, whether
	 * or not it threw.
	 */
	private class FacebookLogoutAsynch extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {

			try {
				mFaceBook.logout(mContext);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			toggleFB.setChecked(false);
		}
	}

	/**
	 * Registers a newly linked account with the server. A StatusCode of "1" is a rejection: the
	 * login is undone and the server's message is shown. Any other code counts as success.
	 */
	private class SocialConnectAsync extends AsyncTask<Void, Void, String[]> {
		private String userID, socialNetworkType, accesstoken, emailID, displayName;
		private int loginType;

		public SocialConnectAsync(String userID, String displayName, String socialNetworkType, String accesstoken, String emailID, int loginType) {
			this.userID = userID;
			this.displayName = displayName;
			this.socialNetworkType = socialNetworkType;
			this.accesstoken = accesstoken;
			this.emailID = emailID;
			this.loginType = loginType;
		}

		@Override
		protected String[] doInBackground(Void... params) {
			// The header joins email and display name with a colon; for a Twitter connect with an
			// empty email and the name Ann it is ":Ann".
			String headerParams = emailID + ":" + displayName;
			InputStream in = SocialLayer.userConnect(userID, headerParams, socialNetworkType, MBConst.ACCESS_TOKEN);
			String[] arrNodeValues = XMLUtils.getDocNodeValue(in, new String[] { "StatusCode", "Status", "Message", "Title" }, false);
			if (arrNodeValues[0].equals("1")) {
				// A rejection undoes the local login in the background: login type 2 logs out of
				// Facebook and clears its values, and type 3 resets the Twitter token and values.
				if (loginType == 2) {
					btnFBLogin.logout();
					try {
						MBlurbUtils.clearFaceBookValues(mContext);
						mFaceBook.logout(mContext);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (loginType == 3) {
					mTwitter.resetAccessToken();
					MBlurbUtils.clearTwitterValues(mContext);
				}
			}
			return arrNodeValues;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			if (result[0].equals("1")) {
				// Shows the server's Title as the heading and its Message as the body.
				new ShowMessage(mContext, result[3], result[2]).show();
			} else {
				// When the screen was opened only to auto-link an account, it closes once linking
				// succeeds.
				if (autoLogin == AUTO_LOGIN_TWITTER || autoLogin == AUTO_LOGIN_FACEBOOK) {
					BookShelfSocialNetworkSettings.this.finish();
				}

				// Passing false downloads the new account's picture and caches it for later local
				// loads.
				if (loginType == 2) {
					setFBProfilePic(false);
				} else if (loginType == 3) {
					setTwitterProfilePic(false);
				}
			}

			// Runs on both paths so the toggles and names match MBConst after the attempt.
			configUI();
		}
	}

	/**
	 * Public click handler taking the toggle view: it stores the choice in the shared tracking
	 * flag, sends an enabled or disabled tracking event, and persists the flag through Utils.
	 */
	public void onToggleAnalytics(View view) {
		boolean on = ((ToggleButton) view).isChecked();
		GoogleAnalyticsTracking fTracking = new GoogleAnalyticsTracking(mContext);
		if (on) {
			toggleAnalytics.setChecked(true);
			PapyrusConst.GOOGLE_SET_USER_TRACKING = true;
			fTracking.setAnalyticsParameters("UserSetting", "USER_TRACKING", "ENABLED_GOOGLE" + " USER TRACKING", MBConst.ACCESS_TOKEN);
		} else {
			toggleAnalytics.setChecked(false);
			PapyrusConst.GOOGLE_SET_USER_TRACKING = false;
			fTracking.setAnalyticsParameters("UserSetting", "USER_TRACKING", "DISABLED_GOOGLE" + " USER TRACKING", MBConst.ACCESS_TOKEN);
		}
		Utils.setGoogleTrackingStatusPreferences(mContext);
	}

	/**
	 * Public click handler for the log toggle: turning it on creates the log file, writes a start
	 * marker and shows the report panel. Turning it off deletes only the custom log file, unlike
	 * clear report, and resets the hidden-button countdown.
	 */
	public void onToggleClicked(View view) {
		boolean on = ((ToggleButton) view).isChecked();
		if (on) {
			CustomLog.createCustomLogFile();
			btnSendReport.setEnabled(true);
			CustomLog.writeCustomLog("***** LOG STARTS ******");
			CustomLog.startListingFiles();
			llCustomLog.setVisibility(View.VISIBLE);
		} else {
			count = 2;
			btnBookShelfSetting.setVisibility(View.INVISIBLE);
			llCustomLog.setVisibility(View.GONE);
			CustomLog.deleteCustomLogFile();
		}
	}

	public void sendLogAsEmail() {
		// Runs on a new thread because it exports the database and zips files before starting the
		// share intent.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> _file = new ArrayList<String>();
				String emailAddress = "support@mail.example";
				// The subject combines the shelf name with the device manufacturer and model, and
				// the body lists further build details.
				String emailSubject = "Report " + PapyrusConst.BOOK_SHELF_NAME + " - " + Build.MANUFACTURER + " - " + Build.MODEL;
				String emailMessage = "\n\n Manufacturer :" + Build.MANUFACTURER
						+ "\n\n Device Model : "

						+ Build.MODEL
						+ "\n\n ID : "
						+ Build.ID
						+ "\n\n Display : "
						+ Build.DISPLAY
						+ "\n\n Build.VERSION.SDK_INT : "
						+ Build.VERSION.SDK_INT
						+ "\n\n Build.VERSION.RELEASE : "
						+ Build.VERSION.RELEASE
						+ "\n\n Build.VERSION.INCREMENTAL : "
						+ Build.VERSION.INCREMENTAL
						+ "\n\n Build.VERSION.HOST : "
						+ Build.HOST
						+ "\n\n Build.VERSION.BRAND : "
						+ Build.BRAND;

				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddress });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
				emailIntent.setType("application/zip");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailMessage);
				File file = new File(Environment.getExternalStorageDirectory() + "/TrellLog.txt");
				// Nothing is sent unless the log file exists and is readable.
				if (file.exists() && file.canRead()) {

					exportDbToSdCard();
					_file.add(Environment.getExternalStorageDirectory() + "/TrellLog.txt");
					// The database backup is added only when the export produced the file, so the
					// zip may hold just the log.
					if (new File(FileUtils.getSDCardPathWithoutChecksumOf("PapyrusDb_backup.db")).exists()) {
						_file.add(FileUtils.getSDCardPathWithoutChecksumOf("PapyrusDb_backup.db"));
					}
					zipContents(_file, Environment.getExternalStorageDirectory() + "/TrellLog.zip");
					Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/TrellLog.zip"));
					emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(emailIntent);
				}
			}
		}).start();
	}

	private void exportDbToSdCard() {
		DatabaseHelper.exportDbToPath(mContext);
	}

	/**
	 * Writes each listed file into one zip archive, naming each entry after the text following the
	 * last "/", so "/sdcard/TrellLog.txt" becomes "TrellLog.txt". Files are copied through a
	 * 2048-byte buffer, and any exception stops the loop and is printed, which can leave a partial
	 * archive.
	 */
	private void zipContents(ArrayList<String> _files, String _zipFile) {
		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(_zipFile);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[2048];

			for (int i = 0; i < _files.size(); i++) {
				FileInputStream fi = new FileInputStream(_files.get(i));
				origin = new BufferedInputStream(fi, 2048);
				ZipEntry entry = new ZipEntry(_files.get(i).substring(_files.get(i).lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, 2048)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both volume keys are consumed here, so they never reach the system volume control. Volume up
	 * counts on key release and volume down on key press, so one full press of either key counts
	 * once. With count at 2, the third counted event shows the bookshelf settings button.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean bResult = true;
		int action = event.getAction();
		int keyCode = event.getKeyCode();

		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:

				if (action == KeyEvent.ACTION_UP) {

					if (count > 0) {
						count = count - 1;
					} else {
						btnBookShelfSetting.setVisibility(View.VISIBLE);
					}
				}
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN:

				if (action == KeyEvent.ACTION_DOWN) {

					if (count > 0) {
						count = count - 1;
					} else {
						btnBookShelfSetting.setVisibility(View.VISIBLE);
					}
				}
				break;

			default:
				// Every other key goes through normal dispatch, including back, which reaches
				// onBackPressed.
				bResult = super.dispatchKeyEvent(event);
				break;
		}
		return bResult;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientation changes are passed to any open Twitter or Facebook dialog only when the app
		// allows screen rotation.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			if (mTwitter != null) {
				mTwitter.onConfigChanged(newConfig.orientation);
			}
			if (mFaceBook != null) {
				mFaceBook.onConfigChange(newConfig.orientation);
			}
		}
	}
}
