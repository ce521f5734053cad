/*
 * Shows a list of image folders parsed from the component's XML and opens the ImageGallery
 * activity for the folder that gets chosen. setComponentUI draws the header and background, then
 * createFolders builds the folder list. createFolders can also preselect a folder from intent
 * extras, or when there is exactly one folder that has images; in that case the list is skipped
 * and this activity hands straight off to the gallery. The chosen folder is kept in the public
 * static currentList, and itemIndex travels as an intent extra. Tapping a row that has images sets
 * currentList and starts the gallery.
 */
package net.dravafen.papertrell.components.mediagallery;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.ContentParser;
import net.dravafen.papertrell.baselibrary.MenuItem;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.MapUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class MG01 extends MGBaseActivity {

	/*
	 * 	Media gallery component <mg>: lists image folders and opens
	 * 	the image gallery.
	 * 
	 * 	layout	=	mg01.xml
	 */

	private ListView lvContent;

	/**
	 * Static so the chosen folder outlives this activity; each path here assigns it before
	 * startImageGallery is called.
	 */
	public static MenuItem currentList = null;

	/**
	 * Both keys are looked up in the serialized "hashMapExtra" map and in the parsed
	 * ActionParameters string.
	 */
	private static final String MG01_GROUP_INDEX = "groupIndex";
	private static final String MG01_ITEM_INDEX = "itemIndex";;

	/**
	 * Set by createFolders when a folder is preselected; setComponentUI then skips the list and
	 * launches the gallery.
	 */
	private Boolean showImageGallery = false;

	private ArrayList<MenuItem> folderList = new ArrayList<MenuItem>();
	private PTextView txtHeader;
	private ImageView ivheaderShadow;
	private ContentParser contentParser;

	private Bundle extra;

	/**
	 * -1 means nothing is preselected; both indices are reset to -1 whenever a requested index is
	 * out of range.
	 */
	private int groupIndex = -1;
	private int itemIndex = -1;

	/**
	 * createFolders uses lvContent, so init must already have run from onCreate. finish() only
	 * marks the activity to close and does not stop this method, so the gallery still starts and
	 * Back skips past this list.
	 */
	protected void setComponentUI() {
		renderHeader();
		renderBackground();
		createFolders();
		if (showImageGallery) {
			finish();
			startImageGallery();

		}
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> list, View view, int pos,
				long arg3) {

			Adapter aa = list.getAdapter();

			MenuItem menulist = (MenuItem) aa.getItem(pos);
			// Group rows act only as headings and ignore taps; a folder with no images shows a
			// toast instead of opening.
			if (!menulist.isGroup) {
				if (menulist.contentlist.size() > 0) {
					currentList = menulist;
					trackEvent(menulist.caption);
					startImageGallery();
				} else {
					Utils.showToast(
							mContext,
							mContext.getResources().getString(
									R.string.no_images_message));
				}
			}
		}
	};

	private FrameLayout flHeaderContent;
	private ImageView ivHeaderBG;

	private ImageView ivBackgroud;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity (non-null saved state) finishes at once; only a fresh start
		// inflates mg01 and wires up the list.
		if (savedInstanceState != null) {
			this.finish();
		} else {
			setContentView(R.layout.mg01);

			Utils.setHardWareFlags(getWindow());
			init();
			setLayoutParams();
			setListViewAnimation();
		}
	}

	@SuppressWarnings("deprecation")
	private void init() {

		flHeaderContent = (FrameLayout) findViewById(R.id.flHeaderContent);
		lvContent = (ListView) findViewById(R.id.lvContent);
		lvContent.setOnItemClickListener(onItemClick);
		lvContent.setVerticalScrollBarEnabled(false);
		// The empty view replaces the list whenever the adapter has no rows, for example the empty
		// adapter set in createFolders.
		lvContent.setEmptyView(setEmptyView(lvContent, mContext.getResources()
				.getString(R.string.no_images_message)));
		ivBackgroud = (ImageView) findViewById(R.id.ivBG);
		ivHeaderBG = (ImageView) findViewById(R.id.ivHeaderBG);
		ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
		txtHeader = (PTextView) findViewById(R.id.txtHeader);
		BitmapUtils.setheadershadowImg(mContext, ivheaderShadow);
		contentParser = new ContentParser();
		extra = new Bundle();
	}

	private void setLayoutParams() {
		RelativeLayout.LayoutParams headerParam = (RelativeLayout.LayoutParams) flHeaderContent
				.getLayoutParams();
		// The header height comes from the shared layout constants rather than from the XML.
		headerParam.height = PapyrusConst.layoutHeights.getTopBarHeight();
		flHeaderContent.setLayoutParams(headerParam);

	}

	private void renderHeader() {
		Bundle image = new Bundle();
		image.putBoolean("disableSampleSize", true);
		BitmapUtils.setHeaderImage(mContext, headerBG, ivHeaderBG, image);
	}

	private void setListViewAnimation() {
		// Each row fades from 0 to 1 and slides down from one row-height above over 250 ms. With a
		// delay of 0.4, each row starts 100 ms after the row before it.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(GetAnimation.getAlphaAnimation(0, 1, 250));
		set.addAnimation(GetAnimation.getTranslateAnim(0, 0, -1, 0, 250,
				Animation.RELATIVE_TO_SELF));
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.4f);
		set.setInterpolator(new LinearInterpolator());
		lvContent.setLayoutAnimation(controller);
	}

	@SuppressWarnings("deprecation")
	private void renderBackground() {

		lvContent.setSelector(getSelectedItemDrawable());
		extra.putBoolean("disableSampleSize", true);
		BitmapUtils
				.setBackgroundImage(mContext, galleryBackground, ivBackgroud,
						extra);

		DisplayUtils.setCurrentScreenDimension(mContext);
		int displayWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH;
		// The header text gets the display width minus 150 px, for example 930 px on a 1080 px
		// display.
		int TV_WIDTH = displayWidth - 150;

		txtHeader.setVisibility(showHeaderText ? View.VISIBLE : View.INVISIBLE);

		if (showHeaderText) {

			TextUtils.setTVValue(txtHeader, headerText, TV_WIDTH);
			// "#ffffff" is passed as the fallback colour for parseStringToColor.
			txtHeader
					.setTextColor(TextUtils.parseStringToColor(headerTextColor,
							"#ffffff"));

		} else {
			txtHeader.setVisibility(View.INVISIBLE);
		}

	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Menu widths are recomputed only when screen rotation is allowed.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION)
			setMenuTVWidth();

	}

	@SuppressWarnings("unchecked")
	private void createFolders() {

		Utils.Logd("exp ", "logxmlexp " + exp);
		// If parsing returns null, nothing below runs and the list never gets an adapter.
		folderList = this.contentParser.parseImageGallery(exp + "/groups",
				componentData.getXmlParser());

		if (folderList != null) {
			Bundle mBundle = this.getIntent().getBundleExtra("BundleExtra");
			if (mBundle != null) {

				HashMap<String, Object> mapExtras = (HashMap<String, Object>) mBundle
						.getSerializable("hashMapExtra");
				if (mapExtras != null) {
					if (mapExtras.containsKey(MG01_GROUP_INDEX)) {
						// The value is read through toString, so both Integer and String entries
						// parse.
						groupIndex = Integer.valueOf(mapExtras.get(
								MG01_GROUP_INDEX).toString());
					}
					if (mapExtras.containsKey(MG01_ITEM_INDEX)) {
						itemIndex = Integer.valueOf(mapExtras.get(
								MG01_ITEM_INDEX).toString());
					}

					// Example: with 3 folders, groupIndex 1 and a folder 1 holding 5 images,
					// itemIndex 2 selects folder 1. itemIndex 7 resets both indices to -1.
					if (groupIndex >= 0 && groupIndex < folderList.size()) {
						if (itemIndex < folderList.get(groupIndex).contentlist
								.size()) {
							currentList = folderList.get(groupIndex);
							showImageGallery = true;
						} else {
							groupIndex = -1;
							itemIndex = -1;
						}
					} else {
						groupIndex = -1;
						itemIndex = -1;
					}

				}
				//component action
				String actionParameters = mBundle.getString(
						"ActionParameters");
				// Handled after the map, so these values override any indices from the map. A
				// missing key defaults to "-1", which clears the selection.
				if (actionParameters != null) {

					HashMap<String, String> mapActionParams = (HashMap<String, String>) MapUtils
							.convertToMap(actionParameters);

					groupIndex = Integer.valueOf(Utils.getKeyValue(
							mapActionParams, MG01_GROUP_INDEX, "-1"));
					itemIndex = Integer.valueOf(Utils.getKeyValue(
							mapActionParams, MG01_ITEM_INDEX, "-1"));

					if (groupIndex >= 0 && groupIndex < folderList.size()) {
						if (itemIndex < folderList.get(groupIndex).contentlist
								.size()) {
							currentList = folderList.get(groupIndex);
							showImageGallery = true;
						} else {
							groupIndex = -1;
							itemIndex = -1;
						}
					} else {
						groupIndex = -1;
						itemIndex = -1;
					}

				}

			}
			// With no preselection, a single folder with images opens directly. More than one
			// folder fills the list. Otherwise the adapter is empty, so the empty view shows; this
			// includes a single folder without images.
			if (!showImageGallery) {
				if (folderList.size() == 1
						&& folderList.get(0).contentlist.size() > 0) {
					showImageGallery = true;
					currentList = folderList.get(0);
				} else if (folderList.size() > 1) {
					lvContent
							.setAdapter(new MG01ListAdapter(mContext,
									R.layout.mg01listitem, folderList));
				} else if (folderList.size() >= 0) {
					lvContent.setAdapter(new MG01ListAdapter(mContext,
							R.layout.mg01listitem, new ArrayList<MenuItem>()));
				}
			}

		}

	}

	protected void onResume() {
		super.onResume();
	};

	/**
	 * Inflates mg01listitem rows for a folder list. It reads buttonBackground and menuItembgColor
	 * from the enclosing activity.
	 */
	public class MG01ListAdapter extends ArrayAdapter<MenuItem> {

		private int resourceid;
		private List<MenuItem> folderList;
		private Context mContext;
		private LayoutInflater inflater;
		private int fontSize;

		private AbsListView.LayoutParams mItemParam;

		private Drawable menuitemDrawable;

		public MG01ListAdapter(Context context, int resourceID,
				List<MenuItem> folder) {
			super(context, resourceID, folder);
			resourceid = resourceID;
			folderList = folder;

			mContext = context;
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			fontSize = PapyrusConst.layoutHeights.getMenuFontSize();

			mItemParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					PapyrusConst.layoutHeights.getMenuComponenentItemHeight());

			// A value starting with "#" is treated as a colour, so no drawable is loaded and
			// menuitemDrawable stays null.
			if (!buttonBackground.startsWith("#")) {
				menuitemDrawable = BitmapUtils.getImageFromApplicationFolder(
						mContext, buttonBackground, null);
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {

				convertView = (LinearLayout) inflater.inflate(resourceid, null);

			}
			// The lookups and setters below all act on this one row view, whether it was just
			// inflated or recycled.
			synchronized (convertView) {
				MenuItem currFolder = folderList.get(position);

				PTextView tvCaption = (PTextView) convertView
						.findViewById(R.id.tvCaption);

				ImageView menuItemBg = (ImageView) convertView
						.findViewById(R.id.ivBackground);

				FrameLayout falternateColor = (FrameLayout) convertView
						.findViewById(R.id.falternateColors);

				// The alternate-colour overlay shows on odd positions only: row 0 hides it, row 1
				// shows it.
				falternateColor.setVisibility((position % 2) == 0 ? View.GONE
						: View.VISIBLE);

				menuItemBg.setBackgroundColor(menuItembgColor);
				menuItemBg.setImageDrawable(menuitemDrawable);

				// Group rows show groupName in yellow; folder rows show folderName in white, both
				// at the shared menu font size.
				if (currFolder.isGroup) {
					tvCaption.setText(currFolder.groupName);
					tvCaption.setTextColor(Color.YELLOW);
					tvCaption.setTextSize(fontSize);

				} else {
					tvCaption.setText(currFolder.folderName);
					tvCaption.setTextColor(Color.WHITE);
					tvCaption.setTextSize(fontSize);
				}
				// Every row gets the fixed item height from the layout constants.
				convertView.setLayoutParams(mItemParam);
			}
			return convertView;
		}
	}

	/**
	 * Sends one event whose key is instanceId and whose value is the tapped folder's caption.
	 */
	private void trackEvent(String action) {
		Map<String, String> args = new HashMap<String, String>();
		args.put(instanceId, action);
		Log.v(instanceId, "Tracking-MG02 - instanceid");
		PapyrusBaseLibraryActivity.TrackEvent(args);
	}

	/**
	 * Passes the background and header images as strings, plus itemIndex, which is -1 when no item
	 * was preselected.
	 */
	private void startImageGallery() {
		Intent intent = new Intent(getApplicationContext(), ImageGallery.class);
		intent.putExtra("bgImage", galleryBackground.toString());
		intent.putExtra("headerBG", headerBG.toString());
		intent.putExtra("itemIndex", itemIndex);
		startActivity(intent);

	}

	/**
	 * Releases bitmaps and unbinds the drawables under llParent once the activity is destroyed.
	 */
	protected void onDestroy() {
		super.onDestroy();
		BitmapUtils.recycleBitmapOnDestroy(mContext);
		BitmapUtils.unbindDrawables(findViewById(R.id.llParent));
	}
}
