/*
 * Splits a flat list of MenuList items into ViewPager pages, each a GridView backed by its own
 * MenuGridAdapter over that page's slice. The constructor sets the column and per-page counts from
 * the page type, derives the page count and builds every page adapter up front. instantiateItem
 * inflates a fresh GridView for a page, animates it the first time and maps item clicks back to
 * the full list for the GridItemClickListener. onConfigurationChanged forwards new dimensions to
 * every page adapter and resets HS03 columns.
 */
package net.dravafen.papertrell.components.homescreen.utils;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.homescreen.MenuList;
import net.dravafen.papertrell.components.homescreen.R;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.GetAnimation;

public class MenuPagerAdapter extends PagerAdapter {

	/**
	 * Subtracted from the content height given to the constructor and to onConfigurationChanged
	 * before it reaches the page adapters.
	 */
	private static final int HS01_VERTICAL_EXTRA_SPACE = 24;
	public static final int PAGE_TYPE_HS01 = 0;
	public static final int PAGE_TYPE_HS03 = 1;

	private final int MAX_HS03_LANDSCAPE_ICONS = 4;

	public GridView[] grid;
	/**
	 * These defaults hold only for page types init does not handle; HS01 and HS03 overwrite both.
	 */
	private int noImagesPerPage = 12;
	private int COLUMN_COUNT = 3;

	private Context mContext;
	private MenuGridAdapter[] mImageGridAdapter;
	private int FirstIndex;
	private int LastIndex;
	private ArrayList<MenuList> menuItemList = new ArrayList<MenuList>();
	private ArrayList<Boolean> arrViewedGridList = new ArrayList<Boolean>();

	private int NUM_OF_VIEWS;
	private int size;
	private GridItemClickListener gridItemListener;
	private int currPageType;
	private int currcaptionVisiblity;
	private int screenHeight;
	private boolean isLandscape;
	private int contentHeight;

	public MenuPagerAdapter(Context context, ArrayList<MenuList> imagesuris, GridItemClickListener _gridItemListener, int _screenHeight, boolean _isLanscape, int _currPageType, int _currcaptionVisiblity, int _ContentHeight) {

		mContext = context;
		menuItemList = imagesuris;
		gridItemListener = _gridItemListener;
		screenHeight = _screenHeight;
		isLandscape = _isLanscape;
		currPageType = _currPageType;
		currcaptionVisiblity = _currcaptionVisiblity;
		contentHeight = _ContentHeight - HS01_VERTICAL_EXTRA_SPACE;

		size = menuItemList.size();

		DisplayUtils.setCurrentScreenDimension(context);

		init();

		// Ceiling division: 20 items at 9 per page give 2 full pages plus 1 for the remaining 2,
		// so 3 pages; 18 items give exactly 2, and 0 items give none.
		int check = size % noImagesPerPage;
		if (check == 0) {
			NUM_OF_VIEWS = size / noImagesPerPage;
		} else {
			NUM_OF_VIEWS = (size / noImagesPerPage) + 1;
		}

		grid = new GridView[NUM_OF_VIEWS];
		mImageGridAdapter = new MenuGridAdapter[NUM_OF_VIEWS];
		createGrids();
	}

	private void init() {

		switch (currPageType) {

		case PAGE_TYPE_HS01:
			COLUMN_COUNT = 3;
			// HS01 shows 9 items per page, or 6 when the screen height is 300 or less, in 3
			// columns.
			noImagesPerPage = (PapyrusConst.SCREEN_HEIGHT <= 300) ? 6 : 9;
			break;

		case PAGE_TYPE_HS03:
			COLUMN_COUNT = 2;
			noImagesPerPage = 4;
			break;
		}
	}

	private void createGrids() {

		// Each page takes the slice from noImagesPerPage*j up to but excluding
		// noImagesPerPage*(j+1), cut at the list end, so only the last page can be partial.
		for (int j = 0; j < NUM_OF_VIEWS; j++) {
			FirstIndex = noImagesPerPage * j;
			LastIndex = noImagesPerPage * (j + 1);

			ArrayList<MenuList> temp = new ArrayList<MenuList>();
			for (int i = FirstIndex; i < LastIndex; i++) {
				if (i < size) {
					temp.add(menuItemList.get(i));
				}
			}

			mImageGridAdapter[j] = new MenuGridAdapter(mContext, R.layout.homescreen01_menu_item, temp, screenHeight, isLandscape, currPageType, currcaptionVisiblity, contentHeight);
		}
	}

	@Override
	public int getCount() {

		return NUM_OF_VIEWS;
	}

	@Override
	public Object instantiateItem(View collection, final int pos) {

		LayoutAnimationController controller;

		try {
			LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			grid[pos] = (GridView) inflator.inflate(R.layout.grid, null);
			grid[pos].setSelector(mContext.getResources().getDrawable(R.drawable.full_transparent));

			// The entry animation plays only when pos is past the number of pages already
			// animated, so each page animates once when pages first appear in ascending order;
			// e.g. after page 0, page 2 still animates but a later page 1 does not.
			if (pos > (arrViewedGridList.size() - 1)) {
				arrViewedGridList.add(true);
				if (currPageType == PAGE_TYPE_HS01)
					controller = new LayoutAnimationController(getGridLayoutAnimation(), 0.5f);
				else
					controller = new LayoutAnimationController(AnimationUtils.loadAnimation(mContext, R.anim.scalefade));

				grid[pos].setLayoutAnimation(controller);
			}

			// HS03 column counts depend on how many items this page holds; HS01 uses the fixed
			// count.
			if (currPageType == PAGE_TYPE_HS03) {
				setHS03Columns(grid[pos], mImageGridAdapter[pos].getCount());
			} else {
				grid[pos].setNumColumns(COLUMN_COUNT);
			}

			grid[pos].setAdapter(mImageGridAdapter[pos]);

			grid[pos].setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

					// Converts the page-local position into an index of the full list, using the
					// first page's item count as the page size; with 9 per page, position 2 on
					// page 1 maps to 11.
					onClickChapter(pos * grid[0].getCount() + position);
				}
			});
			((ViewPager) collection).addView(grid[pos], 0);

		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			Log.i("Image Pager Adapter:Out Of Memory Error", e.getMessage());
		}

		return grid[pos];
	}

	private void setHS03Columns(GridView grid, int size) {

		// Landscape uses one column per item up to 4, e.g. 3 items give 3 columns; portrait always
		// uses 2.
		if (isLandscape) {

			size = (size >= MAX_HS03_LANDSCAPE_ICONS) ? MAX_HS03_LANDSCAPE_ICONS : size;
		} else {
			size = 2;
		}
		grid.setNumColumns(size);
	}

	private AnimationSet getGridLayoutAnimation() {

		AnimationSet set = new AnimationSet(true);
		set.addAnimation(GetAnimation.getAlphaAnimation(0, 1F, 300));
		set.addAnimation(GetAnimation.getTranslateAnim(0, 0, -0.5F, 0, 300, Animation.RELATIVE_TO_SELF));

		return set;
	}

	private void onClickChapter(int _position) {

		if (gridItemListener != null) {
			gridItemListener.onGridItemClicked(menuItemList.get(_position).action, menuItemList.get(_position).caption, menuItemList.get(_position).actionParams,
					menuItemList.get(_position).internalLink, menuItemList.get(_position).xmlFile);
		}
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {

		try {
			((ViewPager) collection).removeView((GridView) view);
			System.gc();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {

		// Pages are identified by the GridView itself, which instantiateItem returns as the key.
		return view == ((GridView) object);
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	public void onConfigurationChanged(int _screenHeight, boolean _isLanscape, int _ContentHeight) {

		screenHeight = _screenHeight;
		isLandscape = _isLanscape;
		contentHeight = _ContentHeight - HS01_VERTICAL_EXTRA_SPACE;

		for (int i = 0; i < mImageGridAdapter.length; i++) {
			if (currPageType == PAGE_TYPE_HS03) {
				// Pages not yet instantiated have no GridView; their adapters are still updated
				// below.
				if (grid[i] != null)
					setHS03Columns(grid[i], mImageGridAdapter[i].getCount());
			}

			// contentHeight here is already reduced by HS01_VERTICAL_EXTRA_SPACE, matching what
			// the constructor passed in.
			mImageGridAdapter[i].onConfigurationChanged(_screenHeight, _isLanscape, contentHeight);
		}
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

	public interface GridItemClickListener {

		public void onGridItemClicked(String action, String caption, String actionParams, String internalLink, String xmlFile);
	}

	/**
	 * Only the field changes; the page count and page adapters were built by the constructor and
	 * are not rebuilt here.
	 */
	public void setNumOfImageForPage(int _ImageCount) {

		noImagesPerPage = _ImageCount;
	}
}
