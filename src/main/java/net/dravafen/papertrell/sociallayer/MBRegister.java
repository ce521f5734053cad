/*
 * Activity that shows a sign-up form and a sign-in form on one screen, switching between them with
 * two tab-like buttons. onCreate builds it in a fixed order: views, then launch extras, then click
 * wiring, then layout and prefill. A single click listener sends each button to a handler. Each
 * handler validates the fields, checks the network, shows a shared progress dialog and starts an
 * AsyncTask. That task's onPostExecute hides the dialog, then either sets MBConst.IS_LOGGED_IN and
 * finishes or reports the server message. Fields such as currentSignInEmail, enteredEmail, pwd and
 * displayName are written on the UI thread and read by those background tasks.
 */
package net.dravafen.papertrell.sociallayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.InputStream;
import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.CustomSelector;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

public class MBRegister extends Activity implements ViewSwitcher.ViewFactory {

	/**
	 * Keys read from the Bundle that the launching intent carries under BUNDLE_EXTRA_KEY;
	 * SIGN_UP_TYPE_KEY selects the social prefill and the linked id sent at registration.
	 */
	public final static String SIGN_UP_TYPE_KEY = "loginType";
	public final static String BUNDLE_EXTRA_KEY = "bundleExtras";
	public final static String DISPLAY_NAME_KEY = "displayName";
	public final static String SIGN_IN_USERNAME = "signInUserName";
	public final static String SHOW_SIGNUP_SCREEN = "showScreen";

	private Context mContext;
	/**
	 * init assigns these constants as the clickable views' ids so onClickListener can switch on
	 * them; SIGN_UP and SIGN_IN also serve as the values of currentShowingScreen.
	 */
	private static final int SIGN_UP = 0x00ff0000;
	private static final int SIGN_IN = 0x00ff0001;
	private static final int SUBMIT_SIGN_IN = 0x00ff0004;
	private static final int SUBMIT_SIGN_UP = 0x00ff0005;
	private static final int FORGOT_PASSWORD = 0x00ff0007;

	/**
	 * -1 means no social source; 2 selects the Facebook-linked prefill and id, 3 the
	 * Twitter-linked ones, in configUI and processSignUp.
	 */
	private int currLoginType = -1;
	private boolean showSignUpScreen = true;
	/**
	 * Starts at -1, which equals neither SIGN_UP nor SIGN_IN, so the first showScreen call always
	 * applies its layout.
	 */
	private int currentShowingScreen = -1;

	private PTextView btnSignIn;
	private PTextView btnSignup;
	private PTextView btnSubmitSignIn;
	private PTextView btnSubmitSignUp;
	private PTextView tvForgotPassword;

	private LinearLayout llSignUpContent;
	private LinearLayout llSignInContent;
	private ImageView ivImage;
	private ImageView ivHeader;

	private EditText etSignUpEmail;
	private EditText etSignUpCfrmPassword;
	private EditText etSignUpPassword;
	private EditText etSignInEmail;
	private EditText etSignInPassword;
	private EditText etSingUpDisplayName;

	/**
	 * Set by validateForm on the UI thread and read by processSignUp inside SignUpAsynchronous, so
	 * validation must run before the task starts.
	 */
	private String pwd;
	private String enteredEmail;
	private String displayName;
	private ProgressDialog pdDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance (for example after process restore) closes at once instead of
		// rebuilding the form.
		if (savedInstanceState != null) {
			finish();
		} else {
			setContentView(R.layout.bookshelf_register);
			DisplayUtils.setScreenConfiguration(MBRegister.this);
			Utils.setHardWareFlags(getWindow());
			MBConst.MB_DISPLAY_NAME = "";
			// Order matters: extractBundleVal writes into views found by init, and configUI reads
			// showSignUpScreen and currLoginType set by extractBundleVal.
			init();
			extractBundleVal();
			initListener();
			configUI();
		}
	}

	private void init() {
		mContext = this;
		tvForgotPassword = (PTextView) findViewById(R.id.tvForgotPassword);
		// Html.fromHtml renders the label underlined, so it reads as a link.
		tvForgotPassword.setText(Html.fromHtml("<u>"
				+ mContext.getResources()
						.getString(R.string.str_forgot_password)));

		// The one dialog is reused by every submit path; it is not cancelable, so only a task's
		// hideDialog or onDestroy removes it.
		pdDialog = new ProgressDialog(mContext);
		pdDialog.setCancelable(false);
		pdDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		etSignInEmail = (EditText) findViewById(R.id.etSignInEmail);
		etSingUpDisplayName = (EditText) findViewById(R.id.etSignUpDisplayName);
		ivHeader = (ImageView) findViewById(R.id.img_header_bg);
		ivImage = (ImageView) findViewById(R.id.ivImage);
		llSignUpContent = (LinearLayout) findViewById(R.id.llSignUpContent);
		llSignInContent = (LinearLayout) findViewById(R.id.llSignInContent);
		etSignUpEmail = (EditText) findViewById(R.id.etSignUpEmail);
		etSignUpPassword = (EditText) findViewById(R.id.etSignUpPassword);
		etSignUpCfrmPassword = (EditText) findViewById(R.id.etSignUpCfrmPassword);
		etSignInPassword = (EditText) findViewById(R.id.etSignInPassword);
		btnSignup = (PTextView) findViewById(R.id.btnSignup);
		btnSignIn = (PTextView) findViewById(R.id.btnSignIn);
		btnSubmitSignIn = (PTextView) findViewById(R.id.btnSubmitSignIn);
		btnSubmitSignUp = (PTextView) findViewById(R.id.btnSubmitSignUp);
		btnSubmitSignIn.setBackgroundColor(Color.BLACK);
		btnSubmitSignUp.setBackgroundColor(Color.BLACK);

		CustomSelector.setSelector(
				btnSubmitSignUp,
				Color.BLACK,
				Color.parseColor(ColorUtils
						.getintColorWithOpacity(99, Color.BLACK)),
				0);

		CustomSelector.setSelector(
				btnSubmitSignIn,
				Color.BLACK,
				Color.parseColor(ColorUtils
						.getintColorWithOpacity(99, Color.BLACK)),
				0);
		// After these calls the views no longer carry their layout ids, so looking them up again
		// with the R.id values would not find them.
		btnSignup.setId(SIGN_UP);
		btnSignIn.setId(SIGN_IN);
		tvForgotPassword.setId(FORGOT_PASSWORD);
		btnSubmitSignIn.setId(SUBMIT_SIGN_IN);
		btnSubmitSignUp.setId(SUBMIT_SIGN_UP);
	}

	private void extractBundleVal() {
		Bundle extras = getIntent().getBundleExtra(BUNDLE_EXTRA_KEY);
		if (extras != null) {
			// Defaults to true when the flag is absent, so sign-up is the default panel.
			showSignUpScreen = extras.getBoolean(SHOW_SIGNUP_SCREEN, true);
			currLoginType = extras.getInt(SIGN_UP_TYPE_KEY);

			// getInt yields 0 for a missing key; mapping 0 to -1 makes a missing type mean no
			// social prefill.
			if (currLoginType == 0) {
				currLoginType = -1;
			}
			// The display name or email is only prefilled for the panel that will be shown first;
			// the other panel's field stays empty.
			if (showSignUpScreen) {
				String userName = extras.getString(DISPLAY_NAME_KEY);
				etSingUpDisplayName.setText((userName != null) ? userName : "");
				btnSignIn.setTextColor(Color.BLACK);
				btnSignup.setTextColor(Color.WHITE);
				btnSignup.setBackgroundColor(Color.BLACK);
				btnSignIn.setBackgroundColor(Color.WHITE);
			} else {
				String email = extras.getString(SIGN_IN_USERNAME);
				etSignInEmail.setText((email != null) ? email : "");
				btnSignup.setTextColor(Color.BLACK);
				btnSignIn.setTextColor(Color.WHITE);
				btnSignIn.setBackgroundColor(Color.BLACK);
				btnSignup.setBackgroundColor(Color.WHITE);
			}
		} else {
			// Without extras the sign-up panel shows and currLoginType stays -1.
			showSignUpScreen = true;
		}
	}

	// ------------------------------------------------------------------------
	// initialize listeners
	// ------------------------------------------------------------------------
	private void initListener() {
		btnSignup.setOnClickListener(onClickListener);
		btnSignIn.setOnClickListener(onClickListener);
		btnSubmitSignUp.setOnClickListener(onClickListener);
		btnSubmitSignIn.setOnClickListener(onClickListener);
		tvForgotPassword.setOnClickListener(onClickListener);
	}

	private void configUI() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivHeader
				.getLayoutParams();
		// Header height is tied to the app's top bar height before the header image is loaded.
		params.height = PapyrusConst.layoutHeights.getTopBarHeight();
		ivHeader.setLayoutParams(params);

		BitmapUtils.setHomeScreenHeader(mContext, HomeComponentProperties
				.getInstance().getHeaderImagePath(), ivHeader, null);
		showScreen((showSignUpScreen) ? SIGN_UP : SIGN_IN);

		// Type 2 fills the sign-up email from MBConst.FB_EMAIL_ID; type 3 leaves it empty; both
		// load a stored profile picture; any other value leaves the form unchanged.
		switch (currLoginType) {
		case 2:
			setPrefilledValues(
					MBConst.FB_EMAIL_ID,
					MBlurbUtils.getProfilePicturePath(mContext,
							"profileFacebook.jpg"));
			break;
		case 3:
			setPrefilledValues("",
					MBlurbUtils.getProfilePicturePath(mContext,
							"profileTwitter.jpg"));
			break;
		}
	}

	/**
	 * Only the sign-up email is prefilled; the image view is made visible even when no bitmap
	 * loads.
	 */
	private void setPrefilledValues(String emailId, String profileImgPath) {
		etSignUpEmail.setText(emailId);

		ivImage.setVisibility(View.VISIBLE);
		Bundle profileImgExtra = new Bundle();
		profileImgExtra.putBoolean("returnNull", true);
		Bitmap img = BitmapUtils.getBitmap(mContext, profileImgPath, true,
				profileImgExtra);
		// A null or recycled bitmap is skipped, so the view keeps whatever drawable it already
		// had.
		if (img != null && !img.isRecycled()) {
			ivImage.setImageBitmap(img);
		}

	}

	private void onForgotPassword() {
		// Stored in the field because ProcessForgotPasswordAsynch reads currentSignInEmail rather
		// than its parameter.
		currentSignInEmail = etSignInEmail.getText().toString().trim();
		String emailErrorMsg = Utils.loginValidation(currentSignInEmail);
		// Utils.loginValidation returns an empty string for an acceptable address and an error
		// text otherwise.
		if (!emailErrorMsg.equals("")) {
			etSignInEmail.setError(emailErrorMsg);
		} else {
			processForgotPassword(currentSignInEmail);
		}
	}

	private String currentSignInEmail = "";

	/**
	 * Method Is Used To Process ForgotPassword Web Service
	 * 
	 * @param currEmailId
	 *            : String
	 */
	@SuppressLint("NewApi")
	private void processForgotPassword(String currEmailId) {
		if (!Utils.checkNetworkStatus(mContext)) {
			showToast(mContext.getResources().getString(
					R.string.str_no_network_msg));
		} else {
			showDialog(
					mContext.getResources().getString(
							R.string.str_loader_processing_msg), "");
			// From Honeycomb on, execute runs tasks one at a time on a single background thread,
			// so the thread pool is chosen to let this task run in parallel.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				new ProcessForgotPasswordAsynch().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, currEmailId);
			} else {
				new ProcessForgotPasswordAsynch().execute(currEmailId);
			}

		}
	}

	/**
	 * Method Is Used For Show Alert Dialog with Given Message
	 * 
	 * @param msg
	 */
	private void showAlertMessage(String msg) {
		AlertDialog.Builder alert_box = new AlertDialog.Builder(MBRegister.this);
		alert_box.setMessage(msg);
		alert_box.setPositiveButton(
				mContext.getResources().getString(R.string.str_btn_Ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alert_box.show();
	}

	/**
	 * No trim is done here, so a field of spaces counts as filled; on empty input the error is
	 * attached to the field as a side effect.
	 */
	private boolean isEmpty(EditText et) {
		boolean empty = false;
		if (et.getText().toString().equals("")) {
			et.setError(mContext.getResources().getString(
					R.string.str_Empty_field));
			empty = true;
		}
		return empty;
	}

	/**
	 * Method Is Used For Submit SignIn and Check Validations
	 * 
	 */
	private void onSubmitSignIn() {
		currentSignInEmail = etSignInEmail.getText().toString().trim();
		String curTtxtpassword = etSignInPassword.getText().toString().trim();
		String emailErrorMsg = Utils.loginValidation(currentSignInEmail);
		boolean validCred = true;

		// Both checks run before deciding, so an empty password and a bad email show their errors
		// at the same time.
		if (curTtxtpassword.equals("")) {
			etSignInPassword.setError(mContext.getResources().getString(
					R.string.str_password_cannot_be_empty_err_msg));
			validCred = false;
		}

		if (!emailErrorMsg.equals("")) {
			etSignInEmail.setError(emailErrorMsg);
			validCred = false;
		}

		if (validCred)
			processSignIn(curTtxtpassword);
	}

	/**
	 * Method Is Used To Process SignIn Web Service
	 * 
	 * @param pwd
	 *            : String
	 */
	@SuppressLint("NewApi")
	private void processSignIn(String pwd) {
		if (!Utils.checkNetworkStatus(mContext)) {
			showToast(mContext.getResources().getString(
					R.string.str_no_network_msg));
		} else {
			showDialog(
					mContext.getResources().getString(
							R.string.str_loader_signing_in_msg), "");
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				new ProcessSignInAsynch().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, pwd);
			} else {
				new ProcessSignInAsynch().execute(pwd);
			}

		}
	}

	/**
	 * This method will validate the form according to the input given by the
	 * user.
	 * 
	 * @return : boolean
	 */
	private boolean validateForm() {
		boolean valid = true;
		// Used only as a counter: each failed check adds an entry, and any entry makes the form
		// invalid.
		ArrayList<Boolean> totWrongCount = new ArrayList<Boolean>();
		enteredEmail = etSignUpEmail.getText().toString().trim();
		pwd = etSignUpPassword.getText().toString().trim();
		String conPwd = etSignUpCfrmPassword.getText().toString().trim();

		String emailErrorMsg = Utils.loginValidation(enteredEmail);
		// Unlike the other fields, the display name is not trimmed, so leading or trailing spaces
		// are sent as typed.
		displayName = etSingUpDisplayName.getText().toString();
		if (isEmpty(etSingUpDisplayName)) {
			totWrongCount.add(true);
		}

		// Empty email gets the empty-field error; non-empty email with a validation message gets
		// that message instead.
		if (!isEmpty(etSignUpEmail)) {
			if (!emailErrorMsg.equals("")) {
				totWrongCount.add(true);
				etSignUpEmail.setError(emailErrorMsg);
			}
		} else
			totWrongCount.add(true);

		// The || stops after a true result: with an empty confirm field, the password field is not
		// checked here and gets no empty-field error.
		if (isEmpty(etSignUpCfrmPassword) || isEmpty(etSignUpPassword)) {
			totWrongCount.add(true);
		} else if (!pwd.equals(conPwd)) {
			totWrongCount.add(true);
			etSignUpCfrmPassword.setError(mContext.getResources().getString(
					R.string.str_passwords_donot_match_err_msg));
		}

		// This runs even after the emptiness checks. For an empty password with a filled confirm
		// field, this message replaces the empty-field error set just before.
		if (pwd.length() < 6) {
			totWrongCount.add(true);
			etSignUpPassword
					.setError(mContext
							.getResources()
							.getString(
									R.string.str_password_must_be_atleast_6_characters_err_msg));
		}
		valid = (totWrongCount.size() > 0) ? false : true;

		return valid;
	}

	/**
	 * This method will call the web service with the entered sign-up values.
	 * 
	 * @return Object[]
	 */
	private Object[] processSignUp() {
		try {
			String entityName = "";
			String entityValue = "";
			// Only types 2 and 3 send a linked social id; otherwise the name and value go as empty
			// strings.
			if (currLoginType == 2) {
				entityName = "FacebookId";
				entityValue = MBConst.FB_USER_ID;
			} else if (currLoginType == 3) {
				entityName = "TwitterId";
				entityValue = MBConst.T_USER_ID;
			}
			// Email, password and display name are joined with ':' into one string. The returned
			// array is read by SignUpAsynchronous as a Boolean status at index 0 and a message at
			// index 1.
			return MBlurbUtils.registerAndSetAccessToken(
					mContext,
					enteredEmail + ":" + pwd + ":" + displayName, displayName,
					PapyrusConst.DEVICE_UNITQUE_ID, entityName, entityValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * This method will show the progress dialog
	 * 
	 * @param msg
	 *            : String
	 * @param title
	 *            : String
	 */
	private void showDialog(String msg, String title) {
		try {
			pdDialog.setTitle(title);
			pdDialog.setMessage(msg);
			pdDialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This method will hide the progress dialog
	 */
	private void hideDialog() {
		// hide keeps the dialog for reuse by the next submit; onDestroy dismisses it for good.
		pdDialog.hide();
	}

	/**
	 * Method Is Used Submit SignUp and Call Service
	 */
	@SuppressLint("NewApi")
	private void onSubmitSignUp() {
		// Registration only starts while the sign-up panel is the one showing.
		switch (currentShowingScreen) {
		case SIGN_UP:
			if (validateForm()) {
				if (!Utils.checkNetworkStatus(mContext)) {
					showToast(mContext.getResources().getString(
							R.string.str_no_network_msg));
				} else {
					showDialog(
							mContext.getResources().getString(
									R.string.str_loader_signing_up_msg), "");
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						new SignUpAsynchronous().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					} else {
						new SignUpAsynchronous().execute(new Void[0]);
					}
				}
			}
			break;
		}
	}

	/**
	 * Method Is Used to Change View of SignIn and SignUp and Change Background
	 * Color
	 * 
	 * @param screenType
	 *            : int
	 */
	private void showScreen(int screenType) {
		// Repeated taps on the active tab do nothing, since the panel and colours are already set.
		if (currentShowingScreen != screenType) {
			currentShowingScreen = screenType;
			if (screenType == SIGN_UP) {

				llSignInContent.setVisibility(View.GONE);
				llSignUpContent.setVisibility(View.VISIBLE);
				btnSignup.setTextColor(Color.WHITE);
				btnSignIn.setTextColor(Color.BLACK);
				btnSignup.setBackgroundColor(Color.BLACK);
				btnSignIn.setBackgroundColor(Color.parseColor("#ffffff"));

			} else {

				llSignInContent.setVisibility(View.VISIBLE);
				llSignUpContent.setVisibility(View.GONE);
				btnSignup.setTextColor(Color.BLACK);
				btnSignIn.setTextColor(Color.WHITE);
				btnSignIn.setBackgroundColor(Color.BLACK);
				btnSignup.setBackgroundColor(Color.parseColor("#ffffff"));
			}
		}
	}

	/**
	 * Method Is Used Show Alert
	 */
	private void showAlert() {
		AlertDialog.Builder alert_box = new AlertDialog.Builder(MBRegister.this);
		alert_box
				.setMessage("Sorry, it looks like "
						+ enteredEmail
						+ " belongs to an existing account. Would you like to sign in with this account?");
		alert_box.setPositiveButton(
				mContext.getResources().getString(R.string.str_btn_Ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Accepting copies the trimmed sign-up email into the sign-in field and
						// switches to the sign-in panel; the password is not copied.
						etSignInEmail.setText(etSignUpEmail.getText()
								.toString().trim());
						showScreen(SIGN_IN);
					}
				});
		alert_box.setNegativeButton(
				mContext.getResources().getString(R.string.str_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alert_box.show();

	}

	/**
	 * Method Is Used For Show Toast with given Message
	 * 
	 * @param msg
	 */
	private void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed to detach it from the closing window, then bitmaps and drawables
		// under the llMain root are released.
		if (pdDialog != null) {
			pdDialog.dismiss();
		}
		BitmapUtils.recycleBitmapOnDestroy(mContext);
		BitmapUtils.unbindDrawables(findViewById(R.id.llMain));

	}

	/**
	 * Dispatches on the ids assigned in init; a view with any other id is ignored.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case SIGN_UP:
				showScreen(SIGN_UP);
				break;
			case SIGN_IN:
				showScreen(SIGN_IN);
				break;
			case SUBMIT_SIGN_IN:
				onSubmitSignIn();
				break;
			case SUBMIT_SIGN_UP:
				onSubmitSignUp();
				break;
			case FORGOT_PASSWORD:
				onForgotPassword();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View makeView() {
		MBTextView textView = new MBTextView(this);
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		textView.setTextSize(40.0f);
		return textView;
	}

	private class SignUpAsynchronous extends AsyncTask<Void, Void, Object[]> {
		@Override
		protected Object[] doInBackground(Void... params) {
			return processSignUp();
		}

		@Override
		protected void onPostExecute(Object[] result) {
			super.onPostExecute(result);
			hideDialog();
			if (result != null) {
				// When the status is false, a message containing "exist" triggers the alert
				// offering sign-in with the same email; any other message is shown as a toast.
				boolean RegStatus = (Boolean) result[0];
				if (RegStatus) {
					MBConst.IS_LOGGED_IN = true;
					finish();
				} else {
					MBConst.IS_LOGGED_IN = false;
					if (((String) result[1]).contains("exist"))
						showAlert();
					else
						showToast((String) result[1]);
				}
			}
		}
	}

	private class ProcessSignInAsynch extends AsyncTask<String, Void, Boolean> {
		/**
		 * Written on the background thread and read in onPostExecute, which AsyncTask runs after
		 * doInBackground returns.
		 */
		private String loginResponseError = "";
		@Override
		protected Boolean doInBackground(String... params) {
			boolean loginResult = false;
			Object[] obj = null;
			try {
				// The email comes from the currentSignInEmail field set by onSubmitSignIn; only
				// the password travels as the task parameter.
				obj = MBlurbUtils.loginMerge(mContext, currentSignInEmail,params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// On an exception or a null reply the login counts as failed with an empty message, so
			// the toast that follows has no text.
			if (obj == null) {
				loginResult = false;
				loginResponseError = "";
			} else {
				loginResponseError = (String) obj[1];
				loginResult = (Boolean) obj[0];
			}

			return loginResult;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			hideDialog();
			if (result) {
				MBConst.IS_LOGGED_IN = true;
				finish();
			} else {
				MBConst.IS_LOGGED_IN = false;
				Toast.makeText(mContext, loginResponseError,
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private class ProcessForgotPasswordAsynch extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			InputStream is = SocialLayer.getForgotPassword(currentSignInEmail);
			// Reads four nodes from the reply. If StatusCode is present but empty the result is
			// null; otherwise the Message node's value is returned.
			String arrNodeValues[] = XMLUtils.getDocNodeValue(is, new String[] {"StatusCode","Status","Value","Message"},false);
			return (arrNodeValues[0]!=null && arrNodeValues[0].equals(""))?null:arrNodeValues[3];
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			hideDialog();
			// The result, null or not, becomes the alert's message; the email field keeps its
			// contents.
			showAlertMessage(result);
		}
		
	}
}
