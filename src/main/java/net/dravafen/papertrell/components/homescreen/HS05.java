/*
 * Builds a home screen with a banner, a main grid of menu items and a slide-up app bar holding a
 * second grid, all styled from component properties. The create hooks fill shared fields in steps:
 * createComponentUI reads the shared properties and styles the banner and bars, createMainItemsUI
 * fills the main list, and createAppBarItemsUI fills the app bar list and then wires adapters,
 * listeners and the panel. Tapping an item in either grid hands its caption, action, parameters
 * and internal link to openComponent. The panel slide listener keeps isSlidingPanelVisible in step
 * with the panel, and the arrow and dimming overlay follow the slide offset.
 */
package net.dravafen.papertrell.components.homescreen;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.homescreen.utils.CustomMblurbButton;
import net.dravafen.papertrell.components.homesearch.HomeSearchActivity;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class HS05 extends HSBaseActivity {
    private Context mContext;
    private LinearLayout appBarOpen;
    private GridView gvContent, gvAppbar;
    private ComponentData componentData;
    private FrameLayout flBanner;
    /**
     * Appended to by parseMainSectionItems and read by createUI; arrAppbarData is the app bar
     * counterpart.
     */
    private ArrayList<HS05Data> arrMainSectionData = new ArrayList<HS05Data>();
    private ArrayList<HS05Data> arrAppbarData = new ArrayList<HS05Data>();
    private PTextView tvBannerTitle, tvBannerSubTitle;
    private String subtitle;
    private String title;
    private ImageView ivLightBox;
    // Appbar button ids
    private static final int BTN_OPEN_ID = 1;
    private static final int BTN_CLOSE_ID = 2;
    private static final int BTN_SEARCH_ID = 3;
    private AlphaAnimation fadeIn, fadeOut;
    /**
     * The -1 starting value of the two item text colours is opaque white as an ARGB int, and
     * mainItemTextColor keeps it when its property does not start with "#".
     */
    private int titlecolor, appBarItemTextColor = -1, mainItemTextColor = -1, appBgColor, mainBgColor,
            subtitlecolor, appBarColor;
    private String titleImage, mainbuttonbg, appbbarbuttonbg;
    private String mainselectedcolor, appbarselectedcolor, itembackgroundstyle;
    private FrameLayout flBottomBar;
    private View btnSearch;
    private String searchXmlFile;
    private SlidingUpPanelLayout slidingPanel;
    private ImageView ivOpen;
    /**
     * Set to 127 in createUI and divided by the item count to get each grid's opacity step.
     */
    private int maxOpacity;
    private int mainSectionIncrOpacity = 0;
    private int appBarSectionIncrOpacity = 0;
    private Drawable openImage;
    /**
     * True while the app bar is expanded; openAppbar, closeAppbar and the panel callbacks set it,
     * and onBackPressed reads it.
     */
    private boolean isSlidingPanelVisible = false;
    private HomeComponentProperties homeComponentProperties = null;
    public boolean showMSIconImage;
    public boolean showABIconImage;
    private CustomMblurbButton btnMblurb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hs05);
        // A restored activity is finished at once instead of being rebuilt, so init and the arrow
        // setup run only on a fresh start.
        if (savedInstanceState != null) {
            finish();
        } else {
            mContext = this;

            init();
            ivOpen.setImageDrawable(openImage);
            // Half the drawable's intrinsic size is the pivot for every rotation of mtxArrow, here
            // and in onPanelSlide.
            openImgHeight = getResources().getDrawable(R.drawable.appbar_open).getIntrinsicHeight() / 2;
            openImgWidth = getResources().getDrawable(R.drawable.appbar_open).getIntrinsicWidth() / 2;
            // The arrow starts turned 180 degrees; onPanelSlide sets the same angle when
            // slideOffset is 0 (expanded).
            mtxArrow.setRotate(180, openImgWidth, openImgHeight);
            ivOpen.setImageMatrix(mtxArrow);
            ivOpen.invalidate();
            // Sets the grid column count from the current orientation.
            setColumnNo();
        }
    }

    private void createUI() {
        maxOpacity = 127;
        // The step is the maximum divided by the item count, capped at 16. With 5 items, 127 / 5 =
        // 25, which is capped to 16; with 10 items the step is 12. An empty list leaves the step
        // at 0 and avoids dividing by zero.
        if (arrMainSectionData != null && arrMainSectionData.size() > 0) {
            // This uses the main list's size at the moment createUI runs, so main items parsed
            // later do not change the step.
            mainSectionIncrOpacity = maxOpacity / arrMainSectionData.size();
            if (mainSectionIncrOpacity > 16)
                mainSectionIncrOpacity = 16;
        }
        if (arrAppbarData != null && arrAppbarData.size() > 0) {
            appBarSectionIncrOpacity = maxOpacity / arrAppbarData.size();
            if (appBarSectionIncrOpacity > 16)
                appBarSectionIncrOpacity = 16;
        }
        Utils.Logd("cascading ", "cascading :" + "incrementOpacity:" + mainSectionIncrOpacity
                + " size:" + arrMainSectionData.size() + " maxOpacity:" + maxOpacity);

        HS05AdapterMainSection = new HS05Adapter(mContext, R.layout.hs05_menu_item,
                arrMainSectionData, itembackgroundstyle, mainbuttonbg, mainItemTextColor,
                mainSectionIncrOpacity);
        HS05AdapterAppBar = new HS05Adapter(mContext, R.layout.hs05_menu_item, arrAppbarData,
                itembackgroundstyle, appbbarbuttonbg, appBarItemTextColor, appBarSectionIncrOpacity);

        gvContent.setAdapter(HS05AdapterMainSection);
        gvAppbar.setAdapter(HS05AdapterAppBar);
        setBannerHeight();
        initListener();

        // With no app bar items the open bar is hidden. Otherwise the bottom bar becomes the drag
        // handle, and the panel opens and then closes itself 900 ms later through
        // closingPanelDelay.
        if (arrAppbarData.size() == 0) {
            appBarOpen.setVisibility(View.GONE);
        } else {
            slidingPanel.setDragView(flBottomBar);
            openAppbar();
            Handler mHandler = new Handler();
            mHandler.postDelayed(closingPanelDelay, 900);
        }
    }

    @Override
    protected boolean doParseMainItems() {
        return false;
    }

    @Override
    protected boolean doParseAppBarItems() {
        return false;
    }

    @Override
    protected void createComponentUI() {
        // parseCommonProperties must run before items are parsed, because it sets showMSIconImage
        // and showABIconImage, which each parsed item takes. Until then both are false.
        homeComponentProperties = HomeComponentProperties.getInstance();
        parseCommonProperties();
        configUI();
        setMblurbBtnBG();
    }

    @Override
    protected void createMainItemsUI() {
        parseMainSectionItems();
    }

    @Override
    protected void createAppBarItemsUI() {
        parseAppBarItems();
        createUI();

    }

    private void configUI() {
        // Applies the parsed title, colours, selectors and background images to the views found in
        // init, so init and parseCommonProperties must both run first.
        btnMblurb.initMblurbBtn(instanceId);
        tvBannerTitle.setText(title);
        tvBannerTitle.setTextColor(titlecolor);
        tvBannerTitle.setTextSize(30);
        // A missing or empty subtitle hides its view, so the title stands alone in the banner.
        if (subtitle == null || subtitle.equals("")) {
            tvBannerSubTitle.setVisibility(View.GONE);
        } else {
            tvBannerSubTitle.setVisibility(View.VISIBLE);
            tvBannerSubTitle.setText(subtitle);
            tvBannerSubTitle.setTextColor(subtitlecolor);
        }
        final Bundle bundle = new Bundle();
        bundle.putString("Color", "#999999");
        BitmapUtils.setImageOrColor(mContext, ivBanner, titleImage, true, bundle);

        gvAppbar.setBackgroundColor(appBgColor);
        gvContent.setBackgroundColor(mainBgColor);
        gvContent.setSelector(ColorUtils.getLVSelector(mContext, mainselectedcolor));
        gvAppbar.setSelector(ColorUtils.getLVSelector(mContext, appbarselectedcolor));
        flBottomBar.setBackgroundColor(appBarColor);
        // Without a phrase index the book has no search.
        btnSearch.setVisibility(searchXmlFile.equals("") ? View.GONE : View.VISIBLE);
        final Bundle bundleBG = new Bundle();
        // The background image is limited to twice the screen width.
        bundleBG.putInt("maxWidth", PapyrusConst.SCREEN_WIDTH * 2);
        bundleBG.putString("Color", "#999999");
        BitmapUtils.setHomeScreenBG(mContext, homeComponentProperties.getBgImagePath(),
                new ImageView(mContext), bundleBG);

    }

    private void setMblurbBtnBG() {
        // A header text brightness above 130 selects the normal logo; 130 or below selects the
        // hover logo.
        if (ColorUtils.getBrightness(homeComponentProperties.getHeaderTextColor()) > 130) {
            btnMblurb.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.papertrell_logo_normal));
        } else {
            btnMblurb.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.papertrell_logo_hover));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open app bar, and only leaves the screen when the bar is already
        // closed.
        if (isSlidingPanelVisible)
            closeAppbar();
        else
            super.onBackPressed();
    }

    private void init() {
        componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
        ivOpen = (ImageView) findViewById(R.id.ivOpen);
        appBarOpen = (LinearLayout) findViewById(R.id.flBottomContent);
        flBanner = (FrameLayout) findViewById(R.id.flBannerContent);
        ivLightBox = (ImageView) findViewById(R.id.ivLightBox);
        btnMblurb = (CustomMblurbButton) findViewById(R.id.btnMblurb);
        gvAppbar = (GridView) findViewById(R.id.gvAppbar);
        gvContent = (GridView) findViewById(R.id.gvContent);

        ivBanner = (ImageView) findViewById(R.id.ivBanner);
        tvBannerTitle = (PTextView) findViewById(R.id.tvBannerTitle);
        tvBannerSubTitle = (PTextView) findViewById(R.id.tvBannerSubTitle);
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.slidingPanel);
        flBottomBar = (FrameLayout) findViewById(R.id.flBottomBar);
        // The bottom bar is made 1.2 times the height of the open arrow drawable. For a 50 px
        // drawable the bar is (int) 60.0 = 60 px.
        final LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) flBottomBar.getLayoutParams();
        param.height = (int) (getResources().getDrawable(R.drawable.appbar_open)
                .getIntrinsicHeight() * 1.2);
        flBottomBar.setLayoutParams(param);
        openImage = getResources().getDrawable(R.drawable.appbar_open);
        // The bar and the search button get the fixed ids 1 and 3, so the switch in
        // onButtonClicked can tell them apart.
        flBottomBar.setId(BTN_OPEN_ID);
        btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setId(BTN_SEARCH_ID);

        // Both fades run 600 ms with deceleration. Only fadeIn is started in the shown code, when
        // the bottom bar is tapped.
        fadeIn = GetAnimation.getAlphaAnimation(0, 1, 600);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeOut = GetAnimation.getAlphaAnimation(1, 0, 600);
        fadeOut.setInterpolator(new DecelerateInterpolator());
        gvAppbar.setScrollbarFadingEnabled(true);
        gvContent.setScrollbarFadingEnabled(true);
    }

    private void initListener() {
        flBottomBar.setOnClickListener(onButtonClicked);
        btnSearch.setOnClickListener(onButtonClicked);
        gvContent.setOnItemClickListener(onItemClick);
        gvAppbar.setOnItemClickListener(onItemClick);
        // Runs from createUI, after both grid adapters are set, so item clicks always find an
        // adapter.
        slidingPanel.setPanelSlideListener(panelSlideListener);
    }

    private void trackEvent(String action) {
        final Map<String, String> args = new HashMap<String, String>();
        args.put(instanceId, action);
        TrackEvent(args);
    }

    /**
     * Posted by createUI 900 ms after opening the app bar, so it closes again after a short
     * preview.
     */
    private Runnable closingPanelDelay = new Runnable() {
        @Override
        public void run() {
            closeAppbar();
        }
    };

    private void openAppbar() {
        // The flag is set here directly, and onPanelExpanded sets it again once the panel reports
        // the state.
        slidingPanel.expandPane();
        isSlidingPanelVisible = true;
    }

    private void closeAppbar() {
        slidingPanel.collapsePane();
        isSlidingPanelVisible = false;
    }

    private int openImgWidth;
    private int openImgHeight;
    private Matrix mtxArrow = new Matrix();
    private SlidingUpPanelLayout.PanelSlideListener panelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // Rotation goes from 180 degrees when expanded (offset 0) to 0 degrees when collapsed
            // (offset 1).
            mtxArrow.setRotate((1 - slideOffset) * 180, openImgWidth, openImgHeight);
            ivOpen.setImageMatrix(mtxArrow);
            // Light box alpha falls linearly from 150 expanded (offset 0) to 0 collapsed (offset 1). For example,
            // offset 0.5 gives 75.
            final int newColor = Color.argb((int) (150 * (1 - slideOffset)), 0, 0, 0);
            ivLightBox.setBackgroundColor(newColor);
            ivOpen.invalidate();
        }

        @Override
        public void onPanelExpanded(View panel) {
            // These two callbacks keep the flag right when the user drags the panel instead of
            // going through openAppbar or closeAppbar.
            isSlidingPanelVisible = true;
        }

        @Override
        public void onPanelCollapsed(View panel) {
            isSlidingPanelVisible = false;
        }
    };

    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> list, View view, int pos, long arg3) {
            // The item is looked up through the clicked grid's own adapter, so one listener serves
            // both the main grid and the app bar grid.
            final HS05Data menulist = (HS05Data) ((Adapter) list.getAdapter()).getItem(pos);
            openComponent(mContext, menulist.getCaption(), menulist.getAction(),
                    menulist.getActionParameters(), menulist.getInternalLink(), null);
        }
    };

    private View.OnClickListener onButtonClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case BTN_OPEN_ID:
                // Tapping the bottom bar only makes the light box visible and fades it in; its
                // darkness comes from the colour set in onPanelSlide.
                ivLightBox.setVisibility(View.VISIBLE);
                ivLightBox.setAnimation(fadeIn);
                ivLightBox.startAnimation(fadeIn);
                break;
            case BTN_CLOSE_ID:
                closeAppbar();
                break;
            case BTN_SEARCH_ID:
                // The book's phrase index, named by the SearchXmlFile property.
                startActivity(new Intent(mContext, HomeSearchActivity.class).putExtra("xpath", searchXmlFile));
                break;
            }

        }
    };

    private HS05Adapter HS05AdapterMainSection;
    private HS05Adapter HS05AdapterAppBar;
    private ImageView ivBanner;
    DisplayImageOptions options;

    private void parseCommonProperties() {
        final HashMap<String, String> mapMainProperties = mapComponentProperties;
        // The search button in configUI is hidden when this value equals the empty string.
        searchXmlFile = Utils.getKeyValue(mapMainProperties, "SearchXmlFile", "");
        final String mainsectionbtnTextColor = Utils.getKeyValue(mapMainProperties,
                "MainSectionButtonTextColor", "#ffffff");

        // Only a value that starts with "#" goes to Color.parseColor; any other value leaves the
        // colour at its -1 starting value.
        if (mainsectionbtnTextColor.startsWith("#")) {

            mainItemTextColor = Color.parseColor(mainsectionbtnTextColor);

        }

        // The other colours go through parseStringToColor, each with its own fallback string.
        appBarItemTextColor = TextUtils.parseStringToColor(Utils.getKeyValue(mapMainProperties,
                "AppBarTextColor", "#ffffff"), "#ffffff");

        mainBgColor = TextUtils.parseStringToColor(Utils.getKeyValue(mapMainProperties,
                "MainSectionBackgroundColor", "#ff0000"), "#ff0000");
        appBgColor = TextUtils.parseStringToColor(Utils.getKeyValue(mapMainProperties,
                "AppBarBackgroundColor", "#ff0000"), "#ff0000");
        titleImage = Utils.getKeyValue(mapMainProperties, "TitleImage", "");
        title = Utils.getKeyValue(mapMainProperties, "Title", "");
        subtitle = Utils.getKeyValue(mapMainProperties, "SubTitle", "");
        titlecolor = TextUtils.parseStringToColor(Utils.getKeyValue(mapMainProperties,
                "TitleNameTextColor", "#ff0000"), "#ff0000");
        subtitlecolor = TextUtils.parseStringToColor(Utils.getKeyValue(mapMainProperties,
                "SubTitleTextColor", "#ff0000"), "#ff0000");
        mainbuttonbg = Utils.getKeyValue(mapMainProperties, "MainSectionButtonBackground",
                "#ff0000");
        appbbarbuttonbg = Utils.getKeyValue(mapMainProperties, "AppBarButtonBackground", "#ff0000");
        String key = Utils.getKeyValue(mapMainProperties, "MainSectionSelectedItemColor",
                "#44bbbbbb");
        // An empty value is swapped for the default too, so the selector always gets a non-empty
        // colour string.
        mainselectedcolor = key.equals("") ? "#44bbbbbb" : key;
        key = Utils.getKeyValue(mapMainProperties, "AppBarSelectedItemColor", "#44bbbbbb");
        appbarselectedcolor = key.equals("") ? "#44bbbbbb" : key;
        itembackgroundstyle = Utils.getKeyValue(mapMainProperties, "ItemBackgroundStyle",
                "Gradient");
        appBarColor = TextUtils.parseStringToColor(Utils.getKeyValue(mapMainProperties,
                "AppBarColor", "#ffffff"), "#ffffff");
        // Boolean.parseBoolean returns true only for "true", ignoring case, so any other value
        // turns the icons off.
        showMSIconImage = Boolean.parseBoolean(Utils.getKeyValue(mapMainProperties,
                "ShowMSIconImage", "true", true));
        showABIconImage = Boolean.parseBoolean(Utils.getKeyValue(mapMainProperties,
                "ShowABIconImage", "true", true));
    }

    private void parseMainSectionItems() {
        final ArrayList<HashMap<String, String>> propertymaplist = propertyMapMainItems;
        if (propertymaplist != null) {
            for (HashMap<String, String> propertymap : propertymaplist) {
                // ActionParameters and InternalLink come straight from HashMap.get, so they are
                // null when absent; the other fields default to "".
                final String actionParams = propertymap.get("ActionParameters");
                final String internalLink = propertymap.get("InternalLink");
                // Items are appended in property order and the list is not cleared first, so each
                // call adds another full set.
                arrMainSectionData.add(new HS05Data(Utils.getKeyValue(propertymap, "Caption", ""),
                        Utils.getKeyValue(propertymap, "SubCaption", ""), Utils.getKeyValue(propertymap,
                        "IconImage", ""), Utils.getKeyValue(propertymap, "Action", ""), actionParams,
                        internalLink, Utils.getKeyValue(propertymap, "UID", ""), showMSIconImage));
            }
        }

    }

    private void parseAppBarItems() {
        final ArrayList<HashMap<String, String>> propertymaplist = propertyMapAppBarItems;
        if (propertymaplist != null) {
            if (propertymaplist.size() > 0) {
                // The open bar is shown here when items exist, and createUI hides it again when
                // the list is empty.
                appBarOpen.setVisibility(View.VISIBLE);
            }

            for (HashMap<String, String> propertymap : propertymaplist) {
                final String actionParams = propertymap.get("ActionParameters");
                final String internalLink = propertymap.get("InternalLink");
                arrAppbarData.add(new HS05Data(Utils.getKeyValue(propertymap, "Caption", ""),
                        Utils.getKeyValue(propertymap, "SubCaption", ""), Utils.getKeyValue(propertymap,
                        "IconImage", ""), Utils.getKeyValue(propertymap, "Action", ""), actionParams,
                        internalLink, Utils.getKeyValue(propertymap, "UID", ""), showABIconImage));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // All layout updates are skipped unless PapyrusConst.ALLOW_SCREEN_ROTATION is set.
        if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
            setBannerHeight();
            setColumnNo();
            if (HS05AdapterMainSection != null) {
                // Each adapter is refreshed only if createUI has already built it; before that the
                // fields are null.
                HS05AdapterMainSection.setAlternateColor();
                HS05AdapterMainSection.notifyDataSetChanged();
            }
            if (HS05AdapterAppBar != null) {
                HS05AdapterAppBar.setAlternateColor();
                HS05AdapterAppBar.notifyDataSetChanged();
            }
        }
    }

    private void setBannerHeight() {
        // Screen dimensions are re-read first, so the banner height follows the current
        // orientation and not the one at start.
        DisplayUtils.setCurrentScreenDimension(mContext);
        flBanner = (FrameLayout) findViewById(R.id.flBannerContent);
        // A landscape screen gets a banner 60% of its height, and a portrait or square screen gets
        // 40%. At 1080 px high in landscape that is (int) (1080 * 0.6f) = 648; at 1920 px in
        // portrait it is 768.
        if (DisplayUtils.CURRENT_DISPLAY_HEIGHT < DisplayUtils.CURRENT_DISPLAY_WIDTH) {
            final int percentage = 60;

            flBanner.getLayoutParams().height = (int) (DisplayUtils.CURRENT_DISPLAY_HEIGHT * (percentage / 100.0f));
        } else {
            final int percentage = 40;
            flBanner.getLayoutParams().height = (int) (DisplayUtils.CURRENT_DISPLAY_HEIGHT * (percentage / 100.0f));
        }
    }

    private void setColumnNo() {
        // Portrait shows one column in each grid; every other orientation shows two.
        final int col = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1
                : 2;
        gvContent.setNumColumns(col);
        gvAppbar.setNumColumns(col);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Bitmaps and drawables under rlparent are released, and then the grids and context are
        // dropped so this activity no longer holds them.
        Utils.onHSDestroy();
        BitmapUtils.recycleBitmapOnDestroy(mContext);
        BitmapUtils.unbindDrawables(findViewById(R.id.rlparent));
        gvContent = null;
        gvAppbar = null;
        mContext = null;
        System.gc();
    }
}
