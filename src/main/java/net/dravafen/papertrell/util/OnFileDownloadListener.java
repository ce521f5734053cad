/*
 * Callbacks DownloadFileAsync relies on to read the title being downloaded, persist its state,
 * check cancellation and report the result.
 */
package net.dravafen.papertrell.util;

import net.dravafen.papertrell.bookshelfparser.TitleObject;

/**
 * This interface is used in DownloadFileAsync.java.
 */
public interface OnFileDownloadListener {
	public void onFileDownload(String filePath, boolean status,boolean activityActiveStatus);
	public TitleObject getCurrentFileObject();
	public void updateFileData();
	public boolean getIsDownloadCancelled();
	public boolean getIsActivityActive();
	public void setIsActivityActive(boolean activeStatus);
	/**
	 * The form DownloadFileAsync calls; filePath is null whenever status is false.
	 */
	public void onFileDownload(String filePath, boolean status,boolean activityActiveStatus, boolean isSampleDownloaded);
}
