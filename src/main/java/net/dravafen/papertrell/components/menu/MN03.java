/*
 * An Android menu screen that shows menu entries as icon-and-caption items in a horizontal
 * Gallery. onCreate measures the screen and binds views, and the overridden setComponentUI and
 * setAdapter hooks draw the header and background, then fill the gallery from menuList. When there
 * is more than one entry, up to three temporary item views first slide in inside
 * flAnimationContent, then fade out while the gallery fades in. imageList is a bitmap cache
 * indexed by menu position and shared by that intro animation and MenuAdapter, and mParamImage
 * sizes the item images for both. A tapped entry is tracked and then opens either structured
 * content in FF01 or a component through startComponent.
 */
package net.dravafen.papertrell.components.menu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.HolderItemViews;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.LayoutHeightRatio;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.StructureContentData;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class MN03 extends MNBaseActivity {

	private LayoutHeightRatio layoutHeightRatio;
	private int displayHeight;
	private int displayWidth;
	/**
	 * Header, content and footer shares handed to LayoutHeightRatio, with RATIO_CALCULATED_FOR as
	 * the reference height they were measured against.
	 */
	private final int HEADER_HEIGHT_RATIO = 44;
	private final int CONTENT_HEIGHT_RATIO = 310;
	private final int FOOTER_HEIGHT_RATIO = 84;
	private final int RATIO_CALCULATED_FOR = 480;
	private ImageView ivBackGround;
	private ImageView img_header_bg;
	private PTextView txtTitle;
	private Gallery gvContent;
	private LinearLayout.LayoutParams mParamImage;
	/**
	 * Reused across clicks, so each generated-item click overwrites the same key before launching.
	 */
	private Bundle bundleStructured = new Bundle();
	private FrameLayout flAnimationContent;
	private int captionTextColor;
	private ImageView ivheaderShadow;
	private LinearLayout.LayoutParams imageParams;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mn03);
		mContext = this;
		// A recreated instance closes itself instead of rebuilding the screen from saved state.
		if (savedInstanceState != null) {
			finish();
		} else {
			// Must run before init, because init builds layoutHeightRatio from displayHeight.
			setCurrentScreenDimensions();
			init();
			initListener();
			setLayoutParams();
		}
	}

	private void init() {
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		instanceId = getIntent().getStringExtra("instnaceId");

		// The footer share given here is later replaced by 1 in resetLayoutParams.
		layoutHeightRatio = new LayoutHeightRatio(HEADER_HEIGHT_RATIO, CONTENT_HEIGHT_RATIO, FOOTER_HEIGHT_RATIO,
				displayHeight, RATIO_CALCULATED_FOR);

		ivBackGround = (ImageView) findViewById(R.id.ivBackGround);
		img_header_bg = (ImageView) findViewById(R.id.img_header_bg);
		ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
		txtTitle = (PTextView) findViewById(R.id.txtTitle);
		BitmapUtils.setheadershadowImg(mContext, ivheaderShadow);
		gvContent = (Gallery) findViewById(R.id.gvContent);
		flAnimationContent = (FrameLayout) findViewById(R.id.flAnimationContent);
	}

	private void initListener() {
		gvContent.setOnItemClickListener(onMenuItemClicked);
	}

	/**
	 * The event map holds a single entry, keyed by this component's instance id, with the tapped
	 * caption as its value.
	 */
	private void trackEvent(String mCaption) {
		Map<String, String> propertyValues = new HashMap<String, String>();
		propertyValues.put(instanceId, mCaption);
		TrackEvent(propertyValues);
	}

	private void setCurrentScreenDimensions() {
		DisplayUtils.setCurrentScreenDimension(mContext);
		displayHeight = DisplayUtils.CURRENT_DISPLAY_HEIGHT;
		displayWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH;
	}

	private void setLayoutParams() {
		img_header_bg.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
	}

	private void renderHeader() {
		Bundle mExtra = new Bundle();
		mExtra.putBoolean("disableSampleSize", true);
		BitmapUtils.setHeaderImage(mContext, headerBackground, img_header_bg, mExtra);

		if (showHeaderText) {
			// The title width is limited to the display width minus 150 px, and the colour call
			// gets #ffffff as its fallback.
			TextUtils.setTVValue(txtTitle, headerText, DisplayUtils.CURRENT_DISPLAY_WIDTH - 150);
			txtTitle.setTextColor(TextUtils.parseStringToColor(headerTextColor, "#ffffff"));
		} else {
			txtTitle.setVisibility(View.INVISIBLE);
		}
	}

	private void renderBackground() {
		txtTitle.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());
		Bundle budnle = new Bundle();
		budnle.putInt("maxWidth", PapyrusConst.IS_TABLET ? 1100 : 900);
		// A null or empty per-component background falls back to the shared home component
		// background.
		if (bgImagePath == null || bgImagePath.equals(""))
			bgImagePath = HomeComponentProperties.getInstance().getBgImagePath();
		BitmapUtils.setBackgroundImage(mContext, bgImagePath, ivBackGround, budnle);
		try {
			captionTextColor = Color.parseColor(textcolor);
		} catch (Exception e) {
			captionTextColor = Color.WHITE;
		}
	}

	private void setAnimation() {
		// With zero or one entry no intro runs and the gallery keeps its current visibility.
		if (menuList.size() > 1) {
			animateMainView();
		}
	}

	private void animateMainView() {
		// At most three items are animated; for example, five menu entries animate positions 0 to
		// 2.
		int totalImageToAnimate = Math.min(menuList.size(), 3);
		ArrayList<ImageView> arrAnimateIVs = new ArrayList<ImageView>();
		isAnimating = true;
		Bundle imageExtra = new Bundle();
		imageExtra.putInt("maxWidth", PapyrusConst.IS_TABLET ? 1000 : 700);

		// Recomputes mParamImage so the temporary views match the gallery item size for the
		// current orientation.
		resetLayoutParams(getCurrentOrientation());
		LinearLayout.LayoutParams animateIVParam = new LinearLayout.LayoutParams(mParamImage.width, mParamImage.height);
		animateIVParam.leftMargin = mParamImage.leftMargin;
		animateIVParam.rightMargin = mParamImage.rightMargin;
		// The gallery stays hidden until onHomeMainAnimEnd shows it.
		gvContent.setVisibility(View.INVISIBLE);
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);

		// inflate temporary item views that slide in before the gallery is shown
		for (int i = 0; i < totalImageToAnimate; i++) {
			// Appending here fills imageList for positions 0 to totalImageToAnimate-1, so
			// MenuAdapter reuses these bitmaps instead of loading them again.
			imageList.add(BitmapUtils.getBitmapFromApplicatioinFolder(mContext, menuList.get(i).iconImage, imageExtra));

			View mView = inflater.inflate(R.layout.mn03adapteritem, null);
			final ImageView iv = (ImageView) mView.findViewById(R.id.ivCotnentItem);
			final int count = i;
			arrAnimateIVs.add(iv);
			Bitmap img = imageList.get(i);
			if (img != null) {
				if (!img.isRecycled()) {
					iv.setImageBitmap(img);
				}
			}

			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setLayoutParams(animateIVParam);
			flAnimationContent.addView(mView);
			((PTextView) mView.findViewById(R.id.tvCaption)).setTextSize(20);
			if (i > -1) {
				mView.postDelayed(new Runnable() {

					@Override
					public void run() {
						// Checked when the delayed task runs, so a back press made before then
						// skips the slide.
						if (canAnimateView) {

							// Item count is offset by count widths plus the 10 px of side margins;
							// for example a 612 px image at count 2 gives 2*612+10 = 1234.
							TranslateAnimation animation = GetAnimation.getTranslateAnim(0, (count == 0) ? 0
									: (count * mParamImage.width + (mParamImage.leftMargin + mParamImage.rightMargin)),
									0, 0, 1000, 0);
							animation.setFillAfter(true);
							mView.setAnimation(animation);
							mView.startAnimation(animation);
							// Only the last item's animation gets the listener that starts the
							// crossfade.
							if (count == totalImageToAnimate - 1) {
								animation.setAnimationListener(mainItemAnimListener);
							}
						}
					}
				}, (count == 0) ? 0 : (int) (i * 250.0f));

			}
		}
		int diff = (PapyrusConst.SCREEN_WIDTH > 650) ? -mParamImage.leftMargin / 2
				: mParamImage.leftMargin / 2;

	}

	private AdapterView.OnItemClickListener onMenuItemClicked = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			trackEvent(menuList.get(position).caption);
			MenuList menuitem = (MenuList) parent.getAdapter().getItem(position);
			if (menuitem.isGenerated) {
				bundleStructured.putSerializable("structureContentExtra", new StructureContentData(menuitem.dataId,
						menuitem.guID + "_sc_", menuitem.caption, scTemplatePath, menuitem.dataSrc));
				startActivityWithClassName(mContext, "net.dravafen.papertrell.components.freeflowcontent.FF01",
						bundleStructured);
			} else {
				Bundle menuBundle = new Bundle();
				menuBundle.putString("ActionParameters", menuitem.actionParams);
				menuBundle.putString("Caption", menuitem.caption);
				menuBundle.putString("InternalLink", menuitem.internalLink);
				menuBundle.putString("XmlFile", menuitem.xmlFile);
				startComponent(mContext, menuList.get(position).action, menuBundle, false);
			}

		}
	};

	/**
	 * Set false on back press so pending slide tasks and the crossfade listener stop.
	 */
	private boolean canAnimateView = true;
	/**
	 * True from the start of the intro until onHomeMainAnimEnd, and read by onConfigurationChanged
	 * to end the intro early.
	 */
	private boolean isAnimating;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		canAnimateView = false;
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
			if (canAnimateView) {
				// Overlay fades out and gallery fades in, each over 500 ms.
				AlphaAnimation anim = GetAnimation.getAlphaAnimation(1.0f, 0.0f, 500);
				animation.setFillAfter(true);
				flAnimationContent.setAnimation(anim);

				AlphaAnimation anim2 = GetAnimation.getAlphaAnimation(0.0f, 1.0f, 500);
				animation.setFillAfter(true);
				gvContent.setAnimation(anim2);

				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Triggered by the overlay fade-out, not by the gallery fade-in.
						onHomeMainAnimEnd();
					}
				});
			}
		}
	};

	/**
	 * Frees the overlay's drawables and shows the gallery, both after the crossfade and when a
	 * configuration change interrupts the intro.
	 */
	private void onHomeMainAnimEnd() {
		BitmapUtils.unbindDrawables(flAnimationContent);
		isAnimating = false;
		gvContent.setVisibility(View.VISIBLE);
		System.gc();
	}

	private void resetLayoutParams(int orientation) {
		// When layoutHeightRatio is null, mParamImage keeps its previous value.
		if (layoutHeightRatio != null) {
			layoutHeightRatio.resetRatio(HEADER_HEIGHT_RATIO, CONTENT_HEIGHT_RATIO, 1, displayHeight,
					RATIO_CALCULATED_FOR);

			layoutHeightRatio.setBottomBarHeight(PapyrusConst.layoutHeights.getBottomBarHeight());
			layoutHeightRatio.setTopBarHeight(PapyrusConst.layoutHeights.getTopBarHeight());

			float PORTRAIT_VIEW_WIDTH_RATIO = 0.85F;
			float LANDSCAPE_VIEW_WIDTH_RATIO = 0.40F;
			int imageViewWidth;
			int imageViewHeight;
			float heightPercent;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				heightPercent = 0.90F;
				// For example, an 800 px wide landscape display gives 320 px items, and a 720 px
				// portrait display gives 612 px.
				imageViewWidth = (int) (displayWidth * LANDSCAPE_VIEW_WIDTH_RATIO);

			} else {
				heightPercent = 1.00F;
				imageViewWidth = (int) (displayWidth * PORTRAIT_VIEW_WIDTH_RATIO);
			}
			// The expression reduces to content height times heightPercent; a 500 px content area
			// gives 450 px in landscape and 500 px in portrait.
			imageViewHeight = (int) (layoutHeightRatio.getContentHeight() - (layoutHeightRatio.getContentHeight() - layoutHeightRatio
					.getContentHeight() * heightPercent));
			mParamImage = new LinearLayout.LayoutParams(imageViewWidth, imageViewHeight);
			mParamImage.leftMargin = 5;
			mParamImage.rightMargin = 5;
		}
	}

	private void resetOnConfigChanged() {
		if (gvContent.getAdapter() != null) {
			((BaseAdapter) gvContent.getAdapter()).notifyDataSetChanged();
			gvContent.setPadding(0, 0, 0, 0);
		}
	}

	private int getCurrentOrientation() {
		int orientation = getResources().getConfiguration().orientation;
		return orientation;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Sizes are recalculated only when rotation is allowed, but a running intro is ended
		// either way.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {

			Utils.Logd("config changed : " + newConfig.orientation, "loghs02");
			setCurrentScreenDimensions();
			resetLayoutParams(newConfig.orientation);
			resetOnConfigChanged();
		}
		if (isAnimating) {
			onHomeMainAnimEnd();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BitmapUtils.recycleBitmapOnDestroy(mContext);
		BitmapUtils.unbindDrawables(findViewById(R.id.flparent));
		// free up all objects
		ivBackGround = null;
		img_header_bg = null;
		txtTitle = null;
		gvContent = null;
		mContext = null;
		mParamImage = null;
		System.gc();
		Runtime.getRuntime().gc();
	}

	class MenuAdapter extends ArrayAdapter<MenuList> {

		private LayoutInflater inflater;
		private int resourceId;
		private Bundle imageExtra;

		public MenuAdapter(Context context, int textViewResourceId,
				List<MenuList> objects) {
			super(context, textViewResourceId, objects);
			this.resourceId = textViewResourceId;
			imageExtra = new Bundle();
			imageExtra.putInt("maxWidth", PapyrusConst.IS_TABLET ? 900 : 600);
			inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			// Ensures mParamImage exists for the current orientation before any getView call uses
			// it.
			resetLayoutParams(getCurrentOrientation());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View mView = convertView;
			HolderItemViews viewHolder;
			MenuList mList = menuList.get(position);
			// Caption styling is applied only when a view is inflated; recycled views keep it
			// through the HolderItemViews tag.
			if (mView == null) {
				mView = inflater.inflate(resourceId, null);
				ImageView ivItem = (ImageView) mView
						.findViewById(R.id.ivCotnentItem);
				PTextView tvCaption = (PTextView) mView
						.findViewById(R.id.tvCaption);
				viewHolder = new HolderItemViews(ivItem, tvCaption);

				tvCaption.setTextColor(captionTextColor);
				tvCaption.setTextSize(20);
				tvCaption.setPadding(0, 0, 0, 0);
				tvCaption.setVisibility(captionVisiblity);
				tvCaption.setBackgroundColor(captionBackground);
				mView.setTag(viewHolder);
			} else {
				viewHolder = (HolderItemViews) mView.getTag();
			}

			// Positions not cached by the intro load their bitmap on first display and append it
			// to imageList.
			if (position >= imageList.size()) {
				imageList.add(BitmapUtils.getBitmapFromApplicatioinFolder(
						mContext, mList.iconImage, imageExtra));
			}
			Bitmap img = imageList.get(position);
			// Null or recycled bitmaps leave the image view unchanged, so a recycled row may still
			// show its previous icon.
			if (img != null) {
				if (!img.isRecycled()) {
					viewHolder.getIvOne().setImageBitmap(img);
				}
			}

			viewHolder.getIvOne().setLayoutParams(mParamImage);

			viewHolder.gettvCaption().setText(mList.caption);
			return mView;

		}
	}

	@Override
	protected String getIconImageKey() {
		// Fixed key supplied to the base activity for this component's icon images.
		return "Source";
	}

	@Override
	protected void setComponentUI() {
		renderHeader();
		renderBackground();
	}

	private ArrayList<Bitmap> imageList = new ArrayList<Bitmap>();

	@Override
	protected void setAdapter() {
		// Runs before the adapter is set, so the gallery is already hidden when its items are
		// first laid out.
		setAnimation();
		if (menuList.size() > 0) {
			gvContent.setAdapter(new MenuAdapter(mContext,
					R.layout.mn03adapteritem, menuList));
		}
		// Clears the shared component data that init copied, so a later screen does not pick it
		// up.
		PapyrusConst.CURRENT_COMPONENT_DATA = null;
	}
}
