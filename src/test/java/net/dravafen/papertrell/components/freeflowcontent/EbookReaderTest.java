/*
 * Drives the FF05 e-book reader's WebView with no JavaScript engine. The test reads the last URL
 * the WebView loaded to see what the reader asked for, then answers through onJsAlert with the
 * request's tag ("test", "getTOCcall", "getBookmarkcall", "isLastReadPage") followed by JSON. pick
 * builds the contents screen the reader started for a result and feeds that result back. Because
 * only the latest load is visible, every answer must follow the request it matches.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;

/**
 * The FF05 e-book reader. Robolectric runs no JavaScript, so the reader shell's answers (alert messages) are fed to
 * FF05's chrome client as content/ff05/reader.html sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class EbookReaderTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Three top-level chapters, where the second has one child. Flattened, the list reads Keeper
	 * 0, Storm 1, Night 2, Logbook 3.
	 */
	static final String TOC = "[{\"title\":\"The Keeper\",\"src\":\"OEBPS/ch1.xhtml\",\"children\":null},"
			+ "{\"title\":\"The Storm\",\"src\":\"OEBPS/ch2.xhtml\",\"children\":[{\"title\":\"Night\",\"src\":\"OEBPS/ch2.xhtml#c2\",\"children\":null}]},"
			+ "{\"title\":\"The Logbook\",\"src\":\"OEBPS/ch3.xhtml\",\"children\":null}]";
	/**
	 * A reading position halfway through the third chapter's file.
	 */
	static final String AT_LOGBOOK = "{\"location\":\"OEBPS/ch3.xhtml@50\",\"chapterTitle\":\"The Logbook\","
			+ "\"text\":\"Chapter 3.\",\"componentId\":\"OEBPS/ch3.xhtml\",\"percent\":0.5}";

	/** Opens the reader as the home screen's item does and waits for its request of the table of contents. */
	static FF05 open(PapyrusLogin login) throws Exception {
		FF05 reader = SampleBook.component(login, "ff05", null);
		// Each pass idles the main looper for 100 ms, until the reader's first table-of-contents
		// request, tagged "test", is the latest load.
		Wait.until(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return "javascript:alert('test'+getTOC())".equals(url(reader));
		});
		return reader;
	}

	static String url(FF05 reader) {
		return Shadows.shadowOf((WebView) reader.findViewById(R.id.wvFreeFlowContentViewff05)).getLastLoadedUrl();
	}

	static void alert(FF05 reader, String message) {
		WebView web = reader.findViewById(R.id.wvFreeFlowContentViewff05);
		// onJsAlert must return true, which shows the reader handled the message. The JsResult's
		// listener does nothing.
		assertTrue(Shadows.shadowOf(web).getWebChromeClient().onJsAlert(web, url(reader), message, new JsResult(r -> { })));
	}

	/** Picks an entry of the contents (or bookmarks) screen FF05 started, hands its result back, and returns its title. */
	static String pick(FF05 reader, boolean bookmarks, int position) {
		// Peeking leaves the started intent in place, so later reads still see it.
		Intent started = Shadows.shadowOf(reader).peekNextStartedActivityForResult().intent;
		FF05TableContent contents = Robolectric.buildActivity(FF05TableContent.class, started).setup().get();
		// Below the content root, the first child is a header whose second child switches to
		// bookmarks, and the second child is the list.
		ViewGroup main = (ViewGroup) ((ViewGroup) contents.findViewById(android.R.id.content)).getChildAt(0);
		if (bookmarks)
			((ViewGroup) main.getChildAt(0)).getChildAt(1).performClick();
		ListView list = (ListView) main.getChildAt(1);
		// The title is read before the click, because the screen's result carries no text to
		// compare.
		String title = list.getAdapter().getItem(position).toString();
		list.performItemClick(null, position, position);
		ShadowActivity result = Shadows.shadowOf(contents);
		// Passing the code and data through receiveResult runs the reader's result handling, as
		// returning from the screen would.
		Shadows.shadowOf(reader).receiveResult(started, result.getResultCode(), result.getResultIntent());
		return title;
	}

	@Test
	public void pagesByTheContentsAndBookmarks() throws Exception {
		FF05 reader = open(SampleBook.open(stub));
		alert(reader, "test" + TOC);
		// Max 3 is the last index of the four flattened entries.
		assertEquals(3, ((SeekBar) reader.findViewById(R.id.seekBar)).getMax());

		reader.findViewById(4).performClick(); // table of contents
		assertEquals("javascript:alert('getTOCcall'+getTOC())", url(reader));
		alert(reader, "getTOCcall" + TOC);
		// Position 3 of the flattened list is the third top-level chapter.
		assertEquals("The Logbook", pick(reader, false, 3));
		// A chapter jump names the entry's src.
		assertEquals("javascript:skipToChapter(\"OEBPS/ch3.xhtml\");", url(reader));

		// The answer places the reader at the third chapter, and progress 3 matches that chapter's
		// flattened index.
		alert(reader, "getBookmarkcall" + AT_LOGBOOK);
		assertEquals(3, ((SeekBar) reader.findViewById(R.id.seekBar)).getProgress());
		reader.findViewById(8).performClick(); // bookmark this place
		reader.findViewById(4).performClick();
		alert(reader, "getTOCcall" + TOC);
		// A bookmark entry shows the chapter title, a newline, then the place's text.
		assertEquals("The Logbook\nChapter 3.", pick(reader, true, 0));
		// A bookmark jump sends the stored componentId, with its slash JSON-escaped, and the
		// percent.
		assertEquals("javascript:gotoLocation({\"componentId\":\"OEBPS\\/ch3.xhtml\",\"percent\":0.5});", url(reader));
	}

	@Test
	public void fontSizePickedStaysOverReopens() throws Exception {
		PapyrusLogin login = SampleBook.open(stub);
		FF05 reader = open(login);
		reader.findViewById(R.id.ivfont1).performClick(); // one step up
		for (int i = 0; i < 2; i++) { // back, reopen, back again untouched
			reader.onBackPressed();
			assertEquals(0.25f, reader.getSharedPreferences("FF05_e1", 0).getFloat("FONT_SCALE_VALUE_KEY", 0), 0); // opens at 1.25
			reader = open(login);
			// After reopening, the button of the kept size is drawn with a black background.
			assertEquals(Color.BLACK, ((ColorDrawable) reader.findViewById(R.id.ivfont1).getBackground()).getColor());
		}
	}
}
