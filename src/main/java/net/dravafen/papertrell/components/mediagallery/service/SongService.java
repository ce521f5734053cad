package net.dravafen.papertrell.components.mediagallery.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.dravafen.papertrell.baselibrary.ContentData;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.EncryptDecryptUtils;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.mediagallery.AndroidEncryptedMP3LocalHTTPServer;
import net.dravafen.papertrell.components.mediagallery.AudioPlayerActivity;
import net.dravafen.papertrell.components.mediagallery.MG03;
import net.dravafen.papertrell.components.mediagallery.R;
import net.dravafen.papertrell.components.mediagallery.controls.Controls;
import net.dravafen.papertrell.components.mediagallery.receiver.NotificationBroadcast;
import net.dravafen.papertrell.components.mediagallery.util.PlayerConstants;
import net.dravafen.papertrell.components.mediagallery.util.UtilFunctions;
import net.dravafen.papertrell.utils.Utils;

/**
 * Implements both listener interfaces, but the focus callback and the completion callback that do
 * the work are the separate anonymous listeners registered in onCreate.
 */
public class SongService extends Service implements
        AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener {

    String LOG_CLASS = "SongService";
    /**
     * Created in onCreate and reset for each song; onDestroy sets it to null, which is why the
     * handlers and listeners check it before use.
     */
    private MediaPlayer mp;
    AudioManager audioManager;
    private DBProcessor dbProcessor;
    /**
     * newNotification and onDestroy both use this id, so each new notification replaces the
     * previous one and onDestroy can cancel it.
     */
    int NOTIFICATION_ID = 2; // This integer id provided to the method want to use as notification id.
    /**
     * Built once in onCreate; its songIndex and songName extras are overwritten each time a song
     * is prepared.
     */
    private Intent playintent; // intent broadcasting the currently playing song
    /**
     * Static and replaced each time a song is prepared, because a cancelled java.util.Timer cannot
     * schedule new tasks.
     */
    private static Timer timer;
    /**
     * Action of the broadcast sent by currentSongPlayingInfo once a song is prepared.
     */
    public static final String UPDATE_CURRENT_SONG = "net.dravafen.papertrell.components.mediagallary.play_circle";
    /**
     * Actions broadcast by the notification buttons that setListeners wires; a receiver elsewhere
     * must handle them.
     */
    public static final String NOTIFY_PLAY = "net.dravafen.papertrell.components.mediagallery.play";
    public static final String NOTIFY_DELETE = "net.dravafen.papertrell.components.mediagallery.delete";
    public static final String NOTIFY_PREVIOUS = "net.dravafen.papertrell.components.mediagallery.previous";
    public static final String NOTIFY_PAUSE = "net.dravafen.papertrell.components.mediagallery.pause";
    public static final String NOTIFY_NEXT = "net.dravafen.papertrell.components.mediagallery.next";
    public static final String NOTIFY_DETAIL = "net.dravafen.papertrell.components.mediagallery.detail";
    public static final String SAME_DETAIL = "net.dravafen.papertrell.components.mediagallery.sameSong";

    public static int endTime;// Total duration of the current song
    public static int startTime;// Playback position when the song started
    private final Handler play_handler = new Handler();
    /**
     * Resume position in milliseconds, kept as a string; it is read once in onPrepared and then
     * cleared, so it affects only the next song that is prepared.
     */
    String previousProgress;
    private ComponentName remoteComponentName;
    private RemoteControlClient remoteControlClient;
    Bitmap mDummyAlbumArt;

    private static boolean currentVersionSupportBigNotification = false; // Whether the device supports big notifications
    private static boolean currentVersionSupportLockScreenControls = false;// Whether the device supports lock screen controls
    /**
     * Computed when the service object is created, so it keeps the book id and checksum in effect
     * at that moment for the service's whole lifetime.
     */
    public String SDCARDPath = PapyrusConst.PAPYRUS_BASE_DIRECTORY+"/" + PapyrusConst.CURRENT_BOOK_ID + "/" + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/";

    EncryptDecryptUtils edutil = new EncryptDecryptUtils();

    /**
     * Idle timer started when playback is paused and cancelled when play resumes.
     */
    CountDownTimer counDowntimer;
    /**
     * A new server is created and started on every playSong call; onDestroy stops the latest one.
     */
    AndroidEncryptedMP3LocalHTTPServer server = null;

    /**
     * Returns null because the service is started, not bound; clients reach it through the static
     * PlayerConstants handlers and broadcasts instead.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Runs once per service instance, before any onStartCommand, so mp, the timer and playintent
     * exist by the time a song is played.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mp = new MediaPlayer();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested as soon as the service is created, with focusChangeListener handling
        // every later change.
        audioManager.requestAudioFocus(focusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        currentVersionSupportBigNotification = UtilFunctions
                .currentVersionSupportBigNotification();
        currentVersionSupportLockScreenControls = UtilFunctions
        		.currentVersionSupportLockScreenControls();
        timer = new Timer();
        // Moves on to the next item when a track ends, so the list plays through without user
        // action.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				Controls.nextControl(getApplicationContext());
			}
		});
        playintent = new Intent(UPDATE_CURRENT_SONG);

    }

    // Method to update the Seek bar Position accoridng to the movment of
    // current playing song time
    private final Handler handler = new Handler() {

        // Runs on the main thread once per Timer tick, and reads the live player position and the
        // current song's stored duration.
        @Override
        public void handleMessage(Message msg) {

            if (mp != null) {
                // Progress as a whole percentage: a position of 45000 ms in a song whose
                // dbDuration is 180000 gives 4500000 / 180000 = 25. The product is an int, so it
                // holds for positions up to Integer.MAX_VALUE / 100 ms.
                int progress = (((mp.getCurrentPosition() * 100) / Integer.parseInt(PlayerConstants.CURRENT_SONG.dbDuration)));
                // The UI handler receives the array [position ms, duration ms, percent] as the
                // message object.
                Integer[] i = { mp.getCurrentPosition(), Integer.parseInt(PlayerConstants.CURRENT_SONG.dbDuration), progress };

                try {
                    PlayerConstants.PROGRESSBAR_HANDLER.sendMessage(
                            PlayerConstants.PROGRESSBAR_HANDLER.obtainMessage(0, i));
                    // Throttles writes to the database. With a save interval of 10000 and a last
                    // mark of 20000: position 30500 moves the mark to 30500 and saves; position
                    // 20500 saves without moving the mark, because 500 < 1000; and position 25000
                    // does nothing. Negative differences, as after a rewind, also fall below 1000
                    // and save. No save happens while SONG_PAUSED is set.
                    if (PlayerConstants.SONG_LAST_SAVED > PlayerConstants.SAVE_PROGRESS_AT_EVERY) {
                        if (i[0] - PlayerConstants.SONG_LAST_SAVED > PlayerConstants.SAVE_PROGRESS_AT_EVERY) {
                            PlayerConstants.SONG_LAST_SAVED = i[0];
                            if (!PlayerConstants.SONG_PAUSED) {
                                updateSongdata(i[0]);
                            }
                        } else if (i[0] - PlayerConstants.SONG_LAST_SAVED < 1000) {
                            if (!PlayerConstants.SONG_PAUSED) {
                                updateSongdata(i[0]);
                            }
                        }
                    } else {
                        // While the mark is still at or below the interval, the tick only records
                        // the position and saves nothing, so the first saves of a song wait until
                        // the mark has moved past the interval.
                        PlayerConstants.SONG_LAST_SAVED = i[0];
                    }

                } catch (Exception e) {
                }
            }

        }
    };

   /**
    * Runs on the Timer's own thread, so it only posts an empty message, and the handler, built
    * when the service was constructed, does the work on the main thread.
    */
   private class MainTask extends TimerTask {
        public void run() {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Registered in onStartCommand for the mediagallery seekbar action, and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver seekbarBroadcast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateSeekPos(intent);
        }
    };

    /**
     * The seekpos extra is a percentage of the song: a duration of 180000 gives 180000 / 100 =
     * 1800 ms per step, so seekpos 25 seeks to 45000. The division comes first, so for a duration
     * of 180050 the remainder 50 is dropped.
     */
    public void updateSeekPos(Intent intent) {
        int seekPos = intent.getIntExtra("seekpos", 0);
        int playPositionInMillisecconds = (Integer.parseInt(PlayerConstants.CURRENT_SONG.dbDuration) / 100) * seekPos;
        mp.seekTo(playPositionInMillisecconds);
    }

    /**
     * Upserts one row per album, because AlbumId is the primary key; the row holds the last track
     * and its position. The value passed in is the position in ms, not a percentage.
     */
    private void updateSongdata(int progress) {
        ContentData currentSong = PlayerConstants.CURRENT_SONG;
        if (currentSong != null) {
            // Ensures the table exists before every write; this creates a new DBProcessor each
            // time.
            initDB();
            // Quotes are doubled so the ids cannot break out of the SQL literals
            String query = "INSERT OR REPLACE INTO " + PlayerConstants.MG03_LAST_PLAYED
                    + "('AlbumId','TrackId','Progress') VALUES ('"
                    + String.valueOf(currentSong.instanceId).replace("'", "''") + "' , '"
                    + String.valueOf(currentSong.UID).replace("'", "''") + "' , '" + progress + "')";
            dbProcessor.executeDBManagement(query);
        }
    }

    /**
     * Builds a new DBProcessor and creates the last-played table if it does not exist; columns are
     * TEXT, so Progress is stored as text.
     */
    private void initDB() {
        dbProcessor = new DBProcessor(getApplicationContext(), 1);
        String createTableQuery = "CREATE TABLE IF NOT EXISTS '"
                + PlayerConstants.MG03_LAST_PLAYED
                + "'('AlbumId' TEXT PRIMARY KEY NOT NULL UNIQUE,'TrackId' TEXT ,'Progress' TEXT)";
        dbProcessor.executeDBManagement(createTableQuery);
    }

    /**
     * Handles focus for the requests made in onCreate and by the play command.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
            // Resumes only when SONG_PAUSED is set, and restores full volume only on that path.
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (mp != null && PlayerConstants.SONG_PAUSED) {
                    mp.setVolume(1.0f, 1.0f);
                    mp.start();
                    PlayerConstants.SONG_PAUSED = false;
                }
                break;

            // Permanent and transient losses are handled the same way: pause and mark the song
            // paused so a later gain can resume it.
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mp != null) {
                    mp.pause();
                    PlayerConstants.SONG_PAUSED = true;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mp != null) {
                    mp.pause();
                    PlayerConstants.SONG_PAUSED = true;
                }
                break;

            // Lowers playback to 20 percent volume and keeps playing.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lower the volume
                if (mp != null) {
                    mp.setVolume(0.2f, 0.2f);
                }
                break;
            }
        }
    };

    /**
     * Can run many times per service instance. Each run starts the selected item and then
     * reinstalls the three static handlers, replacing earlier instances.
     */
    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            registerReceiver(seekbarBroadcast, new IntentFilter(
                    "net.dravafen.papertrell.components.mediagallery.seekbar"));

            // A PROGRESS extra, in ms as a string, makes the first song resume from that position
            // once prepared.
            if (intent != null && intent.hasExtra("PROGRESS")){
                previousProgress = intent
                        .getStringExtra("PROGRESS");
            }
            // Falls back to the gallery's list when no playlist has been set yet.
            if (PlayerConstants.SONGS_LIST.size() <= 0){
                PlayerConstants.SONGS_LIST = MG03.contentList;
            }


            // SONG_NUMBER must be a valid index. If it is not, the exception is caught at the end
            // of this method, and none of the handlers below are installed.
            ContentData data = PlayerConstants.SONGS_LIST
                    .get(PlayerConstants.SONG_NUMBER);

            if (currentVersionSupportLockScreenControls) {
                RegisterRemoteClient();
            }

            // Items with a non-empty downloadUrl are played from the book's UserData folder when
            // that file exists; otherwise the path under the checksum folder is kept. For a url of
            // ch1.mp3, the result is base/bookId/UserData/ch1.mp3.
            String songPath = SDCARDPath + data.url;
            
            // This condition is for if the song was downloaded in user data then the path should be UserData else default
            if((data.downloadUrl != null) && !(data.downloadUrl.equalsIgnoreCase(""))){
            	File file = new File( PapyrusConst.PAPYRUS_BASE_DIRECTORY+"/" + PapyrusConst.CURRENT_BOOK_ID + "/" + "UserData"+"/"+data.url );
            	if(file.exists())
            		songPath = PapyrusConst.PAPYRUS_BASE_DIRECTORY+"/" + PapyrusConst.CURRENT_BOOK_ID + "/" + "UserData" +"/"+data.url;
            }

            // playSong sets CURRENT_SONG and SONG_PLAYING before the notification and the UI read
            // them; preparation itself finishes later, asynchronously.
            playSong(songPath, data);
            newNotification();
            AudioPlayerActivity.changeUI();

            // Any message to this handler plays SONGS_LIST[SONG_NUMBER], so callers must update
            // SONG_NUMBER before sending. An optional PROGRESS string in the bundle sets the
            // resume position.
            PlayerConstants.SONG_CHANGE_HANDLER = new Handler(
                    new Handler.Callback() {

                        public boolean handleMessage(Message msg) {
                            Bundle b = msg.getData();
                            if (b != null && b.containsKey("PROGRESS")) {
                                previousProgress = b
                                        .getString("PROGRESS");
                            }

                            ContentData data = PlayerConstants.SONGS_LIST
                                    .get(PlayerConstants.SONG_NUMBER);
                            String songPath = SDCARDPath + data.url;
                            
                            // This condition is for if the song was downloaded in user data then the path should be UserData else default
                            if((data.downloadUrl != null) && !(data.downloadUrl.equalsIgnoreCase(""))){
                            	File file = new File( PapyrusConst.PAPYRUS_BASE_DIRECTORY+"/" + PapyrusConst.CURRENT_BOOK_ID + "/" +  "UserData"+"/"+data.url );
                            	if(file.exists())
                            		songPath = PapyrusConst.PAPYRUS_BASE_DIRECTORY+"/" + PapyrusConst.CURRENT_BOOK_ID + "//" + "UserData" +"/"+data.url;
                            }
                            try {
                                playSong(songPath, data);
                                // The notification and the player screen are refreshed only for
                                // downloaded items; for others, playSong just shows a toast.
                                if(data.downloaded == 1){
                                    newNotification();
                                    AudioPlayerActivity.changeUI();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return false;
                        }
                    });

            // The message object is a string compared, ignoring case, against the play and pause
            // resource strings; anything else only refreshes the notification and buttons.
            PlayerConstants.PLAY_PAUSE_HANDLER = new Handler(
                    new Handler.Callback() {

                        public boolean handleMessage(Message msg) {
                            String message = (String) msg.obj;

                            if (mp != null) {
                                if (message.equalsIgnoreCase(getResources()
                                        .getString(R.string.play))) {
                                    // Focus is requested again because the pause branch abandons
                                    // it.
                                    audioManager.requestAudioFocus(
                                            focusChangeListener,
                                            // Use the music stream.
                                            AudioManager.STREAM_MUSIC,
                                            // Request permanent focus.
                                            AudioManager.AUDIOFOCUS_GAIN);
                                    PlayerConstants.SONG_PAUSED = false;
                                    if (currentVersionSupportLockScreenControls) {
                                        remoteControlClient
                                                .setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                                    }
                                    PlayerConstants.SONG_PLAYING = true;
                                    mp.start();
                                    // Resuming cancels the pending 30-minute shutdown.
                                    if (counDowntimer != null) {
                                        counDowntimer.cancel();
                                    }
                                } else if (message.equalsIgnoreCase(getResources()
                                        .getString(R.string.pause))) {

                                    // Focus is released on pause so other apps can play, so no
                                    // focus gain will resume this player until play is pressed
                                    // again.
                                    audioManager.abandonAudioFocus(focusChangeListener);
                                    PlayerConstants.SONG_PAUSED = true;
                                    if (currentVersionSupportLockScreenControls) {
                                        remoteControlClient
                                                .setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                                    }
                                    // Saves the position before pausing so other components can
                                    // read where playback stopped.
                                    PlayerConstants.SONG_PAUSED_POSITION = mp
                                            .getCurrentPosition();
                                    PlayerConstants.SONG_PLAYING = false;
                                    if (mp.isPlaying() || mp != null) {
                                        mp.pause();
                                    }

                                    // Stop the service after 30 minutes of pause
                                    if (PlayerConstants.SONG_PAUSED) {
                                        // 30 * 60 * 1000 = 1,800,000 ms with 1000 ms ticks; onTick
                                        // does nothing, and only onFinish matters.
                                        counDowntimer = new CountDownTimer(
                                                30 * 60 * 1000, 1000) {

                                            @Override
                                            public void onTick(
                                                    long millisUntilFinished) {

                                            }

                                            @Override
                                            public void onFinish() {
                                                // On expiry the service stops itself, clears every
                                                // notification of the app, and brings MG03 to the
                                                // front with closeActivity = 1.
                                                // FLAG_ACTIVITY_NEW_TASK is required because the
                                                // activity is started from a non-activity context.
                                                stopSelf();
                                                // Notification status changes
                                                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                                manager.cancelAll();

                                                Intent myIntent = new Intent(
                                                        SongService.this,
                                                        MG03.class);
                                                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                Bundle myKillerBundle = new Bundle();
                                                myKillerBundle.putInt(
                                                        "closeActivity",
                                                        1);
                                                myIntent.putExtras(myKillerBundle);

                                                getApplication().startActivity(
                                                        myIntent);
                                            }
                                        }.start();
                                    }
                                }
                                // Runs for both commands so the notification's play and pause
                                // buttons match the new SONG_PAUSED value.
                                newNotification();

                               
                                // Exceptions from the activity button updates are ignored, so a
                                // missing or closed screen does not stop the command.
                                try{
                                	MG03.changeButton();
                                	AudioPlayerActivity.changeButton();
                                }catch(Exception e){}
                                Utils.Logd("TAG", "TAG Pressed: " + message);
                            }
                            return false;
                        }
                    });

            // Forward moves only if the new position stays within the player's duration, and
            // rewind only if the result is above zero. For example, with a step of 10000 ms,
            // rewinding at 5000 gives -5000, so nothing happens.
            PlayerConstants.FORWARD_BACKWARD_HANDLER = new Handler(
                    new Handler.Callback() {

                        public boolean handleMessage(Message msg) {
                            String message = (String) msg.obj;

                            if (mp != null) {
                                if (message.equalsIgnoreCase(getResources()
                                        .getString(R.string.forward))) {
                                    int startTime = mp.getCurrentPosition();
                                    if ((startTime + PlayerConstants.forwardTime) <= mp
                                            .getDuration()) {
                                        startTime = startTime
                                                + PlayerConstants.forwardTime;
                                        mp.seekTo(startTime);
                                        if (currentVersionSupportLockScreenControls) {
                                            remoteControlClient
                                                    .setPlaybackState(mp.isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
                                        }
                                    }
                                } else if (message.equalsIgnoreCase(getResources()
                                        .getString(R.string.rewind))) {
                                    int mCurrentProgress = mp
                                            .getCurrentPosition();
                                    if ((mCurrentProgress - PlayerConstants.backwardTime) > 0) {
                                        mCurrentProgress = mCurrentProgress
                                                - PlayerConstants.backwardTime;
                                        mp.seekTo(mCurrentProgress);
                                        if (currentVersionSupportLockScreenControls) {
                                            remoteControlClient
                                                    .setPlaybackState(mp.isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
                                        }
                                    }
                                }
                            }

                            return false;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // START_STICKY makes the system recreate the service after it is killed, calling this with
        // a null intent; that is why the PROGRESS check tests intent for null.
        return START_STICKY;

    }

    /**
     * Rebuilds and reposts the whole notification from SONGS_LIST[SONG_NUMBER] and SONG_PAUSED; it
     * is called after every song change and play or pause command.
     */
    @SuppressLint("NewApi")
    private void newNotification() {
        // With an empty or null list, no notification is posted.
        if (PlayerConstants.SONGS_LIST != null && PlayerConstants.SONGS_LIST.size() > 0) {
            String songName = PlayerConstants.SONGS_LIST
                    .get(PlayerConstants.SONG_NUMBER).caption;

            RemoteViews simpleContentView = new RemoteViews(getApplicationContext()
                    .getPackageName(), R.layout.custom_notification);
            RemoteViews expandedView = new RemoteViews(getApplicationContext()
                    .getPackageName(), R.layout.big_notification);

            // The builder supplies only the icon and title; the custom RemoteViews set below
            // replace the displayed content.
            Notification notification = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.albumart_default).setContentTitle(songName)
                    .build();

            // Both layouts get the same button intents, so the compact and expanded views behave
            // alike.
            setListeners(simpleContentView);
            setListeners(expandedView);

            notification.contentView = simpleContentView;
            if (currentVersionSupportBigNotification) {
                notification.bigContentView = expandedView;
            }

            // The album art path is built from the item's thumbnail under SDCARDPath; failures are
            // logged and the notification is still posted.
            try {
                // Change image
                String imagePath = SDCARDPath
                        + PlayerConstants.SONGS_LIST
                                .get(PlayerConstants.SONG_NUMBER).thumbnail;
                if (imagePath != null) {

                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    notification.contentView.setImageViewBitmap(
                            R.id.imageViewAlbumArt, bitmap);
                    notification.bigContentView.setImageViewBitmap(
                            R.id.imageViewAlbumArt, bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Exactly one of play and pause is visible: play when paused, pause while playing.
            if (PlayerConstants.SONG_PAUSED) {
                notification.contentView.setViewVisibility(R.id.btnPause, View.GONE);
                notification.contentView.setViewVisibility(R.id.btnPlay, View.VISIBLE);
                if (currentVersionSupportBigNotification) {
                    notification.bigContentView.setViewVisibility(R.id.btnPause,
                            View.GONE);
                    notification.bigContentView.setViewVisibility(R.id.btnPlay,
                            View.VISIBLE);
                }
            } else {
                notification.contentView.setViewVisibility(R.id.btnPause,
                        View.VISIBLE);
                notification.contentView.setViewVisibility(R.id.btnPlay, View.GONE);
                if (currentVersionSupportBigNotification) {
                    notification.bigContentView.setViewVisibility(R.id.btnPause,
                            View.VISIBLE);
                    notification.bigContentView.setViewVisibility(R.id.btnPlay,
                            View.GONE);
                }
            }

            notification.contentView.setTextViewText(R.id.textSongName,
                    songName);
            if (currentVersionSupportBigNotification) {
                notification.bigContentView.setTextViewText(R.id.textSongName,
                        songName);
            }

            NotificationManager notificationManager = (NotificationManager) this
                    .getSystemService(NOTIFICATION_SERVICE);

            // FLAG_AUTO_CANCEL lets a tap on the notification dismiss it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Reusing NOTIFICATION_ID updates the existing notification in place instead of
            // stacking new ones.
            notificationManager.notify(NOTIFICATION_ID, notification);
        }

    }

    /**
     * Tells listeners which index and caption just started; it runs from onPrepared, after
     * CURRENT_SONG has been set.
     */
    private void currentSongPlayingInfo() {
        playintent.putExtra("songIndex", PlayerConstants.SONG_NUMBER);
        playintent.putExtra("songName", PlayerConstants.CURRENT_SONG.caption);
        sendBroadcast(playintent);
    }

    /**
     * Every PendingIntent uses request code 0, but each wraps a different action, so PendingIntent
     * matching keeps them distinct. FLAG_UPDATE_CURRENT reuses an existing one instead of creating
     * duplicates.
     */
    public void setListeners(RemoteViews view) {
        Intent previous = new Intent(NOTIFY_PREVIOUS);
        Intent delete = new Intent(NOTIFY_DELETE);
        Intent pause = new Intent(NOTIFY_PAUSE);
        Intent next = new Intent(NOTIFY_NEXT);
        Intent play = new Intent(NOTIFY_PLAY);
        Intent detail = new Intent(NOTIFY_DETAIL);

        PendingIntent pPrevious = PendingIntent.getBroadcast(
                getApplicationContext(), 0, previous,
                PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btnPrevious, pPrevious);

        PendingIntent pDelete = PendingIntent.getBroadcast(
                getApplicationContext(), 0, delete,
                PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btnDelete, pDelete);

        PendingIntent pPause = PendingIntent.getBroadcast(getApplicationContext(),
                0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btnPause, pPause);

        PendingIntent pNext = PendingIntent.getBroadcast(getApplicationContext(),
                0, next, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btnNext, pNext);

        PendingIntent pPlay = PendingIntent.getBroadcast(getApplicationContext(),
                0, play, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btnPlay, pPlay);

        PendingIntent pDetail = PendingIntent.getBroadcast(getApplicationContext(),
                0, detail, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.imageViewAlbumArt, pDetail);

    }

    /**
     * Releases the player first so that no later callback can use it, then the receiver, the tick
     * timer, the HTTP server, audio focus and the notification.
     */
    @Override
    public void onDestroy() {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
        unregisterReceiver(seekbarBroadcast);
        if (timer != null) {
            timer.cancel();
        }
        if (server != null) {
            server.stop();
        }
        audioManager.abandonAudioFocus(focusChangeListener);
        // newNotification posts with notify, not startForeground, so the notification is cancelled by its id.
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    /**
     * Only items with downloaded == 1 are played. For those, a new local HTTP server is started
     * and the player streams the file from it by URL.
     */
    @SuppressLint("NewApi")
    private void playSong(final String songPath, final ContentData data) {
        try {
            if (data.downloaded == 1) {
                PlayerConstants.CURRENTLY_PLAYING_BOOK_ID = PapyrusConst.CURRENT_BOOK_ID;
                PlayerConstants.SONG_PLAYING = true;

                long time = System.currentTimeMillis();
                long REPORT_AFTER_X_SECS = TimeUnit.MILLISECONDS.toSeconds(time);

                Log.v("LOG", "TIME IN SECONDS SONG playsong happens :- " + REPORT_AFTER_X_SECS);

                server = new AndroidEncryptedMP3LocalHTTPServer(); //new HTTP SERVER FOR SONG PLAY
                server.start();

                // Only spaces are percent-encoded: a segment "ch 1.mp3" becomes "ch%201.mp3". The
                // path is appended straight after the port, so it must start with a slash.
                String s = songPath.replace(" ", "%20");
                String url = "http://127.0.0.1:" + AndroidEncryptedMP3LocalHTTPServer.port + s;

                if (currentVersionSupportLockScreenControls) {
                    remoteControlClient
                            .setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                }
                if (s != null) {
                    // CURRENT_SONG is switched before preparation, so the tick handler and the
                    // notification use the new item's duration and caption from this point on.
                    PlayerConstants.CURRENT_SONG = data;
                    // reset returns the player to the idle state, which setDataSource requires
                    // whether or not a song was loaded before.
                    mp.reset();
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.setDataSource(url);
                    // prepareAsync returns at once; playback starts only in onPrepared, so the
                    // code after this call must not assume the song is playing.
                    mp.prepareAsync();

                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            try {

                                long time = System.currentTimeMillis();
                                long REPORT_AFTER_X_SECS = TimeUnit.MILLISECONDS.toSeconds(time);

                                Log.v("LOG", "TIME IN SECONDS SONG Prepare :- " + REPORT_AFTER_X_SECS);

                                // The service may have been destroyed while the song was
                                // preparing; mp is then null and nothing is started.
                                if (SongService.this.mp != null) {

                                    SongService.this.mp.start();
                                    // For a resume, the player seeks to the saved position and
                                    // then posts a pause command, so a resumed song waits, paused
                                    // at that spot, until play is pressed.
                                    if (previousProgress != null) {
                                        SongService.this.mp.seekTo(Integer.parseInt(previousProgress));
                                        previousProgress = null;
                                        PlayerConstants.PLAY_PAUSE_HANDLER.sendMessage(
                                                PlayerConstants.PLAY_PAUSE_HANDLER.obtainMessage(0, getApplicationContext().getResources()
                                                        .getString(R.string.pause)));

                                    }

                                    // Read after any resume seek, so startTime holds the resumed
                                    // position rather than 0.
                                    startTime = SongService.this.mp.getCurrentPosition();
                                    endTime = Integer.parseInt(PlayerConstants.CURRENT_SONG.dbDuration);

                                    // The old timer is cancelled and replaced, leaving one tick
                                    // task running at a time.
                                    timer.cancel();
                                    timer = new Timer();
                                    // The first tick fires at once, then one every 1000 ms.
                                    timer.scheduleAtFixedRate(new MainTask(), 0, 1000);

                                    currentSongPlayingInfo();
                                }
                            } catch (Exception e) {
                            }
                        }
                    });

                }
            } else {

                // Items that are not downloaded are not played; a long toast informs the user and
                // the player state is left unchanged.
                Toast.makeText(getApplicationContext(),
                        "The chapter needs to be downloaded", Toast.LENGTH_LONG)
                        .show();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates and registers the lock-screen RemoteControlClient only the first time; later calls
     * only reapply the transport flags.
     */
    @SuppressLint("NewApi")
    private void RegisterRemoteClient() {

        remoteComponentName = new ComponentName(this.getApplicationContext(),
                new NotificationBroadcast().ComponentName());

        try {

            if (remoteControlClient == null) {
                // The media button receiver is registered before the client because the client is
                // built around a PendingIntent aimed at that same component.
                audioManager.registerMediaButtonEventReceiver(remoteComponentName);
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(remoteComponentName);
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0,
                        mediaButtonIntent, 0);
                remoteControlClient = new RemoteControlClient(mediaPendingIntent);
                audioManager.registerRemoteControlClient(remoteControlClient);
            }
         
            // Enables play, pause, play-pause, stop, previous and next on the lock screen; any
            // exception in this setup is ignored.
            remoteControlClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
            RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                    RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                    RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                    RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

        } catch (Exception e) {
        }
    }

    /**
     * Sets the lock-screen title and artwork, using the bundled default image when no album art is
     * found under SDCARDPath, then requests focus with the service itself as the listener.
     */
    @SuppressLint("NewApi")
    private void UpdateMetadata(ContentData data) {

        if (remoteControlClient == null)
            return;
        RemoteControlClient.MetadataEditor metadataEditor = remoteControlClient.editMetadata(true);
        metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                data.caption);

        mDummyAlbumArt = UtilFunctions.getAlbumart(SDCARDPath);
        if (mDummyAlbumArt == null) {
            mDummyAlbumArt = BitmapFactory.decodeResource(getResources(),
                    R.drawable.albumart_default);
        }
        metadataEditor.putBitmap(
                RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                mDummyAlbumArt);
        // apply publishes the edits; without it the lock screen keeps the old metadata.
        metadataEditor.apply();

        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Only logs; pausing and ducking on focus changes are done by focusChangeListener.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.v("AUDIOFOCUS", "IM HERE");

    }

    /**
     * Ringing and off-hook pause playback without changing SONG_PAUSED; idle restarts playback
     * only when SONG_PAUSED is already set, and then clears it.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // Incoming call: Pause music
                if (mp != null) {
                    mp.pause();
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // Not in call: Play music
                if (PlayerConstants.SONG_PAUSED && mp != null) {
                    mp.start();
                    PlayerConstants.SONG_PAUSED = false;
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // A call is dialing, active or on hold
                if (mp != null) {
                    mp.pause();
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };


	/**
	 * Empty; completion of mp is handled by the listener that onCreate registers, which advances
	 * to the next item.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
	}

}
