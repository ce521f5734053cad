/*
 * Base Activity for sign-in screens that either registers the device user or signs in through
 * Twitter or Facebook, then hands control to the subclass. After a social login,
 * onSocialNetWorkAuthComplete starts two background tasks: one saves the profile image and the
 * other, ExecuteSocialNetworkSignIn, signs the user in. If the sign-in succeeds, the login type is
 * stored and finishActivity is called; otherwise the user is asked for an email, offered a sign-in
 * to an existing account, or shown a toast. registerUser runs device registration in the
 * background and then calls doAction. The dialogs use mContext and pdDialog, so onCreate must run
 * before any of these methods.
 */
package net.dravafen.papertrell.sociallayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.fbshare.FaceBookExt;
import net.dravafen.papertrell.fbshare.SessionStore;
import net.dravafen.papertrell.twitter.TwitterApp;
import net.dravafen.papertrell.twitter.TwitterSession;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

public abstract class MBBaseRegister extends Activity {
	
	/**
	 * Created in onCreate and reused for every wait message; the user cannot cancel it.
	 */
	protected ProgressDialog pdDialog;
	private Context mContext;
	
	public String classToStartAfterSuccess = null;
	
	private AlertDialog.Builder alert_box = null;
	private static final int ALERT_REGISTER_USER = 1;
	private static final int ALERT_SIGN_IN_USER = 2;
	
	public MBBaseRegister() {
		super();
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		mContext = this;
		pdDialog = new ProgressDialog(mContext);
		pdDialog.setCancelable(false);
	}
	
	/**
	 * Exceptions from show are printed and swallowed, so the caller continues without a visible
	 * dialog.
	 */
	protected void showDialog(String msg, String title) {

		try {
			pdDialog.setTitle(title);
			pdDialog.setMessage(msg);
			pdDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void hideDialog() {

		// Posted through runOnUiThread so that worker threads can call it; on the UI thread it
		// runs at once.
		runOnUiThread(new Runnable() {

			public void run() {

				pdDialog.hide();
			}
		});
	}
	
	
	/**
	 * Yes either registers the current user (ALERT_REGISTER_USER) or opens the register screen in
	 * sign-in mode with emailToFill filled in (ALERT_SIGN_IN_USER); No discards the social session
	 * named by loginType.
	 */
	public void showAlert(final int alertType, String msg, final String emailToFill, 
			final int loginType) {
		
		// The builder is created on the first call and reused; the title, buttons and message are
		// set again on each call.
		if(alert_box == null){
			alert_box = new AlertDialog.Builder(mContext);
			alert_box.setCancelable(false);
		}
		
		alert_box.setTitle(mContext.getResources().getString(R.string.str_alert_confirm_title));
		alert_box.setPositiveButton(mContext.getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				if (alertType == ALERT_REGISTER_USER) {
					
					registerUser(getCurrentUserName());
				} else if (alertType == ALERT_SIGN_IN_USER) {
					
					showRegisterPage(false, loginType, emailToFill);
				}
			}
		});
		
		alert_box.setNegativeButton(mContext.getResources().getString(R.string.str_no), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
					
				dialog.dismiss();
				
				// 2 = Facebook, 3 = Twitter
				if (loginType == 2) {
					
					try {
						
						getFaceBook().logout(mContext);
					} catch (Exception e) {

						e.printStackTrace();
					}
				} else if (loginType == 3) {
					
					getTwitter().resetAccessToken();
					MBlurbUtils.clearTwitterValues(mContext);
				}
			}
		});
		
		alert_box.setMessage(msg);
		alert_box.show();
	}
	
	private void showRegisterPage(boolean showSignUpScreen, int signUpType, String emailToFill) {
		
		Intent registerIntent;
		String appType = mContext.getResources().getString(R.string.curr_app_type);
		// The app type resource picks the screen: BookShelfRegister for the book shelf type,
		// MBRegister otherwise.
		if (appType.equals(mContext.getResources().getString(R.string.app_type_book_shelf))) {
			registerIntent = new Intent(mContext, BookShelfRegister.class);
		} else {
			registerIntent = new Intent(mContext, MBRegister.class);
		}
		
		Bundle extras = new Bundle();
		extras.putBoolean("showScreen", showSignUpScreen);
		
		// loginType is sent only for the sign-up screen. showAlert calls this with false, so only
		// showScreen and signInUserName go in the bundle under bundleExtras.
		if (showSignUpScreen) {
			extras.putInt("loginType", signUpType);	
		}
		extras.putString("signInUserName", emailToFill);
		
		registerIntent.putExtra("bundleExtras", extras);
		startActivity(registerIntent);
	}
	
	@SuppressLint("NewApi")
	public void onSocialNetWorkAuthComplete(int args) {
		// Any value other than 3 or 2 starts nothing. The image store and the sign-in are separate
		// tasks, and the sign-in does not wait for the image.
		if(args == 3) {

			AsyncTaskExecutor.executeConcurrently(new StoreProfileImageAsynch("profileTwitter.jpg", MBConst.T_USER_ID, 
					3), new Void[0]);
			ExecuteSocialNetworkSignIn t = new ExecuteSocialNetworkSignIn(
					MBConst.T_USER_ID, MBConst.T_USER_NAME, "twitter",
					MBConst.ACCESS_TOKEN, DisplayUtils.getDeviceUniqueId(mContext), getAppID(),
					3, "");
			
			// Utils.doExecuteOnExecutor decides between the shared thread pool and plain execute.
			if (Utils.doExecuteOnExecutor()) 
				t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				t.execute();
		} else if (args == 2) {

			AsyncTaskExecutor.executeConcurrently(new StoreProfileImageAsynch("profileFacebook.jpg", MBConst.FB_USER_ID, 
							2), new Void[0]);
			
			// A null Facebook email, or one equal to "-1", is sent as an empty string.
			String emailId = (MBConst.FB_EMAIL_ID != null
					&& !MBConst.FB_EMAIL_ID.equals("-1")) ? MBConst.FB_EMAIL_ID : "";
			ExecuteSocialNetworkSignIn t = new ExecuteSocialNetworkSignIn(
					MBConst.FB_USER_ID, MBConst.FB_USER_NAME, "facebook",
					MBConst.ACCESS_TOKEN, DisplayUtils.getDeviceUniqueId(mContext), getAppID(),
					2, emailId);
			
			if (Utils.doExecuteOnExecutor()) 
				t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				t.execute();
		}
	}
	
	private class StoreProfileImageAsynch extends AsyncTask<Void, Void, Void> {
		
		private String profileImageName;
		private String userId;
		private int loginType;
		
		public StoreProfileImageAsynch(String profileName, String userId, int loginType) {
			
			this.profileImageName = profileName;
			this.userId = userId;
			this.loginType  = loginType;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			MBlurbUtils.getAndStoreProfileImage(profileImageName, userId, loginType, mContext);
			return null;
		}
		
	}
	
	@SuppressLint("NewApi")
	public void registerUser( String displayName) {

		showDialog(mContext.getResources().getString(R.string.str_please_wait), "");
		// executeOnExecutor exists from API level 11; older versions use execute.
		if (Build.VERSION.SDK_INT >= 11)
			new RegisterUserAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, displayName);
		else
			new RegisterUserAsynch().execute(displayName);
	}
	
	public abstract String getAppID();
	
	public abstract String getCurrentUserName();
	
	public abstract FaceBookExt getFaceBook();
	
	public abstract TwitterApp getTwitter();
	
	public abstract void doAction();
	
	public abstract void finishActivity();
	
	private class RegisterUserAsynch extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {

			try {
				
				// The first argument joins the device id, the literal :'': and the name; device id
				// D1 and name Ann give D1:'':Ann.
				MBlurbUtils.registerAndSetAccessToken(
						mContext,
						PapyrusConst.DEVICE_UNITQUE_ID + ":''" + ":"
								+ params[0], params[0],
								PapyrusConst.DEVICE_UNITQUE_ID, "", "");
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			// Runs on the UI thread after the background call, even if that call threw, because
			// the exception is caught there.
			doAction();
		}
	}
	
	protected class ExecuteSocialNetworkSignIn extends 
		AsyncTask<String, Void, String[]> {

	       private String userID;
	       private String displayName;
	       private String socialNetworkType;
	       private String deviceId;
	       private String appId;
	       private String emailID;
	       private int loginType = -1;
	       private boolean isprevioususer;
	       
		public ExecuteSocialNetworkSignIn(String userID, String displayName, 
				String socialNetworkType, String accesstoken, String deviceId, String appId,
				int loginType, String emailId) {
		
			this.userID = userID;
			this.displayName = displayName;
			this.socialNetworkType = socialNetworkType;
			this.emailID = emailId;
			this.loginType = loginType;
			this.deviceId = deviceId;
			this.appId = appId;
		}
		
		@Override
		protected String[] doInBackground(String... params) {

			// Stays null if the login call throws, and onPostExecute then only hides the progress
			// dialog.
			String[] result = null;
			try {

				result = MBlurbUtils.loginUsingSocialNetwork(mContext, userID,
						displayName, socialNetworkType, deviceId, appId, emailID);
			} catch (Exception e) {
				e.printStackTrace();
			}
			 
			return result;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			
			super.onPostExecute(result);
			hideDialog();
			
			if (result != null) {
				
				// result[0] is parsed as a boolean; result[1] is the message and result[2] the
				// status, and both are read only on failure.
				boolean isSuccess = Boolean.parseBoolean(result[0]);
				// isprevioususer is true in a standalone app or when the stored
				// Previous_user_details equals MB_USERNAME_PASSWORD; otherwise it keeps its
				// default of false.
				if(PapyrusConst.IS_STANDALONE_APP)
					isprevioususer=true;
				else	
				if((MBConst.MB_USERNAME_PASSWORD.equals(Utils.getDetails(mContext, "Previous_user_details", ""))))
					isprevioususer=true;
				if (isSuccess) {
					// The previous user's data is cleared only after a successful sign-in by
					// someone who is not that previous user.
					if(!isprevioususer)
		    		{
		    			Utils.clearPrevUserData(BookShelfTheme.arrShelfBundleApps,MBComponent.baseLibraryActivity);    
		    		}
	    		MBlurbUtils.storeLoginType(mContext, loginType);
					finishActivity();
				} else {
					String msg = result[1];
					String message_status = result[2];
					String titlemsg=getResources().getString(R.string.bs_login_landing_set_email_title);
					// A status of setemailaddress, in any letter case, asks for an email.
					// Otherwise a non-empty message brings up the sign-in alert, and an empty or
					// null message falls back to a toast.
					if(message_status.equalsIgnoreCase("setemailaddress"))
						showEnterEmailAlert(titlemsg,msg,loginType);
					else
					if (msg != null && !msg.equals("")) {
						showAlert(ALERT_SIGN_IN_USER,
								msg, emailID,
								loginType);
					} else {
						
						Utils.showToast(mContext, 
								mContext.getResources().getString(R.string.str_unable_to_sign_in));
					}
				} 
			} 
		}
	}
	
	
	/**
	 * Asks for an email; once the email passes Utils.loginValidation, it is stored for the
	 * matching network and the sign-in is repeated with it. Cancelling discards that network's
	 * session.
	 */
	private void showEnterEmailAlert(String title, String msg, int loginType) {
		EditDialog editDialog = new EditDialog(mContext, title, msg, mContext
				.getResources().getString(R.string.str_email_Id),
				new EditDialog.EditDialogListener() {

					@SuppressLint("NewApi")
					@Override
					public boolean onBtnDoneClick(String textEntered) {

						String resultTxt = "";
						String app_id = "";

						// Unlike onSocialNetWorkAuthComplete, which uses getAppID, this path picks
						// the app id from the standalone flag: the current book id or the book
						// shelf id.
						if (PapyrusConst.IS_STANDALONE_APP) {
							app_id = PapyrusConst.CURRENT_BOOK_ID;
						} else {
							app_id = PapyrusConst.BOOK_SHELF_ID;
						}
						
						// loginValidation returns an empty string for a valid entry, or else the
						// message that is shown as a toast.
						resultTxt = Utils.loginValidation(textEntered);
						boolean isValid = false;
						AsyncTask<String, Void, String[]> t = null;
						if (resultTxt.equals("")) {

							if (loginType == 3) {

								MBConst.T_EMAIL_ID = textEntered;
								TwitterSession twitterSession = new TwitterSession(
										mContext);
								twitterSession.storeEmailID(textEntered);
								t = new ExecuteSocialNetworkSignIn(
										MBConst.T_USER_ID,
										MBConst.T_USER_NAME, "twitter",
										MBConst.ACCESS_TOKEN, DisplayUtils
												.getDeviceUniqueId(mContext),
										app_id,
										3, textEntered);

							} else if (loginType == 2) {

								MBConst.FB_EMAIL_ID = textEntered;
								SessionStore.saveData(mContext, "fb_email_id",
										MBConst.FB_EMAIL_ID);
								t = new ExecuteSocialNetworkSignIn(
										MBConst.FB_USER_ID,
										MBConst.FB_USER_NAME,
										"facebook",
										MBConst.ACCESS_TOKEN,
										DisplayUtils
												.getDeviceUniqueId(mContext),
										app_id,
										2, textEntered);
							}

							// A new sign-in task is created each time because an AsyncTask can run
							// only once.
							showDialog(getResources().getString(
									R.string.str_loader_loading_msg), "");
							if (Utils.doExecuteOnExecutor()) 
								t.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR);
							else
								t.execute();
							isValid = true;
						} else {

							Utils.showToast(mContext, resultTxt);
						}

						// True only when validation passed and a new sign-in was started; the
						// value goes back to EditDialog.
						return isValid;
					}

					@Override
					public void onBtnCancelClick(String textEntered) {

						if (loginType == 3) {

							getTwitter().resetAccessToken();
							MBlurbUtils.clearTwitterValues(mContext);
						} else if (loginType == 2) {

							MBlurbUtils.clearFaceBookValues(mContext);
							SessionStore.clear(mContext);
						}
					}
				});
		editDialog.show();
	}
	
	/**
	 * Plain holder that pairs a user id with a display name.
	 */
	protected class UserListData {
		
		public String userID;
		public String displayName;
		
		public UserListData(String userID, String displayName) {
			this.userID = userID;
			this.displayName = displayName;
		}
	}
}
