/*
 * Checks that the reading position is kept per book. Building a chapter screen records that
 * chapter, and a later HS01 home screen of the same book starts it again by itself. A different
 * book's home screen starts nothing. The second test writes the stored record directly through
 * Utils.storelastFFReadDetails and checks which component the home screen resolves it to.
 */
package net.dravafen.papertrell.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.components.freeflowcontent.FF01;
import net.dravafen.papertrell.components.homescreen.HS01;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;
import net.dravafen.papertrell.utils.NavigateToBook;
import net.dravafen.papertrell.utils.Utils;

/** The chapter last read reopens by itself when the book's home screen opens again, and only in that book. */
@RunWith(RobolectricTestRunner.class)
public class ResumeReadingTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void homeScreenReopensTheChapterLastReadInItsOwnBookOnly() throws Exception {
		PapyrusLogin login = SampleBook.launch();
		SampleBook.install(stub, login, "81101");
		new NavigateToBook(login, "81101", "").goToBook();
		Wait.started();
		Bundle chapterOne = new Bundle(); // its page comes from the caller's ActionParameters, as the home grid gives them
		chapterOne.putString("ActionParameters", "ContentFile=/app/components/component[@instanceId='2']/contents/chapter[@instanceId='c1']");
		Intent chapter1 = PapyrusBaseLibraryActivity.initIntent(login, "/app/components/component[@instanceId='2']", chapterOne);
		// Building the chapter screen up to a loaded page is the step that records it as the
		// chapter last read.
		SampleBook.page(Robolectric.buildActivity(FF01.class, chapter1).setup().get());

		new NavigateToBook(login, "81101", "").goToBook();
		// Only setup of the home screen is needed; the chapter it starts is the intent the next
		// wait returns.
		Robolectric.buildActivity(HS01.class, Wait.started()).setup();
		Intent resumed = Wait.started();
		assertEquals(FF01.class.getName(), resumed.getComponent().getClassName());
		assertEquals("2", resumed.getStringExtra("instnaceId"));
		String url = Shadows.shadowOf(SampleBook.page(Robolectric.buildActivity(FF01.class, resumed).setup().get())).getLastLoadedUrl();
		// The message argument shows the actual URL on failure, and String.valueOf turns a null
		// URL into "null" instead of throwing.
		assertTrue(url, String.valueOf(url).endsWith("/content/page1.html"));

		SampleBook.install(stub, login, "81103");
		new NavigateToBook(login, "81103", "").goToBook();
		Robolectric.buildActivity(HS01.class, Wait.started()).setup();
		// Settling lets pending work finish, so a null next activity means the home screen of
		// 81103 started nothing, not that it has not started it yet.
		Wait.settle();
		assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void slidesWhoseChapterIdIsPartOfAnEarlierPageIdReopen() throws Exception {
		PapyrusLogin login = SampleBook.launch();
		SampleBook.install(stub, login, "81101");
		Utils.storelastFFReadDetails(login, "81101", "", "s1", false, "", ""); // as the slides (FF04) store their chapter
		new NavigateToBook(login, "81101", "").goToBook();
		Robolectric.buildActivity(HS01.class, Wait.started()).setup();
		assertEquals("ff04", Wait.started().getStringExtra("instnaceId")); // not the notes page "notes1"
	}
}
