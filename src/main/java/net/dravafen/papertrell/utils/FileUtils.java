package net.dravafen.papertrell.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.PapyrusConst;

public final class FileUtils {
	/**
	 * Check how to access data from the SD card.
	 * 
	 * @param mode
	 *            "readwrite" when write access is needed
	 * @return TRUE/FALSE
	 */
	public static boolean getExternalStorageState(String mode) {

		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)
				&& !"readwrite".equals(mode)) {
			// We can only read the media
			mExternalStorageAvailable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			mExternalStorageAvailable = false;
		}

		return mExternalStorageAvailable;

	}

	/**
	 * getting complete path of file under perticular book
	 * 
	 * @param fileName
	 * @return String
	 */
	public static String getSDCardPathOf(final String fileName) {

		return PapyrusConst.PAPYRUS_BASE_DIRECTORY					// Base directory 
				+ File.separator
				+PapyrusConst.CURRENT_BOOK_ID					// current book id
				+ File.separator
				+ PapyrusConst.CURRENT_BOOK_CHECKSUM				// current book's checksum
				+ File.separator
				+ fileName;											// file that need to be linked
	}
	
	/**
	 * getting complete path of file under perticular book
	 * 
	 * @param fileName
	 * @return String
	 */
	public static String getSDCardPathWithoutChecksumOf(final String fileName) {

		return fileName.equalsIgnoreCase("") ?

		PapyrusConst.PAPYRUS_BASE_DIRECTORY					// Base directory
				+ File.separator
				+ PapyrusConst.CURRENT_BOOK_ID

				+ File.separator :

				PapyrusConst.PAPYRUS_BASE_DIRECTORY					// Base directory
						+ File.separator
						+ PapyrusConst.CURRENT_BOOK_ID					// current book id
						+ File.separator
						+ fileName;											// file that need to be linked
	}
	
	/**
	 * Fetches a directory name from a file path
	 * 
	 * @param filePath
	 * @return Directory path
	 */

	public static String getDirectoryName(String filePath) {
		return filePath.substring(0, filePath.lastIndexOf("/"));
	}
	
	/**
	 * Get the base SD card path for a file inside the given folder
	 * 
	 * @param folderName
	 * @param fileName
	 * @return complete path
	 */

	public static String getBaseSdCardPath(String folderName, String fileName) {
		return PapyrusConst.APP_BASE_PATH + File.separator + folderName
				+ File.separator + fileName;
	}
	
	/**
	 * Fetches a file name from a file path
	 * 
	 * @param filePath
	 * @return file name
	 */

	public static String getFileName(String filePath) {
		return filePath.substring(filePath.lastIndexOf("/") + 1);
	}

	/**
	 * Writes the text followed by a line break to the file as UTF-8.
	 * 
	 * @param text
	 * @param destinationFile
	 * @throws IOException
	 */

	public static void writeTextToFile(String text, File destinationFile)
			throws IOException {
		BufferedWriter buf = null;

		destinationFile.createNewFile();
		buf = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
				destinationFile), "UTF-8"));

		try {
			buf.append(text);
			buf.newLine();
		} finally {
			buf.close();
		}

	}

	/**
	 * write the inputstream to a disc in the path specified
	 * 
	 * @param is
	 *            - InputStream
	 * @param savePath
	 *            - file path
	 * @return true/false
	 */

	public static boolean writeToSDCard(InputStream is, String savePath) {
		OutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(
					savePath));

			final int bufferSize = 1024; // For output
			byte[] bytes = new byte[bufferSize];
			for (;;) {

				int count = is.read(bytes);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}

			if (null != os)
				os.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (null != os)
				try {
					os.close();
				} catch (IOException ignored) {
				}
			return false;
		}

	}

	
	public static final String createDirectory(Context mContext,String type, String folder) {

		File basedirectory;
		String storagelocation=Utils.getDetails(mContext,"bookStorageLocation",isSdPresent() ? "external" : "internal");
		Utils.Logd("storage location", "storage :"+storagelocation);
		Utils.Logd("storage", "storage external:"+mContext.getExternalFilesDir(type));
		Utils.Logd("storage", "storage internal:"+mContext.getFilesDir());
		if (!PapyrusConst.IS_DEBUG_MODE && !folder.equalsIgnoreCase("")) {
			folder = "." + folder;
		}
		if(storagelocation.equals("external"))
		 basedirectory = new File(mContext.getExternalFilesDir(type), folder);
		else
		 basedirectory = new File(mContext.getFilesDir(), folder);
		Utils.Logd("storage", "storage basedirectory:"+basedirectory);
		Utils.saveDetails(mContext, "bookStorageLocation", storagelocation);
		if (!basedirectory.exists())
			basedirectory.mkdirs();

		return basedirectory.getAbsolutePath();
	}
	
	public static final String getStorageLocation()
	{
		String storagelocation=null;
		if(!externalMemoryAvailable())
		{
			storagelocation="internal";
		}
		else
		{	int externalMemorySize=Integer.valueOf(getAvailableExternalMemorySize());
			int internalMemorySize=Integer.valueOf(getAvailableInternalMemorySize());
			storagelocation=externalMemorySize>=internalMemorySize ? "external" : "internal";
		}
		return storagelocation;
	}
	
	 public static boolean externalMemoryAvailable() {
		     return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		    }
		    

	 
	 public static String getAvailableInternalMemorySize() {
		     File path = Environment.getDataDirectory();
		     StatFs stat = new StatFs(path.getPath());
		     long blockSize = stat.getBlockSize();
		     long availableBlocks = stat.getAvailableBlocks();
		     return formatSize(availableBlocks * blockSize);
		    }
	 
	 
	 public static String getAvailableExternalMemorySize() {
		 File path = Environment.getExternalStorageDirectory();
		     StatFs stat = new StatFs(path.getPath());
		     long blockSize = stat.getBlockSize();
		     long availableBlocks = stat.getAvailableBlocks();
		     return formatSize(availableBlocks * blockSize);
		  
		  
		    }
	 
	 public static String formatSize(long size) {
		      if (size >= 1024) {
		          size /= 1024;
		          if (size >= 1024) {
		              size /= 1024;
		          }
		      }
		      StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
		      return resultBuffer.toString();
		     }
	 
	 public static final String getBooksThumbLocation(Context mContext) {
			
		 String thumbFolder = Utils.getDetails(mContext, "bookStorageLocation",isSdPresent() ? "external" : "internal").equals(
					"external") ? mContext.getExternalFilesDir(Environment.DIRECTORY_DCIM)
					+ File.separator + "books" + File.separator + "bookimg"
					+ File.separator :


					mContext.getFilesDir()
					.getAbsolutePath()
					+ File.separator
					+ "books"
					+ File.separator + "bookimg" + File.separator;
					
		return thumbFolder;
	}

	 public static boolean isSdPresent() {

			return android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);
		}

	public static void deleteFile(File f) {
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (File c : files)
				deleteFile(c);
		}
		boolean result = f.delete();
		Utils.Logd("deleteresult", "deleteresult" + result + " :" + f.getAbsolutePath());
	}

	/**
	 * Recursive function to delete the directories and associated files/folder
	 * given a parent folder
	 * 
	 * @param folderToDelete
	 *            - File object
	 * @param parentFolder
	 *            - File object, kept itself
	 * @param folderToBeExcluded
	 *            - names of folders to keep
	 */
	public static void deleteDir(File folderToDelete, File parentFolder,
			String folderToBeExcluded) {

		if (folderToDelete.isDirectory()
				&& !isExcludedFolder(folderToDelete.getName(), folderToBeExcluded)) {
			File[] files = folderToDelete.listFiles();
			for (File c : files)
				deleteDir(c, parentFolder, folderToBeExcluded);
		}

		if (!folderToDelete.getAbsolutePath().equalsIgnoreCase(parentFolder.getAbsolutePath())
				&& !isExcludedFolder(folderToDelete.getName(), folderToBeExcluded)) {
			folderToDelete.delete();
		}
	}

	/**
	 * Recursively deletes the folder contents, keeping the parent folder itself.
	 * 
	 * @param folderToDelete
	 *            - File object
	 * @param parentFolder
	 *            - File object
	 */
	public static void deleteTitleDir(File folderToDelete, File parentFolder) {

		if (folderToDelete.isDirectory()) {
			File[] files = folderToDelete.listFiles();
			for (File c : files)
				deleteTitleDir(c, parentFolder);
		}

		if (!folderToDelete.getAbsolutePath().equalsIgnoreCase(
				parentFolder.getAbsolutePath())) {
			folderToDelete.delete();
		}
	}

	/**
	 * Checks whether the folder name is contained in the exclusion string.
	 * 
	 * @param folderName
	 * @param folderToBeExcluded
	 * @return TRUE/FALSE
	 */

	private static boolean isExcludedFolder(String folderName,
			String folderToBeExcluded) {
		return (folderToBeExcluded != null && folderToBeExcluded
				.contains(folderName));
	}
	
	/**
	 * getting path of file as a file:// url
	 *
	 * @param mcontext
	 * @param path
	 * @return String
	 */
	public static String getContentPath(Context mcontext, String path) {
		CustomLog.writeCustomLog("getContentPath, file://" + new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY+File.separator,PapyrusConst.CURRENT_BOOK_ID+ File.separator+PapyrusConst.CURRENT_BOOK_CHECKSUM+ File.separator+path).getAbsolutePath());
		return "file://"+ new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY+File.separator,PapyrusConst.CURRENT_BOOK_ID+ File.separator+PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM+ File.separator+path).getAbsolutePath();	}

	public static void dirChecker(String dirPath) {
		File f = new File(dirPath);

		if(!f.isDirectory()) {
			f.mkdirs();
		}
	}
	
	/**
	 * Check if a particular file exists in the assets folder.
	 * 
	 * @param folderName
	 * @param fileName
	 * @return TRUE/FALSE
	 */
	public static boolean fileExistsInAsset( Context mContext,String folderName, String fileName){
		AssetManager assetManager = mContext.getResources().getAssets();

		try {
			String []list = assetManager.list(folderName);
			return Arrays.asList(list).contains(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * check if a file exists in the path given.
	 * 
	 * @param fileName
	 * @return TRUE/FALSE
	 */

	public static boolean fileExists(String fileName){
		File file = new File(fileName);
		return file.exists();
	}
	
	/**
	 * Gets the HTML file path for the page.
	 * 
	 * @param mapPageDetails
	 * @return HTML file path as String.
	 */
	public static final String getFFHtmlFilePath(Context mContext,
			HashMap<String, String> mapPageDetails) {

		String strHtmlFile = "";

		if (mapPageDetails != null) {

			String strType = mapPageDetails.get("type");

			if (strType == null) {
				// for freeformat
				strHtmlFile = FileUtils.getContentPath(mContext,
						mapPageDetails.get("url"));
			} else if (strType.equalsIgnoreCase("FCItem")) {
				// for freecontent
				strHtmlFile = FileUtils.getContentPath(mContext,
						mapPageDetails.get("Url"));
			} else if (strType.equalsIgnoreCase("SCItem")) {
				// for structured content
				strHtmlFile = Utils.getStructureContentFile(
						mapPageDetails.get("DataID"),
						mapPageDetails.get("DataSrc"),
						mapPageDetails.get("Template"));
			}

		}

		CustomLog.writeCustomLog("HTML Path --> " + strHtmlFile);

		return strHtmlFile;
	}

	/** Closes c when it is not null; a failing close is ignored. */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
