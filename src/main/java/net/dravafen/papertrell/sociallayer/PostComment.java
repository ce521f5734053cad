/*
 * Lets a user write a comment on the item named by the "instnaceId" extra and post it through
 * SocialLayer, optionally also sharing the text to Facebook and Twitter. onCreate reads the intent
 * extras and wires the views through init and initListener, builds the Facebook and Twitter
 * clients from stored session values, and sends users who lack the needed login to a login or
 * register screen. Saving runs PostAsynchronouse off the UI thread, and SocialLayer reports back
 * through onCommentPosted, which closes the screen with RESULT_OK on success. If the task is
 * refused, the register screen is opened for a result, and a RESULT_OK from it also closes this
 * screen. The ProgressDialog pdLoader is shared by the save path, the task and the callback.
 */
package net.dravafen.papertrell.sociallayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.baselibrary.ShowAlert;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.fbshare.FaceBookExt;
import net.dravafen.papertrell.fbshare.LoginButton;
import net.dravafen.papertrell.fbshare.SessionStore;
import net.dravafen.papertrell.twitter.T4JTwitterFunctions;
import net.dravafen.papertrell.twitter.TwitterApp;
import net.dravafen.papertrell.twitter.TwitterDialogListener;
import net.dravafen.papertrell.twitter.TwitterListener;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * Implements SocialLayerListener so that the SocialLayer built with this activity in
 * PostAsynchronouse can report the outcome through onCommentPosted.
 */
public class PostComment extends Activity implements
		SocialLayer.SocialLayerListener, TwitterListener {
	/**
	 * Intent extra key for prefilled comment text, which init copies into the edit box.
	 */
	public static final String MBLURB_USER_ACTION_TEXT = "userActionText";
	private EditText etBookmarkDescription;
	private PTextView btnCancel, btnSave;
	private ToggleButton tbfacebook, tbtwitter;
	private Context mContext;
	private FaceBookExt mFaceBook;
	private ProgressDialog pdLoader;
	private String instanceId;
	private String userActionText;
	/**
	 * Set by showAlertDialog just before the dialog opens and read in its OK handler as the
	 * AUTO_LOGIN_TO extra.
	 */
	private int autoLogin;
	private String commentId;
	private String instanceParentId;
	/**
	 * Request code for the register screen started by startRegisterHome, matched in
	 * onActivityResult.
	 */
	private static final int REGISTER_ACTIVITY = 0xff0000;
	private String contextName;
	/**
	 * View ids assigned in initListener so that the two shared listeners can switch on getId.
	 */
	private final int BTN_CANCEL = 0, BTN_SAVE = 1, TB_FACEBOOK = 2,
			TB_TWITTER = 3;
	private TwitterApp mTwitter = null;
	private boolean isBookShelf = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK from the register screen closes this screen with RESULT_OK as well; any
		// other result leaves it open.
		if (resultCode == RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			if (requestCode == REGISTER_ACTIVITY) {
				setResult(RESULT_OK);
				finishActivity();
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postcomment);

		// A recreated instance is closed at once rather than rebuilt, so none of the fields below
		// are set for it.
		if (savedInstanceState != null) {
			finish();
		} else {
			DisplayUtils.setScreenConfiguration(this);
			overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
			this.mContext = this;
			String currAppType = mContext.getResources().getString(
					R.string.curr_app_type);
			if (currAppType.equals(mContext.getResources().getString(
					R.string.app_type_book_shelf))) {
				isBookShelf = true;
			} else {
				isBookShelf = false;
			}
			showKeyboard();
			// init must run first: it fills the views used by initListener and the instanceId,
			// instanceParentId and contextName values copied into the login intents below.
			init();
			initListener();
			LoginButton btnFB = new LoginButton(this);
			mFaceBook = new FaceBookExt(getResources().getString(
					R.string.facebook_api_key));
			mFaceBook.setAccessToken(SessionStore.getValue(this,
					"fb_access_token"));
			mFaceBook.setAccessExpires(Long.parseLong(SessionStore.getValue(
					this, "fb_expires_in")));
			btnFB.init(this, mFaceBook, MBConst.FB_PERMS,null,true);
			mTwitter = new TwitterApp(mContext, getResources().getString(
					R.string.twitter_api_key), getResources().getString(
					R.string.twitter_api_key_secret));
			mTwitter.setListener(new TwitterDialogListener(mTwitter, this));
			// Bookshelf builds need a login, then an email login; other builds only check the
			// email login.
			if (isBookShelf) {

				if (!MBlurbUtils.mbIsUserLoggedIn(mContext)) {
					Intent intentExtras = new Intent(mContext,
							LoginLandingPage.class);
					// The doAction value 2 matches the canDoAction(mContext, 2) check made by the
					// posting task.
					intentExtras.putExtra("doAction", 2);
					intentExtras.putExtra("instnaceId", instanceId);
					intentExtras.putExtra("instanceParentId",
							instanceParentId);
					intentExtras
							.putExtra("contextName", contextName);
					mContext.startActivity(intentExtras);
				} else if (!MBlurbUtils.isLoggedInWithEmail(mContext)) {
					Intent intentExtras = new Intent(mContext,
							BookShelfRegister.class);
					intentExtras.putExtra("doAction", 2);
					intentExtras.putExtra("instnaceId", instanceId);
					intentExtras.putExtra("instanceParentId",
							instanceParentId);
					intentExtras
							.putExtra("contextName", contextName);
					mContext.startActivity(intentExtras);
				}
			} else {
				if (!MBlurbUtils.isLoggedInWithEmail(mContext)) {
					Intent intentExtras = new Intent(mContext,
							MBRegisterHome.class);
					intentExtras.putExtra("doAction", 2);
					intentExtras.putExtra("instnaceId", instanceId);
					intentExtras.putExtra("instanceParentId",
							instanceParentId);
					intentExtras
							.putExtra("contextName", contextName);
					mContext.startActivity(intentExtras);
				}
			}
		}
	}

	private void init() {
		// The same "instnaceId" key is written into every intent this screen starts, so the reads
		// and writes must change together.
		instanceId = getIntent().getStringExtra("instnaceId");
		userActionText = getIntent().getStringExtra(MBLURB_USER_ACTION_TEXT);
		commentId = getIntent().getStringExtra("commentId");

		instanceParentId = getIntent().getStringExtra(
				"instanceParentId");

		contextName = getIntent().getStringExtra("contextName");

		// Defaulting to "" keeps null out of the intents and the postComment call that use
		// contextName.
		if (contextName == null)
			contextName = "";

		etBookmarkDescription = (EditText) findViewById(R.id.etBookmarkDescription);
		tbfacebook = (ToggleButton) findViewById(R.id.tbFacebook);
		tbtwitter = (ToggleButton) findViewById(R.id.tbTwitter);

		if (userActionText != null) {
			etBookmarkDescription.setText(userActionText);
		}
		btnCancel = (PTextView) findViewById(R.id.btnCancel);
		btnSave = (PTextView) findViewById(R.id.btnSave);
		btnSave.setTypeFace(10);
		btnCancel.setTypeFace(5);

		// The dialog cannot be cancelled by the user; it is hidden by onPostExecute, cancelled by
		// onCommentPosted and dismissed in onDestroy.
		pdLoader = new ProgressDialog(this);
		pdLoader.setTitle("");
		pdLoader.setMessage(mContext.getResources().getString(
				R.string.str_loader_posting_msg));
		pdLoader.setIndeterminate(true);
		pdLoader.setCancelable(false);

	}

	protected void onResume() {
		super.onResume();
		// Refreshes the toggles after returning from the settings screen; setting one to true
		// fires the listener, but since the user is then logged in no dialog opens.
		tbfacebook.setChecked(MBlurbUtils.isFbLoggedIn());
		tbtwitter.setChecked(MBlurbUtils.isTwitterLoggedIn());
		// The screen stays open only while an email login exists.
		if (!MBlurbUtils.isLoggedInWithEmail(mContext)) {
			finish();
		}
	}

	private void initListener() {
		btnCancel.setId(BTN_CANCEL);
		btnSave.setId(BTN_SAVE);
		btnSave.setOnClickListener(onBtnClicked);
		btnCancel.setOnClickListener(onBtnClicked);
		tbfacebook.setId(TB_FACEBOOK);
		tbtwitter.setId(TB_TWITTER);
		tbfacebook.setOnCheckedChangeListener(onCheckedChang);
		tbtwitter.setOnCheckedChangeListener(onCheckedChang);
	}

	private void showKeyboard() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	private void onCancelClicked() {
		setResult(RESULT_CANCELED);
		finishActivity();
	}

	private void onSaveClicked() {
		// With no network only a toast is shown and no task starts.
		if (!Utils.checkNetworkStatus(mContext)) {
			showToast(mContext.getResources().getString(
					R.string.str_no_network_msg));
			return;
		}
		// A null instanceId or text that is blank after trimming does nothing at all; for example
		// "   " trims to "" and nothing is posted.
		if (instanceId != null) {
			String comments = etBookmarkDescription.getText().toString().trim();
			if (comments.length() > 0) {
				pdLoader.show();
				new PostAsynchronouse().execute(comments);
			}
		}
	}

	private CompoundButton.OnCheckedChangeListener onCheckedChang = new CompoundButton.OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Only switching a toggle on while logged out prompts; switching off needs no handling
			// because the task reads isChecked at posting time.
			if (isChecked) {
				String socialNetworkType = "";
				switch (buttonView.getId()) {
				case TB_FACEBOOK:
					if (!MBlurbUtils.isFbLoggedIn()) {
						socialNetworkType = "Facebook";
						showAlertDialog(socialNetworkType, tbfacebook);
					}
					break;
				case TB_TWITTER:
					if (!MBlurbUtils.isTwitterLoggedIn()) {
						socialNetworkType = "Twitter";
						showAlertDialog(socialNetworkType, tbtwitter);
					}
					break;
				}
			}
		}
	};

	private View.OnClickListener onBtnClicked = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case BTN_CANCEL:
				MBlurbUtils.TrackEvent(MBFlurryParams.POST_PG_CANCEL,
						instanceId);
				onCancelClicked();
				break;
			case BTN_SAVE:
				MBlurbUtils.TrackEvent(MBFlurryParams.POST_PG_POST, instanceId);
				onSaveClicked();
				break;

			}

		}
	};

	private void showToast(final String message) {
		runOnUiThread(new Runnable() {

			public void run() {
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Called from the posting task's background thread; showToast hands its toasts to the UI
	 * thread. The "me" request's result is discarded, and a feed response of null, "" or "false",
	 * or any exception, counts as failure.
	 */
	public void postToFbWall(String message) {
		Bundle parameters = new Bundle();
		String token = SessionStore.getValue(this, "fb_access_token");
		parameters.putString("message", message);
		parameters.putString("access_token", token);
		parameters.putString("link", MBlurbUtils.getAppUrl());
		try {
			mFaceBook.request("me");
			String response = mFaceBook.request("me/feed", parameters, "POST");
			Utils.Logd("Tests", "got response: " + response);
			if (response == null || response.equals("")
					|| response.equals("false")) {
				showToast(mContext.getResources().getString(
						R.string.str_loader_post_to_facebook_failed_msg));
			} else {
				showToast(mContext.getResources().getString(
						R.string.str_loader_post_to_facebook_sucess_msg));
			}
		} catch (Exception e) {
			showToast(mContext
					.getResources()
					.getString(R.string.str_loader_post_to_facebook_failed_msg));
			e.printStackTrace();
		}
	}

	private void showAlertDialog(String socialNetworkType,
			final CompoundButton tbView) {

		String msg = mContext.getResources().getString(
				R.string.str_social_network_settings_post_comment)
				+ socialNetworkType
				+ mContext.getResources().getString(
						R.string.str_post_comment_would_u_like_to_login);

		// Only "Facebook" and "Twitter" are ever passed in, so autoLogin is always set before the
		// dialog is shown.
		if (socialNetworkType.equalsIgnoreCase("Facebook")) {
			autoLogin = SocialNetworkSettings.AUTO_LOGIN_FACEBOOK;
		} else if (socialNetworkType.equalsIgnoreCase("Twitter")) {
			autoLogin = SocialNetworkSettings.AUTO_LOGIN_TWITTER;
		}

		new ShowAlert(mContext, msg, mContext.getResources().getString(
				R.string.str_btn_Ok), mContext.getResources().getString(
				R.string.str_caps_cancel), "", new ShowAlert.ShowAlertListener() {

			public void onPositiveBtnClicked() {
				// The window keeps the keyboard visible, so it is hidden before opening the
				// settings screen.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						etBookmarkDescription.getWindowToken(), 0);

				Intent intent = null;
				// The settings screen is chosen by comparing the app type resource with the
				// bookshelf and stand-alone values.
				if (mContext
						.getResources()
						.getString(R.string.curr_app_type)
						.equalsIgnoreCase(
								mContext.getResources().getString(
										R.string.app_type_book_shelf))) {
					intent = new Intent(PostComment.this,
							BookShelfSocialNetworkSettings.class);
				} else if (mContext
						.getResources()
						.getString(R.string.curr_app_type)
						.equalsIgnoreCase(
								mContext.getResources().getString(
										R.string.app_type_stand_alone))) {
					intent = new Intent(PostComment.this,
							SocialNetworkSettings.class);
				}
				intent.putExtra(SocialNetworkSettings.AUTO_LOGIN_TO, autoLogin);
				startActivity(intent);
			}

			public void onNegativeBtnClicked() {
				// Unchecking fires the change listener with false, which does nothing.
				tbView.setChecked(false);
			}
		});
	}

	private void startRegisterHome(String comment) {
		// An empty comment opens nothing.
		if (!comment.equals("")) {
			Intent intentExtras = new Intent(mContext, MBRegisterHome.class);
			intentExtras.putExtra("doAction", 2);
			intentExtras.putExtra("commentStringExtra", comment);
			intentExtras.putExtra("contextName", contextName);
			intentExtras.putExtra("instanceParentId",
					instanceParentId);
			intentExtras.putExtra("instnaceId", instanceId);
			// Started for a result so that onActivityResult can close this screen once
			// registration returns RESULT_OK.
			startActivityForResult(intentExtras, REGISTER_ACTIVITY);
		}

	}

	private class PostAsynchronouse extends AsyncTask<String, Void, Boolean> {

		@SuppressLint("NewApi")
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean success;
			// A refused action returns false, which makes onPostExecute open the register screen.
			if (MBlurbUtils.canDoAction(mContext, 2)) {
				SocialLayer socialLayer = new SocialLayer(PostComment.this);
				socialLayer.postComment(MBlurbUtils.getInstaceId(instanceId),
						params[0], MBConst.ACCESS_TOKEN, contextName,
						PapyrusConst.CURRENT_BOOK_ID, instanceParentId,
						commentId);

				// The toggles and the edit box are read from the background thread, and the shared
				// text is untrimmed, unlike the params[0] comment.
				if (tbfacebook.isChecked()) {
					postToFbWall(etBookmarkDescription.getText().toString());
				}
				if (tbtwitter.isChecked()) {
					// The tweet is the text plus a space and the app URL; OnResult ignores the
					// outcome, so it never changes the task's result.
					T4JTwitterFunctions.postToTwitter(
							mContext,
							mTwitter,
							etBookmarkDescription.getText().toString() + " "
									+ MBlurbUtils.getAppUrl(),
							new T4JTwitterFunctions.TwitterPostResponse() {

								public void OnResult(Boolean success) {
								}
							});
				}
				// True only means the posts were started; whether the comment was stored arrives
				// later through onCommentPosted.
				success = true;
			} else {
				success = false;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// hide leaves the dialog available to show again; onCommentPosted or onDestroy
			// releases it.
			pdLoader.hide();
			if (!result) {
				// In the else branch IS_STANDALONE_APP is already false, so a false result always
				// reaches startRegisterHome with the trimmed text.
				if (PapyrusConst.IS_STANDALONE_APP
						|| PapyrusConst.IS_LOGIN_SKIPPED) {
					startRegisterHome(etBookmarkDescription.getText()
							.toString().trim());
				} else if (!PapyrusConst.IS_STANDALONE_APP
						|| !MBlurbUtils.isLoggedInWithEmail(mContext)) {

					startRegisterHome(etBookmarkDescription.getText()
							.toString().trim());
				}
			}
		}
	}

	/**
	 * The callback may come from a non-UI thread, so the dialog and result handling are posted to
	 * the UI thread.
	 */
	public void onCommentPosted(final boolean status) {
		Utils.Logd("Status " + status, "logcomment");
			runOnUiThread(new Runnable() {
	
				public void run() {
					pdLoader.cancel();
					if (status) {
						showToast(PostComment.this.mContext.getResources()
								.getString(R.string.str_comment_posted));
						setResult(RESULT_OK);
						finishActivity();
					} else {
						showToast(PostComment.this.mContext.getResources()
								.getString(
										R.string.str_some_error_occurred_msg));
					}
				}
	
			});

	}

	/**
	 * The exit animation is applied straight after finish so it replaces the default close
	 * transition.
	 */
	private void finishActivity() {
		finish();
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// pdLoader is not created when the activity finishes on a restored state
		if (pdLoader != null) {
			pdLoader.dismiss();
		}
		// Releases bitmaps and unbinds the drawables under llMain.
		BitmapUtils.recycleBitmapOnDestroy(mContext);
		BitmapUtils.unbindDrawables(findViewById(R.id.llMain));
	}

	@Override
	public void onBackPressed() {
		// Back behaves the same as the Cancel button.
		setResult(RESULT_CANCELED);
		finishActivity();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with endFlurrySession in onStop, so each visible period is one session.
		PapyrusBaseLibraryActivity.startFlurrySession(PostComment.this,
				PapyrusConst.FLURRY_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		PapyrusBaseLibraryActivity.endFlurrySession(PostComment.this);
	}

	/**
	 * Twitter dialog outcomes are not handled here; the toggle state is re-read in onResume.
	 */
	public void onTwDialogError(String value) {
	}

	public void onTwDialogComplete(String value) {
	}

}
