/*
 * Drives the bookshelf sign-in and sign-up screen: onCreate builds the views in init, reads launch
 * extras in extractBundleVal, attaches listeners, and then configUI picks the visible form and
 * prefills social-login data. Button clicks and the keyboard Done action go through two shared
 * listeners to validation methods. Those methods start background tasks for sign-in, sign-up or
 * password reset while a non-cancelable progress dialog is shown. On success the sign-in and
 * sign-up tasks set the global logged-in flag, store the login type, start a subscription check
 * that writes into the BookShelf table, and finish; sign-in can also start a follow-up activity.
 * Fields such as currentSignInEmail, enteredEmail, pwd and displayName carry form values from the
 * UI thread into those tasks.
 */
package net.dravafen.papertrell.sociallayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.InputStream;
import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.baselibrary.ServerSettings;
import net.dravafen.papertrell.customviews.CustomSelector;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

public class BookShelfRegister extends PapyrusBaseLibraryActivity implements ViewSwitcher.ViewFactory {

    /**
     * Public keys that callers put into the BUNDLE_EXTRA_KEY bundle; extractBundleVal reads them
     * to choose the first form and prefill fields.
     */
    public static final String SHOW_SIGNUP_SCREEN = "showScreen";
    public static final String START_ACTIVITY_ON_SUCCESS = "startActivityOnSuccess";
    public static final String SIGN_IN_USERNAME = "signInUserName";
    public static final String DISPLAY_NAME_KEY = "displayName";
    public static final String SIGN_UP_TYPE_KEY = "loginType";

    /**
     * Social login type for this session; -1 means none, 2 and 3 select the prefill in configUI
     * and the entity id sent by processSignUp.
     */
    private int currLoginType = -1;

    // View ids assigned to the buttons at runtime
    private static final int SIGN_UP = 0x00ff0000;
    /**
     * Besides being view ids, SIGN_UP and SIGN_IN are also the screen values that showScreen
     * stores in currentShowingScreen.
     */
    private static final int SIGN_IN = 0x00ff0001;
    private static final int FORGOT_PASSWORD = 0x00ff0007;
    private static final int SUBMIT_SIGN_IN = 0x00ff0004;
    private static final int SUBMIT_SIGN_UP = 0x00ff0005;
    private static final int SETTINGS_ID = 0x00ff0009;

    /**
     * Key of the bundle read by extractBundleVal; the follow-up activity class is read from a
     * separate "BundleExtra" bundle.
     */
    public static final String BUNDLE_EXTRA_KEY = "bundleExtras";
    private Context mContext;
    private PTextView btnSignup;
    private PTextView btnSignIn;
    private PTextView tvForgotPassword;
    private PTextView btnSubmitSignIn;
    private PTextView btnSubmitSignUp;
    private EditText etSignUpEmail;
    private EditText etSignInEmail;
    private EditText etSignUpPassword;
    private EditText etSignInPassword;
    private EditText etSignUpDisplayName;
    private EditText etSignUpCfrmPassword;
    private FrameLayout fltopbar;
    private ImageButton btnSettings;

    private ProgressDialog pdDialog;

    private LinearLayout llSignInContent;
    private LinearLayout llSignUpContent;
    private String pwd;
    private String enteredEmail;
    private Resources mResourse;
    /**
     * Defaults to sign-up, and is set back to true when no extras bundle is supplied.
     */
    private boolean showSignUpScreen = true;
    private ImageView ivImage;
    /**
     * When null, a successful sign-in only finishes this activity instead of also launching
     * another one.
     */
    private String classToStartAfterSuccess = null;
    private boolean fromContinueUser;
    private String displayName;

    /**
     * Starts at -1 so the first showScreen call always applies its layout, because -1 never equals
     * a screen id.
     */
    private int currentShowingScreen = -1;

    /**
     * Ids given to the two password fields so onDoneClicked can tell which field raised the Done
     * action; they only need to differ from each other.
     */
    private static final int BTN_SIGN_IN_PASSWORD = 0x01;
    private static final int BTN_SIGN_UP_CONFIRM_PASSWORD = 0x02;

   @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


       // A recreated activity closes itself instead of rebuilding its half-filled forms.
       if (savedInstanceState != null) {
           finish();
       } else {

           mResourse = getResources();

           overridePendingTransition(R.anim.slide_up, R.anim.slide_down);

           setContentView(R.layout.bookshelf_register);

           DisplayUtils.setScreenConfiguration(BookShelfRegister.this);

           Utils.setHardWareFlags(getWindow());

           // Clears the shared display name so a value from an earlier session is not carried into
           // this login.
           MBConst.MB_DISPLAY_NAME = "";

           // Records this class as the last opened activity in the saved details.
           Utils.saveDetails(this.getApplicationContext(), "lastActivityName", "" + this.getClass().getName());

           // The "BundleExtra" bundle only carries the class to start after a successful sign-in;
           // onResume reads it again.
           Bundle extras = getIntent().getBundleExtra("BundleExtra");

           if (extras != null)
               if (extras.containsKey(START_ACTIVITY_ON_SUCCESS)) {
                   classToStartAfterSuccess = extras.getString(START_ACTIVITY_ON_SUCCESS);
               }

           // fromContinueUser forces the sign-in form, and configUI copies enteredEmail into its
           // email field.
           fromContinueUser = getIntent().getExtras().getBoolean("fromContinueUser");
           enteredEmail = getIntent().getExtras().getString("enteredEmailId");

           // The order matters: init needs the views and fromContinueUser, extractBundleVal writes
           // into views that init found, and configUI applies the bundle's showSignUpScreen value,
           // which init ran too early to see.
           init();

           extractBundleVal();

           initListener();

           configUI();
       }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read again here because onNewIntent may have replaced the intent with one that names a
        // different follow-up class.
        Bundle extras = getIntent().getBundleExtra("BundleExtra");

        if (extras != null)
            if (extras.containsKey(START_ACTIVITY_ON_SUCCESS)) {
                classToStartAfterSuccess = extras.getString(START_ACTIVITY_ON_SUCCESS);
            }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, later getIntent calls would keep returning the intent that first
        // launched the activity.
        setIntent(intent);
    }

    @SuppressLint("NewApi")
    private void init() {

        mContext = this;

        fltopbar = (FrameLayout) findViewById(R.id.flTopBar);

        tvForgotPassword = (PTextView) findViewById(R.id.tvForgotPassword);

        tvForgotPassword.setText(Html.fromHtml("<u>" + "Forgot Password?"));

        pdDialog = new ProgressDialog(mContext);

        pdDialog.setCancelable(false);

        // Keeps the screen behind the progress dialog from being dimmed.
        pdDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        etSignInEmail = (EditText) findViewById(R.id.etSignInEmail);
        etSignUpDisplayName = (EditText) findViewById(R.id.etSignUpDisplayName);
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
        btnSettings = (ImageButton) findViewById(R.id.btnSettings);
        ivImage = (ImageView) findViewById(R.id.ivImage);

        btnSignup.setId(SIGN_UP);
        btnSignIn.setId(SIGN_IN);
        tvForgotPassword.setId(FORGOT_PASSWORD);
        btnSubmitSignIn.setId(SUBMIT_SIGN_IN);
        btnSubmitSignUp.setId(SUBMIT_SIGN_UP);

        btnSettings.setId(SETTINGS_ID);

        // The sign-up tab is hidden when the theme turns sign-up off, and the choice below then
        // always falls back to sign-in.
        if (BookShelfTheme.SHOW_SIGNUP)
            btnSignup.setVisibility(View.VISIBLE);
        else
            btnSignup.setVisibility(View.GONE);

        if (fromContinueUser) {
            showScreen(SIGN_IN);
        } else if (BookShelfTheme.SHOW_SIGNUP) {
            // At this point showSignUpScreen still holds its default of true, because
            // extractBundleVal has not run yet.
            showScreen(showSignUpScreen ? SIGN_UP : SIGN_IN);
        } else {
            showScreen(SIGN_IN);
        }

    }

    /**
     * Applies the caller's bundle: which tab looks selected, the login type, and prefilled display
     * name and user name.
     */
    private void extractBundleVal() {

        Bundle extras = getIntent().getBundleExtra(BUNDLE_EXTRA_KEY);

        if (extras != null) {
            showSignUpScreen = extras.getBoolean(SHOW_SIGNUP_SCREEN, true);

            // Bundle.getInt returns 0 for a missing key, so 0 is mapped back to -1, meaning no
            // social login type.
            currLoginType = extras.getInt(SIGN_UP_TYPE_KEY);

            if (currLoginType == 0)
                currLoginType = -1;

            if (showSignUpScreen) {

                String displayName = extras.getString(DISPLAY_NAME_KEY);

                etSignUpDisplayName.setText(displayName != null ? displayName : "");

                // Only the tab colours are set here; showing the matching form is left to
                // configUI.
                btnSignIn.setTextColor(Color.BLACK);
                btnSignup.setTextColor(Color.WHITE);

                btnSignup.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
                btnSignIn.setBackgroundColor(Color.parseColor("#ffffff"));


            } else {
                btnSignup.setTextColor(Color.BLACK);
                btnSignIn.setTextColor(Color.WHITE);


                btnSignIn.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
                btnSignup.setBackgroundColor(Color.parseColor("#ffffff"));


            }

            String userName = extras.getString(SIGN_IN_USERNAME);
            etSignInEmail.setText(userName != null ? userName : "");

        } else
            showSignUpScreen = true;

    }

    /**
     * Lets the keyboard Done action on the final password field submit its form without pressing
     * the button.
     */
    private TextView.OnEditorActionListener onDoneClicked = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            if (actionId == EditorInfo.IME_ACTION_DONE) {

                switch (v.getId()) {
                    case BTN_SIGN_UP_CONFIRM_PASSWORD:
                        onSubmitSignUp(false);
                        break;
                    case BTN_SIGN_IN_PASSWORD:
                        onSubmitSignIn();
                        break;
                }
            }

            // Returning false leaves the action unconsumed, so the keyboard's default Done
            // handling still runs.
            return false;
        }
    };

    /**
     * One listener for all tappable views, dispatched on the ids assigned in init.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case SETTINGS_ID:
                    startServerSettings();
                    break;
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
                    // Passes false, so the sign-up request is never marked as a skip user from
                    // this screen.
                    onSubmitSignUp(false);
                    break;

                case FORGOT_PASSWORD:
                    onForgotPassword();
                    break;
            }
        }
    };

    private void initListener() {

        btnSignup.setOnClickListener(onClickListener);
        btnSignIn.setOnClickListener(onClickListener);
        btnSubmitSignUp.setOnClickListener(onClickListener);
        btnSubmitSignIn.setOnClickListener(onClickListener);

        tvForgotPassword.setOnClickListener(onClickListener);
        btnSettings.setOnClickListener(onClickListener);

        btnSubmitSignIn.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        btnSubmitSignUp.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);

        etSignInPassword.setId(BTN_SIGN_IN_PASSWORD);
        etSignUpCfrmPassword.setId(BTN_SIGN_UP_CONFIRM_PASSWORD);

        etSignInPassword.setOnEditorActionListener(onDoneClicked);
        etSignUpCfrmPassword.setOnEditorActionListener(onDoneClicked);

        // Gives both submit buttons the theme colour as normal state and a second colour that
        // ColorUtils derives from it.
        CustomSelector.setSelector(btnSubmitSignUp, BookShelfTheme.BOOKSHELF_THEME_COLOUR, Color.parseColor(ColorUtils.getintColorWithOpacity(99, BookShelfTheme.BOOKSHELF_THEME_COLOUR)), 0);
        CustomSelector.setSelector(btnSubmitSignIn, BookShelfTheme.BOOKSHELF_THEME_COLOUR, Color.parseColor(ColorUtils.getintColorWithOpacity(99, BookShelfTheme.BOOKSHELF_THEME_COLOUR)), 0);

    }

    /**
     * Sizes the header from the top bar height, chooses the visible form, shows the settings
     * button only in debug builds, and applies social-login prefill.
     */
    private void configUI() {

        fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();

        FrameLayout.LayoutParams headerParam;

        ImageView ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);
        ImageView ivHeaderInnerView = (ImageView) findViewById(R.id.ivHeaderInnerView);

        // The inner header image is 3 dp shorter than the bar; for a 150 px bar at density 2.0 it
        // gets 150 - 6 = 144 px.
        headerParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (PapyrusConst.layoutHeights.getTopBarHeight() - (3.0f * PapyrusConst.DISPLAY_DENSITY)));

        ivHeaderInnerView.setLayoutParams(headerParam);

        BookShelfTheme.SetHeader(ivHeaderBG, ivHeaderInnerView);

        // This repeats init's choice, now with the bundle value; showScreen does nothing if the
        // form is already showing.
        if (fromContinueUser) {
            showScreen(SIGN_IN);
            etSignInEmail.setText(enteredEmail);
        } else if (BookShelfTheme.SHOW_SIGNUP) {
            showScreen(showSignUpScreen ? SIGN_UP : SIGN_IN);
        } else {
            showScreen(SIGN_IN);
        }

        if (!mResourse.getBoolean(R.bool.isDebugMode))
            btnSettings.setVisibility(View.GONE);
        else
            btnSettings.setVisibility(View.VISIBLE);

        // 2: Facebook login, 3: Twitter login
        switch (currLoginType) {
            case 2:
                // Prefills the sign-up email with the stored Facebook email; the Twitter case
                // below has no email and only loads its saved picture.
                setPrefilledValues(MBConst.FB_EMAIL_ID, MBlurbUtils.getProfilePicturePath(mContext, "profileFacebook.jpg"));
                break;
            case 3:
                setPrefilledValues("", MBlurbUtils.getProfilePicturePath(mContext, "profileTwitter.jpg"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has finished the activity, so the exit uses the slide-out
        // animation.
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
    }

    /**
     * Fills the sign-up email and shows the saved profile picture from the given path; the image
     * view is made visible even when no bitmap loads.
     */
    private void setPrefilledValues(String emailId, String profileImgPath) {

        etSignUpEmail.setText(emailId);

        ivImage.setVisibility(View.VISIBLE);

        Bundle profileImgExtra = new Bundle();
        profileImgExtra.putBoolean("returnNull", true);

        Bitmap img = BitmapUtils.getBitmap(mContext, profileImgPath, true, profileImgExtra);

        // A missing or already recycled bitmap is skipped, so the image view keeps whatever it
        // showed before.
        if (img != null && !img.isRecycled())
            ivImage.setImageBitmap(img);
    }

    private void startServerSettings() {
        startActivityForResult(new Intent(this, ServerSettings.class), 0);
    }

    /**
     * Compares the untrimmed text, so a field holding only spaces does not count as empty here.
     */
    private boolean isEmpty(EditText et) {
        if (et.getText().toString().equals("")) {
            et.setError("Empty field!");
            return true;
        }

        return false;
    }

    /**
     * Set by the sign-in and forgot-password handlers and read by their background tasks instead
     * of a task parameter.
     */
    private String currentSignInEmail = "";

    /**
     * Both checks always run so both fields can show errors at once; an empty message from
     * Utils.loginValidation counts as a valid email.
     */
    private void onSubmitSignIn() {

        currentSignInEmail = etSignInEmail.getText().toString().trim();

        String curTtxtpassword = etSignInPassword.getText().toString().trim();

        String emailErrorMsg = Utils.loginValidation(currentSignInEmail);

        boolean validCred = true;

        if (curTtxtpassword.equals("")) {
            etSignInPassword.setError("Password cannot be empty");
            validCred = false;
        }

        if (!emailErrorMsg .equals("")) {
            etSignInEmail.setError(emailErrorMsg);
            validCred = false;
        }

        if (validCred) {
            processSignIn(curTtxtpassword);
        }
    }

    /**
     * Checks only the email field and then asks the server to send a password reset.
     */
    private void onForgotPassword() {

        currentSignInEmail = etSignInEmail.getText().toString().trim();

        String emailErrorMsg = Utils.loginValidation(currentSignInEmail);

        if (!emailErrorMsg .equals("")) {
            etSignInEmail.setError(emailErrorMsg);
        } else {
            processForgotPassword(currentSignInEmail);
        }
    }

    @SuppressLint("NewApi")
    private void processForgotPassword(String currEmailId) {

        if (!Utils.checkNetworkStatus(mContext)) {
            showToast(mContext.getResources().getString(R.string.str_no_network_msg));
        } else {
            showDialog("Processing..", "");

            // On API 11 and later the task runs on the thread pool, not the default serial
            // executor, so other queued tasks cannot delay it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new ProcessForgotPasswordAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currEmailId);
            } else {
                new ProcessForgotPasswordAsynch().execute(currEmailId);
            }
        }
    }

    @SuppressLint("NewApi")
    private void processSignIn(String pwd) {

        if (!Utils.checkNetworkStatus(mContext)) {
            showToast(mContext.getResources().getString(R.string.str_no_network_msg));
        } else {
            showDialog("Signing In", "");

            if (Build.VERSION.SDK_INT >= 11)
                new ProcessSignInAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pwd);
            else
                new ProcessSignInAsynch().execute(pwd);
        }
    }

    /**
     * The email parameter is not read; doInBackground sends the currentSignInEmail field.
     */
    private class ProcessForgotPasswordAsynch extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            InputStream is = SocialLayer.getForgotPassword(currentSignInEmail);

            String[] arrNodeValues = XMLUtils.getDocNodeValue(is, new String[]{"StatusCode", "Status", "Value", "Message"}, false);

            // If StatusCode parses to an empty string the result is null; otherwise the Message
            // node goes to the alert, even when StatusCode itself is null.
            return (arrNodeValues[0] != null && arrNodeValues[0].equals("")) ? null : arrNodeValues[3];
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            hideDialog();

            showAlertMessage(result);
        }
    }

    /**
     * Signs in with the stored email and the password passed as the only parameter, and returns
     * whether the server accepted them.
     */
    private class ProcessSignInAsynch extends AsyncTask<String, Void, Boolean> {

        private String loginResponseError = "";

        @Override
        protected Boolean doInBackground(String... params) {
            Object[] obj = null;

            try {
                // The result array holds a Boolean success flag at index 0 and a message string at
                // index 1; an exception leaves it null.
                obj = MBlurbUtils.bookshelfloginMerge(mContext, currentSignInEmail, params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (obj == null) {
                // No message is available in this case, so onPostExecute shows an alert with empty
                // text.
                loginResponseError = "";

                return false;
            }

            loginResponseError = (String) obj[1];

            // Data from the previous user is only cleared when the sign-in succeeded and the
            // stored previous-user details differ from the current credentials.
            boolean isprevioususer = MBConst.MB_USERNAME_PASSWORD.equals(Utils.getDetails(mContext, "Previous_user_details", ""));

            if ((Boolean) obj[0] && !isprevioususer)
                Utils.clearPrevUserData(BookShelfTheme.arrShelfBundleApps, BookShelfRegister.this);

            return (Boolean) obj[0];

        }

        @SuppressLint({"InlinedApi", "NewApi"})
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            hideDialog();

            if (result) {
                MBConst.IS_LOGGED_IN = true;

                storeLoginType();

                // An access token of "-1" skips the subscription check.
                if (!MBConst.ACCESS_TOKEN.equals("-1")) {
                    if (Utils.doExecuteOnExecutor()) {
                        new VerifyUserSubscriptionAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new VerifyUserSubscriptionAsync().execute();
                    }
                }
                if (classToStartAfterSuccess != null) {
                    // This is the same bundle that classToStartAfterSuccess was read from;
                    // FROM_LOGIN tells the started activity it came from a login.
                    Bundle extras = getIntent().getBundleExtra("BundleExtra");
                    extras.putBoolean("FROM_LOGIN", true);
                    PapyrusBaseLibraryActivity.startActivityWithClassName(mContext, classToStartAfterSuccess, extras);
                }

                finish();
            } else {
                MBConst.IS_LOGGED_IN = false;
                // An invalid-email message only gets a brief toast; every other failure opens an
                // alert that must be dismissed.
                if (loginResponseError.contains("Email is invalid"))
                    Utils.showToast(mContext, loginResponseError);
                else
                    showAlertMessage(loginResponseError);
            }
        }

    }

    /**
     * Reads the sign-up fields into enteredEmail, pwd and displayName for processSignUp, and runs
     * every check so all errors show together; any entry in the list makes the form invalid.
     */
    private boolean validateForm() {

        boolean validForm = true;

        ArrayList<Boolean> totWrongCount = new ArrayList<Boolean>();

        enteredEmail = etSignUpEmail.getText().toString().trim();

        pwd = etSignUpPassword.getText().toString().trim();

        String conPwd = etSignUpCfrmPassword.getText().toString().trim();

        String emailErrorMsg = Utils.loginValidation(enteredEmail);

        displayName = etSignUpDisplayName.getText().toString();

        if (isEmpty(etSignUpDisplayName))
            totWrongCount.add(true);

        if (!isEmpty(etSignUpEmail)) {
            if (!emailErrorMsg.equals("")) {
                totWrongCount.add(true);
                etSignUpEmail.setError(emailErrorMsg);
            }
        } else {
            totWrongCount.add(true);
        }

        // The || stops early: if the confirm field is empty, the password field is not tested and
        // gets no empty-field error here.
        if (isEmpty(etSignUpCfrmPassword) || isEmpty(etSignUpPassword)) {
            totWrongCount.add(true);
        } else if (!pwd.equals(conPwd)) {
            totWrongCount.add(true);
            etSignUpCfrmPassword.setError("Passwords do not match");
        }

        // Runs on the trimmed password even after the empty check, so an empty password has its
        // error replaced by this message; "abc12" (5 chars) fails, "  abcdef  " trims to 6 and
        // passes.
        if (pwd.length() < 6) {
            totWrongCount.add(true);
            etSignUpPassword.setError("Password must be a minimum of 6 characters");
        }

        if (totWrongCount.size() > 0) {
            validForm = false;
        }

        return validForm;
    }

    private Object[] processSignUp(boolean isSkipUser) {
        try {
            String entityName = "";
            String entityValue = "";

            if (currLoginType == 2) {
                entityName = "FacebookId";
                entityValue = MBConst.FB_USER_ID;

            } else if (currLoginType == 3) {
                entityName = "TwitterId";
                entityValue = MBConst.T_USER_ID;
            }

            return MBlurbUtils.bookshelfregisterAndSetAccessToken(mContext, enteredEmail + ":" + pwd + ":" + displayName, displayName, PapyrusConst.DEVICE_UNITQUE_ID, entityName, entityValue, isSkipUser);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An exception while showing the dialog is printed, not rethrown, so the task that follows
     * still starts.
     */
    private void showDialog(String msg, String title) {
        try {
            pdDialog.setTitle(title);
            pdDialog.setMessage(msg);
            pdDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideDialog() {
        // Hiding keeps the dialog object for reuse; onDestroy dismisses it for good.
        pdDialog.hide();
    }

    /**
     * Acts only while the sign-up form is showing; on any other screen the call does nothing.
     */
    @SuppressLint("NewApi")
    private void onSubmitSignUp(boolean isSkipUser) {

        switch (currentShowingScreen) {
            case SIGN_UP:
                if (validateForm()) {
                    if (!Utils.checkNetworkStatus(mContext)) {
                        showToast(mContext.getResources().getString(R.string.str_no_network_msg));
                    } else {
                        showDialog("Signing Up", "");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new SignUpAsynchronous().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, isSkipUser);
                        } else {
                            new SignUpAsynchronous().execute(isSkipUser);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Registers the user in the background, and on success clears the previous user's data every
     * time, with no previous-user check as in sign-in.
     */
    private class SignUpAsynchronous extends AsyncTask<Boolean, Void, Object[]> {

        @Override
        protected Object[] doInBackground(Boolean... params) {
            boolean result = false;

            Object[] arrResult = processSignUp(params[0]);

            if (arrResult != null && (Boolean) arrResult[0]) {
                result = true;
            }
            if (result) {
                Utils.clearPrevUserData(BookShelfTheme.arrShelfBundleApps, BookShelfRegister.this);
            }
            return arrResult;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Object[] arrResult) {
            super.onPostExecute(arrResult);

            hideDialog();

            // A null result means the request threw, and only the progress dialog is hidden.
            if (arrResult != null) {
                if ((Boolean) arrResult[0]) {
                    MBConst.IS_LOGGED_IN = true;
                    storeLoginType();
                    if (Utils.doExecuteOnExecutor()) {
                        new VerifyUserSubscriptionAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new VerifyUserSubscriptionAsync().execute();
                    }
                    finish();
                } else {
                    MBConst.IS_LOGGED_IN = false;
                    // A server message containing "already" is treated as an existing account and
                    // offers to switch to sign-in; other messages appear as a toast.
                    if (((String) arrResult[1]).contains("already"))
                        showAlert();
                    else
                        showToast((String) arrResult[1]);
                }
            }
        }
    }

    /**
     * Asks the server about the current access token's subscription and stores the parsed result
     * in the database, all on the background thread.
     */
    public class VerifyUserSubscriptionAsync extends AsyncTask<Void, Void, String[]> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String[] doInBackground(Void... params) {
            InputStream in = null;
            // With no network nothing is fetched, and the task returns null without touching the
            // database.
            if (Utils.checkNetworkStatus(mContext))
                in = SocialLayer.verifySubscrition(MBConst.ACCESS_TOKEN);
            String[] arrResult = null;
            if (in != null) {
                arrResult = XMLUtils.getDocNodeValue(in, new String[]{"StatusCode", "Status", "StartDate", "ExpiryDate", "Message"}, false);
                insertOrUpdateDB(arrResult);
            }
            return arrResult;
        }
    }

    /**
     * Expects the node order StatusCode, Status, StartDate, ExpiryDate, Message; only ACTIVE keeps
     * the dates, and any other status stores 0 with empty dates.
     */
    private void insertOrUpdateDB(String[] arrResult) {

        Log.v("Subscription_check", "Subscription_check");
        int status = 0;
        String endDate = "";
        String startDate = "";
        // Matching ignores case, so "active" and "Active" both count as an active subscription.
        if (arrResult[1].equalsIgnoreCase("ACTIVE")) {
            Log.v("Subscription_check", "Subscription_check_active");
            status = 1;
            endDate = arrResult[3];
            startDate = arrResult[2];
        } else if (arrResult[1].equalsIgnoreCase("INACTIVE")) {
            Log.v("Subscription_check", "Subscription_check_inactive");
            status = 0;
        }

        ContentValues values = new ContentValues();
        values.put("SubscriptionStatus", status);
        values.put("SubscriptionStartDate", startDate);
        values.put("SubscriptionExpiryDate", endDate);

        // mContext is this activity, so the cast holds; a negative row id from the insert means a
        // row was not added, and the existing bookshelf row is updated instead.
        long id = ((PapyrusBaseLibraryActivity) mContext).insert("BookShelf", null, values);


        if (id < 0) {
            Log.v("Subscription_check", "Subscription_check_update");
            ((PapyrusBaseLibraryActivity) mContext).executeDBManagement("Update BookShelf SET SubscriptionStatus= '" + status + "', " +
                    "SubscriptionStartDate ='" + escapeSql(startDate) + "', " +
                    "SubscriptionExpiryDate ='" + escapeSql(endDate) + "' where BookShelfId='" + PapyrusConst.BOOK_SHELF_ID + "'");

        }
    }

    // Doubles single quotes so server values cannot break out of an SQL string literal
    private static String escapeSql(String value) {
        // Null is returned unchanged; for example "O'Neil" becomes "O''Neil".
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Switches between the two forms and recolours the tabs so the selected one has the theme
     * background; asking for the form already shown does nothing.
     */
    private void showScreen(int screenType) {
        if (currentShowingScreen != screenType) {
            currentShowingScreen = screenType;

            // Any value other than SIGN_UP, including SIGN_IN, shows the sign-in form.
            if (screenType == SIGN_UP) {
                llSignInContent.setVisibility(View.GONE);
                llSignUpContent.setVisibility(View.VISIBLE);
                Animation anim1 = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
                llSignUpContent.startAnimation(anim1);
                btnSignup.setTextColor(Color.WHITE);
                btnSignIn.setTextColor(Color.BLACK);

                btnSignup.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
                btnSignIn.setBackgroundColor(Color.parseColor("#ffffff"));


            } else {
                llSignInContent.setVisibility(View.VISIBLE);
                llSignUpContent.setVisibility(View.GONE);
                Animation anim1 = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
                llSignInContent.startAnimation(anim1);
                btnSignup.setTextColor(Color.BLACK);
                btnSignIn.setTextColor(Color.WHITE);

                btnSignIn.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
                btnSignup.setBackgroundColor(Color.parseColor("#ffffff"));

            }

        }
    }

    private void showAlert() {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
        // enteredEmail holds the trimmed sign-up email stored by validateForm before the request.
        alert_box.setMessage("Sorry, it looks like " + enteredEmail + " belongs to an existing account. Would you like to sign in with this account?");
        alert_box.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Copies the sign-up email into the sign-in field so the user can sign in with it
                // right away.
                etSignInEmail.setText(etSignUpEmail.getText().toString().trim());
                showScreen(SIGN_IN);
            }
        });

        alert_box.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        alert_box.show();
    }

    private void showAlertMessage(String msg) {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
        alert_box.setMessage(msg);
        alert_box.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        alert_box.show();
    }

    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Saves currLoginType, which is -1 when no social login type was supplied.
     */
    private void storeLoginType() {
        MBlurbUtils.storeLoginType(mContext, currLoginType);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here stops the dialog's window from outliving the activity.
        if (pdDialog != null)
            pdDialog.dismiss();

        // Frees cached bitmaps and unbinds drawables under the root layout so the views release
        // their images.
        BitmapUtils.recycleBitmapOnDestroy(mContext);
        BitmapUtils.unbindDrawables(findViewById(R.id.llMain));
    }

    @Override
    public View makeView() {
        MBTextView t = new MBTextView(this);
        t.setTextColor(Color.WHITE);
        t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        t.setTextSize(40);

        return t;
    }
}
