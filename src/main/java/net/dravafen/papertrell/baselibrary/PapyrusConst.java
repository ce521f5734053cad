/*
 * Holds the app-wide constants and the mutable static state that screens and helpers share by
 * reading and writing these fields directly. Final fields are fixed keys, tags, action codes and
 * XML node names. Non-final fields start empty, zero, false or null and carry real values only
 * after running code assigns them, so whatever reads them depends on that assignment happening
 * first. The one computed value, the density-to-suffix table, is built once when the class loads,
 * by the private helper at the end. ServerSettings both reads and replaces the web-service base
 * address held here.
 */
package net.dravafen.papertrell.baselibrary;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * All members are static, so every caller sees the same single copy of each field for the life of
 * the process.
 */
public class PapyrusConst
{
	/**
	 * These three directory paths have no initializer and stay null until assigned at runtime.
	 */
	public static String PAPYRUS_BASE_DIRECTORY;
	public static String PAPYRUS_BOOKSHELF_BASE_DIRECTORY;
	public static String CACHE_IMAGE_DIR;
	public static String APP_BASE_PATH						   = null;
	public static int DEVICE_API_LEVEL;
	public static final String ISBN_COUNTRYCODE   = "81";
	/**
	 * Unlike ISBN_COUNTRYCODE, these indicators are not final, so code can replace them at
	 * runtime.
	 */
	public static String ANDROID_BOOK_ID_INDICATOR = "040";
	public static String ANDROID_SAMPLE_BOOK_ID_INDICATOR = "042";
	public static String ANDROID_DEVELOPMENT_BOOK_ID_INDICATOR = "049";
	public static int FORCE_LOGIN_TYPE;
	public static final String CONTENT_FOLDER_NAME     	  = "content";
	public static int SCREEN_DENSITY;
	public static float DISPLAY_DENSITY;
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	public static final String PROCESS_GLOBAL_FILES                       = "globalfiles";
	/**
	 * Null until assigned; any call through it before then throws NullPointerException.
	 */
	public static AssetManager assetManager                               = null;
	public static ComponentData CURRENT_COMPONENT_DATA                    = null;
	public static String CURR_BOOK_XML_LOC                                = "";
	/**
	 * Shared XMLParser; after its clear() runs its document is null, so parse() catches the
	 * resulting exception and returns null for every query.
	 */
	public static XMLParser APP_XML_PARSER                                = null;
	public static final String  HIGHLIGHT_KEY                             = "Highlight";
	/**
	 * Same text as EXECUTE_IN_COMPONENT_METHOD_NAME below. IS_BOOKMARKED_KEY differs from
	 * IS_BOOKMARKED_METHOD_NAME only in the case of its first letter, and string matching is
	 * case-sensitive, so the two never match each other.
	 */
	public static final String  EXECUTE_IN_COMPONENT                      = "executeInComponent";
	public static final String  IS_BOOKMARKED_KEY                         = "IsBookmarked";
	/**
	 * 
	 * constants for demarcating each component type
	 */
	public static final String  COMPONENT_PACKAGE_NAME                    = "net.dravafen.papertrell.components";
	public static final String  BOOKSHELF_PACKAGE_NAME                    = "net.dravafen.papertrell.bookshelf";
	/**
	 * Holds four codes; there is no HS04 entry.
	 */
	public static final String[] HOME_COMPONENT_NAMES = { "HS01", "HS02",
			"HS03", "HS05" };
	/**
	 * The text equals the fully qualified name of the ComponentData class in this package.
	 */
	public static final String  COMPONENT_DATA_KEY                        = "net.dravafen.papertrell.baselibrary.ComponentData";
	public static final String  EXECUTE_IN_COMPONENT_METHOD_NAME         = "executeInComponent";
	public static final String  IS_BOOKMARKED_METHOD_NAME                 = "isBookmarked";
	public static final String  FILE_SAVE_KEY                             = "filesavekey";

	public static String DEVICE_UNITQUE_ID									 = "";
	/**
	 * All resolution flags start false, and nothing in this class keeps them mutually exclusive,
	 * so a reader cannot assume exactly one is true.
	 */
	public static boolean IS_HIGH_RESOLUTION                                 = false;
	public static boolean IS_MEDIUM_RESOLUTION                   			 = false;
	public static boolean IS_LOW_RESOLUTION                          	     = false;
	public static boolean IS_DEFAULT_RESOLUTION								 = false;
	public static boolean IS_EXTRA_HIGH_RESOLUTION							 = false;
	public static boolean IS_TABLET													  = false;
	/**
	 * Image and welcome sizes are 0 until assigned; arithmetic that uses them earlier yields
	 * zero-sized results.
	 */
	public static int BOOK_IMG_WIDTH                              		 = 0;
	public static int BOOK_IMG_HEIGHT                             		 = 0;
	public static int WELCOME_PORTRAIT_IMG                               = 0;
	public static int WELCOME_LANDSCAPE_IMG                              = 0;
	public static String FLURRY_KEY;
	public static boolean IS_SMALL_SCREEN                         			= false;
	public static String DEVICE_DISPLAY_TYPE;
	public static int BOOKSHELF_HOMESCREEN                       		 = 0;
	public static String APP_NAME															  = "";	
	public static String APP_VERSION														  = "";	
	/**
	 * Starts at 0, so integer division by it before it is assigned throws ArithmeticException.
	 */
	public static int SCREEN_DENSITY_RATIO								 = 0;
	public static boolean IS_KINDLE														      = false;
	public static boolean IS_NOOK															= false;
	public static boolean IS_BLACKBERRY												= false;
	public static boolean IS_STANDALONE_APP											    = false;
	public static boolean IS_INTERNAL_LINK													= false;
	/**
	 * Non-final default of 100 that can be overridden at runtime.
	 */
	public static int KINDLE_INAPP_MAX_SKU_COUNT								= 100;
	public static String NAVIGATION_URL													   = "";
	public static boolean ALLOW_SCREEN_ROTATION								   = false;
	public static final String AMAZON_DEVICE						  		   = "Amazon";
	public static boolean IS_FOR_ALL_TITLES                                                   = false;
	public static String GLOBAL_VARIABLE_KEY_NAME                   = null;
	public static final String PROCESS_GLOBAL_VARIABLES  = "GlobalVariables";	
	/**
	 * A java.util.HashMap shared by every user of the class; it is not synchronized, so writes
	 * from several threads need outside locking.
	 */
	public static HashMap<String, String> HASH_MAP_EXTRA_EXECUTE = new HashMap<String, String>();
	
	public static final String NAVIGATE_TO_COMPONENT            = "navigatetocomponent";
	public static final String NAVIGATE_TO_BOOK                        = "navigatetobook";
	public static final String NAVIGATE_TO_SHELF              = "navigatetoshelf";
	/**
	 * NAVIGATION_TYPE below defaults to this same text, so skipping to the shelf is the starting
	 * navigation mode.
	 */
	public static final String SKIP_TO_SHELF              = "skiptoshelf";
	public static final String NAVIGATE_TO_TITLE               = "navigatetotitle";
	public static final String NAVIGATE_TO_TITLES             = "navigatetotitles";
	public static final String PARAMS                                 = "params";
	public static final String ACTIONPARAMETERS   			    = "ActionParameters";
    public static final String TRACK_EVENT               	= "trackevent";
	public static final String FLURRY_LOAD_ACTION             = "Load";
	public static final String FLURRY_INFO_ACTION             = "info";
	public static final String FLURRY_GLOSSARY_ACTION       = "glossary";
	public static final String XML_FILE_KEY                            = "XmlFile";
	public static final String BOOK_TO_DISPLAY                     = "bookToDisplay";
	/**
	 * Fixed base addresses per server. DEV_URL, STAGING_URL and LIVE_URL hold the same text as the
	 * Dev, Staging and Live entries in ServerSettings, and WEBSERVICE_URL starts equal to DEV_URL.
	 */
	public static final String BOOK_SHELF_DEV_URL             = "http://192.168.2.35:83/";
	public static final String DEV_URL                        = "http://192.168.2.35/Applications/";
	public static final String LIVE_URL                            = "http://api.publisher.example/Applications/";
	public static final String STAGING_URL                      = "http://stagingapi.publisher.example/Applications/";
	public static String BOOK_SHELF_ID                         = null;
	public static String BOOK_SHELF_NAME;
	public static final String BOOK_SHELF_LIVE_URL               = "";
	public static String BOOKSHELF_RCS_VERSION;
	public static final String BUILD_VERSION                                    = "2.1";
	public static final String BOOK_VERSION                        = "1.0";
	/**
	 * Both scheme constants hold the same text, so a check against either one accepts the same
	 * URIs.
	 */
	public static final String SCHEME_PAPER_TRELL                 = "papertrell";
	public static final String SCHEME_PAPER_TRELL_EXTERNAL          = "papertrell";
	public static final String VISIBLE                                 = "visible";
	/**
	 * Status code 0 marks the full zip and 1 the sample zip; the two values must stay distinct.
	 */
	public static final int FULL_VERSION_ZIP_STATUS = 0;
	public static final int SAMPLE_VERSION_ZIP_STATUS                 = 1;
	/**
	 * Equals 2 to the 24th power, a single bit, so it can be OR-ed into an int flag word without
	 * touching other bits.
	 */
	public static final int HARDWARE_ACCELERATED_FLAGS                = 16777216;

	/**
	 * Node and attribute names; the X_ prefix groups them with X_BOOKLIST, the XML path to each
	 * listed item.
	 */
	public static final String X_CHECKSUM                                   = "Checksum";	
	public static final String X_PATH                                               = "xpath";
	public static final String X_VERSION                                    = "version";	
	public static final String X_APPLICATIONIMAGE            = "ApplicationImage";
	public static final String X_BOOK_IMG_CHECKSUM                       = "ApplicationImageChecksum";
	public static final String X_APPLICATIONZIPFILE              = "ApplicationZipfile";
	public static final String X_APPLICATIONID                     = "ApplicationId";
	public static final String X_APPLICATIONNAME           = "ApplicationName";
	/**
	 * Describe the book currently in use and start empty; the open-book checksum is kept in a
	 * separate field from CURRENT_BOOK_CHECKSUM.
	 */
	public static String CURRENT_BOOK_ID                             = "";
	public static String CURRENT_BOOK_NAME                      = "";	
	public static String CURRENT_BOOK_CHECKSUM          			  = "";
	public static String CURRENT_OPEN_BOOK_CHECKSUM          			  = "";	
	/**
	 * Drawables in static fields outlive any single screen; both are null until assigned.
	 */
	public static Drawable DEFAULT_BOOKICON																  = null;
	public static Drawable DEFAULT_IMAGE																  = null;
	public static final String READ_WRITE                                   = "readwrite";
	public static final String READ_ONLY                                    = "readonly";
	/**
	 * File action codes 0 through 5, each distinct, so a switch on them can tell every action
	 * apart.
	 */
	public static final int ACTION_FILE_DOWNLOAD                       = 0;
	public static final int ACTION_FILE_CANCELDOWNLOAD                 = 1;
	public static final int ACTION_FILE_READ                           = 2;
	public static final int ACTION_FILE_UNZIPPING                      = 3;
	public static final int ACTION_FILE_UPDATE                         = 4;
	public static final int ACTION_FILE_CANCELUPDATE                   = 5;
	public static final String BUNDLE_EXTRAS                      = "BundleExtra";
	public static final String BUNDLE_HASHMAP_EXTRA                      = "hashMapExtra";
	public static final String STRUCTURE_CONTENT_EXTRA_SER             = "structureContentExtra";
	public static final String STRUCTURE_HTML_FILE_DIR                 = "generated";
	public static final String CAPTION_KEY                          			  = "Caption";
	public static final String APP_NAVIGATION_EXTRA_DATA_KEY    = "appNavigationExtraDataKey";
	public static String appNavExtradata                       = null;
	public static final String STRUCTURE_CONTEXT_KEY_PREFIX                              = "_sc_";
	/**
	 * The stored key text is exactly as written here, so readers and writers must both use this
	 * constant rather than retype the word.
	 */
	public static final String INSTANCE_ID                                                          = "instnaceId";
	public static final String INSTANCE_PARENT_ID = "instanceParentId";
	public static final String TEMPLATE_ID = "templateId";
	public static final String HTML_AUDIO_ID = "currentAudioId";
	public static final String HIDDEN                         = "hidden";
	public static final String SHOW_SPLASH_SCREEN          = "showSplashScreen";
	public static final String ACTIVITY_TYPE				="activityType";
	public static final String LIBRARY         = "library";
	public static final String HOME                       = "home";
	public static final String ALL_TITLES        = "alltitles";
	public static final String SEARCH                                      = "search";
	public static final String OPEN_FULL                            				 = "openfull";
	public static final String SAMPLE_MORE_OPTIONS			="samplemoreoptions";
	public static final String SAMPLE_MORE_OPTION_SHARE			="share";
	public static final String SAMPLE_MORE_OPTION_DETAIL			="details";
	public static final String INCLUDE_IN_SAMPLE			="IncludeInSample";
	public static final String INCLUDE_IN_FULL			="IncludeInFull";
	public static final String TITLE_DESCRIPTION			="titledescription";
	public static final String FC_ITEM			="FCItem";	
	public static final String SC_ITEM			="SCItem";
	public static final String INTERNALLINK="InternalLink";
	public static final String ON_CLICK_LINK="onClick";	
	public static final String IMAGE_ZOOM="zoom";	
	public static final String EXTERNAL_BROWSER_CLASS="net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser";
	public static final String EXTERNAL_BROWSER_URL_KEY="browserUrl";
	public static final String IMAGE_ZOOM_CLASS="net.dravafen.papertrell.components.commoncomponents.webbrowser.ImageZoom";
	/**
	 * Shared page instance id, null until assigned.
	 */
	public static String currentPageInstanceId;
	public static LayoutHeights layoutHeights;	
	public static boolean IS_SEARCH_ACTIVITY=false;
	/**
	 * Starts at 0, so an elapsed-time check against this value treats the first check as long
	 * overdue.
	 */
	public static long CHECK_INTERNET_TOAST_LAST_SEEN_TIME=0;
	public static final String SHARED_PREF_KEY                   = "SharedPreference";
	public static String USERNAMEPASSWORD                  = "";
	/**
	 * ServerSettings replaces this when a different server is chosen. Its starting text matches
	 * the Dev entry there, so that row is highlighted until another is picked.
	 */
	public static String WEBSERVICE_URL               = "http://192.168.2.35/Applications/";
	public static String BOOK_SHELF_WEBSERVICE_URL      = "http://192.168.2.35:83/";
	/**
	 * Ends with a slash, like WEBSERVICE_URL, so appending it to that base keeps one separator
	 * between path parts.
	 */
	public static String GETBOOKLIST_METHODNAME        = "GetByDeviceId/";
	public static boolean IS_LOGIN_SKIPPED                        = false;
	/**
	 * Absolute XPath that selects every PapertrellApplication element under the collection's Items
	 * element; it is non-final, so it can be changed at runtime.
	 */
	public static String X_BOOKLIST   = "/PapertrellApplicationCollection/Items/PapertrellApplication";

	public static boolean GO_TO_HOME_ACTIVITY                		  = false;	
	/**
	 * Range codes 0 to 4, used as keys into ARR_IMAGE_SUFFIXES.
	 */
	public static final int IMAGE_DEVICE_RANGE_MDPI                       = 0;
	public static final int IMAGE_DEVICE_RANGE_LDPI                       = 1;
	public static final int IMAGE_DEVICE_RANGE_HDPI                       = 2;
	public static final int IMAGE_DEVICE_RANGE_XHDPI                      = 3;
	public static final int IMAGE_DEVICE_RANGE_XXHDPI                       = 4;
	/**
	 * Built once during class initialization. The range codes it uses are compile-time constants,
	 * so their position in the text does not affect the result.
	 */
	public static final SparseArray<String> ARR_IMAGE_SUFFIXES = getMapSuffixes();	
	/**
	 * Starts empty, which matches the suffix for the medium-density range code 0.
	 */
	public static String CURR_IMAGE_SUFFIX                                = "";
	
	/**
	 * Plain pipe separator, the String counterpart of INSTANCE_ID_SPLIT_CHAR below.
	 */
	public static final String INSTANCE_ID_SPLIT_CHAR_PIPE = "|";

	/**
	 * Html.fromHtml turns the numeric character reference into a one-character Spanned at class
	 * load; callers need toString() wherever a String is expected.
	 */
	public static final Spanned INSTANCE_ID_SPLIT_CHAR = Html
			.fromHtml("&#187;");
			
	//Home page variables
	public static String NAVIGATION_TYPE="skiptoshelf"; //nevigatetoshelf,navigatetobook,navigatetotitles,navigatetotitle	
	
	public static final String FF_QUERY_STRING_KEY = "queryString";
	public static final String FF_SELECTOR_ID                         = "selector";
	
	/*bookmark*/
	public static final String TAG_KEY                         = "tagKey";
	public static final String COMMENT_ID                     = "commentId";
	
	/*GoogleAnalytics*/
	public static boolean ENABLE_GOOGLE_ANALYTICS=true;
	/**
	 * User tracking starts off while analytics starts on. GOOGLE_TRACKER stays null until a
	 * Tracker is assigned, so callers must check it before use.
	 */
	public static boolean GOOGLE_SET_USER_TRACKING =false;
	public static final String GOOGLE_ANALYTICS_ENABLE_USER_TRACKING =  "google_enable_user_tracking";
	public static Tracker GOOGLE_TRACKER = null;
	
	
	public static String ALL_CATEGORY_TITLE="Select Category";
	public static boolean IS_EPUB_BOOK = false;
	
	
	
	/**
	 * Shared audio state: both flags start false, and HTML_AUDIO_PLAYER is null while no player is
	 * held.
	 */
	public static boolean HTML_SONG_SERVICE_RUNNING = false;
	public static boolean HTML_SONG_PAUSED = false;
	public static MediaPlayer HTML_AUDIO_PLAYER = null;
	
	//MBlurb
	public static String[] MBLURB_DEFAULT_COLORS = new String [] { "#ec3838", "#de327f",
			"#ab32de", "#5f32de", "#3267de", "#32abde", "#1bc2b8",
			"#1bc24e", "#81c21b", "#c4b219", "#a45f4a", "#db762b",
			"#5c769a", "#e67777" };
	

	/**
	 * Non-final flag that starts true.
	 */
	public static boolean IS_DEBUG_MODE =true;
	

	
	private static SparseArray<String> getMapSuffixes()
	{
		SparseArray<String> mapSuffixes = new SparseArray<String>();
		mapSuffixes.put(IMAGE_DEVICE_RANGE_MDPI,  "");    
		mapSuffixes.put(IMAGE_DEVICE_RANGE_LDPI,  "@ldpi");    
		mapSuffixes.put(IMAGE_DEVICE_RANGE_HDPI,  "@hdpi");    
		mapSuffixes.put(IMAGE_DEVICE_RANGE_XHDPI, "@xhdpi");
		mapSuffixes.put(IMAGE_DEVICE_RANGE_XXHDPI, "@xxhdpi");
		return mapSuffixes;
	}

}
