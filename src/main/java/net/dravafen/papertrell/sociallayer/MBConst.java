package net.dravafen.papertrell.sociallayer;

/**
 * Shared state of the social layer: the mBlurb service addresses (set by
 * PapyrusBaseLibraryActivity.setWebserviceURL and the server pickers), the signed-in user's
 * token and details, and the counts of the context on screen. "-1" marks a value not known.
 */
public class MBConst {

	public static String MBLURB_WEBSERVICE_URL = "";
	public static String MBLURB_REGISTER_URL = "";

	public static String ACCESS_TOKEN = "-1";
	public static Boolean IS_STATS_ACCESS_TOKEN = true;
	public static boolean IS_LOGGED_IN = false;
	public static int CURRENT_LOGIN_TYPE = -1;
	public static String USER_ID = "";
	/** "email:password" of the mBlurb account, "" when none */
	public static String MB_USERNAME_PASSWORD = "";
	public static String MB_DISPLAY_NAME = "";
	public static String MB_EMAIL_ID = "-1";

	public static String FB_USER_ID = "-1";
	public static String FB_USER_NAME = "-1";
	public static String FB_EMAIL_ID = "-1";
	public static final String[] FB_PERMS = { "email", "publish_actions" };

	public static String T_USER_ID = "-1";
	public static String T_USER_NAME = "-1";
	public static String T_EMAIL_ID = "-1";

	public static int tot_like_count = 0;
	public static int tot_love_count = 0;
	public static int tot_comments_count = 0;
	public static boolean IS_LIKE_USER_ACTIVE = false;
	public static boolean IS_LOVE_USER_ACTIVE = false;
	public static boolean IS_COMMENT_USER_ACTIVE = false;
}
