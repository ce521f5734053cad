package net.dravafen.papertrell;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Hex;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.freeflowcontent.R;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;

/** The launcher, the stub server's sample book installed as DownloadService leaves it, and its components opened as the reader opens them. */
public final class SampleBook {
	public static final String ID = "81101", CHECKSUM = "sample";

	/** Runs the launcher (it sets up the app's globals and opens the store) and drops the store intent. */
	public static PapyrusLogin launch() {
		PapyrusLogin login = Robolectric.buildActivity(PapyrusLogin.class).setup().get();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return login;
	}

	/** Unzips the title's zip into BASE/<id>/<md5>/ and writes its Books row with DownloadStatus 2 (ready). */
	public static String install(StubServerRule stub, PapyrusLogin login, String id) throws Exception {
		byte[] zip = download(stub, id);
		String md5 = new String(Hex.encodeHex(MessageDigest.getInstance("MD5").digest(zip)));
		unzip(zip, new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, id + "/" + md5));
		ContentValues row = new ContentValues();
		row.put("BookID", id);
		row.put("BookName", "Sample " + id);
		row.put("DownloadedChecksum", md5);
		row.put("DownloadStatus", 2);
		row.put("ZipStatus", 0);
		login.insert("Books", null, row);
		return md5;
	}

	/** The launcher, then the sample book unzipped under BASE/<id>/sample/ (no Books row: a sample) and loaded as the current book. */
	public static PapyrusLogin open(StubServerRule stub) throws Exception {
		PapyrusLogin login = launch();
		File dir = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, ID + "/" + CHECKSUM);
		unzip(download(stub, ID), dir);
		PapyrusConst.CURRENT_BOOK_ID = ID;
		PapyrusConst.CURRENT_BOOK_CHECKSUM = PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = CHECKSUM;
		PapyrusBaseLibraryActivity.CreateXMLDoc(new File(dir, "app.xml").getPath());
		return login;
	}

	private static byte[] download(StubServerRule stub, String id) throws Exception {
		try (InputStream in = new URL(stub.server.baseUrl() + "/books/" + id + ".zip").openStream()) {
			return in.readAllBytes();
		}
	}

	private static void unzip(byte[] zip, File dir) throws Exception {
		try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
				File f = new File(dir, e.getName());
				f.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(f)) {
					zin.transferTo(out);
				}
			}
		}
	}

	/** Opens the book's home component as the shelf does (startHomeComponent with the start component's properties). */
	public static <T extends Activity> T home(Activity from) throws Exception {
		PapyrusBaseLibraryActivity.startHomeComponent(from, PapyrusBaseLibraryActivity.getHomeComponentProperties(from));
		return Wait.next();
	}

	/** Opens a component of the book as the home screen's item click does (startComponent). */
	public static <T extends Activity> T component(Activity from, String instanceId, Bundle extras) throws Exception {
		PapyrusBaseLibraryActivity.startComponent(from, "/app/components/component[@instanceId='" + instanceId + "']",
				extras, true);
		return Wait.next();
	}

	/** Waits for a page screen's background load: its web view gets its clients once the page is loaded. */
	public static WebView page(Activity chapter) {
		WebView page = chapter.findViewById(R.id.wvFreeFlowContentView);
		Wait.until(() -> Shadows.shadowOf(page).getWebViewClient() != null);
		return page;
	}
}
