package net.dravafen.papertrell.components.microapp;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;

/** The stub server's sample book, opened as the reader would, and its components started as the app starts them. */
final class MicroAppBook {

	static Application app;

	/** The sample book opened as the current book, and AsyncTasks run in line. */
	static void open(StubServerRule stub) throws Exception {
		app = RuntimeEnvironment.getApplication();
		SampleBook.open(stub);
		PapyrusConst.APP_NAME = "The Papertrell Sample Book";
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
