package net.dravafen.papertrell.baselibrary;

import android.content.Context;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import net.dravafen.papertrell.utils.FileUtils;

/**
 * Book files for protected titles. The HTML (FF05) or media images (MG03) of a title are put in the
 * app's private files folder, at the same path under getFilesDir()/<titleId> as under
 * BASE/<titleId>; the WebView then loads the pages from there and CustomWebClient hands every
 * other resource to returnWebResponse, which serves it from the book folder.
 */
public class EncryptDecryptUtils {

	public enum CipherOperation {
		COPY
	}

	private Context mContext;

	public EncryptDecryptUtils() {
	}

	public EncryptDecryptUtils(Context context) {
		mContext = context;
	}

	/**
	 * The response for a file:// URL of a book file, or null when the file does not exist.
	 */
	public WebResourceResponse returnWebResponse(String url) {
		String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
		int end = path.length();
		for (char c : new char[] { '?', '#' }) {
			if (path.indexOf(c) != -1) {
				end = Math.min(end, path.indexOf(c));
			}
		}
		File file = new File(android.net.Uri.decode(path.substring(0, end)));
		if (!file.isFile()) {
			return null;
		}
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase(Locale.US);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		try {
			return new WebResourceResponse(mimeType == null ? "application/octet-stream" : mimeType, null, new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void getHtmlFiles(File dir, CipherOperation operation, String titleId) {
		processFiles(dir, titleId, ".htm", ".html", ".xhtml", ".xht", ".jhtml", ".stm", ".shtml");
	}

	public void getImageFiles(File dir, String titleId) {
		processFiles(dir, titleId, ".png", ".jpg", ".jpeg", ".gif", ".bmp", ".webp");
	}

	private void processFiles(File dir, String titleId, String... extensions) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		String bookRoot = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, titleId).getAbsolutePath();
		for (File file : files) {
			if (file.isDirectory()) {
				processFiles(file, titleId, extensions);
				continue;
			}
			String name = file.getName().toLowerCase(Locale.US);
			for (String extension : extensions) {
				if (name.endsWith(extension) && file.getAbsolutePath().startsWith(bookRoot)) {
					File target = new File(new File(mContext.getFilesDir(), titleId), file.getAbsolutePath().substring(bookRoot.length()));
					copyFile(file, target);
					break;
				}
			}
		}
	}

	private void copyFile(File source, File target) {
		target.getParentFile().mkdirs();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			FileUtils.closeQuietly(out);
			if (out != null) {
				target.delete();
			}
		} finally {
			FileUtils.closeQuietly(out);
			FileUtils.closeQuietly(in);
		}
	}
}
