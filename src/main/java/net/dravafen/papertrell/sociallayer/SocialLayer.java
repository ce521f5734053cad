/*
 * Builds request URLs and XML bodies for a remote web service and sends them through HTTPHandler.
 * The calls cover registration, sign-in, purchases and subscriptions, store and library listings,
 * logging, and social actions (comments, likes, loves, ratings) on book content. Read-style calls
 * return the raw stream from HTTPHandler.getUpdatedWebResponse. Posting calls go through
 * postUpdatedWebRequest and then getStream, which hands back a stream only when the server answers
 * HTTP 200. Most failures are caught inside the method and logged through logError (which drops
 * the query string) or printed, and reach the caller as a null stream. postComment instead reports
 * its outcome through the optional SocialLayerListener, and social calls first normalise their key
 * through getContextKey.
 */
package net.dravafen.papertrell.sociallayer;

import android.annotation.SuppressLint;
import android.text.format.DateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Date;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.utils.CustomLog;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * Only the listener is per-instance state. The instance methods cover registration, login, the
 * token request and the social actions; the rest are static and need no instance.
 */
public class SocialLayer {
	// GET uses only the part after the split character of a context key,
	// SET keeps both parts together
	private static final int ACTION_TYPE_GET = 1;
	private static final int ACTION_TYPE_SET = 2;

	/**
	 * Receives postComment outcomes. It stays null with the no-argument constructor, and
	 * onCommentPosted then drops the result without error.
	 */
	private SocialLayerListener listener = null;
	HTTPHandler httphandler = new HTTPHandler();

	public SocialLayer() {
	}

	public SocialLayer(SocialLayerListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns 0 when no GPS tracker has been set, so a caller cannot tell a missing tracker from a
	 * reading of exactly zero.
	 */
	private static double getCurrLatitude() {
		double currLatitude = 0;
		if (PapyrusBaseLibraryActivity.gpsTracker != null) {
			currLatitude = PapyrusBaseLibraryActivity.gpsTracker.getLatitude();
		}
		return currLatitude;
	}

	/**
	 * Same rule as getCurrLatitude: 0 when the shared tracker is null, otherwise the tracker's
	 * current longitude.
	 */
	private static double getCurrLongitude() {
		double currLongitude = 0;
		if (PapyrusBaseLibraryActivity.gpsTracker != null) {
			currLongitude = PapyrusBaseLibraryActivity.gpsTracker
					.getLongitude();
		}
		return currLongitude;
	}

	private static String getFinalUrl(String url) {
		return url;
	}

	/**
	 * entityName and entityValue must be non-null, because equals is called on them before the
	 * try; an empty string leaves that query parameter out.
	 */
	public InputStream registerUser(String deviceID, String headerParams,
			String entityName, String entityValue) {
		InputStream instream = null;

		// Example: deviceID "d1", entityName "" and entityValue "v" give
		// "user/Register?deviceId=d1&deviceType=Android&value=v". No value is URL-encoded, and the
		// base here is MBLURB_REGISTER_URL, not MBLURB_WEBSERVICE_URL.
		String strURL = MBConst.MBLURB_REGISTER_URL + "user/Register?"
				+ "deviceId=" + deviceID + "&deviceType=Android"
				+ (entityName.equals("") ? "" : "&entityName=" + entityName)
				+ (entityValue.equals("") ? "" : "&value=" + entityValue);
		try {
			// The two-argument overload passes headerParams along with the request; the sign-in
			// and connect calls use the same overload for their credential strings.
			instream = HTTPHandler
					.getUpdatedWebResponse(strURL, headerParams);
		} catch (Exception e) {
			logError(strURL, "registerUser",
					e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * postData is sent unchanged as a text/xml body. The boolean is appended by string conversion,
	 * so the query ends in "skipSignup=true" or "skipSignup=false".
	 */
	public static InputStream savePurchaseInfo(String postData,
			String accesstoken, boolean value) {
		InputStream in = null;
		String strURL = MBConst.MBLURB_WEBSERVICE_URL
				+ "purchase/save?accesstoken=" + accesstoken + "&skipSignup="
				+ value;
		try {
			String contentType = "text/xml";
			HttpURLConnection connection = HTTPHandler.postUpdatedWebRequest(
					strURL, contentType, postData);
			in = getStream(connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return in;
	}

	/**
	 * Same post-and-getStream flow as savePurchaseInfo, without the skipSignup flag. Both the URL
	 * and the body are written to the debug log before sending.
	 */
	public static InputStream saveSubscriptionPurchaseInfo(String postData,
			String accesstoken) {
		InputStream in = null;
		String strURL = MBConst.MBLURB_WEBSERVICE_URL
				+ "subscription/save?accesstoken=" + accesstoken;
		Utils.Logd("tester_subscription", "tester_subscription" + strURL
				+ "postData" + postData);
		try {
			String contentType = "text/xml";
			HttpURLConnection connection = HTTPHandler.postUpdatedWebRequest(
					strURL, contentType, postData);
			in = getStream(connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return in;
	}

	/**
	 * A plain GET with the token in the query; any exception is logged and null returned.
	 */
	public static InputStream verifySubscrition(String accesstoken) {
		InputStream instream = null;
		String url = MBConst.MBLURB_WEBSERVICE_URL
				+ "/subscription/verify?accesstoken=" + accesstoken;
		try {
			instream = HTTPHandler.getUpdatedWebResponse(url);
		} catch (Exception e) {
			logError(url, "verifySubscrition", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * titleID becomes a path segment, and the boolean is appended as the literal text true or
	 * false.
	 */
	public static InputStream getPurchaseVerfication(String titleID,
			String accesstoken, boolean value) {
		InputStream instream = null;
		String url = MBConst.MBLURB_WEBSERVICE_URL
				+ "Purchase/TitlePurchaseVerification/" + titleID
				+ "?accesstoken=" + accesstoken + "&skipSignup=" + value;
		Utils.Logd("tester_skip_verify", "tester_skip_verify_url" + url);
		try {
			instream = HTTPHandler.getUpdatedWebResponse(url);
		} catch (Exception e) {
			logError(url, "getPurchaseVerfication", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * Encryptedusername goes along as the header parameter. Only bookShelfID is URL-encoded;
	 * deviceID is inserted as given.
	 */
	public InputStream bookshelfregisterUser(String deviceID,
			String Encryptedusername, String bookShelfID, boolean value) {
		InputStream instream = null;
		String strURL = "";
		try {
			strURL = MBConst.MBLURB_WEBSERVICE_URL + "user/signup?"
					+ "deviceId=" + deviceID + "&deviceType=Android"
					+ "&appid=" + URLEncoder.encode(bookShelfID, "UTF-8")
					+ "&skipSignup=" + value;
			Utils.Logd("tester_skip", "tester_skip_url : " + strURL
					+ " : headerparam : " + Encryptedusername);
		} catch (UnsupportedEncodingException e1) {
			// UTF-8 support is required on every Java platform, so this branch is practically
			// unreachable. If it did run, strURL would stay "" and the request below would still
			// be attempted with it.
			e1.printStackTrace();
		}

		try {
			instream = HTTPHandler.getUpdatedWebResponse(strURL,
					Encryptedusername);
		} catch (Exception e) {
			logError(strURL, "bookshelfregisterUser",
					e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * The network type is a path segment, for example "user/disconnect/{type}?accesstoken=...".
	 */
	public static InputStream disconnectSocialNetwork(
			String socialnetworktype, String accesstoken) {

		InputStream instream = null;
		String url = MBConst.MBLURB_WEBSERVICE_URL + "user/disconnect/"
				+ socialnetworktype + "?accesstoken=" + accesstoken;

		try {
			instream = HTTPHandler.getUpdatedWebResponse(url);
		} catch (Exception e) {
			logError(url, "disconnectSocialNetwork", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * Signs in through MBLURB_REGISTER_URL with the user id as a path segment after the network
	 * type. headerParams carries the credentials outside the URL.
	 */
	public static InputStream userSignIn(String userID, String headerParams,
			String deviceID, String appid, String socialNetworktype) {
		InputStream instream = null;
		String strURL = MBConst.MBLURB_REGISTER_URL + "user/signin/"
				+ socialNetworktype + "/" + userID + "?deviceid=" + deviceID
				+ "&devicetype=" + "Android" + "&appid=" + appid;

		try {
			instream = HTTPHandler
					.getUpdatedWebResponse(strURL, headerParams);
		} catch (Exception e) {
			logError(strURL, "userSignIn",
					e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * The phrase is passed as the header parameter rather than in the URL; the user name goes into
	 * the path without encoding.
	 */
	public static InputStream userConnect(String userName, String phrase,
			String socialnetworktype, String accesstoken) {
		InputStream instream = null;
		String strURL = MBConst.MBLURB_REGISTER_URL + "User/Connect/"
				+ socialnetworktype + "/" + userName + "?accesstoken="
				+ accesstoken;

		try {
			instream = HTTPHandler.getUpdatedWebResponse(strURL, phrase);
		} catch (Exception e) {
			logError(strURL, "userConnect",
					e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * userName and password are URL-encoded so characters such as '&' or '=' cannot split the
	 * query. encrypted=true is always sent, so callers are expected to pass the password in the
	 * form the server expects for that flag.
	 */
	public InputStream loginUser(String userName, String password,
			String deviceID) {
		InputStream instream = null;
		String strURL = "";
		try {
			strURL = MBConst.MBLURB_WEBSERVICE_URL
					+ "Register/Login?userName="
					+ URLEncoder.encode(userName, "UTF-8") + "&password="
					+ URLEncoder.encode(password, "UTF-8") + "&deviceId="
					+ deviceID + "&deviceType=Android&encrypted=true";
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "loginUser", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * The header parameter joins password and user name with a colon, password first. For example,
	 * "pw" and "ann" give "pw:ann".
	 */
	public static InputStream setpassword(String userName, String password,
			String socialnetworktype, String accesstoken) {
		InputStream instream = null;

		String strURL = "";
		String headerparam = "";
		try {
			strURL = MBConst.MBLURB_WEBSERVICE_URL + "user/disconnect/"
					+ socialnetworktype + "?accesstoken=" + accesstoken;
			headerparam = password + ":" + userName;

			instream = HTTPHandler.getUpdatedWebResponse(strURL, headerparam);
		} catch (Exception e) {
			logError(strURL, "setpassword", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * Same query as loginUser, with the current access token appended so the server can relate the
	 * login to an existing session.
	 */
	public static InputStream loginMergeUser(String userName, String password,
			String deviceID, String accesstoken) {
		InputStream instream = null;
		String strURL = "";
		try {
			strURL = MBConst.MBLURB_WEBSERVICE_URL
					+ "register/Login?userName="
					+ URLEncoder.encode(userName, "UTF-8") + "&password="
					+ URLEncoder.encode(password, "UTF-8") + "&deviceId="
					+ deviceID + "&deviceType=Android&encrypted=true"
					+ "&accesstoken=" + accesstoken;
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "loginMergeUser", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * The header parameter has three colon-separated parts: the user name, the password after
	 * TextUtils.getEncryptedData, and the literal marker "encrypted".
	 */
	public static InputStream bookshelfSignIn(String deviceID, String deviceType1, String bookshelfID, String userName, String password) {
		InputStream instream = null;
		String strURL = "";
		String headerparam = "";
		try {
			strURL = MBConst.MBLURB_WEBSERVICE_URL
					+ "user/signin?"
					+ "deviceid=" + deviceID + "&devicetype=" + deviceType1 + "&appid="
					+ URLEncoder.encode(bookshelfID, "UTF-8");
			headerparam = userName + ":"
					+ TextUtils.getEncryptedData(password) + ":"
					+ "encrypted";
			instream = HTTPHandler
					.getUpdatedWebResponse(strURL, headerparam);
		} catch (Exception e) {
			logError(strURL, "bookshelfSignIn",
					e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * The single-argument URLEncoder.encode uses the platform default charset, unlike the explicit
	 * "UTF-8" used elsewhere. It throws no checked exception, so it sits outside the try.
	 */
	public static InputStream updateDisplayName(String displayName,
			String accesstoken) {
		InputStream instream = null;

		String strURL = MBConst.MBLURB_WEBSERVICE_URL
				+ "user/update/displayname?accesstoken=" + accesstoken
				+ "&displayName=" + URLEncoder.encode(displayName);
		try {
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "updateDisplayName", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * Logs in by a known user id instead of credentials; the id and device id are inserted
	 * unencoded.
	 */
	public static InputStream loginWithUserID(String userID, String deviceID) {

		InputStream instream = null;
		String strURL = MBConst.MBLURB_WEBSERVICE_URL + "User/Login?userid="
				+ userID + "&deviceId=" + deviceID + "&deviceType=Android";
		try {
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "loginWithUserID", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * Builds an OAuth-style query for Home/AccessToken and returns the raw response stream, or
	 * null if encoding or the request fails.
	 */
	public InputStream getAccessToken(String oauthToken, String oauthSignature,
			String userName, String appID) {
		// In the book-shelf app type, the caller's appID is replaced by
		// PapyrusConst.BOOK_SHELF_ID, so every token request from a shelf build names the shelf.
		// The two values are compared as resource strings.
		if (MBComponent.baseLibraryActivity
				.getResources()
				.getString(R.string.curr_app_type)
				.equals(MBComponent.baseLibraryActivity.getResources()
						.getString(R.string.app_type_book_shelf))) {
			appID = PapyrusConst.BOOK_SHELF_ID;
		}
		InputStream instream = null;
		String strURL = "";
		try {
			// The nonce comes from getRandomNo and the timestamp is System.currentTimeMillis, in
			// milliseconds. oauth_signature is sent with an empty value, and only the token,
			// nonce, app id and user name are URL-encoded.
			String paramString = ("oauth_consumer_key=" + "consumerkey") + "&"
					+ "oauth_token="
					+ URLEncoder.encode(oauthToken, "utf-8") + "&"
					+ "oauth_nonce="
					+ URLEncoder.encode(getRandomNo(), "utf-8") + "&"
					+ "oauth_timestamp=" + System.currentTimeMillis() + "&"
					+ "oauth_signature_method=HMAC-SHA1&" + "AppId="
					+ URLEncoder.encode(appID, "utf-8") + "&"
					+ "oauth_signature=" + "&" + "user_name="
					+ URLEncoder.encode(userName, "utf-8") + "&"
					+ "social_network_id=5";

			strURL = MBConst.MBLURB_WEBSERVICE_URL + "Home/AccessToken?"
					+ paramString;

			// The full URL, including the token, is written to the debug log.
			Utils.Logd("tester_skip_home_access", "tester_skip_home_access"
					+ strURL + " :paramString: " + paramString);

			instream = HTTPHandler.getUpdatedWebResponse(strURL);

		} catch (Exception e) {
			logError(strURL, "getAccessToken", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * Requests the stats access token for the current book.
	 * 
	 * @return InputStream
	 */
	public static InputStream getDefaultAccessToken() {
		InputStream instream = null;
		// AppId is read from the global CURRENT_BOOK_ID at call time, so the token follows
		// whichever book is current when this runs.
		String strURL = MBConst.MBLURB_WEBSERVICE_URL
				+ "Home/StatsAccessToken?AppId="
				+ PapyrusConst.CURRENT_BOOK_ID;
		try {
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "getDefaultAccessToken", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * Asks the server whether this device id is already registered for Android; the answer format
	 * is left to the caller's parser.
	 */
	public static InputStream deviceExists(String deviceID) {
		InputStream instream = null;
		String strURL = MBConst.MBLURB_WEBSERVICE_URL
				+ "Register/DeviceExist?deviceId=" + deviceID
				+ "&deviceType=Android";
		try {
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "deviceExists", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * Formats a random value in [0, 9999999) to exactly seven digits, padded with zeros. For
	 * example, 0.0001234 × 9999999 ≈ 1233.9999 rounds to "0001234".
	 */
	private String getRandomNo() {
		DecimalFormat df = new DecimalFormat("0000000");
		String s = df.format(Math.random() * 9999999);
		return s;
	}

	/**
	 * Synchronous: it builds the URL and XML, posts, reads the status code, disconnects, then
	 * reports through onCommentPosted. No stream is returned.
	 */
	@SuppressLint("NewApi")
	public void postComment(String contextKey, String commentMessage,
			String AccessToken, String ContextName, String appId,
			String InstanceParentId, String commentId) {

		Date d = new Date();
		// The format is local time without a zone offset, in the pattern yyyy-MM-dd'T'HH:mm:ss,
		// and it fills the DateModified element.
		CharSequence dateformat = DateFormat.format(
				"yyyy-MM-dd'T'HH:mm:ss", d);

		try {
			String strURL = null;
			String new_context_key = getContextKey(contextKey,
					ACTION_TYPE_SET);

			// InstanceParentId only picks the URL shape. When it is non-empty and equals the
			// literal all-zero GUID string, commentId is sent as the InstanceParentId parameter;
			// in every other case the parameter is left out.
			if (InstanceParentId != null
					&& !InstanceParentId.equalsIgnoreCase("")
					&& InstanceParentId
							.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
				strURL = MBConst.MBLURB_WEBSERVICE_URL
						+ "instance/create/comment?contextkey="
						+ URLEncoder.encode(new_context_key, "UTF-8")
						+ "&accesstoken=" + AccessToken + "&contextName="
						+ URLEncoder.encode(ContextName, "UTF-8") + "&appid="
						+ appId + "&InstanceParentId=" + commentId;
			} else {
				strURL = MBConst.MBLURB_WEBSERVICE_URL
						+ "instance/create/comment?contextkey="
						+ URLEncoder.encode(new_context_key, "UTF-8")
						+ "&accesstoken=" + AccessToken + "&contextName="
						+ URLEncoder.encode(ContextName, "UTF-8") + "&appid="
						+ appId;
			}

			// escape the comment so it cannot break or alter the XML body
			String escapedComment = commentMessage == null ? null
					: android.text.TextUtils.htmlEncode(commentMessage);

			String contentType = "text/xml";
			// A null comment becomes the text "null" inside Value through string concatenation.
			// The user id comes from the global MBConst.USER_ID, not from a parameter.
			String postData = "<Instance>" + "<ContextKey>"
					+ new_context_key + "</ContextKey>" + "<DateModified>"
					+ dateformat.toString() + "</DateModified>"
					+ "<InstanceValues>" + "<InstanceValue>"
					+ "<Entityname>Text</Entityname>" + "<Value>"
					+ escapedComment + "</Value>" + "</InstanceValue>"
					+ "</InstanceValues>" + "<UserID>"
					+ MBConst.USER_ID + "</UserID>"
					+ "</Instance>";

			HttpURLConnection connection = HTTPHandler.postUpdatedWebRequest(
					strURL, contentType, postData);
			// The status must be read before disconnect; disconnecting first would leave no
			// response to read. A null connection or an IOException gives 0.
			int responseCode = getResposeCode(connection);
			if (connection != null) {
				connection.disconnect();
			}
			// Both 200 and 201 count as success. Any other code, including the 0 from
			// getResposeCode, reports false.
			if (responseCode == 200 || responseCode == 201) {
				onCommentPosted(true);
			} else {
				onCommentPosted(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Encoding, network or XML-building failures all end here and are reported as false,
			// so the listener still hears about the failure.
			onCommentPosted(false);
		}
	}

	/**
	 * The body carries only DateModified from Utils.getDateNow. The result is null unless the
	 * server answers exactly 200.
	 */
	public InputStream createLike(String contextKey, String AccessToken,
			String ContextName, String appId) {
		InputStream in = null;
		String strURL = "";
		try {
			String new_context_key = getContextKey(contextKey,
					ACTION_TYPE_SET);
			strURL = MBConst.MBLURB_WEBSERVICE_URL
					+ "instance/create/like?contextkey="
					+ URLEncoder.encode(new_context_key, "UTF-8")
					+ "&accesstoken=" + AccessToken + "&contextName="
					+ URLEncoder.encode(ContextName, "UTF-8") + "&appid="
					+ appId;
			String postData = "<Instance>" + "<DateModified>"
					+ Utils.getDateNow() + "</DateModified>" + "</Instance>";
			String contentType = "text/xml";

			HttpURLConnection connection = HTTPHandler.postUpdatedWebRequest(
					strURL, contentType, postData);
			in = getStream(connection);

		} catch (Exception e) {
			logError(strURL, "createLike", e.getLocalizedMessage());
		}

		return in;
	}

	/**
	 * Same request shape as createLike against instance/create/love. Failures are both printed and
	 * passed to logError.
	 */
	public InputStream createLove(String contextKey, String AccessToken,
			String ContextName, String appId) {
		String strURL = "";
		InputStream in = null;
		try {

			String new_context_key = getContextKey(contextKey,
					ACTION_TYPE_SET);
			strURL = MBConst.MBLURB_WEBSERVICE_URL
					+ "instance/create/love?contextkey="
					+ URLEncoder.encode(new_context_key, "UTF-8")
					+ "&accesstoken=" + AccessToken + "&contextName="
					+ URLEncoder.encode(ContextName, "UTF-8") + "&appid="
					+ appId;

			String contentType = "text/xml";
			String postData = "<Instance>" + "<DateModified>"
					+ Utils.getDateNow() + "</DateModified>" + "</Instance>";

			HttpURLConnection connection = HTTPHandler.postUpdatedWebRequest(
					strURL, contentType, postData);
			in = getStream(connection);

		} catch (Exception e) {
			e.printStackTrace();
			logError(strURL, "createLove", e.getLocalizedMessage());
		}
		return in;
	}

	/**
	 * A null CreateOrUpdate throws inside the try and ends as a printed stack trace with a null
	 * return.
	 */
	public InputStream createRating(String contextKey, String AccessToken,
			String ContextName, String appId, int Ratingvalue,
			String CreateOrUpdate) {
		InputStream in = null;
		String strURL = null;
		try {

			String new_context_key = getContextKey(contextKey,
					ACTION_TYPE_SET);

			// Only "Create", in any letter case, hits the create endpoint; any other text goes to
			// instance/update/rating.
			if (CreateOrUpdate.equalsIgnoreCase("Create")) {
				strURL = MBConst.MBLURB_WEBSERVICE_URL
						+ "instance/create/rating?contextkey="
						+ URLEncoder.encode(new_context_key, "UTF-8")
						+ "&accesstoken=" + AccessToken + "&contextName="
						+ URLEncoder.encode(ContextName, "UTF-8")
						+ "&appid=" + appId;
			} else {
				strURL = MBConst.MBLURB_WEBSERVICE_URL
						+ "instance/update/rating?contextkey="
						+ URLEncoder.encode(new_context_key, "UTF-8")
						+ "&accesstoken=" + AccessToken + "&contextName="
						+ URLEncoder.encode(ContextName, "UTF-8")
						+ "&appid=" + appId;

			}

			String contentType = "text/xml";

			// The integer rating is appended as text, followed by a space inside Value. For
			// example, 4 gives "<Value>4 </Value>".
			String postData = "<Instance>"
					+ "<InstanceValues>"
					+ "<InstanceValue>"
					+ "<Entityname>Value</Entityname>"
					+ "<Value>"
					+ Ratingvalue
					+ " </Value>"
					+ " </InstanceValue>"
					+ " </InstanceValues>" + " </Instance>";

			HttpURLConnection connection = HTTPHandler.postUpdatedWebRequest(
					strURL, contentType, postData);
			in = getStream(connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return in;
	}

	/**
	 * getContextKey runs before the try, so a null contextKey throws to the caller instead of
	 * returning null. The key is encoded with TextUtils.utf8Encode.
	 */
	public InputStream deleteLove(String contextKey, String accessToken,
			String instanceId, String appId) {

		String new_context_key = getContextKey(contextKey,
				ACTION_TYPE_SET);
		String url = MBConst.MBLURB_WEBSERVICE_URL
				+ "instance/delete/love?contextkey="
				+ TextUtils.utf8Encode(new_context_key) + "&accesstoken="
				+ accessToken + "&appid=" + appId;
		InputStream instream = null;
		try {
			instream = HTTPHandler.getUpdatedWebResponse(url);
		} catch (Exception e) {
			logError(url, "deleteLove", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * Mirrors deleteLove against instance/delete/like, with the same SET key handling and the same
	 * exposure of a null key to the caller.
	 */
	public InputStream deleteLike(String contextKey, String accessToken,
			String instanceId, String appId) {

		String new_context_key = getContextKey(contextKey,
				ACTION_TYPE_SET);
		String url = MBConst.MBLURB_WEBSERVICE_URL
				+ "instance/delete/like?contextkey="
				+ TextUtils.utf8Encode(new_context_key) + "&accesstoken="
				+ accessToken + "&appid=" + appId;
		InputStream instream = null;
		try {
			instream = HTTPHandler.getUpdatedWebResponse(url);
		} catch (Exception e) {
			logError(url, "deleteLike", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * listType 1 asks for loves and any other value for likes. isEveryOne true sends own=false, so
	 * the server returns everyone's actions rather than only the caller's.
	 */
	public InputStream getUserActionList(String contextKey, String accessToken,
			int listType, boolean isEveryOne, String appID) {
		// Queries use the GET form, so only the part after the split character is sent, and it is
		// appended without URL encoding.
		String newContextKey = getContextKey(contextKey, ACTION_TYPE_GET);
		String url = MBConst.MBLURB_WEBSERVICE_URL
				+ "instance/get/"
				+ ((listType == 1) ? "loves" : "likes")
				+ "?contextkey="
				+ newContextKey
				+ "&accesstoken="
				+ accessToken
				+ "&own="
				+ ((isEveryOne == true) ? "false" : "true") + "&appid=" + appID;
		InputStream instream = null;
		try {
			instream = HTTPHandler.getUpdatedWebResponse(url);
		} catch (Exception e) {
			logError(url, "getUserActionList", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * Looks up the users registered on this device id.
	 */
	public static InputStream getUsers(String deviceId) {
		String url = MBConst.MBLURB_WEBSERVICE_URL + "Device/GetUser?deviceId="
				+ deviceId + "&deviceType=Android";
		InputStream instream = null;
		try {
			instream = HTTPHandler.getUpdatedWebResponse(url);
		} catch (Exception e) {
			logError(url, "getUsers", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * Forwards to the listener when one was supplied; otherwise the status is discarded.
	 */
	private void onCommentPosted(boolean status) {
		if (listener != null) {
			listener.onCommentPosted(status);
		}
	}

	/**
	 * Called from postComment with true for a 200 or 201 response, and false otherwise or on any
	 * exception.
	 */
	public interface SocialLayerListener {
		public void onCommentPosted(boolean status);
	}

	/**
	 * Every query value is UTF-8 encoded. A null accessToken or appID makes URLEncoder throw
	 * inside the try, which yields null.
	 */
	public InputStream getComments(String searchexpression, String accessToken,
			boolean isEveryOne, String appID) {

		String newSearchExpression = getContextKey(searchexpression,
				ACTION_TYPE_GET);
		InputStream instream = null;
		String strURL = "";
		try {
			String paramString = ("searchexpression=" + URLEncoder.encode(
					newSearchExpression, "utf-8"))
					+ "&"
					+ "accesstoken="
					+ URLEncoder.encode(accessToken, "utf-8")
					+ "&"
					+ "own="
					+ ((isEveryOne == true) ? "false" : "true") + "&"
					+ "appid=" + URLEncoder.encode(appID, "utf-8");

			strURL = MBConst.MBLURB_WEBSERVICE_URL + "instance/get/Comments?"
					+ paramString;
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "getComments", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * Same parameters and own-flag mapping as getComments, sent to search/get/All instead of
	 * instance/get/Comments.
	 */
	public InputStream getAllCommentCount(String searchexpression,
			String accessToken, boolean isEveryOne, String appID) {

		String newSearchExpression = getContextKey(searchexpression,
				ACTION_TYPE_GET);
		InputStream instream = null;
		String strURL = "";
		try {
			String paramString = ("searchexpression=" + URLEncoder.encode(
					newSearchExpression, "utf-8"))
					+ "&"
					+ "accesstoken="
					+ URLEncoder.encode(accessToken, "utf-8")
					+ "&"
					+ "own="
					+ ((isEveryOne == true) ? "false" : "true") + "&"
					+ "appid=" + URLEncoder.encode(appID, "utf-8");

			strURL = MBConst.MBLURB_WEBSERVICE_URL + "search/get/All?"
					+ paramString;
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "getAllCommentCount", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * Like getAllCommentCount, but without the own parameter and against search/get/Comments.
	 */
	public InputStream getTotalComments(String searchexpression,
			String accessToken, String appID) {
		String newSearchExpression = getContextKey(searchexpression,
				ACTION_TYPE_GET);
		InputStream instream = null;
		String strURL = "";
		try {
			String paramString = ("searchexpression=" + URLEncoder.encode(
					newSearchExpression, "utf-8"))
					+ "&"
					+ "accesstoken="
					+ URLEncoder.encode(accessToken, "utf-8")
					+ "&"
					+ "appid=" + URLEncoder.encode(appID, "utf-8");

			strURL = MBConst.MBLURB_WEBSERVICE_URL + "search/get/Comments?"
					+ paramString;
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "getTotalComments", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * Same query as getTotalComments, sent to search/get/likes.
	 */
	public InputStream getTotalLikeCount(String searchexpression,
			String accessToken, String appID) {
		String newSearchExpression = getContextKey(searchexpression,
				ACTION_TYPE_GET);
		InputStream instream = null;
		String strURL = "";
		try {
			String paramString = ("searchexpression=" + URLEncoder.encode(
					newSearchExpression, "utf-8"))
					+ "&"
					+ "accesstoken="
					+ URLEncoder.encode(accessToken, "utf-8")
					+ "&"
					+ "appid=" + URLEncoder.encode(appID, "utf-8");

			strURL = MBConst.MBLURB_WEBSERVICE_URL + "search/get/likes?"
					+ paramString;
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "getTotalLikeCount", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * Same query as getTotalComments, sent to search/get/loves.
	 */
	public InputStream getTotalLoveCount(String searchexpression,
			String accessToken, String appID) {
		String newSearchExpression = getContextKey(searchexpression,
				ACTION_TYPE_GET);
		InputStream instream = null;
		String strURL = "";
		try {
			String paramString = ("searchexpression=" + URLEncoder.encode(
					newSearchExpression, "utf-8"))
					+ "&"
					+ "accesstoken="
					+ URLEncoder.encode(accessToken, "utf-8")
					+ "&"
					+ "appid=" + URLEncoder.encode(appID, "utf-8");

			strURL = MBConst.MBLURB_WEBSERVICE_URL + "search/get/loves?"
					+ paramString;
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "getTotalLoveCount", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * The language code and shelf id are added only when a shelf id is set; otherwise the request
	 * carries the encoded email alone.
	 */
	public static InputStream getForgotPassword(String currentId) {
		InputStream instream = null;
		String strURL = "";
		if (PapyrusConst.BOOK_SHELF_ID != null) {
			strURL = MBConst.MBLURB_WEBSERVICE_URL + "User/ForgotPassword?"
					+ "email=" + Encoder.utf8Encode(currentId) + "&langCode="
					+ BookShelfTheme.LANGUAGE_CODE + "&shelfId="
					+ PapyrusConst.BOOK_SHELF_ID;
		} else {
			strURL = MBConst.MBLURB_WEBSERVICE_URL + "User/ForgotPassword?"
					+ "email=" + Encoder.utf8Encode(currentId);
		}
		try {
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "getForgotPassword", e.getLocalizedMessage());

		}
		return instream;
	}

	/**
	 * When BookShelfTheme.IS_ONLINE is set, the shelf-specific URL is replaced by Store/home and
	 * ShelfID plays no part.
	 */
	public static InputStream getStoreData(String ShelfID, String accessToken) {
		InputStream instream = null;

		String strURL = MBConst.MBLURB_WEBSERVICE_URL + "Store/GetbyShelfID/"
				+ ShelfID + "?accesstoken=" + accessToken;

		if (BookShelfTheme.IS_ONLINE) {
			strURL = MBConst.MBLURB_WEBSERVICE_URL + "Store/home/"
					+ "?accesstoken=" + accessToken;
		}

		try {
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "getStoreData", e.getLocalizedMessage());
		}
		Utils.Logd("ABCD", "getstoreData url-->" + strURL);
		Utils.Logd("ABCD", "getstoreData stream-->" + instream);
		return instream;

	}

	/**
	 * The page number and page size are appended as integers. The category id, tag id and keyword
	 * are inserted as given, without encoding.
	 */
	public static InputStream getAllTitlesByPagination(String accessToken,
			String keyword, int groupID, String category,
			String selectedFilterCategory, int pageNo, int pageSize) {
		InputStream instream = null;

		String strURL = MBConst.MBLURB_WEBSERVICE_URL + "store/titles?"
				+ "accesstoken=" + accessToken + "&" + "page=" + pageNo + "&"
				+ "size=" + pageSize + "&" + "categoryid=" + category + "&"
				+ "tagid=" + selectedFilterCategory + "&" + "q=" + keyword;
		try {
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "getAllTitlesByPagination", e.getLocalizedMessage());
		}

		return instream;

	}

	/**
	 * Same paging scheme as getAllTitlesByPagination for the user's library, without the category
	 * or tag filters.
	 */
	public static InputStream getLibraryDataByPagination(String accessToken,
			String keyword, int groupID, String category, int pageNo,
			int pageSize) {
		InputStream instream = null;

		String strURL = MBConst.MBLURB_WEBSERVICE_URL + "library/titles?"
				+ "accesstoken=" + accessToken + "&" + "page=" + pageNo + "&"
				+ "size=" + pageSize + "&" + "q=" + keyword;
		Utils.Logd("TESTER", "URL--->" + strURL);
		try {
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "getLibraryDataByPagination", e.getLocalizedMessage());
		}
		Utils.Logd("TESTER", "instream--->" + instream);
		return instream;

	}

	/**
	 * Without a categoryid this asks for the top-level store categories.
	 */
	public static InputStream getAllCategories(String accessToken) {
		InputStream instream = null;
		String strURL = "";
		try {
			strURL = MBConst.MBLURB_WEBSERVICE_URL + "store/categories?"
					+ "accesstoken=" + accessToken;
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "getAllCategories", e.getLocalizedMessage());
		}
		return instream;

	}

	/**
	 * Adds categoryid to the same endpoint as getAllCategories to fetch the children of one
	 * category.
	 */
	public static InputStream getChildCategoriesAPI(String accessToken,
			String catId) {
		InputStream instream = null;
		String strURL = "";
		try {
			strURL = MBConst.MBLURB_WEBSERVICE_URL + "store/categories?"
					+ "accesstoken=" + accessToken + "&" + "categoryid="
					+ catId;
			Utils.Logd("TESTER", "URL categories--->" + strURL);
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "getChildCategoriesAPI", e.getLocalizedMessage());
		}
		Utils.Logd("TESTER", "instream categories--->" + instream);
		return instream;

	}

	/**
	 * The page size is fixed at 20; only the page number varies.
	 */
	public static InputStream getLibraryData(String ShelfID,
			String accessToken, int pageNo) {
		InputStream instream = null;
		String strURL = "";
		try {
			strURL = MBConst.MBLURB_WEBSERVICE_URL + "library/titles/" + "?"
					+ "accesstoken=" + accessToken + "&" + "page=" + pageNo
					+ "&" + "size=20";
			Utils.Logd("library_URL", "library_URL --> " + strURL);
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "getLibraryData", e.getLocalizedMessage());
		}
		return instream;

	}

	/**
	 * The title id is a path segment, and the URL is logged before sending.
	 */
	public static InputStream getTitleDetails(String titleId, String accessToken) {
		InputStream instream = null;
		String strURL = MBConst.MBLURB_WEBSERVICE_URL
				+ "TitleDetails/GetbyTitleID/" + titleId + "?" + "accesstoken="
				+ accessToken;
		Utils.Logd("titledetail_URL", "titledetail_URL --> " + strURL);
		try {
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "getTitleDetails", e.getLocalizedMessage());
		}
		return instream;

	}

	/**
	 * isSample is unboxed by the if before any try, so a null value throws NullPointerException to
	 * the caller. isSample=true is sent only for samples.
	 */
	public static InputStream getDownloadUrl(String titleId,
			String accessToken, Boolean isSample) {
		InputStream instream = null;
		String strURL;
		if (isSample) {
			strURL = MBConst.MBLURB_WEBSERVICE_URL
					+ "DownloadUrl/GetByTitleID/" + titleId + "?"
					+ "accesstoken=" + accessToken + "&" + "isSample="
					+ isSample;
		} else {
			strURL = MBConst.MBLURB_WEBSERVICE_URL
					+ "DownloadUrl/GetByTitleID/" + titleId + "?"
					+ "accesstoken=" + accessToken;
		}
		try {
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "getDownloadUrl", e.getLocalizedMessage());

		}

		return instream;

	}

	/**
	 * Fetches shelf-wide settings, always for device type android.
	 */
	public static InputStream getAboutContent(String ShelfID) {
		InputStream instream = null;
		String strURL = MBConst.MBLURB_WEBSERVICE_URL
				+ "globalsettings/GetbyShelfID/" + ShelfID + "?"
				+ "devicetype=android";
		try {
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "getAboutContent", e.getLocalizedMessage());

		}
		return instream;

	}

	/**
	 * Posts a download log entry and returns the response stream, which is null on any non-200
	 * status or failure.
	 */
	public static InputStream saveTitle(String bookID, String accesstoken,
			int id, String titleName, boolean Issample) {

		InputStream in = null;
		String strURL;
		try {
			if (Issample) {
				strURL = MBConst.MBLURB_WEBSERVICE_URL
						+ "log/save?AccessToken=" + accesstoken + "&isSample="
						+ Issample;
			} else {
				strURL = MBConst.MBLURB_WEBSERVICE_URL
						+ "log/save?AccessToken=" + accesstoken;
			}

			// The event type is chosen in order. Example: id 0 and not a sample gives
			// Title_Download, id 5 gives Title_Update, and a sample always gives
			// Sample_Title_Download whatever the id.
			String eventtype = "Title_Download";
			if (id != 0) {
				eventtype = "Title_Update";
			}

			String contentType = "text/xml";
			// The title name is HTML-escaped before it goes into the XML; a null name turns into
			// the text "null".
			String postData = "<LogInfo>" + "<TitleId>" + bookID + "</TitleId>"
					+ "<EventType>"
					+ (Issample ? "Sample_Title_Download" : eventtype)
					+ "</EventType>" + "<EventDetails>downloaded title "
					+ (titleName == null ? null
							: android.text.TextUtils.htmlEncode(titleName))
					+ "</EventDetails>" + "</LogInfo>";

			HttpURLConnection connection = HTTPHandler
					.postUpdatedWebRequest(strURL, contentType, postData);
			in = getStream(connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return in;

	}

	/**
	 * Posts a SHELF_FIRST_DOWNLOAD log entry for the shelf and device. It needs no access token.
	 */
	public static InputStream logBookshelfEvent(String shelfID, String deviceID) {

		InputStream in = null;
		String strURL;
		try {
			strURL = MBConst.MBLURB_WEBSERVICE_URL + "log/add";

			String contentType = "text/xml";
			String postData = "<LogInfo>" + "<ShelfId>" + shelfID
					+ "</ShelfId>" + "<EventType>" + "SHELF_FIRST_DOWNLOAD"
					+ "</EventType>" + "<DeviceID>" + deviceID + "</DeviceID>"
					+ "<DeviceType>" + "Android" + "</DeviceType>"
					+ "</LogInfo>";

			HttpURLConnection connection = HTTPHandler
					.postUpdatedWebRequest(strURL, contentType, postData);
			in = getStream(connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return in;

	}

	/**
	 * The push token is a path segment and is inserted without encoding.
	 */
	public static InputStream registerPushNotification(String token,
			String accesstoken) {
		InputStream instream = null;
		String strURL = MBConst.MBLURB_WEBSERVICE_URL
				+ "Device/Update/PnsToken/" + token + "?" + "accesstoken="
				+ accesstoken;
		try {
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "registerPushNotification", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * A null or empty email returns null without any request.
	 */
	public static InputStream getProfileDetails(String email) {
		InputStream instream = null;
		if (email != null && !email.equals("")) {
			String strURL = "";
			try {
				strURL = MBConst.MBLURB_WEBSERVICE_URL
						+ "register/GetProfileDetails?" + "emailid="
						+ URLEncoder.encode(email, "UTF-8");
				instream = HTTPHandler.getUpdatedWebResponse(strURL);
			} catch (Exception e) {
				logError(strURL, "getProfileDetails", e.getLocalizedMessage());
			}
		}
		return instream;

	}

	/**
	 * Fetches the profile of the user that owns the access token.
	 */
	public static InputStream getUserProfileDetails(String accessToken) {
		InputStream instream = null;
		String strURL = "";
		try {
			strURL = MBConst.MBLURB_WEBSERVICE_URL + "user/profile?"
					+ "accesstoken=" + accessToken;
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "getUserProfileDetails", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * social_name becomes the Entityname text and the id becomes the Value; both are placed into
	 * the XML unescaped.
	 */
	public static InputStream saveSocialNetworkId(String social_name,
			String social_network_id, String accesstoken) {
		InputStream in = null;
		String strURL;
		try {
			strURL = MBConst.MBLURB_WEBSERVICE_URL
					+ "instance/create/user?accesstoken=" + accesstoken;

			String contentType = "text/xml";
			String postData = "<Instance>" + "<InstanceValues>"
					+ "<InstanceValue>" + "<Entityname>" + social_name
					+ "</Entityname>" + "<Value>" + social_network_id
					+ "</Value>" + "</InstanceValue>" + "</InstanceValues>"
					+ "</Instance>";

			HttpURLConnection connection = HTTPHandler
					.postUpdatedWebRequest(strURL, contentType, postData);
			in = getStream(connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return in;
	}

	/**
	 * Always scopes the request to BookShelfTheme.DEFAULT_BOOKSHELF_ID, not to a shelf chosen by
	 * the caller.
	 */
	public static InputStream getAccountShelfDetails(String accesstoken) {
		InputStream instream = null;
		String strURL = MBConst.MBLURB_WEBSERVICE_URL
				+ "UserShelfs/GetAllShelfsByUserId?" + "AccessToken="
				+ accesstoken + "&shelfid=" + BookShelfTheme.DEFAULT_BOOKSHELF_ID;
		try {
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "getAccountShelfDetails", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * Returns the context key used for comment/love/like actions. If the key
	 * contains a split character, GET returns the part after it and SET keeps
	 * the app id and title id together.
	 * 
	 * @param contextKey
	 * @param actionType
	 */
	private static String getContextKey(String contextKey, int actionType) {
		String strContextKey = contextKey;
		String[] arrSplitValues = null;
		// The configured split character is checked first. If a key contains both it and "|", only
		// the configured character is used, and String.split treats its text as a regular
		// expression.
		if (contextKey.contains(PapyrusConst.INSTANCE_ID_SPLIT_CHAR.toString())) {

			arrSplitValues = contextKey
					.split(PapyrusConst.INSTANCE_ID_SPLIT_CHAR.toString());
			// An actionType that is neither GET nor SET leaves strContextKey as the original key.
			if (actionType == SocialLayer.ACTION_TYPE_GET) {
				strContextKey = arrSplitValues[1];

			} else if (actionType == SocialLayer.ACTION_TYPE_SET) {
				// keep both the app id and title id together
				strContextKey = arrSplitValues[0]
						+ PapyrusConst.INSTANCE_ID_SPLIT_CHAR.toString()
						+ arrSplitValues[1];
			}
			contextKey = strContextKey;
		} else if (contextKey.contains("|")) {
			arrSplitValues = contextKey.split("\\|");
			if (actionType == SocialLayer.ACTION_TYPE_GET) {
				strContextKey = arrSplitValues[1];

			} else if (actionType == SocialLayer.ACTION_TYPE_SET) {
				// keep both the app id and title id together
				strContextKey = arrSplitValues[0] + "|" + arrSplitValues[1];
			}
			contextKey = strContextKey;
		}
		return contextKey;
	}

	/**
	 * Applies the coupon code to the default shelf
	 */
	public static InputStream validateRedeemCouponCode(
			String authorizationToken, String couponCode,
			String deviceLanguageCode) {
		// The coupon is wrapped in a Redeem element and posted against the default shelf. Errors
		// are only printed and logged, and the stream is null unless the server answers 200.
		InputStream instream = null;
		String strURL;
		try {
			strURL = MBConst.MBLURB_WEBSERVICE_URL + "redeem/apply?"
					+ "accesstoken=" + authorizationToken + "&baseshelfid="
					+ BookShelfTheme.DEFAULT_BOOKSHELF_ID + "&langCode="
					+ deviceLanguageCode;

			String postData = "<Redeem>" + "<Coupon>" + couponCode
					+ "</Coupon>" + "</Redeem>";

			String contentType = "text/xml";

			HttpURLConnection connection = HTTPHandler
					.postUpdatedWebRequest(strURL, contentType, postData);
			instream = getStream(connection);
		} catch (Exception e) {
			e.printStackTrace();
			Utils.Logd("ABCD", "Exception --> " + e.getMessage());
		}
		return instream;

	}

	/**
	 * Exchanges the current token for one tied to newShelfId, which is given as a path segment.
	 */
	public static InputStream getNewAccessTokenForShelf(
			String currentAccessToken, String newShelfId) {
		InputStream instream = null;
		String strURL = MBConst.MBLURB_WEBSERVICE_URL
				+ "AccessToken/GetByShelfId/" + newShelfId + "?"
				+ "accesstoken=" + currentAccessToken;
		try {
			Utils.Logd("ABCD", "URL --> " + strURL);
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "getNewAccessTokenForShelf", e.getLocalizedMessage());
		}
		return instream;
	}

	/**
	 * Unlike getAllTitlesByPagination, the keyword is URL-encoded here. A null keyword therefore
	 * throws inside the try and returns null.
	 */
	public static InputStream getSearchTitleCount(String accessToken,
			String category, String selectedFilterCategory, String keyword) {
		InputStream instream = null;

		String strURL = "";
		try {
			strURL = MBConst.MBLURB_WEBSERVICE_URL + "store/titles/count?"
					+ "accesstoken=" + accessToken + "&" + "categoryid="
					+ category + "&" + "tagid=" + selectedFilterCategory + "&"
					+ "q=" + URLEncoder.encode(keyword, "UTF-8");

			Utils.Logd("TESTER", "URL --> " + strURL);

			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e) {
			logError(strURL, "getSearchTitleCount", e.getLocalizedMessage());
		}

		return instream;

	}

	/**
	 * Every failure, including a null keyword, is swallowed silently; unlike most calls, nothing
	 * is logged.
	 */
	public static InputStream getLibraryTitleCount(String accessToken,
			String keyword) {
		InputStream instream = null;
		try {
			String strURL = MBConst.MBLURB_WEBSERVICE_URL
					+ "library/titles/count?" + "accesstoken=" + accessToken
					+ "&" + "q=" + URLEncoder.encode(keyword, "UTF-8");

			Utils.Logd("TESTER", "URL --> " + strURL);
			instream = HTTPHandler.getUpdatedWebResponse(strURL);
		} catch (Exception e1) {
			// ignored, null is returned
		}

		return instream;

	}

	/**
	 * Opens the given profile image URL.
	 * 
	 * @param url
	 * @return
	 */
	public static InputStream getTwitterProfileImage(String url) {
		// Performs a plain GET on the URL exactly as given and returns null on any exception.
		InputStream instream = null;
		try {
			instream = HTTPHandler.getUpdatedWebResponse(url);
		} catch (Exception e1) {
			// ignored, null is returned
		}

		return instream;

	}

	/**
	 * Returns 0 for a null connection or a failed read. Callers treat 0 as failure because it
	 * matches no HTTP status.
	 */
	private static int getResposeCode(HttpURLConnection connection) {
		if (connection != null) {
			try {
				return connection.getResponseCode();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Hands back the body stream only for status 200; the connection is left open so the caller
	 * can read it. A 201 response therefore yields null here, unlike postComment, which accepts
	 * 201.
	 */
	private static InputStream getStream(HttpURLConnection connection) {
		InputStream in = null;
		if (connection != null) {
			try {
				if (connection.getResponseCode() == 200) {
					in = connection.getInputStream();
				}
			} catch (Exception e) {
				Utils.Logd("SocialLayer", "SocialLayer getStream :- "
						+ e.getLocalizedMessage());
			}
		}
		return in;
	}

	/**
	 * The debug log gets the exception message. The custom log records only the function name and
	 * the URL without its query, so tokens and credentials in the query are not written there.
	 */
	private static void logError(String url, String funcName, String errLocalizedMessage) {
		Utils.Logd("SocialLayer", "SocialLayer :- " + funcName + " error"
				+ errLocalizedMessage);
		CustomLog.writeCustomLog("SocialLayer :-  " + funcName + " URL"
				+ withoutQuery(url));
	}

	private static String withoutQuery(String url) {
		if (url == null) {
			return null;
		}
		int index = url.indexOf('?');
		return index < 0 ? url : url.substring(0, index);
	}
}
