/*
 * Runs MA03's search over the book's search database. A word absent from the book raises a No
 * results found toast. A query in mixed case matches text stored in lower case and is shown in a
 * snippet. Clicking the hit opens the FF01 page with the query passed as Highlight.
 */
package net.dravafen.papertrell.components.microapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import net.dravafen.papertrell.StubServerRule;

/** A word of the book is found in MA03's search database, whatever its case, shown in a snippet and its hit opens highlighted; no hit says so. */
@RunWith(RobolectricTestRunner.class)
public class MA03SearchTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void wordIsFoundAndItsHitOpensHighlightedAndNoHitSaysSo() throws Exception {
		MicroAppBook.open(stub);
		MA03 ma03 = Robolectric.buildActivity(MA03.class, MicroAppBook.component("ma03")).setup().get();
		EditText etSearch = (EditText) ma03.findViewById(R.id.etSearch);

		// A word that no page of the book contains.
		etSearch.setText("zzqx");
		ma03.findViewById(R.id.btnSearch).performClick();
		MicroAppBook.idle(10);
		assertEquals("No results found", ShadowToast.getTextOfLatestToast());

		etSearch.setText("STUB Publisher");
		ma03.findViewById(R.id.btnSearch).performClick();
		MicroAppBook.idle(10);
		ListView results = (ListView) ma03.findViewById(R.id.lvFiltered);
		assertEquals(1, results.getAdapter().getCount());
		String snippet = ((TextView) results.getAdapter().getView(0, null, results).findViewById(R.id.tvCaption)).getText().toString();
		// The snippet shows the book's own lower-case text, while the query was typed in mixed
		// case.
		assertTrue(snippet, snippet.contains("stub publisher"));

		results.performItemClick(null, 0, 0);
		MicroAppBook.idle(10);
		Intent page = Shadows.shadowOf(MicroAppBook.app).getNextStartedActivity();
		assertEquals("net.dravafen.papertrell.components.freeflowcontent.FF01", page.getComponent().getClassName());
		HashMap<?, ?> query = (HashMap<?, ?>) page.getBundleExtra("BundleExtra").getSerializable("hashMapExtra");
		// The highlight carries the query as typed, not as it was found.
		assertEquals("STUB Publisher", query.get("Highlight"));
	}
}
