package net.dravafen.papertrell.util;

import net.dravafen.papertrell.bookshelfparser.TitleObject;

/**
 * Result of an UnZip run.
 */
public interface UnZipListener {

	void onUnZipComplete(TitleObject titleObject, boolean isSampleExists);

	void onZipFileNotFound();
}
