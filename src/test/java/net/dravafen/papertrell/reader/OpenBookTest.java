/*
 * Opens installed books through NavigateToBook and checks the intents they start and the static
 * PapyrusConst fields that record the current book. One test opens two books in turn and presses
 * Back on the second book's HS01 home screen. It expects the first book's id and app.xml path to
 * be restored and the screen to finish. The other test builds the book splash from the home
 * intent's xpath and taps its image to reach the home component.
 */
package net.dravafen.papertrell.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.homescreen.HS01;
import net.dravafen.papertrell.components.homescreen.PapyrusBookSplash;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;
import net.dravafen.papertrell.utils.NavigateToBook;

/** Open a downloaded book (splash, then its home component); Back on a home screen goes back to the book before. */
@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void openingTwoBooksThenBackReturnsToTheFirst() throws Exception {
		PapyrusLogin login = SampleBook.launch();
		// install returns the md5 that names the book's folder, which is used below to build the
		// expected app.xml path.
		String md5 = SampleBook.install(stub, login, "81101");
		SampleBook.install(stub, login, "81103");

		assertTrue(new NavigateToBook(login, "81101", "").goToBook());
		Intent home = Wait.started();
		assertEquals(HS01.class.getName(), home.getComponent().getClassName());
		// The home component of book 81101 has instance id 1.
		assertEquals("1", home.getStringExtra("instnaceId"));

		new NavigateToBook(login, "81103", "").goToBook();
		Intent secondHome = Wait.started();
		// Opening the second book moves the static current book id to 81103.
		assertEquals("81103", PapyrusConst.CURRENT_BOOK_ID);

		HS01 hs = Robolectric.buildActivity(HS01.class, secondHome).setup().get();
		hs.onBackPressed();
		assertEquals("81101", PapyrusConst.CURRENT_BOOK_ID);
		// The expected path is the base directory, then the book id, the md5 folder and app.xml.
		assertEquals(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/81101/" + md5 + "/app.xml", PapyrusConst.CURR_BOOK_XML_LOC);
		assertTrue(hs.isFinishing());
	}

	@Test
	public void bookSplashLeadsToTheHomeComponentOnTap() throws Exception {
		PapyrusLogin login = SampleBook.launch();
		SampleBook.install(stub, login, "81101");
		new NavigateToBook(login, "81101", "").goToBook();
		Intent home = Wait.started();

		// The splash is given only the xpath extra of the home intent.
		Intent splashIntent = new Intent().putExtra("xpath", home.getStringExtra("xpath"));
		PapyrusBookSplash splash = Robolectric.buildActivity(PapyrusBookSplash.class, splashIntent).setup().get();
		splash.findViewById(net.dravafen.papertrell.components.homescreen.R.id.imgSplash).performClick();
		Intent next = Wait.started();
		assertEquals(HS01.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("instnaceId"));
		assertTrue(splash.isFinishing());
	}
}
