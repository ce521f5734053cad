/*
 * Opens component "61", HS05, and checks its banner title and its two-item main grid. It clicks
 * the first item of the main grid and of the app bar grid, and checks the component each starts.
 * It then checks that the first Back closes the app bar panel and only the second Back finishes
 * the screen.
 */
package net.dravafen.papertrell.components.homescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;

@RunWith(RobolectricTestRunner.class)
public class HS05Test {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void bannerAndListOpenItemsAndBackClosesThePanelFirst() throws Exception {
		PapyrusLogin login = SampleBook.open(stub);
		final HS05 hs = SampleBook.component(login, "61", null);
		final GridView main = (GridView) hs.findViewById(R.id.gvContent);
		final GridView appBar = (GridView) hs.findViewById(R.id.gvAppbar);
		// Both grid adapters are set asynchronously.
		Wait.until(() -> main.getAdapter() != null && appBar.getAdapter() != null);
		assertEquals("Sea and Shore", ((TextView) hs.findViewById(R.id.tvBannerTitle)).getText().toString());
		assertEquals(2, main.getAdapter().getCount());
		// The first main item starts FF01.
		main.performItemClick(null, 0, 0);
		assertEquals("net.dravafen.papertrell.components.freeflowcontent.FF01", Wait.started().getComponent().getClassName());
		appBar.performItemClick(null, 0, 0);
		assertEquals("net.dravafen.papertrell.components.menu.MN02", Wait.started().getComponent().getClassName());
		// the app bar panel opens with the screen: Back closes it, the next Back leaves
		hs.onBackPressed();
		assertFalse(hs.isFinishing());
		hs.onBackPressed();
		assertTrue(hs.isFinishing());
	}
}
