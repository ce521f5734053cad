/*
 * Shows a grid of book titles in one of two modes picked from the launching intent: an all-titles
 * store listing or a library listing. When the theme is online, titles come from the server 50 at
 * a time through getallTitles. Offline, they come from BookStoreActivity's first set or, in
 * library mode, from the local books table. onCreate builds the views and starts GetBookListAsync,
 * whose completion fills the tag or category list (setFilterTags) and binds a new LibraryAdapter
 * (showBooks). Later searches, tag or category picks, scrolling and the back key start
 * DownloadDataAsyncTask. It reads the shared fields searchString, selectedCategory and
 * selectedFilterCategory and ends in showBooks again.
 */
package net.dravafen.papertrell.bookshelf;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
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
import android.widget.Toast;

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

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.CategoryData;
import net.dravafen.papertrell.bookshelfparser.StoreXMLParser;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.Utils;

public class AllTitlesActivity extends PapyrusBaseLibraryActivity {

	/**
	 * Static, so every instance of this activity shares it; init sets it from the intent before
	 * any other method reads it.
	 */
	public static int activityType;

	/**
	 * Latest page returned by the title parser, keyed as the parser keys it; getallTitles replaces
	 * it on each successful fetch.
	 */
	public static LinkedHashMap<String, TitleObject> allTitlesSet = new LinkedHashMap<String, TitleObject>();
	/**
	 * Top-level categories from getCategories; static, so they outlive this instance.
	 */
	public static LinkedHashMap<String, CategoryData> arrCategoryList = new LinkedHashMap<String, CategoryData>();
	/**
	 * Child categories of the last category drilled into, replaced by getChildCategories.
	 */
	public static LinkedHashMap<String, CategoryData> arrChildCategoryList = new LinkedHashMap<String, CategoryData>();
	
	/**
	 * The two mode values differ by one; an int extra matching neither leaves both mode-specific
	 * branches in init and configUI skipped.
	 */
	public static final int ACTIVITY_TYPE_ALL_TITLES = 0xFF0000;
	public static final int ACTIVITY_TYPE_LIBRARY = ACTIVITY_TYPE_ALL_TITLES + 1;

	public static final String ACTIVITY_TYPE = "activityType";
	public static final String TAG_KEY = "tagKey";
	public static final String GROUP_INDEX_KEY = "groupIndexKey";

	private Context mContext;

	private ImageButton searchBtnCancel = null;

	private EditText searchEditText = null;
	private String searchString = "";
	
	private boolean isTitleBarShowing = false;
	
	private String selectedFilterTag = null;
	private String startFilterTag = "";

	private boolean gettingBooksFromResponse = false;
	
	/**
	 * These tag values are stored on views in initListener and matched by the case labels 0, 1 and
	 * 3 in onClick.
	 */
	private static final int BTN_TYPE_LIGHT_BOX = 0;
	private static final int BTN_TYPE_SUB_HEADER = 1;
	private static final int BTN_TYPE_BROWSE_TITLES = 3;
	private static final int BTN_CHANGE_TITLE = 5;
	
	private static final String ALL_TAGS_NAME = PapyrusConst.ALL_CATEGORY_TITLE;

	private RelativeLayout rlContainer;
	private SlideMenuButton btnOpenSlideMenu;
	private BookStoreSlideMenu slideMenu;
	private CustomSlidingPanel mSlidingLayout;

	private RelativeLayout.LayoutParams rlMainContentParam;

	private ImageButton btsearch;
	
	private HashMap<String, String> mapComponentProperties = null;

	/**
	 * Filter entries shown in category mode; setFilterTags keeps only categories whose total title
	 * count is non-zero, and onTagsItemClick indexes it by list position.
	 */
	public ArrayList<CategoryData> parentCategoryList = new ArrayList<CategoryData>();
	/**
	 * Master title list that filtering and search read; page 1 or the database load replaces it,
	 * later pages append to it.
	 */
	public ArrayList<TitleObject> arrAllTitles = new ArrayList<TitleObject>();
	
	public ArrayList<TitleObject> newArrTitles = new ArrayList<TitleObject>();
	public ArrayList<TitleObject> mergedAllTitleList = new ArrayList<TitleObject>();
	
	private HashMap<String, String> arrTitlesisSampleKey = new HashMap<String, String>();
	private HashMap<String, String> arrTitlesKey = new HashMap<String, String>();

	private Map<String, String> updatedChecksum = new HashMap<String, String>();
	
	private HashMap<String, Boolean> arrHashResponseBooks = new HashMap<String, Boolean>();

	private LibraryAdapter myLibraryAdapter;
	private CategoriesAdapter tagsAdapter = null;
	private LibraryTagsAdapter tagsListAdapter = null;

	private GridView gvbooks;
	private ListView gvTags;
	private FrameLayout flLightBox;
	private FrameLayout flgvlayout;
	private ImageView imgArrows;
	private ImageView imgshadowbottom;
	private ImageView imgshadowtop;
	private LinearLayout llSperator;
	private PTextView tvHeader;
	private PTextView tvTagCaption;
	private RelativeLayout llChangeTag;
	private LinearLayout rlsubheaderlayout;
	private LinearLayout searchseperator;
	private LinearLayout rlnobooklayout;
	private LinearLayout llsearchlayout;
	private FrameLayout fltopbar;

	private boolean isSearchBarVisible = false;
	private boolean isTitleAvailable = false;
	private boolean doGetTitles = true;
	private boolean doScroll = false;
	private boolean haschildren = false;

	/**
	 * Filter entries shown in tag mode: ALL_TAGS_NAME first, then BookStoreActivity's tags,
	 * indexed by position in onTagsItemClick.
	 */
	public ArrayList<String> arrTagItems = new ArrayList<String>();

	private ImageView ivBackground;

	private TranslateAnimation taShowSearchBar = null;
	private TranslateAnimation taHideSearchBar = null;
	private TranslateAnimation taShowAlltitlesBar = null;
	private TranslateAnimation taHideAlltitlesBar = null;
	private TranslateAnimation taPushListview = null;
	private TranslateAnimation taPullListview = null;

	private AlphaAnimation fadeIn;
	private AlphaAnimation fadeOut;

	private AnimationSet openAnimset;
	private AnimationSet closeAnimset;
	private AnimationSet slideBookshelfDownAnim;
	private AnimationSet slideBookshelfUpAnim;

	private PTextView tvemptyview;
	private PTextView tvnobooks;
	private PTextView btnemptyview;

	private LinearLayout rlemptyviewlayout;

	private int gvTagHeight;

	private ImageView ivHeaderBG;
	private LayoutInflater inflator;
	private ProgressBar _loader;
	private ProgressDialog pdLoader;
	private ProgressBar pddialog;
	private String selectedCategory = "";
	private String selectedFilterCategory = "";
	/**
	 * Back stack for category drill-down; each entry is {category id, category name, child count
	 * as a string}. Static, so it survives this activity being finished and recreated.
	 */
	private static List<String[]> categoryList = new ArrayList<String[]>();
	/**
	 * Size of the most recently fetched page, not of the whole list; infinite scrolling only asks
	 * for more while it is at least 50.
	 */
	private int arrAllTitlesCount = 0;
	
	private String UNZIP_LOCATION;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A non-null saved state means the system is recreating the activity; it finishes instead
		// of rebuilding, since the title lists are not saved.
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			finish();
		} else {
			overridePendingTransition(R.anim.next_activity_in_1, R.anim.current_activity_out_1);
			mContext = this;
			Utils.setHardWareFlags(getWindow());
			DisplayUtils.setScreenConfiguration(this);
			// setContentView must run before init, which looks up every view by id; setColumnNum
			// and configUI rely on the fields init fills.
			setContentView(R.layout.all_titles);
			init();
			setColumnNum();
			initListener();
			configUI();
			// Without a network connection no titles are loaded at all, and the grid stays without
			// an adapter.
			if (Utils.checkNetworkAndShowToast(mContext, true)) {
				pddialog.setVisibility(View.VISIBLE);
				if (Utils.doExecuteOnExecutor()) {
					new GetBookListAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new GetBookListAsync().execute();
				}
			}

		}
	}

	@Override
	protected void onDestroy()
	{
		// Releases the adapter, then unbinds drawables under the root layout and recycles bitmaps,
		// so images are not held after the activity goes away.
		super.onDestroy();
		if(myLibraryAdapter!=null)
		{
			myLibraryAdapter.onDestroy();
		}
		BitmapUtils.unbindDrawables(findViewById(R.id.llMainParent));
		BitmapUtils.recycleBitmapOnDestroy(mContext);
	}
	
	private void init() {
		 UNZIP_LOCATION = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator;
		
		// Default mode comes from the int extra; the "BundleExtra" bundle below can override it
		// with the strings "alltitles" or "library".
		activityType = getIntent().getIntExtra(ACTIVITY_TYPE, ACTIVITY_TYPE_LIBRARY);
		
		// getExtras() must be non-null here, so every launch of this activity has to carry some
		// extra.
		Bundle b = getIntent().getExtras().getBundle("BundleExtra");
		
		
		if ( b != null) {
			String strActivityType = b.getString(ACTIVITY_TYPE);
			
			if (strActivityType != null && !strActivityType.equalsIgnoreCase("")) {
				
				if (strActivityType.equals("alltitles")) {
					// Only in this branch is the start tag read from the bundle.
					activityType = ACTIVITY_TYPE_ALL_TITLES;
					startFilterTag = b.getString(TAG_KEY);
					
				} else if(strActivityType.equals("library")) {
					// Any other string keeps the int extra read at the top of init.
					activityType = ACTIVITY_TYPE_LIBRARY;
				}
				
			} else {
				// An empty or missing mode string in the bundle falls back to the int extra and
				// also reads the start tag from the intent itself.
				activityType = getIntent().getIntExtra(ACTIVITY_TYPE, ACTIVITY_TYPE_LIBRARY);
				startFilterTag = getIntent().getStringExtra(TAG_KEY);
			}
			
		} else {
			activityType = getIntent().getIntExtra(ACTIVITY_TYPE, ACTIVITY_TYPE_LIBRARY);
		}
		
		// The start tag seeds both the caption filter and the server-side category filter; either
		// can be null when no tag was supplied.
		selectedFilterTag = startFilterTag;
		selectedFilterCategory = startFilterTag;

		searchEditText = (EditText) findViewById(R.id.searchInput);
		searchEditText.addTextChangedListener(new TextWatcher() {

			@SuppressLint("NewApi")
			@Override
			public void afterTextChanged(Editable s) {

				Log.v("SEARCHTEXT", "IM IN TEXT CHANGED");
				// Every edit re-runs the listing: offline it filters the in-memory list, online it
				// refetches page 1 with the new text, so typing "ab" triggers two fetches.
				searchString = s.toString();
				
				if(searchString.length() == 0){
					doGetTitles = true;
				} else {	
					doGetTitles = false;
				}
				
				if (!BookShelfTheme.IS_ONLINE) {
					showBooks();
				}
				else{
					if (Utils.doExecuteOnExecutor()) {
						new DownloadDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1,0);
					} else {
						new DownloadDataAsyncTask().execute(1,0);
					}
					
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@SuppressLint("NewApi")
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				boolean handled = false;
				
				// Only the keyboard's search action is consumed; other actions return false so the
				// default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					
					// Reads the text directly instead of relying on the watcher, so pressing
					// search reruns the query even when the text has not changed.
					searchString = searchEditText.getText().toString();
					
					if(searchString.length() == 0){
						doGetTitles = true;
					} else {	
						doGetTitles = false;
					}
					
					if (!BookShelfTheme.IS_ONLINE) {
						showBooks();
						
					} else {
						if (Utils.doExecuteOnExecutor()) {
							new DownloadDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1,0);
						} else {
							new DownloadDataAsyncTask().execute(1,0);
						}
						
					}
					
					hideSoftKeyboard();
					
					handled = true;

				}
				return handled;
			}
		});

		searchBtnCancel = (ImageButton) findViewById(R.id.searchBtnCancel);
		
		btsearch = (ImageButton) findViewById(R.id.btsearch);
		btsearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			
				// Closes the slide menu first, then hands the current category id and, when set,
				// the filter tag to SearchTitleActivity.
				mSlidingLayout.closePane();
				Intent i = new Intent(mContext,SearchTitleActivity.class);
				i.putExtra("SELECTED_CATEGORY_ID", selectedCategory);
				if (selectedFilterTag != null) {
					Log.v("ALLTITLES", "selectedFilterTag-->"+selectedFilterTag );
					i.putExtra("SELECTED_CATEGORY", selectedFilterTag);
				}
				startActivity(i);
				
			}
		});

		searchBtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clearing non-empty text fires the text watcher, which reloads the full list;
				// only a second tap on an already empty field hides the bar.
				if (!searchEditText.getText().equals("") && searchEditText.getText().length() > 0) {
					searchEditText.setText(""); 
				} else {
					hideSearchBar();
				}
				
				// Resets the caption to the first category in the list; with no categories loaded
				// the caption is left as it was.
				if( parentCategoryList != null && parentCategoryList.size() > 0) {
					String caption = parentCategoryList.get(0).getCategoryName();
					tvTagCaption.setText(caption);
				}
			}
		});

		_loader = (ProgressBar) findViewById(R.id.loader_view);

		
		gvbooks = (GridView) findViewById(R.id.gvmyapp);
		btsearch = (ImageButton) findViewById(R.id.btsearch);

		gvTags = (ListView) findViewById(R.id.gvTags);
		imgArrows = (ImageView) findViewById(R.id.img_arrows);
		imgArrows.setColorFilter(BookShelfTheme.BOOKSHELF_THEME_COLOUR);

		rlsubheaderlayout = (LinearLayout) findViewById(R.id.rlsubheaderlayout);

		searchseperator = (LinearLayout) findViewById(R.id.searchseperator);
		tvemptyview = (PTextView) findViewById(R.id.tvemptyview);
		tvemptyview.setTypeFace(5);

		tvnobooks = (PTextView) findViewById(R.id.tvnobooks);
		tvnobooks.setTypeFace(5);

		btnemptyview = (PTextView) findViewById(R.id.btnemptyview);
		btnemptyview.setTypeFace(6);

		flgvlayout = (FrameLayout) findViewById(R.id.flgvlayout);
		rlContainer = (RelativeLayout) findViewById(R.id.rlcontainerview);

		rlemptyviewlayout = (LinearLayout) findViewById(R.id.rlemptyviewlayout);
		rlnobooklayout = (LinearLayout) findViewById(R.id.rlnobooklayout);
		
		llsearchlayout = (LinearLayout) findViewById(R.id.llsearchlayout);

		flLightBox = (FrameLayout) findViewById(R.id.flLightBox);
		fltopbar = (FrameLayout) findViewById(R.id.flTopBar);

		ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);
		ivBackground = (ImageView) findViewById(R.id.ivBackground);

		btnOpenSlideMenu = (SlideMenuButton) findViewById(R.id.btnopenslidemenu);
		slideMenu = (BookStoreSlideMenu) findViewById(R.id.slideMenu);
		mSlidingLayout = (CustomSlidingPanel) findViewById(R.id.sliding_pane_layout);
		// A transparent fade colour stops the sliding pane from dimming the content behind it.
		mSlidingLayout.setSliderFadeColor(Color.TRANSPARENT);

		pddialog = (ProgressBar) findViewById(R.id.pddialog);
		llSperator = (LinearLayout) findViewById(R.id.seperator);
		tvHeader = (PTextView) findViewById(R.id.tvLibrary);
		
		btnOpenSlideMenu.setImageDrawable(getResources().getDrawable(BookShelfTheme.NAV_MENU_BTN));

		slideMenu.initBookStoreSlideMenu(mContext, null, null);
		// Both panel callbacks return a random book image from CustomBookShelfUtils for the menu
		// to show.
		btnOpenSlideMenu.initMenu(mSlidingLayout, slideMenu, rlContainer, MBlurbUtils.mbIsUserLoggedIn(mContext), new BookStoreSlideMenu.SlideViewListener() {

			@Override
			public void onPanelOpened() {
			}

			@Override
			public String[] onPanelClosed() {
				return CustomBookShelfUtils.getRandomBookImage();
			}

			@Override
			public String[] getImage() {
				return CustomBookShelfUtils.getRandomBookImage();
			}
		});

		tvTagCaption = (PTextView) findViewById(R.id.tvTagCaption);

		llChangeTag = (RelativeLayout) findViewById(R.id.rlsubheader);
		
		gvbooks.setBackgroundColor(0x00);

		// Library mode hides the filter sub-header entirely; all-titles mode shows it only when
		// BookStoreActivity has filter tags.
		if (activityType == ACTIVITY_TYPE_LIBRARY) {
			rlsubheaderlayout.setVisibility(View.GONE);

			tvHeader.setText(getResources().getText(R.string.bs_library_header_text));
			tvHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);

			btnOpenSlideMenu.setVisibility(View.VISIBLE);
			btnOpenSlideMenu.setClickable(true);

		} 
		
		if (activityType == ACTIVITY_TYPE_ALL_TITLES) {
			
			if( BookStoreActivity.arrFilterTags != null && 
					BookStoreActivity.arrFilterTags.size() > 0) {
				
				rlsubheaderlayout.setVisibility(View.VISIBLE);

			} else {
				rlsubheaderlayout.setVisibility(View.GONE);
			}

			btnOpenSlideMenu.setVisibility(View.VISIBLE);
			btnOpenSlideMenu.setClickable(true);
		}
		
		/** Infinite scrolling for AllTitles **/
		gvbooks.setOnScrollListener(new InfiniteScrollListener() {
			@SuppressLint("NewApi")
			@Override
			public void onLoadMore(int page, int totalItemsCount) {

				// The server page size is 50, so a last page of fewer than 50 titles means the end
				// was reached; for example a last page of 37 stops further loads. page is passed
				// on as the page number to fetch.
				if(arrAllTitlesCount >= 50) {
					if (Utils.doExecuteOnExecutor()) {
						new DownloadDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, page, totalItemsCount);
					} else {
						new DownloadDataAsyncTask().execute(page, totalItemsCount);
					}
					// Runs at once, before the fetch finishes; the new titles appear when
					// DownloadDataAsyncTask calls showBooks.
					notifyDataSetChanged();
				}
			}
		});
	}
	
	private void hideSoftKeyboard() {
		InputMethodManager inputsearchkeyaction = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputsearchkeyaction.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}

	private void showSearchBar() {
		
		isSearchBarVisible = true;
		// Nulling the field forces a fresh hide animation each time the bar is shown, while the
		// show animation is built once and reused.
		taHideAlltitlesBar = null;
	
		// An open tag list is closed first so it is not left over the search bar.
		if (isTitleBarShowing) {
			closeTagsGrid();
		}
		
		llsearchlayout.setVisibility(View.VISIBLE);
		searchseperator.setVisibility(View.VISIBLE);
		btsearch.setImageDrawable(getResources().getDrawable(R.drawable.search_btn_selected));
		
		if (taShowSearchBar == null) {
			taShowSearchBar = GetAnimation.getTranslateAnim(0f, 0f, -1f, 0f, 500, 1);
			taShowSearchBar.setFillAfter(true);
		}

		if (taHideAlltitlesBar == null) {
			taHideAlltitlesBar = GetAnimation.getTranslateAnim(0f, 0f,  0f,  -1f, 500, 1);
			taHideAlltitlesBar.setFillAfter(true);
		}
		// setAnimation only attaches the animation; the search views get startAnimation as well so
		// their slide plays at once.
		rlsubheaderlayout.setAnimation(taHideAlltitlesBar);
		llSperator.setAnimation(taHideAlltitlesBar);
		
		searchseperator.setAnimation(taShowSearchBar);
		searchseperator.startAnimation(taShowSearchBar);
		
		llsearchlayout.setAnimation(taShowSearchBar);
		llsearchlayout.startAnimation(taShowSearchBar);
		
		// Hidden right away, so the sub-header's attached animation does not keep it on screen.
		rlsubheaderlayout.setVisibility(View.GONE);
		
		llsearchlayout.bringToFront();
		searchseperator.bringToFront();
	}

	private void hideSearchBar() {
		
		isSearchBarVisible = false;
		// The show animation for the sub-header is rebuilt on each call; the hide animation for
		// the search bar is built once.
		taShowAlltitlesBar = null;
		
		rlsubheaderlayout.setVisibility(View.VISIBLE);
		llsearchlayout.setVisibility(View.GONE);
		searchseperator.setVisibility(View.GONE);
		btsearch.setImageDrawable(getResources().getDrawable(R.drawable.search_btn_normal));

		if (taHideSearchBar == null) {
			taHideSearchBar = GetAnimation.getTranslateAnim(0f, 0f,  0f,  -1f, 500,	1);
			taHideSearchBar.setFillAfter(true);
		}

		if (taShowAlltitlesBar == null) {
			taShowAlltitlesBar = GetAnimation.getTranslateAnim(0f, 0f, -1f, 0f, 500, 1);
			taShowAlltitlesBar.setFillAfter(true);
		}
		
		hideSoftKeyboard();

		// Library mode has no sub-header, so after the generic restore above it hides the
		// sub-header and search views again.
		if (activityType == ACTIVITY_TYPE_LIBRARY) {
			Log.v("ALLTITLES", "activity type library-->" + activityType);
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
		
		// Brings the sub-header and separator above the search bar views, which are now gone.
		rlsubheaderlayout.bringToFront();
		llSperator.bringToFront();
	}

	private void initListener() {
		
		
		// onClick casts each view's tag to Integer, so every view given this listener must also
		// get an Integer tag; all three do here.
		flLightBox.setTag(BTN_TYPE_LIGHT_BOX);
		rlsubheaderlayout.setTag(BTN_TYPE_SUB_HEADER);
		// The lightbox only takes clicks while the tag list is open; openTagsGrid and
		// closeTagsGrid toggle this.
		flLightBox.setClickable(false);
		flLightBox.setOnClickListener(onClick);
		rlsubheaderlayout.setOnClickListener(onClick);
		gvTags.setOnItemClickListener(onTagsItemClick);

		btnemptyview.setOnClickListener(onClick);

		btnemptyview.setTag(BTN_TYPE_BROWSE_TITLES);

	}

	private void configUI() {

		final ImageView ivHeaderInnerView = (ImageView) findViewById(R.id.ivHeaderInnerView);

		// The inner header image is three density-scaled pixels shorter than the top bar; with a
		// top bar of 112 px and density 2 it gets 112 - 6 = 106 px.
		FrameLayout.LayoutParams headerParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
				(int) (PapyrusConst.layoutHeights.getTopBarHeight() - (3 * PapyrusConst.DISPLAY_DENSITY)));
		
		ivHeaderInnerView.setLayoutParams(headerParam);

		fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
		
		if (BookShelfTheme.SHELF_BACKGROUND != null) {
			// A value starting with "#" is a colour; if Color.parseColor rejects it, the exception
			// is swallowed and the background keeps its layout default.
			if (BookShelfTheme.SHELF_BACKGROUND.startsWith("#")) {
				try {
					ivBackground.setBackgroundColor(Color.parseColor(BookShelfTheme.SHELF_BACKGROUND));
				} catch (IllegalArgumentException e) {
				}
			}
			else {
				// Any other value is taken as a file name under the bookshelf base directory; a
				// null or recycled bitmap leaves the background unchanged.
				Bitmap img = BitmapUtils.getBitmap(mContext, PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + BookShelfTheme.SHELF_BACKGROUND, true, null);
				if( img!=null && !img.isRecycled())
				{
					ivBackground.setImageBitmap(img);
				}
			}
		}

		rlMainContentParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		// All-titles mode gives SetHeader both header images; library mode passes null for the
		// inner view and hides it.
		if (activityType == ACTIVITY_TYPE_ALL_TITLES) {
			BookShelfTheme.SetHeader(ivHeaderBG, ivHeaderInnerView);
			
		} 
		
		if(activityType == ACTIVITY_TYPE_LIBRARY) {
			
			BookShelfTheme.SetHeader(ivHeaderBG, null);
			ivHeaderInnerView.setVisibility(View.GONE);
		}
	}
	
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Tag 0 is the lightbox, 1 the sub-header and 3 the empty-view button, matching the
			// BTN_TYPE constants set in initListener.
			int tag = (Integer) v.getTag();

			switch (tag) {

			case 0:
				closeTagsGrid();
				break;

			case 1:

				if (!isTitleBarShowing) {
					openTagsGrid();
				} else {
					closeTagsGrid();
				}
				break;
				
			case 3:
				// The browse button on the empty library view just closes this activity with the
				// reverse transition.
				finish();
				overridePendingTransition(R.anim.next_activity_in_2, R.anim.current_activity_out_2);
				break;

			}

		}
	};

	/**
	 * Returns titles whose tag map has the exact key tagName; tagName must be non-null.
	 */
	private ArrayList<TitleObject> getFilteredBooks(String tagName) {

		ArrayList<TitleObject> arrFilteredTags = new ArrayList<TitleObject>();

			// For ALL_TAGS_NAME, compared ignoring case, it returns arrAllTitles itself rather
			// than a copy, so callers share the master list.
			if (tagName.equalsIgnoreCase(ALL_TAGS_NAME)) {
				arrFilteredTags = arrAllTitles;
			} else {
				for (int i = 0; i < arrAllTitles.size(); i++) {
					TitleObject titleObj = arrAllTitles.get(i);
					if (titleObj != null) {
						HashMap<String, Boolean> mapTags = titleObj.getMapTags();
						if (mapTags != null && mapTags.containsKey(tagName)) {
							arrFilteredTags.add(titleObj);
						}
					}
				}
			}
		
		return arrFilteredTags;
	}

	/**
	 * Case-insensitive search over title and author. Titles starting with the query are inserted
	 * at the front, and other title or author matches are appended. An empty query keeps every
	 * title, and a query equal to ALL_TAGS_NAME returns the master list itself.
	 */
	private ArrayList<TitleObject> searchBooks(String tagName) {

		ArrayList<TitleObject> arrFilteredTags = new ArrayList<TitleObject>();
		TitleObject titleObj = null;
		String title = "";
		String author = "";
		
			if (tagName.equalsIgnoreCase(ALL_TAGS_NAME)) {
				arrFilteredTags = arrAllTitles;
			}
			else {
				
				arrFilteredTags.clear();
				
				for (int i = 0; i < arrAllTitles.size(); i++) {
					
					titleObj = arrAllTitles.get(i);
					
					if (titleObj != null) {
						
						titleObj.getMapTags();
						
						title = titleObj.getTitleName();
						author = titleObj.getTitleAuthorName();
						
						// Null titles and authors become empty strings, so they match only an
						// empty query.
						if (title == null) {
							title = "";
						}
						
						if (author == null) {
							author = "";
						}
						
						if (tagName.length() > 0) {
							
							// Because prefix matches go to index 0, later prefix matches end up
							// before earlier ones. For "the" over ["The Road", "Into the Wild",
							// "Then"], the result is ["Then", "The Road", "Into the Wild"].
							if (title.toUpperCase().startsWith(tagName.toUpperCase())) {
								arrFilteredTags.add(0, titleObj);
							}
							else if(title.toUpperCase().contains(tagName.toUpperCase()) || author.toUpperCase().contains(tagName.toUpperCase())) {
								arrFilteredTags.add(titleObj);
							}
							
							if (title.toUpperCase().contains(tagName.toUpperCase()) || author.toUpperCase().contains(tagName.toUpperCase())) {
								
							}
						} else {
							arrFilteredTags.add(titleObj);
						}
					}
				}
			}
		return arrFilteredTags;
	}

	private AdapterView.OnItemClickListener onTagsItemClick = new AdapterView.OnItemClickListener() {
		private String caption;

		@SuppressLint("NewApi")
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int pos, long arg3) {
			// With no network only the toast is shown and the selection is ignored, even in
			// offline mode.
			if(!Utils.checkNetworkAndShowToast(mContext, true)) {
				
			} else {
				
				doGetTitles = false;
				if (fadeInAnimation == null) {
					fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
				}

				pddialog.setVisibility(View.VISIBLE);
				closeTagsGrid();
				// Offline tag mode: the list holds every title, so picking a tag filters it
				// locally with no fetch.
				if (!BookShelfTheme.IS_ONLINE && !BookShelfTheme.IS_CATEGORY_ENABLED) {
					
					caption = arrTagItems.get(pos);

					Log.v("CAPTION", "caption --> " + caption);
					tvTagCaption.setText(caption);
					tvTagCaption.startAnimation(fadeInAnimation);
					ArrayList<TitleObject> arrFilteredBooks = getFilteredBooks(caption);

					if (myLibraryAdapter != null) {
						myLibraryAdapter.setArrTitles(arrFilteredBooks);
						notifyDataSetChanged();
						gvbooks.startAnimation(fadeInAnimation);
						// The spinner is hidden only when an adapter exists; before the first
						// showBooks it stays visible.
						pddialog.setVisibility(View.GONE);
					}

				} else {
					
					// Online tag mode: the server filter is the URI-encoded tag, and ALL_TAGS_NAME
					// clears it to "".
					if (!BookShelfTheme.IS_CATEGORY_ENABLED) {
						caption = arrTagItems.get(pos);

						// Picking the tag already in effect does nothing; the stored filter is
						// decoded before comparing, since it is kept encoded.
						if (caption.equalsIgnoreCase(Uri.decode(selectedFilterCategory))) {
							pddialog.setVisibility(View.INVISIBLE);
							return;
						}
						
						if (caption.equalsIgnoreCase(ALL_TAGS_NAME)) {
							selectedFilterCategory = "";
						}
						else {
							selectedFilterCategory = Uri.encode(caption);
						}
						
					}
					
					else {
						// Category mode: pos indexes parentCategoryList, which matches the
						// CategoriesAdapter that setFilterTags installed on the list.
						caption = parentCategoryList.get(pos).getCategoryName();
						selectedFilterTag = parentCategoryList.get(pos).getCategoryName();
						// The child count is a string and must parse as an int, or parseInt
						// throws.
						int haschild = Integer.parseInt(parentCategoryList.get(pos).getChildCount());
						String catId = parentCategoryList.get(pos).getCategoryId();
						
						// Re-selecting the current category returns before anything is pushed onto
						// the back stack.
						if (selectedCategory.equals(catId)) {
							pddialog.setVisibility(View.INVISIBLE);
							return;
						}
						// saving selectedCategoryId to stack while going for Back traversal.
						categoryList.add(new String[] {catId, caption, new Integer(haschild).toString()});
						// The stack entry is pushed before selectedCategory changes, so
						// onBackPressed can match the top entry against the current selection.
						selectedCategory = catId;
						// A category with children also fetches them; GetChildCategoriesAsyncTask
						// then rebuilds the filter list through setFilterTags.
						if (haschild != 0) {
							haschildren = true;
							if (haschildren) {
								if (Utils.doExecuteOnExecutor()) {
									new GetChildCategoriesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, catId);
								} else {
									new GetChildCategoriesAsyncTask().execute(catId);
								}
							}
						}
					}

					// Refetches page 1 under the new filter; its onPostExecute hides the spinner
					// and rebinds the grid.
					if (Utils.doExecuteOnExecutor()) {
						new DownloadDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1 ,0);
					} else {
						new DownloadDataAsyncTask().execute(1 ,0);
					}

					tvTagCaption.setText(caption);
					tvTagCaption.startAnimation(fadeInAnimation);
					// Meanwhile the current list is filtered locally by the caption, matched
					// against each title's tag keys, so the grid changes before the server
					// answers.
					ArrayList<TitleObject> arrFilteredBooks = getFilteredBooks(caption);

					if (myLibraryAdapter != null) {
						myLibraryAdapter.setArrTitles(arrFilteredBooks);
						notifyDataSetChanged();
						gvbooks.startAnimation(fadeInAnimation);
					}
				}
			}
		}
	};

	private int startFilterPos = -1;
	private Animation fadeInAnimation = null;
	private int prevtag_selectedpos = -1;

	private void openTagsGrid() {

		// Opens only when either filter list has entries; otherwise the tap on the sub-header does
		// nothing.
		if (parentCategoryList.size() > 0 || arrTagItems.size() > 0) {
			isTitleBarShowing = true;
			flgvlayout.setVisibility(View.VISIBLE);
			flLightBox.setVisibility(View.VISIBLE);

			// The open animation set and fade-in are built on first use and reused afterwards.
			if (openAnimset == null) {
				TranslateAnimation openTagsAnim = GetAnimation.getTranslateAnim(0, 0, -1f, 0, 500, 1);
				AlphaAnimation openAlpha = GetAnimation.getAlphaAnimation(0.6f, 1f, 700);
				openAnimset = new AnimationSet(true);
				openAnimset.addAnimation(openTagsAnim);
				openAnimset.addAnimation(openAlpha);
				openTagsAnim.setFillAfter(false);
				openAlpha.setFillAfter(false);
			}

			if (fadeIn == null) {
				fadeIn = GetAnimation.getAlphaAnimation(0f, 1f, 400);
				fadeIn.setInterpolator(new DecelerateInterpolator());
			}

			imgArrows.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.rotate));
			flLightBox.setAnimation(fadeIn);
			flLightBox.startAnimation(fadeIn);

			// Lets a tap on the dimmed area close the list through onClick case 0.
			flLightBox.setClickable(true);

			flgvlayout.setAnimation(openAnimset);
			flgvlayout.startAnimation(openAnimset);
		}
	}

	private void closeTagsGrid() {

		isTitleBarShowing = false;
		// Hides the list at once; the close animation then plays on the now invisible view.
		flgvlayout.setVisibility(View.INVISIBLE);
		// rlMainContentParam is created in configUI, so this method must not run before configUI.
		rlMainContentParam.topMargin = 0;

		if (closeAnimset == null) {
			AlphaAnimation closeAlpha = GetAnimation.getAlphaAnimation(1f, 0.8f, 400);
			TranslateAnimation closeTagsAnim = GetAnimation.getTranslateAnim(0, 0, 0, -1f, 700, 1);
			closeAnimset = new AnimationSet(true);
			closeTagsAnim.setFillAfter(false);
			closeAlpha.setFillAfter(false);
			closeAnimset.addAnimation(closeTagsAnim);
			closeAnimset.addAnimation(closeAlpha);
		}

		if (fadeOut == null) {
			fadeOut = GetAnimation.getAlphaAnimation(1f, 0, 400);
			fadeOut.setInterpolator(new DecelerateInterpolator());
		}

		imgArrows.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.rotate_inverse));
		flLightBox.setAnimation(fadeOut);
		flLightBox.startAnimation(fadeOut);
		// Hidden and made unclickable straight away, so taps behind the fading lightbox reach the
		// grid.
		flLightBox.setVisibility(View.INVISIBLE);
		flLightBox.setClickable(false);

		flgvlayout.setAnimation(closeAnimset);
		flgvlayout.startAnimation(closeAnimset);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Columns are recomputed on rotation only when the app allows rotation.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			setColumnNum();
		}
	}

	private void setColumnNum() {
		DisplayUtils.setCurrentScreenDimension(getApplicationContext());
		// Columns are the screen width divided by the book icon width, rounded half up. Width 1080
		// with icon 250 gives 4.32, so 4 columns; with icon 240 it gives 4.5, so 5. A screen
		// narrower than half an icon yields 0.
		float columnWidth = ((float) DisplayUtils.CURRENT_DISPLAY_WIDTH / (float) BookView.getIconWidth());
		
		int floorValue = (int) Math.floor(columnWidth);
		float floatingValues = columnWidth - floorValue;

		int numColumns = floorValue;

		if (floatingValues >= 0.5) {
			numColumns = numColumns + 1;
		}

		gvbooks.setNumColumns(numColumns);
		notifyDataSetChanged();
	}

	private void notifyDataSetChanged() {
		// Safe to call before showBooks has created an adapter; it then does nothing.
		if (myLibraryAdapter != null) {
			myLibraryAdapter.notifyDataSetChanged();
		}
	}

	private void showBooks() {

		// Starts from the master list (the same object) and swaps in the search result when there
		// is search text.
		ArrayList<TitleObject> arrFilteredBooks = getFilteredBooks(ALL_TAGS_NAME);

		searchString = searchEditText.getText().toString();

		if (searchString != null && !searchString.equals("")) {
			// Online, the server has already filtered by the same text, so this applies the local
			// title and author match on top of the server result.
			arrFilteredBooks = searchBooks(searchString);
		}

		// Only library mode swaps the grid for the empty view; all-titles mode always keeps the
		// grid.
		if (activityType == ACTIVITY_TYPE_LIBRARY) {
			
			if (arrFilteredBooks == null || arrFilteredBooks.isEmpty()) {
				gvbooks.setVisibility(View.GONE);
				rlemptyviewlayout.setVisibility(View.VISIBLE);
			} 
			else if (arrFilteredBooks.size() > 0) {
				gvbooks.setVisibility(View.VISIBLE);
				rlemptyviewlayout.setVisibility(View.GONE);
			}
		}

		if (arrFilteredBooks != null) {
			int firstPosition = gvbooks.getFirstVisiblePosition();
			// A new adapter is built on every call, dropping the old one. The third argument is
			// true only in all-titles mode.
			myLibraryAdapter = new LibraryAdapter(mContext, arrFilteredBooks, activityType == ACTIVITY_TYPE_ALL_TITLES ? true : false);
			gvbooks.setAdapter(myLibraryAdapter);
			// Re-selects one past the previous first visible position, so the grid does not jump
			// back to the top after a reload.
			gvbooks.setSelection(firstPosition + 1);

			if (fadeInAnimation == null) {
				fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
			}

			notifyDataSetChanged();

		}
	}

	private void getChildCategories(String catId) {
		InputStream catStream = null;
		try {

			// Replaces arrChildCategoryList only on a non-null stream that parses; on a null
			// stream or any exception the previous child list stays. The stream is always closed
			// in finally.
			catStream = SocialLayer.getChildCategoriesAPI(MBConst.ACCESS_TOKEN,catId);
			if (catStream != null) {
				StoreXMLParser storeXMLParser = new StoreXMLParser(catStream);
				arrChildCategoryList = storeXMLParser.getCategories();
				Log.v("ALLTITLES","Parsed  arrCategoryList--->"+ arrChildCategoryList);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (catStream != null) {
				try {
					catStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		
		// The back stack is used only while a category is selected; selectedCategory "" means the
		// root, so back then falls through to closing panes or finishing.
		if (categoryList.size() > 0 && !selectedCategory.equals("")) {
			pddialog.setVisibility(View.VISIBLE);
			String[] previousCategory = categoryList.get(categoryList.size() - 1);
			// When the top entry is the current category it is popped and the new top becomes the
			// destination. Otherwise the popped top itself is the destination. For example, with
			// [A "Art" "2", B "Bio" "0"] and B selected, B is popped and A becomes selected; A
			// then has 2 children fetched and "Art" is shown.
			if (previousCategory[0].equals(selectedCategory)) {
				categoryList.remove(categoryList.size() -1);
				if(categoryList.size() == 0){
					// An emptied stack is seeded with a root entry {"", ALL_CATEGORY_TITLE, "1"},
					// so returning past the first category selects the root, and its count of 1
					// fetches the root's children.
					categoryList.add(new String[] {"", PapyrusConst.ALL_CATEGORY_TITLE ,"1"});
				}
				previousCategory = categoryList.get(categoryList.size() -1);
			} else {
				categoryList.remove(categoryList.size() -1);
			}
			
			if(categoryList.size() == 0){
				categoryList.add(new String[] {"", PapyrusConst.ALL_CATEGORY_TITLE ,"1"});
			}
			
			selectedCategory = previousCategory[0];
			
			// The stored child count decides whether the destination's subcategories are fetched
			// again to rebuild the filter list.
			int childCount = Integer.parseInt(previousCategory[2]);
			if (childCount > 0) {
				haschildren = true;
				if (haschildren) {
					if (Utils.doExecuteOnExecutor()) {
						new GetChildCategoriesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, previousCategory[0]);
					} else {
						new GetChildCategoriesAsyncTask().execute(previousCategory[0]);
					}
				}
			}
			
			if (Utils.doExecuteOnExecutor()) {
				new DownloadDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1 ,0);
			} else {
				new DownloadDataAsyncTask().execute(1 ,0);
			}
			
			selectedFilterTag = previousCategory[1];
			tvTagCaption.setText(previousCategory[1]);
			// fadeInAnimation is first loaded in showBooks or onTagsItemClick.
			tvTagCaption.startAnimation(fadeInAnimation);
			
		} else if (!mSlidingLayout.isOpen() && !isTitleBarShowing) {
			finish();
			overridePendingTransition(R.anim.next_activity_in_2, R.anim.current_activity_out_2);
		} else if (mSlidingLayout.isOpen() && isTitleBarShowing) {
			mSlidingLayout.closePane();
		} else if (mSlidingLayout.isOpen()) {
			mSlidingLayout.closePane();
		} else if (isTitleBarShowing) {
			closeTagsGrid();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(myLibraryAdapter != null)
			myLibraryAdapter.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		slideMenu.onResume();
		
		if(myLibraryAdapter != null)
			myLibraryAdapter.onResume();
	}

	@SuppressLint("NewApi")
	private void createAllTitleBooks() {

		// All-titles mode copies the values of BookStoreActivity's first set into a new list; a
		// null set leaves arrAllTitles as it was.
		if (activityType == ACTIVITY_TYPE_ALL_TITLES) {
			if (BookStoreActivity.allTitlesFirstSet != null) {
				arrAllTitles = new ArrayList<TitleObject>(BookStoreActivity.allTitlesFirstSet.values());
			}

		} else {
			// Library mode empties the list and loads it from the database on a separate task.
			// GetBookListAsync's showBooks may run first, and GetBooksFromDBAsync refreshes the
			// grid again when it finishes.
			arrAllTitles.clear();
			if (Utils.doExecuteOnExecutor()) {
				new GetBooksFromDBAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new GetBooksFromDBAsync().execute();
			}
		}
	}

	private class GetBooksFromDBAsync extends AsyncTask<Void, String, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// arrTitlesisSampleKey maps book ids to sample flags; ids missing from it fall
				// back to the status check in getBooksFromDB.
				getBooksFromDB(arrTitlesisSampleKey);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			showBooks();
		}
	}

	private void getCategories() {
		InputStream catStream = null;
		try {

			// Same pattern as getChildCategories: the static top-level list is replaced only on a
			// parsed stream, and the stream is closed in finally.
			catStream = SocialLayer.getAllCategories(MBConst.ACCESS_TOKEN);
			if (catStream != null) {
				StoreXMLParser storeXMLParser = new StoreXMLParser(catStream);
				arrCategoryList = storeXMLParser.getCategories();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (catStream != null) {
				try {
					catStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public class DownloadDataAsyncTask extends AsyncTask<Integer, String, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pddialog.setVisibility(View.VISIBLE);
			// The bottom loader only shows for scroll loads; the centre spinner shows on every
			// fetch.
			if(doScroll) {
				startLoading();
			}
		}

		@Override
		protected Void doInBackground(Integer...params) {
			// Only all-titles mode fetches; params[0] is the page number and params[1] is not
			// read. In library mode nothing is fetched, and the result below depends on
			// isTitleAvailable from an earlier fetch.
			if (activityType == ACTIVITY_TYPE_ALL_TITLES) {
				getallTitles(params[0], 50);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			stopLoading();
			// isTitleAvailable changes only when a stream was received; after a failed request it
			// keeps its earlier value.
			if (isTitleAvailable) {
				showBooks();
			} else {
				stopLoading();
				if (doScroll) {
					doScroll = false;
					Toast.makeText(AllTitlesActivity.this.mContext, "No more Titles available", Toast.LENGTH_LONG).show();
				}
			}
			// Re-enables title loading after every fetch, whatever was set when the fetch started.
			doGetTitles = true;
			pddialog.setVisibility(View.GONE);
		}
	}

	public void startLoading() {
		if (_loader != null) {
			_loader.setVisibility(View.VISIBLE);
		}
	}

	public void stopLoading() {
		if (_loader != null) {
			_loader.setVisibility(View.GONE);
		}
	}

	private class GetBookListAsync extends AsyncTask<Void, String, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pddialog.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Online, the first page is fetched (in either mode) together with the top-level
			// categories; offline, the list is built locally with no network call.
			if (BookShelfTheme.IS_ONLINE) {
				getallTitles(1, 50);
				getCategories();
				
			}
			else {
				createAllTitleBooks();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// setFilterTags and showBooks touch views, so they run here on the UI thread once the
			// background load is done.
			setFilterTags();
			showBooks();
			pddialog.setVisibility(View.GONE);
		}
	}
	private void getallTitles(int pageNo, int size) {

		InputStream titlesStream = null;
		try {
			// The request carries the URL-encoded search text, the drilled category id, the
			// encoded tag filter, the page number and the page size. An empty string means no
			// filter for each of these.
			titlesStream = SocialLayer.getAllTitlesByPagination(MBConst.ACCESS_TOKEN, URLEncoder.encode(searchString, "UTF-8"), 0, selectedCategory,selectedFilterCategory, pageNo, size);
			if (titlesStream != null) {
				StoreXMLParser storeXMLParser = new StoreXMLParser(titlesStream);
				// The parser receives the downloaded-books status so it can mark each title's
				// download state.
				allTitlesSet = storeXMLParser.getTitles(CustomBookShelfUtils.getDownloadedBooksStatus(this));
				Log.v("ALLTITLES", "allTitlesSet--->" + allTitlesSet);
				if (allTitlesSet != null) {
					newArrTitles = new ArrayList<TitleObject>(allTitlesSet.values());
					// Records only this page's size, which the infinite-scroll listener compares
					// with 50.
					arrAllTitlesCount = newArrTitles.size();
					// Page 1 starts a new master list, so a new search or filter never mixes with
					// earlier results; later pages append.
					if(pageNo == 1) {
						arrAllTitles = new ArrayList<TitleObject>();
						arrAllTitles.addAll(newArrTitles);
					} else {
						arrAllTitles.addAll(newArrTitles);
					}
					
					isTitleAvailable = true;
				} else {
					
					isTitleAvailable = false;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (titlesStream != null) {
				try {
					titlesStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void setFilterTags() {
		// Category mode shows categories; otherwise the list shows ALL_TAGS_NAME plus
		// BookStoreActivity's filter tags.
		if (BookShelfTheme.IS_CATEGORY_ENABLED) {

			// Once a drill-down has set haschildren it stays true in this instance, so later calls
			// keep showing the child list rather than the top level.
			if (haschildren) {
				parentCategoryList = new ArrayList<CategoryData>(arrChildCategoryList.values());
				
			} else if (arrCategoryList != null) {
				parentCategoryList = new ArrayList<CategoryData>(arrCategoryList.values());
				rlsubheaderlayout.setVisibility(View.VISIBLE);
			}
			ArrayList<CategoryData> unfilteredCatList = new ArrayList<CategoryData>();
			for(int i=0;i<parentCategoryList.size();i++){
				// Drops categories with no titles; a total count that is not a number makes
				// parseInt throw.
				if (Integer.parseInt(parentCategoryList.get(i).getTotalTitleCount()) != 0) {
					unfilteredCatList.add(parentCategoryList.get(i));
				}
			}
			parentCategoryList = unfilteredCatList;
			tagsAdapter = new CategoriesAdapter(mContext,R.layout.library_tags_griditems, parentCategoryList);
			gvTags.setAdapter(tagsAdapter);
		}
		else {

			// arrTagItems is appended to, not cleared, with ALL_TAGS_NAME as the first entry so
			// position 0 clears the tag filter.
			arrTagItems.add(ALL_TAGS_NAME);
			arrTagItems.addAll(BookStoreActivity.arrFilterTags);

			tagsListAdapter = new LibraryTagsAdapter(mContext,R.layout.library_tags_griditems, arrTagItems);
			gvTags.setAdapter(tagsListAdapter);
		}

		// The caption shows the chosen start tag or category, or ALL_TAGS_NAME when none is set.
		if (selectedFilterTag != null && !selectedFilterTag.equalsIgnoreCase("")) {
			tvTagCaption.setText(selectedFilterTag);
		} else {
			tvTagCaption.setText(ALL_TAGS_NAME);
		}

		ViewTreeObserver vtoGvTags = gvTags.getViewTreeObserver();
		// Records the list's measured height after each layout pass into gvTagHeight.
		vtoGvTags.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				gvTagHeight = gvTags.getMeasuredHeight();

			}
		});
	}

	public void setCategoryTag() {
		// Resets the filter list to every top-level category; unlike setFilterTags it keeps
		// categories with zero titles.
		parentCategoryList = new ArrayList<CategoryData>(arrCategoryList.values());
		tagsAdapter = new CategoriesAdapter(mContext,R.layout.library_tags_griditems, parentCategoryList);
		gvTags.setAdapter(tagsAdapter);
		tagsAdapter.notifyDataSetChanged();
	}

	private void getBooksFromDB(HashMap<String, String> issampleExist) throws UnsupportedEncodingException {

		// Rows come back in BookOrder order, so the library grid follows that order.
		final Cursor c = executeQuery("select pk,BookID,BookName,ImgUrl,ZipUrl,BookVersion,DownloadedChecksum,DownloadStatus,accessToken,BookImageCheckSum,BookOrder,TitlePurchaseStatus,TitlePrice,ZipStatus from books order by BookOrder");
		// An empty table leaves arrAllTitles as it was; createAllTitleBooks has already cleared
		// it.
		if (c != null && c.moveToFirst()) {

			arrAllTitles = new ArrayList<TitleObject>();

			do {

				int rowid = c.getInt(c.getColumnIndex("pk"));
				String Id = c.getString(c.getColumnIndex("BookID"));
				// Book names are stored URL-encoded and are decoded as UTF-8 here.
				String name = URLDecoder.decode(c.getString(c.getColumnIndex("BookName")), "UTF-8");
				String imgurl = c.getString(c.getColumnIndex("ImgUrl"));
				String zipurl = c.getString(c.getColumnIndex("ZipUrl"));
				String MD5 = c.getString(c.getColumnIndex("DownloadedChecksum"));
				String imageCheckSum = c.getString(c.getColumnIndex("BookImageCheckSum"));

				int downloadstatus = c.getInt(c.getColumnIndex("DownloadStatus"));
				String titlePrice = c.getString(c.getColumnIndex("TitlePrice"));
				int titlePurchaseState = c.getInt(c.getColumnIndex("TitlePurchaseStatus"));
				int ZipStatus = c.getInt(c.getColumnIndex("ZipStatus"));

				// Sample flag: the map's value when the id is present; otherwise "true" only when
				// ZipStatus is 1 and DownloadStatus is 2, else null.
				String isSampletitleExist = issampleExist.get(Id);

				if (isSampletitleExist == null) {
					if (ZipStatus == 1) {
						if (downloadstatus == 2) {
							isSampletitleExist = "true";
						}
					}
				}

				// Fields the table doesn't hold are passed as null or "".
				TitleObject titleObject = new TitleObject(rowid, Id, name, imgurl, null, MD5, imageCheckSum, null, zipurl, downloadstatus, titlePrice,
						titlePurchaseState, isSampletitleExist, "");

				arrAllTitles.add(titleObject);

				Intent myIntent = new Intent(mContext, BookDetailActivity.class);
				myIntent.putExtra("TitleId", Id);
				myIntent.putExtra("isSample", isSampletitleExist);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			} while (c.moveToNext());
		}
		// The cursor is closed after the loop whether or not it had rows.
		if (c != null) {
			c.close();
		}
	}

	public class GetChildCategoriesAsyncTask extends AsyncTask<String, Void, String> {

		private ProgressDialog pdLoader = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// The fetch runs off the UI thread; onPostExecute then rebuilds the filter list, which
			// uses the child categories because the caller has set haschildren.
			getChildCategories(params[0]);
			return null;
		}

		@SuppressLint({ "NewApi", "NewApi" })
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			setFilterTags();
		}
	}

}
