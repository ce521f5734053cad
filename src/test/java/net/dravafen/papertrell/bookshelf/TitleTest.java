/*
 * Tests of the title detail page. cover searches the store's view tree for a title's BookView, and
 * detail taps that cover and builds BookDetailActivity from the intent the tap started. detail
 * then waits until the server's data is shown. The tests check the shown fields and button
 * visibility, then carry a free title from the download button through DownloadService and
 * unzipping to the reader.
 */
package net.dravafen.papertrell.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import net.dravafen.papertrell.Store;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.util.DownloadService;

@RunWith(RobolectricTestRunner.class)
public class TitleTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Depth-first search: returns the first BookView whose title id matches, or null when the
	 * subtree has none.
	 */
	static BookView cover(View v, String titleId) {
		if (v instanceof BookView && ((BookView) v).getTitleObject().getTitleID().equals(titleId))
			return (BookView) v;
		// The instanceof check runs on every pass, so a view that is not a group is not searched
		// further.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			BookView b = cover(((ViewGroup) v).getChildAt(i), titleId);
			if (b != null)
				return b;
		}
		return null;
	}

	/** Taps a title's cover on the store home and opens the detail page it asks for, once the server's data is shown. */
	static BookDetailActivity detail(BookStoreActivity store, String titleId) throws Exception {
		// Drains earlier starts so that Wait.started returns the intent of this tap.
		while (Shadows.shadowOf(store).getNextStartedActivity() != null)
			;
		cover(store.findViewById(R.id.llBookShelf), titleId).ivbookicon.performClick();
		// Robolectric builds the activity from that intent and runs it through setup (create,
		// start, resume).
		BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, Wait.started()).setup().get();
		TextView name = (TextView) detail.findViewById(R.id.tvbooktitledetail);
		// The title view stays empty until the server's data arrives.
		Wait.until(() -> name.getText().length() > 0);
		Wait.settle();
		return detail;
	}

	// BookDetailActivity gives its buttons these ids (its BTN_ constants)
	static final int DOWNLOAD = 3, OPEN = 5, REMOVE = 8, SAMPLE_DOWNLOAD = 9;

	@Test
	public void detailPageShowsTheServersDataOfTheTappedTitle() throws Exception {
		BookStoreActivity store = Store.open(null);
		BookDetailActivity detail = detail(store, "81102");
		assertEquals("A Field Guide to Signals", ((TextView) detail.findViewById(R.id.tvbooktitledetail)).getText().toString());
		// Title 81102 shows the sample download button.
		assertEquals(View.VISIBLE, detail.findViewById(SAMPLE_DOWNLOAD).getVisibility());
		assertEquals(View.GONE, detail(store, "81101").findViewById(SAMPLE_DOWNLOAD).getVisibility()); // a title without a sample
	}

	@Test
	public void freeTitleDownloadsUnzipsAndOpensInTheReader() throws Exception {
		BookDetailActivity detail = detail(Store.open("reader@example.com"), "81101");
		// The download runs in a service. Robolectric only records a service start, so the test
		// waits for the intent and then runs the service itself.
		detail.findViewById(DOWNLOAD).performClick();
		Wait.until(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Intent download = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Flags 0 and start id 1.
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
		// The title unzips into a folder named by its id under PAPYRUS_BASE_DIRECTORY.
		File app = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, "81101");
		// The download is finished once the first status field reads "2".
		Wait.until(() -> CustomBookShelfUtils.getDownloadedBooksStatus(detail, "81101")[0].equals("2"));
		assertTrue(app.list().length > 0);
		detail.findViewById(OPEN).performClick();
		Intent reader = Wait.started();
		// The failure message shows the class actually started.
		assertTrue(reader.getComponent().getClassName(), reader.getComponent().getClassName().contains("components"));
	}
}
