/*
 * Checks FF04's pager against the sample book's three-page "ff04" chapter, whose labels are Dawn,
 * Noon and Dusk. The first test moves between pages with the prev and next buttons, with the seek
 * bar and by setting the ViewPager item directly, and checks that the label, the seek position and
 * the loaded page stay in step. The second test turns the Loop property off in the shared parsed
 * book and checks that the buttons stop at both ends.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;
import net.dravafen.papertrell.utils.DataProcessor;

/** FF04 swipes through its chapter's pages, jumps with the seek bar and prev/next, and loops. */
@RunWith(RobolectricTestRunner.class)
public class SwipePagerTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Reads the caption on FF04's label button; the tests use it to tell which page is current.
	 */
	private static String label(FF04 pager) {
		return ((TextView) pager.findViewById(R.id.btnPageLabel)).getText().toString();
	}

	@Test
	public void swipesSeeksAndLoops() throws Exception {
		FF04 pager = SampleBook.component(SampleBook.open(stub), "ff04", null);
		ViewPager view = pager.findViewById(R.id.viewSwitcher);
		// The item is compared modulo the chapter's 3 pages, so any index that maps to the first
		// page passes.
		assertEquals(0, view.getCurrentItem() % 3);
		assertEquals("Dawn", label(pager));

		pager.findViewById(1).performClick(); // prev from the first page loops round to the last
		assertEquals("Dusk", label(pager));
		// Each page view is tagged "pager_" plus its adapter position, so the current item's tag
		// finds the WebView being shown.
		WebView dusk = (WebView) view.findViewWithTag("pager_" + view.getCurrentItem());
		assertTrue(Shadows.shadowOf(dusk).getLastLoadedUrl().endsWith("content/ff04/slide3.html"));
		// View id 0 is next: from Dusk it wraps forward to Dawn.
		pager.findViewById(0).performClick();
		assertEquals("Dawn", label(pager));

		SeekBar seek = pager.findViewById(R.id.seekBar);
		seek.setProgress(1);
		// The test calls onStopTrackingTouch by hand, as releasing the thumb would, so FF04's
		// listener acts on progress 1, which is Noon.
		Shadows.shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertEquals("Noon", label(pager));

		view.setCurrentItem(view.getCurrentItem() + 1); // a swipe to the next page
		// A swipe from Noon also moves the seek bar: progress 2 is the third page, Dusk.
		assertEquals(2, seek.getProgress());
		assertEquals("Dusk", label(pager));

		seek.setProgress(0);
		Shadows.shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertEquals("Dawn", label(pager));
		// Seeking back to 0 lands on an item that maps to the first page.
		assertEquals(0, view.getCurrentItem() % 3);
	}

	@Test
	public void withoutLoopPrevAndNextStopAtTheEnds() throws Exception {
		PapyrusLogin login = SampleBook.open(stub);
		// The XPath picks the Loop property of the ff04 component in the app XML that
		// SampleBook.open parsed.
		Element loop = (Element) DataProcessor.parseXMLNode(
				"/app/components/component[@instanceId='ff04']//property[@name='Loop']", PapyrusConst.APP_XML_PARSER);
		loop.attribute("value").setValue("false");
		FF04 pager = SampleBook.component(login, "ff04", null);
		// FF04 has already read Loop as false by this point, so restoring the value here leaves
		// this test unchanged and keeps later tests on the looping book.
		loop.attribute("value").setValue("true"); // the parsed book is kept across tests
		ViewPager view = pager.findViewById(R.id.viewSwitcher);
		// Without looping, the adapter holds exactly the 3 pages.
		assertEquals(3, view.getAdapter().getCount());
		// Prev on the first page stays at item 0.
		pager.findViewById(1).performClick();
		assertEquals(0, view.getCurrentItem());
		// Three nexts from item 0 would run past the end; the pager stops at item 2, Dusk.
		for (int i = 0; i < 3; i++)
			pager.findViewById(0).performClick();
		assertEquals(2, view.getCurrentItem());
		assertEquals("Dusk", label(pager));
	}
}
