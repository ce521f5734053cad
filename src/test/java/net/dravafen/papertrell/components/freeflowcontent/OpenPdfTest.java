/*
 * Opens the sample book's "ff06" component and checks that it starts the MuPDF viewer with
 * ACTION_VIEW on the chapter's PDF inside the title's sample content, then finishes itself.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.artifex.mupdf.MuPDFActivity;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;

/** FF06 hands its chapter's PDF to the viewer and closes. */
@RunWith(RobolectricTestRunner.class)
public class OpenPdfTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void pdfOfTheChapterOpensInTheViewer() throws Exception {
		PapyrusBaseLibraryActivity pdf = SampleBook.component(SampleBook.open(stub), "ff06", null);
		// Wait.started gives the intent the component started.
		Intent viewer = Wait.started();
		assertEquals(MuPDFActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		File file = new File(viewer.getData().getPath());
		assertTrue(file.getPath(), file.getPath().endsWith("81101/sample/content/ff06/tides.pdf"));
		// ISO-8859-1 maps each byte to one char, so the PDF header can be checked on the binary
		// file.
		assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%PDF-1.4"));
		assertTrue(pdf.isFinishing());
		// Building the viewer on that intent shows it starts without throwing.
		Robolectric.buildActivity(MuPDFActivity.class, viewer).setup();
	}
}
