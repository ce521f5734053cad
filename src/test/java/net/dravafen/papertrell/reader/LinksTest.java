package net.dravafen.papertrell.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.freeflowcontent.FF01;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;
import net.dravafen.papertrell.sociallayer.CommentsHome;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.NavigateToBook;

/** papertrell:// links clicked in a chapter of an opened book. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
	@Rule
	public StubServerRule stub = new StubServerRule();
	private PapyrusLogin login;
	private WebView page;
	private WebViewClient client;

	@Before
	public void openChapterOne() throws Exception {
		login = SampleBook.launch();
		SampleBook.install(stub, login, "81101");
		// The book is opened first, and the intent this starts is taken off here so that each
		// test's own wait returns the intent its link caused.
		new NavigateToBook(login, "81101", "").goToBook();
		Wait.started();
		Bundle params = new Bundle();
		// ContentFile is an xpath naming chapter c1 inside component 2, and it is how the chapter
		// screen picks its page.
		params.putString("ActionParameters", "ContentFile=/app/components/component[@instanceId='2']/contents/chapter[@instanceId='c1']");
		Intent chapter = PapyrusBaseLibraryActivity.initIntent(login, "/app/components/component[@instanceId='2']", params);
		page = SampleBook.page(Robolectric.buildActivity(FF01.class, chapter).setup().get());
		client = Shadows.shadowOf(page).getWebViewClient();
	}

	@Test
	public void navigateToComponentLinkOpensTheComponentByInstanceId() throws Exception {
		client.shouldOverrideUrlLoading(page, "papertrell://navigatetocomponent/3");
		Intent next = Wait.started();
		assertEquals(FF01.class.getName(), next.getComponent().getClassName());
		// The target component id travels in the instnaceId extra, taken from the last path
		// segment 3 of the link.
		assertEquals("3", next.getStringExtra("instnaceId"));
		assertNotNull(Shadows.shadowOf(page).getJavascriptInterface("JSInterFace"));
	}

	@Test
	public void componentKeyInIndexJsonIsLookedUpInItsOwnFile() throws Exception {
		CustomWebClient.getInstance().processUrl(login, "papertrell://navigatetocomponent/4", null);
		Intent next = Wait.started();
		assertEquals(FF01.class.getName(), next.getComponent().getClassName());
		// Component 4 is read from its own XML file, and the static CURRENT_COMPONENT_DATA is
		// updated with that component's name.
		assertEquals("xml/more.xml", next.getBundleExtra("BundleExtra").getString("XmlFile"));
		assertEquals("More", PapyrusConst.CURRENT_COMPONENT_DATA.getComponentName());
	}

	@Test
	public void mblurbLinkOpensCommentsForItsContextKey() throws Exception {
		client.shouldOverrideUrlLoading(page, "papertrell://mblurb/open?type=comments&contextkey=chapter-1");
		Intent next = Wait.started();
		assertEquals(CommentsHome.class.getName(), next.getComponent().getClassName());
		// The contextkey query value becomes instnaceId, and screenType carries 3 for a comments
		// link.
		assertEquals("chapter-1", next.getStringExtra("instnaceId"));
		assertEquals(3, next.getIntExtra("screenType", 0));
	}

	@Test
	public void isBookmarkedLinkWithAOnePartContextKeyAnswersItsCallback() {
		CustomWebClient.getInstance(); // as a screen without a page asks for the shared client
		// True means the client consumed the link. The answer comes back as a javascript: URL that
		// calls the onSuccess name with false, since chapter-1 is not bookmarked in this setup.
		assertTrue(client.shouldOverrideUrlLoading(page, "papertrell://isBookmarked/ma06?contextkey=chapter-1&onSuccess=marked"));
		assertEquals("javascript:marked(false)", Shadows.shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void mblurbLinkWithNoQueryOpensNothing() {
		assertTrue(client.shouldOverrideUrlLoading(page, "papertrell://mblurb/create"));
		// The link is still consumed, but nothing is started from the login activity.
		assertNull(Shadows.shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void globalVariablesAreSetReadBackAndCleared() {
		ShadowWebView shadow = Shadows.shadowOf(page);
		client.shouldOverrideUrlLoading(page, "papertrell://GlobalVariables/set?key=score&data=42%20points");
		client.shouldOverrideUrlLoading(page, "papertrell://GlobalVariables/get?key=score&callback=show");
		// The stored data comes back URL-decoded, with %20 becoming a space, through a javascript:
		// call of the callback name with key and value.
		assertEquals("javascript:show('score','42 points')", shadow.getLastLoadedUrl());
		client.shouldOverrideUrlLoading(page, "papertrell://GlobalVariables/clear?key=score");
		client.shouldOverrideUrlLoading(page, "papertrell://GlobalVariables/get?key=score&callback=show");
		// After clear, get still calls back, but with an empty value.
		assertEquals("javascript:show('score','')", shadow.getLastLoadedUrl());
	}
}
