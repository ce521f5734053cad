/*
 * Checks the app's start-up under Robolectric against the rule's local server. One test checks
 * that the application object is the manifest's class. The other follows the launcher's chain of
 * started activities until one starts nothing further, then collects the visible texts of that
 * last screen, prints them and expects the store home with its rows.
 */
package net.dravafen.papertrell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapertrellApp;

/**
 * The start (PapertrellApp, then PapyrusLogin), and the README's start command
 * (mvn -q test -Dtest=StartTest#launcherOpensTheStoreHome): starts the stub server, launches the manifest's launcher
 * activity, follows the activities it starts and prints the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void applicationIsTheManifestsPapertrellApp() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(PapertrellApp.class, app.getClass());
	}

	@Test
	public void launcherOpensTheStoreHome() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Map<String, Activity> opened = new HashMap<String, Activity>();
		Activity screen = null;
		while (next != null) {
			String name = next.getComponent().getClassName();
			// With FLAG_ACTIVITY_REORDER_TO_FRONT the instance already built for that class is
			// brought back. Without the flag a new activity is always built, and it replaces that
			// class's entry in the map.
			screen = (next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 ? opened.get(name) : null;
			if (screen == null) {
				screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup().get();
				opened.put(name, screen);
			}
			// Background tasks may start the next activity only once they finish, so the looper is
			// settled before the next started intent is read.
			Wait.settle();
			next = Shadows.shadowOf(screen).getNextStartedActivity();
		}
		List<String> texts = new ArrayList<String>();
		visibleTexts(screen.getWindow().getDecorView(), texts);
		System.out.println("Screen: " + screen.getClass().getName());
		for (String t : texts) {
			System.out.println("  " + t);
		}
		assertEquals(BookStoreActivity.class, screen.getClass());
		assertTrue(texts.toString(), texts.contains("The Lighthouse Keeper") && texts.contains("Featured titles"));
	}

	/**
	 * Depth-first walk that appends the text of each non-empty TextView; a view that is not
	 * VISIBLE is skipped together with all of its children.
	 */
	static void visibleTexts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				visibleTexts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
