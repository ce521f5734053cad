/*
 * Opens HTTP connections for the social layer: a POST that writes a body and returns the
 * connection, GETs that return the response stream only on status 200 or 201, and GETs that return
 * a connection not yet connected, for the caller to drive. Every method first passes the URL
 * through getURLWithLang, which appends the language code from BookShelfTheme.LANGUAGE_CODE. The
 * variants that take headerParam add HTTP Basic authorization built from it. Exceptions are
 * printed and swallowed, so the POST and stream methods return null on failure.
 */
package net.dravafen.papertrell.sociallayer;

import android.util.Base64;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.utils.CustomLog;

public class HTTPHandler {
	
	public static HttpURLConnection postUpdatedWebRequest(String strURL,
			String strContentType, String strPostData) {
		URL url;
		HttpURLConnection con = null;
		String agent = "Mozilla/4.0";

		try {
			
			strURL = getURLWithLang(strURL);
			url = new URL(strURL);
			con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", agent);
			con.setRequestProperty("Content-Type", strContentType);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			// writeBytes below sends the low eight bits of each char, one byte per char, so this
			// char count equals the number of bytes written.
			con.setRequestProperty("Content-Length",
					Integer.toString(strPostData.length()));
			// Opening the output stream connects; the caller reads the response from the returned
			// connection afterwards.
			DataOutputStream dos = new DataOutputStream(con.getOutputStream());
			dos.writeBytes(strPostData);
			dos.flush();
			dos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			// If any step fails, including writing the body, the connection is disconnected and
			// null is returned instead.
			if (con != null) {
				con.disconnect();
			}
			con = null;
		}
		return con;
	}
	
	public static InputStream getUpdatedWebResponse(String strURL) {

		InputStream istream = null;
		try {
			strURL = getURLWithLang(strURL);
			URL url = new URL(strURL);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			// getResponseCode sends the request; any other status, such as 404, leaves the result
			// null.
			int ResponseCode = con.getResponseCode();
			if (ResponseCode == HttpURLConnection.HTTP_OK
					|| ResponseCode == HttpURLConnection.HTTP_CREATED) {

				istream = con.getInputStream();
			} 
		} catch (Exception ex) {

			ex.printStackTrace();
		}
		return istream;
	}
	
	public static HttpURLConnection getHttpURLConnection(String strURL) {

		HttpURLConnection con = null;
		try {
			
			strURL = getURLWithLang(strURL);
			URL url = new URL(strURL);
			// No request is sent here; the caller may set more options before connecting.
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			
		} catch (Exception ex) {

			ex.printStackTrace();
		}
		return con;
	}

	public static InputStream getUpdatedWebResponse(String strURL,
			String headerParam) {

		InputStream istream = null;
		try {
			
			strURL = getURLWithLang(strURL);
			URL url = new URL(strURL);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			// NO_WRAP keeps the Base64 text on one line, because a line break would end the header
			// value.
			con.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString(headerParam.getBytes("UTF-8"), Base64.NO_WRAP));
			int ResponseCode = con.getResponseCode();
			if (ResponseCode == HttpURLConnection.HTTP_OK
					|| ResponseCode == HttpURLConnection.HTTP_CREATED) {

				istream = con.getInputStream();
			} 
		} catch (Exception ex) {

			ex.printStackTrace();
		}
		return istream;
	}
	
	public static HttpURLConnection getHttpURLConnection(String strURL,
			String headerParam) {

		HttpURLConnection con = null;
		try {

			strURL = getURLWithLang(strURL);
			URL url = new URL(strURL);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString(headerParam.getBytes("UTF-8"), Base64.NO_WRAP));

		} catch (Exception ex) {

			ex.printStackTrace();
		}
		
		return con;
	}
	
	private final static String getURLWithLang(String urlToAppend) {
		
		// A null or empty code leaves the URL unchanged. With code "fr", "/list" becomes
		// "/list?langCode=fr" and "/list?p=1" becomes "/list?p=1&langCode=fr".
		if (BookShelfTheme.LANGUAGE_CODE != null && !BookShelfTheme.LANGUAGE_CODE.equals("")) {
			
			if (urlToAppend.contains("?")) { // if already a parameter is appended
				urlToAppend = urlToAppend + "&langCode=" + BookShelfTheme.LANGUAGE_CODE;
			} else {
				urlToAppend = urlToAppend + "?langCode=" +BookShelfTheme.LANGUAGE_CODE ;
			}
		}

		CustomLog.writeCustomLog("getURLWithLang, url --> "+ urlToAppend);
		return urlToAppend;
	}
}
