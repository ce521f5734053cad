/*
 * Shows a list-style menu screen: a header bar with an optional title, a background image, and a
 * list of rows that are either group headings (level 0) or entries (level 1). The base activity
 * parses the settings and rows on a worker thread, then calls setComponentUI and setAdapter on the
 * UI thread in that order. This class binds its views in onCreate, draws the header and background
 * in the first callback, and builds ListItemAdapter over the shared menuList in the second.
 * Tapping a row that has an action or internal link opens either a generated content screen or the
 * component named by the row's action.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.StructureContentData;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class MN04 extends MNBaseActivity{
	/**
	 * Reused for every generated-row click; the structureContentExtra key is overwritten each
	 * time.
	 */
	private Bundle bundleStructured = new Bundle();
	private ListView lvContent;
	private ImageView ivHeaderBG,ivBG,ivheaderShadow;
	private PTextView tvTitle;
	private FrameLayout flTitleContainer;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState){
		// super.onCreate runs before setContentView, but its callbacks are posted to the UI thread
		// and cannot run until this method returns, so the views bound by init are ready when
		// setComponentUI and setAdapter use them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mn04);
		// A recreated instance closes itself, but still binds its views. super.onCreate has already
		// shown the loader and started parsing by this point.
		if(savedInstanceState != null){
			init();
			// The base class's posted callbacks check isFinishing, so this instance draws neither
			// the header nor the list, and onDestroy dismisses the loader it showed.
			finish();
		}else{
			init();
			setListViewAnimation();
		}
	}

	/**
	 * Binds the views and applies layout that does not depend on parsed data; the title container
	 * is resized to the shared top-bar height.
	 */
	private void init() {
		lvContent = (ListView)findViewById(R.id.lvContent);
		ivHeaderBG = (ImageView)findViewById(R.id.ivHeaderBG);
		ivBG = (ImageView)findViewById(R.id.ivBG);
		ivheaderShadow = (ImageView)findViewById(R.id.ivheaderShadow);
		tvTitle = (PTextView)findViewById(R.id.tvTitle);
		flTitleContainer = (FrameLayout)findViewById(R.id.flTitleContainer);
		
		BitmapUtils.setheadershadowImg(mContext, ivheaderShadow);
		lvContent.setDividerHeight(1);
		lvContent.setOnItemClickListener(onItemClick);
		
		RelativeLayout.LayoutParams mHeaderparam =(RelativeLayout.LayoutParams) flTitleContainer.getLayoutParams();
        mHeaderparam.height =  PapyrusConst.layoutHeights.getTopBarHeight();
        flTitleContainer.setLayoutParams(mHeaderparam);
	}

	/**
	 * Rows fade in while sliding into place, and the controller starts each row 0.4 of the set's
	 * duration after the row before it.
	 */
	private void setListViewAnimation() {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(GetAnimation.getAlphaAnimation(0.0f, 1.0f, 250));
		set.addAnimation(GetAnimation.getTranslateAnim(0.0f, 0.0f, -1.0f, 0.0f, 250,1));
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.4f);
		// Setting the interpolator after building the controller still takes effect, because the
		// controller holds this same AnimationSet object.
		set.setInterpolator(new LinearInterpolator());
		lvContent.setLayoutAnimation(controller);
	}
	@Override
	protected void setComponentUI() {
		renderHeader();
		renderBackgroud();

	}

	/**
	 * The header image is loaded with sample size disabled. The title gets the display width minus
	 * 150 pixels, e.g. 930 on a 1080-pixel-wide screen, and it shows menuTitle, with its colour
	 * falling back to white when headerTextColor does not parse.
	 */
	private void renderHeader() {
		Bundle imageExtra = new Bundle();
		imageExtra.putBoolean("disableSampleSize", true);
		BitmapUtils.setHeaderImage(mContext, headerBackground, ivHeaderBG, imageExtra);
		DisplayUtils.setCurrentScreenDimension(mContext);
		int displayWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH;
		
		int tvWidth = displayWidth - 150;
		if(showHeaderText){
			TextUtils.setTVValue(tvTitle, menuTitle, tvWidth);
			tvTitle.setTextColor(TextUtils.parseStringToColor(headerTextColor, "#ffffff"));
		}else{
			// INVISIBLE rather than GONE, so the hidden title keeps its space in the header.
			if(tvTitle != null)
				tvTitle.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * The background image is capped at the current display width; the list selector comes from
	 * the SelectedItemColor property and is applied only if a drawable was produced.
	 */
	private void renderBackgroud() {
		DisplayUtils.setCurrentScreenDimension(this);
		Bundle budnle = new Bundle();
		budnle.putInt("maxWidth", DisplayUtils.CURRENT_DISPLAY_WIDTH);
		BitmapUtils.setBackgroundImage(mContext, bgImagePath, ivBG, budnle);
		Drawable drawable = getSelectedItemDrawable();
		if (drawable != null && lvContent != null)
			lvContent.setSelector(drawable);
		
	}
	@Override
	protected void setAdapter() {
		// Runs after both parses, so the global component data has been read by then; the parsed
		// data stays referenced by componentData until onDestroy.
		lvContent.setAdapter(new ListItemAdapter(mContext, R.layout.mn04listviewitems, menuList));
		PapyrusConst.CURRENT_COMPONENT_DATA = null;
		
	}
	@Override
	protected String getIconImageKey() {
		// parseMenuItem reads each row's icon name from this property key.
		return "IconImage";
	}
	
	/**
	 * Builds rows with the view-holder pattern: values shared by all rows are computed once in the
	 * constructor, per-view setup happens only when a view is inflated, and getView then applies
	 * just the caption and level styling that differ per row.
	 */
	class ListItemAdapter extends ArrayAdapter<MenuList> {
		private List<MenuList> mMenuList;
		private LayoutInflater inflater;
		private int resourceid,itemFontSize,grpFontSize,itemCaptionLeftMargin,grpCaptionLeftMargin,itemHeight,mobArrowImageHeight,tabArrowImageHeight,captionTextColor;
		private Drawable itemBgDrawable;
		private RelativeLayout.LayoutParams captionParam;
		private RelativeLayout.LayoutParams menuItemParam;
		private Drawable arrowImageDrawable;
		
		ListItemAdapter(Context context, int viewResourceId,List<MenuList> mMenuList) {
			super(context, viewResourceId, mMenuList);
			Bundle arrowImgExtra = new Bundle();
			arrowImgExtra.putBoolean("disableSampleSize", true);
			// Loaded once and shared by every row's arrow view.
			arrowImageDrawable = BitmapUtils.getImageFromApplicationFolder(mContext, arrowImage, arrowImgExtra);
			// A btnBackground starting with '#' is a colour, already turned into menuItembgColor
			// by the base class; any other non-null value is loaded as an image.
			if(btnBackground !=null && !btnBackground.startsWith("#"))
				itemBgDrawable = BitmapUtils.getImageFromApplicationFolder(mContext,btnBackground,null);
			resourceid = viewResourceId;
			this.mMenuList = mMenuList;
			inflater = (LayoutInflater) MN04.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			itemFontSize = PapyrusConst.layoutHeights.getMenuFontSize();
			// Group headings are 2 dp larger, e.g. 16 + 2 × 2.0 = 20 at density 2.
			grpFontSize = (int) (itemFontSize + 2 * PapyrusConst.DISPLAY_DENSITY);
			
			try {
				// A missing or unparseable text colour falls back to black.
				captionTextColor = Color.parseColor(textcolor);
			} catch (Exception e) {
				captionTextColor = Color.BLACK;
			}
			
			initValues();
		}
		
		/**
		 * Sizes are scaled by density: at density 2, headings are indented 20 px and entries 20 +
		 * 30 = 50 px, with arrows 40 px square on tablets and 30 px on phones.
		 */
		private void initValues() {
			itemHeight = PapyrusConst.layoutHeights.getMenuComponenentItemHeight();
			grpCaptionLeftMargin = (int)(10 *PapyrusConst.DISPLAY_DENSITY);
			itemCaptionLeftMargin = (int)(grpCaptionLeftMargin + 15 * PapyrusConst.DISPLAY_DENSITY);
			tabArrowImageHeight = (int) (20 *PapyrusConst.DISPLAY_DENSITY);
			mobArrowImageHeight = (int) (15 *PapyrusConst.DISPLAY_DENSITY); 
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuList mList = mMenuList.get(position);

			MenuItemViewHolder viewHolder;
			if (convertView == null) {
				// Only fresh views get the one-time setup below; recycled views keep it and their
				// holder is found again through the tag.
				convertView = (RelativeLayout) inflater.inflate(resourceid, null);
				viewHolder = new MenuItemViewHolder();
				
				ImageView ivBg = (ImageView)convertView.findViewById(R.id.ivBackground);
				menuItemParam = (RelativeLayout.LayoutParams) ivBg.getLayoutParams();
		        menuItemParam.height = itemHeight;
		        ivBg.setLayoutParams(menuItemParam);
		        
				viewHolder.tvCaption = (PTextView) convertView.findViewById(R.id.tvCaption);
				viewHolder.falternateColors = (FrameLayout)convertView.findViewById(R.id.falternateColors);
				// The frame reuses ivBg's LayoutParams object, so both take the item height.
				viewHolder.falternateColors.setLayoutParams(menuItemParam);
				((ImageView) convertView.findViewById(R.id.ivArrow)).setImageDrawable(arrowImageDrawable);
				if(PapyrusConst.IS_TABLET){
					((ImageView)convertView.findViewById(R.id.ivArrow)).getLayoutParams().height = tabArrowImageHeight;
					((ImageView)convertView.findViewById(R.id.ivArrow)).getLayoutParams().width = tabArrowImageHeight;
				}
				else{
					((ImageView)convertView.findViewById(R.id.ivArrow)).getLayoutParams().height = mobArrowImageHeight;
					((ImageView)convertView.findViewById(R.id.ivArrow)).getLayoutParams().width = mobArrowImageHeight;
				}
				viewHolder.tvCaption.setTextColor(captionTextColor);
				// Both are set: when btnBackground is an image path the colour is transparent, and
				// when it is a colour the image drawable is null.
				ivBg.setBackgroundColor(menuItembgColor);
				ivBg.setImageDrawable(itemBgDrawable);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (MenuItemViewHolder) convertView.getTag();
			}
			
			viewHolder.tvCaption.setText(mList.caption.toString());
			
			// The params object is edited in place and set back so the new margin is laid out.
			captionParam = (RelativeLayout.LayoutParams) viewHolder.tvCaption.getLayoutParams(); 
			
			// Level 0 rows are headings with less indent, a larger font, typeface 6 and the
			// alternate-colour frame shown; level 1 rows are entries. Other levels change none of
			// these settings.
			if (mList.level == 0) {
				captionParam.leftMargin = grpCaptionLeftMargin;
				viewHolder.tvCaption.setTextSize(grpFontSize);
				viewHolder.tvCaption.setTypeFace(6);
				viewHolder.falternateColors.setVisibility(View.VISIBLE);
			} 
			else if (mList.level == 1) {
				captionParam.leftMargin = itemCaptionLeftMargin;
				viewHolder.tvCaption.setTextSize(itemFontSize);
				viewHolder.tvCaption.setTypeFace(5);
				viewHolder.falternateColors.setVisibility(View.GONE);
			}
				
			viewHolder.tvCaption.setLayoutParams(captionParam);	
				
			// The arrow marks exactly the rows the click listener acts on: those with a non-empty
			// action or internal link.
			if ((mList.action != null
					&& !mList.action.equals(""))
					|| (mList.internalLink != null && !mList.internalLink
							.equals("")))
				((ImageView) convertView.findViewById(R.id.ivArrow))
						.setVisibility(View.VISIBLE);
			else
				((ImageView) convertView.findViewById(R.id.ivArrow))
						.setVisibility(View.GONE);

			return convertView;
		}
	}

	/**
	 * Rows with neither an action nor an internal link are ignored, matching their hidden arrow.
	 * Generated rows open FF01 by class name with structured-content data whose id is guID plus
	 * "_sc_"; other rows are tracked and then started through startComponent with the row's action
	 * and parameters.
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent,
												View view, int pos, long id) {
									MenuList menulist = (MenuList) ((Adapter) parent.getAdapter()).getItem(pos);
									boolean isListItemClickNotNeeded = false;
									
									if ((menulist.action == null || menulist.action
											.equals(""))
											&& (menulist.internalLink == null || menulist.internalLink
													.equals(""))) {
										isListItemClickNotNeeded = true;
									}
									
									if(!isListItemClickNotNeeded) {
									
										Utils.Logd("time beforeClick","time beforeClick : " + System.currentTimeMillis());
										if (menulist.isGenerated) {
											bundleStructured.putSerializable("structureContentExtra", new StructureContentData(menulist.dataId, menulist.guID + "_sc_", menulist.caption,scTemplatePath, menulist.dataSrc));
											startActivityWithClassName(mContext, "net.dravafen.papertrell.components.freeflowcontent.FF01", bundleStructured);
										
										} else {
											// menuList backs the adapter, so menuList.get(pos) is
											// the same row as menulist.
											trackEvent(menuList.get(pos).caption);
				
											Bundle bundle = new Bundle();
											bundle.putString("ActionParameters", menulist.actionParams);
											bundle.putString("Caption", menuList.get(pos).caption);
											bundle.putString("Caption", menuList.get(pos).caption);
											bundle.putString("InternalLink", menuList.get(pos).internalLink);
											bundle.putString("XmlFile", menuList.get(pos).xmlFile);
											startComponent(mContext, menulist.action, bundle, false);
										}
										
										Utils.Logd("time afterClick","time afterClick : " + System.currentTimeMillis());
									}
									}

								};
	public void onConfigurationChanged(Configuration newConfig) {  
        super.onConfigurationChanged(newConfig);  
	}     

	/**
	 * The event map has a single entry: this component's instance id as key, the tapped caption as
	 * value.
	 */
	private void trackEvent(String action) {
		Map<String, String> args = new HashMap<String, String>();
		args.put(instanceId, action);
		TrackEvent(args);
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
	protected void onDestroy() {
		super.onDestroy();
		// Bitmaps are released and the view tree under llParent unbound before references are
		// dropped; the base onDestroy has already dismissed the loader once.
		BitmapUtils.recycleBitmapOnDestroy(mContext);
		BitmapUtils.unbindDrawables(findViewById(R.id.llParent));
		
		if (pdLoader != null)
			pdLoader.dismiss();
		// Dropping these references lets the views and parsed data be collected even while
		// something still holds the activity.
		pdLoader = null;
		lvContent = null;
		ivHeaderBG = null;
		ivBG = null;
		tvTitle = null;
		flTitleContainer = null;
		mContext = null;
		menuList = null;
		componentData = null;
		System.gc();
		Runtime.getRuntime().gc();
	}
}
