/*
 * Shows the track that is currently playing and sends the user's playback actions to the song
 * service. On create it reads an optional PROGRESS extra, binds the views, sizes the layout from
 * screen-height percentages and wires the buttons to Controls. It then either starts SongService
 * with that progress or, if the service is already running, passes the progress through
 * PlayerConstants.SONG_CHANGE_HANDLER. Playback state lives in static PlayerConstants fields (song
 * list, index, paused flag, handlers), and the views are held in static fields, so the static
 * changeUI, updateUI and changeButton can refresh the screen from outside. Those static methods
 * work only after getViews has bound the views. The service posts Integer triples to
 * PROGRESSBAR_HANDLER to report progress, and user drags on the seek bar go back out as
 * BROADCAST_SEEKBAR broadcasts.
 */
package net.dravafen.papertrell.components.mediagallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.mediagallery.controls.Controls;
import net.dravafen.papertrell.components.mediagallery.service.SongService;
import net.dravafen.papertrell.components.mediagallery.util.PlayerConstants;
import net.dravafen.papertrell.components.mediagallery.util.UtilFunctions;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;

public class AudioPlayerActivity extends Activity {

    public static final String BROADCAST_SEEKBAR = "net.dravafen.papertrell.components.mediagallery.seekbar";
    ImageButton btnForward, btnBackward, btnNext,
            btnPrevious, btnPlaylist, btnBack;
    public static SeekBar seekBar;
    TextView startTime, endTime;

    static ImageButton btnPlay;
    static ImageButton btnPause;
    /**
     * Built once, when the class is initialised, from the PapyrusConst values at that moment;
     * updateUI builds its file paths from PlayerConstants.SDCARDPath instead.
     */
    public static String SDCARDPath = PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/"
            + PapyrusConst.CURRENT_BOOK_ID + "/"
            + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/";
    ProgressBar progressBar;
    String previousProgress = null;
    private Intent seekintent;
    static PTextView textNowPlaying;
    static PTextView textAlbumArtist;
    static ImageView ivAlbunArt, ivBackgroundBG;
    static RelativeLayout linearLayoutPlayer;
    static Context context;
    private FrameLayout flHeaderContent;
    private RelativeLayout rlcontentview;
    private RelativeLayout relFooterContent;
    private LinearLayout llRippon;
    private LinearLayout ll_albumArt;
    private LinearLayout linearLayoutAudioBG;
    private int screenHeight;
    private int screenWidth;
    
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        context = this;
        init();
    }

    // Initialize objects
    private void init() {
        // Without the extra, previousProgress stays null and that null is still put into the
        // service intent or message below.
        if (getIntent().hasExtra("PROGRESS")) {
            previousProgress = getIntent().getStringExtra("PROGRESS");
        }
        // Order matters: setPlayerUI copies ivAlbunArt's layout params and setListeners uses the
        // buttons, so both need getViews to have run first.
        getViews();
        setPlayerUI();
        setListeners();

        boolean isServiceRunning = UtilFunctions.isServiceRunning(SongService.class.getName(), this.getApplicationContext());
        Log.v("PLAYERLOG", "before starting service");
        // Four outcomes: service not running, so it is started; running and the intent has no
        // action, so the progress goes through the handler, or the service is started again if no
        // handler is registered; any other action except the detail action sends an empty message;
        // the detail action sends nothing.
        if (!isServiceRunning) {
            Intent i = new Intent(getApplicationContext(), SongService.class);
            i.putExtra("PROGRESS", previousProgress);
            startService(i);
        } else if (this.getIntent().getAction() == null) {
            if (PlayerConstants.SONG_CHANGE_HANDLER == null) {
                Intent i = new Intent(getApplicationContext(),SongService.class);
                i.putExtra("PROGRESS", previousProgress);
                startService(i);

            } else {
                // Service already running: hand the progress over to it
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("PROGRESS", previousProgress);
                msg.setData(b);
                PlayerConstants.SONG_CHANGE_HANDLER.sendMessage(msg);
            }

        } else if (!this.getIntent().getAction().equals("net.dravafen.papertrell.components.mediagallery.detail")
                && PlayerConstants.SONG_CHANGE_HANDLER != null) {
            // obtainMessage() with no arguments gives an empty message with no PROGRESS data,
            // unlike the branch above.
            PlayerConstants.SONG_CHANGE_HANDLER.sendMessage(PlayerConstants.SONG_CHANGE_HANDLER.obtainMessage());
        }

        seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));

        // Setting Thumb of seekBar
        @SuppressWarnings("deprecation")
        ShapeDrawable thumb = new ShapeDrawable(new RectShape());
        // The thumb is a solid white rectangle 10 px wide and 50 px tall, so it draws as a
        // vertical bar.
        thumb.getPaint().setColor(Color.WHITE);
        thumb.setIntrinsicHeight(50);
        thumb.setIntrinsicWidth(10);
        seekBar.setThumb(thumb);

        // The no-argument Handler binds to the looper of the calling thread, which is the UI
        // thread in onCreate, so the view updates below run there. It is replaced on each init and
        // refers to this instance's views.
        PlayerConstants.PROGRESSBAR_HANDLER = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // msg.obj must be an Integer[] of at least three values: [0] and [1] are formatted
                // by getDuration into the start and end labels, and [2] is the raw seek bar
                // progress.
                Integer[] i = (Integer[]) msg.obj;
                startTime.setText(UtilFunctions.getDuration(i[0]));
                endTime.setText(UtilFunctions.getDuration(i[1]));
                seekBar.setProgress(i[2]);
            }
        };
    }

    // Set Listeners
    private void setListeners() {
        // Every button only forwards to Controls with the application context; the state changes
        // and UI refreshes are driven from there.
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

            }
        });

        btnBackward.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Controls.backwardControl(getApplicationContext());

            }
        });

        btnPlaylist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The service state is checked at click time and passed on as the SongState extra.
                boolean isServiceRunning = UtilFunctions.isServiceRunning(SongService.class.getName(), getApplicationContext());
                callPlayListActivity(isServiceRunning);

            }
        });
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Bitmaps are recycled after super.onBackPressed has finished the activity, and the
        // slide-out animation replaces the default exit transition.
        BitmapUtils.recycleBitmapOnDestroy(context);
        overridePendingTransition(R.anim.no_change, R.anim.slide_out_to_bottom);
    }

    /**
     * Track details are refreshed first, then the play/pause buttons.
     */
    public static void changeUI() {
        updateUI();
        changeButton();
    }

    // Function to get Views
    private void getViews() {
        seekintent = new Intent(BROADCAST_SEEKBAR);
        btnPlaylist = (ImageButton) findViewById(R.id.btnPlaylist);
        btnPause = (ImageButton) findViewById(R.id.btnPause);
        btnNext = (ImageButton) findViewById(R.id.btnNext);
        btnPrevious = (ImageButton) findViewById(R.id.btnPrevious);
        // These are evaluated only while binding views. For example, with 5 songs and SONG_NUMBER
        // 4, Next is disabled; with a single song, both Next and Previous are disabled.
        if (PlayerConstants.SONG_NUMBER == (PlayerConstants.SONGS_LIST.size() - 1)) {
            btnNext.setEnabled(false);
        } else {
            btnNext.setEnabled(true);
        }

        if (PlayerConstants.SONG_NUMBER == 0) {
            btnPrevious.setEnabled(false);
        } else {
            btnPrevious.setEnabled(true);
        }
        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnBackward = (ImageButton) findViewById(R.id.btnBackward);
        btnForward = (ImageButton) findViewById(R.id.btnForward);
        textNowPlaying = (PTextView) findViewById(R.id.txttrackName);
        linearLayoutPlayer = (RelativeLayout) findViewById(R.id.linearLayoutPlayer);
        ivBackgroundBG = (ImageView) findViewById(R.id.ivBG);
        textAlbumArtist = (PTextView) findViewById(R.id.txtartistName);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        ivAlbunArt = (ImageView) findViewById(R.id.ivAudioArt);
        startTime = (TextView) findViewById(R.id.tvStartTime);
        endTime = (TextView) findViewById(R.id.tvEndTime);
        flHeaderContent = (FrameLayout) findViewById(R.id.flHeaderContent);
        rlcontentview = (RelativeLayout) findViewById(R.id.rlcontentview);
        relFooterContent = (RelativeLayout) findViewById(R.id.relFooterContent);
        llRippon = (LinearLayout) findViewById(R.id.llRippon);
        linearLayoutAudioBG = (LinearLayout) findViewById(R.id.linearLayoutAudioBG);
        ll_albumArt = (LinearLayout) findViewById(R.id.ll_albumArt);
        
        // The seek bar is wired here, not in setListeners, because the seek intent is created at
        // the top of this method.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Only drags by the user broadcast a seek; setProgress calls from
                // PROGRESSBAR_HANDLER report fromUser false, so they are not echoed back to the
                // service.
                if (fromUser) {
                    int seekPos = seekBar.getProgress();
                    // The same intent instance is reused, and its seekpos extra is overwritten on
                    // each drag.
                    seekintent.putExtra("seekpos", seekPos);
                    sendBroadcast(seekintent);

                }
            }
        });

    }

    // When Activity gets start this method is called
    @Override
    protected void onStart() {
        super.onStart();
        UtilFunctions.isServiceRunning(SongService.class.getName(),this.getApplicationContext());
    }

    // When Activity gets resumed this method is called
    @Override
    protected void onResume() {
        super.onResume();
        boolean isServiceRunning = UtilFunctions.isServiceRunning(SongService.class.getName(),this.getApplicationContext());
        // Track details are refreshed only when the service runs, but the play/pause state is
        // applied either way from SONG_PAUSED.
        if (isServiceRunning) {
            updateUI();
        }
        changeButton();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    // Sizes the album art to the display
    @SuppressLint("NewApi")
    private void setUI() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // The album art is capped at half the screen height and the screen width less 100 px.
        ivAlbunArt.setMaxHeight(height / 2);
        ivAlbunArt.setMaxWidth(width - 100);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams((width - 100),height / 2);
        layoutParams2.gravity = Gravity.CENTER_VERTICAL;
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 30, 10, 10);
        ivAlbunArt.setLayoutParams(params);
        // The final params are (width − 100) by height/2, centred vertically.
        ivAlbunArt.setLayoutParams(layoutParams2);

    }

    public static void changeButton() {
        // Exactly one of Play and Pause is visible at a time: a paused song shows Play.
        if (PlayerConstants.SONG_PAUSED) {
            btnPause.setVisibility(View.GONE);
            btnPlay.setVisibility(View.VISIBLE);
        } else {
            btnPause.setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.GONE);
        }

    }

    private void callPlayListActivity(boolean SongState) {
        // Bitmaps are recycled before the playlist screen opens.
        BitmapUtils.recycleBitmapOnDestroy(context);
        Intent list_intent = new Intent(getApplicationContext(), MG03.class);
        list_intent.putExtra("SongState", SongState);
        // CLEAR_TOP reuses an existing instance of the target activity and finishes any activities
        // above it in the task.
        list_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        list_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(list_intent);
        overridePendingTransition(R.anim.no_change, R.anim.slide_out_to_bottom);
    }

    @SuppressLint("NewApi")
    private static void updateUI() {
        try {
            // Everything is read from SONGS_LIST at SONG_NUMBER. Any exception, such as an index
            // out of range, is printed and stops the refresh partway.
            String songName = PlayerConstants.SONGS_LIST.get(PlayerConstants.SONG_NUMBER).caption;
            Bitmap bitmap = null;
            // decodeFile returns null for a missing or undecodable file, which clears the
            // ImageView.
            bitmap = BitmapFactory.decodeFile((PlayerConstants.SDCARDPath + PlayerConstants.SONGS_LIST.get(PlayerConstants.SONG_NUMBER).thumbnail));
            ivAlbunArt.setImageBitmap(bitmap);
            bitmap = BitmapFactory.decodeFile((PlayerConstants.SDCARDPath + PlayerConstants.SONGS_LIST.get(PlayerConstants.SONG_NUMBER).blurred_thumbnail));
            
            ivBackgroundBG.setImageBitmap(bitmap);

            String artistName = PlayerConstants.SONGS_LIST.get(PlayerConstants.SONG_NUMBER).artistname;
            textNowPlaying.setText(songName);

            // The artist line is hidden unless the name is non-null and non-empty, so a song with
            // no artist takes no space.
            if (artistName != null && !artistName.equalsIgnoreCase("")&& artistName.length() > 0) {
                textAlbumArtist.setVisibility(View.VISIBLE);
                textAlbumArtist.setText(artistName);
            } else {
                textAlbumArtist.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @SuppressLint("NewApi")
    public static Bitmap BlurImage(Bitmap input) {
        RenderScript rsScript = null;
        try {
            rsScript = RenderScript.create(context);
            Allocation alloc = Allocation.createFromBitmap(rsScript, input);

            ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rsScript,Element.U8_4(rsScript));
            blur.setRadius(21);
            blur.setInput(alloc);

            Bitmap result = Bitmap.createBitmap(input.getWidth(),
                    input.getHeight(), Bitmap.Config.ARGB_8888);
            Allocation outAlloc = Allocation.createFromBitmap(rsScript, result);

            blur.forEach(outAlloc);
            outAlloc.copyTo(result);

            return result;
        } catch (Exception e) {
            return input;
        } finally {
            if (rsScript != null) {
                rsScript.destroy();
            }
        }
    }

    private void setPlayerUI() {

        // setting height for views
        int headerHeight = PapyrusConst.layoutHeights.getTopBarHeight();
        // Heights are percentages of screen height; for 1920 px the footer is 460, the content
        // 1305, the ribbon 192 and the album art 768 (integer division truncates).
        int FooterControlheight = calcuateHeight(24);
        int contentHeight = calcuateHeight(68);
        int ripponHeight = calcuateHeight(10);
        int albumArtHeight = calcuateHeight(40);
        FrameLayout.LayoutParams flHeaderview = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, headerHeight, Gravity.TOP);
        RelativeLayout.LayoutParams rlFooterview = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, FooterControlheight);
        // Copies the existing params of the inflated album-art view, so this method must run after
        // getViews.
        LinearLayout.LayoutParams albumArtparams = new LinearLayout.LayoutParams(ivAlbunArt.getLayoutParams());
        albumArtparams.setMargins(10, 50, 10, 30);
        albumArtparams.height = albumArtHeight;
        // The album art is the full display width less 60 px, with margins 10, 50, 10 and 30 px.
        albumArtparams.width = getApplicationContext().getResources().getDisplayMetrics().widthPixels - 60;
        albumArtparams.gravity = Gravity.CENTER_VERTICAL;

        // Setting height on the existing params objects takes effect because this runs in
        // onCreate, before the first layout pass.
        flHeaderContent.getLayoutParams().height = headerHeight;
        rlcontentview.getLayoutParams().height = contentHeight;
        llRippon.getLayoutParams().height = ripponHeight;
        ivAlbunArt.setLayoutParams(albumArtparams);
        relFooterContent.setGravity(Gravity.BOTTOM);
        rlFooterview.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relFooterContent.setLayoutParams(rlFooterview);

    }

    // method to calculate ActualHeight
    private Integer calcuateHeight(int percent) {
        // Also stores the screen size in fields as a side effect of each call.
        screenHeight = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        // Multiplying before dividing keeps precision; for example 1920 × 24 / 100 = 460.
        return ((screenHeight) * percent / 100);
    }

}
