/*
 * Pairs report calls (progress, each URL done or failed, task finished) with getters for
 * cancellation and activity state, plus a setter for the latter.
 */
package net.dravafen.papertrell.utils;

/**
 * Callbacks of a DownloadHandler run.
 */
public interface DownloadFileListener {

	void onProgressDownloading(int progress);

	void onCompletedUrl(String url);

	void onErrorDownloadingUrl(String url);

	void onTaskComplete();

	boolean getIsDownloadCancelled();

	boolean getIsActivityActive();

	void setIsActivityActive(boolean isActive);
}
