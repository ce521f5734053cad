package net.dravafen.papertrell.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.dravafen.papertrell.baselibrary.PapyrusConst;

/**
 * The support log: TrellLog.txt on external storage (the file the settings screen mails). It
 * is on while the file exists; writeCustomLog does nothing otherwise.
 */
public class CustomLog {

	private static File getLogFile() {
		return new File(Environment.getExternalStorageDirectory() + "/TrellLog.txt");
	}

	private static File getFileListFile() {
		return new File(Environment.getExternalStorageDirectory() + "/TrellFileList.txt");
	}

	public static void createCustomLogFile() {
		try {
			getLogFile().createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void deleteCustomLogFile() {
		getLogFile().delete();
	}

	public static void deleteLogFiles() {
		getFileListFile().delete();
	}

	public static synchronized void writeCustomLog(String message) {
		if (getLogFile().exists()) {
			append(getLogFile(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + message);
		}
	}

	/**
	 * While the log is on, writes every file under the books folder, with its size, to
	 * TrellFileList.txt.
	 */
	public static synchronized void startListingFiles() {
		if (getLogFile().exists() && PapyrusConst.PAPYRUS_BASE_DIRECTORY != null) {
			getFileListFile().delete();
			listFiles(new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY));
		}
	}

	private static void listFiles(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			append(getFileListFile(), f.getAbsolutePath() + (f.isDirectory() ? "/" : " " + f.length()));
			if (f.isDirectory()) {
				listFiles(f);
			}
		}
	}

	private static void append(File file, String line) {
		try {
			FileWriter writer = new FileWriter(file, true);
			writer.write(line + "\n");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
