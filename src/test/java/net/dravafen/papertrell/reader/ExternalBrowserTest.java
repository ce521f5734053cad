/*
 * Drives the in-app web browser from link to close under Robolectric. A bare web address goes
 * through the shared CustomWebClient, and the intent that call starts is used to build
 * ExternalBrowser. The browser's WebView shadow then records what each button did. The checks rely
 * on the shadow's invocation counters and its last loaded URL, so the two history entries are
 * pushed before any navigation button is clicked.
 */
package net.dravafen.papertrell.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser;
import net.dravafen.papertrell.components.commoncomponents.webbrowser.R;
import net.dravafen.papertrell.utils.CustomWebClient;

/** A web link opens the in-app browser, whose buttons go back, forward, home, reload and close. */
@RunWith(RobolectricTestRunner.class)
public class ExternalBrowserTest {

	@Test
	public void webLinkOpensTheBrowserAndItsButtonsNavigate() throws Exception {
		CustomWebClient.getInstance().processUrl(SampleBook.launch(), "www.example.org/news", null);
		Intent intent = Wait.started();
		ExternalBrowser browser = Robolectric.buildActivity(ExternalBrowser.class, intent).setup().get();
		WebView web = browser.findViewById(R.id.webviewcompontent);
		ShadowWebView shadow = Shadows.shadowOf(web);
		assertEquals("http://www.example.org/news", shadow.getLastLoadedUrl());

		// Two history entries give the shadow something to go back and forward over.
		shadow.pushEntryToHistory("http://www.example.org/news");
		shadow.pushEntryToHistory("http://www.example.org/other");
		// Between them, the clicks on ids 0, 1 and 4 must cause exactly one back, one forward and
		// one reload.
		browser.findViewById(0).performClick();
		browser.findViewById(1).performClick();
		browser.findViewById(4).performClick();
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals(1, shadow.getGoForwardInvocations());
		assertEquals(1, shadow.getReloadInvocations());
		browser.findViewById(2).performClick();
		assertEquals("http://www.example.org/news", shadow.getLastLoadedUrl());
		browser.findViewById(3).performClick();
		assertTrue(browser.isFinishing());
	}
}
