/*
 * Shows a series of HTML pages, read from a content file, in a swipeable ViewPager. A slide-in
 * settings bar holds a seek bar and previous/next buttons, and a header's text follows the current
 * page. onCreate reads the component properties and the intent extras, builds the page list and
 * hands it to FF04PagerAdapter. The position is tracked two ways: pageNo is the adapter's virtual
 * item index, which in looping mode runs far past the page count, and currIndex is that index
 * reduced modulo the page count. The seek bar, buttons, swipe listener and loadPage keep these two
 * values in step.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.EnumForcedOrientations;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.customviews.SwipeWebView;
import net.dravafen.papertrell.utils.AndroidBug5497Workaround;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class FF04 extends PapyrusBaseLibraryActivity {

	/**
	 * View ids assigned in init so that one click listener can tell the buttons apart by getId;
	 * the page buttons reuse the same two ids as btnNext and btnPrev.
	 */
	private static final int BTN_NEXT_ID = 0;
	private static final int BTN_PREV_ID = 1;
	private static final int GALLERY_ID = 2;
	private Context mContext;
	private SeekBar seekBar;
	private ViewPager viewPager;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ImageButton btnpagePrev;
	private ImageButton btnpageNext;
	private ExtraParamsData extraParamsData;
	private boolean randomizeStart = false;
	private RelativeLayout llSettings;
	private FreeFlowHeader ffHeader;
	private EnumForcedOrientations fOrientations;
	private String headerText, forcedOrientations, instanceId;
	private int headerTextColor, headerTextVisiblity;
	int indexNo;
	
	/**
	 * Each map describes one page. renderPages replaces this list, and the same list object is
	 * then passed to the adapter.
	 */
	private ArrayList<HashMap<String, String>> arrPageList = new ArrayList<HashMap<String, String>>();
	/**
	 * Comes from the Loop property in renderHeader, with true as the default, and is set false
	 * when there is at most one page.
	 */
	private boolean isLooping = true;
	/**
	 * Virtual ViewPager item index. In looping mode it starts near the middle of the adapter's
	 * range, so the user can move in both directions.
	 */
	private int pageNo;
	private int currIndex = 0;
	private SwipeWebView prevWebView = null;
	/**
	 * Zero-based index of the page to open first; a value of -1 means none was found, and no
	 * initial loadPage happens.
	 */
	private int firstPageIndex = -1;
	private String contentFile;
	private PTextView t_switchPageLabel;
	private Drawable dr_slide_point_normal;
	private Drawable dr_slide_point_touch;
	private String componentInstanceID;
	private ComponentData componentData;
	private ImageView ivheaderShadow;
	/**
	 * Gate for showBar and hideBar. It stays false when there is one page or none, so the bar
	 * never animates then.
	 */
	private boolean canShowBar;
	
	private SwipeWebView.WebViewScrollListener wvScrollListener = new SwipeWebView.WebViewScrollListener() {
		
		// A tap inside a page toggles the settings bar, while scrolling up only hides it.
		@Override
		public void onSingleTap() {
			isSliderVisible = !isSliderVisible;
			if(isSliderVisible){
				showBar();
			}else{
				hideBar();
			}
		}
		
		@Override
		public void onScrollup() {
			if(isSliderVisible){
				hideBar();
			}
		}
	};
	
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		
		// Runs after a swipe and also after loadPage's setCurrentItem. Example with 4 pages:
		// virtual position 203 gives real index 3, which drives the seek bar and the header
		// details.
		@Override
		public void onPageSelected(int position) {
			pageNo = position;
			int realPageIndex = pageNo % arrPageList.size();
			currIndex = realPageIndex;
			setSeekProgress(realPageIndex);
			Utils.Logd("swipe loadPage", "swipe loadPage pageIndex:" + currIndex + ": isLooping:" + isLooping);
			FFUtils.setMblurbDetails(mContext, ffHeader, realPageIndex, arrPageList, instanceId, false);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		
		@Override
		public void onPageScrollStateChanged(int state) {}
		
	};
	
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// setSeekProgress calls setProgress itself, which arrives here with fromUser false, so
			// this check keeps that call from re-entering.
			if (fromUser) {
				setSeekProgress(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if(PapyrusConst.DEVICE_API_LEVEL >= 11)
			{
				seekBar.setThumb(dr_slide_point_touch);
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

			if (PapyrusConst.DEVICE_API_LEVEL >= 11) {
				seekBar.setThumb(dr_slide_point_normal);

			}
			// Shifts the virtual index by the distance the seek bar moved from the current real
			// page, so the pager stays in the same cycle. Example: pageNo 202 and currIndex 2,
			// dragged to 0, gives pageNo 200.
			if (seekBar.getProgress() > currIndex) {
				pageNo = pageNo + (seekBar.getProgress() - currIndex);
			}
			if (seekBar.getProgress() < currIndex) {
				pageNo = pageNo - (currIndex - seekBar.getProgress());
			}
			loadPage(pageNo);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity closes itself instead of rebuilding from saved state; the adapter
		// saves no state either.
		if (savedInstanceState != null) {
			finish();
		} else {
			setContentView(R.layout.ff04);
			DisplayUtils.setScreenConfiguration(this);
			// The order matters. init finds the views, and setExtraParams sets contentFile from
			// the intent before renderHeader may fall back to the ContentFile property.
			// renderPages then needs that contentFile to build arrPageList.
			init();
			setExtraParams();
			initListener();
			renderHeader();
			renderBackground();
			renderPages();
			// Keeps two pages on each side alive, so the neighbouring WebViews are already loaded
			// before a swipe.
			viewPager.setOffscreenPageLimit(2);
			if( arrPageList != null && arrPageList.size() > 0){
				FF04PagerAdapter adapter = new FF04PagerAdapter(mContext, arrPageList,extraParamsData,wvScrollListener,isLooping,instanceId,contentFile,componentInstanceID);
				viewPager.setAdapter(adapter);
				if(isLooping){
					// Starts at a multiple of the page count, halfway through the adapter's
					// size*100 items. Example with 4 pages: 4*50 = 200, and 200 % 4 = 0, so item
					// 200 is page 0 with about 200 items on each side.
					pageNo = arrPageList.size() * 50;
					pageNo -= pageNo % arrPageList.size();
				}
				else{
					pageNo = 0;
				}
				// Seek range is 0 to size-1, one step per page.
				seekBar.setMax(arrPageList.size()-1);
				if(arrPageList.size() <= 1){
					canShowBar = false;
					isLooping = false;
				}
				else{
					canShowBar = true;
					llSettings.setVisibility(View.VISIBLE);
					showBar();
				}
				// renderPages turns the content file's start value into a zero-based index. Only
				// when that index is negative does FFUtils derive one from the navigation target.
				if(firstPageIndex < 0) {
					firstPageIndex = FFUtils.getFirstPageIndex(extraParamsData.getNavigateToIndex(), arrPageList,extraParamsData.getFilePath());
				}
				// A random start replaces any configured start unless the activity was opened
				// through navigation.
				if(randomizeStart && !extraParamsData.isFromNavigation())
					firstPageIndex = (int) (Math.random()*arrPageList.size());
				FFUtils.setMblurbDetails(mContext, ffHeader, firstPageIndex, arrPageList, instanceId, true);
				if(firstPageIndex != -1){
					seekBar.setProgress(firstPageIndex);
					// Adds the offset to the cycle start: page 2 of 4 gives 200 + 2 = 202.
					pageNo = firstPageIndex + pageNo;
					loadPage(pageNo);
					setSeekProgress(firstPageIndex);
				}
					
			}
		}
	}

	private void init() {
		mContext = this;
		// Reads the component from a static field of the base library, which must be filled before
		// this activity starts because it is dereferenced at once.
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		componentInstanceID = componentData.getInstanceID();
		// renderPages may replace this value with an instance id taken from the content file.
		instanceId = getIntent().getStringExtra("instnaceId");
		viewPager = (ViewPager) findViewById(R.id.viewSwitcher);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		btnPrev = (ImageButton) findViewById(R.id.btnPrev);
		btnNext = (ImageButton) findViewById(R.id.btnNext);
		btnpagePrev = (ImageButton) findViewById(R.id.btnpagePrev);
		btnpageNext = (ImageButton) findViewById(R.id.btnpageNext);

		ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
		t_switchPageLabel = (PTextView) findViewById(R.id.btnPageLabel);

		// Overwrites the layout ids with the fixed constants that the click listener switches on;
		// both button pairs end up with the same two ids.
		btnNext.setId(BTN_NEXT_ID);
		btnPrev.setId(BTN_PREV_ID);

		/*" set Ids to new buttons"*/

		btnpageNext.setId(BTN_NEXT_ID);
		btnpagePrev.setId(BTN_PREV_ID);

		dr_slide_point_normal = getResources().getDrawable(R.drawable.slide_point); 
		dr_slide_point_touch = getResources().getDrawable(R.drawable.slide_point_ontouch);

		llSettings = (RelativeLayout) findViewById(R.id.llSettings);
		ffHeader = (FreeFlowHeader) findViewById(R.id.llHeader);
		showBar();

		BitmapUtils.setheadershadowImg(mContext, ivheaderShadow);
		t_switchPageLabel.setText("1");
		t_switchPageLabel.setText("");
		Animation inAnimationLabel = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
		Animation outAnimationLabel = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
		inAnimationLabel.setDuration(100);
		outAnimationLabel.setDuration(100);
		t_switchPageLabel.setAnimation(inAnimationLabel);
		t_switchPageLabel.setAnimation(outAnimationLabel);
		/** Fix for soft keys */
		AndroidBug5497Workaround.assistActivity(this);
	}

	/**
	 * Moves the virtual index back one page; only non-looping mode clamps at the first page. With
	 * loadPage false, pageNo changes but the pager does not move.
	 */
	private void gotoPrevPage(boolean loadPage) {
		Utils.Logd("swipe gotoPrevPage", "swipe gotoPrevPage :" + currIndex + ": isLooping:" + isLooping);
		pageNo--;
		if (!isLooping && pageNo < 0) {
			pageNo = 0;
		}
		if (loadPage) {
			loadPage(pageNo);
		}
	}

	/**
	 * Non-looping mode clamps at the last page: with 5 pages the index stays at 4.
	 */
	private void gotoNextPage(boolean loadPage) {
		Utils.Logd("swipe gotoNextPage", "swipe gotoNextPage :" + currIndex + ": isLooping:" + isLooping);
		pageNo++;
		if (!isLooping && pageNo >= arrPageList.size()) {
			pageNo = arrPageList.size() - 1;
		}
		if (loadPage) {
			loadPage(pageNo);
		}
	}
	
	/**
	 * Sets currIndex and the header details before moving the pager. setCurrentItem without smooth
	 * scrolling then fires onPageSelected, which repeats the same updates for the same index.
	 */
	private void  loadPage(int pageIndex) {
		currIndex = pageIndex % arrPageList.size();
		Utils.Logd("swipe loadPage", "swipe loadPage pageIndex:" + currIndex + ": isLooping:" + isLooping);
		FFUtils.setMblurbDetails(mContext, ffHeader, currIndex, arrPageList, instanceId, false);
		setSeekProgress(currIndex);
		viewPager.setCurrentItem(pageIndex, false);
	}

	private void setExtraParams() {
		// contentFile may still be null after this call; renderHeader then tries the ContentFile
		// property.
		extraParamsData = FFUtils.getExtraParams(getIntent());
		contentFile = extraParamsData.getContentFile();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Points the shared CustomWebClient at this activity each time it returns to the
		// foreground.
		CustomWebClient.setContext(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops audio started through CustomWebClient and lets the header release what it holds.
		CustomWebClient.releaseAudio();
		if(ffHeader != null){
			ffHeader.onDestroy();
		}
		if(prevWebView != null)
		{
			prevWebView.loadUrl("");
		}
	}
	
	private void initListener() {
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		btnNext.setOnClickListener(onClickListener);
		btnPrev.setOnClickListener(onClickListener);
		btnpageNext.setOnClickListener(onClickListener);
		btnpagePrev.setOnClickListener(onClickListener);
		viewPager.setOnPageChangeListener(pageChangeListener);
	}

	

	/**
	 * Slides the bar out with a translate animation that is built once and reused; setFillAfter
	 * keeps the end position. AnimListener marks the layout invisible when the animation starts,
	 * and the seek bar and main buttons are disabled so the hidden controls take no touches.
	 */
	private void hideBar() {
		if(canShowBar)
		{
			Utils.Logd("barHide", "barHide");
			isSliderVisible = false;
			if (taHideBar == null) {
				taHideBar = GetAnimation.getTranslateAnim(0, 0, 0, 1, 300, 1);
				taHideBar.setFillAfter(true);
			}
			taHideBar.setAnimationListener(new AnimListener(AnimListener.ANIM_HIDE_BAR));
			llSettings.setAnimation(taHideBar);
			llSettings.startAnimation(taHideBar);
	
			seekBar.setEnabled(false);
			seekBar.setClickable(false);
	
			btnNext.setEnabled(false);
			btnNext.setClickable(false);
			btnPrev.setEnabled(false);
			btnPrev.setClickable(false);
			llSettings.setEnabled(false);
			llSettings.setClickable(false);
		}
	}

	private TranslateAnimation taShowBar = null;
	private TranslateAnimation taHideBar = null;
	/**
	 * Read by both tap listeners to choose between showBar and hideBar.
	 */
	private boolean isSliderVisible = false;

	/**
	 * Mirror of hideBar. It makes the layout visible first so the slide-in can be seen, then
	 * re-enables the controls.
	 */
	private void showBar() {
		if(canShowBar)
		{
			Utils.Logd("barShow", "barShow");
			isSliderVisible = true;
			
			llSettings.setVisibility(View.VISIBLE);
	
			if (taShowBar == null) {
				taShowBar = GetAnimation.getTranslateAnim(0, 0, 1, 0, 300, 1);
				taShowBar.setFillAfter(true);
			}
			llSettings.setAnimation(taShowBar);
			llSettings.startAnimation(taShowBar);
	
			seekBar.setEnabled(true);
			seekBar.setClickable(true);
	
			btnNext.setEnabled(true);
			btnNext.setClickable(true);
			btnPrev.setEnabled(true);
			btnPrev.setClickable(true);
			llSettings.setEnabled(true);
			llSettings.setClickable(true);
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Because the two button pairs share ids, one case handles each direction, and the
			// pager moves immediately.
			switch (v.getId()) {
			case BTN_NEXT_ID:
				gotoNextPage(true);
				break;
			case BTN_PREV_ID:
				gotoPrevPage(true);
				break;
			case GALLERY_ID: {
					isSliderVisible = !isSliderVisible;
					if (isSliderVisible)
						showBar();
					else
						hideBar();
				}
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Ignores any index outside 0 to size-1. Element 1 of the page details becomes both the header
	 * text and the page label.
	 */
	private void setSeekProgress(int position) {
		if(position >= 0 && position < arrPageList.size())
		{
			seekBar.setProgress(position);
			String[] arrPageDetails = FFUtils.getCurrPageDetails(arrPageList.get(position),instanceId);
			ffHeader.setHeaderText(arrPageDetails[1], headerTextColor, headerTextVisiblity);
			t_switchPageLabel.setText(arrPageDetails[1]);
		}
	}

	private void renderBackground() {
		if (!HomeComponentProperties.getInstance().getBgImagePath().equals("")) {
			try {
				Bundle bundle = new Bundle();
				bundle.putInt("insamplesize", 4);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void renderPages() 
	{
		// The result holds the page list, an optional instance id and a one-based start page. The
		// -1 below makes the start page zero-based, so a start of 0 leaves it negative and
		// onCreate asks FFUtils instead.
		Object[] objPageDetails = FFUtils.getArrayPagesList(contentFile, componentData.getXmlParser());
		arrPageList = (ArrayList<HashMap<String, String>>) objPageDetails[0];
		if(objPageDetails[1] != null)
			instanceId = (String) objPageDetails[1];
		firstPageIndex = (Integer) objPageDetails[2]  -1;
		// The header finds the visible WebView by the tag the adapter gives each page, which is
		// built from the virtual item index.
		ffHeader.setHeaderListener(new FreeFlowHeader.FreeFlowHeaderListener() {
			
			@Override
			public WebView getWebView() {
				return (WebView) viewPager.findViewWithTag("pager_" + viewPager.getCurrentItem());
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clears the last-read details stored under the key contextkey.
		Utils.clearlastFFReadDetails(mContext, "contextkey");
	}
	private void renderHeader() 
	{
		// Only the first property map of the content section is read; missing keys fall back to
		// the defaults given here.
		ArrayList<HashMap<String, String>> propertymaplist = DataProcessor.parseProperties("/sections/section[@name='content']/properties",this.componentData);
		if (propertymaplist != null && propertymaplist.size() > 0) 
		{
			HashMap<String, String> mapPropertyList = propertymaplist.get(0);
			String headerimage = Utils.getKeyValue(mapPropertyList, "HeaderBackground", "");

			headerText = Utils.getKeyValue(mapPropertyList, "HeaderText", "");
			// parseBoolean ignores case, so True, true and TRUE all enable looping; any other text
			// disables it.
			isLooping = Boolean.parseBoolean(Utils.getKeyValue(mapPropertyList, "Loop","True"));
			if (!headerimage.equals("")) {
				Bundle bundleargs = new Bundle();
				bundleargs.putBoolean("disableSampleSize", true);
				ffHeader.setHeaderImage(headerimage);
			}
			this.randomizeStart = Boolean.parseBoolean(Utils.getKeyValue(mapPropertyList,"RandomizeStart", "False"));
			boolean showHeaderText = Boolean.parseBoolean(Utils.getKeyValue(mapPropertyList,"ShowHeaderText", "False"));
			headerTextVisiblity = (showHeaderText)?View.VISIBLE:View.GONE;
			headerTextColor = TextUtils.parseStringToColor(Utils.getKeyValue(mapPropertyList,"HeaderTextColor", "#ffffff"),"#ffffff");
			forcedOrientations = Utils.getKeyValue(mapPropertyList,"ForcedOrientations", "");

			// renderHeader is called from onCreate on the UI thread, so this runs at once. A
			// non-empty ForcedOrientations value locks the orientation; otherwise the default
			// screen configuration is applied again.
			runOnUiThread(new Runnable() {
				public void run() 
				{
					if (!forcedOrientations.equals(null)&& !forcedOrientations.equals("")) 
					{
						fOrientations = EnumForcedOrientations.getEnum(forcedOrientations);
						DisplayUtils.setScreenForcedOrientations(fOrientations, (Activity) mContext);
					} else 
					{
						DisplayUtils.setScreenConfiguration((Activity) mContext);
					}
					ffHeader.setHeaderText(headerText,headerTextColor, headerTextVisiblity);
				}
			});
			// A content file from the intent wins; the ContentFile property is only a fallback.
			if (this.contentFile == null) 
			{
				if (mapPropertyList.get("ContentFile") != null) 
				{
					this.contentFile = mapPropertyList.get("ContentFile");
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ffHeader.onConfigurationChanged();
	}

	/**
	 * Only the start callback acts: a hide animation marks the bar invisible and disabled, and
	 * ANIM_FADE_OUT_LABEL hides the page label. The other types do nothing here.
	 */
	private class AnimListener implements Animation.AnimationListener {

		public static final int ANIM_HIDE_BAR = 0;
		public static final int ANIM_FADE_OUT_LABEL = 1;
		public static final int ANIM_SHOW_GALLERY = 2;
		public static final int ANIM_SHOW_COVERFLOW = 3;

		private int animType = -1;

		public AnimListener(int animType) {
			this.animType = animType;
		}

		@Override
		public void onAnimationEnd(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (animType == ANIM_HIDE_BAR) {
				llSettings.setVisibility(RelativeLayout.INVISIBLE);
				llSettings.setEnabled(false);
			} else if (animType == ANIM_FADE_OUT_LABEL) {
				t_switchPageLabel.setVisibility(View.INVISIBLE);
			}
		}

	}
}
