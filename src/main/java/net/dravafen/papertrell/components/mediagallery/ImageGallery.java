/*
 * Shows the images of MG01.currentList full screen in a ViewPager and keeps three controls in step
 * with the current page: the prev/next buttons, an "n/total" label, and a popup menu that opens
 * GalleryThumbnails for a result. onCreate must run init first, because init reads the intent,
 * sorts the shared list, sets TOTAL_IMAGES_SIZE and finds the views. setLayoutParams, the
 * listeners and the adapter all depend on that work. The field position is shared state: swipes,
 * button taps and the thumbnail result all write it, and the buttons step from it. Tapping a page
 * opens ZoomActivity for that image's URL.
 */
package net.dravafen.papertrell.components.mediagallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;

import net.dravafen.papertrell.baselibrary.ContentData;
import net.dravafen.papertrell.baselibrary.LayoutHeightRatio;
import net.dravafen.papertrell.baselibrary.MenuItem;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.customviews.PopUpButton;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.OnTouchAnimator;
import net.dravafen.papertrell.utils.Utils;

public class ImageGallery extends Activity {
	/**
	 * The current page index. It starts at 0, or at the itemIndex extra when one is passed.
	 */
	int position = 0;

	private Context mContext;
	private ImageLoader imageLoader;
	private ImageView ivHeaderBG;
	ViewPager pager;
	RelativeLayout.LayoutParams contentParam;
	private LinearLayout llFooterContent;
	private ImageButton btnNext, btnPrev;
	/**
	 * Stays 0 when MG01.currentList or its contentlist is null. In that case no adapter is
	 * attached.
	 */
	private int TOTAL_IMAGES_SIZE;
	private PTextView txtImageIndex;
	/**
	 * Values 0 and 1 are given to the next and prev buttons as view ids, so onBtnClicked can tell
	 * them apart.
	 */
	private final int GO_RIGHT = 0;
	private final int GO_LEFT = 1;
	private static final int BTN_ACTION = 2;
	private static final int ACTION_SHOW_THUMBNAILS = 3;

	private static final String STATE_POSITION = "STATE_POSITION";
	private PopUpButton btnShowThumbnails;
	private MenuItem mgItem;
	private LayoutHeightRatio heightRatio;
	/**
	 * Request code that onActivityResult matches to recognise the thumbnail picker's reply.
	 */
	private int THUMB_NAIL_ACTIVITY = 1;
	private ProgressDialog pdLoader;
	private LinearLayout llShowThumbnails;

	private String headerBG = "";
	private String bgImage = "";
	private int itemIndex = -1;

	DisplayImageOptions options;
	/**
	 * Static, so GalleryThumbnails can write it. It keeps its value across launches of either
	 * activity.
	 */
	public static int index = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the system recreates the activity from saved state, it closes instead of rebuilding
		// the gallery.
		if (savedInstanceState != null) {			
			finish();
		} else {			
			
			setContentView(R.layout.ac_image_pager);
			
			DisplayUtils.setScreenConfiguration(this);
			Utils.setHardWareFlags(getWindow());
			
			mContext = this;
			init();
	
			setLayoutParams();
			initListener();
	
			// Skipping the adapter for an empty list keeps getCount from reading a missing list.
			if (TOTAL_IMAGES_SIZE > 0) {
				pager.setAdapter(new ImagePagerAdapter());
				// The label is 1-based. Page 0 of 10 shows "1/10".
				setImageIndexText(position + 1);
			}
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	
				@Override
				public void onPageSelected(int position) {
	
					// Keeps the shared field in step with swipes, so the next button press steps
					// from the page actually shown.
					ImageGallery.this.position = position;
					Utils.Logd("pos on click " + position, "loggal");
					setImageIndexText(position + 1);
					// Both buttons are reset to their normal state, then the ends are disabled.
					// With 5 images, page 4 gives an active prev and an inactive next. With 1
					// image, page 0 makes both inactive.
					btnPrev.setImageDrawable(getResources().getDrawable(
							R.drawable.prev_btn_inactive));
					btnNext.setImageDrawable(getResources().getDrawable(
							R.drawable.next_btn));
					if (position > 0)
						btnPrev.setImageDrawable(getResources().getDrawable(
								R.drawable.prev_btn));
					if (position == TOTAL_IMAGES_SIZE - 1)
						btnNext.setImageDrawable(getResources().getDrawable(
								R.drawable.next_btn_inactive));
	
				}
	
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					Utils.Logd("pos on click " + position, "loggal");
	
				}
	
				@Override
				public void onPageScrollStateChanged(int arg0) {
	
				}
			});
			// Moves to the start position taken from the itemIndex extra.
			pager.setCurrentItem(position);
	
			String[] menuItems = { "Show Thumbnails" };
			btnShowThumbnails.addMenuItems(new PopUpButton.MenuClickListener() {
	
				@Override
				public void onMenuClick(int selectedItem) {
					// Index 0 is the only menu entry, "Show Thumbnails".
					if (selectedItem == 0) {
						Intent i = new Intent(getApplicationContext(),
								GalleryThumbnails.class);
						startActivityForResult(i, THUMB_NAIL_ACTIVITY);
	
					}
				}
			}, menuItems);
		}
	}

	private void initListener() {
		llShowThumbnails.setId(BTN_ACTION);
		llShowThumbnails.setOnClickListener(onBtnClicked);
	}

	private void setImageIndexText(int currIndex) {
		txtImageIndex.setText(currIndex + "/" + TOTAL_IMAGES_SIZE);

	}

	private void setLayoutParams() {

		// The cast requires the pager's parent to be a RelativeLayout.
		contentParam = (RelativeLayout.LayoutParams) pager.getLayoutParams();
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llFooterContent
				.getLayoutParams();
		contentParam.height = heightRatio.getContentHeight();
		contentParam.height = PapyrusConst.SCREEN_HEIGHT;

		// The final pager height is set by this call from the current display height.
		setGalleryLayoutParams();

	}

	private void setGalleryLayoutParams() {
		// Re-reads the display size, so after a rotation the height is worked out from the new
		// display height rather than the startup SCREEN_HEIGHT.
		DisplayUtils.setCurrentScreenDimension(this.mContext);
		heightRatio = new LayoutHeightRatio(40, 380, 50,
				DisplayUtils.CURRENT_DISPLAY_HEIGHT, 490);
		contentParam.height = heightRatio.getContentHeight();

		pager.setLayoutParams(contentParam);
	}

	private void init() {

		pdLoader = new ProgressDialog(this);
		pdLoader.setTitle("");
		if (mContext != null) {
			pdLoader.setMessage(mContext.getResources().getString(
					R.string.loader_images_loading));
		}
		pdLoader.setIndeterminate(true);
		pdLoader.setCancelable(false);

		headerBG = getIntent().getStringExtra("headerBG");
		bgImage = getIntent().getStringExtra("bgImage");
		// -1 means no extra was passed. position then stays 0.
		itemIndex  = getIntent().getIntExtra("itemIndex", -1);
		
		if(itemIndex!=-1){
			position =itemIndex;
		}
		// Missing extras are normalised to empty strings.
		if (headerBG == null) {
			headerBG = "";
		}
		if (bgImage == null) {
			bgImage = "";
		}

		mgItem = MG01.currentList;
		if (mgItem != null && mgItem.contentlist != null) {
			// Sorts the shared list in place by ContentData's natural order. GalleryThumbnails
			// reads the same list, so a grid position maps to the same page.
			Collections.sort(mgItem.contentlist);
			TOTAL_IMAGES_SIZE = mgItem.contentlist.size();
		}
		heightRatio = new LayoutHeightRatio(40, 380, 50,
				PapyrusConst.SCREEN_HEIGHT, 490);

		imageLoader = ImageLoader.getInstance();

		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));

		// With no stub image, resetViewBeforeLoading clears a recycled view before the new image
		// arrives. IN_SAMPLE_INT decodes at a reduced size by an integer factor. Images fade in
		// over 300 ms and are cached on disc only.
		this.options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_poster)
				.showImageOnFail(R.drawable.defaultimg).resetViewBeforeLoading()
				.cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_INT)

				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		pager = (ViewPager) findViewById(R.id.pager);
		ivHeaderBG = (ImageView) findViewById(R.id.ivHeaderBG);
		llFooterContent = (LinearLayout) findViewById(R.id.llFooterContent);
		btnNext = (ImageButton) findViewById(R.id.imgbtn_next);
		btnPrev = (ImageButton) findViewById(R.id.imgbtn_prev);
		// Sets the initial button state for the start position. For itemIndex 2 of 3, prev is
		// active and next is inactive.
		if (position > 0)
			btnPrev.setImageDrawable(getResources().getDrawable(
					R.drawable.prev_btn));
		if (position == TOTAL_IMAGES_SIZE - 1)
			btnNext.setImageDrawable(getResources().getDrawable(
					R.drawable.next_btn_inactive));
		txtImageIndex = (PTextView) findViewById(R.id.tvImageIndex);
		btnShowThumbnails = (PopUpButton) findViewById(R.id.btnShowThumbnails);
		llShowThumbnails = (LinearLayout) findViewById(R.id.llShowThumbnails);

		// With a single image the next button is disabled.
		if (TOTAL_IMAGES_SIZE == 1) {
			btnNext.setImageDrawable(getResources().getDrawable(
					R.drawable.next_btn_inactive));

		}
		// The buttons only get ids and listeners when there is more than one image.
		if (TOTAL_IMAGES_SIZE > 1) {
			btnNext.setId(GO_RIGHT);
			btnPrev.setId(GO_LEFT);

			btnNext.setOnClickListener(onBtnClicked);
			btnPrev.setOnClickListener(onBtnClicked);
			btnNext.setOnTouchListener(new OnTouchAnimator());
			btnPrev.setOnTouchListener(new OnTouchAnimator());
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {

		private LayoutInflater inflater = getLayoutInflater();

		public ImagePagerAdapter() {

		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			// Reads the list directly. The adapter is only created when the list holds at least
			// one image.
			return mgItem.contentlist.size();
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			// The container is passed so layout params are inflated, but with attach set to false.
			// The view is added to the pager explicitly at the end of this method.
			final View imageLayout = inflater.inflate(
					R.layout.imagegalleryitem, (ViewGroup) container, false);
			ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.ivImage);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);
			PTextView tvcaption = (PTextView) imageLayout
					.findViewById(R.id.tvcaption);
			final ContentData contentData = mgItem.contentlist.get(position);
			// The caption is hidden when it is null or empty. INVISIBLE keeps its layout space.
			if (contentData.caption != null && !contentData.caption.equals("")) {
				tvcaption.setVisibility(View.VISIBLE);
				tvcaption.setText(contentData.caption);
			} else {
				tvcaption.setVisibility(View.INVISIBLE);
			}
			// The spinner is shown when loading starts and hidden on completion or failure.
			imageLoader.displayImage(FileUtils.getContentPath(mContext, contentData.url),
					imageView, options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);

						}
					});

			imageLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.Logd("pos on click " + position, "loggal");
					Intent intent = new Intent(mContext, ZoomActivity.class);
					// Passes the stored url as is, not the path resolved by FileUtils that is used
					// for display.
					intent.putExtra("url", mgItem.contentlist.get(position).url);
					startActivity(intent);
				}
			});

			((ViewPager) container).addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page view itself is the key object returned by instantiateItem.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Records the current page under STATE_POSITION.
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}

	private View.OnClickListener onBtnClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only ids 0 and 1 are acted on; any other id does nothing.
			switch (v.getId()) {
			case GO_RIGHT:
				goToItem("right");
				break;
			case GO_LEFT:
				goToItem("prev");
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == THUMB_NAIL_ACTIVITY && resultCode == RESULT_OK) {

			// index comes from GalleryThumbnails. The page listener then updates the label and
			// buttons for the new page.
			if (index >= 0) {
				position = index;
				pager.setCurrentItem(position, true);
			}
		}
	}

	/**
	 * Any direction other than "right" steps back. The position is clamped to the ends: with 5
	 * images, "right" from 4 gives 5, which is clamped to 4 and disables next. "prev" from 0 gives
	 * -1, which is clamped to 0 and disables prev.
	 */
	private void goToItem(String _direction) {
		if (_direction.equals("right")) {
			position = position + 1;
			if (position >= TOTAL_IMAGES_SIZE)
				position = TOTAL_IMAGES_SIZE - 1;
			if (position == TOTAL_IMAGES_SIZE - 1)
				btnNext.setImageDrawable(getResources().getDrawable(
						R.drawable.next_btn_inactive));
			btnPrev.setImageDrawable(getResources().getDrawable(
					R.drawable.prev_btn));
			pager.setCurrentItem(position, true);
		} else {
			position = position - 1;
			if (position < 0)
				position = 0;
			if (position == 0)
				btnPrev.setImageDrawable(getResources().getDrawable(
						R.drawable.prev_btn_inactive));
			btnNext.setImageDrawable(getResources().getDrawable(
					R.drawable.next_btn));
			pager.setCurrentItem(position, true);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Closes any open popup menu before the layout changes.
		btnShowThumbnails.hidePopupMenu();
		// Heights are recomputed only when rotation is allowed.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			setGalleryLayoutParams();
		}
	}

}
