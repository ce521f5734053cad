/*
 * Drives the sample book's "sc" menu under Robolectric. Clicking the second list item opens an
 * FF01 whose WebView loads a generated HTML file, and the test reads that file from disk to check
 * that the record's fields were filled into the template. It then passes the page's internal link
 * to the shared CustomWebClient and checks that a fresh FF01 opens with the same link. Wait
 * helpers poll until each asynchronous load finishes.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.AdapterView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.utils.CustomWebClient;

/** A generated menu item builds its page from the record and the template, and FF01 shows it; its link reopens it. */
@RunWith(RobolectricTestRunner.class)
public class StructuredContentTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void generatedItemShowsItsRecordThroughTheTemplateAndItsLinkLeadsBack() throws Exception {
		Activity menu = SampleBook.component(SampleBook.open(stub), "sc", null);
		final AdapterView<?> list = menu.findViewById(net.dravafen.papertrell.components.menu.R.id.lvContent);
		// The list adapter is set asynchronously, and a click made before it exists would find no
		// item.
		Wait.until(() -> list.getAdapter() != null);
		// Position 1 is the second row, which is why the expected file is rec2.html and the link
		// ends in harbour2_sc_.
		list.performItemClick(null, 1, 1);
		FF01 page = Wait.next();
		final WebView web = page.findViewById(R.id.wvFreeFlowContentView);
		// The URL stays null until the page has written and loaded its file, so the test polls for
		// it.
		Wait.until(() -> Shadows.shadowOf(web).getLastLoadedUrl() != null);
		String url = Shadows.shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file://") && url.endsWith("/content/generated/rec2.html"));
		String html = new String(Files.readAllBytes(Paths.get(url.substring("file://".length()))), "UTF-8");
		assertTrue(html, html.contains("<h1>Seal Cove</h1>") && html.contains("Depth at low water: 2 metres"));
		assertEquals("papertrell://navigatetocomponent/harbour2_sc_", page.getInternalLink(page));

		// Routing the link through the client, as a tap inside a page would, checks that the
		// navigate link resolves back to a component.
		CustomWebClient.getInstance().processUrl(page, page.getInternalLink(page), null);
		FF01 reopened = Wait.next();
		// Waits for the reopened page to load before its link is read.
		Wait.until(() -> Shadows.shadowOf((WebView) reopened.findViewById(R.id.wvFreeFlowContentView)).getLastLoadedUrl() != null);
		assertEquals("papertrell://navigatetocomponent/harbour2_sc_", reopened.getInternalLink(reopened));
	}
}
