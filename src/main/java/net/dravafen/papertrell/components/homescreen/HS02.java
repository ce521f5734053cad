/*
 * Builds a home screen with a title header, a swipeable gallery of menu items and a bottom bar of
 * app-bar items that animates in. onCreate inflates the layout, shows a loading dialog and sizes
 * the header, content and footer bands from the display height. The overridden create hooks then
 * style the header and footer, fill the gallery and build the app bar; createAppBarItemsUI also
 * hides the loading dialog. With more than one item, up to three item images slide into place on
 * an overlay frame and then fade out to reveal the gallery. imageList and overLayList are shared
 * by that intro and the gallery adapter, indexed by menu position, and item taps and app-bar taps
 * both end in openComponent.
 */
package net.dravafen.papertrell.components.homescreen;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.HolderItemViews;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.LayoutHeightRatio;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.homescreen.utils.CustomMblurbButton;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class HS02 extends HSBaseActivity implements MenuItemListener {
	/**
	 * Band proportions for header, content and footer, given against a reference height of
	 * RATIO_CALCULATED_FOR and passed with displayHeight to LayoutHeightRatio.
	 */
	private final int HEADER_HEIGHT_RATIO = 44;
	private final int CONTENT_HEIGHT_RATIO = 310;
	private final int FOOTER_HEIGHT_RATIO = 84;
	private final int RATIO_CALCULATED_FOR = 480;

	private Gallery gvMenuItems;
	private ProgressDialog pdLoader;
	private ImageView imgHeaderBg;
	private LayoutHeightRatio layoutHeightRatio;
	private FrameLayout llBottomBar;
	private HorizontalScrollView svAppBarItem;
	private PTextView txtBookName;
	private ImageView ivAppbarBg;
	private int displayWidth;
	private int displayHeight;
	private AppBarMenuItem appBarMenuItem;
	private ImageView ivBackground;
	private CustomMblurbButton btnMblurb;
	private FrameLayout flAnimationContent;
	/**
	 * Set by animateMainView and cleared by onHomeMainAnimEnd; onConfigurationChanged reads it to
	 * end the intro early.
	 */
	private boolean isAnimating = false;
	private ComponentData componentData;
	private String mainSectionCaptionBackground;
	private String instanceId;
	/**
	 * Item image size and margins, rebuilt by resetLayoutParams and read by the adapter, the intro
	 * image positions and the overlay padding.
	 */
	private android.widget.FrameLayout.LayoutParams mFParamImage;
	private android.widget.LinearLayout.LayoutParams mParamImage;

	private int appBarItemsWidth;
	private ImageView ivheaderShadow;
	private LinearLayout llAppBarItemContainer;
	private HomeComponentProperties homeComponentProperties = null;

	@Override
	public void onCreate(Bundle savedinstanceState) {
		super.onCreate(savedinstanceState);
		// When the activity is recreated from saved state it finishes itself instead of rebuilding
		// the screen.
		if (savedinstanceState != null) {
			Utils.Logd("nook", "nook hs02 oncreate finish");
			finish();
		} else {

			setContentView(R.layout.hs02);
			pdLoader = ProgressDialog.show(this, "",
					getResources().getString(R.string.loader_message_loading), true);
			// Clears the dim flag so the screen behind the loading dialog is not darkened.
			pdLoader.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			// Must run before init, because init builds layoutHeightRatio from displayHeight.
			setCurrentScreenDimensions();
			init();
			btnMblurb.initMblurbBtn(instanceId);
			// The footer stays hidden until createAppBarItemsUI shows and animates it, which
			// happens only when there are app-bar items.
			llBottomBar.setVisibility(View.INVISIBLE);
			initListener();
			// Runs after init because it reads llBottomBar, imgHeaderBg and layoutHeightRatio.
			initLayoutParams();
		}
	}

	private void init() {
		// Component data arrives through a static field; clearing it afterwards keeps the next
		// screen from picking up the same data.
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		PapyrusConst.CURRENT_COMPONENT_DATA = null;
		instanceId = getIntent().getStringExtra("instnaceId");

		layoutHeightRatio = new LayoutHeightRatio(HEADER_HEIGHT_RATIO, CONTENT_HEIGHT_RATIO, FOOTER_HEIGHT_RATIO,
				displayHeight, RATIO_CALCULATED_FOR);
		// The app-wide top and bottom bar heights replace the ones computed from the ratios.
		layoutHeightRatio.setTopBarHeight(PapyrusConst.layoutHeights.getTopBarHeight());
		layoutHeightRatio.setBottomBarHeight(PapyrusConst.layoutHeights.getBottomBarHeight());
		gvMenuItems = (Gallery) findViewById(R.id.gvContentHS02);
		imgHeaderBg = (ImageView) findViewById(R.id.img_header_bg);
		llBottomBar = (FrameLayout) findViewById(R.id.llBottomBar);

		llAppBarItemContainer = (LinearLayout) findViewById(R.id.llBarItemContainer);
		svAppBarItem = (HorizontalScrollView) findViewById(R.id.svBarItemSCroller);
		svAppBarItem.setHorizontalScrollBarEnabled(false);
		txtBookName = (PTextView) findViewById(R.id.txtBookName);
		ivAppbarBg = (ImageView) findViewById(R.id.appbar_bg);
		btnMblurb = (CustomMblurbButton) findViewById(R.id.btnMblurb);
		flAnimationContent = (FrameLayout) findViewById(R.id.flAnimationContent);
		ivBackground = (ImageView) findViewById(R.id.ivBackGround);
		ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
		BitmapUtils.setheadershadowImg(mContext, ivheaderShadow);

		txtBookName.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());

	}

	private void initListener() {
		gvMenuItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				onClickChapter(position);
			}
		});
	}

	private void initLayoutParams() {
		RelativeLayout.LayoutParams bottomParam = (RelativeLayout.LayoutParams) llBottomBar
				.getLayoutParams();
		bottomParam.height = layoutHeightRatio.getBottomBarHeight();
		FrameLayout.LayoutParams mParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				layoutHeightRatio.getTopBarHeight());
		mParam.height = layoutHeightRatio.getTopBarHeight();
		imgHeaderBg.setLayoutParams(mParam);
		llBottomBar.setLayoutParams(bottomParam);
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
		homeComponentProperties = HomeComponentProperties.getInstance();
		txtBookName.setVisibility(homeComponentProperties.getHeadertextVisibility());
		setHeaderText();
		setHeaderBackgroundImage(imgHeaderBg);
		setBackGroundImage(ivBackground);
		setFooterBackgroundImage(ivAppbarBg);
		setMblurbBtnBG();

	}

	@Override
	protected void createMainItemsUI() {
		gvMenuItems.setPadding(0, getGVPaddingTop(), 0, 0);
		Log.v("menuList.size() " + menuList.size(), "log1");
		// The intro runs only for two or more items; with a single item the gallery is shown
		// straight away.
		if (menuList.size() > 1)
			animateMainView();
		// The adapter is set after the intro has filled imageList, so positions already loaded
		// there are reused instead of loaded again.
		gvMenuItems.setAdapter(new ImageAdapter(thisContext, R.layout.hs02_menu_item, menuList));
	}

	@Override
	protected void createAppBarItemsUI() {
		pdLoader.hide();
		appBarMenuItem = new AppBarMenuItem(this, llAppBarItemContainer, appBarList, this,
				layoutHeightRatio.getBottomBarHeight() - 4, homeComponentProperties.getAppBarCaptionVisiblity() == 0);
		appBarItemsWidth = appBarMenuItem.getItemViewWidth();
		setAppbarGravity();
		if (appBarList.size() > 0) {
			final AnimationSet set = new AnimationSet(true);
			set.addAnimation(GetAnimation.getAlphaAnimation(0.0f, 1.0f, 400));
			set.setAnimationListener(new FooterSlideUpListener(svAppBarItem));
			// The footer fades in over 400 ms while this translation slides it into place over 900
			// ms.
			set.addAnimation(GetAnimation.getTranslateAnim(0.0f, 0.0f, 1.5f, 0, 900, 1));

			// Posting queues the work on the view's message queue, so visibility and animation are
			// applied after the current layout pass.
			llBottomBar.post(new Runnable() {
				public void run() {
					llBottomBar.setVisibility(View.VISIBLE);
					llBottomBar.setAnimation(set);
					llBottomBar.startAnimation(set);
					Utils.startStandaloneComponent(mContext);
				}
			});
		}
	}

	private void animateMainView() {
		// At most three images animate: five items give 3, two items give 2.
		final int totalImageToAnimate = Math.min(menuList.size(), 3);
		final ArrayList<ImageView> arrAnimateIVs = new ArrayList<ImageView>();
		isAnimating = true;
		final Bundle imageExtra = new Bundle();
		// The intro loads bitmaps at up to 1000 px wide on tablets and 700 px otherwise.
		imageExtra.putInt("maxWidth", PapyrusConst.IS_TABLET ? 1000 : 700);
		// Recomputes mFParamImage for the current orientation before its size and margins are
		// copied.
		resetLayoutParams(getCurrentOrientation());
		FrameLayout.LayoutParams animateIVParam = new FrameLayout.LayoutParams(mFParamImage.width, mFParamImage.height);
		animateIVParam.leftMargin = mFParamImage.leftMargin;
		animateIVParam.rightMargin = mFParamImage.rightMargin;
		// The gallery stays hidden during the intro; onHomeMainAnimEnd makes it visible again.
		gvMenuItems.setVisibility(View.INVISIBLE);
		for (int i = 0; i < totalImageToAnimate; i++) {

			// The lists start empty here, so index i lines up with menu position i for the adapter
			// later.
			imageList.add(BitmapUtils.getBitmapFromApplicatioinFolder(thisContext, menuList.get(i).bgImage,
					imageExtra));
			overLayList.add(BitmapUtils.getBitmapFromApplicatioinFolder(thisContext, menuList.get(i).overLay,
					imageExtra));
			final ImageView iv = new ImageView(thisContext);
			final int count = i;

			arrAnimateIVs.add(iv);

			Bitmap img = imageList.get(i);
			if (img != null && !img.isRecycled())
				iv.setImageBitmap(img);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setLayoutParams(animateIVParam);
			flAnimationContent.addView(iv);
			// The start delay is i * 250 ms, so image 1 waits 250 ms and image 2, which carries the
			// listener, starts last and waits 500 ms.
			if (i > -1)
				iv.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Image k moves right by k times the image width plus both margins once;
						// with width 600 and margins of 5, image 1 ends at 610 and image 2 at
						// 1210.
						TranslateAnimation anim = GetAnimation.getTranslateAnim(0.0f,
								count == 0 ? 0 : (count * mFParamImage.width + mFParamImage.leftMargin
										+ mFParamImage.rightMargin), 0.0f, 0.0f, 1000, TranslateAnimation.ABSOLUTE);
						anim.setFillAfter(true);
						iv.setAnimation(anim);
						iv.startAnimation(anim);

						// Only the last image's animation gets mainItemAnimListener, which starts
						// the fade from intro to gallery.
						if (count == totalImageToAnimate - 1) {

							anim.setAnimationListener(mainItemAnimListener);
						}
					}
				}, count == 0 ? 0 : i * 250);

		}

		// On screens wider than 650 px the overlay shifts left by half the combined margins, for
		// example -5 for margins of 5 and 5.
		int i = (PapyrusConst.SCREEN_WIDTH > 650 ? (-(mFParamImage.leftMargin + mFParamImage.rightMargin) / 2) : 0);
		// Left padding centres the first image: a display 800 wide and an image 680 wide give 60,
		// plus the shift above.
		flAnimationContent.setPadding((displayWidth - mFParamImage.width) / 2 + i, gvMenuItems.getPaddingTop()
				+ mFParamImage.topMargin, 0, 0);
	}

	private int getGVPaddingTop() {
		// Centres the content band in the space left between the bars: height 800, bars 50 and 80
		// and content 500 give (800 - 130 - 500) / 2 = 85.
		int gvPaddingTop = (displayHeight - (layoutHeightRatio.getBottomBarHeight() + layoutHeightRatio
				.getTopBarHeight()) - layoutHeightRatio.getContentHeight()) / 2;
		return gvPaddingTop;
	}

	private void setAppbarGravity() {
		android.widget.FrameLayout.LayoutParams svParams = (android.widget.FrameLayout.LayoutParams) llAppBarItemContainer
				.getLayoutParams();
		// A container wider than the screen is left-aligned so scrolling starts at the first item;
		// a narrower one is centred.
		if (appBarItemsWidth > displayWidth) {
			svParams.gravity = Gravity.LEFT;
		} else {
			svParams.gravity = Gravity.CENTER_HORIZONTAL;
		}
		llAppBarItemContainer.setLayoutParams(svParams);
	}

	public class ImageAdapter extends ArrayAdapter<MenuList> {
		private Context MyContext;
		private int resourceid;
		private int captionBG = 0;
		private Bundle imageExtra = new Bundle();
		private LayoutInflater inflater;

		public ImageAdapter(Context context, int viewResourceId, List<MenuList> objects) {
			super(context, viewResourceId, objects);
			// Gallery bitmaps load at up to 900 px wide on tablets and 600 px otherwise; positions
			// already loaded by the intro keep their larger intro bitmaps.
			imageExtra.putInt("maxWidth", PapyrusConst.IS_TABLET ? 900 : 600);
			this.inflater = (LayoutInflater) thisContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resourceid = viewResourceId;
			// Computes mFParamImage before any item view is bound.
			resetLayoutParams(getCurrentOrientation());
			captionBG = TextUtils.parseStringToColor(mainSectionCaptionBackground, "#00ffffff");
			Utils.Logd("Screen width " + PapyrusConst.SCREEN_WIDTH, "logw");
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Reads from the activity's menuList, the same list handed to this adapter in
			// createMainItemsUI.
			MenuList item = menuList.get(position);
			HolderItemViews viewHolder;
			// Caption styling is chosen only when a view is first inflated, from the item at that
			// position; a recycled view keeps it.
			if (convertView == null) {
				convertView = inflater.inflate(resourceid, null);
				ImageView imgBg = (ImageView) convertView.findViewById(R.id.ivCotnentItem);
				ImageView imgOverLay = (ImageView) convertView.findViewById(R.id.ivOverLayItem);
				PTextView tvCaption = (PTextView) convertView.findViewById(R.id.tvCaption);
				tvCaption.setTextSize(20.0f);
				if (homeComponentProperties.getMainCaptionVisiblity() == View.VISIBLE && !item.caption.trim().equals("")) {
					tvCaption.setTextColor(TextUtils.parseStringToColor(homeComponentProperties.getButtonTextColor(),
							"#ff0000"));
					tvCaption.setBackgroundColor(TextUtils.parseStringToColor(
							homeComponentProperties.getMainSectionCaptionbackground(), ""));
					tvCaption.setVisibility(View.VISIBLE);
				} else {
					tvCaption.setVisibility(View.GONE);
				}

				tvCaption.setPadding(0, 0, 0, 0);
				// The holder gets the overlay image view only when the item has an overlay image
				// name.
				if (item.overLay == null || item.overLay.equals(""))
					viewHolder = new HolderItemViews(imgBg, tvCaption);
				else
					viewHolder = new HolderItemViews(imgBg, imgOverLay, tvCaption);
				convertView.setTag(viewHolder);
			} else {

				viewHolder = (HolderItemViews) convertView.getTag();
			}

			// A position not yet cached appends its bitmaps, growing the lists by one entry per
			// call.
			if (position >= imageList.size()) {
				imageList.add(BitmapUtils
						.getBitmapFromApplicatioinFolder(thisContext, item.bgImage, imageExtra));
				overLayList.add(BitmapUtils.getBitmapFromApplicatioinFolder(thisContext, item.overLay,
						imageExtra));
			}

			// A slot holding null, such as an earlier failed load, is loaded again.
			if (imageList.get(position) == null) {
				imageList.set(position, BitmapUtils
						.getBitmapFromApplicatioinFolder(thisContext, item.bgImage, imageExtra));
				overLayList.set(position, BitmapUtils.getBitmapFromApplicatioinFolder(thisContext, item.overLay,
						imageExtra));
			}

			Bitmap img = imageList.get(position);

			// The overlay bitmap is applied only when the background bitmap exists and is not
			// recycled.
			if (img != null && !img.isRecycled()) {
				viewHolder.getIvOne().setImageBitmap(img);
				if (item.overLay != null && !item.overLay.equals("")) {

					Bitmap imgOverLay = overLayList.get(position);
					viewHolder.getIvTwo().setImageBitmap(imgOverLay);
				}
			}
			// The current image size is applied on every bind, so after notifyDataSetChanged
			// recycled views pick up sizes recomputed on rotation.
			viewHolder.getIvOne().setLayoutParams(mFParamImage);
			TextUtils.setTVValue(viewHolder.gettvCaption(), item.caption, mFParamImage.width);
			return convertView;
		}
	}

	private ArrayList<Bitmap> imageList = new ArrayList<Bitmap>();
	private ArrayList<Bitmap> overLayList = new ArrayList<Bitmap>();

	private void onClickChapter(int _position) {
		// Opens the component described by the tapped item's caption, action, parameters, internal
		// link and XML file.
		openComponent(mContext, menuList.get(_position).caption, menuList.get(_position).action, menuList
				.get(_position).actionParams, menuList.get(_position).internalLink, menuList.get(_position)
				.xmlFile);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.Logd("nook", "nook hs02 ondestroy");
		Utils.onHSDestroy();
		// Recycles bitmaps and detaches drawables from the root frame before the fields are
		// cleared.
		BitmapUtils.recycleBitmapOnDestroy(thisContext);
		FrameLayout flHS02parent = (FrameLayout) findViewById(R.id.flHS02parent);
		BitmapUtils.unbindDrawables(flHS02parent);

		if (pdLoader != null)
			pdLoader.dismiss();
		pdLoader = null;
		thisContext = null;
		ivBackground = null;
		txtBookName = null;
		ivAppbarBg = null;
		gvMenuItems = null;
		imgHeaderBg = null;
		layoutHeightRatio = null;
		llBottomBar = null;
		llAppBarItemContainer = null;
		svAppBarItem = null;
		mParamImage = null;
		mFParamImage = null;
		System.gc();
		Runtime.getRuntime().gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Utils.GarbageCollect();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only when rotation is allowed are dimensions and sizes recomputed; otherwise the startup
		// values stay.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			Utils.Logd("config changed : " + newConfig.orientation, "loghs02");
			setCurrentScreenDimensions();

			resetLayoutParams(newConfig.orientation);
			resetOnConfigChanged();
			setAppbarGravity();
		}
		// A configuration change during the intro ends it at once and shows the gallery.
		if (isAnimating) {
			onHomeMainAnimEnd();
		}
	}

	private Animation.AnimationListener mainItemAnimListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The overlay fades out over 500 ms while the gallery fades in; both are attached with
			// setAnimation and so start on the next draw.
			AlphaAnimation anim2 = GetAnimation.getAlphaAnimation(1.0f, 0.0f, 500);
			anim2.setFillAfter(true);
			flAnimationContent.setAnimation(anim2);
			AlphaAnimation gridViewAlphaAnim = GetAnimation.getAlphaAnimation(0.0f, 1.0f, 500);
			gridViewAlphaAnim.setFillAfter(true);
			gvMenuItems.setAnimation(gridViewAlphaAnim);
			anim2.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					onHomeMainAnimEnd();
				}
			});

		}
	};

	private void onHomeMainAnimEnd() {
		// Detaches the intro images from the overlay frame before the gallery is shown.
		BitmapUtils.unbindDrawables(flAnimationContent);

		isAnimating = false;
		gvMenuItems.setVisibility(View.VISIBLE);
		System.gc();

	}

	private void setCurrentScreenDimensions() {
		// With rotation allowed the live display metrics are read; otherwise the static screen
		// size is used.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			displayWidth = dm.widthPixels;
			displayHeight = dm.heightPixels;
		} else {
			displayWidth = PapyrusConst.SCREEN_WIDTH;
			displayHeight = PapyrusConst.SCREEN_HEIGHT;
		}
	}

	private int getCurrentOrientation() {
		return getResources().getConfiguration().orientation;

	}

	private void resetLayoutParams(int newConfig) {
		if (layoutHeightRatio != null) {
			layoutHeightRatio.resetRatio(HEADER_HEIGHT_RATIO, CONTENT_HEIGHT_RATIO, FOOTER_HEIGHT_RATIO, displayHeight,
					RATIO_CALCULATED_FOR);
			layoutHeightRatio.setBottomBarHeight(PapyrusConst.layoutHeights.getBottomBarHeight());
			layoutHeightRatio.setTopBarHeight(PapyrusConst.layoutHeights.getTopBarHeight());
			float heightPercent = 1;
			int imageViewWidth;
			// Landscape images take 40% of the display width and 85% of the content height;
			// portrait images take 85% of the width and the full content height.
			if (newConfig == Configuration.ORIENTATION_LANDSCAPE) {
				heightPercent = .85F;
				imageViewWidth = (int) ((displayWidth) * .40F);
			} else {
				imageViewWidth = (int) ((displayWidth) * .85F);
			}
			int imageViewHeight;
			// Reduces to contentHeight * heightPercent: content 500 in landscape gives 425.
			imageViewHeight = (int) ((layoutHeightRatio.getContentHeight())
					- (layoutHeightRatio.getContentHeight() - (layoutHeightRatio.getContentHeight() * heightPercent)));
			mParamImage = new LinearLayout.LayoutParams(imageViewWidth, imageViewHeight);
			mFParamImage = new FrameLayout.LayoutParams(imageViewWidth, imageViewHeight);
			mFParamImage.leftMargin = 5;
			mFParamImage.rightMargin = 5;
			mFParamImage.topMargin = 5;

		}
	}

	private void setHeaderText() {
		if (txtBookName.getVisibility() == View.VISIBLE && homeComponentProperties != null
				&& homeComponentProperties.getHeadertextVisibility() == View.VISIBLE) {
			// The title may use the display width minus 200 px.
			TextUtils.setTVValue(txtBookName, homeComponentProperties.getHeaderTitle(), displayWidth - 200);
		}
	}

	private void setMblurbBtnBG() {
		// A header text colour brighter than 130 selects the normal logo background, otherwise the
		// hover variant.
		if (ColorUtils.getBrightness(homeComponentProperties.getHeaderTextColor()) > 130) {
			btnMblurb.setBackgroundDrawable(getResources().getDrawable(R.drawable.papertrell_logo_normal));
		} else {
			btnMblurb.setBackgroundDrawable(getResources().getDrawable(R.drawable.papertrell_logo_hover));
		}
	}

	private void resetOnConfigChanged() {
		// Only when the gallery has an adapter; rebinding applies the recomputed mFParamImage and
		// the padding follows the new height.
		if (gvMenuItems.getAdapter() != null) {
			((BaseAdapter) gvMenuItems.getAdapter()).notifyDataSetChanged();
			gvMenuItems.setPadding(0, getGVPaddingTop(), 0, 0);
		}
		setHeaderText();
	}

	/** AppBar Menu Items callback * */

	@Override
	public void onItemClicked(String action, String caption, String actionparams, String internalLink, String xmlFile) {
		openComponent(mContext, caption, action, actionparams, internalLink, xmlFile);

	}
}
