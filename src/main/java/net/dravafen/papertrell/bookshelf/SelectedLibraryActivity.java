/*
 * Screen that shows one library's books in a grid, with a themed header, a slide-out menu and a
 * search button. onCreate binds views in init and reads the book type and header text from the
 * intent in parseExtra. It then styles the screen in configUI and sizes the grid in setColumnNum.
 * Last, it starts an async database load whose callback creates the LibraryAdapter and attaches it
 * to the grid. Back presses close an open menu before leaving the screen. onDestroy releases the
 * adapter, drawables and bitmaps.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.util.GetBooksFromDB;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;

public class SelectedLibraryActivity extends PapyrusBaseLibraryActivity {

	private Context mContext;
	private LibraryAdapter myLibraryAdapter;

	private FrameLayout fltopbar;
	private ImageView ivHeaderBG, ivBackground;
	private SlideMenuButton btnOpenSlideMenu;
	private CustomSlidingPanel mSlidingLayout;
	private BookStoreSlideMenu slideMenu;
	private RelativeLayout rlContainer;
	private PTextView tvHeader;
	private GridView gvBooks;
	private ImageButton btsearch;

	private RelativeLayout.LayoutParams rlMainContentParam;

	/**
	 * Passed unchanged to GetBooksFromDB to select which books load; it stays 1 when BOOKS_TYPE is
	 * missing or empty.
	 */
	private int zipType = 1;
	/**
	 * Starts as the string resource text set in init and is replaced by the HEADER_NAME extra when
	 * one is present.
	 */
	private String headerText = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selected_library);

		mContext = this;
		overridePendingTransition(R.anim.next_activity_in_1,
				R.anim.current_activity_out_1);
		// Order matters: parseExtra may overwrite the header set in init, configUI then displays
		// it, and getBooksFromDb needs the zipType that parseExtra reads.
		init();
		parseExtra();
		configUI();
		// No adapter exists yet, so the notify step inside does nothing here; the grid is filled
		// later by the async load.
		setColumnNum();
		
		getBooksFromDb();
	}

	@Override
	public void onBackPressed() {
		// The first back press only closes an open slide menu; leaving the screen takes a press
		// while the menu is closed, and it plays the reverse transition.
		if (mSlidingLayout.isOpen()) {
			mSlidingLayout.closePane();
		} else {
			super.onBackPressed();
			finish();
			overridePendingTransition(R.anim.next_activity_in_2,
					R.anim.current_activity_out_2);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The adapter is still null if the screen is destroyed before the database load has
		// finished.
		if (myLibraryAdapter != null)
			myLibraryAdapter.onDestroy();

		BitmapUtils.unbindDrawables(findViewById(R.id.llMainParent));
		BitmapUtils.recycleBitmapOnDestroy(mContext);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Columns are recalculated on a configuration change only when screen rotation is allowed.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION)
			setColumnNum();
	}

	private void init() {
		fltopbar = (FrameLayout) findViewById(R.id.flTopBar);
		ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);
		ivBackground = (ImageView) findViewById(R.id.ivBackground);
		btnOpenSlideMenu = (SlideMenuButton) findViewById(R.id.btnopenslidemenu);
		slideMenu = (BookStoreSlideMenu) findViewById(R.id.slideMenu);
		tvHeader = (PTextView) findViewById(R.id.tvLibrary);
		mSlidingLayout = (CustomSlidingPanel) findViewById(R.id.sliding_pane_layout);
		rlContainer = (RelativeLayout) findViewById(R.id.rlcontainerview);
		gvBooks = (GridView) findViewById(R.id.gvmyapp);

		headerText = this.getResources()
				.getText(R.string.bs_library_header_text).toString();

		btsearch = (ImageButton) findViewById(R.id.btsearch);
	}

	private void parseExtra() {
		Intent intent = getIntent();

		if (intent.hasExtra("BOOKS_TYPE")) {
			String status = intent.getStringExtra("BOOKS_TYPE");
			// A non-empty value must be a decimal integer, otherwise parseInt throws.
			if (status != null && !status.equalsIgnoreCase(""))
				zipType = Integer.parseInt(status);
		}

		if (intent.hasExtra("HEADER_NAME"))
			headerText = intent.getStringExtra("HEADER_NAME");
	}

	private void configUI() {
		ImageView ivHeaderInnerView = (ImageView) findViewById(R.id.ivHeaderInnerView);
		// The height is the top bar height minus 3 scaled by display density. Example: a 150 px
		// bar at density 2 gives 144 px. The view is hidden a few steps later.
		FrameLayout.LayoutParams headerParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				(int) (PapyrusConst.layoutHeights.getTopBarHeight() - 3 * PapyrusConst.DISPLAY_DENSITY));
		ivHeaderInnerView.setLayoutParams(headerParam);

		fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights
				.getTopBarHeight();

		if (BookShelfTheme.SHELF_BACKGROUND != null) {
			// A value starting with "#" is parsed as a color, and an invalid color is ignored. Any
			// other value is taken as a file name under the bookshelf base directory and shown
			// only if the bitmap loads and is not recycled.
			if (BookShelfTheme.SHELF_BACKGROUND.startsWith("#"))
				try {
					ivBackground.setBackgroundColor(Color
							.parseColor(BookShelfTheme.SHELF_BACKGROUND));
				} catch (IllegalArgumentException e) {
				}
			else {
				Bitmap img = BitmapUtils
						.getBitmap(mContext, PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY
								+ File.separator
								+ BookShelfTheme.SHELF_BACKGROUND, true, null);
				if (img != null && !img.isRecycled()) {
					ivBackground.setImageBitmap(img);
				}
			}
		}
		rlMainContentParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		mSlidingLayout.setSliderFadeColor(Color.TRANSPARENT);

		BookShelfTheme.SetHeader(ivHeaderBG, null);
		ivHeaderInnerView.setVisibility(View.GONE);

		btnOpenSlideMenu.setImageDrawable(getResources().getDrawable(
				BookShelfTheme.NAV_MENU_BTN));
		slideMenu.initBookStoreSlideMenu(mContext, null, null);

		gvBooks.setBackgroundColor(Color.TRANSPARENT);

		tvHeader.setText(headerText);
		tvHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);
		btnOpenSlideMenu.setVisibility(View.VISIBLE);
		btnOpenSlideMenu.setClickable(true);

		btsearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes the slide menu so it is not left open behind the search screen.
				mSlidingLayout.closePane();
				Intent i;
				i = new Intent(mContext, SearchTitleActivity.class);
				startActivity(i);
			}
		});

		btnOpenSlideMenu.initMenu(mSlidingLayout, slideMenu, rlContainer,
				MBlurbUtils.mbIsUserLoggedIn(mContext),
				new BookStoreSlideMenu.SlideViewListener() {

					@Override
					public void onPanelOpened() {
					}

					// Both the close callback and getImage return a freshly chosen random book
					// image.
					@Override
					public String[] onPanelClosed() {
						return CustomBookShelfUtils.getRandomBookImage();
					}

					@Override
					public String[] getImage() {
						return CustomBookShelfUtils.getRandomBookImage();
					}

				});
	}

	private void setColumnNum() {
		DisplayUtils.setCurrentScreenDimension(getApplicationContext());
		// Casting before dividing keeps the fraction. Example: 1080 / 250 = 4.32 gives 4 columns,
		// and 1200 / 250 = 4.8 gives 5, so the count rounds to the nearest whole number with .5
		// rounding up.
		float columnWidth = (float) DisplayUtils.CURRENT_DISPLAY_WIDTH
				/ BookView.getIconWidth();

		int completeValue = (int) Math.floor(columnWidth);
		float floatingValues = columnWidth - completeValue;
		gvBooks.setNumColumns(floatingValues >= 0.5f ? ++completeValue : completeValue);
		notifyDataSetChanged();
	}

	private void notifyDataSetChanged() {
		if (myLibraryAdapter != null)
			myLibraryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The query runs in an async task; only its processFinish callback creates the grid's adapter.
	 */
	private void getBooksFromDb() {
		
		GetBooksFromDB getBooks = new GetBooksFromDB(mContext, zipType, 0);
		GetBooksFromDB.BooksDbResponse delegate = new GetBooksFromDB.BooksDbResponse() {
			
			@Override
			public void processFinish(ArrayList<TitleObject> arrTitles) {
				setGridAdapter(arrTitles);
			}
		};
		GetBooksFromDB.GetBooksFromDBAsync getBooksTask = getBooks.new GetBooksFromDBAsync(delegate);
		getBooksTask.execute();
	}
	
	private void setGridAdapter(ArrayList<TitleObject> arrTitles) {
		// Each finished load builds a new adapter rather than updating an existing one.
		myLibraryAdapter = new LibraryAdapter(mContext, arrTitles, true, false);
		gvBooks.setAdapter(myLibraryAdapter);
	}
}
