/*
 * Activity that shows a grid of book titles in one of two modes, chosen from intent extras.
 * Library mode lists the user's titles from a remote listing or from the local "Books" table;
 * all-titles mode copies the titles already held in BookStoreActivity.mapTitles and filters them
 * by tag. onCreate reads the mode in init, wires the views, starts a background shelf refresh and
 * then GetBookListAsync, which fills arrAllTitles on a worker thread and, for an online library
 * with no remote fetch, chains to GetBooksFromDBAsync. showBooks builds a fresh LibraryAdapter
 * from a filtered or searched selection of arrAllTitles and swaps it into the grid. The search
 * bar, the tag dropdown and the sliding menu share visibility flags that onBackPressed reads to
 * decide what to close first.
 */
package net.dravafen.papertrell.bookshelf;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.bookshelfparser.StoreXMLParser;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.purchase.PurchaseStates;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.util.StickyGridHeadersAdapterWrapper;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.MyShelfUtils;
import net.dravafen.papertrell.utils.Utils;

import org.dom4j.Node;
import org.dom4j.tree.DefaultElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LibraryActivity extends PapyrusBaseLibraryActivity {

	/**
	 * Intent extra key that carries the display mode; init reads it with ACTIVITY_TYPE_LIBRARY as
	 * the default.
	 */
	public static final String ACTIVITY_TYPE = "activityType";
	/**
	 * The two mode values are only ever compared for equality, so any two distinct ints would do.
	 */
	public static final int ACTIVITY_TYPE_ALL_TITLES = 0xff0000;
	public static final int ACTIVITY_TYPE_LIBRARY 	 = 0xff0001;

	public static final String GROUP_INDEX_KEY 		= "groupIndexKey";
	/**
	 * Key for the tag the all-titles grid should open filtered to; init reads it either from the
	 * nested "BundleExtra" bundle or from the top-level extras.
	 */
	public static final String TAG_KEY 				= "tagKey";
	/**
	 * Sentinel tag that is always the first entry of arrTagItems in all-titles mode.
	 * getFilteredBooks and searchBooks compare it case-insensitively and return arrAllTitles
	 * itself, not a copy.
	 */
	private static final String ALL_TAGS_NAME		= "All Items";


	/**
	 * Static, so it is shared by every instance and is read by the background tasks as well as the
	 * UI code; init sets it on each launch.
	 */
	public static int activityType;
	private static String navigationType;

	/**
	 * View tags that let the single onClick listener tell the lightbox, the sub-header and the
	 * empty-view button apart.
	 */
	private static final int BTN_TYPE_LIGHT_BOX 	= 0;
	private static final int BTN_TYPE_SUB_HEADER 	= 1;
	private static final int BTN_TYPE_BROWSE_TITLES = 3;

	private static final int BTN_CHANGE_TITLE 		= 5;

	private LayoutInflater inflator;

	private GridView gvbooks;

	private ProgressBar _loader;
	private SlideMenuButton btnOpenSlideMenu;
	private CustomSlidingPanel mSlidingLayout;
	private BookStoreSlideMenu slideMenu;

	// search bar
	private EditText searchEditText = null;
	private ImageButton searchBtnCancel = null;
	/**
	 * Text that the next showBooks call searches for; showBooks resets it to "" after using it, so
	 * any later refresh lists everything again unless new text is typed.
	 */
	private String searchString = "";
	/**
	 * True while the tag dropdown is open; onBackPressed, showSearchBar and the sub-header click
	 * all read it.
	 */
	private boolean isTitleBarShowing = false;
	private String startFilterTag = null;
	/**
	 * Set once a remote listing has been parsed; after that pKeyExists checks IDs against
	 * arrHashResponseBooks instead of accepting every ID.
	 */
	private boolean gettingBooksFromResponse=false;
	private HashMap<String,String> mapComponentProperties = null;

	private boolean fromExternalLink = false;
	private PTextView tvemptyview;
	private PTextView btnemptyview;
	private LinearLayout rlemptyviewlayout;
	private RelativeLayout rlContainer;
	private FrameLayout flLightBox;
	private FrameLayout flgvlayout;
	private FrameLayout fltopbar;
	private ImageView ivBackground;

	private RelativeLayout.LayoutParams rlMainContentParam;

	private AlphaAnimation fadeIn;
	private AlphaAnimation fadeOut;
	private AnimationSet openAnimset;
	private AnimationSet closeAnimset;
	private AnimationSet slideBookshelfDownAnim;
	private AnimationSet slideBookshelfUpAnim;
	private PTextView tvTagCaption;

	private Context mContext;
	private PTextView tvHeader;

	private RelativeLayout llChangeTag;
	private LinearLayout llSperator;
	private LinearLayout rlsubheaderlayout;
	private LinearLayout searchseperator;
	private LinearLayout llsearchlayout;
	private ImageButton btsearch;

	private ProgressDialog pdLoader;
	private String UNZIP_LOCATION;

	/**
	 * Page number handed to the server listing and set by the infinite-scroll listener;
	 * getBooksFromDB replaces arrAllTitles on page 1 and appends on later pages.
	 */
	private int pageNo=1;
	/**
	 * Grows across every remote title of every page, so the BookOrder column keeps the arrival
	 * order across pages.
	 */
	private int insertOrderNo = 0;

	private ProgressBar pddialog;
	/**
	 * Ensures the downloaded sample rows are fetched and placed ahead of the list only once per
	 * activity instance.
	 */
	private boolean gotSampleBooks=false;

	private ImageView imgArrows;
	/**
	 * Passed to LibraryAdapter; it becomes true only when at least one sample row was found.
	 */
	private boolean categoriesBook=false;
	private boolean doOnlineList;
	/**
	 * Page size for the local query and also the threshold onLoadMore uses to decide whether
	 * another page may exist.
	 */
	private static int booksLimit=20;
	private boolean ifInternet = true;

	private int booksoffset = 0;

	/**
	 * Grid column count from setColumnNum. It also caps the sample query, so the samples fit in a
	 * single row of the grid.
	 */
	int numColumns=0;

	private ImageView imgshadowtop;

	private ImageView imgshadowbottom;

	private ImageView ivHeaderBG;
	ArrayList<HashMap<String,String>> arrMyShelves = new ArrayList<HashMap<String,String>>();

	/**
	 * Master list that every filter and search reads from. Several places replace the reference
	 * instead of mutating it, so an adapter built earlier keeps pointing at the old list.
	 */
	public ArrayList<TitleObject> arrAllTitles = new ArrayList<TitleObject>();
	public ArrayList<TitleObject> arrAllTitlesDB = new ArrayList<TitleObject>();
	public ArrayList<TitleObject> arrAllSampleTitles = new ArrayList<TitleObject>();
	/**
	 * Maps a title ID to the sample flag reported by the server; parseDbCursor looks rows up here
	 * before deriving the flag itself.
	 */
	private HashMap<String, String> arrTitlesisSampleKey = new HashMap<String, String>();
	private HashMap<String, String> arrTitlesKey = new HashMap<String, String>();
	public ArrayList<String> arrTagItems = new ArrayList<String>();
	private ListView gvTags;
	private Map<String,String> updatedChecksum=new HashMap<String, String>();
	/**
	 * Filled by ParseBooks with each listed ID mapped to false; pKeyExists flips an entry to true
	 * when the ID is seen.
	 */
	private HashMap<String,Boolean> arrHashResponseBooks=new HashMap<String, Boolean>();
	private LibraryTagsAdapter tagsAdapter = null;
	private LibraryAdapter myLibraryAdapter;
	/**
	 * Number of titles in the most recently loaded page; onLoadMore asks for more only while this
	 * reaches booksLimit.
	 */
	private int arrLibraryTitlesCount = 0;
	/**
	 * IDs from the intent's "title_list" extra. When it is non-empty, the loaded titles are
	 * narrowed to these IDs and shown without the online and database branches.
	 */
	ArrayList<String>titlesList = new ArrayList<String>();

	MyShelfUtils myshelfutils = new MyShelfUtils();

	private TranslateAnimation taShowSearchBar = null;
	private TranslateAnimation taHideSearchBar = null;
	private TranslateAnimation taShowAlltitlesBar = null;
	private TranslateAnimation taHideAlltitlesBar = null;
	private TranslateAnimation taPushListview = null;
	private TranslateAnimation taPullListview = null;
	private int gvTagHeight;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);



		// A recreated instance closes at once instead of rebuilding from saved state.
		if(savedInstanceState != null) {
			finish();
		} else {

			overridePendingTransition(R.anim.next_activity_in_1, R.anim.current_activity_out_1);
			mContext = this;
			Utils.setHardWareFlags(getWindow());
			DisplayUtils.setScreenConfiguration(this);

			setContentView(net.dravafen.papertrell.papertrellbookshelf.R.layout.library_activity);

			// The order matters. init sets activityType and startFilterTag, which addTagItems
			// needs to compute startFilterPos. setColumnNum and initListener need the views that
			// init looks up.
			init();

			addTagItems();

			setColumnNum();

			initListener();

			// When Utils.doExecuteOnExecutor returns true, the task runs on the shared thread
			// pool; otherwise plain execute() is used. Every task start in this class repeats this
			// choice.
			if (Utils.doExecuteOnExecutor()) 
			{
				new RefreshBookShelfAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} 
			else 
			{
				new RefreshBookShelfAsync().execute();
			}
			configUI();

			// The progress bar is shown before any list task starts; the list tasks hide it in
			// onPostExecute.
			pddialog.setVisibility(View.VISIBLE);



			if(activityType == ACTIVITY_TYPE_LIBRARY)  
			{
				// If a forced login is required to open titles, this activity finishes and the
				// login screen opens. The extras name this class as the one to start once login
				// succeeds.
				if(CustomBookShelfUtils.doShowFoceLogin(mContext,EnumForceLogin.OPENTITLE))
				{
					Log.v("SkipUser","SkipUser_inside_else_condition"); 
					finish();
					Bundle extras = new Bundle();
					extras.putString("startActivityOnSuccess",LibraryActivity.class.getCanonicalName());
					CustomBookShelfUtils.showLoginScreen(mContext, extras);
				}
				else
				{

					// doOnlineList becomes true only when the network check passes and the theme
					// is in online mode. With no network, ifInternet is false, and
					// GetBookListAsync.onPreExecute goes straight to the local database.
					if (Utils.checkNetworkAndShowToast(mContext,true)) { 
						if (BookShelfTheme.IS_ONLINE) {
							doOnlineList = true;
						} else {
							doOnlineList = false;
						}
						ifInternet = true;
					} else {
						ifInternet = false;
						doOnlineList = false;
					}

					if (Utils.doExecuteOnExecutor()) 
					{
						new GetBookListAsync(doOnlineList,ifInternet).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} 
					else 
					{
						new GetBookListAsync(doOnlineList,ifInternet).execute();
					}
				}
			} else if(activityType == ACTIVITY_TYPE_ALL_TITLES) {
				// All-titles mode reads its data from memory, so the network result is ignored and
				// the fields keep their defaults, doOnlineList false and ifInternet true.
				Utils.checkNetworkAndShowToast(mContext,false);

				if (Utils.doExecuteOnExecutor()) 
				{
					new GetBookListAsync(doOnlineList,ifInternet).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} 
				else 
				{
					new GetBookListAsync(doOnlineList,ifInternet).execute();
				}
			}
		}
	}

	/**
	 * Loads one page of titles into arrAllTitles in the background and then refreshes the grid.
	 * Depending on the mode and the flags passed in, it copies the store's in-memory titles,
	 * fetches and stores the remote listing, or hands off to GetBooksFromDBAsync.
	 */
	private class GetBookListAsync extends AsyncTask<Void, String, Void> {

		/**
		 * Counts the nodes ParseBooks has walked; it is reset to 0 at the start of each parse.
		 */
		private int currParsingBookIndex = 0;
		boolean doOnline;
		boolean ifInternet;

		public GetBookListAsync(Boolean doOnline,
				Boolean ifInternet) {
			this.doOnline=doOnline;
			this.ifInternet=ifInternet;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pddialog.setVisibility(View.VISIBLE);

			// With a redeemed-title list, whatever is already loaded is shown at once. An offline
			// library starts the database load here, alongside this task, whose doInBackground
			// then adds nothing.
			if(titlesList!=null && titlesList.size()>0)
			{

				showBooks();
			}
			else if(activityType == ACTIVITY_TYPE_LIBRARY)
			{

				if(ifInternet ==false)
				{
					if (Utils.doExecuteOnExecutor()) 
					{
						new GetBooksFromDBAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} 
					else 
					{
						new GetBooksFromDBAsync().execute();
					}
				}

			}
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... arg0) {

			// All-titles mode needs no network: it takes the titles BookStoreActivity has already
			// parsed.
			if(activityType == ACTIVITY_TYPE_ALL_TITLES) {
				Log.v("LibraryDebug", " storeXMLPATH ----> "+activityType);
				createAllTitleBooks();

			} else if(activityType == ACTIVITY_TYPE_LIBRARY) {

				if (ifInternet) {

					InputStream in = null;
					// The connection is checked again on the worker thread. A null stream, from no
					// network or a failed request, leaves the list untouched.
					if (Utils.checkNetworkStatus(mContext)) {
						in = getBookList();
					}

					if (in != null) {
						Log.v("dev_library","dev_library_GetBookListAsync_doin_bg");
						gettingBooksFromResponse=true;
						StoreXMLParser storeXMLParser = new StoreXMLParser(in);
						// Each remote title is written to the Books table with the next insert
						// order and appended to arrAllTitles. arrLibraryTitlesCount ends up equal
						// to the page size the server returned.
						LinkedHashMap<String, TitleObject> mapTitles = storeXMLParser.getTitles(CustomBookShelfUtils.getDownloadedBooksStatus(LibraryActivity.this));
						arrTagItems = storeXMLParser.getFilterTags();
						arrLibraryTitlesCount = 0;
						if (mapTitles != null) {
							for (TitleObject titleObject : mapTitles.values()) {
								arrTitlesisSampleKey.put(titleObject.getTitleID(),titleObject.getIsSampleTitleExist());
								InsertOrUpdate(titleObject,insertOrderNo++);
								arrAllTitles.add(titleObject);
								arrLibraryTitlesCount++;
							}
						}

						// Only the first successful page fetches the sample rows. The list then
						// becomes the samples followed by the titles: 2 samples plus 20 titles
						// give 22 entries, with the samples at positions 0 and 1.
						if(gotSampleBooks==false){
							try {
								getSampleBooksFromDB(arrTitlesisSampleKey);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							gotSampleBooks = true;

							if(arrAllSampleTitles.size()>0){
								categoriesBook = true;
							}
							arrAllSampleTitles.addAll(arrAllTitles);
							arrAllTitles = arrAllSampleTitles;

						}

					}


				}

			}
			// Runs after any branch, so a redeemed-title list narrows whatever was loaded, keeping
			// only the listed IDs.
			if(titlesList!=null && titlesList.size()>0){
				arrAllTitles=getReedemedBooks(titlesList);
			}
			return null;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread after doInBackground, so showBooks sees the list built on the
			// worker thread.
			stopLoading();
			if(activityType == ACTIVITY_TYPE_ALL_TITLES) {

				showBooks();

				setFilterTags();

			} else if(activityType == ACTIVITY_TYPE_LIBRARY) {

				if(titlesList!=null && titlesList.size()>0)
				{
					showBooks();
				}
				else if(activityType == ACTIVITY_TYPE_LIBRARY)
				{
					// An online-capable library that skipped the remote fetch now loads from the
					// database. A fetched list is shown directly. The offline case was already
					// started in onPreExecute, so nothing happens here for it.
					if(ifInternet && !doOnline) {
						if (Utils.doExecuteOnExecutor()) 
						{
							new GetBooksFromDBAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} 
						else 
						{
							new GetBooksFromDBAsync().execute();
						}

					}  else if(ifInternet && doOnline) {
						showBooks();
					}

				}
			}

			pddialog.setVisibility(View.GONE);
		}

		/**
		 * Walks the book nodes that the PapyrusConst.X_BOOKLIST expression selects with dom4j. For
		 * each node it records the prefixed ApplicationId in arrHashResponseBooks as not yet seen.
		 * Both maps are cleared first, and any parsing exception stops the walk and is only
		 * printed.
		 */
		private void ParseBooks(InputStream is) {
			try {
				updatedChecksum.clear();
				arrHashResponseBooks.clear();
				XMLParser parser = new XMLParser(is);
				String expression = PapyrusConst.X_BOOKLIST;
				List<Node> books = (List<Node>) parser.parse(expression,XPathConstants.NODESET);
				Utils.Logd("books.getLength() "+books.size(),"log");
				String bookdetailsfile;
				int bookLength = books.size();
				currParsingBookIndex = 0;

				for (int i = 0; i < bookLength; i++) 
				{
					Node mBookNode = books.get(i);
					DefaultElement defEle = (DefaultElement) mBookNode;
					currParsingBookIndex++;

					String id;
					// The key is ApplicationId's text with a fixed "81" prefix, so ApplicationId
					// 123 becomes "81123".
					id = "81" + ((DefaultElement) defEle.selectObject(".//ApplicationId")).getData();
					arrHashResponseBooks.put(id,false);

					String name;
					name = (String)((DefaultElement) defEle.selectObject(".//ApplicationName")).getData();
					URLEncoder.encode(name,"UTF-8");

					bookdetailsfile=(String) ((DefaultElement) defEle.selectObject(".//ApplicationZipfile")).getData();

					String serverMD5 = (String) ((DefaultElement) defEle.selectObject(".//Checksum")).getData();
					String appimg="";
					if(mBookNode.selectSingleNode(".//ApplicationImage")!=null){
						appimg=mBookNode.selectSingleNode(".//ApplicationImage").getText();
					}
					if(mBookNode.selectSingleNode(".//ApplicationImageChecksum")!=null){
						mBookNode.selectSingleNode(".//ApplicationImageChecksum").getText();
					}
					Utils.Logd("image appimg",new StringBuilder("image appimg").append(appimg).toString());
					Utils.Logd(new StringBuilder("InsertOrUpdate id").append(id).toString(),"log");

				}
			} catch (Exception e) {
				e.printStackTrace();

			}
		}

		/**
		 * Before a remote response has been parsed, every ID counts as present. Afterwards an ID
		 * counts only if it was listed, and a hit is marked true in arrHashResponseBooks.
		 */
		private boolean pKeyExists(String Id) {
			if(gettingBooksFromResponse){
				if(arrHashResponseBooks.containsKey(Id))
				{
					arrHashResponseBooks.remove(Id);
					arrHashResponseBooks.put(Id, true);
					return true;
				}
				return false;
			}
			return true;
		}

		// doubles single quotes so the value can sit inside a quoted SQL literal
		private String escapeSqlValue(String value) {
			// String.valueOf turns a null value into the text "null", so a missing field is stored
			// as that word rather than as SQL NULL.
			return String.valueOf(value).replace("'", "''");
		}

		/**
		 * Saves one remote title to the Books table by trying an insert first and falling back to
		 * an UPDATE keyed on BookID. Any exception is printed and the title is skipped, but the
		 * caller still adds it to the in-memory list.
		 */
		private void InsertOrUpdate(TitleObject titleObject,int order) {
			try {
				String version="1.0";
				String checkSum="";
				// When the third element of the stored zip status is non-empty, its second element
				// is kept as the checksum, so a local download's checksum is not overwritten by
				// the server's. Otherwise the server checksum is used.
				String[] arrZipStatus = CustomBookShelfUtils.getDownloadedBooksZipStatus(((PapyrusBaseLibraryActivity)mContext), titleObject.getTitleID());
				if(arrZipStatus[2].equalsIgnoreCase("")==false){
					checkSum=arrZipStatus[1];
				}
				else {
					checkSum=titleObject.getBookChecksum();
				}
				PurchaseStates titlePurchaseState = titleObject.getTitlePurchaseState();
				titlePurchaseState.getValue();

				String imgPath = titleObject.getTitleImage();
				// A CDN image is stored in front of the regular image, joined by "|*|": CDN
				// "c.png" and image "t.png" are saved as "c.png|*|t.png".
				if(titleObject.getCdnTitleImage()!=null && !titleObject.getCdnTitleImage().equalsIgnoreCase(""))
				{
					imgPath = titleObject.getCdnTitleImage() + "|*|" + titleObject.getTitleImage();
				}

				// The insert carries no DownloadStatus, so new rows get the table's default for
				// that column.
				ContentValues values = new ContentValues();
				values.put("BookID", titleObject.getTitleID());
				values.put("BookName", Encoder.utf8Encode(titleObject.getTitleName()));
				values.put("imgurl", imgPath);
				values.put("zipurl", titleObject.getZipFilePath());
				values.put("BookVersion", version);
				values.put("TitlePurchaseStatus", String.valueOf(titlePurchaseState.getValue()));
				values.put("DownloadedChecksum", checkSum);
				values.put("BookImageCheckSum", titleObject.getImageChecksum());
				values.put("BookOrder", order);

				// the row already exists, so update it instead
				if (insert("Books", null,values) < 0)
				{
					// Only a changed zip rewrites DownloadStatus. The else branch updates the same
					// columns but leaves DownloadStatus, so an unchanged book keeps its local
					// download state.
					if(IsZipModified(titleObject.getTitleID(), titleObject.getBookChecksum())) {
						int downLoadStatus = titleObject.getDownloadStatus();
						// Only status 2 is rewritten to 4; any other status is stored as it is.
						if(downLoadStatus == 2) {
							// a downloaded book whose zip has changed is marked as failed
							downLoadStatus = 4;
						}
						executeDBManagement("Update Books"
								+ " SET BookName= '" + escapeSqlValue(Encoder.utf8Encode(titleObject.getTitleName())) + "', "
								+ "BookImageCheckSum ='" + escapeSqlValue(titleObject.getImageChecksum()) + "', "
								+ "ImgUrl ='" + escapeSqlValue(imgPath) + "',"
								+ "ZipUrl= '" + escapeSqlValue(titleObject.getZipFilePath()) + "',"
								+ "TitlePurchaseStatus= '" + String.valueOf(titlePurchaseState.getValue()) +"' ,"
								+ "BookVersion = '" + version +"',"
								+ "DownloadStatus = '" + downLoadStatus +"',"
								+ "DownloadedChecksum = '" + escapeSqlValue(checkSum) +"',"
								+ "BookOrder = " + order
								+ " WHERE BookID= '" + escapeSqlValue(titleObject.getTitleID()) + "'");
					} else {
						executeDBManagement("Update Books"
								+ " SET BookName= '" + escapeSqlValue(Encoder.utf8Encode(titleObject.getTitleName())) + "', "
								+ "BookImageCheckSum ='" + escapeSqlValue(titleObject.getImageChecksum()) + "', "
								+ "ImgUrl ='" + escapeSqlValue(imgPath) + "',"
								+ "ZipUrl= '" + escapeSqlValue(titleObject.getZipFilePath()) + "',"
								+ "TitlePurchaseStatus= '" + String.valueOf(titlePurchaseState.getValue()) +"' ,"
								+ "BookVersion = '" + version +"',"
								+ "DownloadedChecksum = '" + escapeSqlValue(checkSum) +"',"
								+ "BookOrder = " + order
								+ " WHERE BookID= '" + escapeSqlValue(titleObject.getTitleID()) + "'");
					}					

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns true when a row for this ID has ZipStatus other than 1 and either its stored
		 * checksum differs, ignoring case, from newChecksum or its DownloadStatus is 4. Rows with
		 * ZipStatus 1 never count, and no row at all gives false. For example, stored "ab12" with
		 * new "AB12" and status 2 is false; the same row with status 4 is true.
		 */
		private boolean IsZipModified(String ID,String newChecksum)
		{
			String checksum;
			int iBookState;
			int bookAreaStatus;
			Cursor c = executeQuery("select  " +
					"ZipStatus,DownloadStatus,DownloadedChecksum from " +
					"books where BookID='" + escapeSqlValue(ID) + "'");
			if (c.moveToFirst()) {
				do {
					bookAreaStatus=c.getInt(c.getColumnIndex("ZipStatus"));
					checksum=c.getString(c.getColumnIndex("DownloadedChecksum"));
					iBookState=c.getInt(c.getColumnIndex("DownloadStatus"));

					if(bookAreaStatus!=1 && (!newChecksum.equalsIgnoreCase(checksum) || iBookState==4))
					{
						// The cursor is closed on both exit paths.
						c.close();
						return true;
					}

				} while(c.moveToNext());

			}
			c.close();
			return false;

		}

		/**
		 * Asks SocialLayer for the page given by pageNo. Any exception is printed and turned into
		 * null, which the caller treats the same as no data.
		 */
		private InputStream getBookList()  {
			InputStream in = null;
			try 
			{
				in=	SocialLayer.getLibraryData(PapyrusConst.BOOK_SHELF_ID,MBConst.ACCESS_TOKEN,pageNo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return in;
		}

		/**
		 * Reads the Books rows at positions 21 to 40 by BookOrder and appends them to
		 * arrAllTitles. It splits the stored image field back into its two parts.
		 */
		private void getBooksFromDBLazyLoading() throws UnsupportedEncodingException{
			Cursor c = executeQuery("select pk,BookID,BookName,ImgUrl,ZipUrl,BookVersion,DownloadedChecksum,DownloadStatus," +
					"accessToken,BookImageCheckSum,BookOrder,TitlePurchaseStatus,TitlePrice,ZipStatus from Books order by BookOrder LIMIT 20 OFFSET 20");
			if (c != null && c.moveToFirst())
			{
				do {
					String isSampletitleExist = null;
					int rowid = c.getInt(c.getColumnIndex("pk"));
					String BookId= c.getString(c.getColumnIndex("BookID"));
					String BookName = URLDecoder.decode(c.getString(c.getColumnIndex("BookName")),"UTF-8");
					String ImgUrl= c.getString(c.getColumnIndex("ImgUrl"));
					String cdnImageUrl="";
					// split takes a regular expression, so the separator's | and * are escaped. A
					// stored "x|*|y" gives ImgUrl "x" and cdnImageUrl "y".
					if(ImgUrl.contains("|*|")){
						String[] imageArray=ImgUrl.split("\\|\\*\\|");
						if(imageArray[0]!=null || imageArray[0].equalsIgnoreCase("")==false)
						{
							ImgUrl=imageArray[0];
							if(imageArray.length>1)
							{
								cdnImageUrl=imageArray[1];
							}
						}
					}
					String zipUrl= c.getString(c.getColumnIndex("ZipUrl"));
					String MD5 = c.getString(c.getColumnIndex("DownloadedChecksum"));
					String imageChecksum= c.getString(c.getColumnIndex("BookImageCheckSum"));
					int downloadstatus =c.getInt(c.getColumnIndex("DownloadStatus"));
					String titlePrice = c.getString(c.getColumnIndex("TitlePrice"));
					int titlePurchaseState = c.getInt(c.getColumnIndex("TitlePurchaseStatus"));
					int ZipStatus = c.getInt(c.getColumnIndex("ZipStatus"));

					// With no server flag available, a row counts as a sample only when ZipStatus
					// is 1 and DownloadStatus is 2; otherwise the flag stays null.
					if(isSampletitleExist==null){
						if(ZipStatus==1 && downloadstatus==2){
							isSampletitleExist="true";
						}
					}

					TitleObject titleObject = new TitleObject(rowid, BookId, BookName, ImgUrl, null, MD5,imageChecksum, null,zipUrl, downloadstatus,titlePrice,titlePurchaseState,isSampletitleExist,cdnImageUrl);
					arrAllTitles.add(titleObject);

				} while (c.moveToNext());
			}
			if (c != null) {
				c.close();
			}
		}

		/**
		 * Local-database path: it loads one page of non-sample rows, puts the sample rows in front
		 * the first time, then rebuilds the grid and hides both loaders.
		 */
		private class GetBooksFromDBAsync extends AsyncTask<Void, String, Void> 
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				pddialog.setVisibility(View.VISIBLE);
			}

			@Override
			protected Void doInBackground(Void... arg0) 
			{
				try {
					// getBooksFromDB replaces or extends arrAllTitles before the samples are
					// prepended, so the samples always lead the combined list.
					getBooksFromDB(arrTitlesisSampleKey);
					if(gotSampleBooks==false)
					{
						getSampleBooksFromDB(arrTitlesisSampleKey);
						gotSampleBooks = true;

						if(arrAllSampleTitles.size()>0){
							categoriesBook = true;
						}
						arrAllSampleTitles.addAll(arrAllTitles);
						arrAllTitles = arrAllSampleTitles;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return null;
			}

			@SuppressLint("NewApi")
			@Override
			protected void onPostExecute(Void result) 
			{
				super.onPostExecute(result);
				showBooks();
				pddialog.setVisibility(View.GONE);
				stopLoading();
			}
		}
	}



	@SuppressLint("NewApi")
	private void init() {

		// Base directory for unzipped books, with a trailing separator.
		UNZIP_LOCATION = PapyrusConst.PAPYRUS_BASE_DIRECTORY+ File.separator;

		activityType = getIntent().getIntExtra(ACTIVITY_TYPE, ACTIVITY_TYPE_LIBRARY);
		String strActivityType;

		// A nested "BundleExtra" marks a launch from an external link. Its "activityType" text,
		// "alltitles" or "library", overrides the int extra. An empty or missing text falls back
		// to the top-level extras.
		Bundle bundle = getIntent().getExtras().getBundle("BundleExtra");
		if(bundle != null) {
			fromExternalLink = true;
			Bundle extras = bundle;
			strActivityType = extras.getString("activityType");
			if(strActivityType != null && !strActivityType.equalsIgnoreCase("")) {

				navigationType = bundle.getString(PapyrusConst.NAVIGATION_TYPE);

				if(strActivityType.equals("alltitles")) {
					activityType = ACTIVITY_TYPE_ALL_TITLES;
					startFilterTag = bundle.getString(TAG_KEY);

					// The old list is cleared before it is replaced with the intent's list. The
					// intent extra may be null, which is why later code checks titlesList for
					// null.
					if(titlesList!=null){
						titlesList.clear();
					}
					titlesList = getIntent().getStringArrayListExtra("title_list");

					// An all-titles launch with a tag is handled through startFilterTag and
					// startFilterPos, so the external-link flag is cleared again.
					fromExternalLink=false;
				} else if(strActivityType.equals("library")) {
					activityType = ACTIVITY_TYPE_LIBRARY;
				}
			} else {
				activityType = getIntent().getIntExtra(ACTIVITY_TYPE, ACTIVITY_TYPE_LIBRARY);
				startFilterTag = getIntent().getStringExtra(TAG_KEY);
			}
		} else {
			activityType = getIntent().getIntExtra(ACTIVITY_TYPE, ACTIVITY_TYPE_LIBRARY);
			startFilterTag = getIntent().getStringExtra(TAG_KEY);
		}

		searchEditText = (EditText) findViewById(R.id.searchInput);


		// Every edit rebuilds the grid. showBooks consumes searchString, so each keystroke
		// searches the full text typed so far.
		searchEditText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				searchString = s.toString();
				Log.v("SEARCH","afterTextChanged : "+s.toString());
				showBooks();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Log.v("SEARCH","beforeTextChanged : "+s);
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				Log.v("SEARCH","onTextChanged : "+s); 
			}

		});		

		// The keyboard's search action runs the same search and also closes the keyboard; other
		// actions are left to the system.
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchString = searchEditText.getText().toString();
					showBooks();
					hideSoftKeyboard();
					handled = true;
				}
				return handled;
			}
		});


		searchBtnCancel = (ImageButton) findViewById(R.id.searchBtnCancel);
		btsearch = (ImageButton) findViewById(R.id.btsearch);		

		// The search button closes the side menu and opens the separate search screen, flagged as
		// coming from the library.
		btsearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSlidingLayout.closePane();
				Intent i = new Intent(mContext,SearchTitleActivity.class);
				i.putExtra("FROM_LIBRARY", true);
				startActivity(i);
			}
		});

		// The first tap clears non-empty text, which fires the text watcher and lists every title
		// again; a tap on an empty field hides the bar. Either way the caption goes back to the
		// first tag.
		searchBtnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(!searchEditText.getText().equals("")&&searchEditText.getText().length()>0){
					searchEditText.setText("");
				}else{
					hideSearchBar();
				}
				if(arrTagItems!=null&&arrTagItems.size()>0)
				{
					String caption = arrTagItems.get(0);
					Log.v("CAPTION", "caption222 --> "+caption);
					tvTagCaption.setText(caption);
				}
			}
		});


		//UI elements
		gvbooks = (GridView) findViewById(net.dravafen.papertrell.papertrellbookshelf.R.id.asset_grid);		
		_loader = (ProgressBar) findViewById(net.dravafen.papertrell.papertrellbookshelf.R.id.loader_view);
		btsearch = (ImageButton) findViewById(R.id.btsearch);
		gvTags = (ListView) findViewById(net.dravafen.papertrell.papertrellbookshelf.R.id.gvTags);
		imgArrows = (ImageView) findViewById(net.dravafen.papertrell.papertrellbookshelf.R.id.img_arrows);	
		imgArrows.setColorFilter(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		rlsubheaderlayout = (LinearLayout)findViewById(R.id.rlsubheaderlayout);
		searchseperator = (LinearLayout)findViewById(R.id.searchseperator);

		tvemptyview = (PTextView)findViewById(R.id.tvemptyview);
		tvemptyview.setTypeFace(5);

		btnemptyview = (PTextView)findViewById(R.id.btnemptyview);
		btnemptyview.setTypeFace(6);

		flgvlayout = (FrameLayout) findViewById(R.id.flgvlayout);
		rlContainer = (RelativeLayout)findViewById(R.id.rlcontainerview);
		rlemptyviewlayout = (LinearLayout)findViewById(R.id.rlemptyviewlayout);
		llsearchlayout = (LinearLayout)findViewById(R.id.llsearchlayout);

		flLightBox = (FrameLayout) findViewById(net.dravafen.papertrell.papertrellbookshelf.R.id.flLightBox);
		fltopbar = (FrameLayout) findViewById(net.dravafen.papertrell.papertrellbookshelf.R.id.flTopBar);
		ivHeaderBG = (ImageView)findViewById(net.dravafen.papertrell.papertrellbookshelf.R.id.img_header_bg);	

		ivBackground = (ImageView) findViewById(net.dravafen.papertrell.papertrellbookshelf.R.id.ivBackground);
		btnOpenSlideMenu = (SlideMenuButton) findViewById(net.dravafen.papertrell.papertrellbookshelf.R.id.btnopenslidemenu);
		slideMenu = (BookStoreSlideMenu) findViewById(net.dravafen.papertrell.papertrellbookshelf.R.id.slideMenu);
		mSlidingLayout = (CustomSlidingPanel) findViewById(net.dravafen.papertrell.papertrellbookshelf.R.id.sliding_pane_layout);
		// Passes 0, which as a colour int is fully transparent.
		mSlidingLayout.setSliderFadeColor(0);


		pddialog = (ProgressBar)findViewById(R.id.pddialog);
		llSperator = (LinearLayout) findViewById(R.id.seperator);
		tvHeader = (PTextView) findViewById(net.dravafen.papertrell.papertrellbookshelf.R.id.tvLibrary);

		btnOpenSlideMenu.setImageDrawable(getResources().getDrawable(BookShelfTheme.NAV_MENU_BTN));

		slideMenu.initBookStoreSlideMenu(mContext,null,(LibraryActivity)mContext);


		// Both the panel-closed callback and getImage return a random book image for the menu
		// button.
		btnOpenSlideMenu.initMenu(mSlidingLayout, slideMenu, rlContainer,
				MBlurbUtils.mbIsUserLoggedIn(mContext), new BookStoreSlideMenu.SlideViewListener() {

					@Override
					public void onPanelOpened() {

					}

					@Override
					public String[] onPanelClosed() {
						return CustomBookShelfUtils.getRandomBookImage();
					}


					public String[] getImage() {
						return CustomBookShelfUtils.getRandomBookImage();

					}

				});


		tvTagCaption = (PTextView) findViewById(R.id.tvTagCaption);
		llChangeTag = (RelativeLayout) findViewById(R.id.rlsubheader);


		gvbooks.setBackgroundColor(Color.TRANSPARENT);


		// Library mode never shows the tag sub-header. All-titles mode shows it only when the
		// store has at least one filter tag.
		if (activityType == ACTIVITY_TYPE_LIBRARY)
		{			
			rlsubheaderlayout.setVisibility(View.GONE);
			tvHeader.setText(getResources().getText(R.string.bs_library_header_text));
			tvHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);
			btnOpenSlideMenu.setVisibility(View.VISIBLE);
			btnOpenSlideMenu.setClickable(true);
		}
		if (activityType == ACTIVITY_TYPE_ALL_TITLES)
		{
			if (BookStoreActivity.arrFilterTags != null && BookStoreActivity.arrFilterTags.size() > 0)
				rlsubheaderlayout.setVisibility(View.VISIBLE);
			else
				rlsubheaderlayout.setVisibility(View.GONE);

			btnOpenSlideMenu.setVisibility(View.VISIBLE);
			btnOpenSlideMenu.setClickable(true);
		}


		gvbooks.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				if(rlsubheaderlayout.getVisibility()
						!=View.VISIBLE&&searchEditText.getText().toString().trim().length()==0&&isSearchBarVisible){
					hideSearchBar();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});



		// Paging rule: another page is requested only when the last page was full. With a page
		// size of 20, a first page of 20 leads to page 2 at offset 20; a page of 13 stops further
		// loads. The offset grows by 20 only for pages after the first.
		gvbooks.setOnScrollListener(new InfiniteScrollListener() { 

			@SuppressLint("NewApi")
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				pageNo=page;
				if(arrLibraryTitlesCount >= booksLimit)
				{
					if(pageNo >1)
					{
						booksoffset =booksoffset+booksLimit;
					}
					if(Utils.doExecuteOnExecutor())
					{
						new GetBookListAsync(doOnlineList,ifInternet).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else
					{
						new GetBookListAsync(doOnlineList,ifInternet).execute();
					}

					notifyDataSetChanged();
				}

			}
		});
	}

	/**
	 * Runs on RefreshBookShelfAsync's worker thread. Shelves are parsed only in builds that are
	 * not a standalone bookshelf, and only when the launch bundle says it came from login.
	 */
	@SuppressLint("SimpleDateFormat")
	private void checkShelfLoaded()
	{		
		if(!getResources().getBoolean(R.bool.isStandAloneBookShelf))
		{
			Bundle _bundle = getIntent().getBundleExtra("BundleExtra");
			if (_bundle != null && _bundle.getBoolean("FROM_LOGIN",false))
			{
				parseShelfAccountDetails();
			}
		}
	}

	/**
	 * True only when a last-read book ID is stored and is not empty.
	 */
	public boolean lastreadExist(){
		String lastReadbookId = Utils.getlastFFReadDetails(mContext, "bookId", null);
		if(lastReadbookId ==null || lastReadbookId.equalsIgnoreCase("") || lastReadbookId.equalsIgnoreCase(null)){
			return false;
		}

		return true;
	}

	/**
	 * Hands an in-app navigatetobook URL for the last-read book to CustomWebClient; it does
	 * nothing when no ID is stored.
	 */
	public void navigateToBook()
	{
		String lastReadbookId = Utils.getlastFFReadDetails(mContext, "bookId", null);
		Log.v("GloballastRead", "GloballastRead"+lastReadbookId);
		if(lastReadbookId ==null || lastReadbookId.equals(""))
		{
			return;
		}

		String url = "papertrell://navigatetobook/"+lastReadbookId;

		CustomWebClient.getInstance().processUrl(mContext,url,null);
	}

	// search bar
	private void hideSoftKeyboard() {
		InputMethodManager inputsearchkeyaction = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputsearchkeyaction.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);        
	}     

	private boolean isSearchBarVisible = false;

	/**
	 * Closes the tag dropdown if it is open, then slides the search bar in while the tag
	 * sub-header slides out. The show animation is built once and reused. The sub-header animation
	 * is cleared at the start of every call, so it is rebuilt each time.
	 */
	private void showSearchBar(){
		isSearchBarVisible = true;
		taHideAlltitlesBar = null;
		if(isTitleBarShowing){
			closeTagsGrid();
		}
		llsearchlayout.setVisibility(View.VISIBLE);
		searchseperator.setVisibility(View.VISIBLE);
		btsearch.setImageDrawable(getResources().getDrawable(R.drawable.search_btn_selected));
		if(taShowSearchBar == null){
			taShowSearchBar = GetAnimation.getTranslateAnim(0f, 0f, -1f, 0f, 500, Animation.RELATIVE_TO_SELF);
			taShowSearchBar.setFillAfter(true);
		}
		if(taHideAlltitlesBar == null){
			taHideAlltitlesBar = GetAnimation.getTranslateAnim(0f, 0f, 0f, -1f, 500, Animation.RELATIVE_TO_SELF);
			taHideAlltitlesBar.setFillAfter(true);
		}
		rlsubheaderlayout.setAnimation(taHideAlltitlesBar);
		llSperator.setAnimation(taHideAlltitlesBar);
		
		searchseperator.setAnimation(taShowSearchBar);
		searchseperator.startAnimation(taShowSearchBar);
		llsearchlayout.setAnimation(taShowSearchBar);
		llsearchlayout.startAnimation(taShowSearchBar);
		rlsubheaderlayout.setVisibility(View.GONE);
		llsearchlayout.bringToFront();
		searchseperator.bringToFront();
	}



	/**
	 * Mirror of showSearchBar: it slides the search bar out, brings the tag sub-header back and
	 * closes the keyboard. In library mode all three bars stay hidden, because that mode has no
	 * sub-header.
	 */
	private void hideSearchBar(){
		isSearchBarVisible = false;
		taShowAlltitlesBar = null;
		rlsubheaderlayout.setVisibility(View.VISIBLE);
		llsearchlayout.setVisibility(View.GONE);
		searchseperator.setVisibility(View.GONE);
		btsearch.setImageDrawable(getResources().getDrawable(R.drawable.search_btn_normal));

		if(taHideSearchBar == null){
			taHideSearchBar = GetAnimation.getTranslateAnim(0f, 0f, 0f, -1f, 500, Animation.RELATIVE_TO_SELF);
			taHideSearchBar.setFillAfter(true);
		}
		if(taShowAlltitlesBar == null){
			taShowAlltitlesBar = GetAnimation.getTranslateAnim(0f, 0f, -1f, 0f, 500, Animation.RELATIVE_TO_SELF);
			taShowAlltitlesBar.setFillAfter(true);
		}
		hideSoftKeyboard();
		if(activityType == ACTIVITY_TYPE_LIBRARY)
		{
			rlsubheaderlayout.setVisibility(View.GONE);
			llsearchlayout.setVisibility(View.GONE);
			searchseperator.setVisibility(View.GONE);
		}
		
		rlsubheaderlayout.setAnimation(taShowAlltitlesBar);
		llSperator.setAnimation(taShowAlltitlesBar);
		
		searchseperator.setAnimation(taHideSearchBar);
		searchseperator.startAnimation(taHideSearchBar);
		llsearchlayout.setAnimation(taHideSearchBar);
		llsearchlayout.startAnimation(taHideSearchBar);
		rlsubheaderlayout.bringToFront();
		llSperator.bringToFront();
	}


	/**
	 * Each clickable view carries its BTN_TYPE tag so the shared onClick can route it. The
	 * lightbox stays unclickable until openTagsGrid enables it.
	 */
	private void initListener() 
	{
		flLightBox.setTag(BTN_TYPE_LIGHT_BOX);
		rlsubheaderlayout.setTag(BTN_TYPE_SUB_HEADER);

		flLightBox.setClickable(false);
		flLightBox.setOnClickListener(onClick);
		rlsubheaderlayout.setOnClickListener(onClick);

		gvTags.setOnItemClickListener(onTagsItemClick);
		btnemptyview.setOnClickListener(onClick);

		btnemptyview.setTag(BTN_TYPE_BROWSE_TITLES);
	}

	private void configUI() 
	{
		ImageView ivHeaderInnerView = (ImageView) findViewById(net.dravafen.papertrell.papertrellbookshelf.R.id.ivHeaderInnerView);
        // The header images are 3 density-independent pixels shorter than the top bar. For
        // example, a 150 px bar at density 2 gives 144 px.
        FrameLayout.LayoutParams headerParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(PapyrusConst.layoutHeights.getTopBarHeight() - 3* PapyrusConst.DISPLAY_DENSITY));

        ivHeaderBG.setLayoutParams(headerParam);
        ivHeaderInnerView.setLayoutParams(headerParam);
        fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
        
        
		// A value starting with "#" is parsed as a colour, and an unparsable colour is ignored so
		// the default background stays. Any other value is a file under the bookshelf directory
		// and is applied only if it loads and has not been recycled.
		if (BookShelfTheme.SHELF_BACKGROUND != null) 
		{
			if (BookShelfTheme.SHELF_BACKGROUND.startsWith("#")) 
			{
				try {
					ivBackground.setBackgroundColor(Color.parseColor(BookShelfTheme.SHELF_BACKGROUND));
				} catch (IllegalArgumentException e) {
				}
			} 
			else 
			{
				Bitmap img = BitmapUtils.getBitmap(mContext, PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator
						+ BookShelfTheme.SHELF_BACKGROUND, true,null);

				if (img != null && img.isRecycled()==false )
				ivBackground.setImageBitmap(img);
			}
		}

		rlMainContentParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		// Only all-titles mode shows the inner header image; library mode hides it.
		if(activityType == ACTIVITY_TYPE_ALL_TITLES)
		{
			BookShelfTheme.SetHeader(ivHeaderBG,ivHeaderInnerView);
		}

		if(activityType == ACTIVITY_TYPE_LIBRARY)
		{
			BookShelfTheme.SetHeader(ivHeaderBG,null);
			ivHeaderInnerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps the titles whose tag map holds tagName as a key; this match is case-sensitive. The
	 * all-items sentinel returns arrAllTitles itself, so changes to the result also change the
	 * master list.
	 */
	private ArrayList<TitleObject> getFilteredBooks(String tagName) 
	{
		ArrayList<TitleObject> arrFilteredTags = new ArrayList<TitleObject>();

		if(tagName.equalsIgnoreCase(ALL_TAGS_NAME)) {
			arrFilteredTags = arrAllTitles;
		} else {
			for(int i = 0; i < arrAllTitles.size(); i++) {
				TitleObject titleObj = arrAllTitles.get(i);
				if(titleObj != null) {
					HashMap<String, Boolean> mapTags = titleObj.getMapTags();
					if( mapTags != null && mapTags.containsKey(tagName)) {
							arrFilteredTags.add(titleObj);
					}
				}
			}
		}
		return arrFilteredTags;
	}

	// keeps only the titles whose ids are in the given list
	private ArrayList<TitleObject> getReedemedBooks(ArrayList<String> list)
	{
		// The result follows arrAllTitles' order. An ID that appears twice in the list adds its
		// title twice.
		ArrayList<TitleObject> reedemedTitles = new ArrayList<TitleObject>();

		for(int i = 0; i < arrAllTitles.size(); i++)
		{
			TitleObject titleObj = arrAllTitles.get(i);
			String id=""+titleObj.getTitleID();

			int ctr =0;
			while(ctr <list.size())
			{
				if(id.equals(list.get(ctr)))
				{
					reedemedTitles.add(titleObj);
				}
				ctr++;
			}
		}
		return reedemedTitles;
	}

	/**
	 * Case-insensitive search over title and author. Title prefix matches are inserted at index 0,
	 * so they come first but in reverse master order; author text counts only as a contains match.
	 * With master titles [Alpha, Beta Alpha, Alps] and query "al", the result is [Alps, Alpha,
	 * Beta Alpha]. An empty query returns a new list of all titles.
	 */
	private ArrayList<TitleObject> searchBooks(String tagName) {
		ArrayList<TitleObject> arrFilteredTags = new ArrayList<TitleObject>();
		if(tagName.equalsIgnoreCase(ALL_TAGS_NAME)) {
			arrFilteredTags = arrAllTitles;
		} else {
			arrFilteredTags.clear();
			for(int i = 0; i < arrAllTitles.size(); i++) {
				TitleObject titleObj = arrAllTitles.get(i);
				if(titleObj != null) {
					HashMap<String, Boolean> mapTags = titleObj.getMapTags();
					String title = titleObj.getTitleName();
					String author = titleObj.getTitleAuthorName();


					if(title == null)
						title = "";
					if(author == null)
						author = "";

					if(tagName.length()>0)
					{
						// titles starting with the search text come first
						if(title.toUpperCase().startsWith(tagName.toUpperCase()))
							arrFilteredTags.add(0, titleObj);
						else if(title.toUpperCase().contains(tagName.toUpperCase())||author.toUpperCase().contains(tagName.toUpperCase()))
						{
							arrFilteredTags.add(titleObj);
						}
					}
					else
					{
						arrFilteredTags.add(titleObj);
					}


				}
			}

		}
		return arrFilteredTags;
	}




	/**
	 * Opens the tag dropdown only when there are tags. The open and fade animations are built on
	 * first use and cached. The lightbox becomes clickable so a tap outside the list closes it.
	 */
	private void openTagsGrid() {
		if(arrTagItems.size() > 0){
			isTitleBarShowing = true;
			flgvlayout.setVisibility(View.VISIBLE);
			flLightBox.setVisibility(View.VISIBLE);
			if(openAnimset == null) {
				TranslateAnimation openTagsAnim = GetAnimation.getTranslateAnim(0.0f, 0f, -1.0f, 0f, 500, Animation.RELATIVE_TO_SELF);
				AlphaAnimation openAlpha = GetAnimation.getAlphaAnimation(0.6f, 1.0f, 700);
				openAnimset = new AnimationSet(true);
				openAnimset.addAnimation(openTagsAnim);
				openAnimset.addAnimation(openAlpha);
				openTagsAnim.setFillAfter(false);
				openAlpha.setFillAfter(false);
			}

			if(fadeIn == null) {
				fadeIn = GetAnimation.getAlphaAnimation(0.0f, 1.0f, 400);
				fadeIn.setInterpolator(new DecelerateInterpolator());
			}
			imgArrows.startAnimation(AnimationUtils.loadAnimation(mContext,net.dravafen.papertrell.papertrellbookshelf.R.anim.rotate));
			flLightBox.setAnimation(fadeIn);
			flLightBox.startAnimation(fadeIn);
			flLightBox.setClickable(true);
			flgvlayout.setAnimation(openAnimset);
			flgvlayout.startAnimation(openAnimset);		
		}
	}

	/**
	 * The dropdown is hidden right away and the close animation plays on the hidden view. The
	 * lightbox loses its clickability so it no longer takes taps.
	 */
	private void closeTagsGrid() 
	{
		isTitleBarShowing = false;
		flgvlayout.setVisibility(View.GONE);

		rlMainContentParam.topMargin = 0; //to stay at default position

		if(closeAnimset == null) {
			AlphaAnimation closeAlpha = GetAnimation.getAlphaAnimation(1f, 0.8f, 400);
			TranslateAnimation closeTagsAnim = GetAnimation.getTranslateAnim(0.0f, 0f, 0.0f, -1.0f, 700, Animation.RELATIVE_TO_SELF);
			closeAnimset = new AnimationSet(true);
			closeTagsAnim.setFillAfter(false);
			closeAlpha.setFillAfter(false);
			closeAnimset.addAnimation(closeTagsAnim);
			closeAnimset.addAnimation(closeAlpha);
		}

		if(fadeOut == null) {
			fadeOut = GetAnimation.getAlphaAnimation(1f, 0f, 400);
			fadeOut.setInterpolator(new DecelerateInterpolator());
		}

		imgArrows.startAnimation(AnimationUtils.loadAnimation(mContext,net.dravafen.papertrell.papertrellbookshelf.R.anim.rotate_inverse));
		flLightBox.setAnimation(fadeOut);
		flLightBox.startAnimation(fadeOut);
		flLightBox.setVisibility(View.GONE);
		flLightBox.setClickable(false);
		flgvlayout.setAnimation(closeAnimset);
		flgvlayout.startAnimation(closeAnimset);
	}	

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);

		// Columns are recomputed only when rotation is allowed; otherwise the layout keeps its
		// first count.
		if(PapyrusConst.ALLOW_SCREEN_ROTATION)
		{
			setColumnNum();
		}


	}


	private void setColumnNum() {

		DisplayUtils.setCurrentScreenDimension(getApplicationContext());



		// The column count is the screen width divided by the book icon width, rounded half up.
		// For example, 1080 / 320 = 3.375 gives 3 columns, and 1080 / 300 = 3.6 gives 4.
		float multiplesOfIconWidth = (float) DisplayUtils.CURRENT_DISPLAY_WIDTH / BookView.getIconWidth();
		numColumns = (int)Math.floor(multiplesOfIconWidth);
		float fv = multiplesOfIconWidth - numColumns;
		// round to the nearest number of columns
		if(fv >= .5){
			numColumns++;
		}

		gvbooks.setNumColumns(numColumns);
		notifyDataSetChanged();

	}

	/**
	 * Safe to call before any grid has been built; it does nothing until showBooks creates an
	 * adapter.
	 */
	private void notifyDataSetChanged() {
		if(myLibraryAdapter != null){
			myLibraryAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds the grid from arrAllTitles. An all-titles launch with a known start tag, or one
	 * from an external link, filters by that tag; every other case searches with searchString and
	 * then clears it. In library mode an empty result swaps the grid for the empty view.
	 */
	private void showBooks() {
		ArrayList<TitleObject> arrFilteredBooks = null;

		if(startFilterPos != -1 && activityType == ACTIVITY_TYPE_ALL_TITLES) {
			arrFilteredBooks = getFilteredBooks(startFilterTag);
		} else if(fromExternalLink && activityType == ACTIVITY_TYPE_ALL_TITLES) {
			arrFilteredBooks = getFilteredBooks(startFilterTag);
		} else {

			if(activityType == ACTIVITY_TYPE_LIBRARY)
			{
				arrFilteredBooks = searchBooks(searchString);
				searchString = "";
			}
			else if(activityType == ACTIVITY_TYPE_ALL_TITLES){
				arrFilteredBooks = searchBooks(searchString);
				searchString = "";
			}
			if(activityType == ACTIVITY_TYPE_LIBRARY)
			{
				if(arrFilteredBooks == null || arrFilteredBooks.isEmpty()){
					gvbooks.setVisibility(View.GONE);
					rlemptyviewlayout.setVisibility(View.VISIBLE);
				}else if(arrFilteredBooks.size() > 0)
				{
					gvbooks.setVisibility(View.VISIBLE);
					rlemptyviewlayout.setVisibility(View.GONE);
				}
			}

		}

		if(arrFilteredBooks != null) {
			Log.v("SEARCH","BEFORE SETADAPTER"+arrFilteredBooks.size());
			// Each call builds a new adapter. The first visible position is saved first, and the
			// selection is set to one past it, so the grid keeps roughly its scroll place after
			// the swap.
			int firstPosition = gvbooks.getFirstVisiblePosition();
			myLibraryAdapter = new LibraryAdapter(mContext, arrFilteredBooks,((activityType == ACTIVITY_TYPE_LIBRARY) ? true : false),categoriesBook);
			gvbooks.setAdapter(new StickyGridHeadersAdapterWrapper(gvbooks, myLibraryAdapter));
			// setColumnNum runs after the new adapter is set, so its notify call reaches the new
			// adapter.
			setColumnNum();
			gvbooks.setSelection(firstPosition+1);

			if(fadeInAnimation == null) {
				fadeInAnimation = AnimationUtils.loadAnimation(mContext, net.dravafen.papertrell.papertrellbookshelf.R.anim.fade_in);
			}

		}

	}

	@Override
	public void onBackPressed() {
		// Back first closes whatever is open, the side menu before the tag dropdown. Only when
		// both are closed does the activity finish. When the home flag is set, it first returns to
		// BookStoreActivity with the activities above it cleared, and the flag is reset.
		if(mSlidingLayout.isOpen() == false && isTitleBarShowing == false){
			if(PapyrusConst.GO_TO_HOME_ACTIVITY) {
				PapyrusConst.GO_TO_HOME_ACTIVITY = false;
				Intent intent = new Intent(this, BookStoreActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				LogoutActivity.RESTART_ACTIVITY = false;
				startActivity(intent);
				finish();
			}else{
				finish();
			}
			overridePendingTransition(R.anim.next_activity_in_2, R.anim.current_activity_out_2);
		}else if(mSlidingLayout.isOpen() == true && isTitleBarShowing == true){
			mSlidingLayout.closePane();
		}else if(mSlidingLayout.isOpen() == true){
			mSlidingLayout.closePane();
		}else if(isTitleBarShowing == true){
			closeTagsGrid();
		}
	}


	private android.view.View.OnClickListener onClick = new android.view.View.OnClickListener() 
	{
		public void onClick(View v) {
			// Every view wired to this listener carries an int tag from initListener.
			int tag = (Integer) v.getTag();

			switch (tag) 
			{
			case BTN_TYPE_LIGHT_BOX:
			{				
				closeTagsGrid();
				
				break;
			}
			case BTN_TYPE_SUB_HEADER:
			{				
				if(!isTitleBarShowing)
				{
					openTagsGrid();
				}
				else
				{
					closeTagsGrid();
				}
				
				break;
			}
			case BTN_TYPE_BROWSE_TITLES :
			{
				// The empty-view button leaves the library with the reverse transition.
				finish();
				overridePendingTransition(R.anim.next_activity_in_2, R.anim.current_activity_out_2);
				break;
			}

			default:
				break;
			}
		}
	};

	private Animation fadeInAnimation = null;
	/**
	 * Last tag position picked in the dropdown; -1 means none yet, so the first pick always
	 * applies.
	 */
	private int prevtag_selectedpos = -1;

	/**
	 * Picking a tag always closes the dropdown. A new position updates the caption and feeds the
	 * filtered titles into the existing adapter without rebuilding it; re-picking the same
	 * position changes nothing else.
	 */
	private AdapterView.OnItemClickListener onTagsItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int pos, long arg3) {

			if(fadeInAnimation == null) {
				fadeInAnimation = AnimationUtils.loadAnimation(mContext, net.dravafen.papertrell.papertrellbookshelf.R.anim.fade_in);
			}


			closeTagsGrid();

			if(prevtag_selectedpos != pos) {
				prevtag_selectedpos = pos;
				String caption = arrTagItems.get(pos);
				Log.v("CAPTION", "caption --> "+caption);
				tvTagCaption.setText(caption);


				tvTagCaption.startAnimation(fadeInAnimation);
				ArrayList<TitleObject> arrFilteredBooks = getFilteredBooks(caption);

				if(myLibraryAdapter != null) 
				{

					// If no adapter exists yet, only the caption changes; the grid waits for
					// showBooks.
					myLibraryAdapter.setArrTitles(arrFilteredBooks);
					
					notifyDataSetChanged();
					gvbooks.startAnimation(fadeInAnimation);
				}
			}
		}
	};

	/**
	 * Index of startFilterTag in arrTagItems, or -1 when it is absent or the mode is library;
	 * showBooks tests it to choose tag filtering.
	 */
	private int startFilterPos = -1;


	@Override
	protected void onPause() {
		super.onPause();
		// Pause, resume and destroy are forwarded to the current adapter only.
		if(myLibraryAdapter != null){
			myLibraryAdapter.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		slideMenu.onResume();
		if(myLibraryAdapter != null){
			myLibraryAdapter.onResume();
		}
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// The redeemed-title list is cleared so its IDs do not carry over.
		if(titlesList!=null){
			titlesList.clear();
		}

		if(myLibraryAdapter != null){
			myLibraryAdapter.onDestroy();
		}
		BitmapUtils.unbindDrawables(findViewById(R.id.llMainParent));
		BitmapUtils.recycleBitmapOnDestroy(mContext);
	}

	/**
	 * In all-titles mode the tag list is the sentinel followed by the store's tags. The start
	 * tag's index is found by a case-insensitive match: tags [All Items, Fiction, History] with
	 * start tag "history" give startFilterPos 2.
	 */
	private void addTagItems() 
	{
		if(activityType == ACTIVITY_TYPE_ALL_TITLES) 
		{
			arrTagItems.add(ALL_TAGS_NAME);

			if (BookStoreActivity.arrFilterTags != null) 
			{
				arrTagItems.addAll(BookStoreActivity.arrFilterTags);
				for (int i = 0; i < arrTagItems.size(); i++)
				{
					if (arrTagItems.get(i).equalsIgnoreCase(startFilterTag))
					{
						startFilterPos = i;
						break;
					}
				}
			}
		}
	}


	public void startLoading() {
		if(_loader != null)
		{
			_loader.setVisibility(View.VISIBLE);
		}

	}

	public void stopLoading() {
		if(_loader != null)
		{
			_loader.setVisibility(View.GONE);
		}
	}

	/**
	 * Library mode has no tags, so the caption is blanked. Otherwise the dropdown list is filled
	 * and the caption shows the start tag, or the sentinel when there is none.
	 */
	private void setFilterTags() {
		if(activityType == ACTIVITY_TYPE_LIBRARY)
		{
			tvTagCaption.setText("");
		}
		else
		{
			// filters grid adapter
			tagsAdapter = new LibraryTagsAdapter(mContext, net.dravafen.papertrell.papertrellbookshelf.R.layout.library_tags_griditems, arrTagItems);
			gvTags.setAdapter(tagsAdapter);
			if(startFilterTag != null) {
				tvTagCaption.setText(startFilterTag);
			} else {
				tvTagCaption.setText(ALL_TAGS_NAME);
			}
			ViewTreeObserver vtoGvTags = gvTags.getViewTreeObserver();
			// The listener stays registered, so the measured list height is recorded again on
			// every layout pass.
			vtoGvTags.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					gvTagHeight = gvTags.getMeasuredHeight();
				}
			});
		}
	}

	//for getting all books from array list.
	private void createAllTitleBooks()
	{
		// The copy follows the map's iteration order. If the store has no map, arrAllTitles is
		// left as it was.
		if(BookStoreActivity.mapTitles!=null)
		{
			Log.v("LibraryDebug", " arrAllTitles ----> "+	arrAllTitles);
			arrAllTitles = new ArrayList<TitleObject>(BookStoreActivity.mapTitles.values());
		}
	}

	@SuppressLint("NewApi")
	private void getSampleBooksFromDB(HashMap<String, String> issampleExist) throws UnsupportedEncodingException{
		// Sample rows are those with ZipStatus 1, oldest download first. They are limited to
		// numColumns, so 3 columns give at most 3 samples; the list is cleared first, so a call
		// that finds none leaves it empty.
		arrAllSampleTitles.clear();
		Cursor c = executeQuery("select pk,BookID,BookName,ImgUrl,ZipUrl,BookVersion,DownloadedChecksum,DownloadStatus"
				+ ",accessToken,BookImageCheckSum,BookOrder,TitlePurchaseStatus,TitlePrice,ZipStatus "
				+ "From books  Where ZipStatus = 1 Order by DownloadedDateTime ASC LIMIT "+numColumns);
		if (c != null && c.moveToFirst())
		{
			arrAllTitlesDB = new ArrayList<TitleObject>();
			arrAllTitlesDB=parseDbCursor(c,issampleExist);
			arrAllSampleTitles.addAll(arrAllTitlesDB);
		}
		if (c != null) {
			c.close();
		}
	}

	@SuppressLint("NewApi")
	private void getBooksFromDB(HashMap<String, String> issampleExist) throws UnsupportedEncodingException{
		// A page of non-sample rows in BookOrder. Page 2 with offset 20 reads rows 21 to 40.
		Cursor c = executeQuery("select pk,BookID,BookName,ImgUrl,ZipUrl,BookVersion,DownloadedChecksum,DownloadStatus,"
				+"accessToken,BookImageCheckSum,BookOrder,TitlePurchaseStatus,TitlePrice,ZipStatus From books  " +
				"Where ZipStatus != 1 Order by BookOrder LIMIT "+booksLimit+" OFFSET "+booksoffset);
		// The count is reset before the query, so a page with no rows reports 0 and stops further
		// paging while arrAllTitles stays as it was.
		arrLibraryTitlesCount = 0;
		if (c != null && c.moveToFirst())
		{
			arrAllTitlesDB = new ArrayList<TitleObject>();
			arrAllTitlesDB=parseDbCursor(c,issampleExist);
			arrLibraryTitlesCount=arrAllTitlesDB.size();
			// Page 1 replaces the master list with a fresh copy; later pages append to it.
			if(pageNo==1)
			{
				arrAllTitles = new ArrayList<TitleObject>(arrAllTitlesDB);
			}
			else {
				arrAllTitles.addAll(arrAllTitlesDB);
			}

		}
		if (c != null) {
			c.close();
		}
	}

	/**
	 * Precondition: the cursor is already on its first row, since the do-while reads before it
	 * moves. Every caller checks moveToFirst before calling.
	 */
	private ArrayList<TitleObject> parseDbCursor(Cursor c,HashMap<String, String> issampleExist){
		ArrayList<TitleObject> arrAllTitlesDB = new ArrayList<TitleObject>();
		do
		{
			int rowid = c.getInt(c.getColumnIndex("pk"));
			String Id= c.getString(c.getColumnIndex("BookID"));
			String name = c.getString(c.getColumnIndex("BookName"));
			// If decoding fails, the raw stored name is kept.
			try {
				name = URLDecoder.decode(name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String imgurl= c.getString(c.getColumnIndex("ImgUrl"));
			String zipurl= c.getString(c.getColumnIndex("ZipUrl"));
			String MD5 = c.getString(c.getColumnIndex("DownloadedChecksum"));
			String imageCheckSum = c.getString(c.getColumnIndex("BookImageCheckSum"));
			int downloadstatus =c.getInt(c.getColumnIndex("DownloadStatus"));
			String titlePrice = c.getString(c.getColumnIndex("TitlePrice"));
			int titlePurchaseState = c.getInt(c.getColumnIndex("TitlePurchaseStatus"));
			int ZipStatus = c.getInt(c.getColumnIndex("ZipStatus"));
			// The server's sample flag wins. Without one, a row counts as a sample only when it is
			// fully downloaded, with ZipStatus 1 and DownloadStatus 2.
			String isSampletitleExist = issampleExist.get(Id);

			if(isSampletitleExist==null){
				if(ZipStatus==1 && downloadstatus==2){
					isSampletitleExist="true";
				}
			}

			TitleObject titleObject = new TitleObject(rowid, Id, name, imgurl, null, MD5,imageCheckSum, null,zipurl, downloadstatus,titlePrice,titlePurchaseState,isSampletitleExist,"");
			titleObject.setZipStatus(ZipStatus);
			// This is written for every row, so after the loop it holds the last row's checksum.
			PapyrusConst.CURRENT_BOOK_CHECKSUM=MD5;
			arrAllTitlesDB.add(titleObject);

		} while (c.moveToNext());

		return arrAllTitlesDB;
	}

	/**
	 * Fetches the account's shelf listing and parses each Shelf element into a map of its ID,
	 * name, counts, image, component attributes and serialized properties. Shelf images are saved
	 * as each shelf is read.
	 */
	public void parseShelfAccountDetails()
	{
		arrMyShelves.clear();
		HashMap<String, String> hash;
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		BookShelfTheme.MY_SHELVES_PARSED=false;
		InputStream streamAccShelfResponse = SocialLayer.getAccountShelfDetails(MBConst.ACCESS_TOKEN);
		try
		{
			DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
			Document doc = builder.parse(streamAccShelfResponse);
			NodeList shelfList = doc.getElementsByTagName("Shelf");
			for ( int shelf = 0; shelf < shelfList.getLength(); shelf++)
			{
				hash = new HashMap<String, String>();
				Element shelfItem = (Element) shelfList.item(shelf);
				Element shelfEle = (Element) shelfItem.getElementsByTagName("ShelfId").item(0);
				String shelfId = shelfEle.getFirstChild().getNodeValue();
				hash.put("ShelfId", shelfId);

				hash.put("ShelfName", shelfItem.getElementsByTagName("ShelfName").item(0).getTextContent());
				hash.put("AvailableTitles", shelfItem.getElementsByTagName("AvailableTitles").item(0).getTextContent());
				hash.put("LastUpdated", shelfItem.getElementsByTagName("LastUpdated").item(0).getTextContent());
				Element shelfEle1 = (Element) shelfItem.getElementsByTagName("ShelfImage").item(0);
				hash.put("ShelfImage", shelfEle1.getTextContent());

				//save shelf images
				MyShelfUtils.saveShelfImages(shelfEle1.getTextContent());

				// The first component element supplies the template, name and instance attributes.
				Element shelfEle2 = (Element) shelfItem.getElementsByTagName("component").item(0);
				hash.put("templateId", shelfEle2.getAttribute("templateId"));
				hash.put("componentName", shelfEle2.getAttribute("name"));
				hash.put("instanceId", shelfEle2.getAttribute("instanceId"));

				NodeList propertyList = shelfItem.getElementsByTagName("properties");
				String propertyXml = myshelfutils.convertNodeListToString(propertyList);
				hash.put("PropertyXml", propertyXml);

				arrMyShelves.add(hash);
			} // end shelf for loop
			// BookStoreActivity's shelf list and the parsed flag are updated only after every
			// shelf has parsed. Any failure is caught, leaving the flag false and the store's list
			// as it was, though the local list may hold the shelves read so far.
			BookStoreActivity.arrMyShelves.clear();
			BookStoreActivity.arrMyShelves = arrMyShelves;
			BookShelfTheme.MY_SHELVES_PARSED = true;
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Parses the account shelves off the UI thread when checkShelfLoaded allows it, then tells the
	 * side menu whether a shelf entry should appear.
	 */
	private class RefreshBookShelfAsync extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			try
			{
				checkShelfLoaded();
			}
			catch (Exception e)
			{
				// Any exception from the shelf check is logged instead of ending the task, so
				// onPostExecute still runs.
				Log.v("ShelfDebug", e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// arrMyShelves is only filled when shelves were parsed, so an empty list keeps the
			// shelf entry out of the menu.
			slideMenu.addMyShelf(arrMyShelves.size() > 0);
		}
	}
}
