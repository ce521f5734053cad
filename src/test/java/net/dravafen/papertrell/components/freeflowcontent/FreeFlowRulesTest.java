/*
 * Checks FFUtils' string and URL rules directly, then drives FF05 through EbookReaderTest's
 * helpers for font steps, night mode, bookmark rows and reopening at the last place. Each FF05
 * test starts a fresh login from SampleBook against the stub server. Rows are counted through
 * FF05's static dbProcessor.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;

/** The rules the reading screens rest on: extras, page urls and links (FFUtils), FF05's font steps, bookmark rows and last place. */
@RunWith(RobolectricTestRunner.class)
public class FreeFlowRulesTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void extrasGiveZeroBasedPageIndexFilePathAndActionParameters() {
		HashMap<String, Object> link = new HashMap<String, Object>();
		// A pageIndex of 3 becomes navigate index 2, so the link's index is one-based and the
		// result is zero-based.
		link.put("pageIndex", 3);
		link.put("FilePath", "content/ff04/slide2.html");
		Bundle extras = new Bundle();
		extras.putSerializable("hashMapExtra", link);
		// The ContentFile value is kept whole, including its quotes and '|', and IsStructured=True
		// marks the content as structured.
		extras.putString("ActionParameters", "ContentFile=/app/x/object[@ObjInstanceId='a|2']&IsStructured=True");
		ExtraParamsData data = FFUtils.getExtraParams(new Intent().putExtra("BundleExtra", extras));
		assertEquals(2, data.getNavigateToIndex());
		assertEquals("content/ff04/slide2.html", data.getFilePath());
		assertEquals("/app/x/object[@ObjInstanceId='a|2']", data.getContentFile());
		assertTrue(data.isStructuredContent());

		// This bundle uses a lowercase "filePath" key and gives no index, which yields -1.
		Bundle plain = new Bundle();
		plain.putString("filePath", "content/ff04/slide3.html");
		data = FFUtils.getExtraParams(new Intent().putExtra("BundleExtra", plain));
		assertEquals(-1, data.getNavigateToIndex());
		assertEquals("content/ff04/slide3.html", data.getFilePath());
		assertFalse(data.isStructuredContent());
	}

	@Test
	public void pageUrlCarriesHighlightExtrasAndSelector() {
		WebView web = new WebView(RuntimeEnvironment.getApplication());
		// LinkedHashMap keeps insertion order, which fixes the order of the parameters in the URL.
		LinkedHashMap<String, Object> extras = new LinkedHashMap<String, Object>();
		extras.put("selector", "tides");
		extras.put("Highlight", "spring%20tide");
		extras.put("page", 2);
		// Trace: Highlight is percent-decoded to "spring tide", page=2 follows, and the selector
		// becomes the "#tides" fragment.
		FFUtils.loadFileInWebView(web, "file:///b/notes.html", extras);
		assertEquals("file:///b/notes.html?Highlight=spring tide&page=2#tides", Shadows.shadowOf(web).getLastLoadedUrl());
		extras.remove("Highlight");
		extras.put("selector", "");
		// The URL already has a '?', so the parameters join with '&'. The empty selector adds no
		// fragment.
		FFUtils.loadFileInWebView(web, "file:///b/notes.html?x=1", extras);
		assertEquals("file:///b/notes.html?x=1&page=2", Shadows.shadowOf(web).getLastLoadedUrl());
		// The quote inside the anchor name is backslash-escaped so it stays inside the JavaScript
		// string.
		FFUtils.scrollInWebView(web, "it's");
		assertEquals("javascript:navigateToAnchorName('it\\'s')", Shadows.shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void internalLinksNameThePageOrTheStructuredObject() {
		// Plain form: the file path is percent-encoded, and @ObjInstanceId takes the given id.
		assertEquals("papertrell://navigatetocomponent/ff04?filePath=content%2Fff04%2Fslide2.html&@ObjInstanceId=slide2",
				FFUtils.getInternalLink(false, "ff04", "slide2", "content/ff04/slide2.html"));
		// Structured form: the ObjInstanceId in the given path is swapped for the new id ('a|2'
		// becomes 'b|3'), then the whole value is percent-encoded.
		assertEquals("papertrell://navigatetocomponent/c?IsStructured=True&ContentFile="
				+ "%2Fapp%2Fx%2Fobject%5B%40ObjInstanceId%3D%27b%7C3%27%5D",
				FFUtils.getInternalLink(true, "c", "b|3", "/app/x/object[@ObjInstanceId='a|2']"));
	}

	@Test
	public void fontSizeStepsFromTheSelectedSizeAndNightModeSwitches() throws Exception {
		FF05 reader = EbookReaderTest.open(SampleBook.open(stub));
		reader.findViewById(R.id.ivfont2).performClick();
		// Font sizes sit 0.25 apart: ivfontneg1 is -0.25, ivfont1 +0.25 and ivfont2 +0.5. The
		// argument is the target size minus the current one, so 0.5 from the start.
		assertEquals("javascript:increaseFont(0.5)", EbookReaderTest.url(reader));
		reader.findViewById(R.id.ivfontneg1).performClick();
		// -0.25 - 0.5 = -0.75.
		assertEquals("javascript:increaseFont(-0.75)", EbookReaderTest.url(reader));
		reader.findViewById(R.id.ivfont2).performClick();
		reader.findViewById(R.id.ivfont2).performClick(); // the selected size again: no step
		// 0.5 - (-0.25) = 0.75. The repeated click sent nothing, so 0.75 is still the latest load.
		assertEquals("javascript:increaseFont(0.75)", EbookReaderTest.url(reader));
		((ToggleButton) reader.findViewById(2)).setChecked(true);
		// The ToggleButton with id 2 switches the reading mode.
		assertEquals("javascript:nightMode()", EbookReaderTest.url(reader));
		((ToggleButton) reader.findViewById(2)).setChecked(false);
		assertEquals("javascript:defaultMode()", EbookReaderTest.url(reader));
	}

	@Test
	public void bookmarkButtonAddsThenRemovesThePlacesRow() throws Exception {
		FF05 reader = EbookReaderTest.open(SampleBook.open(stub));
		// The bookmark answer tells the reader where it is before the button is pressed.
		EbookReaderTest.alert(reader, "getBookmarkcall" + EbookReaderTest.AT_LOGBOOK);
		// Button 8 adds a row for the current place; pressed again at the same place, it removes
		// that row.
		reader.findViewById(8).performClick();
		assertEquals(1, rows());
		EbookReaderTest.alert(reader, "getBookmarkcall" + EbookReaderTest.AT_LOGBOOK);
		reader.findViewById(8).performClick();
		assertEquals(0, rows());
	}

	private static int rows() {
		// Counts FF05's bookmark rows for the third chapter's file, then closes the cursor.
		Cursor c = FF05.dbProcessor.executeQuery("SELECT * FROM " + FF05.FF05_TABLE_NAME + " WHERE ComponentId = 'OEBPS/ch3.xhtml'");
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void readerReopensAtTheLastPlaceWithItsSettings() throws Exception {
		PapyrusLogin login = SampleBook.open(stub);
		FF05 reader = EbookReaderTest.open(login);
		// ivfont2 sets the scale to 1.5.
		reader.findViewById(R.id.ivfont2).performClick();
		((ToggleButton) reader.findViewById(2)).setChecked(true);
		reader.onBackPressed();
		// Leaving the reader asks for its place, and the answer under "isLastReadPage" stores the
		// third chapter as the last place.
		EbookReaderTest.alert(reader, "isLastReadPage" + EbookReaderTest.AT_LOGBOOK);

		FF05 again = EbookReaderTest.open(login);
		WebView web = again.findViewById(R.id.wvFreeFlowContentViewff05);
		// The page URL carries the kept settings: night mode and 1 + 0.5 = 1.5.
		String page = "content/ff05/reader.html?readmode=nightMode&fontscale=1.5";
		Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, page);
		// Finishing the page load posts the jump; 600 ms of looper time lets it run.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals("javascript:gotoLocation({\"componentId\":\"OEBPS\\/ch3.xhtml\",\"percent\":0.5});", EbookReaderTest.url(again));
	}
}
