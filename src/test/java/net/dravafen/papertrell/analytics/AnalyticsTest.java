package net.dravafen.papertrell.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.dravafen.papertrell.Store;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.bookshelf.BookView;
import net.dravafen.papertrell.utils.CustomWebClient;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Before
	public void clear() {
		FlurryAgent.loggedEvents.clear();
	}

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
		assertEquals("TitleDetail-Open {" + PapyrusConst.BOOK_SHELF_ID + "=" + cover.getTitleObject().getTitleName() + "}",
				FlurryAgent.loggedEvents.get(0));
	}

	@Test
	public void trackEventLinkLogsTheEventWithItsParametersAndTheBook() throws Exception {
		BookStoreActivity store = Store.open("reader@example.org");
		PapyrusConst.CURRENT_BOOK_ID = "81102";
		CustomWebClient.getInstance().processUrl(store, "papertrell://trackevent/QuizFinished?score=7", null);
		String event = FlurryAgent.loggedEvents.get(FlurryAgent.loggedEvents.size() - 1);
		assertTrue(event, event.startsWith("QuizFinished {") && event.contains("score=7") && event.contains("BookId=81102"));
	}
}
