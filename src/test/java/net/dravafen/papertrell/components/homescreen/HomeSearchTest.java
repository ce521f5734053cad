/*
 * Walks the phrase search reached from HS05's search button. It covers the index list, filtering
 * by typed text, opening a single hit with its CSS selector, and choosing among a phrase's several
 * places in HomeSearchSubItems. It also checks that HomeSearchSubItems closes itself when the
 * shared search list is gone. Results are read from the intents the screens fire, through Wait.
 */
package net.dravafen.papertrell.components.homescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.components.homesearch.HomeSearchActivity;
import net.dravafen.papertrell.components.homesearch.HomeSearchSubItems;

@RunWith(RobolectricTestRunner.class)
public class HomeSearchTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * The map is stored as a Serializable under "hashMapExtra" in the "BundleExtra" bundle, so the
	 * cast is unchecked; the "selector" entry says where in the page the hit lies.
	 */
	@SuppressWarnings("unchecked")
	private static String selector(Intent intent) {
		return ((HashMap<String, String>) intent.getBundleExtra("BundleExtra").getSerializable("hashMapExtra")).get("selector");
	}

	/** The list home's search button opens the phrase index the book names. */
	@Test
	public void phraseSearchOpensTheHit() throws Exception {
		HS05 home = SampleBook.component(SampleBook.open(stub), "61", null);
		View button = home.findViewById(3); // HS05's BTN_SEARCH_ID
		// The test polls until the button becomes visible before clicking it.
		Wait.until(() -> button.getVisibility() == View.VISIBLE);
		button.performClick();
		HomeSearchActivity search = Wait.open(HomeSearchActivity.class);
		ListView list = (ListView) search.findViewById(R.id.lvIndexitems);
		assertEquals(3, list.getAdapter().getCount());
		((EditText) search.findViewById(R.id.etsearch)).setText(" SAMPLE ");
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Intent hit = Wait.started();
		assertEquals("net.dravafen.papertrell.components.freeflowcontent.FF01", hit.getComponent().getClassName());
		// The hit points at the first paragraph of its page.
		assertEquals("p:nth-of-type(1)", selector(hit));
		// a phrase found in two places lists both by component name
		((EditText) search.findViewById(R.id.etsearch)).setText("light");
		// "light" is found in two places, so its row opens the list of places instead of a
		// component.
		list.performItemClick(null, 0, 0);
		HomeSearchSubItems places = Wait.next();
		ListView placeList = (ListView) places.findViewById(R.id.lvIndexitems);
		assertEquals(2, placeList.getAdapter().getCount());
		// The second place is in QZ01.
		placeList.performItemClick(null, 1, 0);
		assertEquals("net.dravafen.papertrell.components.quiz.QZ01", Wait.started().getComponent().getClassName());
		// restored after the process was killed, the links gone with it: the list closes
		HomeSearchActivity.currentSearchList = null;
		assertTrue(Robolectric.buildActivity(HomeSearchSubItems.class).setup(new Bundle()).get().isFinishing());
	}
}
