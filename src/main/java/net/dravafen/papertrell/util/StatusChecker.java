/*
 * A Timer that remembers the periodic task scheduled for each book ID so it can be stopped by ID,
 * and stops the whole timer once no tracked tasks remain.
 */
package net.dravafen.papertrell.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class StatusChecker extends Timer {
	ArrayList<TimerTask> tasklist;
	public HashMap<String ,TimerTask> bookdownloadtaskmap;

	public StatusChecker() {
		super();
		tasklist = new ArrayList<TimerTask>();
		bookdownloadtaskmap = new HashMap<String, TimerTask>();

	}

	private void addTask(String bookid, TimerTask task) {
		bookdownloadtaskmap.put(bookid, task);
	}

	public void schedule(String bookid, TimerTask task, long delay,
			long period) {
		super.schedule(task, delay, period);
		addTask(bookid, task);
	}

	public void endtask(String bookid) {
		TimerTask t = bookdownloadtaskmap.get(bookid);
		if (t != null) {
			t.cancel();
			bookdownloadtaskmap.remove(bookid);
		}
		// After cancel a Timer cannot schedule again, so new tasks need a new StatusChecker.
		if(bookdownloadtaskmap.isEmpty())
		{
			stopTimer();
		}
	}

	public void stopTimer() {
		this.cancel();
	}

}
