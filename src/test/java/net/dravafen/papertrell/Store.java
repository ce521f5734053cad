package net.dravafen.papertrell;

import android.content.Intent;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;

/** The store home as a user reaches it through the launcher, once its rows are shown. */
public final class Store {

	/** Email is signed up first (through the app's own call, the store then opening again) unless null. */
	public static BookStoreActivity open(String email) {
		Robolectric.buildActivity(PapyrusLogin.class).setup();
		BookStoreActivity store = show(Wait.started());
		if (email == null)
			return store;
		MBlurbUtils.bookshelfregisterAndSetAccessToken(RuntimeEnvironment.getApplication(), email + ":secret:Reader",
				"Reader", PapyrusConst.DEVICE_UNITQUE_ID, "", "", false);
		return show(new Intent().putExtra("showSplashScreen", false));
	}

	public static BookStoreActivity show(Intent intent) {
		BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class, intent).setup().get();
		ViewGroup shelf = (ViewGroup) store.findViewById(R.id.llBookShelf);
		Wait.until(() -> shelf.getChildCount() > 0);
		return store;
	}
}
