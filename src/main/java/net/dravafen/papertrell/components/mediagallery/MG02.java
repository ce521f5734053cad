/*
 * Activity that shows a list of video items read from the component's XML and opens a video player
 * for the one the user picks, or opens it straight away when only one item fits. The base class
 * parses the component properties on a worker thread and then calls setComponentUI on the UI
 * thread. That call draws the header and background and starts CreateFolderAsynch, which parses
 * the groups into folderList and contentList and chooses a start item from the intent extras or
 * from the item counts. It can also move already downloaded video files into the book folder, and
 * then either launches the player or fills or empties the list. The static currentList keeps the
 * content most recently chosen.
 */
package net.dravafen.papertrell.components.mediagallery;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.ContentData;
import net.dravafen.papertrell.baselibrary.ContentParser;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.MenuItem;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.MapUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.w3c.dom.NodeList;

public class MG02 extends MGBaseActivity {
    
    /**
     * List of video rows, filled from the background task through runOnUiThread.
     */
    private ListView lvContent;
    
    private PTextView txtHeader;
    
    private ImageView ivBackgroud, ivHeaderBG, ivheaderShadow;
    
    private ProgressDialog pdLoader;
    
    private Bundle extra;
    
    /**
     * Static background bitmap loaded in renderBackground, replaced on each render.
     */
    public static Bitmap BMP_MG02_BG;
    
    /**
     * Set by createFolders when one item should be played without showing the list; read in
     * onPostExecute.
     */
    private Boolean showMedia = false;
    NodeList groups = null;
    private ArrayList<ContentData> contentList = new ArrayList<ContentData>();
    /**
     * Zero-based group and item positions taken from the intent extras; -1 means no item was
     * requested.
     */
    private int groupIndex = -1, itemIndex = -1;
    
    private ContentParser contentParser;
    
    private static final String MG02_GROUP_INDEX = "groupIndex";
    private static final String MG02_ITEM_INDEX = "itemIndex";
    /**
     * Parsed groups, each with its own contentlist; their sizes map a (group, item) pair to a flat
     * index in contentList.
     */
    private ArrayList<MenuItem> folderList = new ArrayList<MenuItem>();
    
    /**
     * Static content last picked or auto-selected, written by createFolders and by
     * startVideoActivity.
     */
    public static ContentData currentList = null;
    
    private String headerTextColor;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
	    	// When the system recreates this activity from saved state it closes at once instead
	    	// of rebuilding the gallery.
	    	if (savedInstanceState != null) {
	            finish();
	        } else {
        	setContentView(R.layout.mg01);
        	
            // Must run before setComponentUI: the base class posts that call from its parse thread
            // to the UI thread, so it runs only after this onCreate returns and the views found
            // here exist.
            init();
            setLayoutParams();
            setListViewAnimation();
            
	        }
    }
    
    private void init() {
        componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
        instanceId = getIntent().getStringExtra("instnaceId");
        
        lvContent = (ListView) findViewById(R.id.lvContent);
        lvContent.setDividerHeight(0);
        lvContent.setOnItemClickListener(onItemClick);
        lvContent.setVerticalScrollBarEnabled(false);
        
        ivBackgroud = (ImageView) findViewById(R.id.ivBG);
        ivHeaderBG = (ImageView) findViewById(R.id.ivHeaderBG);
        ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
        txtHeader = (PTextView) findViewById(R.id.txtHeader);
        
        BitmapUtils.setheadershadowImg(mContext, ivheaderShadow);
        
        extra = new Bundle();
        contentParser = new ContentParser();
        
        
    }
    
    private void setListViewAnimation() {
        // Each row fades in and slides down from one full row height above over 250 ms; the 0.4
        // delay staggers the rows so they appear one after another.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(GetAnimation.getAlphaAnimation(0.0f, 1.0f, 250));
        set.addAnimation(GetAnimation.getTranslateAnim(0.0f, 0.0f, -1.0f, 0.0f, 250, Animation.RELATIVE_TO_SELF));
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.4f);
        set.setInterpolator(new LinearInterpolator());
        lvContent.setLayoutAnimation(controller);
    }
    
    private void setLayoutParams() {
        
        // Header bar height and title size come from the shared layout metrics so they match other
        // components.
        ivHeaderBG.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
        txtHeader.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());
        
    }
    
    private void renderBackground() {
        if (lvContent != null) {
            lvContent.setSelector(getSelectedItemDrawable());
        }
        
        // Asks the loader for the background at full size rather than a downsampled one.
        extra.putBoolean("disableSampleSize", true);
        BMP_MG02_BG = null;
        BMP_MG02_BG = BitmapUtils.getBackgroundImage(mContext, galleryBackground, extra);
        if (BMP_MG02_BG != null && !BMP_MG02_BG.isRecycled()) {
            ivBackgroud.setImageBitmap(BMP_MG02_BG);
        }
        // A value starting with '#' is a colour, not an image, so it is applied again as a plain
        // colour.
        if (galleryBackground.startsWith("#")) {
            BitmapUtils.setImageOrColor(mContext, ivBackgroud, galleryBackground, true, extra);
        }
        
        txtHeader.setText(showHeaderText ? headerText : "");
        
        DisplayUtils.setCurrentScreenDimension(mContext);
        int displayWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH;
        // The title keeps 150 px free for the header's side space; for example a 1080 px wide
        // screen gives a 930 px wide title.
        int tvWidth = displayWidth - 150;
        txtHeader.setVisibility(showHeaderText ? View.VISIBLE : View.INVISIBLE);
        if (showHeaderText) {
            TextUtils.setTVValue(txtHeader, headerText, tvWidth);
            txtHeader.setTextColor(TextUtils.parseStringToColor(headerTextColor, "#ffffff"));
            
        } else {
            txtHeader.setVisibility(View.INVISIBLE);
        }
    }
    
    private void renderHeader() {
        if (headerBG != null && !headerBG.equals("")) {
            
            Bundle imageExtra = new Bundle();
            imageExtra.putBoolean("disableSampleSize", true);
            
            BitmapUtils.setHeaderImage(mContext, headerBG, ivHeaderBG, imageExtra);
        }
    }
    
    /**
     * Open the VideoFiles table from SAS DB, and if the value of
     * videoDownloadStatus is 1 then move the SAS video file into the
     * papertrell folder under the matching content url
     */
    private void restoreSasDBToPapertrell(Context context) {
        
        // Moves already downloaded videos that another database lists into the current book's
        // folder, runs only for one fixed package name, and runs at most once, guarded by a
        // preference flag. The DB lookup needs contentList to be filled, so it is called after
        // createFolders.
        String localUri;
        File videoLocalfile;
        // SAS - update videofiles only for SAS app
        if (getApplicationContext().getPackageName().equalsIgnoreCase("com.dravafen.sas") && !getIsSasDBUpdated()) {
            
            String sasVideoFileName, sasVideoFilePath;
            DBProcessor sasDBProcessor = new DBProcessor(context, 2);
            if (sasDBProcessor.myDb != null) {
                
                HashMap<String, String> arrGrpData = new HashMap<String, String>();
                String getgrpInfo = "SELECT videoFileName,videoFileUri FROM VideoFiles where videoDownloadStatus=1";
                Cursor cursorSASGrp = sasDBProcessor.executeQuery(getgrpInfo);
                arrGrpData.clear();
                Uri videoFileUri, localVideoFileUri;
                if (cursorSASGrp != null && cursorSASGrp.moveToFirst()) {
                    
                    // Maps each content url's file name to the full url, for example
                    // "media/intro.mp4" gives the key "intro.mp4", so rows are matched by file
                    // name alone.
                    HashMap<String, String> mapPapertrellVideoLocalUrl = new HashMap<String, String>();
                    for (ContentData data : contentList) {
                        String url = data.url;
                        mapPapertrellVideoLocalUrl.put(url.substring(url.lastIndexOf("/") + 1), url);
                    }
                    
                    do {
                        
                        sasVideoFileName = cursorSASGrp.getString(cursorSASGrp.getColumnIndex("videoFileName"));
                        sasVideoFilePath = cursorSASGrp.getString(cursorSASGrp.getColumnIndex("videoFileUri"));
                        videoFileUri = Uri.parse(sasVideoFilePath);
                        
                        // The stored value is a content URI; MediaStore's DATA column gives the
                        // actual file path on disk.
                        Cursor cursor = context.getContentResolver().query(videoFileUri, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                            localUri = cursor.getString(column_index);
                            localVideoFileUri = Uri.parse(localUri);
                            videoLocalfile = new File(localVideoFileUri.toString());
                            
                            if (videoLocalfile.exists()) {
                                
                                sasVideoFileName = sasVideoFileName.substring(sasVideoFileName.lastIndexOf("/") + 1);
                                
                                if (mapPapertrellVideoLocalUrl.containsKey(sasVideoFileName)) {
                                    
                                    // Renaming moves the file to base directory / current book id
                                    // / matching content url, the place the player reads it from.
                                    videoLocalfile.renameTo(new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID + "/"
                                            + mapPapertrellVideoLocalUrl.get(sasVideoFileName)));
                                    
                                }
                                
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        
                    } while (cursorSASGrp.moveToNext());
                    cursorSASGrp.close();
                }
                // The flag is set once the database opens, even when no row matched, so the move
                // is never retried.
                setIsSasDBUpdated(true);
            }
            
        }
        
    }
    
    /**
     * Update Sas database complete flag into SharedPreference
     */
    private void setIsSasDBUpdated(boolean updated) {
        // commit writes the flag at once; this runs on the worker thread.
        SharedPreferences.Editor prefs = getSharedPreferences("com.sas.mg02", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("isUpdated", updated);
        prefs.commit();
    }
    
    /**
     * get Sas database complete flag from SharedPreference
     */
    private boolean getIsSasDBUpdated() {
        SharedPreferences prefs = getSharedPreferences("com.sas.mg02", Context.MODE_PRIVATE);
        return prefs.getBoolean("isUpdated", false);
    }
    
    private void trackEvent(String name) {
        Map<String, String> args = new HashMap<String, String>();
        // The event map uses the instance id as key and the item caption as value.
        args.put(instanceId, name);
        Log.v(instanceId, "Tracking-MG02 - instanceid");
        TrackEvent(args);
    }
    
    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> list, View view, int pos, long id) {
            Adapter adapter = list.getAdapter();
            ContentData content = (ContentData) adapter.getItem(pos);
            // Group header rows do not respond to taps; only content rows are tracked and played.
            if (!content.isGroup) {
                trackEvent(content.caption);
                startVideoActivity(content);
            }
            
        }
    };
    
    /**
     * Runs the XML parsing and file moves off the UI thread while a progress dialog is shown, then
     * decides between playing one item and showing the list.
     */
    private class CreateFolderAsynch extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reuses a dialog that is still open; onPostExecute sets the field back to null after
            // cancelling it.
            if (pdLoader == null ) {
                pdLoader = Utils.getNewProgressDialog(mContext, "", false, true);
            }
            pdLoader.show();
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            createFolders();
            // populate sas videofiles once
            restoreSasDBToPapertrell(mContext);
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pdLoader.cancel();
            pdLoader =null;

            // Auto-play closes the gallery first, so going back from the player skips the list.
            if (showMedia) {
                finish();
                startVideoActivity(currentList);
            } else {
                // The empty view shows the no-video message only while the list adapter has no
                // rows, or when no adapter was set at all.
                lvContent.setEmptyView(setEmptyView(lvContent, getResources().getString(R.string.no_video_message)));
            }
        }
    }
    
    /**
     * Runs on the worker thread; any adapter change is posted to the UI thread.
     */
    private void createFolders() {
        folderList = contentParser.parseImageGallery(exp + "/groups", componentData.getXmlParser());
        contentList = contentParser.parseContent(exp + "/groups", componentData.getXmlParser());
        // With no content nothing is selected and no adapter is set, so onPostExecute leaves only
        // the no-video message.
        if(contentList ==null || contentList.size() == 0) {
            return;
        }
        // Sorting must keep the same order as the groups, because the flat index below counts
        // items group by group.
        Collections.sort(contentList);
        
        // Two extras can request a start item: a serialized map and an ActionParameters string;
        // the string is read second and, when valid, replaces the choice made from the map.
        Bundle mBundle = getIntent().getBundleExtra("BundleExtra");
        if (mBundle != null) {
            HashMap<String, Object> mapExtras = (HashMap<String, Object>) mBundle.getSerializable("hashMapExtra");
            if (mapExtras != null) {
                if (mapExtras.containsKey(MG02_GROUP_INDEX)) {
                    groupIndex = Integer.valueOf(mapExtras.get(MG02_GROUP_INDEX).toString());
                }
                if (mapExtras.containsKey(MG02_ITEM_INDEX)) {
                    itemIndex = Integer.valueOf(mapExtras.get(MG02_ITEM_INDEX).toString());
                }
                // A request is used only if both indexes are in range for the parsed groups.
                if (groupIndex >= 0 && itemIndex >= 0 && (groupIndex < folderList.size()) && itemIndex < folderList.get(groupIndex).contentlist.size()) {
                    int position = 0;
                    // Adds the sizes of all earlier groups and then the item index: with groups of
                    // 3 and 2 items, group 1 item 1 gives position 3 + 1 = 4.
                    for (int i = 0; i < groupIndex; i++) {
                        position += folderList.get(i).contentlist.size();
                    }
                    position += itemIndex;
                    currentList = contentList.get(position);
                    showMedia = true;
                }
            }
            String actionParameters = mBundle.getString("ActionParameters");
            if (actionParameters != null) {
                // Missing keys default to "-1", which fails the range check and leaves the list
                // shown.
                HashMap<String, String> mapActionParams = (HashMap<String, String>) MapUtils.convertToMap(actionParameters);
                groupIndex = Integer.valueOf(Utils.getKeyValue(mapActionParams, MG02_GROUP_INDEX, "-1"));
                itemIndex = Integer.valueOf(Utils.getKeyValue(mapActionParams, MG02_ITEM_INDEX, "-1"));
                if (groupIndex >= 0 && itemIndex >= 0 && (groupIndex < folderList.size()) && itemIndex < folderList.get(groupIndex).contentlist.size()) {
                    int position = 0;
                    for (int i = 0; i < groupIndex; i++) {
                        position += folderList.get(i).contentlist.size();
                    }
                        position = position + itemIndex;
                    currentList = contentList.get(position);
                    showMedia = true;
                }
                
            }
        }
        
        // Without a valid request the item counts decide: a single item plays at once, otherwise
        // the list is shown.
        if (!showMedia) {
            if ((folderList.size() == 1) && (folderList.get(0).contentlist.size() == 1)) {
                showMedia = true;
                currentList = contentList.get(0);
            } else if ((folderList.size() == 1) && (folderList.get(0).contentlist.size() == 0) && contentList.size() > 1) {
                currentList = contentList.get(1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lvContent.setAdapter(new MG01ListAdapter(mContext, R.layout.mg01listitem, new ArrayList<MenuItem>()));
                    }
                });
            } else if (contentList.size() == 1) {
                showMedia = true;
                currentList = contentList.get(0);
            }
            else
            {
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        lvContent.setAdapter(new AudioVideoListAdapter(mContext, R.layout.audiovideogallerylistitem, contentList,captionForeColor,buttonBackground));
                    }
                });
            }
        }
    }
    
    /**
     * Passes the item's urls and captions plus the gallery's background and header settings to
     * VideoPlayer, with "audio" false to mark video.
     */
    private void startVideoActivity(ContentData content) {
        
        Intent intent = new Intent(getApplicationContext(), VideoPlayer.class);
        intent.putExtra("background", galleryBackground);
        intent.putExtra("audio", false);
        intent.putExtra("url", content.url);
        intent.putExtra("downloadurl", content.downloadUrl);
        intent.putExtra("thumbnailPoster", content.thumbnail);
        intent.putExtra("caption", content.caption);
        intent.putExtra("HeaderTitle", headerText);
        intent.putExtra("ShowHeaderText", showHeaderText);
        intent.putExtra("headerTextColor", headerTextColor);
        
        currentList = content;
        startActivity(intent);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only recomputes the menu text width for the new screen width, and only when rotation is
        // allowed.
        if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
            setMenuTVWidth();
        }
        
      }
    
    @Override
    protected void onDestroy() {       
        super.onDestroy();
        // Frees shared bitmaps and detaches drawables from the view tree to release image memory.
        BitmapUtils.recycleBitmapOnDestroy(getApplicationContext());
        BitmapUtils.unbindDrawables(findViewById(R.id.llParent));

    }
   
    @Override
    @SuppressLint("NewApi")
    protected void setComponentUI() {
        
        renderHeader();
        renderBackground();
        // Runs the task on the concurrent executor so it does not queue behind other AsyncTasks.
        AsyncTaskExecutor.executeConcurrently(new CreateFolderAsynch(), new Void[0]);
        
    }
    
    /**
     * Adapter for group and folder rows: group names in yellow, folders in white and indented.
     */
    public class MG01ListAdapter extends ArrayAdapter<MenuItem> {
        private List<MenuItem> folderList;
        private int resourceid;
        private Context mContext;
        private LayoutInflater inflater;
        private int fontSize;
        private AbsListView.LayoutParams mItemParam;
        
        public MG01ListAdapter(Context context, int resourceID, List<MenuItem> folder) {
            super(context, resourceID, folder);
            this.resourceid = resourceID;
            this.folderList = folder;
            this.mContext = context;
            this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Computes the outer menuTextWidth from the current screen width before any row is
            // laid out.
            setMenuTVWidth();
            fontSize = PapyrusConst.layoutHeights.getMenuFontSize();
            // Every row gets the full width and the fixed menu item height from the layout
            // metrics.
            mItemParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, PapyrusConst.layoutHeights.getMenuComponenentItemHeight());
        }
        
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            
            // Inflates a row only when the list offers no recycled view.
            if (convertView == null) {
                convertView = (LinearLayout) inflater.inflate(resourceid, null);
            }
            
            synchronized (convertView) {
                MenuItem currFolder = folderList.get(position);
                PTextView tvCaption = (PTextView) convertView.findViewById(R.id.tvCaption);
                
                if (currFolder.isGroup) {
                    TextUtils.setTVValue(tvCaption, currFolder.groupName, menuTextWidth);
                    // Group rows use even padding; folder rows below start 30 px in, so they sit
                    // under their group.
                    tvCaption.setPadding(10, 10, 10, 10);
                    tvCaption.setTextColor(Color.YELLOW);
                    tvCaption.setTextSize(fontSize);
                } else {
                    TextUtils.setTVValue(tvCaption, currFolder.folderName, menuTextWidth);
                    
                    tvCaption.setPadding(30, 10, 10, 10);
                    tvCaption.setTextColor(Color.WHITE);
                    tvCaption.setTextSize(fontSize);
                }
                
                convertView.setLayoutParams(mItemParam);
                
                return convertView;
            }
            
        }
    }
}
