package net.dravafen.papertrell.baselibrary;

import android.os.AsyncTask;
import android.os.Build;

/**
 * Runs a task on the thread pool (API 11+), so that it does not queue behind the other tasks.
 */
public class AsyncTaskExecutor {

	@SafeVarargs
	public static <P, Progress, Result> AsyncTask<P, Progress, Result> executeConcurrently(AsyncTask<P, Progress, Result> task, P... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
		return task.execute(params);
	}
}
