package net.dravafen.papertrell.components.microapp;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.LayoutHeights;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;

/** The stub server's sample book, unpacked as the reader would, and its components started as the app starts them. */
final class MicroAppBook {

	static Application app;

	/** Copies the sample book under a fresh base folder, loads its app.xml, and runs AsyncTasks in line. */
	static void open() throws IOException {
		app = RuntimeEnvironment.getApplication();
		File base = Files.createTempDirectory("books").toFile();
		PapyrusConst.PAPYRUS_BASE_DIRECTORY = base.getAbsolutePath();
		PapyrusConst.CURRENT_BOOK_ID = "sample";
		PapyrusConst.CURRENT_BOOK_CHECKSUM = "sum";
		PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = "sum";
		PapyrusConst.APP_NAME = "The Papertrell Sample Book";
		PapyrusConst.layoutHeights = new LayoutHeights();
		Path from = Paths.get("stubs/net/dravafen/papertrell/stubserver/book");
		Path to = base.toPath().resolve("sample/sum");
		try (Stream<Path> walk = Files.walk(from)) {
			for (Path p : (Iterable<Path>) walk::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(target);
				else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		PapyrusBaseLibraryActivity.CreateXMLDoc(to.resolve("app.xml").toString());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** The intent the reader builds for a component of app.xml (also sets the current component data). */
	static Intent component(String instanceId) {
		return PapyrusBaseLibraryActivity.initIntent(app,
				"/app/components/component[@instanceId='" + instanceId + "']", null);
	}

	static void idle(long millis) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}

	/** First column of the first row of a query on PapertrellExtras.sqlite, or null. */
	static String query(String sql, String... args) {
		DBProcessor db = new DBProcessor(app, 1);
		db.openDbIfClosed();
		Cursor c = db.myDb.rawQuery(sql, args);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.closeDB();
		return value;
	}
}
