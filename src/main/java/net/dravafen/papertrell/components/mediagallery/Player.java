/*
 * Plays audio entries from MG03.contentList in a full-screen activity with play/pause, 5-second
 * skips, next/previous and a seek bar. onCreate reads the start index and artwork from the intent
 * extras, builds a fresh player in init, starts the indexed entry through playSong, then wires
 * listeners and paints the views. playSong loads a file by index and posts UpdateSongTime, which
 * polls the player every 100 ms to move the seek bar and elapsed-time label and to keep startTime
 * current for the skip buttons. The player sits in a static field, so it is shared across
 * instances and is released in onDestroy.
 */
package net.dravafen.papertrell.components.mediagallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

/** 
 *This class will provide methods which are used to 
 *play an audio and provide interface to display its 
 *own UI components
 */
@SuppressLint("NewApi")
public class Player extends Activity implements MediaPlayer.OnCompletionListener {

	private Context mContext;
	private String audioFile;
	/**
	 * Static, so one instance's player is visible to the next; stopPlaying sets it to null, which
	 * isPlaying() and the seek listener check for.
	 */
	private static MediaPlayer mediaPlayer;
	/**
	 * Position and length in milliseconds; startTime is refreshed by UpdateSongTime and read by
	 * the skip methods, finalTime is set once per track in playSong.
	 */
	private double startTime = 0;
	private double finalTime = 0;

	private Handler myHandler = new Handler();;
	/**
	 * Skip step in milliseconds used by forwardmusic and backwardmusic.
	 */
	private int forwardTime = 5000;
	private int backwardTime = 5000;
	public boolean isPlaying = true;
	public boolean isPaused = false;

	private PTextView tvheaderText, tvTrackName, tvArtistName, tvStartTime,tvEndTime;
	private TextView tvNext, tvPrev;
	private ImageView ivAlbumArt, ivBackground;
	private String bgImage, trackName, thumbnailbg;
	private SeekBar seekbar;
	private AudioControls audioControls;
	private ImageButton imgBtnTOC, imgBtnBackward, imgBtnForward,
			imgBtnPlayOrPause;
	FileInputStream fileInputStream;
	private int fontSize;
	/**
	 * Index into MG03.contentList of the entry now playing; playSong takes the index as a
	 * parameter and leaves updating this field to its callers.
	 */
	private int currentPosition = 0;
	private boolean isTablet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// A non-null bundle means the activity is being recreated, and it closes itself instead of
		// building a second player over the restored state.
		if(savedInstanceState!=null){
			finish();
		}
		else{
			mContext = this;
			Utils.setHardWareFlags(getWindow());
			DisplayUtils.setScreenConfiguration(this);
			setContentView(R.layout.player);
			DisplayUtils.setCurrentScreenDimension(mContext);
			// Order matters: init must create the player and look up views before playSong uses
			// them, and setUI and setBackGroundUI run after playSong, so the intent's title and
			// thumbnail replace the caption and artwork playSong took from the list.
			processIntentData();
			init();
			playSong(currentPosition);
			initListeners();			
			configUI();
			setUI();			
			setBackGroundUI();
		}

	}
	
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// Only the fields are refreshed here; nothing calls playSong or the UI setters, so the
		// playing track and views stay as they are.
		setIntent(intent);
		processIntentData();
	}

	@Override
	protected void onDestroy() {
		// Callbacks are removed first because UpdateSongTime calls
		// mediaPlayer.getCurrentPosition(), and stopPlaying sets mediaPlayer to null.
		myHandler.removeCallbacks(UpdateSongTime);
		stopPlaying();
		super.onDestroy();
	}
	private void processIntentData(){
		// Every value comes from getExtras(), so the starting intent must carry a bundle; a
		// missing string reads as null and a missing currentPosition as 0.
		bgImage = getIntent().getExtras().getString("background");
		thumbnailbg = getIntent().getExtras().getString("thumbnail");
		trackName = getIntent().getExtras().getString("trackName");
		audioFile = FileUtils
				.getSDCardPathOf(getIntent().getExtras().getString(
						"url"));
		currentPosition = getIntent().getExtras().getInt(
				"currentPosition");
	}
	@SuppressLint("NewApi")
	private void init() {

		// The player is static and may outlive an earlier instance, so one left from an earlier
		// launch is released before a new one replaces it.
		if (mediaPlayer != null) {
			Log.v("MARLOWE", "media is playing.");
			mediaPlayer.release();
		}
		mediaPlayer = new MediaPlayer();
		// Completion goes to this activity's onCompletion, which advances through the list.
		mediaPlayer.setOnCompletionListener(this);

		/* Look up the UI views */
		tvheaderText = (PTextView) findViewById(R.id.txtHeader);
		tvTrackName = (PTextView) findViewById(R.id.txttrackName);
		tvArtistName = (PTextView) findViewById(R.id.txtartistName);
		ivAlbumArt = (ImageView) findViewById(R.id.ivAudioArt);
		ivBackground = (ImageView) findViewById(R.id.ivPlayerBG);
		imgBtnTOC = (ImageButton) findViewById(R.id.btnPlaylist);
		imgBtnBackward = (ImageButton) findViewById(R.id.btnBackward);
		imgBtnForward = (ImageButton) findViewById(R.id.btnForward);
		imgBtnPlayOrPause = (ImageButton) findViewById(R.id.btnPlay);
		tvStartTime = (PTextView) findViewById(R.id.tvStartTime);
		tvEndTime = (PTextView) findViewById(R.id.tvEndTime);
		seekbar = (SeekBar) findViewById(R.id.seekBar);
		tvNext = (TextView) findViewById(R.id.btnNext);
		tvPrev = (TextView) findViewById(R.id.btnPrevious);
		imgBtnTOC.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPlayListActivity(true);
			}
		});
	}

	/* Initializes all Listeners */
	private void initListeners() {
		imgBtnForward.setOnClickListener(forwardBtnClick);
		imgBtnBackward.setOnClickListener(backwardBtnClick);
		imgBtnPlayOrPause.setOnClickListener(playBtnClick);
		seekbar.setOnSeekBarChangeListener(seekbarclickListener);
		tvNext.setOnClickListener(nextClick);
		tvPrev.setOnClickListener(prevClick);

	}

	private void initPlayer() {

	}

	/* Method which configures the controls outlook */
	private void configUI() {

		imgBtnBackward.setImageResource(R.drawable.btn_backward);
		imgBtnForward.setImageResource(R.drawable.btn_forward);
		// isPlaying() asks the player itself, so if playSong could not start a track the play icon
		// is shown instead of pause.
		if (isPlaying()) {
			imgBtnPlayOrPause.setImageResource(R.drawable.pause);
		} else {
			imgBtnPlayOrPause.setImageResource(R.drawable.btn_play);
		}
	}

	private void setUI() {
		tvheaderText.setText(trackName);
		tvheaderText.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);
		tvTrackName.setText(trackName);
		tvTrackName.setTextColor(Color.WHITE);
	}

	private void setBackGroundUI() {
		DisplayUtils.setScreenConfiguration(this);
		Bundle budnle = new Bundle();
		// The bitmap helper gets the current display width as maxWidth here, whereas playSong
		// passes it an empty bundle.
		budnle.putInt("maxWidth",
				DisplayUtils.CURRENT_DISPLAY_WIDTH);
		BitmapUtils.setBackgroundImage(mContext, thumbnailbg, ivBackground,
				budnle);
		ivBackground.getBackground();
		// From 0.3 to 0.3 with zero duration and fill-after, which holds the background at 30%
		// opacity instead of fading it.
		AlphaAnimation animation = new AlphaAnimation(0.3f, 0.3f);
		animation.setDuration(0);
		animation.setFillAfter(true);
		ivBackground.startAnimation(animation);
		BitmapUtils.setBackgroundImage(mContext, thumbnailbg, ivAlbumArt,
				budnle);

	}

	private void backwardmusic() {

		int temp = (int) startTime;
		// Strictly greater than zero: at startTime 12000 the jump lands on 7000, while at 5000 or
		// less nothing is sought and the refusal toast is shown.
		if ((temp - backwardTime) > 0) {
			startTime = startTime - backwardTime;
			mediaPlayer.seekTo((int) startTime);
			Toast.makeText(getApplicationContext(),
					"You have Jumped backward 30 seconds", Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(getApplicationContext(),
					"Cannot jump backward 30 seconds", Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * The argument is the current state: true pauses and shows the play icon, false starts and
	 * shows the pause icon.
	 */
	private void playorpauseMusic(boolean isPlaying) {
		if(isPlaying){
			imgBtnPlayOrPause.setImageResource(R.drawable.btn_play);			
			mediaPlayer.pause();			
		}else{
			imgBtnPlayOrPause.setImageResource(R.drawable.pause);
			mediaPlayer.start();
		}
	}

	private void forwardmusic() {

		int temp = (int) startTime;

		// With finalTime 180000, a jump from 175000 lands exactly on 180000 and is allowed, while
		// one from 176000 would reach 181000 and is refused.
		if ((temp + forwardTime) <= finalTime) {
			startTime = startTime + forwardTime;
			mediaPlayer.seekTo((int) startTime);
			Toast.makeText(getApplicationContext(),
					"You have Jumped forward 30 seconds", Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(getApplicationContext(),
					"Cannot jump forward 30 seconds", Toast.LENGTH_SHORT)
					.show();
		}

	}

	private SeekBar.OnSeekBarChangeListener seekbarclickListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags seek; progress set by UpdateSongTime arrives with fromUser false, so
			// it never seeks to itself. Progress is in milliseconds because playSong sets the
			// maximum to the track duration.
			if (mediaPlayer != null && fromUser) {
				mediaPlayer.seekTo(progress);
			}

		}
	};

	private MediaPlayer.OnCompletionListener oncompleteListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {

			mp.stop();
			mp.release();
			playSong(currentPosition + 1);
		}

	};

	private View.OnClickListener forwardBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			forwardmusic();

		}
	};

	private View.OnClickListener backwardBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			backwardmusic();

		}
	};

	private View.OnClickListener playBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			playorpauseMusic(isPlaying());
		}
	};

	private View.OnClickListener nextClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			playNext();

		}
	};
	private View.OnClickListener prevClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			playPrevious();

		}
	};
	/* Updates the elapsed time and seek bar every 100 ms */
	@SuppressLint("NewApi")
	private Runnable UpdateSongTime = new Runnable() {
		@SuppressLint("NewApi")
		public void run() {
			startTime = mediaPlayer.getCurrentPosition();

			// Minutes, then leftover seconds: 83500 ms gives 1 minute and 83 - 60 = 23 seconds,
			// shown as 01:23.
			tvStartTime.setText(String.format(
					"%02d:%02d",
					TimeUnit.MILLISECONDS.toMinutes((long) startTime),
					TimeUnit.MILLISECONDS.toSeconds((long) startTime)
							- TimeUnit.MINUTES
									.toSeconds(TimeUnit.MILLISECONDS
											.toMinutes((long) startTime))));

			seekbar.setProgress((int) startTime);
			// Reposts itself, so once started it keeps running every 100 ms until onDestroy().
			myHandler.postDelayed(this, 100);
		}
	};

	private void playNext() {
		// Guards the last index; with an empty list size() - 1 is -1 and nothing plays. The index
		// advances even if playSong only logs an IOException, since playSong catches it itself.
		if (currentPosition < MG03.contentList.size() - 1) {
			playSong(currentPosition + 1);
			currentPosition = currentPosition + 1;
		}
	}

	private void playPrevious() {
		// Stops at index 0, so previous never wraps to the end of the list.
		if (currentPosition > 0) {
			playSong(currentPosition - 1);
			currentPosition = currentPosition - 1;
		}
	}

	private void playSong(int currentPosition) {
		try {
			Bundle bundle = new Bundle();
			// reset returns the player to its idle state, which setDataSource needs whatever track
			// was loaded before.
			mediaPlayer.reset();

			Uri audio_url = Uri.parse(FileUtils.getSDCardPathOf(MG03.contentList.get(currentPosition).url.toString()));

			// Only the file descriptor is handed to the player, and the stream can be closed once
			// setDataSource returns.
			fileInputStream = new FileInputStream(audio_url.getPath());
			mediaPlayer.setDataSource(fileInputStream.getFD());
			fileInputStream.close();

			// prepare is synchronous, so the calling thread waits until the file is ready.
			mediaPlayer.prepare();
			mediaPlayer.start();
			String trackName =  MG03.contentList.get(currentPosition).caption.toString();
			tvTrackName.setText(trackName);
			tvTrackName.setTextColor(Color.WHITE);
			String albumArt= MG03.contentList.get(currentPosition).thumbnail;
			
			BitmapUtils.setBackgroundImage(mContext, albumArt, ivAlbumArt, bundle);
			BitmapUtils.setBackgroundImage(mContext, albumArt, ivBackground, bundle);
			imgBtnPlayOrPause.setImageResource(R.drawable.pause);
			Log.v("MARLOWE", "mediaPlayer.getTrackInfo()--->"
					+ mediaPlayer.getTrackInfo());
			startTime = mediaPlayer.getCurrentPosition();
			finalTime = mediaPlayer.getDuration();

			// The seek bar maximum is the duration in milliseconds, so progress values map
			// directly to seekTo positions.
			seekbar.setMax((int) finalTime);
			tvEndTime.setText(String.format(
					"%02d:%02d",
					TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
					TimeUnit.MILLISECONDS.toSeconds((long) finalTime)
							- TimeUnit.MINUTES
									.toSeconds(TimeUnit.MILLISECONDS
											.toMinutes((long) finalTime))));

			tvStartTime.setText(String.format(
					"%02d:%02d",
					TimeUnit.MILLISECONDS.toMinutes((long) startTime),
					TimeUnit.MILLISECONDS.toSeconds((long) startTime)
							- TimeUnit.MINUTES
									.toSeconds(TimeUnit.MILLISECONDS
											.toMinutes((long) startTime))));

			seekbar.setProgress((int) startTime);
			myHandler.postDelayed(UpdateSongTime, 100);
		} catch (IOException e) {
			// When opening or preparing fails, the labels, seek bar and artwork are left as they
			// were and no polling is posted for this entry.
			Log.e("ABCD", "Could not open file " + audioFile + " for playback.",
					e);
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// At the last entry nothing is loaded, so the player stays finished on that track.
		if (currentPosition < MG03.contentList.size() - 1) {
			playSong(currentPosition + 1);
			currentPosition = currentPosition + 1;
		}		
	}
	
	
	
	private boolean isPlaying(){
		if (mediaPlayer != null&& mediaPlayer.isPlaying()) {
			return true;
		}else{
			return false;
		}
	}
	
	private void stopPlaying() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			// Cleared so a later instance's init does not release this player a second time.
			mediaPlayer = null;
		}
	}
	
	private void startPlayListActivity(boolean listanimation) {
		Intent mg03_intent = new Intent(getApplicationContext(), MG03.class);
		// The flag reaches the list activity under the AUDIO_PLAYER key; the same slide animation
		// is used for both the entering and leaving screen.
		mg03_intent.putExtra("AUDIO_PLAYER", listanimation);
		startActivity(mg03_intent);
		overridePendingTransition(R.anim.slide_in_from_top,
				R.anim.slide_in_from_top);
	}
}
