package net.dravafen.papertrell.sociallayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;

/** The app started as a user starts it (launcher, then the store), and the screens it opens next. */
final class Shelf {

	/** The store home once its rows are shown. */
	static BookStoreActivity openStore() {
		Robolectric.buildActivity(PapyrusLogin.class).setup();
		BookStoreActivity store = open(BookStoreActivity.class);
		waitFor(() -> ((ViewGroup) store.findViewById(R.id.llBookShelf)).getChildCount() > 0);
		return store;
	}

	/** Builds the last screen of this class that the app started (skipping the others). */
	static <T extends Activity> T open(Class<T> cls) {
		Intent intent = started(cls);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The last intent for a screen of this class that the app has started (waiting for one). */
	static Intent started(Class<?> cls) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				found[0] = i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()) ? i : found[0];
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Runs the main looper until the condition holds (AsyncTasks work on real threads). */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
