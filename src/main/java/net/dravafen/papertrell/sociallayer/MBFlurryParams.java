/*
 * Holds event-name constants only. Each value is the exact text the analytics service records, so
 * changing a value files later events under a new name.
 */
package net.dravafen.papertrell.sociallayer;

/**
 * Names of the social-layer analytics events sent through MBlurbUtils.TrackEvent.
 */
public class MBFlurryParams {
	public static final String CLICKED_APP_HOME = "Clicked-AppHome";
	public static final String DD_CLICKED = "DropDown-Clicked";
	public static final String DD_CLOSE_CLICKED = "DropDown-Close-Clicked";
	public static final String DD_LIKE_CLICKED = "DropDown-Like-Clicked";
	public static final String DD_LOVE_CLICKED = "DropDown-Love-Clicked";
	public static final String POST_PG_CANCEL = "PostPage-Cancel";
	public static final String POST_PG_POST = "PostPage-Post";
	/**
	 * Settings events come in connect and disconnect pairs for Facebook and Twitter.
	 */
	public static final String SETTINGS_FB_CONNECT = "Settings-Facebook-Connect";
	public static final String SETTINGS_FB_DISCONNECT = "Settings-Facebook-Disconnect";
	public static final String SETTINGS_T_CONNECT = "Settings-Twitter-Connect";
	public static final String SETTINGS_T_DISCONNECT = "Settings-Twitter-Disconnect";
	public static final String SIGNUP_BUTTONS_PG_FB_SUCCESS = "SignUpButtons-Facebook-Success";
}
