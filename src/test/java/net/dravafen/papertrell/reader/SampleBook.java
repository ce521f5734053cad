package net.dravafen.papertrell.reader;

import android.content.ContentValues;
import android.content.Intent;
import android.webkit.WebView;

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
import org.robolectric.shadows.ShadowLooper;

import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.freeflowcontent.FF01;
import net.dravafen.papertrell.components.freeflowcontent.R;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;

/** Test support: the launcher, a title downloaded from the stub server and installed as DownloadService leaves it. */
final class SampleBook {

	/** Runs the launcher (it sets up the app's globals and opens the store) and drops the store intent. */
	static PapyrusLogin launch() {
		PapyrusLogin login = Robolectric.buildActivity(PapyrusLogin.class).setup().get();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return login;
	}

	/** Unzips the title's zip into BASE/<id>/<md5>/ and writes its Books row with DownloadStatus 2 (ready). */
	static String install(StubServerRule stub, PapyrusLogin login, String id) throws Exception {
		byte[] zip;
		try (InputStream in = new URL(stub.server.baseUrl() + "/books/" + id + ".zip").openStream()) {
			zip = in.readAllBytes();
		}
		String md5 = new String(Hex.encodeHex(MessageDigest.getInstance("MD5").digest(zip)));
		File dir = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, id + "/" + md5);
		try (ZipInputStream zin = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
				File f = new File(dir, e.getName());
				f.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(f)) {
					zin.transferTo(out);
				}
			}
		}
		ContentValues row = new ContentValues();
		row.put("BookID", id);
		row.put("BookName", "Sample " + id);
		row.put("DownloadedChecksum", md5);
		row.put("DownloadStatus", 2);
		row.put("ZipStatus", 0);
		login.insert("Books", null, row);
		return md5;
	}

	/** Waits for a chapter screen's background load: its web view gets its clients once the page is loaded. */
	static WebView page(FF01 chapter) throws InterruptedException {
		WebView page = chapter.findViewById(R.id.wvFreeFlowContentView);
		for (int i = 0; i < 200 && Shadows.shadowOf(page).getWebViewClient() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		return page;
	}

	/** Waits (main looper and background tasks) for the next activity the app starts. */
	static Intent next() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(25);
		}
		return null;
	}

}
