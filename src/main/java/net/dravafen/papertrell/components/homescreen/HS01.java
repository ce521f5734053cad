/*
 * A home screen activity with a header image and title, a paged grid of main menu items above a
 * page indicator, and a bottom app bar that fades and slides into view. onCreate measures the
 * display, binds the views, sizes the header, app bar and pager, and shows a loading dialog. The
 * overridden hooks then build the UI: createComponentUI loads the header properties,
 * createMainItemsUI fills the pager, and createAppBarItemsUI builds the bar and dismisses the
 * dialog, so it must run after onCreate. The heights flow from the shared top and bottom bar sizes
 * to the content area, the indicator and the gallery height handed to the pager adapter. Clicks
 * from the grid and from the app bar both go to openComponent, and a rotation recomputes the same
 * sizes when rotation is allowed.
 */
package net.dravafen.papertrell.components.homescreen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.LayoutHeightRatio;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.homescreen.info.HS01_Info;
import net.dravafen.papertrell.components.homescreen.utils.CustomMblurbButton;
import net.dravafen.papertrell.components.homescreen.utils.MenuPagerAdapter;
import net.dravafen.papertrell.customviews.CirclePageIndicator;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.MathUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class HS01 extends HSBaseActivity implements MenuItemListener, MenuPagerAdapter.GridItemClickListener {
	private FrameLayout appbar_container;
	private LinearLayout llBarItemContainer, llParent;
	private FrameLayout.LayoutParams headerParam;
	private LinearLayout.LayoutParams indParam;
	private RelativeLayout.LayoutParams appBarParam;
	private ImageView imgHeader, ivBackground, ivAppBarBG, ivheaderShadow;
	private HorizontalScrollView svBarItemSCroller;
	private int appBarItemsWidth;
	private CirclePageIndicator indicator;
	private ViewPager mViewPager;
	private MenuPagerAdapter imagesPagerAdapter;
	private ProgressDialog pdLoader;
	private int viewPagerPaddingTop;
	private int displayHeight, displayWidth;
	private int headerHeight, galleryHeight;
	private PTextView txtBookName;
	private CustomMblurbButton btnMblurb;
	private ImageButton btnInfo;
	private LayoutHeightRatio lHeightRatio;
	private final int HEADER_HEIGHT_RATIO = 44;
	private final int CONTENT_HEIGHT_RATIO = 320;
	private final int FOOTER_HEIGHT_RATIO = 80;
	private final int RATIO_CALCULATED_FOR = 480;
	private HomeComponentProperties homeComponentProperties = null;
	private ComponentData componentData;
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// When recreated with saved state, the activity closes itself instead of rebuilding its
		// UI.
		if (savedInstance != null) {
			finish();
		} else {
			setContentView(R.layout.homescreen01);
			// Must run before init, because init builds the height ratio from displayHeight.
			setCurrentScreenDimensions();
			init();
			btnMblurb.initMblurbBtn(instanceId);
			// Kept invisible until showAppBar reveals it with its animation.
			appbar_container.setVisibility(View.INVISIBLE);
			// Needs the views bound by init; it also sets galleryHeight, which createMainItemsUI
			// passes to the adapter.
			setLayoutDimensions();
			pdLoader = ProgressDialog.show(this, "", getResources().getString(R.string.loader_message_loading), true);
			// Clearing FLAG_DIM_BEHIND stops the dialog from darkening the screen behind it.
			pdLoader.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			pdLoader.show();
		}
	}

	private void init() {
		componentData=PapyrusConst.CURRENT_COMPONENT_DATA;
		// Ratios of 44, 320 and 80 against a reference height of 480 are scaled to displayHeight;
		// the bar heights are then overridden with the shared layout heights.
		lHeightRatio = new LayoutHeightRatio(44, 320, 80, displayHeight, 480);
		lHeightRatio.setTopBarHeight(PapyrusConst.layoutHeights.getTopBarHeight());
		lHeightRatio.setBottomBarHeight(PapyrusConst.layoutHeights.getBottomBarHeight());
		txtBookName = (PTextView) findViewById(R.id.txtBookName);
		btnMblurb = (CustomMblurbButton) findViewById(R.id.btnMblurb);
		btnInfo = (ImageButton) findViewById(R.id.btnInfo);
		btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes on the xpath extra this activity was started with.
				startActivity(new Intent(mContext, HS01_Info.class).putExtra("xpath", getIntent().getStringExtra("xpath")));
			}
		});
		ivAppBarBG = (ImageView) findViewById(R.id.appbar_bg);
		imgHeader = (ImageView) findViewById(R.id.img_header_bg);
		ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
		appbar_container = (FrameLayout) findViewById(R.id.appbar_container);

		llBarItemContainer = (LinearLayout) findViewById(R.id.llBarItemContainer);
		svBarItemSCroller = (HorizontalScrollView) findViewById(R.id.svBarItemSCroller);
		svBarItemSCroller.setHorizontalFadingEdgeEnabled(false);
		svBarItemSCroller.setHorizontalScrollBarEnabled(false);
		llParent = (LinearLayout) findViewById(R.id.llParent);
		ivBackground = (ImageView) findViewById(R.id.ivBackground);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.showIndexNo(true);
		BitmapUtils.setheadershadowImg(mContext,ivheaderShadow);

	}

	private void setLayoutDimensions() {
		headerHeight = PapyrusConst.layoutHeights.getTopBarHeight();
		headerParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, headerHeight);
		imgHeader.setLayoutParams(headerParam);

		appBarParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The app bar height is the bottom bar height that init copied into lHeightRatio.
		appBarParam.height = lHeightRatio.getBottomBarHeight();
		appbar_container.setLayoutParams(appBarParam);

		indParam = (LinearLayout.LayoutParams) indicator.getLayoutParams();
		// The indicator sits above the bottom bar. Its height is twice the radius constant plus
		// its vertical padding, e.g. radius 5 with 4 px top and bottom gives 18.
		indParam.bottomMargin = PapyrusConst.layoutHeights.getBottomBarHeight();
		indParam.height = CirclePageIndicator.CIRCLE_PAGER_INDICATOR_RADIUS * 2 + indicator.getPaddingTop()
				+ indicator.getPaddingBottom();
		indicator.setLayoutParams(indParam);
		// Must come after headerParam, appBarParam and indParam are set, because it reads all
		// three heights.
		setGalleryParam();

	}

	private void showAppBar() {
		// With no app bar items nothing animates, and the bar stays invisible.
		if (appBarList.size() > 0) {
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(GetAnimation.getAlphaAnimation(0, 1, 900));
			set.setAnimationListener(new FooterSlideUpListener(svBarItemSCroller));
			set.addAnimation(GetAnimation.getTranslateAnim(0, 0, 1.5f, 0, 900, Animation.RELATIVE_TO_SELF));

			// After 1100 ms the bar is made visible, the animation set is started, and
			// Utils.startStandaloneComponent is called.
			appbar_container.postDelayed(new Runnable() {
				@Override
				public void run() {
					appbar_container.setVisibility(View.VISIBLE);
					appbar_container.setAnimation(set);
					appbar_container.startAnimation(set);
					Utils.startStandaloneComponent(mContext);
				}
			}, 1100);

		}
	}

	@Override
	protected boolean doParseMainItems() {
		return true;
	}

	@Override
	protected boolean doParseAppBarItems() {
		return true;
	}

	@Override
	protected void createComponentUI() {
		// Must run before the other hooks, because createMainItemsUI and createAppBarItemsUI read
		// homeComponentProperties without a null check.
		homeComponentProperties=HomeComponentProperties.getInstance();
		// The visibility is set first because setHeaderText checks it.
		txtBookName.setVisibility(homeComponentProperties.getHeadertextVisibility());
		setHeaderText();
		setHeaderBackgroundImage(imgHeader);
		setBackGroundImage(ivBackground);
		setFooterBackgroundImage(ivAppBarBG);
		setMblurbBtnBG();
		setInfoVisiblity(btnInfo);
	}

	@Override
	protected void createMainItemsUI() {
		imagesPagerAdapter = new MenuPagerAdapter(thisContext, menuList, this, displayHeight, false, 0,homeComponentProperties.getMainCaptionVisiblity(),galleryHeight);
		mViewPager.setAdapter(imagesPagerAdapter);
		indicator.setViewPager(mViewPager);
		// The indicator shows only for more than 9 items, or more than 6 on screens 480 px tall or
		// less; for example, 8 items show it on a 480 px screen and hide it on an 800 px one.
		boolean moreThanOnePage = false;
		if ((menuList.size() > 6) && (PapyrusConst.SCREEN_HEIGHT <= 480)) {
			moreThanOnePage = true;
		}
		
		if (menuList.size() > 9) {
			moreThanOnePage = true;
		}

		if(!moreThanOnePage){
			indicator.setVisibility(View.GONE);
		}
		
		// Applies the top padding computed in setCurrentScreenDimensions.
		mViewPager.setPadding(0, viewPagerPaddingTop, 0, 0);

	}

	@Override
	protected void createAppBarItemsUI() {
		// The items add themselves into llBarItemContainer; captions show only when the properties
		// report View.VISIBLE.
		AppBarMenuItem appBarMenuItem = new AppBarMenuItem(this, llBarItemContainer, appBarList, this,
				lHeightRatio.getBottomBarHeight(), homeComponentProperties.getAppBarCaptionVisiblity() == View.VISIBLE);
		appBarItemsWidth = appBarMenuItem.getItemViewWidth();
		setAppbarGravity();
		showAppBar();
		// Closes the loading dialog opened in onCreate, once both the grid and the bar are built.
		pdLoader.dismiss();
	}

	private void setAppbarGravity() {
		FrameLayout.LayoutParams svParams = (FrameLayout.LayoutParams) llBarItemContainer.getLayoutParams();
		// A row wider than the display is pinned to the left so it starts at its first item inside
		// the scroller; a narrower row is centred.
		if (appBarItemsWidth > displayWidth) {
			svParams.gravity = Gravity.LEFT;
		} else {
			svParams.gravity = Gravity.CENTER_HORIZONTAL;
		}
		llBarItemContainer.setLayoutParams(svParams);
	}

	@Override
	public void onItemClicked(String action, String caption, String actionparams,String internalLink,String xmlFile) {
		openComponent(mContext, caption, action, actionparams,internalLink,xmlFile);
	}

	private void setGalleryParam() {
		DisplayUtils.setCurrentScreenDimension(this);

		// For example, a 1280 px display with a 100 px header and a 140 px app bar leaves 1040 px.
		// A 30 px indicator makes the pager 1010 px, and 24 px of top padding leaves a
		// galleryHeight of 986.
		int contentHeight = DisplayUtils.CURRENT_DISPLAY_HEIGHT - (headerParam.height + appBarParam.height);
		findViewById(R.id.llbg).getLayoutParams().height = contentHeight;

		galleryHeight = contentHeight - indParam.height;

		mViewPager.getLayoutParams().height = galleryHeight;
		// The pager keeps the full height; only the value given to the adapter leaves out the top
		// padding.
		galleryHeight = galleryHeight - viewPagerPaddingTop;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs only when rotation is allowed; otherwise the fixed sizes read at start stay in use.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			setCurrentScreenDimensions();
			setGalleryParam();
			resetOnConfigChanged();
			mViewPager.setPadding(0, viewPagerPaddingTop, 0, 0);
			setAppbarGravity();
			if (imagesPagerAdapter != null) {
				// Landscape is passed to the adapter as a display width greater than its height.
				imagesPagerAdapter.onConfigurationChanged(displayHeight, displayWidth > displayHeight ? true : false, galleryHeight);
			}
		}
	}

	private void setHeaderText() {
		if (txtBookName.getVisibility() == View.VISIBLE && homeComponentProperties!=null && (homeComponentProperties.getHeadertextVisibility() == View.VISIBLE) ) {
			// The title is fitted to the display width less 200 px, and only when it is visible
			// and the properties mark it visible.
			TextUtils.setTVValue(txtBookName, homeComponentProperties.getHeaderTitle(), displayWidth - 200);
			txtBookName.setTextColor(homeComponentProperties.getHeaderTextColor());
		}
	}
	
	private void setMblurbBtnBG() {
		
		
		// A header text colour brighter than 130 selects the normal logo; otherwise the hover logo
		// is used.
		if (ColorUtils.getBrightness(homeComponentProperties.getHeaderTextColor())>130) {
			btnMblurb.setBackgroundDrawable(getResources().getDrawable(R.drawable.papertrell_logo_normal));
		} else {
			btnMblurb.setBackgroundDrawable(getResources().getDrawable(R.drawable.papertrell_logo_hover));
		}
		
	}

	private void resetOnConfigChanged() {
		if (lHeightRatio != null) {
			// Rebuilds the ratios for the new displayHeight, then restores the shared bar heights
			// and refits the title to the new width.
			lHeightRatio.resetRatio(44, 320, 80, displayHeight, 480);
			lHeightRatio.setBottomBarHeight(PapyrusConst.layoutHeights.getBottomBarHeight());
			lHeightRatio.setTopBarHeight(PapyrusConst.layoutHeights.getTopBarHeight());
			setHeaderText();
		}
	}

	private void setCurrentScreenDimensions() {
		// With rotation allowed, the live window metrics are read so the size follows the
		// orientation; otherwise the fixed screen size from PapyrusConst is used.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			displayWidth = dm.widthPixels;
			displayHeight = dm.heightPixels;
		} else {
			displayWidth = PapyrusConst.SCREEN_WIDTH;
			displayHeight = PapyrusConst.SCREEN_HEIGHT;
		}

		Log.v("HS01", "displayHeight : " + displayHeight);
		// getRatioOf derives the pager's top padding from displayHeight less 400, so the padding
		// must be recomputed whenever displayHeight changes.
		viewPagerPaddingTop = MathUtils.getRatioOf(displayHeight - 400, 80, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After the base teardown, it releases bitmaps for this context, unbinds the drawables
		// under llParent, and then requests garbage collection.
		Utils.onHSDestroy();
		BitmapUtils.recycleBitmapOnDestroy(thisContext);
		BitmapUtils.unbindDrawables(llParent);
		System.gc();
	}

	@Override
	public void onGridItemClicked(String action, String caption, String actionparams, String internalLink,String xmlFile) {
		// Grid clicks take the same path as app bar clicks.
		openComponent(mContext, caption, action, actionparams,internalLink,xmlFile);

	}

}
