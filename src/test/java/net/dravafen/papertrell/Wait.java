package net.dravafen.papertrell;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** Waits for the app's background work (AsyncTasks on real threads) while running the main looper, its clock going on. */
public final class Wait {

	/** Runs the main looper, its clock going 4x faster, until no AsyncTask has run for 3 s of it (20 s at most). */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0, i = 0; quiet < 15 && i < 400; i++) {
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			LockSupport.parkNanos(50_000_000);
		}
	}

	/** Runs the main looper until {@code done} holds, for up to 20 seconds. */
	public static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			LockSupport.parkNanos(20_000_000);
		}
		ShadowLooper.idleMainLooper();
	}

	/** The next activity intent the app starts (waiting for a background start). */
	public static Intent started() {
		ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		until(() -> app.peekNextStartedActivity() != null);
		return app.getNextStartedActivity();
	}

	/** Builds and sets up the activity of the intent the app starts next. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next() throws ClassNotFoundException {
		Intent intent = started();
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The last intent for a screen of this class that the app has started, skipping the others (waiting for one). */
	public static Intent started(Class<?> cls) {
		Intent[] found = new Intent[1];
		until(() -> {
			for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				found[0] = i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()) ? i : found[0];
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Builds and sets up the last screen of this class that the app started. */
	public static <T extends Activity> T open(Class<T> cls) {
		return Robolectric.buildActivity(cls, started(cls)).setup().get();
	}
}
