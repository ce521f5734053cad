/*
 * Checks the analytics the app sends: an event when a title is opened from the store, an event
 * from a trackevent link with its query parameters and the current book id, and a hit from the
 * usage-data toggle on the social settings screen. Each test signs up an email through Store.open,
 * then reads FlurryAgent.loggedEvents or the hits the Google tracker keeps in sentHits.
 */
package net.dravafen.papertrell.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.dravafen.papertrell.Store;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.bookshelf.BookView;
import net.dravafen.papertrell.sociallayer.BookShelfSocialNetworkSettings;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * loggedEvents is static and outlives a test, so it is emptied before each one; the title test
	 * reads entry 0 and would otherwise see an earlier test's event.
	 */
	@Before
	public void clear() {
		FlurryAgent.loggedEvents.clear();
	}

	/**
	 * Returns the first BookView, depth first, that has a title object; covers without one are
	 * passed over, so the wait below holds only once a cover is bound to a title.
	 */
	private static BookView firstCover(View v) {
		if (v instanceof BookView && ((BookView) v).getTitleObject() != null)
			return (BookView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			BookView found = firstCover(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void openingATitleFromTheStoreLogsItsEvent() throws Exception {
		BookStoreActivity store = Store.open("reader@example.org");
		Wait.until(() -> firstCover(store.getWindow().getDecorView()) != null);
		BookView cover = firstCover(store.getWindow().getDecorView());
		cover.getAppClickListener().onClick(cover);
		Wait.until(() -> !FlurryAgent.loggedEvents.isEmpty());
		// The expected text is the event name followed by its parameter map, keyed by the shelf id
		// with the title's name as value.
		assertEquals("TitleDetail-Open {" + PapyrusConst.BOOK_SHELF_ID + "=" + cover.getTitleObject().getTitleName() + "}",
				FlurryAgent.loggedEvents.get(0));
	}

	@Test
	public void trackEventLinkLogsTheEventWithItsParametersAndTheBook() throws Exception {
		BookStoreActivity store = Store.open("reader@example.org");
		PapyrusConst.CURRENT_BOOK_ID = "81102";
		CustomWebClient.getInstance().processUrl(store, "papertrell://trackevent/QuizFinished?score=7", null);
		// The event is read right after processUrl with no wait, so the test needs it logged
		// before processUrl returns.
		String event = FlurryAgent.loggedEvents.get(FlurryAgent.loggedEvents.size() - 1);
		assertTrue(event, event.startsWith("QuizFinished {") && event.contains("score=7") && event.contains("BookId=81102"));
	}

	@Test
	public void shareUsageDataToggleSendsItsGoogleAnalyticsHit() {
		BookStoreActivity store = Store.open("reader@example.org");
		BookShelfSocialNetworkSettings settings = Robolectric.buildActivity(BookShelfSocialNetworkSettings.class,
				new Intent(store, BookShelfSocialNetworkSettings.class)).setup().get();
		assertEquals(View.INVISIBLE, settings.findViewById(7).getVisibility()); // Server: shown only after its key sequence
		settings.findViewById(R.id.toggleAnalytics).performClick();
		List<Map<String, String>> hits = PapyrusConst.GOOGLE_TRACKER.sentHits;
		assertEquals("ENABLED_GOOGLE USER TRACKING", hits.get(hits.size() - 1).get("action"));
		assertEquals(MBConst.ACCESS_TOKEN, hits.get(hits.size() - 1).get("dimension1"));
		assertTrue(Utils.getGoogleTrackingStatus(settings));
	}
}
