/*
 * Builds a vertical shelf with one row per GroupData, choosing the layout from the group type.
 * Banner and embedded-video groups inflate the banner layout. List groups get a title, a hidden
 * see-all button and a StoreListView inside a horizontal scroller. Each row is tagged with its
 * group name so it can be found again. mStatusChecker, posted on mHandler, advances every
 * registered banner pager every mInterval ms while both shouldBannerScoll and isViewActive are
 * true. The pager touch listener pauses and restarts that cycle, and the lifecycle methods forward
 * to StoreListView's static methods and start or stop it.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.GroupData;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.CirclePageIndicator;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.MathUtils;
import net.dravafen.papertrell.utils.OnTouchScaleAnimator;

public class BookShelf extends LinearLayout {

	//group types
	public static final String GROUP_TYPE_BANNER="banner";
	public static final String GROUP_TYPE_LIST="list";
	public static final String GROUP_TYPE_EMBEDDED_VIDEO="embeddedvideo";

	private Context mContext;

	private LayoutInflater inflator;

	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayerOptions;

	private Handler mHandler;
	private boolean shouldBannerScoll=true;
	private boolean isViewActive=false;	
	private ArrayList<GroupData> arrGroups=null;
	private HashMap<String, TitleObject> mapTitles=null;

	/**
	 * Delay in milliseconds between automatic banner advances.
	 */
	private int mInterval = 6000; 

	/**
	 * Holds only banner pagers, added when their adapter is first set; embedded-video pagers are
	 * never added, so they do not auto-scroll.
	 */
	private ArrayList<ViewPager> arrviewpager=new ArrayList<ViewPager>();

	private ArrayList<StoreListView> arrStoreListViews = new ArrayList<StoreListView>();

	/**
	 * Reposts itself only while both flags hold; once a run sees a false flag the chain ends until
	 * onResume, a touch-up or configUI starts it again. With three pages the order is 0, 1, 2, 0.
	 */
	Runnable mStatusChecker = new Runnable() {
		public void run() {
			if(shouldBannerScoll && isViewActive){
				for(int i=0;i<arrviewpager.size();i++){
					ViewPager viewPager=arrviewpager.get(i);
					if(viewPager.getAdapter().getCount()>1){
						// current is the last slide
						if(viewPager.getCurrentItem() == viewPager.getAdapter().getCount()-1){
							viewPager.setCurrentItem(0, true);
						}else{
							// The tag is used as the step size, so each advance moves exactly one
							// page forward.
							viewPager.setTag(1);
							int current=viewPager.getCurrentItem();
							viewPager.setCurrentItem(current+(int)viewPager.getTag(), true);
						}
					}
				}
				mHandler.postDelayed(mStatusChecker, mInterval);
			}
		}
	};

	private AlphaAnimation fadeIn=null;

	private OnTouchListener pagerTouchListener= new OnTouchListener() {
		int dragthreshold = 30;
		private int downX, downY;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Keeps parent views from taking over horizontal drags meant for the pager.
			v.getParent().requestDisallowInterceptTouchEvent(true);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A pending run that fires during a touch finds isViewActive false, so it neither
				// advances nor reposts.
				isViewActive=false;
				break;
			case MotionEvent.ACTION_UP:
				// Removing the pending run first stops a second chain from starting, and the next
				// advance waits a full interval after the finger lifts.
				mHandler.removeCallbacks(mStatusChecker);
				isViewActive=true;
				mHandler.postDelayed(mStatusChecker, mInterval);
				break;
			case MotionEvent.ACTION_MOVE:
				isViewActive=false;
				break;
			}
			// Returning false lets the ViewPager still handle the touch itself.
			return false;
		}
	};

	public BookShelf(Context context,ArrayList<GroupData> arrGroups,HashMap<String, TitleObject> mapTitles) {
		super(context);
		this.mContext=context;
		this.arrGroups=arrGroups;
		this.mapTitles=mapTitles;
		init();
		// Must be set before configUI, whose direct run of mStatusChecker would otherwise not
		// start the repost chain.
		isViewActive=true;
		configUI();
	}

	public void init(){
		setOrientation(LinearLayout.VERTICAL);
		inflator=(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		// Shows placeholder drawables for empty or failed URIs and caches images on disk. RGB_565
		// uses two bytes per pixel instead of four for ARGB_8888.
		imageDisplayerOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_poster)
		.showImageOnFail(R.drawable.defaultimg)
		.resetViewBeforeLoading()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		// Bound to the looper of the thread that constructs the view, so mStatusChecker runs
		// there.
		mHandler= new Handler();
	}

	public void refreshBookShelf(ArrayList<GroupData> arrGroups,HashMap<String, TitleObject> mapTitles){
		this.arrGroups=arrGroups;
		this.mapTitles=mapTitles;
		configUI();
	}

	private void configUI(){
		if(arrGroups!=null){
			BitmapUtils.unbindDrawables(findViewById(R.id.llMainParent));
			StoreListView.clearPreviousBooks(mContext);
			// Because every child is removed before the rows are added, findViewWithTag in the add
			// methods only finds a row when an earlier group in the same pass has the same name.
			// That row is then moved to the end.
			removeAllViews();
			arrviewpager.clear();
			if(arrGroups!=null){
				for(int i=0;i<arrGroups.size();i++){
					addRow(i);
				}
			}
			StoreListView.onResume();
			mHandler.removeCallbacks(mStatusChecker);
			// Running it directly advances each banner pager one page at once, then schedules the
			// next advance after mInterval.
			mStatusChecker.run();
		}
	}

	private void addRow(int i){
		GroupData groupData=arrGroups.get(i);
		String groupType=groupData.getGroupType();
		ArrayList<HashMap<String, String>> arrBooksForGroup=groupData.getArrGroupItems();
		// Matching ignores case, and a group whose type matches none of the three constants adds
		// no row.
		if(groupType.equalsIgnoreCase(GROUP_TYPE_BANNER)){
			addGroupBanner(arrBooksForGroup,groupData.getGroupName());
		}else if(groupType.equalsIgnoreCase(GROUP_TYPE_LIST)){
			addGroupList(arrBooksForGroup,groupData.getDisplayText(),i,groupData.getGroupName());
		}else if(groupType.equalsIgnoreCase(GROUP_TYPE_EMBEDDED_VIDEO)){
			addGroupEmbedded(arrBooksForGroup,groupData.getGroupName());
		}
	}

	private void addGroupEmbedded(ArrayList<HashMap<String, String>> arrBooksForGroup,String groupName){
		try{
			LinearLayout llParent=(LinearLayout) findViewWithTag(groupName);
			if(llParent==null){
				// Reuses the banner layout, but no adapter or touch listener is set on its pager.
				llParent = (LinearLayout) inflator.inflate(R.layout.custom_bookshelf_type_banner, null, false);
				llParent.setTag(groupName);
			}else{
				removeView(llParent);
			}
			addView(llParent);
			if(arrBooksForGroup.size()>1){
				shouldBannerScoll=true;
			}
			ViewPager viewPager = (ViewPager) llParent.findViewById(R.id.viewPager);
			viewPager.getLayoutParams().height = MathUtils.getRatioOf(PapyrusConst.SCREEN_HEIGHT, 300, 900); 
			CirclePageIndicator indicator = (CirclePageIndicator)llParent.findViewById(R.id.indicator);
			indicator.showIndexNo(false);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void addGroupBanner(ArrayList<HashMap<String, String>> arrBooksForGroup,String groupName){
		try{

			LinearLayout llParent=(LinearLayout) findViewWithTag(groupName);

			if(llParent==null){
				llParent = (LinearLayout) inflator.inflate(R.layout.custom_bookshelf_type_banner, null, false);
				llParent.setTag(groupName);
			}else{
				removeView(llParent);
			}
			addView(llParent);

			if(arrBooksForGroup.size()>1){
				shouldBannerScoll=true;
			}

			ViewPager viewPager = (ViewPager) llParent.findViewById(R.id.viewPager);
			viewPager.getLayoutParams().height = MathUtils.getRatioOf(PapyrusConst.SCREEN_HEIGHT, 300, 900); 

			CirclePageIndicator indicator = (CirclePageIndicator)llParent.findViewById(R.id.indicator);
			indicator.showIndexNo(false);

			// An existing adapter means the row was reused; its data is replaced instead of
			// registering the pager a second time.
			BannerPagerAdapter pagerAdapter =(BannerPagerAdapter) viewPager.getAdapter();
			if (pagerAdapter == null) {
				pagerAdapter=new BannerPagerAdapter(mContext,arrBooksForGroup,mapTitles);
				arrviewpager.add(viewPager);
				viewPager.setAdapter(pagerAdapter);
				viewPager.setOnTouchListener(pagerTouchListener);
			}else{
				pagerAdapter.notifyDataSetChanged(arrBooksForGroup);
			}
			// The indicator is shown only when there is more than one page to page through.
			if(pagerAdapter.getCount()>1){
				indicator.setVisibility(View.VISIBLE);
				indicator.setViewPager(viewPager);
			}else{
				indicator.setVisibility(View.GONE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void addGroupList(ArrayList<HashMap<String, String>> arrBooksForGroup,String groupTitle,int i,String groupName){
		//check for the same parent 
		LinearLayout llMainParent=(LinearLayout) findViewWithTag("parent_"+groupName);
		if(llMainParent==null){
			llMainParent = (LinearLayout) inflator.inflate(R.layout.custom_bookshelf_type_list, null, false);
			llMainParent.setTag("parent_"+groupName);
		}else{
			removeView(llMainParent);
		}
		PTextView tvTitle=(PTextView)llMainParent.findViewById(R.id.tvTitle);
		Button btnSeeAll=(Button) llMainParent.findViewById(R.id.btnseeall);
		HorizontalScrollView booksScroller=(HorizontalScrollView)llMainParent.findViewById(R.id.booksScroller);
		addView(llMainParent);
		tvTitle.setTypeFace(6);
		tvTitle.setText(groupTitle);
		// The group index is stored on the button and read back by onClick through parseInt,
		// becoming the "groupIndexKey" extra.
		btnSeeAll.setTag(i);
		btnSeeAll.setOnTouchListener(new OnTouchScaleAnimator());
		btnSeeAll.setVisibility(View.GONE);
		// Hidden until the StoreListView is in place, then shown with an 800 ms decelerating
		// fade-in.
		booksScroller.setVisibility(View.INVISIBLE);

		// Searched only inside this row; a found list is refreshed with the new items instead of
		// being rebuilt.
		StoreListView storeListView=(StoreListView) llMainParent.findViewWithTag("list_"+groupName);
		if(storeListView==null){
			storeListView = new StoreListView(mContext,arrBooksForGroup,groupName);
			storeListView.setTag("list_"+groupName);
			arrStoreListViews.add(storeListView);
			booksScroller.addView(storeListView);
		}else{
			storeListView.refreshStoreList(arrBooksForGroup,groupName);
		}

		booksScroller.setVisibility(View.VISIBLE);
		fadeIn=GetAnimation.getAlphaAnimation(0.0f, 1.0f, 800);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		booksScroller.setAnimation(fadeIn);
		booksScroller.startAnimation(fadeIn);

		// Loads the font from assets again for every list row.
		btnSeeAll.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Medium.otf"));
		btnSeeAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View button) {

				int index=Integer.parseInt(button.getTag().toString());
				Intent intentExplorer=new Intent(mContext, LibraryActivity.class);
				intentExplorer.putExtra("groupIndexKey", index);
				intentExplorer.putExtra("activityType", LibraryActivity.ACTIVITY_TYPE_ALL_TITLES);
				mContext.startActivity(intentExplorer);

			}
		});
	}

	public void onConfigurationChanged() {

	}

	/**
	 * The pending mStatusChecker run still fires once, sees isViewActive false and stops without
	 * reposting.
	 */
	public void onPause(){
		StoreListView.onPause();
		isViewActive=false;
	}

	public void onResume(){
		StoreListView.onResume();
		if(mHandler!=null){
			if(mStatusChecker!=null){
				// Clearing any pending run before reposting ensures that only one auto-scroll
				// chain is active after a resume.
				mHandler.removeCallbacks(mStatusChecker);
				isViewActive=true;
				mHandler.postDelayed(mStatusChecker, mInterval);
			}
		}

	}

	public void onDestroy(){
		StoreListView.onDestroy();
		if(mHandler!=null){
			if(mStatusChecker!=null){
				// Stops the auto-scroll chain; the lists below are cleared but their views stay
				// attached.
				mHandler.removeCallbacks(mStatusChecker);
			}
		}


		if(arrviewpager!=null){
			arrviewpager.clear();
		}

		if(arrStoreListViews!=null){
			arrStoreListViews.clear();
		}

	}
}
