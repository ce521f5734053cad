/*
 * Tests how StandaloneApp opens a book bundled with the app. bundle writes Books/Book.xml, and
 * Books/Book.zip when one is given, into a temp package and adds it to the app's assets. open runs
 * PapyrusLogin once, then starts StandaloneApp directly and returns what it goes on to; book data
 * is fetched from the stub server with get. A bundled zip, or a descriptor alone, must lead to the
 * HS01 home screen. A descriptor with a changed checksum must open nothing and leave a toast and a
 * Try again alert, with no progress dialog showing.
 */
package net.dravafen.papertrell.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.R;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.StandaloneApp;

@RunWith(RobolectricTestRunner.class)
public class StandaloneAppTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	private byte[] get(String path) throws Exception {
		// try-with-resources closes the stream whether or not the read succeeds.
		try (InputStream in = new URL(stub.server.baseUrl() + path).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Gives the app the bundled-book assets Books/Book.xml (+ Books/Book.zip) through an asset-only package. */
	private void bundle(byte[] bookXml, byte[] bookZip) throws Exception {
		File apk = File.createTempFile("bundled-book", ".apk");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
			z.putNextEntry(new ZipEntry("assets/Books/Book.xml"));
			z.write(bookXml);
			// With no zip only the descriptor is bundled, so the book must come from the address
			// it names.
			if (bookZip != null) {
				z.putNextEntry(new ZipEntry("assets/Books/Book.zip"));
				z.write(bookZip);
			}
		}
		// The package holds only the asset entries; addAssetPath adds it to the app's assets, so
		// both files appear under Books/.
		RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getPath());
	}

	/** Launcher set-up, then StandaloneApp as PapyrusLogin starts it; returns the activity it goes on to, if any. */
	private Intent open() throws Exception {
		// The launcher runs first for its set-up; the activity it starts is taken off the queue
		// and dropped, so the final read returns only what StandaloneApp starts.
		Shadows.shadowOf(Robolectric.buildActivity(PapyrusLogin.class).setup().get()).getNextStartedActivity();
		// The extra is present but null; the String cast chooses one putExtra overload, since a
		// bare null would be ambiguous.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), StandaloneApp.class).putExtra("appNavigationExtraDataKey", (String) null);
		StandaloneApp app = Robolectric.buildActivity(StandaloneApp.class, in).setup().get();
		Wait.settle();
		return Shadows.shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void bundledZipOpensTheHomeComponent() throws Exception {
		// the descriptor's zip address is made to fail, so the book can only come from the asset
		bundle(new String(get("/books/81101.xml"), "UTF-8").replace(".zip", "-gone.zip").getBytes("UTF-8"), get("/books/81101.zip"));
		Intent next = open();
		assertEquals("net.dravafen.papertrell.components.homescreen.HS01", next.getComponent().getClassName());
	}

	@Test
	public void bookXmlAloneDownloadsChecksAndOpens() throws Exception {
		bundle(get("/books/81101.xml"), null);
		Intent next = open();
		assertEquals("net.dravafen.papertrell.components.homescreen.HS01", next.getComponent().getClassName());
	}

	@Test
	public void wrongChecksumDoesNotOpen() throws Exception {
		// replaceAll swaps the word characters after each Checksum tag for 0123, so <Checksum>ab12
		// becomes <Checksum>0123 and the download no longer matches.
		bundle(new String(get("/books/81101.xml"), "UTF-8").replaceAll("<Checksum>\\w+", "<Checksum>0123").getBytes("UTF-8"), null);
		assertNull(open());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.problem_downloading_message), ShadowToast.getTextOfLatestToast());
		String tryAgain = RuntimeEnvironment.getApplication().getString(R.string.alert_try_again);
		// ProgressDialog extends AlertDialog, so it is excluded; the alert is found by the text of
		// its positive button among all dialogs shown.
		assertTrue("no Try again alert showing", ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& !(d instanceof ProgressDialog) && d.isShowing() && tryAgain.contentEquals(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText())));
		// The loader must be dismissed, not just covered by the alert.
		assertTrue("loader still showing", ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}
}
