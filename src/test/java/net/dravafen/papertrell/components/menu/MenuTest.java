/*
 * Opens the sample book's menu components through the stub server and checks that their lists fill
 * and that a click on an item starts the component it names. MN01 to MN03 each show two rows, with
 * Quiz second. MN04 groups its rows, and a click on a group header starts nothing.
 */
package net.dravafen.papertrell.components.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.AdapterView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Waits until the list has an adapter before the tests read its rows.
	 */
	private static AdapterView<?> menuOf(Activity menu, int id) throws Exception {
		final AdapterView<?> list = (AdapterView<?>) menu.findViewById(id);
		Wait.until(() -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void eachMenuListsItsItemsAndOpensThem() throws Exception {
		PapyrusLogin login = SampleBook.open(stub);
		String[][] menus = { { "62", "MN01" }, { "63", "MN02" }, { "64", "MN03" } };
		for (String[] m : menus) {
			Activity menu = SampleBook.component(login, m[0], null);
			assertEquals(m[1], menu.getClass().getSimpleName());
			// MN03 shows its items in a grid, the others in a list.
			AdapterView<?> list = menuOf(menu, m[1].equals("MN03") ? R.id.gvContent : R.id.lvContent);
			assertEquals(2, list.getAdapter().getCount());
			assertEquals("Quiz", ((MenuList) list.getAdapter().getItem(1)).caption);
			list.performItemClick(null, 1, 1);
			assertEquals("net.dravafen.papertrell.components.quiz.QZ01", Wait.started().getComponent().getClassName());
		}
	}

	@Test
	public void groupedMenuOpensItemsButNotGroupHeaders() throws Exception {
		MN04 menu = SampleBook.component(SampleBook.open(stub), "65", null);
		AdapterView<?> list = menuOf(menu, R.id.lvContent);
		assertEquals(4, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		assertEquals("net.dravafen.papertrell.components.freeflowcontent.FF01", Wait.started().getComponent().getClassName());
		// Of the two clicks only the item's started an activity, since row 0 is a group header.
		assertNull(Shadows.shadowOf(menu).peekNextStartedActivity());
	}
}
