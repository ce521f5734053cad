/*
 * Plays one audio URI at a time in a started service through a MediaPlayer kept in the static
 * PapyrusConst.HTML_AUDIO_PLAYER, with PapyrusConst flags for paused and running state. onCreate
 * takes audio focus and builds the player, and its completion hook clears the "currentAudioId"
 * variable and stops the service. onStartCommand resets the shared player, loads the AUDIO_URI
 * extra, prepares it and starts it. The focus listener and the phone-state listener pause, duck or
 * resume that same player, and HTML_SONG_PAUSED decides whether a resume is due. onDestroy clears
 * the variable, gives up focus, and stops and releases the player.
 */
package net.dravafen.papertrell.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.util.Log;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.GlobalVariableProcessor;

public class ExecuteSongService extends Service {

    private static final String LOGCAT = null;
    /**
     * Set in onCreate, which the system runs before onStartCommand, so the later focus requests
     * and abandons always find it set.
     */
    AudioManager audioManager;

    /**
     * Every branch null-checks the shared player because it is a static field that other code can
     * see before onCreate has filled it.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {

                case AudioManager.AUDIOFOCUS_GAIN:
                    // resume playback
                    if (PapyrusConst.HTML_AUDIO_PLAYER != null && PapyrusConst.HTML_SONG_PAUSED) {
                        // Puts the volume back to full in case a duck earlier lowered it to 0.2.
                        PapyrusConst.HTML_AUDIO_PLAYER.setVolume(1, 1);
                        PapyrusConst.HTML_AUDIO_PLAYER.start();
                        // Clearing the flag stops a later idle call state from calling start
                        // again.
                        PapyrusConst.HTML_SONG_PAUSED = false;
                    }

                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time: pause playback
                    if (PapyrusConst.HTML_AUDIO_PLAYER != null) {
                        // Unlike the transient case, the paused flag is left as it is, so a later
                        // gain resumes only if the flag was already true.
                        PapyrusConst.HTML_AUDIO_PLAYER.pause();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus for a short time, but we have to pause
                    // playback. We don't release the media player because playback
                    // is likely to resume
                    if (PapyrusConst.HTML_AUDIO_PLAYER != null) {
                        PapyrusConst.HTML_AUDIO_PLAYER.pause();
                        // The flag marks this pause as one that a focus gain or the end of a call
                        // should undo.
                        PapyrusConst.HTML_SONG_PAUSED = true;
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lost focus for a short time, but it's ok to keep playing
                    // at an attenuated level
                    if (PapyrusConst.HTML_AUDIO_PLAYER != null) {
                        // Ducks both channels to 20 percent; the AUDIOFOCUS_GAIN branch restores
                        // 1, 1.
                        PapyrusConst.HTML_AUDIO_PLAYER.setVolume(0.2f, 0.2f);
                    }
                    break;
            }

        }
    };

    PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == 1) {
                // Device is ringing pause here
                if (PapyrusConst.HTML_AUDIO_PLAYER != null) {
                    // Pausing for a call leaves HTML_SONG_PAUSED unchanged, so a return to state 0
                    // restarts playback only when the flag was already true.
                    PapyrusConst.HTML_AUDIO_PLAYER.pause();
                }

            } else if (state == 0) {
                // no call active, resume here
                if (PapyrusConst.HTML_SONG_PAUSED && PapyrusConst.HTML_AUDIO_PLAYER != null) {
                    PapyrusConst.HTML_AUDIO_PLAYER.start();
                    PapyrusConst.HTML_SONG_PAUSED = false;
                }

            } else if (state == 2) {
                // Device call state is off hook
                if (PapyrusConst.HTML_AUDIO_PLAYER != null) {
                    PapyrusConst.HTML_AUDIO_PLAYER.pause();
                }
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        Log.d(LOGCAT, "Service Started!");

        // One player per service instance; onStartCommand reuses it through reset instead of
        // creating new ones.
        PapyrusConst.HTML_AUDIO_PLAYER = new MediaPlayer();
        PapyrusConst.HTML_AUDIO_PLAYER.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {

                // On natural end the current audio id is cleared, and stopping the service then
                // leads to onDestroy releasing the player.
                GlobalVariableProcessor globalVariable = new GlobalVariableProcessor(getApplicationContext(),
                        "currentAudioId", "");
                globalVariable.clearVariable();

                Intent stop = new Intent(getApplicationContext(), ExecuteSongService.class);
                getApplicationContext().stopService(stop);

            }
        });

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri;
        // A sticky restart delivers a null intent, and that case, like an intent without the
        // extra, leaves the player untouched.
        if (intent != null && intent.hasExtra("AUDIO_URI")) {
            uri = intent.getStringExtra("AUDIO_URI");
            Uri soundUri = Uri.parse(uri);
            // Set before loading, so the flag stays true even if the load below throws.
            PapyrusConst.HTML_SONG_SERVICE_RUNNING = true;
            try {
                // reset returns the player to its idle state, which setDataSource needs when a
                // previous song was loaded or is still playing.
                PapyrusConst.HTML_AUDIO_PLAYER.reset();
                audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                PapyrusConst.HTML_AUDIO_PLAYER.setDataSource(this, soundUri);
                // prepare is synchronous and blocks the thread running onStartCommand until the
                // source is ready.
                PapyrusConst.HTML_AUDIO_PLAYER.prepare();
                PapyrusConst.HTML_AUDIO_PLAYER.start();
                PapyrusConst.HTML_SONG_PAUSED = false;
            } catch (Exception e) {
                // A failure anywhere in reset, load, prepare or start is only printed; the service
                // keeps running with the running flag set.
                e.printStackTrace();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which is why
        // the null intent case above matters.
        return START_STICKY;
    }

    /**
     * Does the same teardown as onDestroy but also marks the song as paused.
     */
    public void onStop() {
        PapyrusConst.HTML_SONG_SERVICE_RUNNING = false;

        GlobalVariableProcessor globalVariable = new GlobalVariableProcessor(getApplicationContext(),
                "currentAudioId", "");

        PapyrusConst.HTML_SONG_PAUSED = true;
        audioManager.abandonAudioFocus(focusChangeListener);
        globalVariable.clearVariable();
        PapyrusConst.HTML_AUDIO_PLAYER.stop();
        PapyrusConst.HTML_AUDIO_PLAYER.release();
    }

    public void onPause() {
        PapyrusConst.HTML_AUDIO_PLAYER.stop();
        PapyrusConst.HTML_AUDIO_PLAYER.release();
        audioManager.abandonAudioFocus(focusChangeListener);
    }

    @Override
    public void onDestroy() {
        // Cleared first so other code sees the service as stopped before the player is torn down.
        PapyrusConst.HTML_SONG_SERVICE_RUNNING = false;

        GlobalVariableProcessor globalVariable = new GlobalVariableProcessor(getApplicationContext(),
                "currentAudioId", "");
        globalVariable.clearVariable();
        audioManager.abandonAudioFocus(focusChangeListener);
        // The player is stopped and then released; a new service instance builds a fresh one in
        // onCreate.
        PapyrusConst.HTML_AUDIO_PLAYER.stop();
        PapyrusConst.HTML_AUDIO_PLAYER.release();
    }
}
