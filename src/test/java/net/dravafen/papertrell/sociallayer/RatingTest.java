/*
 * Signs up a user and opens the detail page of the first store title through CustomBookShelfUtils.
 * A touch on the rating bar opens a dialog, the rating is set there, and the detail page is opened
 * again to read what was saved. Both pages are built only through resume, by the detailPage
 * helper.
 */
package net.dravafen.papertrell.sociallayer;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import net.dravafen.papertrell.Store;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.bookshelf.BookDetailActivity;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.bookshelf.CustomBookShelfUtils;
import net.dravafen.papertrell.papertrellbookshelf.R;

/** Rate a title on its detail page; the page opened again shows the rating. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/** The detail page just started, not made visible: its layout listener re-lays it out without end here. */
	static BookDetailActivity detailPage() {
		return Robolectric.buildActivity(BookDetailActivity.class, Wait.started(BookDetailActivity.class)).create().start()
				.resume().get();
	}

	@Test
	public void ratingATitleShowsOnItsDetailPage() {
		BookStoreActivity store = Store.open(null);
		SignInTest.signUp(store, "ann@example.org");
		String id = BookStoreActivity.getStoreTitleIDs().get(0);
		CustomBookShelfUtils.startDetailViewActivity(store, id, BookStoreActivity.mapTitles.get(id));
		BookDetailActivity detail = detailPage();
		TextView count = (TextView) detail.findViewById(R.id.MBratingcount);
		// An unrated title shows (0) once the server's rating data has arrived, so this wait also
		// marks the page as loaded.
		Wait.until(() -> count.getText().toString().equals("(0)"));

		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at 5,5 on the bar is enough to open the rating dialog; the stars
		// are set in the dialog, not on the bar.
		detail.findViewById(R.id.MBRatingbar).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((RatingBar) dialog.findViewById(R.id.MyRatingbar)).setRating(4);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the work from the dialog's positive button finish before
		// the page is opened again.
		ShadowLooper.idleMainLooper();

		BookDetailActivity again = detailPage();
		RatingBar stars = (RatingBar) again.findViewById(R.id.MBRatingbar);
		Wait.until(() -> stars.getRating() == 4);
		// One rating of 4 gives 4 stars on the bar and a count of (1).
		assertEquals("(1)", ((TextView) again.findViewById(R.id.MBratingcount)).getText().toString());
	}
}
