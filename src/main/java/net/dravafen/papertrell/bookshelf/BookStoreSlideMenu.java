/*
 * A left-hand navigation drawer for the bookstore and library screens: a FrameLayout that inflates
 * its own layout, shows a ListView of SlideMenuItem entries and turns a tap on an entry into an
 * activity launch, a login prompt or a pane close. Two item lists are built once, one for
 * signed-in and one for signed-out users, and setAdapter picks between them on every refresh by
 * asking MBlurbUtils whether the user is logged in. The host must call initBookStoreSlideMenu and
 * then setContainerLayout, which supplies the CustomSlidingPanel, the content view and the dimming
 * lightBox that the slide listener, the open/close animations and the click handlers use. Opening
 * the panel snapshots the login state, and onResume compares that snapshot with the current state
 * to rebuild the list.
 */
package net.dravafen.papertrell.bookshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.efficientimageloader.EfficientImageLoader;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.AboutActivity;
import net.dravafen.papertrell.sociallayer.BookShelfSocialNetworkSettings;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * The constructor only calls super, so every field that needs a context or a view is null until
 * initBookStoreSlideMenu runs; pane, lightBox and content view stay null until setContainerLayout
 * runs, and the panel callbacks, animations and item clicks all dereference them.
 */
@SuppressLint("NewApi")
public class BookStoreSlideMenu extends FrameLayout
{

	private Context mContext;

	/**
	 * Ids are stored in each SlideMenuItem and matched in onItemClick; they are not list
	 * positions, because items are inserted at index 3 and skipped by theme flags.
	 */
	private final static int MENU_HOME_ID = 0;
	private final static int MENU_MY_APPS_ID = 1;
	private final static int MENU_MY_PROFILE_ID = 2;
	private final static int MENU_SETTINGS_ID = 3;
	private final static int MENU_ABOUT_ID = 4;
	private final static int MENU_LOGOUT_ID = 5;
	private final static int MENU_ALL_TITLES_ID = 6;
	private final static int MENU_LIBRARY_ID = 7;
	private final static int MENU_MY_SHELF = 8;
	private final static int MENU_LAST_READ = 9;
	private final static int MENU_REDEEM_CODE = 10;
	private final static int MENU_SUBSCRIPTION = 11;

	/**
	 * Set to the most recently initialised instance by initBookStoreSlideMenu and handed out by
	 * getSlideMenuInstance.
	 */
	static BookStoreSlideMenu _this;

	private ListView lvSlideMenu;
	private FrameLayout rlSlideMenu;
	private ImageView ivBackground;
	private RelativeLayout containerView;

	private FrameLayout lightBox;

	/**
	 * Recreated on every openSlideMenu and closeSlideMenu call.
	 */
	private TranslateAnimation openSlideMenuAnim,closeSlideMenuAnim,slideBookshelfRightAnim,slideBookshelfLeftAnim;
	private AlphaAnimation fadeIn,fadeOut;

	private BookStoreActivity storeActivity;
	private LibraryActivity libraryActivity;

	/**
	 * rlSlideMenuWidth is the distance the content view is pushed right when opened by animation;
	 * slideMenuWidth is the width actually given to the menu panel.
	 */
	private int rlSlideMenuWidth,slideMenuWidth;
	private int currentDisplayWidth;

	private CustomSlidingPanel mSlidingLayout;

	private boolean isSignedIn;

	/**
	 * Guards openSlideMenu and closeSlideMenu so a repeated open or close call does not restart
	 * the animations.
	 */
	boolean isSlideMenuShowing=false;
	/**
	 * Snapshot of the login state taken when the panel finishes opening; onResume compares it with
	 * the live state to decide whether the item list must be swapped.
	 */
	public boolean isUserloggedIn=false;

	private ViewGroup.MarginLayoutParams rlContainerParam;

	/**
	 * Both lists are filled once by initMenus; the signed-in list later gains Last read or My
	 * Shelf entries at index 3.
	 */
	private ArrayList<SlideMenuItem> arrLoggedInMenus = new ArrayList<SlideMenuItem>();
	private ArrayList<SlideMenuItem> arrLoggedOutMenus = new ArrayList<SlideMenuItem>();

	/**
	 * Static, so one loader is shared by every menu instance and created only by the first init
	 * call.
	 */
	private static EfficientImageLoader imgLoader = null;

	public BookStoreSlideMenu(Context context, AttributeSet attrs)
	{
		super(context,attrs);
	}

	private boolean onResumelastread;

	/**
	 * Host callbacks: onPanelClosed and getImage return an image path pair for prepareNextBg,
	 * which reads elements 0 and 1.
	 */
	public interface SlideViewListener {
		public void onPanelOpened();
		public String[] onPanelClosed();
		public String[] getImage();
	}

	private SlideViewListener slideViewListener = null;

	/**
	 * Keeps the lightBox overlay in step with the sliding pane and toggles whether the pane may be
	 * dragged.
	 */
	private SlidingPaneLayout.PanelSlideListener panelSlideListener = new SlidingPaneLayout.PanelSlideListener()
	{
		@Override
		public void onPanelSlide(View arg0, float arg1) {
			// Any drag shows the overlay and makes it catch taps, so the content underneath cannot
			// be touched mid-slide.
			lightBox.setVisibility(View.VISIBLE);
			lightBox.setClickable(true);
		}

		@Override
		public void onPanelOpened(View arg0) {
			if(slideViewListener != null) {
				slideViewListener.onPanelOpened();

				// Only asks for a background when no prepared bitmap is waiting.
				if(bmpNextBG == null)
					prepareNextBg(slideViewListener.getImage());

			}
			// Dragging is enabled only while open; onPanelClosed turns it off again.
			mSlidingLayout.setCanScroll(true);
			lightBox.setVisibility(View.VISIBLE);
			lightBox.setClickable(true);
			// This snapshot is what onResume later compares against.
			isUserloggedIn = MBlurbUtils.mbIsUserLoggedIn(mContext);

		}

		@Override
		public void onPanelClosed(View arg0) {
			if(slideViewListener != null) {
				// The path returned on close is prepared now so the next opening has a background
				// ready.
				prepareNextBg(slideViewListener.onPanelClosed());
			}

			mSlidingLayout.setCanScroll(false);
			lightBox.setVisibility(View.INVISIBLE);
			lightBox.setClickable(false);

		}

	};

	/**
	 * bmpNextBG is the prepared background shown on the next prepareNextBg call; bmpPrevBG is
	 * recycled there and cleared.
	 */
	private Bitmap bmpNextBG = null, bmpPrevBG = null;
	private boolean isImageProcessing = false, isBGSet = false;

	private BookStoreSlideMenuAdapter slideMenuAdapter = null;

	/**
	 * Order matters: init inflates the views that setAdapter, initListener and setSlideMenuParam
	 * use, and initMenus fills the item lists last.
	 */
	public void initBookStoreSlideMenu(Context context, BookStoreActivity storeActivity, LibraryActivity libraryActivity)
	{
		mContext = context;
		this.storeActivity = storeActivity;
		this.libraryActivity = libraryActivity;
		_this = this;
		init();
		initListener();
		setSlideMenuParam();
		initMenus();
	}

	public static BookStoreSlideMenu getSlideMenuInstance(){
		return _this;
	}

	public void closeActivity() {
		Log.v("TEST", "Close Activity ******");
		((Activity)mContext).finish();
	}

	/**
	 * Must be called after initBookStoreSlideMenu; registering the listener and the overlay click
	 * here is what lets a tap on the dimmed area close the pane.
	 */
	public void setContainerLayout(CustomSlidingPanel cSlidingLayout, RelativeLayout containerView, FrameLayout lightBox, boolean isSignedIn, SlideViewListener listener)
	{
		this.containerView = containerView;
		this.lightBox = lightBox;
		this.isSignedIn = isSignedIn;
		mSlidingLayout = cSlidingLayout;
		slideViewListener = listener;
		mSlidingLayout.setPanelSlideListener(panelSlideListener);
		lightBox.setOnClickListener(onClick);
		// Starts background preparation straight away so the first opening already has one.
		if(listener != null)
			prepareNextBg(listener.getImage());

	}

	/**
	 * Paints ivBackground's background colour black, behind whatever bitmap it shows; the bitmap
	 * argument is not read.
	 */
	private void setBackground(Bitmap bgImage)
	{
		ivBackground.setBackgroundColor(Color.BLACK);
	}

	/**
	 * The background work returns nothing; onPostExecute then runs on the UI thread, applies
	 * setBackground and clears isImageProcessing.
	 */
	private class ProcessNextBGAsynch extends AsyncTask<String, Void, Void>
	{

		@Override
		protected Void doInBackground(String... params)
		{
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			setBackground(bmpNextBG);
			isImageProcessing = false;
		}
	}

	/**
	 * Does nothing for a null array; otherwise the array needs at least two elements, since both
	 * are passed to the task.
	 */
	private void prepareNextBg(String [] imgPath)
	{
		if(imgPath != null)
		{
			// Records whether a prepared bitmap existed at the time of this call.
			isBGSet = (bmpNextBG != null);
			if(bmpNextBG != null && bmpNextBG != null && !bmpNextBG.isRecycled())
				ivBackground.setImageBitmap(bmpNextBG);

			if(bmpPrevBG != null)
			{
				// The previous bitmap's pixel memory is released and the reference dropped, so it
				// is never recycled twice.
				bmpPrevBG.recycle();
				bmpPrevBG = null;
			}

			// A new task is started only while isImageProcessing is false.
			if(!isImageProcessing)
				new ProcessNextBGAsynch().execute(imgPath[0], imgPath[1]);
		}
	}

	private void init()
	{
		LayoutInflater inflator = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout directly to the menu view itself.
		FrameLayout rlParent = (FrameLayout) inflator.inflate(R.layout.book_store_slide_menu,this);

		rlSlideMenu = (FrameLayout) rlParent.findViewById(R.id.rlSlideMenu);
		ivBackground=(ImageView)findViewById(R.id.ivSlideMenuBackground);
		lvSlideMenu = (ListView) rlParent.findViewById(R.id.lvSlideMenu);
		// Runs before initMenus, so both lists are still empty here; getlastreadvalue's isEmpty
		// check stops it inserting at index 3 into an empty list, which would throw.
		setAdapter();

		// Required size 800 is passed to the shared loader only on first creation.
		if(imgLoader == null) {
			imgLoader = new EfficientImageLoader(mContext, mContext.getResources().getDrawable(R.drawable.normal));
			imgLoader.setRequiredSize(800);
		}
	}

	/**
	 * Chooses the list from the live login state, so a sign-in or sign-out between refreshes swaps
	 * the whole menu; the first call creates the adapter and later calls pass the chosen list to
	 * notifyDataSetChanged.
	 */
	public void setAdapter() {
		ArrayList<SlideMenuItem> arrMenus;
		if (MBlurbUtils.mbIsUserLoggedIn(mContext)) {
			// Gives the signed-in list a chance to gain a Last read entry before it is shown.
			getlastreadvalue();
			arrMenus = arrLoggedInMenus;
		}else{
			arrMenus = arrLoggedOutMenus;
		}
		if (slideMenuAdapter == null) {
			slideMenuAdapter = new BookStoreSlideMenuAdapter(mContext, R.layout.book_store_slide_menu_item, arrMenus);
			lvSlideMenu.setAdapter(slideMenuAdapter);
		} else {
			slideMenuAdapter.notifyDataSetChanged(arrMenus);
		}

	}

	/**
	 * Only ever adds: the entry goes in at index 3 when either activity reports a last-read book,
	 * it is not already in the list and the list is filled. After initMenus the signed-in list
	 * holds at least Home, Redeem, Settings, About and Sign out, five items, so index 3 is in
	 * range.
	 */
	private void getlastreadvalue()
	{
		// The contains check uses the previous menulastread object; the item added here becomes
		// menulastread, so a second call finds it and adds nothing.
		if(storeActivity != null && storeActivity.lastreadExist() && !arrLoggedInMenus.contains(menulastread) && !arrLoggedInMenus.isEmpty())
		{
			menulastread = new SlideMenuItem(MENU_LAST_READ, TextUtils.getStringFromRes(mContext,R.string.bs_slide_menu_item_Last_read),R.drawable.store_menuicon_lastread);
			arrLoggedInMenus.add(3,menulastread);
		}
		else if(libraryActivity != null && libraryActivity.lastreadExist() && !arrLoggedInMenus.contains(menulastread) && !arrLoggedInMenus.isEmpty()){
			menulastread = new SlideMenuItem(MENU_LAST_READ, TextUtils.getStringFromRes(mContext,R.string.bs_slide_menu_item_Last_read),R.drawable.store_menuicon_lastread);
			arrLoggedInMenus.add(3,menulastread);
		}
	}

	private void initListener()
	{
		lvSlideMenu.setOnItemClickListener(onSlideMenuItemClick);
	}

	private void setSlideMenuParam()
	{
		currentDisplayWidth = PapyrusConst.SCREEN_WIDTH;
		// Four fifths of the screen width, e.g. 1080 px wide gives (1080 * 4) / 5 = 864 px of
		// content shift.
		rlSlideMenuWidth = (currentDisplayWidth * 4) / 5;
		FrameLayout.LayoutParams slideMenuParam = (FrameLayout.LayoutParams) rlSlideMenu.getLayoutParams();

		// The panel width comes from measuring one inflated menu row rather than from the screen
		// width.
		PTextView convertView = (PTextView) ((LayoutInflater)(mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))).inflate(R.layout.book_store_slide_menu_item, null);
		convertView.measure(PapyrusConst.SCREEN_WIDTH, PapyrusConst.SCREEN_HEIGHT);
		slideMenuWidth = convertView.getMeasuredWidth();
		if(DisplayUtils.isTabletDevice(mContext)) {
			// Tablets get twice the measured row width, e.g. 240 px becomes 480 px.
			slideMenuWidth = (slideMenuWidth * 2);
		}
		slideMenuParam.width = slideMenuWidth;
		rlSlideMenu.setLayoutParams(slideMenuParam);
		rlSlideMenu.setVisibility(View.VISIBLE);
	}

	private void initMenus()
	{
		SlideMenuItem menuHome = new SlideMenuItem(MENU_HOME_ID, TextUtils.getStringFromRes(mContext,R.string.bs_slide_menu_item_home),R.drawable.store_menuicon_home);
		SlideMenuItem menuAllTitles = new SlideMenuItem(MENU_ALL_TITLES_ID, TextUtils.getStringFromRes(mContext,R.string.bs_slide_menu_item_all_titles),R.drawable.store_menuicon_alltitles);
		SlideMenuItem menuLibrary = new SlideMenuItem(MENU_LIBRARY_ID, TextUtils.getStringFromRes(mContext,R.string.bs_slide_menu_item_library),R.drawable.store_menu_myapps);

		// Only the store activity is checked here; a last-read book known to the library activity
		// is added later by getlastreadvalue.
		if(storeActivity != null && storeActivity.lastreadExist())
		{
			menulastread = new SlideMenuItem(MENU_LAST_READ, TextUtils.getStringFromRes(mContext,R.string.bs_slide_menu_item_Last_read),R.drawable.store_menuicon_lastread);
		}

		SlideMenuItem menuSettings = new SlideMenuItem(MENU_SETTINGS_ID, TextUtils.getStringFromRes(mContext,R.string.bs_slide_menu_item_settings),R.drawable.store_menu_settings);
		menuMyShelf = new SlideMenuItem(MENU_MY_SHELF, TextUtils.getStringFromRes(mContext,R.string.bs_slide_menu_item_My_Shelf),R.drawable.menuicon_myshelf);
		SlideMenuItem menuAbout = new SlideMenuItem(MENU_ABOUT_ID, TextUtils.getStringFromRes(mContext,R.string.bs_slide_menu_item_About),R.drawable.store_menu_about);
		SlideMenuItem menuRedeemCode = new SlideMenuItem(MENU_REDEEM_CODE, TextUtils.getStringFromRes(mContext,R.string.bs_slide_menu_item_Redeem_Code),R.drawable.menuicon_redeem);
		SlideMenuItem menuSubscription = new SlideMenuItem(MENU_SUBSCRIPTION, TextUtils.getStringFromRes(mContext,R.string.bs_slide_menu_item_Subscription),R.drawable.menuicon_redeem);
		SlideMenuItem menuSignout = new SlideMenuItem(MENU_LOGOUT_ID, TextUtils.getStringFromRes(mContext,R.string.bs_slide_menu_item_logout),R.drawable.store_menu_logout);
		
		// Last read is only listed when a last read book exists

		arrLoggedInMenus.add(menuHome);
		if(BookShelfTheme.SHOW_ALL_TITLES)
			arrLoggedInMenus.add(menuAllTitles);
		if(BookShelfTheme.SHOW_LIBRARY)
			arrLoggedInMenus.add(menuLibrary);
		if(storeActivity != null && storeActivity.lastreadExist())
			arrLoggedInMenus.add(menulastread);
		// Signed-in order: Home, optional All titles, optional Library, optional Last read,
		// Redeem, Settings, optional Subscription, About, Sign out.
		arrLoggedInMenus.add(menuRedeemCode);
		arrLoggedInMenus.add(menuSettings);
		if(BookShelfTheme.ENABLE_SUBSCRIPTION)
			arrLoggedInMenus.add(menuSubscription);
		arrLoggedInMenus.add(menuAbout);
		arrLoggedInMenus.add(menuSignout);

		// The signed-out list has no Last read or Sign out entry and places Subscription before
		// Settings.
		arrLoggedOutMenus.add(menuHome);
		if(BookShelfTheme.SHOW_ALL_TITLES)
			arrLoggedOutMenus.add(menuAllTitles);
		if(BookShelfTheme.SHOW_LIBRARY)
			arrLoggedOutMenus.add(menuLibrary);
		arrLoggedOutMenus.add(menuRedeemCode);
		if(BookShelfTheme.ENABLE_SUBSCRIPTION)
			arrLoggedOutMenus.add(menuSubscription);
		arrLoggedOutMenus.add(menuSettings);
		arrLoggedOutMenus.add(menuAbout);

		// My Shelf is added only to the signed-in list, at index 3.
		if(BookShelfTheme.MY_SHELF_EXISTS)
			addMyShelf(true);
	}

	private SlideMenuItem menuMyShelf = null;
	private SlideMenuItem menulastread = null;

	/**
	 * Index 3 puts My Shelf after Home and the first two optional entries; with both theme flags
	 * on that is after Home, All titles and Library.
	 */
	public void addMyShelf(boolean doAdd) {
		// Runs only when the request changes the list (add while absent, remove while present), so
		// a repeated call does nothing and does not refresh the adapter.
		if(doAdd != arrLoggedInMenus.contains(menuMyShelf)) {
			if(doAdd) {
				// With three or fewer items nothing is inserted, yet the adapter is still
				// refreshed.
				if(arrLoggedInMenus.size() > 3)
					arrLoggedInMenus.add(3, menuMyShelf);
			} else
				arrLoggedInMenus.remove(menuMyShelf);

			setAdapter();
		}
	}

	public void onResume() {
		// The list is rebuilt only when the login state differs from the snapshot taken at panel
		// open and the pane is currently open; a closed pane is refreshed when it next opens.
		if(!(isUserloggedIn == MBlurbUtils.mbIsUserLoggedIn(getContext()))) {
			if(mSlidingLayout != null  && mSlidingLayout.isOpen()){
				setAdapter();
			}

		}
	}

	/**
	 * Empties both lists; menu items are not rebuilt afterwards, so the instance should not be
	 * reused.
	 */
	public void onDestroy() {
		if(arrLoggedInMenus != null)
			arrLoggedInMenus.clear();

		if(arrLoggedOutMenus != null)
			arrLoggedOutMenus.clear();

	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * The adapter is refreshed even when the menu is already showing; the animations run only on
	 * the first call.
	 */
	public void openSlideMenu()
	{
		setAdapter();
		if(isSlideMenuShowing==false)
		{
			isSlideMenuShowing = true;
			rlContainerParam = (ViewGroup.MarginLayoutParams) containerView.getLayoutParams();
			rlSlideMenu.setVisibility(View.VISIBLE);

			openSlideMenuAnim = GetAnimation.getTranslateAnim(-1, 0, 0,0,400,Animation.RELATIVE_TO_SELF);
			openSlideMenuAnim.setFillAfter(false);

			// Absolute pixels: x from 0 to rlSlideMenuWidth, y fixed at 1. With fillAfter off the
			// view would snap back at the end, so the listener below makes the shift permanent
			// through the left margin.
			slideBookshelfRightAnim = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,
					rlSlideMenuWidth, Animation.ABSOLUTE, 1.0f, Animation.ABSOLUTE, 1.0f);
			slideBookshelfRightAnim.setDuration(400);
			slideBookshelfRightAnim.setFillAfter(false);

			lightBox.setVisibility(View.VISIBLE);
			fadeIn = GetAnimation.getAlphaAnimation(0f, 1f, 400);
			fadeIn.setInterpolator(new DecelerateInterpolator());

			lightBox.setAnimation(fadeIn);
			lightBox.startAnimation(fadeIn);
			lightBox.setClickable(true);

			slideBookshelfRightAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// clearAnimation comes before setting the margin so the final translation is
					// not applied on top of the new margin.
					rlContainerParam.leftMargin = rlSlideMenuWidth;
					containerView.clearAnimation();
					containerView.setLayoutParams(rlContainerParam);
					containerView.requestLayout();
				}
			});

			containerView.setAnimation(slideBookshelfRightAnim);
			containerView.startAnimation(slideBookshelfRightAnim);

			rlSlideMenu.setAnimation(openSlideMenuAnim);
			rlSlideMenu.startAnimation(openSlideMenuAnim);
		}
	}

	/**
	 * A no-op unless openSlideMenu set isSlideMenuShowing; closeWithAnimation picks an animated
	 * slide or an instant reset.
	 */
	public void closeSlideMenu(boolean closeWithAnimation)
	{
		if(isSlideMenuShowing == true)
		{
			isSlideMenuShowing = false;
			rlContainerParam = (ViewGroup.MarginLayoutParams) containerView.getLayoutParams();

			if(closeWithAnimation)
			{
				rlSlideMenu.setVisibility(View.INVISIBLE);

				fadeOut = GetAnimation.getAlphaAnimation(1f, 0f, 400);
				fadeOut.setInterpolator(new DecelerateInterpolator());
				lightBox.setAnimation(fadeOut);
				lightBox.startAnimation(fadeOut);
				lightBox.setVisibility(View.INVISIBLE);
				lightBox.setClickable(false);

				closeSlideMenuAnim = GetAnimation.getTranslateAnim(0,-1,0,0,400,Animation.RELATIVE_TO_SELF);
				closeSlideMenuAnim.setFillAfter(false);

				// The margin is reset first and the animation then starts at rlSlideMenuWidth, so
				// the view is drawn where it was and glides back to zero.
				rlContainerParam.leftMargin = 0;
				containerView.setLayoutParams(rlContainerParam);
				containerView.requestLayout();

				slideBookshelfLeftAnim = new TranslateAnimation(Animation.ABSOLUTE, (float)rlSlideMenuWidth,Animation.ABSOLUTE,0.0f, Animation.ABSOLUTE,2.0f,Animation.ABSOLUTE,2.0f);
				slideBookshelfLeftAnim.setDuration(400);
				slideBookshelfLeftAnim.setFillAfter(false);

				slideBookshelfLeftAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						containerView.clearAnimation();
					}
				});

				containerView.setAnimation(slideBookshelfLeftAnim);
				containerView.startAnimation(slideBookshelfLeftAnim);

				rlSlideMenu.setAnimation(closeSlideMenuAnim);
				rlSlideMenu.startAnimation(closeSlideMenuAnim);
			}
			else
			{
				// Instant close: same end state as the animated branch without the slide or fade.
				rlSlideMenu.setVisibility(View.INVISIBLE);
				rlContainerParam.leftMargin = 0;
				containerView.setLayoutParams(rlContainerParam);
				containerView.requestLayout();
				lightBox.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Attached to the lightBox overlay, so tapping the dimmed content closes the pane.
	 */
	private OnClickListener onClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mSlidingLayout.closePane();
		}

	};

	private int prevId = -1;
	private AdapterView.OnItemClickListener onSlideMenuItemClick = new AdapterView.OnItemClickListener()
	{

		@SuppressLint({ "InlinedApi", "NewApi" })
		@Override
		public void onItemClick(AdapterView<?> adapter, View arg1, int pos, long arg3) {
			// The tapped item's id is read from the adapter, not taken from the position, because
			// positions depend on which optional entries exist.
			int currentId = ((SlideMenuItem)((Adapter)adapter.getAdapter()).getItem(pos)).getId();
			prevId = currentId;
			// Taps are ignored while the pane is closed.
			if(mSlidingLayout.isOpen())
			{
				switch(currentId)
				{
				case MENU_HOME_ID:
				{
					// Activities are told apart by comparing the context's class name with each
					// target class.
					if(mContext.getClass().getCanonicalName().equalsIgnoreCase(BookStoreActivity.class.getCanonicalName())) {
						mSlidingLayout.closePane();
						if (storeActivity != null && Utils.checkNetworkAndShowToast(mContext, false) && !storeActivity.anyBooksDownloading()) {
							storeActivity.refreshPage(false, true);
						}
					} else{
						// When the home-screen constant equals 20, Home opens the library activity
						// instead of the store.
						if (PapyrusConst.BOOKSHELF_HOMESCREEN == 20) {
							if (mContext.getClass().getCanonicalName().equalsIgnoreCase(
									LibraryActivity.class.getCanonicalName())) {
								// A library opened as all titles is finished and reopened as the
								// library; one already opened as the library just closes the pane.
								if (LibraryActivity.activityType == LibraryActivity.ACTIVITY_TYPE_ALL_TITLES) {
									((Activity) mContext).finish();
									openLibrary();
								}
								if (LibraryActivity.activityType == LibraryActivity.ACTIVITY_TYPE_LIBRARY)
									mSlidingLayout.closePane();
							} else {
								openLibrary();
							}
						}else
						{
							((Activity) mContext).finish();
							// CLEAR_TOP with showSplashScreen false returns to the store without
							// its splash screen, after finishing the current screen.
							Intent i=new Intent(mContext,BookStoreActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.putExtra("showSplashScreen", false);
							mContext.startActivity(i);
							((Activity) mContext).overridePendingTransition( R.anim.next_activity_in_2, R.anim.current_activity_out_2);

						}
					} break;

				}
				case MENU_SUBSCRIPTION:
					// Signed-out users go through the login screen, which is given the
					// subscription class to start on success.
					if (MBlurbUtils.mbIsUserLoggedIn(mContext)) {
						mContext.startActivity(new Intent(mContext, SubscriptionActivity.class));
					} else {
						Bundle extras = new Bundle();
						extras.putString("startActivityOnSuccess", SubscriptionActivity.class.getCanonicalName());
						CustomBookShelfUtils.showLoginScreen(mContext,extras);
					}
					break;
					case MENU_SETTINGS_ID:

						// Settings requires a network; without one the pane just closes. A
						// signed-out user and a user not logged in with email both get the login
						// screen, the second with fromSettingsBtn set.
						if (Utils.checkNetworkAndShowToast(mContext, false)) {
							if (!MBlurbUtils.mbIsUserLoggedIn(mContext)) {
								Log.v("SkipUser", "SkipUser_inside_else_condition");
								Bundle extras = new Bundle();
								extras.putString("startActivityOnSuccess",BookShelfSocialNetworkSettings.class.getCanonicalName());
								CustomBookShelfUtils.showLoginScreen(mContext, extras);
							} else {

								if (!MBlurbUtils.isLoggedInWithEmail(mContext)) {
									Log.v("SkipUser", "SkipUser_inside_if_condition : startActivityOnSuccess");
									Bundle extras = new Bundle();
									extras.putString("startActivityOnSuccess", BookShelfSocialNetworkSettings.class.getCanonicalName());
									extras.putBoolean("fromSettingsBtn", true);
									CustomBookShelfUtils.showLoginScreen(mContext, extras);
								} else {
									Log.v("SkipUser", "SkipUser_inside_else_else_condition");
									Intent intentSettings = new Intent(mContext, BookShelfSocialNetworkSettings.class);
									mContext.startActivity(intentSettings);
								}
							}
						} else {
							mSlidingLayout.closePane();
						}
					break;
					case MENU_ABOUT_ID:
					Intent intentAbout = new Intent(mContext,AboutActivity.class);
					mContext.startActivity(intentAbout);
					break;
					case MENU_LOGOUT_ID:
					Intent intentLogout = new Intent(mContext,LogoutActivity.class);
					mContext.startActivity(intentLogout);
					break;
					case MENU_ALL_TITLES_ID:
						// Offline themes show all titles in LibraryActivity; online themes use
						// AllTitlesActivity. In each, a screen already of the other type is
						// finished and reopened, and one of the right type just closes the pane.
						if(!BookShelfTheme.IS_ONLINE) {
							if (mContext.getClass().getCanonicalName().equalsIgnoreCase(LibraryActivity.class.getCanonicalName())) {
								if (LibraryActivity.activityType == LibraryActivity.ACTIVITY_TYPE_LIBRARY) {
									((Activity) mContext).finish();
									openAllTitles();
								}
								if (LibraryActivity.activityType == LibraryActivity.ACTIVITY_TYPE_ALL_TITLES)
									mSlidingLayout.closePane();
							} else {
								openAllTitles();
							}
						} else {
							if (mContext.getClass().getCanonicalName().equalsIgnoreCase(AllTitlesActivity.class.getCanonicalName())) {
								if (AllTitlesActivity.activityType == AllTitlesActivity.ACTIVITY_TYPE_LIBRARY) {
									((Activity) mContext).finish();
									openAllTitlesWithInfiniteScroll();
								}
								if (AllTitlesActivity.activityType == AllTitlesActivity.ACTIVITY_TYPE_ALL_TITLES)
									mSlidingLayout.closePane();
							} else {
								openAllTitlesWithInfiniteScroll();
							}
						}
					break;
					case MENU_LIBRARY_ID:
						// When the force-login check says so, the library is reached only through
						// the login screen.
						if(CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.OPENLIBRARY)) {
							Bundle extras = new Bundle();
							extras.putString("startActivityOnSuccess",LibraryActivity.class.getCanonicalName());
							CustomBookShelfUtils.showLoginScreen(mContext, extras);
						}
						else{
							if(mContext.getClass().getCanonicalName().equalsIgnoreCase(LibraryActivity.class.getCanonicalName())){
								if(LibraryActivity.activityType == LibraryActivity.ACTIVITY_TYPE_ALL_TITLES) {
									((Activity) mContext).finish();
									openLibrary();
								}
								if(LibraryActivity.activityType == LibraryActivity.ACTIVITY_TYPE_LIBRARY)
									mSlidingLayout.closePane();
							}else{
								openLibrary();
							}
						}
					break;
					case MENU_MY_SHELF:
						// Reopening My Shelf from inside itself only closes the pane.
						if(mContext.getClass().getCanonicalName().equalsIgnoreCase(MyShelvesActivity.class.getCanonicalName())) {
							mSlidingLayout.closePane();
						} else{
							mContext.startActivity(new Intent(mContext, MyShelvesActivity.class));
							((Activity) mContext).overridePendingTransition(R.anim.next_activity_in_2, R.anim.current_activity_out_2);
							break;
						}
					break;
					case MENU_LAST_READ:
					// The store activity takes precedence when both activities are set.
					if(storeActivity != null){
						storeActivity.navigateToBook();
					}else if(libraryActivity != null){
						libraryActivity.navigateToBook();
					}
					break;
					case MENU_REDEEM_CODE:
						// Only a user logged in with email reaches RedeemCodeActivity directly;
						// everyone else is sent to login with fromRedeem set.
						if (MBlurbUtils.mbIsUserLoggedIn(mContext)) {
							if (MBlurbUtils.isLoggedInWithEmail(mContext)) {
								mContext.startActivity(new Intent(mContext,RedeemCodeActivity.class));
							} else {
								Bundle extras = new Bundle();
								extras.putString("startActivityOnSuccess", RedeemCodeActivity.class.getCanonicalName());
								extras.putBoolean("fromRedeem", true);
								CustomBookShelfUtils.showLoginScreen(mContext, extras);
							}
						} else {
							Bundle extras = new Bundle();
							extras.putString("startActivityOnSuccess", RedeemCodeActivity.class.getCanonicalName());
							extras.putBoolean("fromRedeem", true);
							CustomBookShelfUtils.showLoginScreen(mContext, extras);
						}
						break;
				}
			}
		}
	};

	private void startExternalBrowser(String url)	{

		Bundle extras = new Bundle();
		extras.putString("browserUrl", "file://" + CustomBookShelfUtils.getBookShelfFileUrl(url));
		PapyrusBaseLibraryActivity.startActivityWithClassName(mContext, "net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser", extras);
	}

	/**
	 * The activityType extra is what LibraryActivity and AllTitlesActivity compare against their
	 * ACTIVITY_TYPE constants when this menu decides whether to finish and reopen.
	 */
	private void openLibrary()
	{
		Intent intentLibrary = new Intent(mContext,LibraryActivity.class);
		intentLibrary.putExtra("activityType", LibraryActivity.ACTIVITY_TYPE_LIBRARY);
		mContext.startActivity(intentLibrary);
	}

	private void openAllTitles()
	{
		Intent intentLibrary = new Intent(mContext,LibraryActivity.class);
		intentLibrary.putExtra("activityType", LibraryActivity.ACTIVITY_TYPE_ALL_TITLES);
		mContext.startActivity(intentLibrary);
	}

	/**
	 * Same pattern as openAllTitlesWithInfiniteScroll, but requests the library type.
	 */
	private void openLibraryWithInfiniteScroll()
	{
		Intent intentTitles = new Intent(mContext,AllTitlesActivity.class);
		intentTitles.putExtra("activityType", AllTitlesActivity.ACTIVITY_TYPE_LIBRARY);
		mContext.startActivity(intentTitles);
	}

	private void openAllTitlesWithInfiniteScroll()
	{
		Intent intentTitles = new Intent(mContext,AllTitlesActivity.class);
		intentTitles.putExtra("activityType", AllTitlesActivity.ACTIVITY_TYPE_ALL_TITLES);
		mContext.startActivity(intentTitles);
	}
}
