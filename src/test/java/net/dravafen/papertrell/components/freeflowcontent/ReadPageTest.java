package net.dravafen.papertrell.components.freeflowcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;
import net.dravafen.papertrell.utils.CustomWebClient;

/** FF02 opened by a link shows its page highlighted, scrolls to the selector, and its bookmark button adds a bookmark. */
@RunWith(RobolectricTestRunner.class)
public class ReadPageTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void pageIsHighlightedScrolledAndBookmarked() throws Exception {
		PapyrusLogin login = SampleBook.open(stub);
		// The link's query follows FFUtils' rules: Highlight is decoded into the page URL and the
		// selector becomes its fragment.
		CustomWebClient.getInstance().processUrl(login, "papertrell://navigatetocomponent/ff02?selector=tides&Highlight=spring%20tide", null);
		// Wait.next returns the FF02 activity that the link started.
		FF02 notes = Wait.next();
		WebView page = SampleBook.page(notes);
		String url = Shadows.shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.endsWith("content/ff02/notes.html?Highlight=spring tide#tides"));

		// Page load is reported by hand; on it the page scrolls to the selector.
		Shadows.shadowOf(page).getWebViewClient().onPageFinished(page, url);
		assertEquals("javascript:navigateToAnchorName('tides')", Shadows.shadowOf(page).getLastLoadedUrl());

		notes.findViewById(1).performClick(); // the bookmark button (FF02.BTN_BOOKMARK_ID)
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) Shadows.shadowOf(dialog).getView()).getChildAt(2)).setText("Spring tides");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The name is form-encoded, so its space becomes '+'.
		assertEquals("javascript:Pptrl_addBookMark('Spring+tides')", Shadows.shadowOf(page).getLastLoadedUrl());

		// what the page's Pptrl_addBookMark sends; MA06 keys the bookmark by the page's internal link
		Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "papertrell://executeInComponent/ma06?method=addBookmark"
				+ "&parameters=%7B%22BookmarkTitle%22%3A%22Spring%20tides%22%2C%22BookmarkSubTitle%22%3A%22Harbour%20Notes%22%7D");
		Bundle query = new Bundle();
		// The query is keyed by the page's internal link, the same key ma06 stores under.
		query.putString("contextKey", notes.getInternalLink(notes));
		// The bookmark is saved after the callback returns, so the test waits until ma06 reports
		// it.
		Wait.until(() -> Boolean.TRUE.equals(PapyrusBaseLibraryActivity.isBookmarked(login, "ma06", query, null)));
		// Plain internal-link form: the encoded file path plus the page's ObjInstanceId.
		assertEquals("papertrell://navigatetocomponent/ff02?filePath=content%2Fff02%2Fnotes.html&@ObjInstanceId=notes1",
				query.getString("contextKey"));
	}
}
