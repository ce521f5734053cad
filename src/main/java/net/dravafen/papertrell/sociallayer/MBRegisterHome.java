/*
 * Activity that lays out the sign-in buttons in code and sends each one to its route. Email
 * sign-in or sign-up opens the bookshelf sign-in page or MBRegister. Facebook goes through
 * LoginButton and then a profile request, and Twitter through TwitterApp's authorize dialog. Skip
 * registers a device user under the current display name. Every route ends in doAction, which
 * starts the pending action in the background and finishes the screen. Facebook and Twitter
 * callbacks switch to the main thread before touching the UI.
 */
package net.dravafen.papertrell.sociallayer;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.facebook.android.AsyncFacebookRunner;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.bookshelf.CustomBookShelfUtils;
import net.dravafen.papertrell.fbshare.FaceBookExt;
import net.dravafen.papertrell.fbshare.FacebookListener;
import net.dravafen.papertrell.fbshare.IDRequestListener;
import net.dravafen.papertrell.fbshare.LoginButton;
import net.dravafen.papertrell.twitter.TwitterApp;
import net.dravafen.papertrell.twitter.TwitterDialogListener;
import net.dravafen.papertrell.twitter.TwitterListener;
import net.dravafen.papertrell.utils.Utils;

/**
 * Sign-in choices: with email (sign in or sign up on the register screen), Facebook, Twitter,
 * and outside the bookshelf app, skip (a device user). Once signed in it runs the action that
 * sent the user here (extra "doAction": 0 like, 1 love, 2 comment "commentStringExtra" on
 * "instnaceId") and closes with RESULT_OK.
 */
public class MBRegisterHome extends MBBaseRegister implements LoginButton.FBLoginListener, TwitterListener,
		FacebookListener, DoActionListener {

	/**
	 * Button ids for the click switch; the Facebook button gets 0 and is matched by reference
	 * instead.
	 */
	private static final int SIGN_IN = 1, SIGN_UP = 2, TWITTER = 3, SKIP = 4;
	private FaceBookExt mFaceBook;
	private TwitterApp mTwitter;
	private LoginButton btnFacebook;
	private boolean isBookShelf;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getClass() keeps the runtime name, so LoginLandingPage records its own class rather than
		// this one.
		Utils.saveDetails(getApplicationContext(), "lastActivityName", getClass().getName());
		Resources res = getResources();
		// Decides whether Skip is shown and which email route openRegister takes.
		isBookShelf = res.getString(R.string.curr_app_type).equals(res.getString(R.string.app_type_book_shelf));
		mFaceBook = new FaceBookExt(res.getString(R.string.facebook_api_key));
		mTwitter = new TwitterApp(this, res.getString(R.string.twitter_api_key), res.getString(R.string.twitter_api_key_secret));
		mTwitter.setListener(new TwitterDialogListener(mTwitter, this));

		LinearLayout llMain = new LinearLayout(this);
		llMain.setOrientation(LinearLayout.VERTICAL);
		llMain.setGravity(Gravity.CENTER);
		addButton(llMain, new Button(this), SIGN_IN, "Sign in with email");
		addButton(llMain, new Button(this), SIGN_UP, "Sign up");
		btnFacebook = new LoginButton(this);
		btnFacebook.init(this, mFaceBook, MBConst.FB_PERMS, this, false);
		addButton(llMain, btnFacebook, 0, "Sign in with Facebook");
		addButton(llMain, new Button(this), TWITTER, "Sign in with Twitter");
		// the skip extra is put under the key "" (MBComponent.startSignInScreen)
		if (!isBookShelf && !getIntent().getBooleanExtra("", false)) {
			addButton(llMain, new Button(this), SKIP, "Skip");
		}
		setContentView(llMain);
	}

	private void addButton(LinearLayout llMain, Button button, int id, String text) {
		button.setId(id);
		button.setText(text);
		button.setOnClickListener(onClickListener);
		llMain.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Checked first, because the Facebook button's id 0 has no case in the switch.
			if (v == btnFacebook) {
				btnFacebook.onBtnClick();
				return;
			}
			switch (v.getId()) {
			case SIGN_IN:
			case SIGN_UP:
				// Sign-in and sign-up share one route; only the flag differs.
				openRegister(v.getId() == SIGN_UP);
				break;
			case TWITTER:
				mTwitter.authorize();
				break;
			case SKIP:
				registerUser(getCurrentUserName());
				break;
			}
		}
	};

	private void openRegister(boolean signUp) {
		if (isBookShelf) {
			// On the bookshelf the caller's BundleExtra goes along, so the screen to open after
			// sign-in is still known there.
			CustomBookShelfUtils.showSignInPage(this, signUp, "", -1, getIntent().getBundleExtra("BundleExtra"));
		} else {
			Bundle extras = new Bundle();
			// The other register screen gets its options in a "bundleExtras" bundle, with an empty
			// prefilled user name.
			extras.putBoolean("showScreen", signUp);
			extras.putString("signInUserName", "");
			startActivity(new Intent(this, MBRegister.class).putExtra("bundleExtras", extras));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// back from the register screen after signing in there
		if (MBlurbUtils.isLoggedInWithEmail(this)) {
			// This also runs on the first resume, so a user already signed in with email goes
			// straight to the pending action, and the screen closes.
			doAction();
		}
	}

	@Override
	public String getAppID() {
		// A standalone app reports its book id as the app id; otherwise the bookshelf id is used.
		return PapyrusConst.IS_STANDALONE_APP ? PapyrusConst.CURRENT_BOOK_ID : PapyrusConst.BOOK_SHELF_ID;
	}

	@Override
	public String getCurrentUserName() {
		return MBConst.MB_DISPLAY_NAME;
	}

	@Override
	public FaceBookExt getFaceBook() {
		return mFaceBook;
	}

	@Override
	public TwitterApp getTwitter() {
		return mTwitter;
	}

	@Override
	public void doAction() {
		// -1 when the caller sent no action; nothing then runs, but the screen still closes with
		// RESULT_OK.
		int action = getIntent().getIntExtra("doAction", -1);
		String comment = getIntent().getStringExtra("commentStringExtra");
		// Like (0) and love (1) need only the instance. A comment (2) runs only when its text came
		// along, so doAction 2 without commentStringExtra closes without posting.
		if (action == 0 || action == 1 || (action == 2 && comment != null)) {
			// The parent id goes to the constructor, so a reply keeps its parent. The comment text
			// and context name go in as execute arguments.
			new DoActionAsynch(getApplicationContext(), getIntent().getStringExtra("instnaceId"), action, this,
					getIntent().getStringExtra("contextName"), true, getIntent().getStringExtra("instanceParentId"),
					null).execute(comment, getIntent().getStringExtra("contextName"));
		}
		// Set whether or not an action was started.
		setResult(RESULT_OK);
		finish();
	}

	/** After a Facebook or Twitter sign-in: opens the screen the sign-in was asked for, if any. */
	@Override
	public void finishActivity() {
		Bundle extras = getIntent().getBundleExtra("BundleExtra");
		// Only a bundle naming startActivityOnSuccess opens another screen; FROM_LOGIN marks that
		// it was reached through sign-in.
		if (extras != null && extras.containsKey("startActivityOnSuccess")) {
			extras.putBoolean("FROM_LOGIN", true);
			PapyrusBaseLibraryActivity.startActivityWithClassName(this, extras.getString("startActivityOnSuccess"), extras);
		}
		doAction();
	}

	@Override
	public void onLoginSuccess(FaceBookExt fb) {
		// The "me" profile request runs asynchronously, with this activity passed as the listener
		// for its outcome.
		new AsyncFacebookRunner(fb).request("me", new IDRequestListener(this, this));
	}

	@Override
	public void onFBLoginFailed(String error) {
		Utils.showToast(this, error);
	}

	@Override
	public void onFBLoginBtnClicked() {
	}

	@Override
	public void onFBIDRequestComplete() {
		runOnUiThread(new Runnable() {
			public void run() {
				// 2 marks Facebook and 3 Twitter as the network passed to
				// onSocialNetWorkAuthComplete.
				onSocialNetWorkAuthComplete(2);
			}
		});
	}

	@Override
	public void onFBIDRequestError() {
		// Reuses the Twitter error path, so the message is shown as a toast on the main thread.
		onTwDialogError("Facebook sign-in failed");
	}

	@Override
	public void onTwDialogComplete(String value) {
		runOnUiThread(new Runnable() {
			public void run() {
				onSocialNetWorkAuthComplete(3);
			}
		});
	}

	@Override
	public void onTwDialogError(final String value) {
		runOnUiThread(new Runnable() {
			public void run() {
				Utils.showToast(MBRegisterHome.this, value);
			}
		});
	}

	@Override
	public void onLikePostExecute() {
		// The pending action's completion only reloads the page's web view, since this screen has
		// already finished.
		MBComponent.reloadWebView();
	}

	@Override
	public void onLovePostExecute() {
		MBComponent.reloadWebView();
	}

	@Override
	public void onCommentPosted(Boolean status) {
		MBComponent.reloadWebView();
	}
}
