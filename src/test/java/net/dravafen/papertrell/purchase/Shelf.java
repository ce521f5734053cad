package net.dravafen.papertrell.purchase;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelf.BookDetailActivity;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.bookshelf.BookView;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;

/** The way a signed-in reader reaches the store screens: launcher, store home, then a screen. */
public class Shelf {

	/** Starts the launcher and the store home it opens, with a new reader signed up through the app's own call. */
	public static BookStoreActivity signedInStore() throws Exception {
		PapyrusLogin login = Robolectric.buildActivity(PapyrusLogin.class).setup().get();
		Intent toStore = Shadows.shadowOf(login).getNextStartedActivity();
		BookStoreActivity.mapTitles = null;
		BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class, toStore).setup().get();
		MBlurbUtils.bookshelfregisterAndSetAccessToken(store, "reader" + System.nanoTime() + "@example.org:secret:Reader",
				"Reader", PapyrusConst.DEVICE_UNITQUE_ID, "", "", false);
		waitFor(() -> BookStoreActivity.mapTitles != null);
		return store;
	}

	/** The title page as a papertrell://navigatetoshelf/titledescription/<id> link opens it. */
	public static BookDetailActivity titlePage(String titleId) throws Exception {
		signedInStore();
		Bundle extras = new Bundle();
		extras.putString(PapyrusConst.NAVIGATION_TYPE, "");
		extras.putString("bookToDisplay", titleId);
		extras.putString("titledescription", "titledescription");
		extras.putString("REDIRECTURL", "");
		extras.putBoolean("CLEAR_ABOVE_ACTIVTY", true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class).putExtra("BundleExtra", extras);
		// Not made visible: laying the detail screen out never settles under Robolectric.
		final BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, intent).create().start()
				.postCreate(null).resume().get();
		final BookView cover = (BookView) detail.findViewById(R.id.ivbookiconview);
		waitFor(() -> cover.getAppClickListener() != null);
		return detail;
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
