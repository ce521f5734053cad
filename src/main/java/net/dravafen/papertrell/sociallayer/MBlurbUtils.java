package net.dravafen.papertrell.sociallayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.fbshare.SessionStore;
import net.dravafen.papertrell.twitter.TwitterSession;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

/**
 * The signed-in mBlurb user: sign-in, sign-up and social sign-in against the service, the
 * user's token and details kept in the pref file USER_PREF (read back into MBConst), and the
 * like/love/comment counts of a context.
 * Sign-in and register replies are read by element name: Status ("failed" = refused), Message,
 * Value (what the user must do next), Token, UserID, DisplayName.
 * Count replies: Likes, Loves, Comments, IsLiked, IsLoved, IsCommented.
 */
public class MBlurbUtils {

	private static final String TAG = "MBlurbUtils";
	static final String USER_PREF = "mblurb.user.pref";
	private static final String[] LOGIN_NODES = { "Status", "Message", "Value", "Token", "UserID", "DisplayName" };

	/** the application context, kept by the calls that get one, for the calls that do not */
	private static Context appContext;

	private static SharedPreferences getPref(Context context) {
		appContext = context.getApplicationContext();
		return appContext.getSharedPreferences(USER_PREF, Context.MODE_PRIVATE);
	}

	/**
	 * Loads the stored login state into MBConst and tells whether a user is signed in. With no
	 * stored token the token in memory (a book's stats token, or "-1") is kept.
	 */
	public static boolean mbIsUserLoggedIn(Context context) {
		SharedPreferences pref = getPref(context);
		MBConst.IS_LOGGED_IN = pref.getBoolean("isLoggedIn", false);
		if (pref.contains("accessToken")) {
			MBConst.ACCESS_TOKEN = pref.getString("accessToken", "-1");
			MBConst.IS_STATS_ACCESS_TOKEN = pref.getBoolean("isStatsAccessToken", true);
		}
		MBConst.MB_USERNAME_PASSWORD = pref.getString("userNamePassword", "");
		MBConst.CURRENT_LOGIN_TYPE = pref.getInt("loginType", -1);
		MBConst.USER_ID = pref.getString("userId", "");
		return MBConst.IS_LOGGED_IN && !MBConst.ACCESS_TOKEN.equals("-1");
	}

	public static boolean isLoggedInWithEmail(Context context) {
		return mbIsUserLoggedIn(context) && getPref(context).getBoolean("loginWithEmail", false);
	}

	/** Loads the stored user details and the Facebook and Twitter connections into MBConst. */
	public static void initSocialLayerValues(Context context) {
		SharedPreferences pref = getPref(context);
		MBConst.MB_DISPLAY_NAME = pref.getString("displayName", "");
		MBConst.MB_EMAIL_ID = pref.getString("emailId", "-1");
		MBConst.FB_USER_ID = SessionStore.getValue(context, "fb_user_id", "-1");
		MBConst.FB_USER_NAME = SessionStore.getValue(context, "fb_user_name", "-1");
		MBConst.FB_EMAIL_ID = SessionStore.getValue(context, "fb_email_id", "-1");
		TwitterSession twitterSession = TwitterSession.getInstance(context);
		MBConst.T_USER_ID = twitterSession.getValue("t_user_id");
		MBConst.T_USER_NAME = twitterSession.getValue("t_user_name");
		MBConst.T_EMAIL_ID = twitterSession.getValue("t_email_id");
	}

	/** Keeps the user name/password and the login state and token now in MBConst. */
	public static void updateUserSharedpref(Context context, String userNamePassword) {
		getPref(context).edit().putString("userNamePassword", userNamePassword).commit();
		updateAccessToken();
	}

	/** Keeps the token now in MBConst (and the login state) for the next start. */
	public static void updateAccessToken() {
		if (appContext != null) {
			getPref(appContext).edit().putString("accessToken", MBConst.ACCESS_TOKEN)
					.putBoolean("isStatsAccessToken", MBConst.IS_STATS_ACCESS_TOKEN)
					.putBoolean("isLoggedIn", MBConst.IS_LOGGED_IN).commit();
		}
	}

	public static void updateAccessTokenInPref(Context context, String token, boolean isLoggedIn) {
		getPref(context).edit().putString("accessToken", token).putBoolean("isStatsAccessToken", !isLoggedIn)
				.putBoolean("isLoggedIn", isLoggedIn).commit();
	}

	/**
	 * Gets a stats token for the current book when no token is held (or always when refresh), and
	 * keeps it with the book.
	 */
	public static void setAccessToken(boolean refresh) {
		if (!refresh && !MBConst.ACCESS_TOKEN.equals("-1")) {
			return;
		}
		String[] values = XMLUtils.getDocNodeValue(SocialLayer.getDefaultAccessToken(), new String[] { "Token" }, false);
		if (values[0] != null && !values[0].equals("")) {
			MBConst.ACCESS_TOKEN = values[0];
			MBConst.IS_STATS_ACCESS_TOKEN = true;
			if (MBComponent.baseLibraryActivity != null) {
				MBComponent.baseLibraryActivity.executeDBManagement("update books set accessToken='"
						+ values[0].replace("'", "''") + "', isStatsAccessToken='true' where bookid='"
						+ PapyrusConst.CURRENT_BOOK_ID.replace("'", "''") + "'");
			}
		}
	}

	public static void storeLoginType(Context context, int loginType) {
		MBConst.CURRENT_LOGIN_TYPE = loginType;
		getPref(context).edit().putInt("loginType", loginType).commit();
	}

	public static Object[] bookshelfloginMerge(Context context, String email, String password) {
		return toObjectResult(context, SocialLayer.bookshelfSignIn(PapyrusConst.DEVICE_UNITQUE_ID, "Android",
				PapyrusConst.BOOK_SHELF_ID, email, password), email + ":" + password, true);
	}

	public static Object[] loginMerge(Context context, String email, String password) throws Exception {
		return toObjectResult(context, SocialLayer.loginMergeUser(email, TextUtils.getEncryptedData(password),
				PapyrusConst.DEVICE_UNITQUE_ID, MBConst.ACCESS_TOKEN), email + ":" + password, true);
	}

	/** userDetails is "email:password:displayName". */
	public static Object[] bookshelfregisterAndSetAccessToken(Context context, String userDetails, String displayName,
			String deviceId, String entityName, String entityValue, boolean isSkipUser) {
		InputStream in = new SocialLayer().bookshelfregisterUser(deviceId, userDetails,
				PapyrusConst.BOOK_SHELF_ID, isSkipUser);
		return toRegisterResult(context, in, userDetails, displayName, entityName, entityValue, !isSkipUser);
	}

	/** userDetails is "email:password:displayName", or "deviceId:'':displayName" for a device user. */
	public static Object[] registerAndSetAccessToken(Context context, String userDetails, String displayName,
			String deviceId, String entityName, String entityValue) {
		InputStream in = new SocialLayer().registerUser(deviceId, userDetails, entityName, entityValue);
		return toRegisterResult(context, in, userDetails, displayName, entityName, entityValue,
				!userDetails.startsWith(deviceId + ":"));
	}

	private static Object[] toRegisterResult(Context context, InputStream in, String userDetails, String displayName,
			String entityName, String entityValue, boolean withEmail) {
		String[] parts = userDetails.split(":");
		Object[] result = toObjectResult(context, in, withEmail ? parts[0] + ":" + parts[1] : "", withEmail);
		if ((Boolean) result[0]) {
			MBConst.MB_DISPLAY_NAME = displayName;
			getPref(context).edit().putString("displayName", displayName).commit();
			if (!entityName.equals("")) {
				SocialLayer.saveSocialNetworkId(entityName, entityValue, MBConst.ACCESS_TOKEN);
			}
		}
		return result;
	}

	private static Object[] toObjectResult(Context context, InputStream in, String userNamePassword, boolean withEmail) {
		String[] values = XMLUtils.getDocNodeValue(in, LOGIN_NODES, false);
		boolean success = storeLogin(context, values, userNamePassword, withEmail);
		return new Object[] { success, getMessage(context, values, success) };
	}

	/** Returns {"true"|"false", message, value}; value "setemailaddress" asks for an email. */
	public static String[] loginUsingSocialNetwork(Context context, String userID, String displayName,
			String socialNetworkType, String deviceId, String appId, String emailID) {
		String[] values = XMLUtils.getDocNodeValue(SocialLayer.userSignIn(userID, emailID + ":" + displayName, deviceId,
				appId, socialNetworkType), LOGIN_NODES, false);
		boolean success = storeLogin(context, values, emailID.equals("") ? "" : emailID + ":", !emailID.equals(""));
		return new String[] { String.valueOf(success), getMessage(context, values, success),
				values[2] == null ? "" : values[2] };
	}

	private static boolean storeLogin(Context context, String[] values, String userNamePassword, boolean withEmail) {
		boolean success = values[3] != null && !values[3].equals("") && !"failed".equalsIgnoreCase(values[0]);
		if (success) {
			MBConst.IS_LOGGED_IN = true;
			MBConst.ACCESS_TOKEN = values[3];
			MBConst.IS_STATS_ACCESS_TOKEN = false;
			MBConst.USER_ID = values[4];
			MBConst.MB_USERNAME_PASSWORD = userNamePassword;
			SharedPreferences.Editor editor = getPref(context).edit().putString("userId", values[4])
					.putBoolean("loginWithEmail", withEmail).putString("userNamePassword", userNamePassword);
			if (withEmail) {
				MBConst.MB_EMAIL_ID = userNamePassword.split(":")[0];
				editor.putString("emailId", MBConst.MB_EMAIL_ID);
			}
			if (values[5] != null && !values[5].equals("")) {
				MBConst.MB_DISPLAY_NAME = values[5];
				editor.putString("displayName", values[5]);
			}
			editor.commit();
			updateAccessToken();
		}
		Utils.Logd(TAG, "login stored: " + success);
		return success;
	}

	private static String getMessage(Context context, String[] values, boolean success) {
		if (values[1] != null && !values[1].equals("")) {
			return values[1];
		}
		return success ? "" : context.getResources().getString(R.string.str_unable_to_sign_in);
	}

	/** Forgets the signed-in user: token, details, profile picture and social connections. */
	public static void clearLoginDetails(Context context) {
		getPref(context).edit().clear().commit();
		clearSocialnetworkValus(context);
		MBConst.MB_DISPLAY_NAME = "";
		MBConst.MB_EMAIL_ID = "-1";
		MBConst.USER_ID = "";
		MBConst.CURRENT_LOGIN_TYPE = -1;
	}

	public static void clearProfileSharedPref(Context context) {
		getPref(context).edit().remove("profileImagePath").remove("fbImageUpdated").remove("tImageUpdated")
				.remove("displayName").remove("emailId").remove("loginWithEmail").commit();
	}

	public static void clearSocialnetworkValus(Context context) {
		clearFaceBookValues(context);
		clearTwitterValues(context);
	}

	public static void clearFaceBookValues(Context context) {
		MBConst.FB_USER_ID = MBConst.FB_USER_NAME = MBConst.FB_EMAIL_ID = "-1";
		SessionStore.clear(context);
	}

	public static void clearTwitterValues(Context context) {
		MBConst.T_USER_ID = MBConst.T_USER_NAME = MBConst.T_EMAIL_ID = "-1";
		TwitterSession.getInstance(context).resetAccessToken();
	}

	public static boolean isFbLoggedIn() {
		return !MBConst.FB_USER_ID.equals("-1") && !MBConst.FB_USER_ID.equals("");
	}

	public static boolean isTwitterLoggedIn() {
		return !MBConst.T_USER_ID.equals("-1") && !MBConst.T_USER_ID.equals("");
	}

	/** Like (0) and love (1) need a signed-in user, a comment (2) one signed in with email. */
	public static boolean canDoAction(Context context, int actionType) {
		return actionType == 2 ? isLoggedInWithEmail(context) : mbIsUserLoggedIn(context);
	}

	/**
	 * The context key of an instance of the current book: "<book id>»<instance id>", the book id
	 * alone for the book itself (empty instance id); a key that already holds the split character
	 * is kept.
	 */
	public static String getInstaceId(String instanceId) {
		String split = PapyrusConst.INSTANCE_ID_SPLIT_CHAR.toString();
		if (instanceId == null || instanceId.equals("")) {
			return PapyrusConst.CURRENT_BOOK_ID;
		}
		return instanceId.contains(split) ? instanceId : PapyrusConst.CURRENT_BOOK_ID + split + instanceId;
	}

	/** Reads the like, love and comment counts of the context and the user's own actions into MBConst. */
	public static void getAllCommentsCount(String instanceId, String accessToken, boolean isEveryOne) {
		setCounts(new SocialLayer().getAllCommentCount(getInstaceId(instanceId), accessToken, isEveryOne, getAppId()),
				true, true, true);
	}

	public static void setTotalLikes(String instanceId, String accessToken) {
		setCounts(new SocialLayer().getTotalLikeCount(getInstaceId(instanceId), accessToken, getAppId()), true, false,
				false);
	}

	public static void setTotalLove(String instanceId, String accessToken) {
		setCounts(new SocialLayer().getTotalLoveCount(getInstaceId(instanceId), accessToken, getAppId()), false, true,
				false);
	}

	private static String getAppId() {
		return PapyrusConst.CURRENT_BOOK_ID == null ? "" : PapyrusConst.CURRENT_BOOK_ID;
	}

	private static void setCounts(InputStream in, boolean likes, boolean loves, boolean comments) {
		if (in == null) {
			return;
		}
		String[] values = XMLUtils.getDocNodeValue(in,
				new String[] { "Likes", "Loves", "Comments", "IsLiked", "IsLoved", "IsCommented" }, false);
		if (likes) {
			MBConst.tot_like_count = TextUtils.parseStringToInt(values[0], 0);
			MBConst.IS_LIKE_USER_ACTIVE = Boolean.parseBoolean(values[3]);
		}
		if (loves) {
			MBConst.tot_love_count = TextUtils.parseStringToInt(values[1], 0);
			MBConst.IS_LOVE_USER_ACTIVE = Boolean.parseBoolean(values[4]);
		}
		if (comments) {
			MBConst.tot_comments_count = TextUtils.parseStringToInt(values[2], 0);
			MBConst.IS_COMMENT_USER_ACTIVE = Boolean.parseBoolean(values[5]);
		}
	}

	public static void TrackEvent(String event, String instanceId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(event, instanceId == null ? "" : instanceId);
		PapyrusBaseLibraryActivity.TrackEvent(params);
	}

	/** The address a post to Facebook or Twitter links to: the app's store page. */
	public static String getAppUrl() {
		return "https://play.google.com/store/apps/details?id=" + (appContext == null ? "" : appContext.getPackageName());
	}

	public static String getFacebookProfileImageUrl(String userId) {
		return "https://graph.facebook.com/" + userId + "/picture?type=large";
	}

	public static String getTwitterProfileImageUrl(String userId) {
		return "https://api.twitter.com/1/users/profile_image?user_id=" + userId + "&size=bigger";
	}

	public static String getProfilePicturePath(Context context, String imageName) {
		return FileUtils.createDirectory(context, null, "profileImages") + File.separator + imageName;
	}

	/** Keeps the path of the picture shown for the user, and when each network's copy was taken. */
	public static void storeProfileImageName(Context context, String imagePath) {
		getPref(context).edit().putString("profileImagePath", imagePath)
				.putLong(imagePath.endsWith("profileTwitter.jpg") ? "tImageUpdated" : "fbImageUpdated",
						System.currentTimeMillis()).commit();
	}

	/** "-1" when no picture is stored. */
	public static String getStoredProfilePath(Context context) {
		return getPref(context).getString("profileImagePath", "-1");
	}

	/** what is "fbImageUpdated" or "tImageUpdated"; -1 when that picture was never stored. */
	public static long getProfileImgUpdatedTime(String what, Context context) {
		return getPref(context).getLong(what, -1);
	}

	/** loginType 2 is Facebook, 3 Twitter. */
	public static void getAndStoreProfileImage(String imageName, String userId, int loginType, Context context) {
		Bundle extra = new Bundle();
		extra.putBoolean("returnNull", true);
		Bitmap bmp = BitmapUtils.getBitmap(context, loginType == 3 ? TwitterSession.getInstance(context)
				.getProfileImageUrl() : getFacebookProfileImageUrl(userId), false, extra);
		if (bmp != null) {
			BitmapUtils.saveImageToSdCard(context, bmp, imageName, "profileImages", Bitmap.CompressFormat.JPEG);
			storeProfileImageName(context, getProfilePicturePath(context, imageName));
		}
	}

	/** A profile address that names a file on the device is loaded from there. */
	public static AdapterImageURl getAdapterUrl(Context context, String profileUrl) {
		if (profileUrl == null) {
			return new AdapterImageURl("", false);
		}
		return new AdapterImageURl(profileUrl, profileUrl.startsWith(File.separator) && new File(profileUrl).exists());
	}
}
