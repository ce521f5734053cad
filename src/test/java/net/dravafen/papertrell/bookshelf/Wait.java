package net.dravafen.papertrell.bookshelf;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;

/** Starts the store as the launcher does, and polls (running the main looper, its clock going on) for AsyncTasks on real threads. */
final class Wait {
	/** The store home as the launcher opens it, once its rows are shown; email is signed up first unless null. */
	static BookStoreActivity store(String email) throws Exception {
		PapyrusLogin login = Robolectric.buildActivity(PapyrusLogin.class).setup().get();
		BookStoreActivity store = open(Shadows.shadowOf(login).getNextStartedActivity());
		if (email == null)
			return store;
		MBlurbUtils.bookshelfregisterAndSetAccessToken(RuntimeEnvironment.getApplication(), email + ":secret:Reader",
				"Reader", PapyrusConst.DEVICE_UNITQUE_ID, "", "", false);
		return open(new Intent().putExtra("showSplashScreen", false));
	}

	private static BookStoreActivity open(Intent intent) throws Exception {
		BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class, intent).setup().get();
		ViewGroup shelf = (ViewGroup) store.findViewById(R.id.llBookShelf);
		until("store rows", () -> shelf.getChildCount() > 0);
		return store;
	}

	static void until(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}
}
