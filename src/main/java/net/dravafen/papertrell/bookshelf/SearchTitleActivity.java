/*
 * Lets the user type a query and lists matching titles, taken from the server in pages of 50 or
 * from the local books table. Edits and the keyboard search action post a TRIGGER_SERACH message
 * to the handler. Only the last edit within two seconds reaches it when the network is up; offline
 * the message is posted at once. The handler starts two tasks: one fills the count label, and one
 * loads page 1 into arrAllTitles on a background thread and binds it in onPostExecute. Scrolling
 * to the end loads later pages the same way. The static query text is read by every task when it
 * runs, and PapyrusConst.IS_SEARCH_ACTIVITY follows the screen's lifecycle.
 */
package net.dravafen.papertrell.bookshelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.StoreXMLParser;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * Each search result replaces arrAllTitles on a worker thread, and the main thread later builds a
 * new adapter over it, so the list and the count label update independently.
 */
public class SearchTitleActivity extends PapyrusBaseLibraryActivity {

	/**
	 * Static, so it outlives any one screen; onCreate resets it. Tasks read it when they run, not
	 * when they were started, so they always use the latest text.
	 */
	public static String searchString = "";
	/**
	 * Each server parse replaces this map; its insertion order becomes the order of the titles in
	 * the list.
	 */
	public static LinkedHashMap<String, TitleObject> allTitlesSet = new LinkedHashMap<String, TitleObject>();
	/**
	 * This class only ever sets it to false, when the parser returns no map.
	 */
	public static boolean titles_exisits = true;

	private SlideMenuButton btnOpenSlideMenu;
	private FrameLayout fl_et_layout;
	private ImageView ivHeaderBG;
	private ImageView ivBackground;
	private FrameLayout fltopbar;
	private RelativeLayout rlContainer;
	private BookStoreSlideMenu slideMenu;
	private CustomSlidingPanel mSlidingLayout;
	private RelativeLayout rlSearchLayout;
	private ProgressBar pddialog;
	private EditText searchEditText = null;
	private PTextView tvSearchCategory;
	private ListView lvtitles;
	private PTextView txtHeaderTitle;
	private String selectedCategoryId = "";
	private String selectedCategoryName = "";
	private String selectedFilterCategory = "";
	private Context mContext;
	private String searchTitlesCount;
	/**
	 * Size of the last server page. onLoadMore fetches another server page only if this is at
	 * least 50, the page size. For example, a page of 37 titles ends paging.
	 */
	private int arrSearchTitlesCount = 0;
	private String pagetypeDisplayText = "Search";
	private boolean isTitleAvailable = false;
	private boolean doScroll = false;
	private FrameLayout fl_tv_layout;
	private View footerView;
	private SearchAdapter mSearchTitleAdapter;

	/**
	 * The list bound to the adapter. Off the main thread it is replaced, never changed in place;
	 * only the main thread clears it.
	 */
	public ArrayList<TitleObject> arrAllTitles = new ArrayList<TitleObject>();
	/**
	 * Holds only the most recent server page, before it is merged into arrAllTitles.
	 */
	public ArrayList<TitleObject> newArrTitles = new ArrayList<TitleObject>();

	public boolean library_Search = false;

	/**
	 * The what code of the search message. Removing it by this code before each post is what
	 * debounces typing.
	 */
	private final int TRIGGER_SERACH = 1;
	/**
	 * 2000 ms: with the network up, a search runs only after the text has been still this long.
	 */
	private final long SEARCH_TRIGGER_DELAY_IN_MS = (1000 * 2);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance closes at once instead of restoring; only a fresh launch builds the
		// screen.
		if (savedInstanceState != null) {
			finish();
		} else {
			// The static query may still hold text from an earlier instance, so it is cleared
			// before any task can read it.
			searchString = "";
			overridePendingTransition(R.anim.next_activity_in_1,
					R.anim.current_activity_out_1);
			mContext = this;
			Utils.checkNetworkAndShowToast(mContext, true);
			// Category and library settings are read before the views exist; init and configUI
			// need mContext and the layout, so they come last.
			parseIntent();
			Utils.setHardWareFlags(getWindow());
			DisplayUtils.setScreenConfiguration(this);
			setContentView(R.layout.search_title_activity);
			init();
			configUI();
		}
	}

	/**
	 * Copies the launch extras into the category, filter and library fields that every later query
	 * and label uses. A missing or empty category name becomes "All Category".
	 */
	private void parseIntent() {
		Intent intent = getIntent();
		if (intent.hasExtra("SELECTED_CATEGORY_ID")) {
			selectedCategoryId = intent
					.getStringExtra("SELECTED_CATEGORY_ID");
			selectedCategoryName = intent
					.getStringExtra("SELECTED_CATEGORY");
		}
		if (selectedCategoryName == null
				|| selectedCategoryName.equalsIgnoreCase("")) {
			selectedCategoryName = "All Category";
		}

		if (intent
				.hasExtra("selectedFilterCategory")) {
			selectedFilterCategory = intent
					.getStringExtra("selectedFilterCategory");
		}

		if (selectedCategoryName == null
				|| selectedCategoryName.equalsIgnoreCase("")) {
			selectedCategoryName = "All Items";
		}

		// When true, every query goes to the library endpoints and the count label reads
		// "Library".
		if (intent.hasExtra("FROM_LIBRARY")) {
			library_Search = intent.getBooleanExtra("FROM_LIBRARY",
					false);
		}

	}

	public void init() {
		// Marks the search screen as active; the lifecycle methods below turn the flag off and on
		// again.
		PapyrusConst.IS_SEARCH_ACTIVITY = true;

		fl_et_layout = (FrameLayout) findViewById(R.id.fl_et_layout);
		rlSearchLayout = (RelativeLayout) findViewById(R.id.rlSearchLayout);
		searchEditText = (EditText) findViewById(R.id.etSearchText);
		lvtitles = (ListView) findViewById(R.id.lvtitles);
		txtHeaderTitle = (PTextView) findViewById(R.id.txtHeaderTitle);
		tvSearchCategory = (PTextView) findViewById(R.id.tvSearchCategory);
		tvSearchCategory.setVisibility(View.INVISIBLE);
		mSlidingLayout = (CustomSlidingPanel) findViewById(R.id.sliding_pane_layout);
		mSlidingLayout.setSliderFadeColor(0);
		rlContainer = (RelativeLayout) findViewById(R.id.rlcontainerview);

		btnOpenSlideMenu = (SlideMenuButton) findViewById(R.id.btnOpenSlideMenu);
		slideMenu = (BookStoreSlideMenu) findViewById(R.id.slideMenu);
		fltopbar = (FrameLayout) findViewById(R.id.flTopBar);
		ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);
		pddialog = (ProgressBar) findViewById(R.id.pddialog);
		ivBackground = (ImageView) findViewById(R.id.ivBackground);

		btnOpenSlideMenu.setImageDrawable(getResources().getDrawable(
				BookShelfTheme.NAV_MENU_BTN));
		slideMenu.initBookStoreSlideMenu(mContext, null,null);
		mSlidingLayout.closePane();

		// The menu button gets the pane, the menu and the login state. The listener returns a
		// random book image both when the panel closes and when an image is asked for.
		btnOpenSlideMenu.initMenu(mSlidingLayout, slideMenu, rlContainer,
				MBlurbUtils.mbIsUserLoggedIn(mContext),
				new BookStoreSlideMenu.SlideViewListener() {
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

		// Each edit cancels any pending search and posts a new one. Typing "abc" with one-second
		// pauses therefore triggers a single search, two seconds after the "c". Clearing the text
		// hides rlSearchLayout, empties the list and blanks the count label without any query.
		searchEditText.addTextChangedListener(new TextWatcher() {

			@SuppressLint("NewApi")
			@Override
			public void afterTextChanged(Editable s) {
				searchString = s.toString();
				PapyrusConst.IS_SEARCH_ACTIVITY = true;

				if (searchString.length() != 0) {
					handler.removeMessages(TRIGGER_SERACH);
					if (Utils.checkNetworkStatus(mContext)) {
						handler.sendEmptyMessageDelayed(TRIGGER_SERACH,
								SEARCH_TRIGGER_DELAY_IN_MS);
					} else {
						handler.sendEmptyMessageDelayed(TRIGGER_SERACH, 0);
					}
				} else {
					rlSearchLayout.setVisibility(View.GONE);
					arrAllTitles.clear();
					tvSearchCategory.setText("");
					notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shown on every keystroke; bindBooksToList, or emptying the text, hides it again.
				rlSearchLayout.setVisibility(View.VISIBLE);

			}
		});

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@SuppressLint("NewApi")
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// The search key runs the same debounce as typing, then hides the keyboard and
				// consumes the action. Any other action returns false, so the default handling
				// still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchString = searchEditText.getText().toString();
					PapyrusConst.IS_SEARCH_ACTIVITY = true;

					if (searchString.length() != 0) {
						handler.removeMessages(TRIGGER_SERACH);
						if (Utils.checkNetworkStatus(mContext)) {
							handler.sendEmptyMessageDelayed(TRIGGER_SERACH,
									SEARCH_TRIGGER_DELAY_IN_MS);
						} else {
							handler.sendEmptyMessageDelayed(TRIGGER_SERACH, 0);
						}
					} else {
						rlSearchLayout.setVisibility(View.GONE);
						arrAllTitles.clear();
						tvSearchCategory.setText("");
						notifyDataSetChanged();
					}

					hideSoftKeyboard();
					handled = true;
				}
				return handled;
			}
		});

		lvtitles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the list the adapter shows; arrAllTitles may already hold
				// the next results, which are not bound yet.
				TitleObject titleObject = (TitleObject) parent.getItemAtPosition(position);

				String bookID = titleObject.getTitleID();
				PapyrusConst.IS_SEARCH_ACTIVITY = false;
				CustomBookShelfUtils.startDetailViewActivity(mContext, bookID,
						titleObject);
			}
		});

		// Online, a further server page is requested only when the last page was full. Offline, or
		// with an offline theme, the next page comes from the database without that check. The
		// notifyDataSetChanged calls run before the task finishes; the new titles appear when its
		// onPostExecute binds them.
		lvtitles.setOnScrollListener(new InfiniteScrollListener() {

			@SuppressLint("NewApi")
			@Override
			public void onLoadMore(final int page, final int totalItemsCount) {
				if (Utils.checkNetworkAndShowToast(mContext, false)) {
					if (BookShelfTheme.IS_ONLINE) {
						if (arrSearchTitlesCount >= 50) {
							if (Utils.doExecuteOnExecutor()) {
								new DownloadDataAsyncTask()
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												page, totalItemsCount);
							} else {
								new DownloadDataAsyncTask().execute(page,
										totalItemsCount);
							}
							notifyDataSetChanged();
						}
					} else {
						getBookListfromDB(page);
						notifyDataSetChanged();
					}
				} else {
					getBookListfromDB(page);
					notifyDataSetChanged();
				}
			}
		});
	}

	private void configUI() {
		ImageView view = (ImageView) findViewById(R.id.ivHeaderInnerView);
		// The header image is 3 dp shorter than the top bar. For example, a 168 px bar at density
		// 3.0 gives a 159 px image.
		FrameLayout.LayoutParams headerParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				(int) (PapyrusConst.layoutHeights.getTopBarHeight() - (3 * PapyrusConst.DISPLAY_DENSITY)));
		ivHeaderBG.setLayoutParams(headerParam);
		fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights
				.getTopBarHeight();

		// A value starting with "#" is read as a colour, and an unparsable colour is ignored. Any
		// other value is a file name under the bookshelf base directory, and it is shown only if
		// it decodes to a bitmap that is not recycled.
		if (BookShelfTheme.SHELF_BACKGROUND != null) {
			if (BookShelfTheme.SHELF_BACKGROUND.startsWith("#")) {
				try {
					ivBackground.setBackgroundColor(Color
							.parseColor(BookShelfTheme.SHELF_BACKGROUND));
				} catch (IllegalArgumentException e) {
				}
			} else {
				Bitmap img = BitmapUtils.getBitmap(mContext,
						PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY
								+ File.separator
								+ BookShelfTheme.SHELF_BACKGROUND, true, null);
				if (img != null && !img.isRecycled()) {
					ivBackground.setImageBitmap(img);
				}
			}
		}
		// Runs after both branches and replaces any background colour set above; a bitmap given to
		// setImageBitmap is still drawn over it.
		ivBackground.setBackgroundColor(Color.WHITE);
		BookShelfTheme.SetHeader(ivHeaderBG, null);
		txtHeaderTitle.setText(pagetypeDisplayText);
		txtHeaderTitle.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);

	}

	/**
	 * Runs on a worker thread from DownloadDataAsyncTask. The query is UTF-8 URL-encoded; the
	 * store endpoint also gets the category id and the encoded filter, while the library endpoint
	 * gets an empty string for that slot. A null stream or any exception leaves arrAllTitles as it
	 * was, and the finally block closes the stream on every path.
	 */
	private void getSearchTitles(String searchString, int pageNo, int size)
			{
		InputStream titlesStream = null;
		try {
			if (!library_Search) {
				titlesStream = SocialLayer.getAllTitlesByPagination(
						MBConst.ACCESS_TOKEN,
						URLEncoder.encode(searchString, "UTF-8"), 0,
						selectedCategoryId, Uri.encode(selectedFilterCategory),
						pageNo, size);

			} else {
				titlesStream = SocialLayer.getLibraryDataByPagination(
						MBConst.ACCESS_TOKEN,
						URLEncoder.encode(searchString, "UTF-8"),
						0,
						"",
						pageNo, size);
			}

			if (titlesStream != null) {
				StoreXMLParser storeXMLParser = new StoreXMLParser(titlesStream);

				// Passes the downloaded-books status so the parsed titles carry their local
				// download state.
				allTitlesSet = storeXMLParser
						.getTitles(CustomBookShelfUtils
								.getDownloadedBooksStatus(SearchTitleActivity.this));

				if (allTitlesSet != null) {
					newArrTitles = new ArrayList<TitleObject>(
							allTitlesSet.values());
					arrSearchTitlesCount = newArrTitles.size();
					// The first page starts a new list, so a new query never shows titles from the
					// previous one. Pages after the first are appended in the order they arrive, to a
					// copy, so the list the adapter shows never changes off the main thread.
					if (pageNo == 1) {
						arrAllTitles = new ArrayList<TitleObject>();
						arrAllTitles.addAll(newArrTitles);
					} else {
						arrAllTitles = new ArrayList<TitleObject>(arrAllTitles);
						arrAllTitles.addAll(newArrTitles);
					}

				} else {
					// When the parser returns no map, the flags mark that no titles exist and an
					// empty list is left for onPostExecute to show.
					isTitleAvailable = true;
					titles_exisits = false;
					arrAllTitles = new ArrayList<TitleObject>();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (titlesStream != null) {
					titlesStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Stores the server's total as text for the count label. A null stream or any exception leaves
	 * the previous count in place, and GetSearchCategoryTitlesCount turns a null count into "0".
	 */
	private void getCount(String searchString, String catId) {
		try {
			InputStream inStream = null;
			if (!library_Search) {

				inStream = SocialLayer.getSearchTitleCount(
						MBConst.ACCESS_TOKEN, catId,
						Uri.encode(selectedFilterCategory), searchString);
			} else {
				inStream = SocialLayer.getLibraryTitleCount(
						MBConst.ACCESS_TOKEN, searchString);
			}
			if (inStream != null) {
				StoreXMLParser xmlparser = new StoreXMLParser(inStream);
				searchTitlesCount = xmlparser.getLibraryTotalCount();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Book names are stored URL-encoded (getBooksFromDB decodes them), so the query is encoded the
	 * same way before the LIKE match. For example, "the little" becomes "the+little" and matches
	 * "The+little+prince" as a substring. If encoding fails, the raw text is used.
	 */
	private void getCountFromDb(String searchString) {
		try {
			searchString = URLEncoder.encode(searchString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Cursor cursor = executeQuery("select count(pk) AS booksCount From "
				+ "books" + " Where "
				+ "Bookname" + " Like '%" + searchString
				+ "%'");
		// Stays 0 when the cursor is null or has no row, so the label shows "( 0 )".
		int booksCount = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				booksCount = cursor.getInt(cursor
						.getColumnIndex("booksCount"));
			}
			cursor.close();
		}
		searchTitlesCount = String.valueOf(booksCount);
	}

	/**
	 * A new adapter is built on every bind. The first visible row and its pixel offset are saved
	 * first and reapplied after setAdapter, so adding a page does not jump back to the top. For
	 * example, row 12 sitting 40 px above the top padding is restored to the same place.
	 */
	private void bindBooksToList() {
		mSearchTitleAdapter = new SearchAdapter(mContext, arrAllTitles,
				searchTitlesCount);
		tvSearchCategory.setVisibility(View.VISIBLE);
		int currentFirstVisibleItem = lvtitles.getFirstVisiblePosition();
		View firstChild = lvtitles.getChildAt(0);
		int topOffset = 0;

		if (firstChild != null)
			topOffset = firstChild.getTop() - lvtitles.getPaddingTop();
		lvtitles.setAdapter(mSearchTitleAdapter);
		lvtitles.setSelectionFromTop(currentFirstVisibleItem, topOffset);

		notifyDataSetChanged();
		rlSearchLayout.setVisibility(View.GONE);

	}

	/**
	 * Does nothing before the first bind, because there is then no list on screen to clear.
	 */
	private void clearList() {
		if (mSearchTitleAdapter != null) {
			arrAllTitles.clear();
			notifyDataSetChanged();

		}
	}

	/**
	 * Uses the search field's window token, so it works whichever view has focus.
	 */
	private void hideSoftKeyboard() {
		InputMethodManager inputsearchkeyaction = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputsearchkeyaction.hideSoftInputFromWindow(
				searchEditText.getWindowToken(), 0);
	}

	/**
	 * Safe to call before the first bind; it does nothing until an adapter exists.
	 */
	private void notifyDataSetChanged() {
		if (mSearchTitleAdapter != null) {
			mSearchTitleAdapter.notifyDataSetChanged();

		}
	}

	// Runs the delayed search: online it queries the server, otherwise the local database
	private Handler handler = new Handler() {
		// Online, only TRIGGER_SERACH starts work: a count task and a page-1 title task (page 1,
		// item count 0). Offline, any message loads page 1 from the database. The two tasks finish
		// in either order, so the label and the list update separately.
		@SuppressLint({ "NewApi", "NewApi", "NewApi" })
		@Override
		public void handleMessage(Message msg) {
			if (Utils.checkNetworkAndShowToast(mContext, false)) {
				if (BookShelfTheme.IS_ONLINE) {
					if (msg.what == TRIGGER_SERACH) {
						if (Utils.doExecuteOnExecutor()) {
							new GetSearchCategoryTitlesCount()
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											searchString, selectedCategoryId);
						} else {
							new GetSearchCategoryTitlesCount().execute(
									searchString, selectedCategoryId);
						}

						if (Utils.doExecuteOnExecutor()) {
							new DownloadDataAsyncTask().executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, 1, 0);
						} else {
							new DownloadDataAsyncTask().execute(1, 0);
						}

					}
				} else {
					getBookListfromDB(1);
				}
			} else {
				getBookListfromDB(1);
			}
		}
	};

	/**
	 * params[0] is the page number and params[1] is not read. onPreExecute logs the query and
	 * category to Answers unless the debug resource flag is set.
	 */
	public class DownloadDataAsyncTask extends AsyncTask<Integer, String, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			String searchCategory = PapyrusConst.ALL_CATEGORY_TITLE;
			if (selectedCategoryName != null
					&& !selectedCategoryName.equalsIgnoreCase("")) {
				searchCategory = selectedCategoryName;
			}

			if (!getResources().getBoolean(R.bool.isDebugMode)) {
				Answers.getInstance().logSearch(
						new SearchEvent().putQuery("Search analytics")
								.putCustomAttribute("Searched Title",
										searchString)
								.putCustomAttribute("Searched Category",
										searchCategory));
			}

		}

		@Override
		protected Void doInBackground(Integer... params) {
			// 50 is the page size; onLoadMore's full-page check and the database LIMIT use the
			// same number.
			getSearchTitles(searchString, params[0], 50);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// If the text was cleared while the task ran, the list is emptied instead of showing
			// stale results.
			if (searchString.length() == 0) {
				clearList();
			} else {
				bindBooksToList();
			}

		}
	}

	/**
	 * params[0] is the query and params[1] the category id, used only on the server path; the
	 * database path reads the static query instead.
	 */
	public class GetSearchCategoryTitlesCount extends
			AsyncTask<String, String, Void> {
		@Override
		protected Void doInBackground(String... params) {
			if (Utils.checkNetworkAndShowToast(mContext, false)) {
				if (BookShelfTheme.IS_ONLINE) {
					getCount(params[0], params[1]);
				} else {
					getCountFromDb(searchString);
				}
			} else {
				getCountFromDb(searchString);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Picks the label by mode. For example, category "Fiction" with a count of "12" reads
			// "Fiction ( 12 )", and a store search with no filter reads "All Items ( 12 )".
			if (searchTitlesCount == null) {
				searchTitlesCount = "0";
			}

			if (library_Search) {
				tvSearchCategory.setText("Library" + " ( " + searchTitlesCount
						+ " )");
			} else if (BookShelfTheme.IS_CATEGORY_ENABLED) {
				tvSearchCategory.setText(selectedCategoryName + " ( "
						+ searchTitlesCount + " )");

			} else {
				if (selectedFilterCategory.equals("")) {
					tvSearchCategory.setText("All Items" + " ( "
							+ searchTitlesCount + " )");
				} else {
					tvSearchCategory.setText(selectedFilterCategory + " ( "
							+ searchTitlesCount + " )");
				}

			}
		}
	}

	/**
	 * Loads one database page of 50 in the background and binds it like a server page.
	 */
	private class GetBooksFromDBAsync extends AsyncTask<Integer, String, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Integer... params) {
			try {
				getBooksFromDB(null, params[0]);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (searchString.length() == 0) {
				clearList();
			} else {
				bindBooksToList();
			}

		}
	}

	/**
	 * Starts the count task and the database page task; each updates its own view when it
	 * finishes.
	 */
	@SuppressLint("NewApi")
	private void getBookListfromDB(int pageNo) {
		if (Utils.doExecuteOnExecutor()) {
			new GetSearchCategoryTitlesCount().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, searchString,
					selectedCategoryId);
		} else {
			new GetSearchCategoryTitlesCount().execute(searchString,
					selectedCategoryId);
		}

		if (Utils.doExecuteOnExecutor()) {
			new GetBooksFromDBAsync().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, pageNo, 0);
		} else {
			new GetBooksFromDBAsync().execute(pageNo, 0);
		}

	}

	/**
	 * Pages use LIMIT 50 OFFSET (pageNo - 1) * 50, ordered by BookOrder. For example, page 3 skips
	 * 100 rows and returns rows 101 to 150.
	 */
	@SuppressLint("NewApi")
	private void getBooksFromDB(HashMap<String, String> issampleExist, int pageNo)
			throws UnsupportedEncodingException {
		int rowid;
		String Id;
		String name;
		String imgurl;
		String zipurl;
		String MD5;
		String imageCheckSum;
		int downloadstatus;
		String isSampletitleExist = null;
		String titlePrice;
		int titlePurchaseState = 0;
		int ZipStatus;

		Cursor c = executeQuery("select "
				+ "pk,BookID,BookName,ImgUrl,ZipUrl,BookVersion,DownloadedChecksum,DownloadStatus,"
				+ "accessToken,BookImageCheckSum,BookOrder,TitlePurchaseStatus,TitlePrice,ZipStatus"
				+ " From "
				+ "books"
				+ " Where "
				+ "Bookname"
				+ " Like '%"
				+ URLEncoder.encode(searchString, "UTF-8")
				+ "%'"
				+ " Order by "
				+ "BookOrder"
				+ " LIMIT "
				+ 50
				+ " OFFSET " + (pageNo - 1) * 50);

		Log.v("SEARCH_DB", "c.getCount()--->" + c.getCount());
		if (c != null) {

			if (c.moveToFirst()) {
				ArrayList<TitleObject> arrAllTitlesDB = new ArrayList<TitleObject>();
				do {
					rowid = c.getInt(c.getColumnIndex("pk"));
					Id = c.getString(c.getColumnIndex("BookID"));
					// Names are stored URL-encoded and are decoded here for display.
					name = URLDecoder.decode(c.getString(c.getColumnIndex("BookName")), "UTF-8");
					imgurl = c.getString(c.getColumnIndex("ImgUrl"));
					zipurl = c.getString(c.getColumnIndex("ZipUrl"));
					MD5 = c.getString(c.getColumnIndex("DownloadedChecksum"));
					imageCheckSum = c.getString(c.getColumnIndex("BookImageCheckSum"));
					downloadstatus = c.getInt(c.getColumnIndex("DownloadStatus"));
					titlePrice = c.getString(c.getColumnIndex("TitlePrice"));
					titlePurchaseState = c.getInt(c.getColumnIndex("TitlePurchaseStatus"));
					ZipStatus = c.getInt(c.getColumnIndex("ZipStatus"));
					// A title counts as having a sample only when ZipStatus is 1 and
					// DownloadStatus is 2.
					if (ZipStatus == 1
							&& downloadstatus == 2) {
						isSampletitleExist = "true";
					} else {
						isSampletitleExist = "false";
					}

					TitleObject titleObject = new TitleObject(rowid, Id, name,
							imgurl, null, MD5, imageCheckSum, null, zipurl,
							downloadstatus, titlePrice, titlePurchaseState,
							isSampletitleExist, "");

					// Overwritten for every row, so it ends up holding the checksum of the last
					// row read.
					PapyrusConst.CURRENT_BOOK_CHECKSUM = MD5;
					arrAllTitlesDB.add(titleObject);
				} while (c.moveToNext());
				// Page 1 replaces the list and later pages append to a copy of it. If the query
				// returns no rows, page 1 empties the list.
				if (pageNo == 1) {
					arrAllTitles = new ArrayList<TitleObject>(arrAllTitlesDB);
				} else {
					arrAllTitles = new ArrayList<TitleObject>(arrAllTitles);
					arrAllTitles.addAll(arrAllTitlesDB);
				}
			} else if (pageNo == 1) {
				arrAllTitles = new ArrayList<TitleObject>();
			}
			c.close();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		PapyrusConst.IS_SEARCH_ACTIVITY = true;

	}

	@Override
	public void onBackPressed() {
		PapyrusConst.IS_SEARCH_ACTIVITY = false;
		if (mSlidingLayout.isOpen()) {
			if (mSlidingLayout.isOpen()) {
				mSlidingLayout.closePane();
			} else {
				if (mSlidingLayout.isOpen()) {
					mSlidingLayout.closePane();
				}
			}
		} else {
			finish();
			overridePendingTransition(R.anim.next_activity_in_2,
					R.anim.current_activity_out_2);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		PapyrusConst.IS_SEARCH_ACTIVITY = false;
	}

	@Override
	protected void onResume() {
		// Passes the resume on to the adapter, then marks the search screen active again.
		super.onResume();
		if (mSearchTitleAdapter != null) {
			mSearchTitleAdapter.onResume();
		}
		PapyrusConst.IS_SEARCH_ACTIVITY = true;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PapyrusConst.IS_SEARCH_ACTIVITY = false;
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PapyrusConst.IS_SEARCH_ACTIVITY = false;
		// onResume starts the progress timer again.
		if (mSearchTitleAdapter != null) {
			mSearchTitleAdapter.stopProgressTimer();
		}
	}
}
