package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Sign out (slide menu): forgets the user (CustomBookShelfUtils.logoutUser) and opens the store
 * home again, on top of a cleared stack.
 */
public class LogoutActivity extends Activity {

	/** Set when the store must be built again (after a sign-out or a shelf switch). */
	public static boolean RESTART_ACTIVITY = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomBookShelfUtils.logoutUser(this);
		Intent intent = new Intent(this, BookStoreActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("showSplashScreen", false);
		startActivity(intent);
		finish();
	}
}
