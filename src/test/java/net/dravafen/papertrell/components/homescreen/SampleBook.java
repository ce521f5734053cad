package net.dravafen.papertrell.components.homescreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;

/** Starts the app, unpacks the stub server's sample book where the reader keeps books, and loads its app.xml. */
public final class SampleBook {
	public static final String BOOK_ID = "81101", CHECKSUM = "sample";

	public static PapyrusLogin open() throws Exception {
		PapyrusLogin login = Robolectric.buildActivity(PapyrusLogin.class).setup().get();
		Shadows.shadowOf(login).getNextStartedActivity();
		PapyrusConst.CURRENT_BOOK_ID = BOOK_ID;
		PapyrusConst.CURRENT_BOOK_CHECKSUM = PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = CHECKSUM;
		Path src = Paths.get("stubs/net/dravafen/papertrell/stubserver/book");
		Path dst = Paths.get(PapyrusConst.PAPYRUS_BASE_DIRECTORY, BOOK_ID, CHECKSUM);
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = dst.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		PapyrusBaseLibraryActivity.CreateXMLDoc(dst + File.separator + "app.xml");
		return login;
	}

	/** Builds and sets up the activity of the intent that {@code from} started last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("nothing started from " + from);
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the book's home component as the shelf does (startHomeComponent with the start component's properties). */
	public static <T extends Activity> T home(final Activity from) throws Exception {
		PapyrusBaseLibraryActivity.startHomeComponent(from, PapyrusBaseLibraryActivity.getHomeComponentProperties(from));
		await(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
		return next(from);
	}

	/** Opens a component of the book as the home screen's item click does (startComponent). */
	public static <T extends Activity> T component(Activity from, String instanceId, Bundle extras) throws Exception {
		PapyrusBaseLibraryActivity.startComponent(from, "/app/components/component[@instanceId='" + instanceId + "']",
				extras, true);
		return next(from);
	}

	/** The intent that {@code from} starts next (waiting for a background start), as class name. */
	public static Intent started(final Activity from) throws Exception {
		await(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
		return Shadows.shadowOf(from).getNextStartedActivity();
	}

	/** Runs the main looper until {@code done} holds, for up to ten seconds. */
	public static void await(Callable<Boolean> done) throws Exception {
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
