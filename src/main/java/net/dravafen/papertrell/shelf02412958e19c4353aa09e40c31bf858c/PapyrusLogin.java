/*
 * Runs the app's launch screen: it sets shared configuration in PapyrusConst, then sends the user
 * to the bookshelf or standalone-book screen when bundled assets call for it, or else shows a
 * login form. A login, whether typed or the "try it" path with built-in credentials, runs on an
 * AsyncLogin background task that calls processLogin, which authenticates against the book-list
 * web service and stores the username in the "SharedPreference" file. configLogin reads that file
 * at startup to refill the fields or skip straight to BookStoreActivity. Several flags
 * (loginSkipped, isLoggedOut, oldUserData) are shared between the UI thread and the background
 * task.
 */
package net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.customviews.PButton;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.sociallayer.HTTPHandler;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.OnTouchAnimator;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.apache.http.HttpResponse;

public class PapyrusLogin extends PapyrusBaseLibraryActivity {

	private EditText txtUsername;
	private EditText txtPassword;
	private PButton btnLogin;
	private ImageButton btnSettings;
	private ImageButton btnTry;
	private CheckBox cbRememberMe ;
	private ProgressDialog pdLoader;
	private SharedPreferences mSharedPreferences;
	private Context mContext;
	/**
	 * Stored "username:" string loaded by isFirstTime; configLogin and the user-switch checks need
	 * it to be set first.
	 */
	private String oldUserData;
	private String currentUserName;
	private Resources mResourse;
	private FrameLayout llParent ;
	private LinearLayout llBelowLogoContent;
	private ImageView ivPLogo, ivRays;
	private PTextView tvForgotPassword;
	private PTextView tvSignUp;
	private static final int LOGIN_ID=1;
	private static final int SETTINGS_ID=2;
	private static final int FORGOT_PASSWORD_ID=3;
	private static final int TRY_IT_ID=4;
	private static final int SIGN_UP_ID = 5;
	/**
	 * True when the stored "onLoggedOut" preference says the user signed out; it turns on the
	 * user-switch confirmation and data wipe.
	 */
	private Boolean isLoggedOut=false; 
	private boolean loginSkipped = false;
	/**
	 * In the code shown this is only loaded from preferences and written back unchanged by
	 * saveLoginDetails, and setUserDetails checks it.
	 */
	private boolean isloginSkipped = false;
	private static final String SKIP_USERNAME_PASSWORD = "skip.user@example.com:SKIP_PASSWORD_PLACEHOLDER"; 
	private static Bundle bundleHolder = null;
	/**
	 * Negative top margins for the rays image, picked in configUI by device class and applied for
	 * the current orientation.
	 */
	private int RAYS_LANDSCAPE_PADD_BOTTOM;
	private int RAYS_PORTRAIT_PADD_BOTTOM;
	/**
	 * Rays margin last applied; the global layout listener adds it to the logo's bottom edge to
	 * place the form.
	 */
	private int currPadding;



	@Override
	public void onCreate(Bundle savedInstanceState ){
		super.onCreate(savedInstanceState);		
		mResourse=getResources();
		mContext=this;
		/* EXCLUDE DURING DEBUG */
		if(!mResourse.getBoolean(R.bool.isDebugMode)){
			Fabric.with(this, new Crashlytics());
		}

		// configLogin restores the persisted value later, so this reset only matters for the
		// bookshelf and standalone branches, which never reach it.
		PapyrusConst.IS_LOGIN_SKIPPED = false; //While Launching application always set this false;


		setConfigProperties(mContext, getClass().getCanonicalName());	
		setScreenDimensions();
		PapyrusConst.assetManager = getAssets();
		PapyrusConst.FLURRY_KEY = Utils.storeFlurryKey(mContext, mContext.getResources().getString(R.string.flurry_id));		
		DisplayUtils.setScreenConfiguration(this);		
		setCurrentBuildVersion();
		setSplashImages();		
		setDefaultImages();
		
		/**Enable Cookies **/
		CookieSyncManager.createInstance(mContext);
		
		PapyrusConst.DEVICE_UNITQUE_ID = DisplayUtils.getDeviceUniqueId(mContext);
		PapyrusConst.BOOKSHELF_RCS_VERSION = getResources().getString(R.string.rcs_version);
		// The web service URL must be set before any login, because processLogin builds its
		// request URL from PapyrusConst.WEBSERVICE_URL.
		setWebserviceURL(mContext);
		createBaseDirectory(mContext);
		

		// Bundled assets choose the launch mode: a BookShelf.xml asset forwards the launch URI to
		// the store, a book asset starts StandaloneApp, and otherwise the login form is built.
		if(isBookShelf()){
			Intent intent = getIntent();
			Uri myURI = intent.getData();
			Intent I = new Intent(this,BookStoreActivity.class);
			I.putExtra(PapyrusConst.NAVIGATION_URL, myURI);
			this.startActivity(I);
			finish();

		}else if(isStandaloneApp()){			
			// finish() only marks the activity to close, so the startActivity below still runs; on
			// BlackBerry the login activity stays on the back stack.
			if(!PapyrusConst.IS_BLACKBERRY)
				finish();
			Intent I = new Intent(this,StandaloneApp.class);
			PapyrusConst.appNavExtradata =  getIntent().getStringExtra("appNavigationExtraDataKey");
			I.putExtra("appNavigationExtraDataKey", PapyrusConst.appNavExtradata);
			this.startActivity(I);
		}else{		
			setContentView(R.layout.login);
			// The order matters: init binds views and opens the preferences that configUI,
			// initListener and configLogin use.
			init();
			configUI();
			initListener();
			configLogin();
			if(!mResourse.getBoolean(R.bool.isDebugMode))
				btnSettings.setVisibility(View.GONE);
		}
	}

	private void init(){
		mSharedPreferences =  getSharedPreferences("SharedPreference", MODE_PRIVATE);

		txtUsername =(EditText)findViewById(R.id.txtUsername);
		txtPassword =(EditText)findViewById(R.id.txtPassword);
		btnLogin =(PButton)findViewById(R.id.btnLogin);
		btnSettings =(ImageButton)findViewById(R.id.btnSettings);
		btnTry =(ImageButton)findViewById(R.id.btnTry);
		ivPLogo = (ImageView)findViewById(R.id.ivPLogo);
		ivRays = (ImageView)findViewById(R.id.ivRays);
		cbRememberMe=(CheckBox)findViewById(R.id.cbRememberMe);
		tvForgotPassword =(PTextView)findViewById(R.id.tvForgotPassword);
		tvSignUp = (PTextView)findViewById(R.id.tvSignUp);
		llBelowLogoContent = (LinearLayout)findViewById(R.id.llBelowLogoContent);
		llParent = (FrameLayout)findViewById(R.id.llParent);	

		// Checked by default, so saveLoginDetails stores remembered=true unless the user unticks
		// it.
		cbRememberMe.setChecked(true);

		pdLoader=new ProgressDialog(this);
		pdLoader.setIcon(R.drawable.icon);
		pdLoader.setIndeterminate(true);
		pdLoader.setCancelable(false);

		// The small fixed ids replace the layout ids so the shared onClickListener can switch on
		// them.
		btnLogin.setId(LOGIN_ID);
		btnSettings.setId(SETTINGS_ID);	
		tvForgotPassword.setId(FORGOT_PASSWORD_ID);
		btnTry.setId(TRY_IT_ID);
		tvSignUp.setId(SIGN_UP_ID);
		tvForgotPassword.setText(Html.fromHtml("<u>"+mContext.getResources().
				getString(R.string.forgotPassword)+"</u>"));
		tvSignUp.setText(Html.fromHtml("<u>"+mContext.getResources().
				getString(R.string.signUp)+"</u>"));	
		
		
	}


	/**
	 * Sizes the form for tablet or phone, places the rays image for the current orientation, and
	 * registers the listener that pads the content below the logo after layout.
	 */
	private void configUI() {

		LinearLayout lluserdata = (LinearLayout)findViewById(R.id.lluserdata);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)lluserdata.getLayoutParams();
		int margin=0;
		int topAndBottomPadding=0; 
		int padding = 0;
		LinearLayout.LayoutParams loginParams=(LinearLayout.LayoutParams)btnLogin.getLayoutParams();
		if(PapyrusConst.IS_TABLET){
			margin=30;
			padding =  30; 
			((PTextView)findViewById(R.id.tvHaveanAccount)).setTextSize(26);
			tvForgotPassword.setTextSize(26);
			tvSignUp.setTextSize(26);
			RAYS_LANDSCAPE_PADD_BOTTOM = -250;
			RAYS_PORTRAIT_PADD_BOTTOM = -150;
			btnLogin.setTextSize(26);
		}else{
			
			if(!PapyrusConst.IS_HIGH_RESOLUTION){
				ImageView ivNewWayCaption = (ImageView)findViewById(R.id.ivNewWayCaption);
				ivNewWayCaption.getLayoutParams().width = 110;
				
				btnTry.setPadding(0, 0, 0, 0);
			}
			((PTextView)findViewById(R.id.tvHaveanAccount)).setTextSize(14);			
			btnLogin.setTextSize(18);
			padding = margin = 5;
			tvForgotPassword.setTextSize(14);
			tvSignUp.setTextSize(14);
			RAYS_LANDSCAPE_PADD_BOTTOM = -100; 
			// Example: a low-resolution phone in portrait gets -300, so the rays move up 300px and
			// setRaysContentMargin gives the logo 300px of bottom padding.
			RAYS_PORTRAIT_PADD_BOTTOM =  PapyrusConst.IS_HIGH_RESOLUTION ? -250 : -300; 
		}
		
		// This local shadows the field of the same name; setRaysContentMargin copies the value
		// into the field.
		int currPadding = !PapyrusConst.ALLOW_SCREEN_ROTATION ?  RAYS_PORTRAIT_PADD_BOTTOM :
			getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? RAYS_LANDSCAPE_PADD_BOTTOM : RAYS_PORTRAIT_PADD_BOTTOM;
		setRaysContentMargin(currPadding);		
		
		LinearLayout llContentUserName = (LinearLayout)findViewById(R.id.lluserdataParent);
		topAndBottomPadding = PapyrusConst.IS_TABLET ? 30 : (PapyrusConst.IS_HIGH_RESOLUTION ?  20 : 5);
		llContentUserName.setPadding(margin, topAndBottomPadding, margin, padding);
		loginParams.leftMargin=margin;
		loginParams.rightMargin=margin;
		params.leftMargin=margin;
		params.rightMargin=margin;
		llParent.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
	}
	
	/**
	 * Moves the rays image up by the negative margin and pads the logo's bottom by the same
	 * amount, so the logo's bottom edge stays aligned with the rays.
	 */
	private void setRaysContentMargin(int topMargin){
		// Stored even when the views are null, so a later layout pass still uses the latest
		// margin.
		currPadding = topMargin;
		if(ivRays != null && ivPLogo != null){		
			RelativeLayout.LayoutParams rayslp = (android.widget.RelativeLayout.LayoutParams)ivRays.getLayoutParams();
			rayslp.topMargin = topMargin;
			ivPLogo.setPadding(0, 0, 0, -topMargin);
		}
	}

	private void setSplashImages(){	
		if(PapyrusConst.IS_TABLET){
			PapyrusConst.WELCOME_LANDSCAPE_IMG = R.drawable.papertrell_splash_tab_landscape;
			PapyrusConst.WELCOME_PORTRAIT_IMG = R.drawable.papertrell_splash_tab_portrait;
		}
		else{
		PapyrusConst.WELCOME_LANDSCAPE_IMG = R.drawable.papertrell_splash_mobile;
		PapyrusConst.WELCOME_PORTRAIT_IMG = R.drawable.papertrell_splash_mobile;
		}
	}

	private void initListener(){
		btnLogin.setOnClickListener(onClickListener);
		btnSettings.setOnClickListener(onClickListener);
		tvForgotPassword.setOnClickListener(onClickListener);
		btnTry.setOnClickListener(onClickListener);
		tvSignUp.setOnClickListener(onClickListener);
		btnSettings.setOnTouchListener(new OnTouchAnimator());
		txtPassword.setOnEditorActionListener(onDoneClicked);
	}

	/**
	 * All clickable views share this listener; the case labels are the ids set in init.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {	

		public void onClick(View v) {

			switch (v.getId()) {
			case LOGIN_ID:
				loginSkipped = false;
				PapyrusConst.IS_LOGIN_SKIPPED = false;
				proceedToLogin();
				break;
			case SETTINGS_ID:
				startServerSettings();
				break;
			case FORGOT_PASSWORD_ID:			
				startBrowser("http://www.vendor.example/web/SSL/ForgotPassword.aspx");
				break;
			case TRY_IT_ID:
				onTryClicked();
				break;
			case SIGN_UP_ID:			
				startBrowser("http://www.vendor.example/");
				break;
			}

		}

	};

	private void startBrowser(String urlToLoad){
		if (Utils.checkNetworkStatus(mContext)==false) {
			Utils.showToast(mContext, mContext.getResources().getString(R.string.str_no_network_msg));
		} else{
			Bundle bundle=new Bundle();
			bundle.putString("browserUrl", urlToLoad);
			startActivityWithClassName(mContext, "net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser",bundle);
		}
	}

	/**
	 * Logs in with the built-in credential string and marks the session as skipped, so the skip
	 * flag is what saveLoginDetails persists.
	 */
	@SuppressLint("NewApi")
	private void onTryClicked() {
		if (Utils.checkNetworkStatus(mContext)==false) {
			Utils.showToast(mContext, mContext.getResources().getString(R.string.str_no_network_msg));
		} else{
			pdLoader.setTitle("");
			pdLoader.setMessage(mContext.getResources().getString(R.string.loader_downloading_message));
			pdLoader.show();
			// Kept so doInBackground can compare this user with the stored one and wipe data when
			// they differ.
			currentUserName = TextUtils.getUserNameOrPassWord(SKIP_USERNAME_PASSWORD, 0);
			loginSkipped = true;
			PapyrusConst.IS_LOGIN_SKIPPED = true;
			if(Utils.doExecuteOnExecutor())
				new AsyncLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,SKIP_USERNAME_PASSWORD);
			else
				new AsyncLogin().execute(SKIP_USERNAME_PASSWORD);
		}			
	}

	/**
	 * Returns true only when a login was started, so the keyboard's default Done handling runs in
	 * every other case.
	 */
	private final TextView.OnEditorActionListener onDoneClicked  = new TextView.OnEditorActionListener() 
	{
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean isDoneClicked = false;
			if(actionId == EditorInfo.IME_ACTION_DONE)
			{
				if (!Utils.checkNetworkStatus(mContext)) {
					
					Utils.showToast(mContext, mContext.getResources().getString(R.string.str_no_network_msg));					
				} else{					
					loginSkipped = false;	
					PapyrusConst.IS_LOGIN_SKIPPED = false;							
					proceedToLogin();  
					isDoneClicked = true;
				}
			}
			return isDoneClicked;
		}
	};
	private Animation shake = null;

	private Runnable rLogin = new Runnable() {
		@SuppressLint("NewApi")
		public void run() {
			if(Utils.doExecuteOnExecutor())
				new AsyncLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				new AsyncLogin().execute();
		}
	};

	/**
	 * Chooses the start state: refill the fields after a logout, go straight to the store for a
	 * remembered returning user, clear the fields when not remembered, and otherwise fill them
	 * from the in-memory credentials.
	 */
	private void configLogin() {		

		// Must run first because it loads oldUserData, which the next condition dereferences.
		boolean isFirstTime=isFirstTime();		
		isLoggedOut=mSharedPreferences.getBoolean("onLoggedOut",false);	
		loginSkipped = mSharedPreferences.getBoolean("loginSkipped",false);	
		isloginSkipped = mSharedPreferences.getBoolean("isLoginSkipped",false);	
		PapyrusConst.IS_LOGIN_SKIPPED = loginSkipped;
		// A logged-out user with stored data stays on the form with the old username filled in, so
		// switching accounts goes through the confirmation.
		if (isLoggedOut && !oldUserData.equals(""))
			setUserDetailsIfExists();
		else if(loginRemembered() && !isFirstTime){
			setUserDetailsIfExists();			
			if(!PapyrusConst.IS_BLACKBERRY)
				finish();
			closeDB();
			startPapyrusActivity();				
		}
		else if (!loginRemembered())
		{								
			txtUsername.setText("");
			txtPassword.setText("");
		}else
			setUserDetails();
	}


	/**
	 * Any error while probing the asset counts as "not a bookshelf app".
	 */
	private boolean isBookShelf(){
		boolean status 	= false;
		try{
			if(FileUtils.fileExistsInAsset(mContext, "BookShelf", "BookShelf.xml"))
				status = true;						
		}catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * A Book.zip reporting more than 1024 available bytes or, if no zip exists, a Book.xml marks a
	 * standalone app; a smaller zip returns false even when Book.xml is present.
	 */
	private boolean isStandaloneApp(){
		boolean status 	= false;
		InputStream is = null;
		try {
			if(FileUtils.fileExistsInAsset(mContext, "Books", "Book.zip")){
				is = getAssets().open("Books/Book.zip");
				if(is.available()>1024){
					Utils.Logd("size", "size : " +is.available());
					status = true;
				}else
					status = false;
			}else if(FileUtils.fileExistsInAsset(mContext, "Books", "Book.xml")){
				status = true;
			}
			
			if(is!=null)
				is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * The shake animation is loaded once and reused for both fields.
	 */
	private void shakeView(EditText viewToShake){
		if(shake==null){
			shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		}
		viewToShake.startAnimation(shake);
	}

	/**
	 * Both checks run before returning, so an empty password and a bad email are flagged together;
	 * a request starts only when both pass and the network is up.
	 */
	private void proceedToLogin() {		
		pdLoader.setTitle("");
		pdLoader.setMessage(mContext.getResources().getString(R.string.loader_loggingIn_message));		
		currentUserName = txtUsername.getText().toString().trim();
		String currentPassword= txtPassword.getText().toString().trim();
		String emailErrorMsg=Utils.loginValidation(currentUserName);
		boolean validCred = true;
		if (currentPassword.equals("")){
			shakeView(txtPassword);
			txtPassword.setError(mContext.getResources().getString(R.string.password_empty_message));
			validCred = false;
		}

		if(!emailErrorMsg.equals("")){
			txtUsername.setError(emailErrorMsg);
			shakeView(txtUsername);
			validCred = false;
		}

		if(validCred){			
			if (Utils.checkNetworkStatus(mContext)==true) {
				// After a logout, a different username needs confirmation because a successful
				// login will wipe the previous user's books and files.
				if (isLoggedOut &&  !getUserName(oldUserData).equals(currentUserName)){
					showAlert();
				} else {					
					loginSkipped = false;
					PapyrusConst.IS_LOGIN_SKIPPED = false;
					startLogin();								
				}
			}
			else	
				showToast(mContext.getResources().getString(R.string.str_no_network_msg));
		}

	}

	/**
	 * Sends the trimmed fields joined as "username:password", the form processLogin splits by
	 * index.
	 */
	@SuppressLint("NewApi")
	private void startLogin() {
		
		pdLoader.show(); 	
		
		if(Utils.doExecuteOnExecutor())			
			new AsyncLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,txtUsername.getText().toString().trim() + ":" + txtPassword.getText().toString().trim());
		else
			new AsyncLogin().execute(txtUsername.getText().toString().trim() + ":" + txtPassword.getText().toString().trim());
	}

	/**
	 * OK clears the stored user through MBlurbUtils and starts the login after a 50ms delay on the
	 * main thread; Cancel leaves the form as it is.
	 */
	private void showAlert() {
		AlertDialog.Builder alert_box=new AlertDialog.Builder(this);
		alert_box.setIcon(R.drawable.icon);
		alert_box.setTitle(mContext.getResources().getString(R.string.confirm_login_title));
		alert_box.setMessage(mContext.getResources().getString(R.string.confirm_login_message));
		alert_box.setPositiveButton(mContext.getResources().getString(R.string.alert_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Handler handler=new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						MBlurbUtils.updateUserSharedpref(mContext, "");
						startLogin();	
					}
				},50);

			}
		});
		alert_box.setNegativeButton(mContext.getResources().getString(R.string.alert_cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert_box.show();
	}

	/**
	 * Deletes the book rows and the app's external files directory; a delete error is only
	 * printed, and doInBackground recreates the base folder afterwards.
	 */
	private void clearUserData() {
		clearDB();
		try { 
			FileUtils.deleteFile(mContext.getExternalFilesDir(null));   
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	void clearDB() {
		executeDBManagement("delete from books");	
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	private void cancelDialog(){
		if(pdLoader.isShowing()){
			pdLoader.cancel();
		}
	}

	/**
	 * Only a 401 status counts as invalid; any other status, or an exception while reading it,
	 * returns true.
	 */
	private boolean isValidUser(HttpResponse resp) {
		try {
			if(resp.getStatusLine().getStatusCode() == 401)
				return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;

	}

	/**
	 * Only HTTP 200 counts as valid; getResponseCode may throw, and processLogin catches that as
	 * LOGIN_EMPTY.
	 */
	private boolean isValidUser(HttpURLConnection connection) throws IOException {
		boolean valid =  false;
		if(connection != null && connection.getResponseCode() == HttpURLConnection.HTTP_OK)					
			valid =  true;
		return valid;
	}   




	/**
	 * Runs processLogin off the UI thread and sends the result to success, network-error or
	 * failure handling on the UI thread.
	 */
	private class AsyncLogin extends AsyncTask<String, Void, Integer> {  

		@Override
		protected Integer doInBackground(String... params) {
			Integer login = processLogin(params[0]);			
			// The wipe happens in the background before onPostExecute, so the store opens with an
			// empty library for the new user.
			if (LOGIN_SUCCESS.equals(login) && isLoggedOut && !getUserName(oldUserData).equals(currentUserName)){
				clearUserData();				
				createBaseDirectory(mContext);//Creating new base folder for new user	
			}
			return login;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(result == LOGIN_SUCCESS){	
				onLoginSuccess();
			}else if(LOGIN_EMPTY.equals(result)){
				cancelDialog();
				PapyrusConst.USERNAMEPASSWORD = "";
				showToast(mContext.getResources().getString(R.string.str_no_network_msg));
			}else{

				onLoginFailed();
			}			
		}

	}

	/**
	 * Sets the global credentials, sends the lowercased username and the password each through
	 * TextUtils.getEncryptedData as "user:pass:encrypted", and maps the response to one of the
	 * LOGIN_ codes.
	 */
	private Integer processLogin(String userNamePass) {

		PapyrusConst.USERNAMEPASSWORD = userNamePass;
		Utils.Logd("WebserviceUrl "+PapyrusConst.WEBSERVICE_URL, "logd");
		String url= PapyrusConst.WEBSERVICE_URL + PapyrusConst.GETBOOKLIST_METHODNAME + DisplayUtils.getDeviceId(mContext);
		try {
			String userCredentials = TextUtils.getEncryptedData(TextUtils.getUserNameOrPassWord(PapyrusConst.USERNAMEPASSWORD, 0).toLowerCase())         
					+ ":" + TextUtils.getEncryptedData(TextUtils.getUserNameOrPassWord(PapyrusConst.USERNAMEPASSWORD, 1))+ ":encrypted";
			HttpURLConnection connection;
			connection = HTTPHandler.getHttpURLConnection(url, userCredentials);
			if(connection != null){
				if(isValidUser(connection)){
					PapyrusConst.USERNAMEPASSWORD = userNamePass;
					saveLoginDetails(getUserName(userNamePass) + ":");			
					hideSoftKeyboard();
					cancelDialog();
					return LOGIN_SUCCESS;
				}else{
					return LOGIN_FAILURE;
				}		
			}else{		
				
				cancelDialog();
				return LOGIN_EMPTY;	
			}								
		} catch (Exception e) {			
		}	
		// Reached only when an exception was caught; the dialog is then closed by onPostExecute.
		return LOGIN_EMPTY;
	}

	/**
	 * Result codes shared by processLogin and AsyncLogin; 2 is not used.
	 */
	private Integer LOGIN_SUCCESS = 0;
	private Integer LOGIN_FAILURE = 1;
	private Integer LOGIN_EMPTY = 3;




	private void onLoginFailed() {
		cancelDialog();
		// Clearing the global credentials stops setUserDetails from refilling rejected input.
		PapyrusConst.USERNAMEPASSWORD = "";
		Toast.makeText(getApplicationContext(), mContext.getResources().
				getString(R.string.invalid_email_or_password_msg), Toast.LENGTH_LONG).show();
	}

	private void onLoginSuccess() {
		
		startPapyrusActivity();
		if(!PapyrusConst.IS_BLACKBERRY)
			finish();
	}

	private void startPapyrusActivity() {
		startActivity(new Intent(this, BookStoreActivity.class));
	}


	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(txtUsername.getWindowToken(), 0); 
	}


	/**
	 * Refills the form from the in-memory credentials unless either skip flag is set; split with
	 * limit 2 keeps any colon inside the password.
	 */
	private void setUserDetails(){
		if (!loginSkipped && !isloginSkipped){
			if(!PapyrusConst.USERNAMEPASSWORD.equals("")){
				String [] data = PapyrusConst.USERNAMEPASSWORD.split(":", 2);
				if(data.length > 0){
					txtUsername.setText(data[0]);
					txtPassword.setText(data[1]);		
				}
			}
		}
	}

	/**
	 * Reloads the stored user and skip flags into memory, then fills the form only for a real,
	 * non-skipped user.
	 */
	private void setUserDetailsIfExists() {
		PapyrusConst.USERNAMEPASSWORD = mSharedPreferences.getString("usernamepassword","");
		loginSkipped = mSharedPreferences.getBoolean("loginSkipped",false);
		isloginSkipped = mSharedPreferences.getBoolean("isLoginSkipped",false);
		PapyrusConst.IS_LOGIN_SKIPPED = loginSkipped;
		if (!PapyrusConst.USERNAMEPASSWORD.equals("") && !loginSkipped){
			String [] data = PapyrusConst.USERNAMEPASSWORD.split(":", 2);
			if(data.length > 0){
				txtUsername.setText(data[0]);
				txtPassword.setText(data[1]);
			}		
		}           
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {			
		// The settings item is added only in debug builds; its id 0 is what onMenuItemSelected
		// handles.
		if(mResourse.getBoolean(R.bool.isDebugMode))
			menu.add(0, 0, 0, "Settings");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		switch(item.getItemId()){
		case 0:			
			startServerSettings();			
			break;
		}	
		return super.onMenuItemSelected(featureId, item);
	}

	private void startServerSettings() {
		startActivityForResult(new Intent(this, ServerSettings.class),0);

	}

	/**
	 * Also loads oldUserData as a side effect; an empty stored value means no user has logged in
	 * yet.
	 */
	private boolean isFirstTime() {
		oldUserData=mSharedPreferences.getString("usernamepassword","");
		return oldUserData.equals("")? true: false;
	}


	private String getUserName(String userNamePassWord) {
		return userNamePassWord.split(":")[0].toString();
	}


	private Boolean loginRemembered() {		
		return mSharedPreferences.getBoolean("remembered",true);
	}

	/**
	 * commit() writes synchronously, and the stored "onLoggedOut" flag is reset so the next launch
	 * is not treated as a logout.
	 */
	private void saveLoginDetails(String sUserData) {
		@SuppressWarnings("static-access")
		SharedPreferences mySharedPreferences=getSharedPreferences("SharedPreference",mContext.MODE_PRIVATE);
		SharedPreferences.Editor editor=mySharedPreferences.edit();
		editor.putString("usernamepassword",sUserData);
		editor.putBoolean("remembered",cbRememberMe.isChecked());
		editor.putBoolean("onLoggedOut",false);
		editor.putBoolean("loginSkipped",loginSkipped);
		editor.putBoolean("isLoginSkipped",isloginSkipped);
		editor.commit();		
	}
	
	/**
	 * Pads the content below the logo to the logo's bottom edge plus the rays margin plus 40
	 * (tablet) or 20; e.g. bottom 500, margin -300, phone gives 220. The flag limits this to one
	 * pass per configuration.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if(doSetLayoutPadding){
		    doSetLayoutPadding = false;
			Utils.Logd("onGlobalLayout", "onGlobalLayout");
			llBelowLogoContent.setPadding(0, ivPLogo.getBottom() +  currPadding + (PapyrusConst.IS_TABLET ? 40 : 20), 0, 0);
			}
		}
	};
	
	/**
	 * Starts true for the first layout; onConfigurationChanged sets it again so the padding is
	 * recomputed after rotation.
	 */
	private boolean doSetLayoutPadding = true;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(PapyrusConst.ALLOW_SCREEN_ROTATION){
			doSetLayoutPadding = true;
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
				setRaysContentMargin(RAYS_LANDSCAPE_PADD_BOTTOM);
			}else{
				setRaysContentMargin(RAYS_PORTRAIT_PADD_BOTTOM);
			}
		}
	}
	/**
	 * Closes the database, dismisses the loader and releases drawables held by the layout tree.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeDB();
		if(pdLoader != null)
			pdLoader.dismiss();
		BitmapUtils.unbindDrawables(llParent);				
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
