/*
 * A menu screen that shows a header image with an optional title, a background image, and a list
 * of menu entries that fade and slide in; tapping an entry opens another screen. On a fresh start,
 * onCreate binds the views and sets up the list animation, while a restored instance finishes at
 * once. setComponentUI draws the header and background, and setAdapter binds menuList to
 * ListItemAdapter. Clicks send generated entries to the FF01 free-flow screen with structured
 * content data, and send other entries to startComponent with their caption, link and parameters.
 * onDestroy releases bitmaps and drops view and data references.
 */
package net.dravafen.papertrell.components.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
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

public class MN02 extends MNBaseActivity {

    private ListView lvContent;
    private ImageView ivHeaderBG,ivBG,ivheaderShadow;
    private PTextView tvTitle;
    private FrameLayout flTitleContainer;
    /**
     * One Bundle is kept for the whole activity and reused on every generated-item click, so each
     * click overwrites the same "structureContentExtra" entry.
     */
    private Bundle bundleStructured = new Bundle();

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mn02);
        // A non-null savedInstanceState means the activity is being recreated, and it finishes
        // without binding views or setting the animation.
        if(savedInstanceState!=null){
        	finish();
        }else{
        init();
        Utils.Logd("mn02 starting ", "logmn02");
        setListViewAnimation();
        }
        
    }

    

    private void init() {
        lvContent = (ListView)this.findViewById(R.id.lvContent);
        ivHeaderBG = (ImageView) this.findViewById(R.id.ivHeaderBG);
        ivBG = (ImageView) this.findViewById(R.id.ivBG);
        ivheaderShadow = (ImageView) this.findViewById(R.id.ivheaderShadow);
        tvTitle = (PTextView) this.findViewById(R.id.tvTitle);
        flTitleContainer = (FrameLayout) this.findViewById(R.id.flTitleContainer);
        BitmapUtils.setheadershadowImg(mContext, ivheaderShadow);
        if(lvContent!=null)
            lvContent.setOnItemClickListener(onItemClick);
        // The cast requires the title container's parent to be a RelativeLayout; the header height
        // is then forced to the shared top-bar height.
        RelativeLayout.LayoutParams mHeaderparam = (RelativeLayout.LayoutParams) flTitleContainer.getLayoutParams();
        mHeaderparam.height=PapyrusConst.layoutHeights.getTopBarHeight();
        flTitleContainer.setLayoutParams(mHeaderparam);
    }

	/**
	 * Each row fades from 0 to 1 and slides down from one row height above (-1.0 relative to
	 * itself) over 250 ms; a delay of 0.4 starts each next row 0.4 × 250 = 100 ms after the one
	 * before.
	 */
	private void setListViewAnimation() {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(GetAnimation.getAlphaAnimation(0.0f, 1.0f, 250));
		set.addAnimation(GetAnimation.getTranslateAnim(0.0f, 0.0f, -1.0f, 0.0f, 250,Animation.RELATIVE_TO_SELF));
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.4f);
		set.setInterpolator(new LinearInterpolator());
		if(lvContent!=null)
			lvContent.setLayoutAnimation(controller);
	}

    private void renderHeader() {

        // Any exception here is logged and swallowed, so steps after the failing call are skipped
        // and the screen stays usable.
        try {
            Bundle imageExtra = new Bundle();
            imageExtra.putBoolean("disableSampleSize", true);
            BitmapUtils.setHeaderImage(mContext, headerBackground, ivHeaderBG,imageExtra);
            DisplayUtils.setCurrentScreenDimension(mContext);
            // The title is limited to the screen width minus 150 pixels, e.g. 1080 − 150 = 930 on
            // a 1080-pixel-wide screen.
            int tvWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH-(150) ;
            if(showHeaderText) {
                TextUtils.setTVValue(tvTitle, menuTitle,tvWidth);
                // "#ffffff" is passed as the second argument alongside the configured header text
                // colour.
                tvTitle.setTextColor(TextUtils.parseStringToColor(headerTextColor, "#ffffff"));
            }
            else
                tvTitle.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            Utils.Logd("ttitile", e.getMessage());
        }
    }
   
    private void renderBackgroud() {
        DisplayUtils.setCurrentScreenDimension(this);
        Bundle budnle=new Bundle();
        // The background image is loaded with its width capped at the current display width.
        budnle.putInt("maxWidth",DisplayUtils.CURRENT_DISPLAY_WIDTH);
        BitmapUtils.setBackgroundImage(mContext, bgImagePath,ivBG,budnle);
        // The list's selector is replaced only when a selected-item drawable is available;
        // otherwise the default selector stays.
        if(lvContent != null && getSelectedItemDrawable()!=null)
            lvContent.setSelector(getSelectedItemDrawable());
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sends a single-entry map whose key is the instance id and whose value is the action, here
     * the tapped caption.
     */
    private void trackEvent(String action) {
        Map<String,String> args= new HashMap<String, String>();
        args.put(instanceId,action);
        TrackEvent(args);
    }

    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        	// The entry is read through the adapter, which setAdapter built over menuList, so
        	// position indexes the same list used below.
        	MenuList menulist = (MenuList) parent.getAdapter().getItem(position);
        	Utils.Logd("time beforeClick", "time beforeClick : "+System.currentTimeMillis());
        	if(menulist.isGenerated) {
        		// Generated items open as structured free-flow content
        		bundleStructured.putSerializable("structureContentExtra", new StructureContentData(menulist.dataId, menulist.guID+"_sc_"
						+ "", menulist.caption,scTemplatePath,menulist.dataSrc));
        		 // The target screen is started by its fully qualified class name, carrying the
        		 // structured content bundle.
        		 startActivityWithClassName(mContext,"net.dravafen.papertrell.components.freeflowcontent.FF01", bundleStructured);
        	}
        	else {
           // For ordinary entries the caption, link and XML file come from menuList at the same
           // position, while the action and its parameters come from the adapter item.
           trackEvent(menuList.get(position).caption);
           Bundle bundle = new Bundle();
           bundle.putString("ActionParameters",menulist.actionParams);
           bundle.putString("Caption", menuList.get(position).caption);
           bundle.putString("Caption", menuList.get(position).caption); 
           bundle.putString("InternalLink", menuList.get(position).internalLink);
           bundle.putString("XmlFile", menuList.get(position).xmlFile);
           startComponent(mContext, menulist.action, bundle,false);
    }
           
           Utils.Logd("time afterClick", "time afterClick : "+System.currentTimeMillis());
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // A collection is requested each time the screen leaves the foreground.
        Utils.GarbageCollect();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds each row from a MenuList item: a sized background image, a colour overlay on
     * alternate rows, an arrow icon and a caption.
     */
    class ListItemAdapter extends ArrayAdapter<MenuList> {
        private int resourceid, captionTextColor, fontSize;
        private List<MenuList> mMenuList;
        private LayoutInflater inflater;
        private RelativeLayout.LayoutParams ivBGParam ;
        private Drawable arrowImageDrawable;
        private Drawable itemBgDrawable;
        private int itemHeight,mobArrowImageHeight,tabArrowImageHeight;

        ListItemAdapter(Context context, int viewResourceId,List<MenuList> mMenuList) {
            super(context, viewResourceId, mMenuList);
            Bundle arrowImgExtra = new Bundle();
            arrowImgExtra.putBoolean("disableSampleSize", true);
            // The arrow drawable is loaded once per adapter and shared by every row.
            arrowImageDrawable = BitmapUtils.getImageFromApplicationFolder(mContext, arrowImage,arrowImgExtra);
            // A btnBackground beginning with "#" is a colour rather than an image, so
            // itemBgDrawable stays null and only menuItembgColor shows behind the row.
            if(btnBackground != null && !btnBackground.startsWith("#"))
                itemBgDrawable = BitmapUtils.getImageFromApplicationFolder(mContext, btnBackground,null);

            this.resourceid = viewResourceId;
            this.mMenuList = mMenuList;
            inflater =(LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            fontSize=PapyrusConst.layoutHeights.getMenuFontSize();
            try {
                // A malformed or null textcolor makes parseColor throw, and captions fall back to
                // black.
                captionTextColor=Color.parseColor(textcolor);
            }
            catch(Exception e){
                captionTextColor=Color.BLACK;
            }
            initValues();
        }

        private void initValues() {
            itemHeight = PapyrusConst.layoutHeights.getMenuComponenentItemHeight();
            // Arrow sizes are converted from dp to pixels: 20 dp on tablets and 15 dp on phones,
            // e.g. 40 and 30 pixels at density 2.0.
            tabArrowImageHeight =(int) (20.0f * PapyrusConst.DISPLAY_DENSITY);
            mobArrowImageHeight =(int) (15.0f * PapyrusConst.DISPLAY_DENSITY);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuList mList = mMenuList.get(position);
            MenuItemViewHolder viewHolder;
            // Styling is applied only when a row is inflated; recycled rows keep it and only get a
            // new caption and overlay visibility.
            if (convertView == null) {
                convertView = (RelativeLayout) inflater.inflate(resourceid, null);
                viewHolder = new MenuItemViewHolder();
                final ImageView ivBg=(ImageView) convertView.findViewById(R.id.ivBackground);
                viewHolder.tvCaption = (PTextView)convertView.findViewById(R.id.tvCaption);
                viewHolder.falternateColors=(FrameLayout)convertView.findViewById(R.id.falternateColors);

                // The same LayoutParams object is applied to both the background image and the
                // overlay, so both take itemHeight.
                ivBGParam=(RelativeLayout.LayoutParams)ivBg.getLayoutParams();
                ivBGParam.height=itemHeight;
                ivBg.setLayoutParams(ivBGParam);
                viewHolder.falternateColors.setLayoutParams(ivBGParam);

                viewHolder.tvCaption.setTypeFace(Typeface.NORMAL);
                ((ImageView)convertView.findViewById(R.id.ivArrow)).setImageDrawable(arrowImageDrawable);
                if(PapyrusConst.IS_TABLET) {
                    ((ImageView) convertView.findViewById(R.id.ivArrow)).getLayoutParams().height=tabArrowImageHeight;
                    ((ImageView) convertView.findViewById(R.id.ivArrow)).getLayoutParams().width=tabArrowImageHeight;
                }
                else{
                    ((ImageView) convertView.findViewById(R.id.ivArrow)).getLayoutParams().height=mobArrowImageHeight;
                    ((ImageView) convertView.findViewById(R.id.ivArrow)).getLayoutParams().width=mobArrowImageHeight;
                }

                viewHolder.tvCaption.setTextColor(captionTextColor);
                viewHolder.tvCaption.setTextSize(fontSize);

                // The colour is drawn behind the image, so it shows through wherever
                // itemBgDrawable is null or transparent.
                ivBg.setBackgroundColor(menuItembgColor);
                ivBg.setImageDrawable(itemBgDrawable);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MenuItemViewHolder) convertView.getTag();
            }
            // A recycled row keeps its old text until this line overwrites it, so it must run on
            // every call.
            viewHolder.tvCaption.setText(mList.caption.toString());
            // Alternate-row overlay is shown on odd rows only
            viewHolder.falternateColors.setVisibility(position %2 ==0 ?View.GONE:View.VISIBLE);
            return convertView;
        }
    }
   
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BitmapUtils.recycleBitmapOnDestroy(mContext);
        // Drawables are unbound from the root layout after bitmaps are recycled, so no view still
        // references a recycled bitmap.
        BitmapUtils.unbindDrawables(findViewById(R.id.llParent));
        lvContent = null;
        ivHeaderBG = null;
        ivBG = null;
        tvTitle = null;
        flTitleContainer = null;
        mContext = null;
        menuList = null;
        componentData = null;
        // Collections are requested after the view and data references above are cleared, so those
        // objects can be reclaimed.
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    protected String getIconImageKey() {
        return "IconImage";
    }

    @Override
    protected void setComponentUI() {
        // The header is rendered before the background.
        renderHeader();
        renderBackgroud();
    }

    @Override
    protected void setAdapter() {
    	// The adapter is built only when the list view exists, and the shared
    	// CURRENT_COMPONENT_DATA is cleared only in that case.
    	if(lvContent!=null) {
            lvContent.setAdapter(new ListItemAdapter(mContext, R.layout.mn02listviewitems, menuList));
            PapyrusConst.CURRENT_COMPONENT_DATA=null;
    	}
    }
}
