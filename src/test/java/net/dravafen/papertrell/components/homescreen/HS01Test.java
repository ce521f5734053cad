/*
 * Opens the sample book's HS01 home screen and checks its menu grid, its app bar and its info
 * screen, and which menu items appear for a sample book and for a full book. gridOf waits until
 * HS01 has filled its app bar and given its ViewPager a MenuPagerAdapter with a first grid page.
 * The other tests then read hs.menuList, the items in display order. The full-book case is set up
 * by inserting a Books row for the sample book's ID before the home screen opens.
 */
package net.dravafen.papertrell.components.homescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.components.homescreen.info.HS01_Info;
import net.dravafen.papertrell.components.homescreen.utils.MenuPagerAdapter;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;

@RunWith(RobolectricTestRunner.class)
public class HS01Test {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Returns the pager's adapter once it is ready; grid[0] is the view holding the first page's
	 * items.
	 */
	private static MenuPagerAdapter gridOf(final HS01 hs) throws Exception {
		final ViewPager pager = (ViewPager) hs.findViewById(R.id.viewpager);
		final LinearLayout bar = (LinearLayout) hs.findViewById(R.id.llBarItemContainer);
		Wait.until(() -> bar.getChildCount() > 0 && pager.getAdapter() != null
				&& ((MenuPagerAdapter) pager.getAdapter()).grid[0] != null);
		return (MenuPagerAdapter) pager.getAdapter();
	}

	/**
	 * Collects the item captions in menuList order.
	 */
	private static ArrayList<String> captions(HS01 hs) {
		ArrayList<String> captions = new ArrayList<String>();
		for (MenuList item : hs.menuList)
			captions.add(item.caption);
		return captions;
	}

	@Test
	public void homeGridAndAppBarOpenTheirComponents() throws Exception {
		PapyrusLogin login = SampleBook.open(stub);
		HS01 hs = SampleBook.home(login);
		MenuPagerAdapter grid = gridOf(hs);
		// The first grid item starts FF01.
		grid.grid[0].performItemClick(null, 0, 0);
		assertEquals("net.dravafen.papertrell.components.freeflowcontent.FF01",
				Wait.started().getComponent().getClassName());
		((LinearLayout) hs.findViewById(R.id.llBarItemContainer)).getChildAt(0).performClick();
		assertEquals(net.dravafen.papertrell.components.quiz.QZ01.class.getName(),
				Wait.started().getComponent().getClassName());
	}

	@Test
	public void infoButtonShowsTheBooksInfoAsWritten() throws Exception {
		HS01 hs = SampleBook.home(SampleBook.open(stub));
		View info = hs.findViewById(R.id.btnInfo);
		Wait.until(() -> info.getVisibility() == View.VISIBLE);
		info.performClick();
		HS01_Info screen = Wait.open(HS01_Info.class);
		// The info screen fills its WebView with loadDataWithBaseURL, so its HTML is read from the
		// data of that call.
		String page = Shadows.shadowOf((WebView) screen.findViewById(R.id.wvInfoContent)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<h3>A. Keeper</h3>") && page.contains("ISBN 000-0-00-000000-0"));
		// Text that contains a dollar sign must appear exactly as the book gives it.
		assertTrue(page, page.contains("<p>Kept the lighthouse for thirty years, paid $500 a year.</p>"));
	}

	@Test
	public void sampleBookShowsSampleItemsInOrder() throws Exception {
		HS01 hs = SampleBook.home(SampleBook.open(stub));
		gridOf(hs);
		// The item with the lowest order comes first.
		assertEquals("Chapter 1", hs.menuList.get(0).caption);
		// Each order is no larger than the next, so equal orders are allowed.
		for (int i = 1; i < hs.menuList.size(); i++)
			assertTrue(hs.menuList.get(i - 1).order <= hs.menuList.get(i).order);
		assertTrue(captions(hs).contains("Quiz"));
		// A sample book leaves out items meant for the full book.
		assertFalse(captions(hs).contains("Guide (full book)"));
	}

	@Test
	public void fullBookShowsFullBookItems() throws Exception {
		PapyrusLogin login = SampleBook.open(stub);
		ContentValues book = new ContentValues();
		// A Books row for this book's ID with ZipStatus 0 makes HS01 show the full book's items.
		// The database is opened before the insert.
		book.put("BookID", SampleBook.ID);
		book.put("ZipStatus", 0);
		login.openDbIfClosed();
		login.insert("Books", null, book);
		HS01 hs = SampleBook.home(login);
		gridOf(hs);
		assertTrue(captions(hs).contains("Guide (full book)"));
	}
}
