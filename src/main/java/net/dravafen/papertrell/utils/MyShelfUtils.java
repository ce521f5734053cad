package net.dravafen.papertrell.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Patterns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.dravafen.papertrell.baselibrary.ImageLoader;
import net.dravafen.papertrell.baselibrary.PapyrusConst;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Paths here are built from PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY, which
 * checkBookShelfPath rewrites, so results depend on whether that ran first.
 */
public class MyShelfUtils {

	/**
	 * Accepts only a leading # with 6 or 3 hex digits: "#1A2B3C" and "#abc" match, "1A2B3C" and
	 * "#1A2B" do not.
	 */
	private static final String HEX_PATTERN = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$";
	private final String[] okFileExtensions = new String[] { "jpg", "png", "gif", "jpeg" };
	private static File file = null;

	/**
	 * A helper method to check if the string is URL.
	 * @param value
	 *        String value to be checked for validity.
	 * @return True if value is a URL else returns false.
	 */
	public boolean checkIfUrl(String value) {
		// matches() requires the whole string to be a URL, not just contain one.
		return Patterns.WEB_URL.matcher(value).matches();
	}

	public String convertNodeListToString(NodeList propertyList) throws TransformerException {
		StringWriter sw = new StringWriter();
		String result = "";
		Transformer serializer = TransformerFactory.newInstance().newTransformer();
		try {
			// All nodes are written one after another into the same writer, so the result is their
			// concatenation. If any transform fails, "" is returned even when earlier nodes
			// succeeded.
			for (int i = 0; i < propertyList.getLength(); i++) {
				serializer.transform(new DOMSource(propertyList.item(i)), new StreamResult(sw));
			}
			result = sw.toString();
		} catch (TransformerException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * A utility method to convert String to Input Stream
	 * 
	 * @param XmlString
	 *        - String to be converted.
	 * @return ByteArrayInputStream returns InputStream equivalent to the string.
	 */
	public InputStream convertStringToInputStream(String XmlString) {

		try {
			// Encodes as UTF-8; returns null if conversion fails.
			InputStream is = new ByteArrayInputStream(XmlString.getBytes("UTF-8"));
			return is;
		} catch (Exception ex) {
			Log.e("String-InputStream", ex.getMessage());
		}
		return null;

	}

	public boolean checkIfFileExists() {
		boolean fileExist = false;
		// Also stores the checked file in the static field.
		file = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + "/app.xml");
		if (file != null && file.exists()) {
			fileExist = true;
		}
		return fileExist;
	}

	/**
	 * A utility method to check if the string is an image
	 * 
	 * @param fileName
	 *        - String value to be checked.
	 * @return boolean returns true if string is an Image else false.
	 */
	public boolean checkIfItsImage(String fileName) {
		for (String extension : okFileExtensions) {
			// Case-insensitive suffix test without a dot: "Cover.JPG" and "icon_png" both count as
			// images.
			if (fileName.toLowerCase().endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the lowercase name of the image given with URI value.
	 * 
	 * @param fileUrl
	 * @return String lowercase name of the image.
	 */
	public String returnImageName(String fileUrl) {
		int slashIndex = fileUrl.lastIndexOf('/');
		if (slashIndex > 0 && slashIndex < fileUrl.length() - 1) {
			return fileUrl.substring(slashIndex + 1).toLowerCase();
		} else {
			return fileUrl;
		}

	}

	/**
	 * Returns null when app.xml is absent; the caller owns and must close the stream.
	 */
	public InputStream readAppXml() {
		InputStream inputStream = null;
		try {
			if (checkIfFileExists()) {
				inputStream = new FileInputStream(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + "/app.xml");
			}
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}
		return inputStream;
	}

	public String ConvertToString(Document response) {

		String xmlString = "";
		try {

			DOMSource domSource = new DOMSource(response);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			Log.v("NIDHN", "XML IN STRING " + writer.toString());
			xmlString = writer.toString();

		} catch (TransformerException ex) {
			ex.printStackTrace();
		}
		return xmlString;

	}

	/**
	 * Creates the shelf folders first, then overwrites app.xml with the UTF-8 bytes of the string.
	 */
	public void copyFileAsset(String result) {
		File file = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + "/app.xml");
		OutputStream out = null;
		try {
			createBookShelfFolder(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY);
			InputStream in = new ByteArrayInputStream(result.getBytes("UTF-8"));
			out = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}

			out.close();
			in.close();
		} catch (IOException e) {
			Log.v("Nidhin", "ERROR:_" + e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.v("Nidhin", "ERROR:_" + e.getMessage());
				}
			}
		}

	}

	/**
	 * validate hex with regular expression
	 * 
	 * @param hexColorCode
	 *        hex for validation
	 * @return true valid hex, false invalid hex
	 */
	public boolean checkIfValidColor(final String hexColorCode) {

		Pattern pattern = Pattern.compile(HEX_PATTERN);
		Matcher matcher = pattern.matcher(hexColorCode);
		return matcher.matches();

	}

	/**
	 * Ensures the base folder and its Media and content subfolders exist; mkdirs also creates
	 * missing parents.
	 */
	public void createBookShelfFolder(String path) {

		File newDir = new File(path);
		if (!newDir.exists()) {
			newDir.mkdirs();
		}

		File mediaDir = new File(path + File.separator + "Media/");
		if (!mediaDir.exists()) {
			mediaDir.mkdirs();
		}

		File contentDir = new File(path + File.separator + "content/");
		if (!contentDir.exists()) {
			contentDir.mkdirs();
		}
	}

	/**
	 * If the last segment is "BookShelf" or ".BookShelf" the shelf id is appended, otherwise the
	 * last segment is replaced. With id "42", "/sdcard/BookShelf" and "/sdcard/BookShelf/7" both
	 * become "/sdcard/BookShelf/42", so repeat calls keep the same path.
	 */
	public void checkBookShelfPath() {

		String[] path = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY.split("/");
		if (path[path.length - 1] != null && PapyrusConst.BOOK_SHELF_ID != null) {
			if (path[path.length - 1].equals("BookShelf") || path[path.length - 1].equals(".BookShelf")) {
				PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY
						+ File.separator + PapyrusConst.BOOK_SHELF_ID;
			} else {
				path[path.length - 1] = PapyrusConst.BOOK_SHELF_ID;
				int n = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY.lastIndexOf("/");
				if (n != -1) {
					PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY
							.substring(0, n) + File.separator + PapyrusConst.BOOK_SHELF_ID;
				}

			}

		}

	}

	/**
	 * Downloads the shelf image from the given URL and caches it, unless it is
	 * already cached.
	 * 
	 * @param imageUrl
	 *        - URL of the image.
	 */
	public static void saveShelfImages(String imageUrl) {
		// The cache key is always the original URL, even after a redirect, so later lookups by
		// that URL find the image.
		if (!ImageLoader.isImageCached(imageUrl, "")) {
			InputStream inputStream = null;
			HttpURLConnection urlConnection = null;
			try {

				URL url = new URL(imageUrl);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setReadTimeout(5000);
				urlConnection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
				urlConnection.addRequestProperty("User-Agent", "Mozilla");
				urlConnection.addRequestProperty("Referer", "google.com");

				boolean redirect = false;
				// normally, 3xx is redirect
				int status = urlConnection.getResponseCode();
				// Only 301, 302 and 303 are followed, for a single hop. Other non-200 statuses
				// fall through, and the resulting IOException is logged.
				if (status != HttpURLConnection.HTTP_OK) {
					if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM
							|| status == HttpURLConnection.HTTP_SEE_OTHER)
						redirect = true;
				}
				if (redirect) {

					// get redirect url from "location" header field
					String newUrl = urlConnection.getHeaderField("Location");
					if (!ImageLoader.isImageCached(imageUrl, "")) {
						// open the new connection again
						urlConnection.disconnect();
						urlConnection = (HttpURLConnection) new URL(newUrl).openConnection();
					}
				}
				urlConnection.connect();
				inputStream = urlConnection.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				String cacheKey = imageUrl;
				ImageLoader.cacheImage(bitmap, cacheKey, "");
			} catch (IOException e) {
				Log.e("NIDHIN", "CACHING IMAGE -----> " + e.getMessage());
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						Log.e("NIDHIN", "CACHING IMAGE -----> " + e.getMessage());
					}
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}
	}
}
