package net.dravafen.papertrell.components.mediagallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.mediagallery.util.PlayerConstants;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;

/** Test support: the launcher, then the stub server's sample book unzipped where the reader keeps it and opened at its home. */
final class MediaBook {
	static final String BOOK_ID = "81101", CHECKSUM = "sample";

	static Activity open(StubServerRule stub) throws Exception {
		PapyrusLogin login = Robolectric.buildActivity(PapyrusLogin.class).setup().get();
		Shadows.shadowOf(login).getNextStartedActivity();
		File dir = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, BOOK_ID + "/" + CHECKSUM);
		try (InputStream in = new URL(stub.server.baseUrl() + "/books/" + BOOK_ID + ".zip").openStream();
				ZipInputStream zin = new ZipInputStream(in)) {
			for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
				File f = new File(dir, e.getName());
				f.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(f)) {
					zin.transferTo(out);
				}
			}
		}
		// the store's BookView sets the density key before any book opens (the launcher's store screen is not built here)
		PapyrusConst.DEVICE_DISPLAY_TYPE = "mdpi";
		PapyrusConst.CURRENT_BOOK_ID = BOOK_ID;
		PapyrusConst.CURRENT_BOOK_CHECKSUM = PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = CHECKSUM;
		PapyrusBaseLibraryActivity.CreateXMLDoc(new File(dir, "app.xml").getPath());
		// the player state is process-wide; every test starts from a fresh one
		PlayerConstants.SONGS_LIST = PlayerConstants.SONGS_ALBUM_LIST = new java.util.ArrayList<>();
		PlayerConstants.SONG_NUMBER = 0;
		PlayerConstants.SONG_PAUSED = true;
		PlayerConstants.SONG_CHANGE_HANDLER = PlayerConstants.PLAY_PAUSE_HANDLER = PlayerConstants.FORWARD_BACKWARD_HANDLER = null;
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// the book's home screen, from which the reader opens every component
		PapyrusBaseLibraryActivity.startHomeComponent(login, PapyrusBaseLibraryActivity.getHomeComponentProperties(login));
		await(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
		return next(login);
	}

	/** Opens a component of the book as the home screen's item click does (startComponent). */
	static <T extends Activity> T component(Activity from, String instanceId, Bundle extras) throws Exception {
		PapyrusBaseLibraryActivity.startComponent(from, "/app/components/component[@instanceId='" + instanceId + "']",
				extras, true);
		return next(from);
	}

	/** Builds and sets up the activity of the intent that {@code from} started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("nothing started from " + from);
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits until the list has {@code count} rows, laid out. */
	static ListView list(Activity activity, int id, int count) throws Exception {
		ListView list = activity.findViewById(id);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		Shadows.shadowOf(list).populateItems();
		return list;
	}

	/** Runs the main looper until {@code done} holds, for up to ten seconds. */
	static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}
}
