/*
 * Checks the Subscription screen against the server. The plans are listed, an unpaid plan purchase
 * does not subscribe, and a subscription stored on the device as active ends when the server
 * reports it inactive.
 */
package net.dravafen.papertrell.purchase;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.dravafen.papertrell.Store;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.bookshelf.SubscriptionActivity;
import net.dravafen.papertrell.papertrellbookshelf.R;

@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/** The slide menu's Subscription screen, once its server check and plan list are done. */
	private SubscriptionActivity plans() throws Exception {
		final SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.lvContent);
		// The screen counts as ready only once the adapter exists and holds both plans.
		Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		return screen;
	}

	@Test
	public void inactiveSubscriberSeesThePlansAndAnUnpaidPlanDoesNotSubscribe() throws Exception {
		Store.open("reader@example.org");
		SubscriptionActivity screen = plans();
		ListView list = (ListView) screen.findViewById(R.id.lvContent);
		assertEquals("START YOUR MONTHLY SUBSCRIPTION",
				((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvSubsType)).getText().toString());
		// Tapping the first plan with no paid store ends in the cancelled toast and leaves the
		// subscription inactive.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Wait.until(() -> "Purchase cancelled".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(false, screen.isSubscriptionActive());
	}

	@Test
	public void storedActiveSubscriptionEndsWhenTheServerSaysInactive() throws Exception {
		BookStoreActivity store = Store.open("reader@example.org");
		// Marks the shelf's subscription active with an expiry far ahead, so only the server's
		// answer can end it.
		store.executeDBManagement("update BookShelf set SubscriptionStatus=1, SubscriptionExpiryDate='12/31/2099'");
		SubscriptionActivity screen = plans();
		assertEquals(false, screen.isSubscriptionActive());
		// The active-subscription panel is hidden once the server says inactive.
		assertEquals(View.GONE, screen.findViewById(R.id.llActiveLayout).getVisibility());
	}
}
