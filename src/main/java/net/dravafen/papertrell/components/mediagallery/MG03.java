/*
 * Shows the audio tracks of one component instance as a playlist, with per-track download and
 * now-playing state. A background task parses the track entries, reconciles each one with a
 * per-instance SQLite table holding checksum, duration and download status, and then binds the
 * list. Downloads run one at a time: later requests wait in a queue, and static maps keyed by URL
 * or UID carry in-flight state to the adapter, whose 500 ms timer redraws the loader of the head
 * download. Playback is handed to AudioPlayerActivity and SongService through PlayerConstants
 * statics, and a broadcast moves the play marker. A static entry point also starts, queries or
 * stops web-page audio on behalf of a WebView.
 */
package net.dravafen.papertrell.components.mediagallery;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.ContentData;
import net.dravafen.papertrell.baselibrary.ContentParser;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.EncryptDecryptUtils;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.mediagallery.controls.Controls;
import net.dravafen.papertrell.components.mediagallery.service.SongService;
import net.dravafen.papertrell.components.mediagallery.util.PlayerConstants;
import net.dravafen.papertrell.components.mediagallery.util.UtilFunctions;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.services.ExecuteSongService;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.DownloadFileListener;
import net.dravafen.papertrell.utils.DownloadHandler;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.GlobalVariableProcessor;
import net.dravafen.papertrell.utils.LoaderView;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * Most download bookkeeping is static, so it outlives one instance of the screen and is picked up
 * again when the playlist is reopened.
 */
public class MG03 extends MGBaseActivity {
 
	public static Bitmap BMP_MG03_BG;
	/**
	 * Action that onResume registers the receiver for; the intents it receives carry a "songIndex"
	 * extra, which updatePlayList uses to move the play marker.
	 */
	public static final String UPDATE_CURRENT_SONG = "net.dravafen.papertrell.components.mediagallary.play_circle";

	/**
	 * Replaced by each createFolders run and then published as PlayerConstants.SONGS_ALBUM_LIST,
	 * so the adapter, the player and the download callbacks share the same ContentData objects.
	 */
	public static ArrayList<ContentData> contentList = new ArrayList<ContentData>();
	public static ContentData currentList = null;
	private static Context context;
	private DBProcessor dbProcessor;
	private ContentParser contentParser;
	/**
	 * Built in initDB from instanceId with its hyphens removed, and placed without quotes in the
	 * later insert, select and update queries.
	 */
	private static String MG03_TABLE_NAME = null;

	private Boolean showMedia = false;
	/**
	 * Running total in milliseconds, summed from each track's dbDuration with Long.parseLong in
	 * createFolders and shown once in onPostExecute.
	 */
	private Long total_tracks_duration = Long.valueOf(0);
	private int currentPosition = 0;
	private String caption = "";
	private int tracks_count;
	private RelativeLayout.LayoutParams iconParams;
	private ImageView ivBackgroud, ivHeaderBG, ivheaderShadow, ivthumbnail,ivNowPlaying;
	private PTextView txtHeader, txtAlbumTitle, txtTotalTracks, txtDuration;
	private static PapyrusBaseLibraryActivity baseLibrary;
	private ListView lvContent;
	private FrameLayout flHeaderContent;
	private Button btnDownloadAllAudio;
	private SharedPreferences sharedPref;
	private LinearLayout linearLayoutPlayingSong, linearLayoutLinstview;
	private RelativeLayout rlTopRippon;
	private Bundle extra;            
	/**
	 * Starts false in onCreate, so the first onResume hides the now-playing bar and sets it to
	 * true; later resumes decide from the audio state.
	 */
	static boolean shouldExecuteOnResume;
	/**
	 * Read by setDownloadButton, which hides the download-all button when this is true.
	 */
	private boolean allSongsDownloaded = false;
	ProgressDialog mdialog;
	private Intent playintent;
	private boolean is_audio_player;
	private static boolean allSongsDownloadClicked = false;
	
	private ProgressBar mProgressBar;

	/**
	 * Keyed by downloadUrl with every '/' turned into '_', so "a/b.mp3" becomes "a_b.mp3"; a key
	 * is present while that download runs, and a non-empty map makes new requests queue.
	 */
	private static DownloadClickListener downloadClickListener = null;

	private static HashMap<String, DownloadClickListener> mapDownloadClickListener = new HashMap<String, DownloadClickListener>();
	/**
	 * Tracks whose downloads were started, in start order; element 0 is the one whose loader the
	 * adapter timer and removeLoaderView act on.
	 */
	private static LinkedList<ContentData> mapDownloadObject = new LinkedList<ContentData>();
	/**
	 * UID to track for requests waiting in pendingDownloads; createFolders uses it to mark such
	 * tracks DOWNLOAD_STARTED after a reload.
	 */
	private static HashMap<String, ContentData> mapPendingDownloadObject = new HashMap<String, ContentData>();

	List<Integer> arr_total_duration = new ArrayList<Integer>();
	ArrayList<Integer> positionArr = new ArrayList<Integer>();

	/**
	 * Requests that arrived while another download was running; onTaskComplete polls one each time
	 * a download finishes.
	 */
	private static Queue<PendingDownload> pendingDownloads = new LinkedList<PendingDownload>();
	/**
	 * Every track not yet downloaded, collected by createFolders and de-duplicated by UID; the
	 * download-all button drains it.
	 */
	private static LinkedList<PendingDownload> pendingAllDownloads = new LinkedList<PendingDownload>();
	boolean isSongPlaying;
	/**
	 * UID to the holder of the row that getView last bound for that UID; because rows are
	 * recycled, a holder may by now show another track.
	 */
	public static HashMap<String, HolderView> mapHolderViews = new HashMap<String, HolderView>();
	private boolean loadingForFirstTime = true;
	/**
	 * No method in this class reads it.
	 */
	EncryptDecryptUtils edutil = new EncryptDecryptUtils();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The intent extras are read before init and setListViewAnimation, because the animation
		// is skipped when is_audio_player is set.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist);
		mContext = this;
		context = this;
		shouldExecuteOnResume = false;	
		
		if(getIntent().hasExtra("AUDIO_PLAYER"))
		{
			is_audio_player = getIntent().getExtras().getBoolean("AUDIO_PLAYER");
		}
		
		if(getIntent().hasExtra("SongState"))
		{
			isSongPlaying = getIntent().getExtras().getBoolean("SongState");
		}
		
	
		playintent = new Intent(this, SongService.class);
		// init has to run first: initDB falls back on the instanceId and componentData it sets,
		// and setListeners and changeButton use the buttons it finds.
		init();
		initDB(mContext);
		setLayoutParams();	
		setListViewAnimation();	
		changeButton();
		setListeners();
		
	}
	
	/**
	 * These buttons are static so that the static changeButton can reach them; they hold the views
	 * of the instance that ran init most recently.
	 */
	static MediaPlayer mediaPlayer;
	static ImageButton btnForward,btnBackward,btnPlay,btnPause;
	
	
	
	/**
	 * Called from a WebView bridge; it does nothing unless callInfo carries a serializable
	 * "hashMapExtra" map of strings.
	 */
	@SuppressLint("NewApi")
	public static void executeInComponent(Context context, String name, Bundle callInfo, WebView webview) 
	{
	
		
		
		 if(callInfo.containsKey("hashMapExtra"))
		 {
			 HashMap<String, String> hashmapExtras =  (HashMap<String, String>) callInfo.getSerializable("hashMapExtra");
			 String filePath="";
			 String action = "";
             String audioid="";
             String method="";
			 if(hashmapExtras.containsKey("filePath"))
			 {
				 filePath = hashmapExtras.get("filePath").toString();
				 if(filePath!=null && filePath.length()>0)
				 {
					 filePath = FileUtils.getSDCardPathOf(filePath);
					 	if (!filePath.startsWith("file://"))
					 		filePath = "file://" + filePath;
				 }
				 
			 }
			 if(hashmapExtras.containsKey("action"))
				 action = hashmapExtras.get("action").toString();
             if(hashmapExtras.containsKey("audioid"))
                 audioid = hashmapExtras.get("audioid").toString();
             if(hashmapExtras.containsKey("method"))
                 method = hashmapExtras.get("method").toString();
			
			 // The same intent serves both play and pause, so ExecuteSongService receives the URI,
			 // the id and the action either way.
			 Intent intent = new Intent(context, ExecuteSongService.class);
			 intent.putExtra("AUDIO_URI", filePath);
			 intent.putExtra("AUDIO_ID", audioid);
			 intent.putExtra("AUDIO_ACTION", action);
			 // Holds the audio id under the global name "currentAudioId"; play stores it and pause
			 // clears it, so pages can see which clip is active.
			 GlobalVariableProcessor processor = new GlobalVariableProcessor(context,"currentAudioId",audioid);

            if(action!=null && action.equals("play"))
            {
                // Stores the id before the service starts, so the variable is set by the time the
                // service runs.
                processor.setKeyValue();
                context.startService(intent);
            }
            else if(action!=null && action.equals("get"))
            {
                String jsCallBack=null;
                if(hashmapExtras.containsKey("callback"))
                {
                    jsCallBack =   hashmapExtras.get("callback").toString();
                }

                // Placeholders are swapped for player values, so the callback gets, for example,
                // {"totalduration":"180000","duration":"4500","status":"playing"} as a
                // single-quoted string.
                String jsOject = "{\"totalduration\":\"TOTAL_DURATION\",\"duration\":\"CURRENT_DURATION\",\"status\":\"CURRENT_STATUS\"}";




                // A reply is sent only while the shared player exists and is playing; otherwise
                // the "get" call returns without invoking the callback.
                if(PapyrusConst.HTML_AUDIO_PLAYER!=null && PapyrusConst.HTML_AUDIO_PLAYER.isPlaying())
                {
                    String duration = String.valueOf(PapyrusConst.HTML_AUDIO_PLAYER.getCurrentPosition());

                    String totalduration = String.valueOf(PapyrusConst.HTML_AUDIO_PLAYER.getDuration());
                    String status = "pause";
                    if(PapyrusConst.HTML_AUDIO_PLAYER.isPlaying()){
                        status = "playing";
                    }
                    jsOject = jsOject.replace("TOTAL_DURATION", totalduration);
                    jsOject = jsOject.replace("CURRENT_DURATION", duration);
                    jsOject = jsOject.replace("CURRENT_STATUS", status);

                    // The callback name is put straight into a javascript: URL, so a missing or
                    // empty name skips the call.
                    if((jsCallBack != null) && (!jsCallBack.equalsIgnoreCase("")))
                    {
                        String jsTemplate = "javascript:"+jsCallBack+"('"+jsOject+"')";
                        webview.loadUrl(jsTemplate);
                    }



                }



            }
            else if(action!=null && action.equals("pause"))
            {
                // Clears the global id first and then stops the service that was started with a
                // matching intent.
                processor.clearVariable();
                context.stopService(intent);
            }

		 }

	}

	/**
	 * Records this book as last read, fixes the folder that relative media paths resolve against,
	 * finds the views and wires the list and button listeners.
	 */
	private void init() {
		Utils.storelastFFReadDetails(mContext,
                PapyrusConst.CURRENT_BOOK_ID,
                PapyrusConst.CURRENT_BOOK_NAME,
                instanceId,
                false, "", "");
		// Example: base "/sd/P", book "42", checksum "abc" gives "/sd/P/42/abc/"; thumbnails and
		// album images are decoded against this prefix.
		PlayerConstants.SDCARDPath = PapyrusConst.PAPYRUS_BASE_DIRECTORY+"/"+ PapyrusConst.CURRENT_BOOK_ID + "/" + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/";
		
		mProgressBar = (ProgressBar) findViewById(R.id.pddialog);
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		linearLayoutPlayingSong = (LinearLayout) findViewById(R.id.linearLayoutPlayingSong);
		linearLayoutLinstview = (LinearLayout) findViewById(R.id.linearLayoutLinstview);
		rlTopRippon = (RelativeLayout) findViewById(R.id.rlTopRippon);
		ivNowPlaying = (ImageView)findViewById(R.id.ivNowPlaying);
		manager = (AudioManager) getSystemService(AUDIO_SERVICE);  		  		
		
		// The extra is read under the key spelled as shown; when it is absent or empty, initDB
		// takes the id from componentData instead.
		this.instanceId = this.getIntent().getStringExtra("instnaceId");
		
		lvContent = (ListView) findViewById(R.id.lvContent);
		ColorDrawable dr = new ColorDrawable(getResources().getColor(R.color.listview_divider));

		lvContent.setDivider(getResources().getDrawable(R.drawable.list_divider));

		lvContent.setDividerHeight(1);
		lvContent.setVerticalScrollBarEnabled(false);
		lvContent.setBackgroundColor(Color.TRANSPARENT);
		lvContent.setCacheColorHint(Color.TRANSPARENT);
		ivBackgroud = (ImageView) findViewById(R.id.ivBG);
		ivHeaderBG = (ImageView) findViewById(R.id.ivHeaderBG);
		ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
		ivthumbnail = (ImageView) findViewById(R.id.thumbnail);
		
		flHeaderContent = (FrameLayout) findViewById(R.id.flHeaderContent);
	
		btnBackward = (ImageButton)findViewById(R.id.btnBackward);
		btnForward = (ImageButton)findViewById(R.id.btnForward);
		
		btnPlay = (ImageButton)findViewById(R.id.btnPlay);
		btnPause = (ImageButton)findViewById(R.id.btnPause);
	
		btnPrevious = (ImageButton)findViewById(R.id.btnPrevious);
		btnNext = (ImageButton)findViewById(R.id.btnNext);

		btnDownloadAllAudio = (Button) findViewById(R.id.btnDownloadAllAudio);
		txtHeader = (PTextView) findViewById(R.id.txtHeader);
		txtAlbumTitle = (PTextView) findViewById(R.id.album_title);
		txtTotalTracks = (PTextView) findViewById(R.id.tv_tracks);
		txtDuration = (PTextView) findViewById(R.id.tv_total_duration);

		BitmapUtils.setheadershadowImg(mContext, ivheaderShadow);
		extra = new Bundle();
		contentParser = new ContentParser();
		// A square size taken from the menu item height; getView gives every track thumbnail these
		// parameters.
		int itemHeight = PapyrusConst.layoutHeights.getMenuComponenentItemHeight();		
		iconParams = new RelativeLayout.LayoutParams(itemHeight,itemHeight);
		
		lvContent.setOnItemClickListener(onItemClick);		
		ivNowPlaying.setOnClickListener(nowPlayingClick);		
		btnDownloadAllAudio.setOnClickListener(downLoadAllSongs);
		
		
		lvContent.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {


			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, 
				      int totalItemCount) {
				
				   int last = firstVisibleItem+visibleItemCount;
				   int total = totalItemCount;

			}
		});

		
	}

	/**
	 * Creates this instance's track table and the shared last-played table if they are missing;
	 * both are needed before createFolders and checkIfLastPlayedExists query them.
	 */
	private void initDB(Context context) {
		if (this.instanceId == null || this.instanceId.equalsIgnoreCase("")) {
			this.instanceId = componentData.getInstanceID();
		}
		this.dbProcessor = new DBProcessor(context, 1);
		// Example: instanceId "ab-12-cd" gives "MG03_ab12cd"; a null id gives the bare "MG03_".
		MG03_TABLE_NAME = "MG03_" + (instanceId != null ? TextUtils.replaceWith(instanceId, "-", "") : "");
		Utils.Logd("MG03_Table : ", "MG03_Table : " + MG03_TABLE_NAME);
		String query = "CREATE TABLE IF NOT EXISTS '" + MG03_TABLE_NAME
				+ "'('Id' TEXT PRIMARY KEY NOT NULL UNIQUE,'Caption' TEXT ,"
				+ "'MediaPath' TEXT,'CheckSum' TEXT,'DownloadStatus' INTEGER,"
				+ "'Duration' TEXT,'AlbumId' TEXT)";
		dbProcessor.executeDBManagement(query);
		// One row per album, keyed by AlbumId and holding the last TrackId and its Progress;
		// checkIfLastPlayedExists reads it with the instanceId.
		query = "CREATE TABLE IF NOT EXISTS '" + PlayerConstants.MG03_LAST_PLAYED
				+ "'('AlbumId' TEXT PRIMARY KEY NOT NULL UNIQUE,'TrackId' TEXT ,"
				+ "'Progress' TEXT)";
		dbProcessor.executeDBManagement(query);
	}

	/**
	 * These three readers share the private preferences file "ma10InstanceId" and return "" when
	 * their key has never been stored.
	 */
	public static String getBookId(Context mContext) {
		SharedPreferences sharedPref = null;
		sharedPref = mContext.getSharedPreferences("ma10InstanceId", Context.MODE_PRIVATE);
		return sharedPref.getString("bookId", "");
	}
	
	public static String getFromStoredBaseDirPref(Context mContext) {
		SharedPreferences sharedPref = null;
		sharedPref = mContext.getSharedPreferences("ma10InstanceId", Context.MODE_PRIVATE);
		return sharedPref.getString("baseDirectory", "");
	}
	
	public static String getInstanceId(Context mContext) {
		SharedPreferences sharedPref = null;
		sharedPref = mContext.getSharedPreferences("ma10InstanceId", Context.MODE_PRIVATE);
		return sharedPref.getString("instanceId", "");
	}

	/**
	 * Rows fade in and translate over 250 ms each, and each row starts 0.4 of that duration after
	 * the one before.
	 */
	private void setListViewAnimation() {
		AnimationSet set= new  AnimationSet(true);
		Animation animation=null;
		animation=GetAnimation.getAlphaAnimation(0, 1, 250);
		set.addAnimation(animation);
		
		
		animation=GetAnimation.getTranslateAnim(0, 0, (float)-(1), 0, 250, 1);
		set.addAnimation(animation);
		
		LayoutAnimationController controller = new LayoutAnimationController(set, (float)0.4);
		
	    set.setInterpolator(new LinearInterpolator());
	    // When the screen was opened as an audio player, the list appears without the row
	    // animation.
	    if(!is_audio_player)
	    {
	    	lvContent.setLayoutAnimation(controller);
	    }
	    
	   
	   
	}
	
	/**
	 * The adapter's timer stops in onPause and restarts here, so loaders advance only while the
	 * screen is visible.
	 */
	@Override
	protected void onResume() {
		if (audioAdapter != null) {
			audioAdapter.onResume();
		}
		
		if(shouldExecuteOnResume){
			// The bar stays visible while audio is active or a song is merely paused, and it is
			// hidden only when neither holds.
			if(!manager.isMusicActive() && !PlayerConstants.SONG_PAUSED){
				linearLayoutPlayingSong.setVisibility(View.INVISIBLE);	
				ivNowPlaying.setVisibility(View.INVISIBLE);
				
			}
			else{
				setListHeight();
				changeButton();
				linearLayoutPlayingSong.setVisibility(View.VISIBLE);	
				ivNowPlaying.setVisibility(View.VISIBLE);

			}		
		}
		else{
			linearLayoutPlayingSong.setVisibility(View.INVISIBLE);	
			ivNowPlaying.setVisibility(View.INVISIBLE);
			shouldExecuteOnResume = true;
		}
		IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_CURRENT_SONG);
        // Registered on every resume and unregistered in onPause, so play-marker updates arrive
        // only while the screen is in front.
        registerReceiver(broadcastReceiver, filter);
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (audioAdapter != null) {
			audioAdapter.onPause();
		}
		unregisterReceiver(broadcastReceiver);
		super.onPause();
	}

	/**
	 * Sizes the header bar and fonts from the shared layout heights and gives the top ribbon 14%
	 * of the screen height, for example 268 px on a 1920 px screen.
	 */
	@SuppressLint("NewApi")
	private void setLayoutParams() {
		int screenHeight = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
		
		flHeaderContent.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
		txtHeader.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());
		txtAlbumTitle.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());
		
		int calculatedHeight = screenHeight * 14 / 100;
		int listViewHeight = screenHeight * 60/100;
		rlTopRippon.getLayoutParams().height = calculatedHeight;
		
		
	}

	/**
	 * Example on a 1920 px screen: the list gets 60%, 1152 px, and the now-playing bar 15%, 288
	 * px.
	 */
	private void setListHeight() {
		int screenHeight = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
		
		int calculatedHeight = screenHeight * 60 / 100;
		int calculatedHeight1 = screenHeight * 15 / 100;
		
		
		linearLayoutPlayingSong.getLayoutParams().height = calculatedHeight1;
		linearLayoutLinstview.getLayoutParams().height = calculatedHeight;
		
		
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Text widths are recalculated only when the app allows rotation.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			setMenuTVWidth();
		}
	}

	private void renderHeader() {
		flHeaderContent.setBackgroundColor(Color.WHITE);
		if (strAlbumBg != null) {
			String file[] = strAlbumBg.split("\\.");
			String imgName = strAlbumBg;
			if (PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("mdpi")) {
				imgName = file[0] + "@" + "ldpi" + "." + file[1];
			} else if (PapyrusConst.DEVICE_DISPLAY_TYPE
					.equalsIgnoreCase("xxhdpi")) {
				imgName = file[0] + "@" + "xhdpi" + "." + file[1];
			} else {
				imgName = file[0] + "@" + PapyrusConst.DEVICE_DISPLAY_TYPE + "."
						+ file[1];
			}
			ivthumbnail
					.setImageBitmap(BitmapFactory
							.decodeFile(PlayerConstants.SDCARDPath + imgName));	
		}
		
	}

	private void setDownloadButton() {
		if (allSongsDownloaded) {
			btnDownloadAllAudio.setVisibility(View.GONE);
		} else {
			btnDownloadAllAudio.setVisibility(View.VISIBLE);	
		}
	}

	@SuppressLint("NewApi")
	private void setPlayListBackground() {
		ivBackgroud.setScaleType(ImageView.ScaleType.CENTER_CROP);		
		// Uses the first track's blurred thumbnail, so an empty or missing list leaves the
		// background as it was.
		if (PlayerConstants.SONGS_ALBUM_LIST != null && !PlayerConstants.SONGS_ALBUM_LIST.isEmpty()) {
			ivBackgroud
					.setImageBitmap(BitmapFactory.decodeFile(PlayerConstants.SDCARDPath+ PlayerConstants.SONGS_ALBUM_LIST.get(0).blurred_thumbnail));
		}

	}
	
	/**
	 * Both header views receive the header text, truncated to the screen width minus 150 px;
	 * txtHeader is hidden when showHeaderText is false.
	 */
	private void renderBackground() 
	{
		DisplayUtils.setCurrentScreenDimension(mContext);
		int headerTvwidth = (DisplayUtils.CURRENT_DISPLAY_WIDTH);
		headerTvwidth -=150;
		txtHeader.setVisibility(showHeaderText ? View.VISIBLE
				: View.INVISIBLE);
		TextUtils.setTVValue(txtAlbumTitle, headerText, headerTvwidth);
		txtAlbumTitle.setTextColor(Color.WHITE);
		TextUtils.setTVValue(txtHeader, headerText, headerTvwidth);
		txtHeader.setTextColor(Color.BLACK);
		if (showHeaderText) {
			TextUtils.setTVValue(txtHeader, headerText, headerTvwidth);
			txtHeader.setTextColor(Color.BLACK);
		} else {
			txtHeader.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Shows exactly one of play and pause according to PlayerConstants.SONG_PAUSED; the static
	 * buttons must have been set by init before this is called.
	 */
	public static void changeButton() {
		if(PlayerConstants.SONG_PAUSED){
			btnPause.setVisibility(View.GONE);		
			btnPlay.setVisibility(View.VISIBLE);		
		}
		else{
			
			btnPause.setVisibility(View.VISIBLE);		
			btnPlay.setVisibility(View.GONE);
			
		}
		
	}	
	
	/**
	 * Each button passes the application context to Controls, which acts on playback through it
	 * rather than through this screen.
	 */
	private void setListeners() {
		
		btnPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Controls.previousControl(getApplicationContext());
			}
		});

		btnPause.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Controls.pauseControl(getApplicationContext());
				
			}
		});
		
		btnPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Controls.playControl(getApplicationContext());
				
			}
		});
		
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Controls.nextControl(getApplicationContext());
			}
		});
		
		btnForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Controls.forwardControl(getApplicationContext());
		}});
		
		btnBackward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Controls.backwardControl(getApplicationContext());
			}
		});
	}

	

	/**
	 * File checks, metadata reads and database work run in doInBackground; the list is published
	 * and bound in onPostExecute on the UI thread.
	 */
	private class SetMediaPlayerUi extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			createFolders();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			txtDuration.setText(UtilFunctions.getDurationinFormat(total_tracks_duration));
			// Publishing the list here lets the player and the download callbacks find the same
			// ContentData objects that the adapter shows.
			PlayerConstants.SONGS_ALBUM_LIST = contentList;
			tracks_count = contentList.size();
			txtTotalTracks.setText(tracks_count + " tracks");
			// A list with one or more tracks binds playlist_item rows; an empty list binds an
			// empty adapter with the gallery item layout and shows the no-audio message.
			if (contentList.size() == 1) {					
					audioAdapter = new AudioVideoListAdapter(mContext, R.layout.playlist_item, PlayerConstants.SONGS_ALBUM_LIST,
							captionForeColor);
					lvContent.setAdapter(audioAdapter);
				
				}
				
			 else if (contentList.size() > 0) {				
					audioAdapter = new AudioVideoListAdapter(mContext,R.layout.playlist_item,PlayerConstants.SONGS_ALBUM_LIST,captionForeColor);
					lvContent.setAdapter(audioAdapter);				
			} else if(contentList.size() >= 0) {
					audioAdapter = new AudioVideoListAdapter(mContext,R.layout.audiovideogallerylistitem,new ArrayList<ContentData>(),captionForeColor);
					lvContent.setAdapter(audioAdapter);
					lvContent.setEmptyView(setEmptyView(lvContent, getResources()
							.getString(R.string.no_audio_message)));
				
				} else {
				lvContent.setEmptyView(setEmptyView(lvContent, getResources()
						.getString(R.string.no_audio_message)));
			}		
			// With at least one track, a saved last-played record reopens the player at once.
			if (contentList.size() > 0) {
				checkIfLastPlayedExists();
			}
			setPlayListBackground();
	        setDownloadButton();
	        mProgressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Parses the track entries, then for each track merges the XML data with its database row,
	 * file presence and duration, and settles its download state.
	 */
	@SuppressLint("NewApi")
	private void createFolders() 
	{
		
		contentList = contentParser.parseContent(exp + "/" + "groups", componentData.getXmlParser());

		if (contentList != null) {		
			for (int i = 0; i < contentList.size(); i++) {	
		
				// The cursor is null when the track has no row yet; checkForUpdate, returnDuration
				// and the download-status read then fall back to false, null and 0.
				Cursor c = getSongDataFromDb(contentList.get(i));
				
				// The database handle and table name go onto the item first, because
				// updateSongData, including the one in getDuration's error path, reads them from
				// the item.
				contentList.get(i).dbProcessor = dbProcessor;
				contentList.get(i).tableName = MG03_TABLE_NAME;
				// True when the XML checksum differs from the stored one, which keeps the row's
				// download button visible as an update.
				contentList.get(i).updateExists = checkForUpdate(contentList.get(i), c);
				contentList.get(i).dbDuration = returnDuration(c);
				contentList.get(i).instanceId = instanceId;
				
				String duration ="";
				String artistname= "";
				

				if (contentList.get(i).caption == null
						|| contentList.get(i).caption.equalsIgnoreCase("")) 
				{
					// An empty caption becomes a numbered one, so the first track with no caption
					// is shown as "Track 1".
					contentList.get(i).caption = "Track " + (i + 1);
					
				}
				if (contentList.get(i).dbDuration != null
						&& contentList.get(i).duration == null) {
					contentList.get(i).duration = contentList.get(i).dbDuration;
				}
				// With a known duration only the file is checked: the bundled copy under the
				// checksum folder, or, for tracks with a downloadUrl, the copy under UserData.
				if (contentList.get(i).duration != null
						&& !contentList.get(i).duration.equalsIgnoreCase("")){
					
					if (new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY+"/"+PapyrusConst.CURRENT_BOOK_ID+"/"+PapyrusConst.CURRENT_BOOK_CHECKSUM+"/"+contentList.get(i).url).exists())
					{
						contentList.get(i).downloaded = 1;
					}
					else if(contentList.get(i).downloadUrl!=null && contentList.get(i).downloadUrl.equalsIgnoreCase("")==false)
					{
						if (new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY+"/"+PapyrusConst.CURRENT_BOOK_ID+"/"+"UserData"+"/"+contentList.get(i).url).exists())
						{
							contentList.get(i).downloaded = 1;
						}
						else
						{
							updateSongData(contentList.get(i), false);
						contentList.get(i).downloaded = 0;
						}
					}
					else
					{
						updateSongData(contentList.get(i), false);
						contentList.get(i).downloaded = 0;
					}
					
					duration = contentList.get(i).duration;
				} 
				else 
				{
					// With no known duration, the duration is read from whichever file exists; a
					// missing file leaves the duration at "0".
					if (new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY+"/"+PapyrusConst.CURRENT_BOOK_ID+"/"+PapyrusConst.CURRENT_BOOK_CHECKSUM+"/"+contentList.get(i).url).exists()) 
					{
						duration = getDuration(PapyrusConst.PAPYRUS_BASE_DIRECTORY+"/"+PapyrusConst.CURRENT_BOOK_ID+"/"+PapyrusConst.CURRENT_BOOK_CHECKSUM+"/"+contentList.get(i).url, contentList.get(i));
						contentList.get(i).downloaded = 1;
					} 
					else if(contentList.get(i).downloadUrl!=null && contentList.get(i).downloadUrl.equalsIgnoreCase("")==false
							&& new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY+"/"+PapyrusConst.CURRENT_BOOK_ID+"/"+"UserData"+"/"+contentList.get(i).url).exists())
					{
						duration = getDuration(PapyrusConst.PAPYRUS_BASE_DIRECTORY+"/"+PapyrusConst.CURRENT_BOOK_ID+"/"+"UserData"+"/"+contentList.get(i).url, contentList.get(i));
						contentList.get(i).downloaded = 1;
					}
					else
					{
						duration = "0";
						contentList.get(i).downloaded = 0;
					}
				}	
				
				// Example: "img/a.png" becomes "img/blurrImage_a.png"; replace acts on every
				// occurrence of the file name in the path.
				String[] arr = contentList.get(i).thumbnail.split("/");
				String name = arr[arr.length-1];
				String newName = "blurrImage_" + name;
				contentList.get(i).blurred_thumbnail = contentList.get(i).thumbnail.replace(name, newName);
				
				contentList.get(i).artistname = artistname;
				contentList.get(i).duration = duration;
				// dbDuration keeps the first known value; it feeds the total below and the time
				// shown in each row.
				if(contentList.get(i).dbDuration ==null){
					contentList.get(i).dbDuration = duration;
				}
				//Setting the original duration, to calculate the total tracks duration
				total_tracks_duration = total_tracks_duration
						+ Long.parseLong(contentList.get(i).dbDuration);
				// Insert-or-ignore adds only new tracks; the row is then read again so that the
				// stored DownloadStatus decides the flags below, not the file check above.
				insertToDb(contentList.get(i));
				if (c != null) c.close();
				c = getSongDataFromDb(contentList.get(i));
				
				
				if (returnDownloadStatus(c) == 1) 
				{
					contentList.get(i).downloadingStatus = ContentData.DOWNLOAD_COMPLETED;
					contentList.get(i).downloaded = 1;
				} 
				else
				{
					contentList.get(i).downloadingStatus = ContentData.DOWNLOAD_NOT_STARTED;
					contentList.get(i).downloaded = 0;
				}
				// Each undownloaded track is offered to the download-all list, without creating a
				// second entry for the same UID.
				if (contentList.get(i).downloaded == 0) 
				{
					PendingDownload pendingDownload = new PendingDownload(
							contentList.get(i), null);
					removeDuplicates(pendingDownload);
				}
				
				// A running listener for the track's URL marks it in progress, and a track without
				// a downloadUrl counts as complete; a queued request then marks it started.
				if (contentList.get(i).downloadUrl != null)
				{
					if (mapDownloadClickListener
							.containsKey(contentList.get(i).downloadUrl.replace(
									"/", "_"))) {
						contentList.get(i).downloadingStatus = ContentData.DOWNLOAD_INPROGRESS;
					}
				} else {
					
					contentList.get(i).downloadingStatus = ContentData.DOWNLOAD_COMPLETED;
				}
				if (mapPendingDownloadObject.containsKey(contentList.get(i).UID))
					contentList.get(i).downloadingStatus = ContentData.DOWNLOAD_STARTED;

				if (contentList.get(i).downloaded == 0)
					allSongsDownloaded = false;
				
				contentList.get(i).bookPath = FileUtils.getSDCardPathWithoutChecksumOf("");
				contentList.get(i).bookId = PapyrusConst.CURRENT_BOOK_ID;
				c.close();
			}
		}
		
	}

	// Check if last Played exists
	private void checkIfLastPlayedExists() {
		// Reads the last-played row for this instance; when there is one, the player opens at that
		// track and position.
		String trackId = null, timer = null;
		String query = "SELECT * FROM " + PlayerConstants.MG03_LAST_PLAYED
				+ " WHERE AlbumId='" + escapeSql(instanceId) + "'";
		Cursor c = dbProcessor.executeQuery(query);
		if (c != null && c.moveToFirst()) {
			trackId = c.getString(c.getColumnIndex("TrackId"));
			timer = c.getString(c.getColumnIndex("Progress"));
		}
		if (c != null) {
			c.close();
		}
		if(trackId!=null){
			startAudioActivty(trackId, timer);
		}
	}
	

	// Start Audio Activity at the last played track and progress
	private void startAudioActivty(String trackId, String timer) {
		// When no UID matches, the player opens on track 0; UIDs are compared without regard to
		// case.
		int songPostion = 0;
		for (ContentData file : PlayerConstants.SONGS_ALBUM_LIST) {
			if (trackId.equalsIgnoreCase(file.UID)) {
				songPostion = PlayerConstants.SONGS_ALBUM_LIST.indexOf(file);
				break;
			}
		}
		PlayerConstants.SONGS_LIST = PlayerConstants.SONGS_ALBUM_LIST;
		Intent i = new Intent(this, AudioPlayerActivity.class);		
		// REORDER_TO_FRONT together with CLEAR_TOP brings an existing player forward instead of
		// stacking a new one.
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);	
		i.putExtra("PROGRESS", timer);
		// The player reads SONG_NUMBER, SONGS_LIST and SONG_PAUSED, so they are set before
		// startActivity.
		PlayerConstants.SONG_PAUSED = false;
		PlayerConstants.SONG_NUMBER = songPostion;
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.no_change);
	}

	/**
	 * Adds the request to pendingAllDownloads unless one with the same UID, ignoring case, is
	 * already there; an existing entry without a view takes the new request's view.
	 */
	private void removeDuplicates(PendingDownload pendingDownload) {
		Boolean isPresent = false;
		for (PendingDownload pendingDownload1 : pendingAllDownloads) {
			if (pendingDownload1 == null) {
				continue;
			}
			if (pendingDownload1.audio.UID
					.equalsIgnoreCase(pendingDownload.audio.UID)) {
				isPresent = true;
				if(pendingDownload1.view ==null)
				{
					pendingDownload1.view = pendingDownload.view;
				}
				break;
			} else {
				isPresent = false;
			}
		}
		if (!isPresent) {
			pendingAllDownloads.add(pendingDownload);
		}
	}

	// Doubles single quotes so the value can be placed inside a SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Caption and URL are UTF-8 encoded before escaping, and AlbumId is stored as a single space;
	 * an existing row keeps all its old values.
	 */
	private void insertToDb(ContentData data) {
		String query = "Insert or Ignore into " + MG03_TABLE_NAME
				+ " (Id,Caption,MediaPath,CheckSum,DownloadStatus,Duration,AlbumId)  Values "
				+ "('" + escapeSql(data.UID) + "','" + escapeSql(Encoder.utf8Encode(data.caption)) + "','" + escapeSql(Encoder.utf8Encode(data.url)) 
				+ "','" + escapeSql(data.checksum) + "','" + data.downloaded + "','" + escapeSql(data.duration) + "',' ')";
		dbProcessor.executeDBManagement(query);
	}

	/**
	 * With checkSumDiff false only DownloadStatus is written; with true the XML checksum and
	 * duration are stored too, so checkForUpdate stops reporting an update.
	 */
	private void updateSongData(ContentData data, boolean checkSumDiff) {
		String query = "";
		if (!checkSumDiff) {
			query = "Update " + data.tableName + " Set "
					+ "DownloadStatus = '" + data.downloaded + "'"
					+ " Where Id='" + escapeSql(data.UID) + "'";
		} else {
			query = "Update " + data.tableName + " Set "
					+ "DownloadStatus = '" + data.downloaded + "',"
					+ "CheckSum = '" + escapeSql(data.checksum) + "',"
					+ "Duration = '" + escapeSql(data.duration) + "'"
					+ " Where Id='" + escapeSql(data.UID) + "'";
		}
		// Items whose dbProcessor was never set are not written.
		if(data.dbProcessor != null)
			data.dbProcessor.executeDBManagement(query);
	}

	/**
	 * Returns a cursor on the track's first row, or null when there is no row; the caller closes a
	 * non-null cursor.
	 */
	private Cursor getSongDataFromDb(ContentData data) {
		String query = "Select CheckSum,Duration,DownloadStatus from "
				+ MG03_TABLE_NAME + " Where Id='" + escapeSql(data.UID) + "'";
		Cursor c = dbProcessor.executeQuery(query);
		if (c == null || !c.moveToFirst()) {
			c = null;
		}
		return c;
	}
	
	/**
	 * True only when the table has rows and none of them has DownloadStatus '0'; an empty table
	 * counts as not all downloaded.
	 */
	private boolean checkIfAllSongsDownloaded() {
		String query = "Select COUNT(Id) AS totalSongs from " + MG03_TABLE_NAME;
		Cursor c = dbProcessor.executeQuery(query);
		int totalCount = 0, dwnloadPendingCount = 0;
		boolean isAllDownloaded = false;
		if (c != null && c.moveToFirst()) {
			totalCount = c.getInt(c.getColumnIndex("totalSongs"));
			if (totalCount > 0) {
				query = "Select COUNT(Id) AS dwnloadPendingCount from " + MG03_TABLE_NAME
						+ " Where DownloadStatus='0'";
				Cursor cdwnload = dbProcessor.executeQuery(query);
				if (cdwnload != null && cdwnload.moveToFirst()) {
					dwnloadPendingCount = cdwnload.getInt(cdwnload.getColumnIndex("dwnloadPendingCount"));
				}
				c.close();
				cdwnload.close();
				if (dwnloadPendingCount <= 0) {
					isAllDownloaded = true;
				}
			}
		}else {
			c.close();
		}
		return isAllDownloaded;
	}

	/**
	 * moveToFirst is called again here, so the result does not depend on where an earlier reader
	 * left the cursor.
	 */
	private boolean checkForUpdate(ContentData data, Cursor c) {
		boolean updateExists = false;
		if (c != null && c.moveToFirst()) {
			String checkSum = c.getString(c.getColumnIndex("CheckSum"));			
			updateExists = checkSongCheckSum(data.checksum,checkSum);
		}
		return updateExists;
	}

	/**
	 * Returns the stored duration text, or null when there is no row.
	 */
	private String returnDuration(Cursor c) {
		String duration = null;
		if (c != null && c.moveToFirst()) {
			duration = c.getString(c.getColumnIndex("Duration"));	
		}
		return duration;
	}

	/**
	 * Returns the stored status, 1 for downloaded, or 0 when there is no row.
	 */
	private int returnDownloadStatus(Cursor c) {
		int downloadStatus = 0;
		if (c != null && c.moveToFirst()) {
			downloadStatus = c.getInt(c.getColumnIndex("DownloadStatus"));
		}
		return downloadStatus;
	}

	/**
	 * A null XML checksum never counts as an update; a non-null one that differs from the stored
	 * value ignoring case, including a null stored value, does.
	 */
	private boolean checkSongCheckSum(String xmlCheckSum, String dbCheckSum) {
		if (xmlCheckSum != null && !xmlCheckSum.equalsIgnoreCase(dbCheckSum)){
			return true;
		}
		return false;
	}

	@SuppressLint("NewApi")
	private String getDuration(String filePath, ContentData data) {
		String duration = "";
		MediaMetadataRetriever meta = null;
		try {
			meta = new MediaMetadataRetriever();
			meta.setDataSource(filePath);
			data.downloaded = 1;
			duration = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		} catch (Exception e) {
			data.downloaded = 0;
			new File(filePath).delete();
			// createFolders runs on a background thread, so the toast is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MG03.this, "The Audio File is corrupt redownload",
							Toast.LENGTH_LONG).show();
				}
			});
			updateSongData(data, false);
			duration = "0";
		} finally {
			// The retriever is released in every case, and an error while releasing is ignored.
			if (meta != null) {
				try {
					meta.release();
				} catch (Exception e) {
				}
			}
		}
		return duration;
	}

	/**
	 * Sends one event whose key is the instanceId and whose value is the action.
	 */
	private void trackEvent(String action) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put(instanceId, action);
		Log.v(instanceId, "Tracking-MG03 - instanceid");
		TrackEvent(paramsMap);
	}

	/**
	 * Selects the current row only when it is the last visible one, so a track that has moved to
	 * the list's bottom edge is scrolled into place.
	 */
	public void bringListToTop() {		
		
		if (currentPosition == lvContent.getLastVisiblePosition()) {
			lvContent.setSelection(lvContent.getLastVisiblePosition());
		}		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

  
	@Override
	protected void onDestroy() { 
		super.onDestroy();
		// mapHolderViews is static and holds row views, so clearing it here keeps them from
		// outliving this screen.
		mapHolderViews.clear();
		
		if(audioAdapter != null)
		audioAdapter.clear();
		
		// Leaving the playlist stops SongService when it is running, which ends its playback.
		boolean isServiceRunning = UtilFunctions.isServiceRunning(SongService.class.getName(), getApplicationContext());
        if (isServiceRunning) {
    		Intent i = new Intent(mContext, SongService.class);
    		stopService(i);        	
        }
		BitmapUtils.recycleBitmapOnDestroy(getApplicationContext());
		BitmapUtils.unbindDrawables(findViewById(R.id.llParent));
	}	
	
	/**
	 * Receives the DownloadHandler callbacks for one track, and is registered under the track's
	 * URL key while the download runs.
	 */
	private class DownloadClickListener implements DownloadFileListener {

		ContentData data;
		View view;
		LoaderView loader = null;
		HolderView holder = new HolderView();
		LinearLayout loaderContent;

		public DownloadClickListener(ContentData data, View view) {
			this.data = data;
			this.view = view;
			loader = getLoader();
			if(view != null){
				holder =  (HolderView) view.getTag();
			}
			
			
		}

		/**
		 * The loader is the first child of the row's loaderContent; any failure in that lookup
		 * leaves it null.
		 */
		private LoaderView getLoader() {
			LoaderView loader = null;
			if (view != null) {
				loaderContent = (LinearLayout) view
						.findViewById(R.id.loaderContent);
				try {
					loader = (LoaderView) loaderContent.getChildAt(0);
				} catch (Exception e) {
				}
			}
			return loader;
		}
		
		/**
		 * Removes the loader shown for the head of mapDownloadObject; since one download runs at a
		 * time, that is normally the track finishing now, and the call comes before its entry is
		 * removed.
		 */
		private void removeLoaderView() {
			
			if (mapDownloadClickListener.size() > 0) 
			{
				ContentData album = mapDownloadObject.get(0);
				if (album != null
						&& mapHolderViews
								.containsKey(album.UID)) {
					
					HolderView holderView = mapHolderViews
							.get(album.UID);
					holderView.removeLoaderView();
				}
			}
			
		}

		@Override
		public void onProgressDownloading(int progress) {
			// Progress is stored on the track, so the adapter timer and later rebinds show it even
			// without a row view.
			data.progress = progress;
			if(view != null){
				holder =  (HolderView) view.getTag();
				holder.setProgress(progress);
			}

		}

		@Override
		public void onCompletedUrl(String url) {
			
			Log.v("NIDHIN", "DOWNLOAD COMPLETED "+url);
			String filePathKey = url.replace("/", "_");
			// The loader goes first while this track still heads mapDownloadObject; then the track
			// leaves every active and queued map, so new requests can start it again.
			removeLoaderView();
			mapDownloadClickListener.remove(filePathKey);
			mapDownloadObject.remove(data);
			mapPendingDownloadObject.remove(data.UID);
			// Syncs the matching entry in the shared album list; the table then receives status 1
			// together with the new checksum and duration.
			data = getSongFromList(data, true);
			data.downloaded = 1;
			updateSongData(data, true);
			data.updateExists = false;
			data.dbDuration = data.duration;
			data.downloadingStatus = ContentData.DOWNLOAD_COMPLETED;
			Utils.showSuccessToast(mContext, data.caption + " download completed");
			

			
		}
		
		@Override
		public void onErrorDownloadingUrl(String url) {
			// Cleanup matches onCompletedUrl, but the track is reset to not started and its
			// database row is left as it was.
			String filePathKey = url.replace("/", "_");
			removeLoaderView();
			mapDownloadObject.remove(data);
			mapPendingDownloadObject.remove(data.UID);
			mapDownloadClickListener.remove(filePathKey);
			data.downloadingStatus = ContentData.DOWNLOAD_NOT_STARTED;
			data = getSongFromList(data, false);
			Utils.showToast(mContext, data.caption + " download failed");

		}

		@Override
		public void onTaskComplete() {

			// Each finished download, successful or not, starts the next queued one, so the queue
			// runs one request at a time.
			if (pendingDownloads.size() > 0) 
			{
				PendingDownload pendingDownload = pendingDownloads.poll();
				if(pendingDownload!=null){
					downloadAudio(pendingDownload.audio, pendingDownload.view);
				}
				
			}
			
			// Callbacks may arrive off the UI thread, so the refresh is posted there.
			notifyDataSetHasChanged();

		}
		
		
		
		/**
		 * This listener never reports a cancellation and reports the screen as inactive;
		 * setIsActivityActive ignores its argument.
		 */
		@Override
		public boolean getIsDownloadCancelled() {
			return false;
		}

		@Override
		public boolean getIsActivityActive() {
			return false;
		}

		@Override
		public void setIsActivityActive(boolean isActive) {
			
		}

		/**
		 * Copies the download result onto both the list entry with the same UID and currentData,
		 * and returns currentData, the object that was passed in.
		 */
		private ContentData getSongFromList(ContentData currentData, Boolean downloadComplete) {
			for (ContentData data : PlayerConstants.SONGS_ALBUM_LIST) {
				if (data.UID.equalsIgnoreCase(currentData.UID)) {
					if (downloadComplete) {
						data.downloaded = 1;
						currentData.downloaded = 1;
						data.updateExists = false;
						currentData.updateExists = false;
						data.dbDuration = data.duration;
						currentData.dbDuration = data.duration;
						data.downloadingStatus = ContentData.DOWNLOAD_COMPLETED;
						currentData.downloadingStatus = ContentData.DOWNLOAD_COMPLETED;
					}else {
						data.downloadingStatus = ContentData.DOWNLOAD_NOT_STARTED;
						currentData.downloadingStatus = ContentData.DOWNLOAD_NOT_STARTED;
					}
					break;
				}
			}
			return currentData;
		}

	}

	/**
	 * Needs a network connection; once the button is tapped it is disabled, even when there was
	 * nothing left to download.
	 */
	private View.OnClickListener downLoadAllSongs = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (Utils.checkNetworkAndShowToast(mContext, true)) {
				allSongsDownloadClicked = true;
				
				if(pendingAllDownloads.size()>0)
				{
					// The size is taken once because poll shrinks the list; the first request
					// starts a download and the rest wait in pendingDownloads.
					int initialSize = pendingAllDownloads.size();
					for(int i=0;i<initialSize;i++)
					{
						PendingDownload pendingDownload = pendingAllDownloads
								.poll();						
						initializeDownload(pendingDownload.audio,
								pendingDownload.view);
					}
					
				}
				btnDownloadAllAudio.setEnabled(false);
			}
		}
	};
	

	/**
	 * Binds track rows and redraws the head download's loader from a timer; it reads the
	 * activity's shared download maps and statics.
	 */
	public class AudioVideoListAdapter extends ArrayAdapter<ContentData> {

		private int resourceid;
		private List<ContentData> folderList;
		private Context mContext;
		private ArrayList<Bitmap> cachThumbList;
		private int menuHeight, groupViewHeight;
		private LayoutInflater inflater;
		private int fontSize,artist_fontSize, captionForeColor;
		private Bundle imgExtra = null;
		private Drawable menuItemDrawable;
		
		public AudioVideoListAdapter(Context context, int resourceId,
				List<ContentData> folder, int captionForeColor) {
			super(context, resourceId, folder);
			cachThumbList = new ArrayList<Bitmap>();
			resourceid = resourceId;
			folderList = folder;
			mContext = context;
			// The context is cast, so the adapter has to be built with a
			// PapyrusBaseLibraryActivity; it also becomes the static baseLibrary used by the timer
			// handler.
			baseLibrary = (PapyrusBaseLibraryActivity) mContext;
			this.captionForeColor = captionForeColor;
			menuHeight = PapyrusConst.layoutHeights
					.getMenuComponenentItemHeight();
			// Example: a menu item height of 90 gives 60.
			groupViewHeight = (int) (menuHeight / 1.5);

			imgExtra = new Bundle();
			setMenuTVWidth();
			imgExtra.putInt("maxWidth", 300);
			inflater = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			// Tablets use 18 and 14 at extra-high resolution or 25 and 20 otherwise; phones use 15
			// and 12.
			fontSize = PapyrusConst.IS_TABLET ? (PapyrusConst.IS_EXTRA_HIGH_RESOLUTION ? 18 : 25) : 15;
			artist_fontSize = PapyrusConst.IS_TABLET ? (PapyrusConst.IS_EXTRA_HIGH_RESOLUTION ? 14 : 20) : 12;
			// Only a background value that is not a "#" colour is loaded as an image from the
			// application folder.
			if (!buttonBackground.startsWith("#")) {
				menuItemDrawable = BitmapUtils.getImageFromApplicationFolder(
						mContext, buttonBackground, null);
			}
			// The timer starts as soon as the adapter is built; onPause and onResume stop and
			// restart it later.
			startTimer();
		}
		
		@SuppressLint("HandlerLeak")
		private Handler updateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				baseLibrary.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (mapDownloadClickListener.size() > 0) {
							ContentData album = mapDownloadObject.get(0);
							if (album != null
									&& mapHolderViews
											.containsKey(album.UID)) {
								
								HolderView holderView = mapHolderViews
										.get(album.UID);
								if (holderView.loaderView == null) {
									
									holderView.addLoaderView();
									// The holder is put back under the same UID, and the list is
									// refreshed so the loader added to it is drawn.
									mapHolderViews
											.remove(album.UID);
									mapHolderViews.put(
											album.UID, holderView);
									audioAdapter.notifyDataSetChanged();
								}
								holderView.setProgress(album.progress);
							}
						}
					}
				});
			}
		};

		public void onPause() {
			stopProgressTimer();
			
		}

		/**
		 * Gives the head download's row its loader back, refreshes the list and restarts the timer
		 * stopped in onPause.
		 */
		public void onResume() {
			if (mapDownloadClickListener.size() > 0) {
				ContentData album = mapDownloadObject.get(0);
				if (album != null
						&& mapHolderViews.containsKey(album.UID)) {
					
					HolderView holderView = mapHolderViews.get(album.UID);
					holderView.updateUI(album);
					
				}
			}
			audioAdapter.notifyDataSetChanged();
			startTimer();
		}
		
		/**
		 * Cancelling and nulling the timer lets startTimer create a fresh one, so at most one
		 * timer runs for the adapter.
		 */
		private void stopProgressTimer() {
			if (timerProgress != null) {
				timerProgress.cancel();
				timerProgress.purge();
				timerProgress = null;
			}

		}

		/**
		 * Ticks start at once and repeat every 500 ms; TimerTask runs on its own thread, so it
		 * only posts an empty message to the handler.
		 */
		private void startTimer() {
			stopProgressTimer();
			timerProgress = new Timer();
			timerProgress.schedule(new TimerTask() {

				@Override
				public void run() {
					updateHandler.sendEmptyMessage(0);
				}
			}, 0, 500);
		}

		@Override
		@SuppressLint("NewApi")
		public View getView(final int position, View convertView, ViewGroup parent) {

			View row = null;
			final ContentData currContent = folderList.get(position);
			HolderView holderView;
			
			// New rows get a HolderView as their tag; recycled rows reuse theirs, and other code
			// relies on that tag through view.getTag().
			if (convertView == null) {
				row = (RelativeLayout) inflater.inflate(resourceid, null);
				holderView = new HolderView();
				holderView.ivThumb = (ImageView) row.findViewById(R.id.play_circle);
				holderView.tvCaption = (PTextView) row.findViewById(R.id.tv_track_title);
				holderView.tvartist = (PTextView) row.findViewById(R.id.artist);
				holderView.tv_track_duration = (PTextView) row.findViewById(R.id.duration);
				holderView.btnDownloadAudio = (Button) row.findViewById(R.id.btnDownloadAudio);
				holderView.loaderContent = (LinearLayout) row.findViewById(R.id.loaderContent);
				row.setTag(holderView);
			} 
			else {
				row = convertView;
				holderView = (HolderView) row.getTag();
			}
			
			// The map entry now points at this recycled holder, so later loader updates for this
			// track reach the row that shows it.
			mapHolderViews.put(currContent.UID, holderView);
			
			if (currContent.isGroup == null){
				currContent.isGroup = false;	
			} 			
			 PTextView tvCaption = holderView.tvCaption;
			 PTextView tvArtist = holderView.tvartist;
			 PTextView tvDuration = holderView.tv_track_duration;
			ImageView ivThumb = holderView.ivThumb;
			Button btnDownloadAudio = holderView.btnDownloadAudio;
			
			
			if (currContent.isGroup) {
				TextUtils.setTVValue(tvCaption, currContent.groupName,
						menuTextWidth);
				TextUtils.setTVValue(tvArtist, currContent.caption,menuTextWidth);
				tvCaption.setPadding(10, 10, 10, 10);
				tvCaption.setTextSize(fontSize);
				tvArtist.setPadding(10, 10, 10, 10);
				tvArtist.setTextSize(artist_fontSize);
				ivThumb.setVisibility(View.GONE);
				// The cache gets a null slot at each new group position, so its indexes follow row
				// positions.
				if (position >= cachThumbList.size())
					cachThumbList.add(null);
			} else {
				String artisName = currContent.artistname;				
				
				TextUtils.setTVValue(tvCaption, currContent.caption,
						menuTextWidth);
				if(artisName != "" || artisName != null){
					TextUtils.setTVValue(tvArtist, artisName, menuTextWidth);
				}
				tvCaption.setPadding(10, 5, 10, 5);
				tvCaption.setTextColor(Color.WHITE);
				tvCaption.setTextSize(fontSize);
				
				tvArtist.setPadding(10, 5, 10, 10);
				tvArtist.setTextSize(artist_fontSize);
				tvArtist.setTextColor(Color.WHITE);
				// dbDuration has to be numeric text, since it is parsed as a long for the row's
				// time.
				tvDuration.setText(UtilFunctions.getDuration(Long.parseLong(currContent.dbDuration)));
				tvDuration.setTextColor(Color.WHITE);
				tvDuration.setTextSize(artist_fontSize);
				
				ivThumb.setLayoutParams(iconParams);	
				Bitmap play_circle = BitmapFactory.decodeResource(MG03
						.this.getApplicationContext().getResources(), R.drawable.playcircle);
				ivThumb.setImageBitmap(play_circle);
				ivThumb.setVisibility(View.GONE);
				// A recycled row can carry another track's loader, so the loader is added for
				// started or in-progress tracks and removed for all others.
				if (currContent.downloadingStatus == ContentData.DOWNLOAD_INPROGRESS 
						|| currContent.downloadingStatus == ContentData.DOWNLOAD_STARTED)
				{
					
					holderView.addLoaderView();
				}
				else
				{
					if(holderView.loaderView !=null && holderView.loaderView.getVisibility() == View.VISIBLE )
					{
						holderView.removeLoaderView();
					}
				}
				
				holderView.setProgress(currContent.progress);
				// Each row bind runs the two count queries of checkIfAllSongsDownloaded to set the
				// download-all button.
				if (!checkIfAllSongsDownloaded()) {
					btnDownloadAllAudio.setVisibility(View.VISIBLE);
				} else {
					btnDownloadAllAudio.setVisibility(View.INVISIBLE);
				}
				// The button's parent is passed on as the row, so the layout must keep the button
				// directly inside the tagged row root.
				btnDownloadAudio.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (Utils.checkNetworkAndShowToast(mContext, true))
							initializeDownload(currContent,
									(View) v.getParent());
					}
				});
				if (currContent.caption.equalsIgnoreCase("Track 1")) {
					btnDownloadAudio.setVisibility(View.GONE);
				}
				// The download button stays visible while a track is not downloaded or its
				// checksum has changed.
				if(currContent.downloaded == 1 && !currContent.updateExists) {
					btnDownloadAudio.setVisibility(View.GONE);
				} else {
					btnDownloadAudio.setVisibility(View.VISIBLE);
				}
				// The marker appears only for the current song of this book, or when no book is
				// playing, and only while it plays and is fully downloaded.
				if (PlayerConstants.CURRENTLY_PLAYING_BOOK_ID.equalsIgnoreCase("") || 
						PlayerConstants.CURRENTLY_PLAYING_BOOK_ID.equalsIgnoreCase(PapyrusConst.CURRENT_BOOK_ID)) {
					if (position == PlayerConstants.SONG_NUMBER && PlayerConstants.SONG_PLAYING && currContent.downloadingStatus == ContentData.DOWNLOAD_COMPLETED){
						currentPosition = position;
						ivThumb.setVisibility(View.VISIBLE);
					}else {					
						ivThumb.setVisibility(View.GONE);
					}			
				}
				if (position == folderList.size()) {
					loadingForFirstTime = false;
				}
				
			}
			row.setBackgroundColor(Color.TRANSPARENT);
			tvCaption.setTextColor(Color.WHITE);
			return row;
		}
		

	}
	
	/**
	 * Opens the player with the detail action and changes no playlist state.
	 */
	private View.OnClickListener nowPlayingClick = new View.OnClickListener() {
			
		@Override
		public void onClick(View view) {
			Intent i = new Intent(getApplicationContext(), AudioPlayerActivity.class);
			i.setAction("net.dravafen.papertrell.components.mediagallery.detail");
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.no_change);
		}
	};
	
	/**
	 * Group rows do nothing; a track whose user-data file is missing starts a download, and a
	 * completed track is played.
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		
		@Override
		@SuppressLint("NewApi")
		public void onItemClick(AdapterView<?> parent, View v, int position,long id) 
		{	
			
			Log.v("JESUDASS", "activity item click");
			long milliSeconds= System.currentTimeMillis();
			long startTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(milliSeconds);
			Log.v("LOG","TIME IN SECONDS SONG STARTS CLICK :- " + startTimeInSeconds);
			 
			ContentData content = (ContentData) parent.getAdapter().getItem(position);	
			
			if (!content.isGroup) {
				
				if (content.downloadUrl  != null && content.downloadUrl.equalsIgnoreCase("")==false 
						&& !new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY+"/"+PapyrusConst.CURRENT_BOOK_ID+"/"+"UserData"+"/"+content.url).exists()) 
				{
					if (Utils.checkNetworkAndShowToast(mContext, true)) {	
						initializeDownload(content, v);
					 }					
				} 
				else if(content.downloadingStatus == ContentData.DOWNLOAD_COMPLETED)
				{
					PlayerConstants.SONGS_LIST = PlayerConstants.SONGS_ALBUM_LIST;	
					// The previous row's child index is its position minus the first visible
					// position, for example 12 - 10 = 2; a row scrolled off screen gives null.
					View vnew = parent.getChildAt(currentPosition - lvContent.getFirstVisiblePosition());
					if(vnew != null){
						vnew.findViewById(R.id.play_circle).setVisibility(View.INVISIBLE);	
					}
								
					v.findViewById(R.id.play_circle).setVisibility(View.VISIBLE);
					currentPosition = position;			
					
					ivBackgroud.setImageBitmap(BitmapFactory.decodeFile(PlayerConstants.SDCARDPath+content.blurred_thumbnail)); 
					Intent i = new Intent(MG03.this, AudioPlayerActivity.class);
					// The detail action is added only when the tapped track is the one already
					// playing in this book and it is not paused.
					if(PlayerConstants.CURRENTLY_PLAYING_BOOK_ID.equalsIgnoreCase(PapyrusConst.CURRENT_BOOK_ID) && PlayerConstants.SONG_NUMBER == position && !PlayerConstants.SONG_PAUSED) {
					    	i.setAction("net.dravafen.papertrell.components.mediagallery.detail");
					    }
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);	
					PlayerConstants.SONG_PAUSED = false;
									
					PlayerConstants.SONG_NUMBER = position;
					startActivity(i);
					overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.no_change);
				}	
			}
		}

		
	};
	
	/**
	 * Starts a download now when none is running, or queues it; a track without a downloadUrl or
	 * with no network is ignored.
	 */
	private void initializeDownload(ContentData albumSong, View view) 
	{
		if (albumSong.downloadUrl == null) {
			return;
		}
		if(Utils.checkNetworkAndShowToast(mContext, true)){
			// A running download for the same URL key, or a queued one with the same UID, only
			// shows "Download in progress".
			if(mapDownloadClickListener.containsKey(albumSong.downloadUrl.replace("/", "_"))== false){
				// The loader and the started state are set before the request is queued or
				// started, so the row shows activity at once.
				addLoaderView(albumSong, view);
				albumSong.downloadingStatus =ContentData.DOWNLOAD_STARTED;
			if (mapDownloadClickListener.size() > 0) {
				
					if (!checkIfInDownload(albumSong)) {
						PendingDownload pendingDownload = new PendingDownload(albumSong, view);
						pendingDownloads.add(pendingDownload);
						mapPendingDownloadObject.put(pendingDownload.audio.UID, pendingDownload.audio);
					} else {
						Toast.makeText(mContext, "Download in progress",
								Toast.LENGTH_SHORT).show();
					}
				
			} else {
				downloadAudio(albumSong, view);
			}
			 }
			else{
				Toast.makeText(mContext, "Download in progress",
						Toast.LENGTH_SHORT).show();
			}
		 }
	}
	
	@SuppressLint("NewApi")
	private void downloadAudio(ContentData albumSong, View view) {
		albumSong.downloadingStatus = ContentData.DOWNLOAD_INPROGRESS;
		String downloadLocalPath = albumSong.bookPath
				+ "/";
	
		downloadLocalPath +=  "UserData" + File.separator
				+ albumSong.url;
		
		// The listener and the track are registered before the handler runs, so getView and the
		// adapter timer already treat the track as downloading.
		DownloadClickListener downloadListner = new DownloadClickListener(
				albumSong, view);		
		String filePathKey = albumSong.downloadUrl.replace("/", "_");
		mapDownloadClickListener.put(filePathKey,
				downloadListner);
		mapDownloadObject.add(albumSong);
		
		DownloadHandler downloadHandler = new DownloadHandler(mContext,
				new String[] { albumSong.downloadUrl },
				new String[] { downloadLocalPath }, downloadListner,filePathKey);
		downloadHandler.showNotification(albumSong.caption, true);
		try{
			// From API 11 the task runs on the thread pool; earlier versions use execute.
			if (Build.VERSION.SDK_INT >= 11) {
				downloadHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				downloadHandler.execute();
			}
		} catch (IllegalStateException e) {
		} catch (Exception e) {
			
		}
	}

	/**
	 * Looks only at queued requests, matching UID without regard to case; the running download is
	 * found by its URL key instead.
	 */
	private boolean checkIfInDownload(ContentData album) {
		Boolean isPresent = false;
		for (PendingDownload pendingDownload : pendingDownloads) {
			if (pendingDownload.audio.UID
					.equalsIgnoreCase(album.UID)) {
				isPresent = true;
				break;
			} else {
				isPresent = false;
			}
		}
		return isPresent;
	}

	/**
	 * The view's tag must be a HolderView; a loader is added only when the row has none, and the
	 * track's current progress is then shown.
	 */
	private void addLoaderView(ContentData album, View view) {

		if (view != null) {

			HolderView holder = new HolderView();
			holder = (HolderView) view.getTag();

			if (holder.loaderView  == null) {
				
				holder.addLoaderView();
			}
			holder.setProgress(album.progress);

		}
	}

	@Override
	protected void setComponentUI() {
		renderBackground();
		renderHeader();
		AsyncTaskExecutor.executeConcurrently(new SetMediaPlayerUi(), new Void[0]);
	}

	private void notifyDataSetHasChanged() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				audioAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private class HolderView {
		public ImageView ivThumb;
		public PTextView tvCaption;
		public PTextView tvartist;
		public PTextView tv_track_duration;
		public Button btnDownloadAudio;
		public LinearLayout loaderContent;
		private LoaderView loaderView=null;
  
		private void addLoaderView() {
			// Example: a display density of 2.0 gives a 100 px diameter and a 110 px loader.
			int diameter = (int) (50 * PapyrusConst.DISPLAY_DENSITY);
			int cornerRadius = 10;
			// The loader is created once per holder; later calls only hide the download button and
			// reset progress to 0.
			if(loaderView==null){
				loaderView = new LoaderView(mContext, cornerRadius,diameter,
						BookShelfTheme.BOOKSHELF_THEME_COLOUR,
						Color.parseColor("#ffffff"), Color.parseColor("#ffffff"));
				loaderContent.addView(loaderView);
			}
			btnDownloadAudio.setVisibility(View.INVISIBLE);
			loaderView.setProgress(0);
			loaderContent.clearAnimation();
			loaderView.getLayoutParams().width = diameter + cornerRadius;
			loaderView.getLayoutParams().height = diameter + cornerRadius;
		}
		
		private void setProgress(int progress){
			if(loaderView != null){
				loaderView.setProgress(progress);
			}
		}
		
		private void updateUI(ContentData album) {
			if (album != null) {
				addLoaderView();
			}

		}
		
		/**
		 * Nulling the field lets a later addLoaderView create a new loader.
		 */
		private  void removeLoaderView() {
			
			if (loaderView != null) {
				loaderContent.clearAnimation();
				loaderView.clearAnimation();
				loaderContent.removeView(loaderView);
				loaderView =null;
			}
		}
	}

	/**
	 * Pairs a track with its row; the view is null for entries from createFolders, and
	 * removeDuplicates can fill it in later.
	 */
	private class PendingDownload {
		private ContentData audio;
		private View view;

		public PendingDownload(ContentData audio, View view) {
			this.audio = audio;
			this.view = view;
		}
	}

	/**
	 * Owned by the adapter's startTimer and stopProgressTimer.
	 */
	private Timer timerProgress;

	ImageButton btnPrevious,btnNext;
	AudioManager manager;

	private AudioVideoListAdapter audioAdapter = null;
	 /**
	  * Receives UPDATE_CURRENT_SONG only between onResume and onPause.
	  */
	 private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

         @Override
         public void onReceive(Context context, Intent intent) {

                 updatePlayList(intent);
         }

@SuppressLint("NewApi")
private void updatePlayList(Intent intent) {
	// A missing index counts as 0; the list is refreshed first, and then the visible rows are
	// fixed directly.
	int currentPos = intent.getIntExtra("songIndex", 0);
	if (audioAdapter != null) {
		audioAdapter.notifyDataSetChanged();
	}						
	if(currentPos <= lvContent.getLastVisiblePosition())
	{
		// Example: songIndex 5 with first visible 3 gives child 2, so children 1 and 3 lose the
		// marker and child 2 shows it.
		currentPos = currentPos - lvContent.getFirstVisiblePosition();
		View v = lvContent.getChildAt(currentPos);	
		View vup = lvContent.getChildAt(currentPos -1);
		if(vup != null){
			vup.findViewById(R.id.play_circle).setVisibility(View.INVISIBLE);			
		}
		
		View vdown = lvContent.getChildAt(currentPos +1);
		if(vdown != null){
			vdown.findViewById(R.id.play_circle).setVisibility(View.INVISIBLE);			
		}
		if(v!= null)
		{
			v.findViewById(R.id.play_circle).setVisibility(View.VISIBLE);		
		}
	}
	else
	{
		// For a track below the visible rows, the previous track's marker is hidden and, when that
		// track was the last visible row, the selection moves one row above the bottom.
		View below = lvContent.getChildAt(currentPos -1 - lvContent.getFirstVisiblePosition());
		if(below != null){
			below.findViewById(R.id.play_circle).setVisibility(View.INVISIBLE);	
			if(currentPos -1 == lvContent.getLastVisiblePosition())
			{
				lvContent.setSelection(lvContent.getLastVisiblePosition() -1); 
			}
			
		
		}
	}
	
	ivBackgroud.setScaleType(ImageView.ScaleType.CENTER_CROP);
	// SONGS_LIST must be set and hold an entry at SONG_NUMBER, since the background is taken from
	// that track's blurred thumbnail.
	ivBackgroud.setImageBitmap(BitmapFactory.decodeFile(PlayerConstants.SDCARDPath+PlayerConstants.SONGS_LIST.get(PlayerConstants.SONG_NUMBER).blurred_thumbnail));
}
 };
	
}
