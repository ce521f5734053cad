/*
 * Shows a menu screen: a header image with an optional title, a background image and a list of
 * MenuList rows, each with an icon, caption, arrow and alternating stripe. Menu data, colours and
 * image paths come from fields inherited from MNBaseActivity, and its hooks setComponentUI and
 * setAdapter draw the header and background and attach ListItemAdapter. A tap opens the
 * structured-content component FF01 for generated rows, or hands the row's action and parameters
 * to startComponent. onDestroy recycles bitmaps and drops view references.
 */
package net.dravafen.papertrell.components.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.StructureContentData;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class MN01 extends MNBaseActivity {

	private Bundle bundleStructured = new Bundle();
	private PTextView tvTitle;
	private ImageView ivHeaderBG, ivBG, ivheaderShadow;
	private ListView lvContent;
	private FrameLayout flTitleContainer;
	private int menuTextWidth;
	private ImageLoader imageLoader;
	DisplayImageOptions options;
	

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mn01);
		// When the system recreates the activity from saved state it closes itself instead of
		// rebuilding the menu, so the loader setup and init run only on a fresh start.
		if (savedInstanceState != null) {
			this.finish();
		} else {
			imageLoader = ImageLoader.getInstance();
			// Icons show defaultimg while loading, when their path is empty and when loading
			// fails; loaded images are cached in memory and on disk and fade in over 100 ms.
			options = new DisplayImageOptions.Builder().showStubImage(R.drawable.defaultimg)
					.showImageForEmptyUri(R.drawable.defaultimg).showImageOnFail(R.drawable.defaultimg).cacheInMemory()
					.cacheOnDisc().displayer(new FadeInBitmapDisplayer(100)).build();
			Utils.Logd("mn01 starting ", "logmn01");
			init();
			setListViewAnimation();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The text width is recomputed on rotation only when the app allows rotation.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			setMenuTVWidth();
		}
	}

	private void setMenuTVWidth() {
		DisplayUtils.setCurrentScreenDimension(mContext);
		// Screen width less the row height plus a 100 px margin: a 720 px wide screen with 120 px
		// rows gives 720 - 220 = 500.
		menuTextWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH - (PapyrusConst.layoutHeights.getMenuComponenentItemHeight() + 100);
	}

	private void init() {
		lvContent = (ListView) findViewById(R.id.lvContent);
		ivHeaderBG = (ImageView) findViewById(R.id.ivHeaderBG);
		ivBG = (ImageView) findViewById(R.id.ivBG);
		ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
		tvTitle = (PTextView) findViewById(R.id.tvTitle);
		flTitleContainer = (FrameLayout) findViewById(R.id.flTitleContainer);
		BitmapUtils.setheadershadowImg(mContext, ivheaderShadow);
		lvContent.setOnItemClickListener(onItemClick);

		RelativeLayout.LayoutParams mHeaderparam = (android.widget.RelativeLayout.LayoutParams) flTitleContainer
				.getLayoutParams();
		// The title bar height comes from the shared layout sizes rather than from the layout
		// file.
		mHeaderparam.height = PapyrusConst.layoutHeights.getTopBarHeight();
		flTitleContainer.setLayoutParams(mHeaderparam);
	}

	private void setListViewAnimation() {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(GetAnimation.getAlphaAnimation(0.0f, 1.0f, 250));
		set.addAnimation(GetAnimation.getTranslateAnim(0.0f, 0.0f, -1.0f, 0.0f, 250, 1));

		// A delay of 0.4 starts each row 0.4 of the 250 ms animation (100 ms) after the one
		// before, so rows fade and slide in one after another.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.4f);

		set.setInterpolator(new LinearInterpolator());
		lvContent.setLayoutAnimation(controller);
	}

	private void renderHeader() {

		Bundle imageExtra = new Bundle();
		imageExtra.putBoolean("disableSampleSize", true);
		BitmapUtils.setHeaderImage(mContext, headerBackground, ivHeaderBG, imageExtra);

		DisplayUtils.setCurrentScreenDimension(mContext);
		int displayWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH;
		int i = displayWidth - 150;
		if (showHeaderText) {
			tvTitle.setText(menuTitle);
			tvTitle.setTextColor(TextUtils.parseStringToColor(headerTextColor, "#ffffff"));
		} else {
			// INVISIBLE rather than GONE keeps the title's space in the header layout.
			tvTitle.setVisibility(View.INVISIBLE);
		}

	}

	private void renderBackgroud() {
		Bundle budnle = new Bundle();
		// The background is limited to the current screen width, which relies on
		// CURRENT_DISPLAY_WIDTH having been set, as renderHeader does just before this in
		// setComponentUI.
		budnle.putInt("maxWidth", DisplayUtils.CURRENT_DISPLAY_WIDTH);
		BitmapUtils.setBackgroundImage(mContext, bgImagePath, ivBG, budnle);

		lvContent.setSelector(getSelectedItemDrawable());
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			MenuList menulist = (MenuList) ((Adapter) parent.getAdapter()).getItem(position);
			// Generated rows open FF01 with their data id, their guID with "_sc_" appended,
			// caption, template path and data source; the same bundleStructured is reused, so its
			// extra is overwritten on each tap.
			if (menulist.isGenerated) {
				bundleStructured.putSerializable("structureContentExtra", new StructureContentData(
						menulist.dataId,menulist.guID + "_sc_", menulist.caption, scTemplatePath, menulist.dataSrc));
				startActivityWithClassName(mContext, "net.dravafen.papertrell.components.freeflowcontent.FF01",
						bundleStructured);
			} else {

				// Other rows are first logged as an event, then started through startComponent
				// with their action parameters, caption, internal link and xml file.
				trackEvent(menuList.get(position).caption);

				Bundle bundle = new Bundle();
				bundle.putString("ActionParameters", menulist.actionParams);
				bundle.putString("Caption", menuList.get(position).caption);
				bundle.putString("InternalLink", menuList.get(position).internalLink);
				bundle.putString("XmlFile", menuList.get(position).xmlFile);
				startComponent(mContext, menulist.action, bundle, false);
			}

		}
	};


	private void trackEvent(final String action) {
		Map<String, String> args = new HashMap<String, String>();
		// The map holds one entry: this menu's instanceId mapped to the tapped caption.
		args.put(instanceId, action);

		TrackEvent(args);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		/* release resources to avoid memory leak */
		BitmapUtils.recycleBitmapOnDestroy(mContext);
		BitmapUtils.unbindDrawables(findViewById(R.id.llMain));
		lvContent = null;
		ivHeaderBG = null;
		ivBG = null;
		tvTitle = null;
		flTitleContainer = null;
		mContext = null;
		System.gc();
		Runtime.getRuntime().gc();

	}

	@Override
	protected String getIconImageKey() {

		return "IconImage";
	}

	@Override
	protected void setComponentUI() {
		renderHeader();
		renderBackgroud();

	}

	@Override
	protected void setAdapter() {

		lvContent.setAdapter(new ListItemAdapter(mContext, R.layout.mn01listviewitems, menuList));
		// Clears the shared current component data once the adapter has been built from menuList.
		PapyrusConst.CURRENT_COMPONENT_DATA = null;

	}

	/**
	 * Builds rows for menuList, setting up sizes, colours and shared drawables once in the
	 * constructor, so getView only has to bind the caption, stripe and icon.
	 */
	class ListItemAdapter extends ArrayAdapter<MenuList> {
		private int itemHeight;
		private RelativeLayout.LayoutParams iconParam;
		private RelativeLayout.LayoutParams captionParam;
		private RelativeLayout.LayoutParams ivBGParam;
		private int captionTextColor;
		private LayoutInflater inflater;
		private List<MenuList> mMenuList;
		private int resourceid;
		private int fontSize;
		private Drawable itemBgDrawable, arrowImageDrawable;
		/* Arrow size on tablets and on phones */
		private int tabArrowImageHeight, mobArrowImageHeight;
		private Bundle iconImageExtra = new Bundle();

		ListItemAdapter(Context context, int viewResourceId, List<MenuList> mMenuList) {
			super(context, viewResourceId, mMenuList);
			iconImageExtra.putInt("maxWidth", 150);
			Bundle arrowImgExtra = new Bundle();
			arrowImgExtra.putBoolean("disableSampleSize", true);
			arrowImageDrawable = BitmapUtils.getImageFromApplicationFolder(mContext, arrowImage, arrowImgExtra);
			// A value starting with "#" is treated as a colour and no image is loaded, which
			// leaves itemBgDrawable null.
			if (!btnBackground.startsWith("#")) {
				itemBgDrawable = BitmapUtils.getImageFromApplicationFolder(mContext, btnBackground, null);

			}

			setMenuTVWidth();
			// Configures the shared image loader before any row calls displayImage.
			imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
			this.resourceid = viewResourceId;
			this.mMenuList = mMenuList;
			inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			fontSize = PapyrusConst.layoutHeights.getMenuFontSize();
			// Any failure to parse the caption colour falls back to black.
			try {
				captionTextColor = Color.parseColor(textcolor);
			} catch (Exception e) {
				captionTextColor = Color.BLACK;
			}
			initParams();
		}

		private void initParams() {
			itemHeight = PapyrusConst.layoutHeights.getMenuComponenentItemHeight();
			// Arrow sizes are in dp scaled by density: at density 2.0 the tablet arrow is 40 px
			// and the phone arrow 30 px.
			tabArrowImageHeight = (int) (20 * PapyrusConst.DISPLAY_DENSITY);
			mobArrowImageHeight = (int) (15 * PapyrusConst.DISPLAY_DENSITY);
			// Icons are square and as tall as a menu row.
			int iconDimention = (int) (itemHeight * 1.0f);
			iconParam = new RelativeLayout.LayoutParams(iconDimention, iconDimention);
			captionParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT , RelativeLayout.LayoutParams.WRAP_CONTENT);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			MenuItemViewHolder viewHolder;

			MenuList mList = mMenuList.get(position);

			// Sizes, colours, drawables and arrow size are applied only when a row is inflated;
			// recycled rows keep them and only have their content rebound below.
			if (convertView == null) {
				convertView = (RelativeLayout) inflater.inflate(resourceid, null);

				viewHolder = new MenuItemViewHolder();
				ImageView ivBg = (ImageView) convertView.findViewById(R.id.ivBackground);
				viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
				viewHolder.tvCaption = (PTextView) convertView.findViewById(R.id.tvCaption);
				viewHolder.falternateColors = (FrameLayout) convertView.findViewById(R.id.falternateColors);
				ivBGParam = (RelativeLayout.LayoutParams) ivBg.getLayoutParams();
				ivBGParam.height = itemHeight;
				ivBg.setLayoutParams(ivBGParam);
				viewHolder.falternateColors.setLayoutParams(ivBGParam);
				viewHolder.tvCaption.setTypeFace(0);
				viewHolder.tvCaption.setTextSize(fontSize);
				viewHolder.tvCaption.setTextColor(captionTextColor);

				ivBg.setBackgroundColor(menuItembgColor);
				ivBg.setImageDrawable(itemBgDrawable);
				((ImageView) convertView.findViewById(R.id.ivArrow)).setImageDrawable(arrowImageDrawable);
				if (PapyrusConst.IS_TABLET) {
					(((ImageView) convertView.findViewById(R.id.ivArrow)).getLayoutParams()).height = tabArrowImageHeight;
					(((ImageView) convertView.findViewById(R.id.ivArrow)).getLayoutParams()).width = tabArrowImageHeight;
				} else {
					(((ImageView) convertView.findViewById(R.id.ivArrow)).getLayoutParams()).height = mobArrowImageHeight;
					(((ImageView) convertView.findViewById(R.id.ivArrow)).getLayoutParams()).width = mobArrowImageHeight;
				}
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (MenuItemViewHolder) convertView.getTag();
			}

			DisplayUtils.setCurrentScreenDimension(mContext);

			viewHolder.tvCaption.setText(mList.caption.toString());
			// Odd positions show the stripe overlay and even ones hide it, giving alternating
			// rows; it must be set on every bind because recycled rows keep their last state.
			int temp=position%2;
			viewHolder.falternateColors.setVisibility((temp==0)?View.GONE:View.VISIBLE);
			viewHolder.ivIcon.setLayoutParams(iconParam);
			// The icon path is resolved through FileUtils and loaded by the shared image loader
			// with the stub, cache and fade options from onCreate.
			imageLoader.displayImage(FileUtils.getContentPath(mContext, mList.iconImage), viewHolder.ivIcon, options);
			return convertView;
		}

	}

}
