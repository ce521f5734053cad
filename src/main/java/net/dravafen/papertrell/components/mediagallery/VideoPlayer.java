/*
 * Shows one video: it plays the local file when the file exists and its status allows, and
 * otherwise shows a poster with a download button, a progress ring and a cancel alert. Download
 * state is kept in a SharedPreferences file named after the URL key, so screens opened for the
 * same video share it: a status number, an external-download flag, cancel flags per key and a
 * visibility flag. onCreate runs init, initListener and preConfigUI in that order, and preConfigUI
 * picks the mode and wires a DownloadClickListener that is registered in a static map by key.
 * While a download runs, a Timer posts every 100 ms to the shared ProgressUpdateHandler, and
 * completion restarts the screen with the same intent so that the file plays.
 */
package net.dravafen.papertrell.components.mediagallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.ShowAlert;
import net.dravafen.papertrell.baselibrary.ShowAlert.ShowAlertListener;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.DownloadFileListener;
import net.dravafen.papertrell.utils.DownloadHandler;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.LoaderView;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class VideoPlayer extends Activity {

    /**
     * Static so that ProgressUpdateHandler and the timer can reach the screen; onCreate overwrites
     * it, so it points at the most recently created instance.
     */
    static Context mContext;
    private VideoView vidPlayer;
    private ImageView ivPlayerBG, ivDownloadBG, ivPoster, ivHeader;
    private MediaController mc;
    private String ivimage;
    private RelativeLayout rlForDownload;

    private Button btnDownloadVideo;
    private LinearLayout llLoaderHolder;
    private LoaderView loader;
    private String downloadURL, videoLocalPath, thumbnailPoster, caption;
    private String headerTitle, headerTextColor;
    private boolean showHeaderText;

    private SharedPreferences sharedPref;
    private PTextView tvCaption, tvHeaderTitle;
    /**
     * The "url" extra with every '/' turned into '_', e.g. "videos/intro.mp4" becomes
     * "videos_intro.mp4"; it names the preferences file and keys the listener map, the cancel
     * flags and DownloadHandler's progress.
     */
    static String filePathKey;
    /**
     * downloadCompleted is also read by the timer task, which cancels itself on the first tick
     * that finds it true.
     */
    private boolean shouldDownloadVideo = false, downloadCompleted = false;
    private AnimationSet animSetShowLoader = null, animSetHideLoader = null;
    private ShowAlert alertDialog = null;

    /**
     * The one listener that the timer and the progress handler talk to; preConfigUI clears it and
     * creates a new one only in poster mode.
     */
    static DownloadClickListener downloadClickListener = null;

    /**
     * Holds the newest listener per key, so that a listener from a closed screen, still attached
     * to a running DownloadHandler, can hand the completion on to the listener of a reopened
     * screen.
     */
    private static HashMap<String, DownloadClickListener> mapDownloadClickListener = new HashMap<String, DownloadClickListener>();

    /**
     * Shared by all instances; ProgressUpdateHandler itself moves the redraw onto the UI thread,
     * so which thread handles the message does not change the update.
     */
    private static Handler updateHandler = new ProgressUpdateHandler();

    /**
     * Non-null only between startTimer and stopTimer.
     */
    private Timer timerProgressUpdate;

    private boolean isActivityActive;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// A screen recreated from saved state closes instead of rebuilding; only a fresh launch sets
	// up the views.
	if (savedInstanceState != null) {
	    finish();
	} else {
	    setContentView(R.layout.videoplayer);

	    DisplayUtils.setScreenConfiguration(this);
	    // mContext must be set before preConfigUI, which passes it to the listener and the loader,
	    // and init must run first because preConfigUI reads the preferences and paths that init
	    // fills.
	    mContext = this;
	    init();
	    initListener();
	    preConfigUI();

	}
    }

    private void initListener() {

	// Only the background image takes taps; preConfigUI attaches the listener to ivDownloadBG, and
	// the button is shown or hidden for display only.
	btnDownloadVideo.setClickable(false);
	ivDownloadBG.setClickable(true);

    }

    private void init() {
	// The launching intent must carry extras; "background" is the image path that renderBackgroud
	// later draws.
	ivimage = getIntent().getExtras().getString("background");
	vidPlayer = (VideoView) findViewById(R.id.vidPlayer);

	ivPlayerBG = (ImageView) findViewById(R.id.ivPlayerBG);

	rlForDownload = (RelativeLayout) findViewById(R.id.rlForDownload);

	ivHeader = (ImageView) findViewById(R.id.ivHeader);

	ivDownloadBG = (ImageView) findViewById(R.id.ivDownloadBG);
	btnDownloadVideo = (Button) findViewById(R.id.btnDownloadVideo);
	ivPoster = (ImageView) findViewById(R.id.ivPoster);
	tvCaption = (PTextView) findViewById(R.id.tvCaption);

	tvHeaderTitle = (PTextView) findViewById(R.id.txtHeader);

	llLoaderHolder = (LinearLayout) findViewById(R.id.llLoaderHolder);

	Bundle b = getIntent().getExtras();

	String filePathKey = b.getString("url");
	// Only a non-null url replaces the static key.
	if (filePathKey != null)
	    VideoPlayer.filePathKey = filePathKey.replace("/", "_");

	// One preferences file per video key, so the status of one video never mixes with another's.
	sharedPref = getSharedPreferences("net.dravafen.papertrell.videoplayer_status_" + VideoPlayer.filePathKey, MODE_PRIVATE);

	// The local file path is derived from "url", and the remote source comes separately from
	// "downloadurl".
	videoLocalPath = FileUtils.getSDCardPathOf(b.getString("url"));
	downloadURL = b.getString("downloadurl");

	thumbnailPoster = b.getString("thumbnailPoster");

	caption = b.getString("caption");

	headerTitle = b.getString("HeaderTitle");
	headerTextColor = b.getString("headerTextColor");
	showHeaderText = b.getBoolean("ShowHeaderText");

	if (showHeaderText) {
	    // The title is fitted to the display width less 150 pixels, with "#ffffff" given to the
	    // colour parser as the fallback.
	    TextUtils.setTVValue(tvHeaderTitle, headerTitle, DisplayUtils.CURRENT_DISPLAY_WIDTH - 150);
	    tvHeaderTitle.setTextColor(TextUtils.parseStringToColor(headerTextColor, "#ffffff"));
	} else {
	    tvHeaderTitle.setVisibility(View.INVISIBLE);
	}
    }

    /**
     * Chooses between playing and the download screen from whether the local file exists and the
     * stored status; e.g. a present file with status 2 plays at once, a missing file shows the
     * poster with the button, and a present file with status 1 shows the poster with the loader.
     */
    private void preConfigUI() {
	downloadClickListener = null;
	boolean isFileExists = FileUtils.fileExists(videoLocalPath);
	int downloadStatus = getDownloadStatus();

	if (!isFileExists) {

	    // A missing file is stored as status 4, and the flag records that this video comes from
	    // downloadURL, so later checks can treat an existing file that never reached status 2 as
	    // incomplete.
	    setDownloadStatus(4);
	    setDownloadingFromURL();
	} else {
	    // A file that exists without the external flag was not fetched here, so it counts as
	    // downloaded.
	    if (!downloadingFromURL()) {
		downloadStatus = 2;
	    }
	    // The file is present and came from a URL, it is not at status 2, and no transfer is
	    // running for the key: the partial file is deleted, the status is reset to 4, and
	    // preConfigUI runs again, this time through the missing-file branch.
	    if (!DownloadHandler.isFileDownloading(VideoPlayer.filePathKey) && downloadStatus != 2 && downloadingFromURL()) {
		stopTimer();
		setDownloadStatus(4);
		FileUtils.deleteFile(new File(videoLocalPath));
		preConfigUI();
	    }
	}
	if (downloadStatus == 4 && !isFileExists) {
	    shouldDownloadVideo = true;
	}

	// shouldDownloadVideo blocks playback whenever the file was found missing; downloadCompleted
	// is set first so that any running timer stops.
	if (!shouldDownloadVideo && downloadStatus == 2 && isFileExists) {
	    downloadCompleted = true;
	    initAndPlayVideo();
	}

	// Poster mode applies while a transfer runs (status 1) or when the file is absent; the loader
	// is added only for status 1, and changeUI shows the button for status 4.
	if (downloadStatus == 1 || !isFileExists) {
	    setPosterImage();
	    setHeaderAndBackground();
	    vidPlayer.setVisibility(View.GONE);
	    changeUI();
	    downloadCompleted = false;

	    if (downloadStatus == 1) {
		initLoader();
	    }
	    // A new listener for each screen is put in the map under the key, so that an older
	    // listener still receiving callbacks forwards its completion here (see onCompletedUrl).
	    downloadClickListener = new DownloadClickListener();
	    mapDownloadClickListener.put(VideoPlayer.filePathKey, downloadClickListener);
	    // setUI calls changeUI, so the button and loader match the stored status as soon as the
	    // listener is wired.
	    downloadClickListener.setUI(mContext, findViewById(R.id.ivDownloadBG));
	    ivDownloadBG.setOnClickListener(downloadClickListener);
	}
    }

    /**
     * Builds the circular progress view once and afterwards only makes it visible again, then
     * scales and fades its holder in.
     */
    private void initLoader() {
	int imgHeight, strokeWidth;

	if (loader == null) {

	    // The ring size is half the intrinsic width of download_bg, and the view adds the stroke
	    // on each axis, e.g. a 200 px drawable with stroke 20 gives a 120 x 120 view.
	    imgHeight = (int) (getResources().getDrawable(R.drawable.download_bg).getIntrinsicWidth() / 2.0f);
	    strokeWidth = 20;

	    if (PapyrusConst.IS_MEDIUM_RESOLUTION) {
		strokeWidth = 16;
	    }
	    LinearLayout.LayoutParams loaderParam = new LinearLayout.LayoutParams(imgHeight + strokeWidth, imgHeight + strokeWidth);
	    loaderParam.gravity = Gravity.CENTER;

	    loader = new LoaderView(mContext, strokeWidth, imgHeight);
	    llLoaderHolder.addView(loader, loaderParam);
	} else {
	    loader.setVisibility(View.VISIBLE);
	}

	btnDownloadVideo.setVisibility(View.GONE);

	if (animSetShowLoader == null) {
	    animSetShowLoader = getAnimSet(0.0F, 1.0F);
	}

	int downloadStatus = getDownloadStatus();

	// A running transfer resumes the ring at DownloadHandler's current progress for the key, and
	// status 4 starts it empty.
	if (downloadStatus == 1) {
	    loader.invalidate(DownloadHandler.getProgress(VideoPlayer.filePathKey));
	} else if (downloadStatus == 4) {
	    loader.invalidate(0);
	}

	// fillAfter keeps the holder at full size and opacity once the animation ends.
	animSetShowLoader.setFillAfter(true);

	llLoaderHolder.setAnimation(animSetShowLoader);
	llLoaderHolder.startAnimation(animSetShowLoader);
    }

    /**
     * Plays the reverse animation, and loaderHideListener swaps the loader for the button when it
     * finishes; nothing happens if the loader was never built.
     */
    public void removeLoader() {
	if (loader != null) {
	    if (animSetHideLoader == null) {
		animSetHideLoader = getAnimSet(1.0F, 0.0F);
	    }
	    animSetHideLoader.setAnimationListener(this.loaderHideListener);

	    llLoaderHolder.setAnimation(animSetHideLoader);
	    llLoaderHolder.startAnimation(animSetHideLoader);
	}

    }

    private Animation.AnimationListener loaderHideListener = new Animation.AnimationListener() {
	public void onAnimationEnd(Animation animation) {
	    loader.setVisibility(View.GONE);
	    btnDownloadVideo.setVisibility(View.VISIBLE);
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
    };

    /**
     * Fade and scale about the view's centre from fromFrom to fromTo, e.g. 0 to 1 shows and 1 to 0
     * hides; the true argument makes both share one interpolator, and setDuration sets the whole
     * set to 500 ms.
     */
    private AnimationSet getAnimSet(float fromFrom, float fromTo) {
	AnimationSet animSet = new AnimationSet(true);

	ScaleAnimation scaleAnimation = GetAnimation.getScaleAnim(fromFrom, fromTo, fromFrom, fromTo, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F,
		500);
	AlphaAnimation alphaAnimation = GetAnimation.getAlphaAnimation(fromFrom, fromTo, 500);

	animSet.addAnimation(alphaAnimation);

	animSet.addAnimation(scaleAnimation);

	animSet.setDuration(500L);

	return animSet;
    }

    private void setHeaderAndBackground() {
	// The header image view takes the app's top bar height before the header bitmap is loaded into
	// it.
	ivHeader.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();

	Bundle bundle = new Bundle();
	bundle.putBoolean("disableSampleSize", true);
	BitmapUtils.setHeaderImage(mContext, HomeComponentProperties.getInstance().getHeaderImagePath(), ivHeader, bundle);

	renderBackgroud();
    }

    private void renderBackgroud() {
	Bundle bundle = new Bundle();
	// The background is loaded with the display width as its maximum width.
	bundle.putInt("maxWidth", DisplayUtils.CURRENT_DISPLAY_WIDTH);

	BitmapUtils.setBackgroundImage(mContext, ivimage, ivPlayerBG, bundle);
    }

    private void setPosterImage() {
	Bitmap bitmapFromApplicatioinFolder;
	bitmapFromApplicatioinFolder = BitmapUtils.getBitmapFromApplicatioinFolder(mContext, thumbnailPoster, null);
	// The poster is shown only when a bitmap loaded and has not been recycled; the caption is set
	// either way.
	if (bitmapFromApplicatioinFolder != null && !bitmapFromApplicatioinFolder.isRecycled()) {
	    ivPoster.setImageBitmap(bitmapFromApplicatioinFolder);
	}
	tvCaption.setText(caption);

    }

    /**
     * Clears the download screen (alert, background image, download panel) down to a black
     * backdrop before playing the local path, which is parsed as a Uri.
     */
    private void initAndPlayVideo() {
	if (alertDialog != null) {
	    alertDialog.dismissDialog();
	}
	ivPlayerBG.setImageBitmap(null);
	ivPlayerBG.setBackgroundColor(Color.BLACK);
	rlForDownload.setVisibility(View.INVISIBLE);

	initMediaPlayer();
	Utils.Logd("playing video", "playing video :" + videoLocalPath);
	playVideo(Uri.parse(videoLocalPath));
    }

    private void initMediaPlayer() {
	vidPlayer.setVisibility(View.VISIBLE);

	mc = new MediaController(this);

	vidPlayer.setMediaController(mc);

	vidPlayer.setFocusable(true);
	mc.setMediaPlayer(vidPlayer);

	// Rotation is unlocked only once playback is set up.
	DisplayUtils.allowScreenRotation(mContext);

	// On devices flagged IS_KINDLE the controls start hidden; elsewhere show(0) keeps them on
	// screen until hide is called.
	if (PapyrusConst.IS_KINDLE) {
	    mc.hide();
	} else {
	    mc.show(0);
	}

	// When the music stream volume is zero, a toast warns the viewer before playback.
	AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
	if (volume <= 0) {
	    Utils.showToast(mContext, getResources().getString(R.string.volume_set_to_mute));
	}
    }

    /**
     * Handles taps on the download image and receives DownloadHandler callbacks; it reads and
     * writes the outer screen's preferences, so the listener and the screen share one status.
     */
    class DownloadClickListener implements OnClickListener, DownloadFileListener {

	private View view;
	/**
	 * Set by setUI; onDestroy compares it with the closing screen to tell whether that screen owns
	 * this listener.
	 */
	private Context mContext;

	public DownloadClickListener() {

	}

	public void setUI(Context mContext, View view) {

	    this.mContext = mContext;
	    this.view = view;
	    changeUI();
	}

	/**
	 * Writes the same "downloadStatus" key as the outer setDownloadStatus.
	 */
	private void setDownloadStatus(int downloadStatus) {

	    Editor editor = sharedPref.edit();
	    editor.putInt("downloadStatus", downloadStatus);
	    editor.commit();
	}

	@Override
	public void onClick(View v) {

	    // Status 4 starts a download if the network check passes, status 1 asks whether to cancel,
	    // and status 2 ignores the tap.
	    int status = getStatus();

	    if (status == 4) {

		if (Utils.checkNetworkAndShowToast(mContext, true)) {

		    // The cancel flag left by an earlier cancelled attempt is cleared before the new task
		    // starts, because getIsDownloadCancelled reports it; status 1 is stored before
		    // initLoader so that the loader reads the running state.
		    setCancelDownload(false, VideoPlayer.filePathKey);
		    setDownloadStatus(1);
		    initLoader();
		    downloadVideo();
		    changeUI();
		}

	    } else if (status == 1) {
		showAlert();
	    }

	}

	private void showAlert() {

	    // The first call builds the dialog, and later calls reuse it through show().
	    if (alertDialog == null) {
		alertDialog = new ShowAlert(mContext, VideoPlayer.mContext.getResources().getString(R.string.alert_message),

		VideoPlayer.mContext.getResources().getString(R.string.alert_yes),

		VideoPlayer.mContext.getResources().getString(R.string.alert_no), "", new ShowAlertListener() {

		    @Override
		    public void onPositiveBtnClicked() {
			{
			    // Yes stops the progress timer, marks the key cancelled for the running task,
			    // stores status 4 and animates the loader out.
			    stopTimer();
			    setCancelDownload(true, filePathKey);
			    setDownloadStatus(4);
			    removeLoader();
			}
		    }

		    @Override
		    public void onNegativeBtnClicked() {
		    }
		});

	    } else
		alertDialog.show();
	}

	@SuppressLint("NewApi")
	private void downloadVideo() {

	    downloadCompleted = false;
	    // One task with a single source and destination, reporting to this listener under
	    // filePathKey; the notification shows the caption.
	    DownloadHandler downloadHandler = new DownloadHandler(mContext, new String[] { downloadURL }, new String[] { videoLocalPath }, this, filePathKey);
	    downloadHandler.showNotification(caption, false);

	    setDownloadStatus(1);

	    // stopTimer comes before startTimer, so at most one timer from this screen ticks at a
	    // time.
	    stopTimer();
	    startTimer();

	    try {
		// From Honeycomb on, AsyncTask.execute runs tasks one after another, so the thread pool
		// executor lets this download run beside other tasks.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    downloadHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
		    downloadHandler.execute();
		}
	    } catch (IllegalStateException e) {
	    } catch (Exception e) {

	    }
	}

	/**
	 * Called on the UI thread by ProgressUpdateHandler; the ring is redrawn only while the stored
	 * visibility flag is true.
	 */
	public void setProgress(int progress) {

	    if (getIsActivityActive()) {
		loader.invalidate(progress);
	    }
	}

	@Override
	public void onProgressDownloading(int progress) {

	}

	@Override
	public void onCompletedUrl(String url) {
	    // A reopened screen for the same key registered a newer listener; it handles the completion.
	    DownloadClickListener current = mapDownloadClickListener.get(VideoPlayer.filePathKey);
	    if (current != null && current != this) {
		current.onCompletedUrl(url);
		return;
	    }
	    // This is the current listener: the key leaves the map, the status becomes 2 and the
	    // screen closes; if it was visible, the same intent starts it again, and its preConfigUI
	    // then finds the file at status 2 and plays it.
	    downloadCompleted = true;
	    mapDownloadClickListener.remove(VideoPlayer.filePathKey);

	    stopTimer();
	    setDownloadStatus(2);
	    Utils.Logd("download complete", "download complete isActive:" + getIsActivityActive());

	    if (alertDialog != null) {
		alertDialog.hide();
	    }
	    finish();
	    if (getIsActivityActive()) {
		Intent intent = getIntent();
		startActivity(intent);
	    }

	}

	@Override
	public void onErrorDownloadingUrl(String url) {
	    // downloadCompleted also stops the timer task on its next tick; status 4 plus the deleted
	    // partial file make the next preConfigUI offer the download again, and the views are reset
	    // only while visible.
	    downloadCompleted = true;
	    mapDownloadClickListener.remove(VideoPlayer.filePathKey);

	    stopTimer();
	    setDownloadStatus(4);
	    FileUtils.deleteFile(new File(videoLocalPath));

	    if (getIsActivityActive()) {

		if (alertDialog != null) {
		    alertDialog.hide();
		}
		if (loader != null) {
		    loader.setVisibility(View.INVISIBLE);
		}

		changeUI();
	    }

	}

	@Override
	public void onTaskComplete() {

	}

	@Override
	public boolean getIsDownloadCancelled() {
	    return getCancelDownload(VideoPlayer.filePathKey);
	}

	@Override
	public boolean getIsActivityActive() {

	    // Visibility is read from preferences rather than from a field, so every screen of the
	    // same video sees one value.
	    return getIsActivityVisible();
	}

	@Override
	public void setIsActivityActive(boolean isActive) {

	    setIsActivityVisible(isActive);
	}

    }

    public void onControllerHide() {
	mc.hide();
    }

    public void playVideo(Uri videouri) {
	// Any exception while setting the URI or starting is printed, and playback does not begin.
	try {

	    vidPlayer.setVideoURI(videouri);

	    vidPlayer.requestFocus();

	    vidPlayer.start();

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    private void startTimer() {
	Utils.Logd("download start timer", "download start timer");

	// Ticks every 100 ms from the start on the Timer's own thread and only posts an empty message,
	// leaving all view work to ProgressUpdateHandler.
	timerProgressUpdate = new Timer();
	timerProgressUpdate.schedule(new TimerTask() {
	    public void run() {

		if (downloadCompleted) {

		    stopTimer();
		    return;
		}

		if (downloadClickListener != null && downloadClickListener.getIsActivityActive()) {
		    updateHandler.sendEmptyMessage(0);
		}

	    }
	}, 0, 100);

    }

    /**
     * cancel stops later ticks and purge drops cancelled tasks; resetting to null lets the next
     * call skip, so callers can stop before starting without checking.
     */
    private void stopTimer() {

	try {

	    if (timerProgressUpdate != null) {
		Utils.Logd("download stop timer", "download stop timer");
		timerProgressUpdate.cancel();
		timerProgressUpdate.purge();
		timerProgressUpdate = null;
	    }
	} catch (Exception e) {

	}
    }

    // Status values: 1 = downloading, 2 = downloaded, 4 = not downloaded
    private int getDownloadStatus() {
	// A video with nothing stored reads as 4.
	return sharedPref.getInt("downloadStatus", 4);
    }

    private void setDownloadStatus(int status) {

	Editor editor = sharedPref.edit();

	editor.putInt("downloadStatus", status);

	editor.commit();
    }

    private void setDownloadingFromURL() {
	Editor editor = sharedPref.edit();
	editor.putBoolean("downloadExternalFile", true);
	editor.commit();
    }

    private boolean downloadingFromURL() {
	// False until the download branch of preConfigUI sets it for this video.
	return sharedPref.getBoolean("downloadExternalFile", false);
    }

    @Override
    protected void onPause() {
	super.onPause();
	// Stopping the timer and storing visibility false keep callbacks from touching views while the
	// screen is away.
	stopTimer();
	setActivityStatus(false);

	if (vidPlayer != null && vidPlayer.isPlaying()) {
	    vidPlayer.pause();
	}

    }

    private void setActivityStatus(boolean status) {
	if (downloadClickListener != null)
	    downloadClickListener.setIsActivityActive(status);
    }

    @Override
    protected void onResume() {
	super.onResume();

	int downloadStatus = getDownloadStatus();

	// Status 1 restarts the timer that onPause stopped; status 4, e.g. a download that failed or
	// was cancelled meanwhile, resets the screen to the button.
	if (downloadStatus == 1) {
	    startTimer();
	}

	if (downloadStatus == 4) {

	    if (alertDialog != null) {
		alertDialog.hide();
	    }
	    if (loader != null) {
		loader.setVisibility(View.INVISIBLE);
	    }

	    changeUI();
	}

	// Visibility is stored as true only after the views are brought up to date.
	setActivityStatus(true);

    }

    @Override
    protected void onDestroy() {
	super.onDestroy();

	BitmapUtils.recycleBitmapOnDestroy(mContext);

	// The dialog is dismissed so that it does not outlive the destroyed screen.
	if (alertDialog != null) {
	    alertDialog.dismissDialog();
	}

	// With no transfer running, nothing will call back this instance's listener, so it is released.
	if (downloadClickListener != null && downloadClickListener.mContext == this && getDownloadStatus() != 1) {
	    mapDownloadClickListener.remove(VideoPlayer.filePathKey);
	    downloadClickListener = null;
	}

    }

    private void changeUI() {

	// Status 2 leaves the button and loader as they are.
	int status = getStatus();

	if (status == 4) {
	    btnDownloadVideo.setVisibility(View.VISIBLE);
	    llLoaderHolder.setVisibility(View.INVISIBLE);
	} else if (status == 1) {
	    btnDownloadVideo.setVisibility(View.GONE);
	    llLoaderHolder.setVisibility(View.VISIBLE);
	}

    }

    private int getStatus() {
	return sharedPref.getInt("downloadStatus", 4);
    }

    public void setCancelDownload(boolean value, String itemId) {

	Editor editor = sharedPref.edit();

	// Cancel flags are stored per item inside the per-video file, e.g. key "videos_intro.mp4" is
	// stored as "is_cancelled_videos_intro.mp4".
	editor.putBoolean("is_cancelled_" + itemId, value);

	editor.commit();
    }

    public boolean getCancelDownload(String itemId) {
	return sharedPref.getBoolean("is_cancelled_" + itemId, false);
    }

    public boolean getIsActivityVisible() {

	// Reads false until onResume has stored a value.
	return sharedPref.getBoolean("isActivityActive", false);
    }

    public void setIsActivityVisible(boolean value) {

	Editor editor = sharedPref.edit();

	editor.putBoolean("isActivityActive", value);

	editor.commit();
    }

}
