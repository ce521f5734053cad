/*
 * Robolectric tests of the store home screen, run against the stub server that StubServerRule
 * provides. Store.open returns the store activity once it has loaded, and the static
 * BookStoreActivity.mapTitles holds the titles it read. One test counts the shelf rows, opens the
 * slide menu and records which activity each menu entry starts. Another taps the banners and
 * counts the titles the library grid lists. The last rebuilds a row view from the loaded title
 * ids.
 */
package net.dravafen.papertrell.bookshelf;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import net.dravafen.papertrell.Store;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.papertrellbookshelf.R;

@RunWith(RobolectricTestRunner.class)
public class StoreHomeTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void storeHomeShowsTheServersRowsAndItsMenuOpensEveryStoreScreen() throws Exception {
		BookStoreActivity store = Store.open("menu@example.com");
		ViewGroup shelf = (ViewGroup) ((ViewGroup) store.findViewById(R.id.llBookShelf)).getChildAt(0);
		// The shelf's first child holds one view per row, so the stub's data gives three rows here
		// and four entries in mapTitles.
		assertEquals(3, shelf.getChildCount());
		assertEquals(4, BookStoreActivity.mapTitles.size());

		// Drains every activity started while the store opened, so that each
		// getNextStartedActivity below returns only what one menu click started.
		while (Shadows.shadowOf(store).getNextStartedActivity() != null)
			;
		store.findViewById(R.id.btnopenslidemenu).performClick();
		// the pane settles as it is drawn
		CustomSlidingPanel pane = (CustomSlidingPanel) store.findViewById(R.id.sliding_pane_layout);
		// The bitmap is only a surface to draw on; drawing the decor view is what lets the pane
		// move, so its size does not matter.
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		// At most 50 rounds of 50 ms each, so up to 2.5 s of looper time, stopping as soon as the
		// pane reports it is open.
		for (int i = 0; i < 50 && !pane.isOpen(); i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			store.getWindow().getDecorView().draw(canvas);
		}
		ListView menu = (ListView) store.findViewById(R.id.lvSlideMenu);
		ArrayList<String> opened = new ArrayList<String>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// No item view is passed; both the position and the id are the row index.
			menu.performItemClick(null, i, i);
			Intent next = Shadows.shadowOf(store).getNextStartedActivity();
			// A click that starts nothing is recorded as "-". Otherwise the regex strips
			// everything up to the last dot, so ".bookshelf.LibraryActivity" becomes
			// "LibraryActivity".
			opened.add(next == null ? "-" : next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
		}
		// Menu order: the first entry starts no activity, and each of the other seven starts a
		// different screen.
		assertEquals(Arrays.asList("-", "AllTitlesActivity", "LibraryActivity", "RedeemCodeActivity",
				"BookShelfSocialNetworkSettings", "SubscriptionActivity", "AboutActivity", "LogoutActivity"), opened);
	}

	@Test
	public void aBannerOfATagListsOnlyThatTagsTitles() throws Exception {
		// Opened with null in place of an account, unlike the menu test.
		BookStoreActivity store = Store.open(null);
		ViewPager banners = (ViewPager) store.findViewById(R.id.viewPager);
		for (int i = 0; i < banners.getChildCount(); i++) // one of the two is papertrell://navigatetotitles/New
			banners.getChildAt(i).performClick();
		// Wait.open hands back the library screen that a banner tap started.
		GridView grid = (GridView) Wait.open(LibraryActivity.class).findViewById(R.id.asset_grid);
		// The grid fills after the screen is built, so the count waits for a non-empty adapter.
		Wait.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		// Only non-null items count, and two titles carry the banner's tag.
		assertEquals(2, IntStream.range(0, grid.getAdapter().getCount()).filter(i -> grid.getAdapter().getItem(i) != null).count());
	}

	@Test
	public void aRowRefreshedUnderItsOwnNameShowsItsBooks() throws Exception {
		BookStoreActivity store = Store.open(null);
		// Each book is a map with a single "TitleId" key, one per title loaded from the server.
		ArrayList<HashMap<String, String>> books = new ArrayList<HashMap<String, String>>();
		for (String id : BookStoreActivity.mapTitles.keySet())
			books.add(new HashMap<String, String>(Collections.singletonMap("TitleId", id)));
		StoreListView row = new StoreListView(store, books, "Featured");
		// Refreshing under the same name the row was built with must leave one child view per
		// book.
		row.refreshStoreList(books, "Featured");
		assertEquals(books.size(), row.getChildCount());
	}
}
