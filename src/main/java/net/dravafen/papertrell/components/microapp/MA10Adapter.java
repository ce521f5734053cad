/*
 * Binds a list of timer and alarm entries to the rows of a ListView and keeps the visible rows in
 * step with timer events. getView builds each row from the entry's type ("timer" or "alarm") and
 * its status (0 idle, 1 running, 2 completed). From those it picks which of Start, Pause, Resume,
 * Reset, the ON/OFF toggle and the elapsed label are shown, and it sends each tap to
 * MA10.buttonClicked with one of the BTN_ or TOGGLE_ codes. The update methods take an entry id,
 * find it with getPositionById, change its status, paused flag, remaining time or alarm in the
 * shared list, and edit the row's child views in place when the row is on screen.
 */
package net.dravafen.papertrell.components.microapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.TextUtils;

/**
 * Adapter whose rows come from arrTimerReminderDBData. The update methods read those same row
 * views back through lv.getChildAt, so they depend on the view ids that getView fills in.
 */
public class MA10Adapter extends ArrayAdapter<TimerRemiderData> {

    private Context mContext;
    private int resourceid;

    private MA10 ma10;
    private LayoutInflater inflater;
    /**
     * Public list read by getView and by every lookup and update method. An entry's index here is
     * the position stored as the tag on each control of its row.
     */
    public ArrayList<TimerRemiderData> arrTimerReminderDBData;
    /**
     * Holder for the current row's background layout params. getView overwrites it for each row
     * before applying it to the alternate-colors overlay.
     */
    private RelativeLayout.LayoutParams menuItemParam;
    /**
     * Starts as white, so the constructor's colour check runs for every new adapter.
     */
    private int menuItembgColor = Color.WHITE;
    private int captionFontSize;
    private int subCaptionFontSize;
    /**
     * List whose visible children the update methods edit directly. A list position is turned into
     * a child index by subtracting the first visible position.
     */
    private ListView lv;

    /**
     * Codes passed to MA10.buttonClicked together with the tapped view. The view carries its row
     * position as its tag, which getView sets.
     */
    public static final int BTN_START = 1;
    public static final int BTN_RESUME = 2;
    public static final int BTN_PAUSE = 3;
    public static final int BTN_RESET = 4;
    public static final int BTN_DELETE = 5;
    public static final int TOGGLE_ON = 6;
    public static final int TOGGLE_OFF = 7;
    public static final int BTN_LIST_VIEW = 8;

    public MA10Adapter(Context _context, int _layoutResourceId, ArrayList<TimerRemiderData> _arrTimerReminderDb,
                       int buttonTextColor,
                       String buttonBackgroundColor,
                       MA10 ma10,
                       ListView lv) {

        super(_context, _layoutResourceId, _arrTimerReminderDb);
        arrTimerReminderDBData = _arrTimerReminderDb;
        mContext = _context;
        resourceid = _layoutResourceId;
        this.ma10 = ma10;
        this.lv = lv;
        // The caption size is used for titles, and the alarm date label uses it minus 2 (18). The
        // sub-caption size is applied near the end of getView and overrides the 30 set earlier
        // there.
        captionFontSize = 20;
        subCaptionFontSize = 50;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (menuItembgColor == Color.WHITE) {
            // buttonBackgroundColor must not be null, since startsWith is called on it. Only a
            // value starting with "#" gives an opaque-ish row colour; any other string makes row
            // backgrounds transparent.
            if (buttonBackgroundColor.startsWith("#")) {
                // The colour string is given opacity 200 by ColorUtils and then parsed, with
                // "#cccccc" as the fallback handed to parseStringToColor.
                menuItembgColor = TextUtils.parseStringToColor(ColorUtils.getColorWithOpacity(200, buttonBackgroundColor), "#cccccc");
            } else {
                menuItembgColor = Color.TRANSPARENT;
            }
        }
    }

    /**
     * Replaces the list that getView and the lookup methods read, then asks the attached views to
     * redraw so rows are rebuilt from the new entries.
     */
    public void notifyDatasetChanged(ArrayList<TimerRemiderData> _arrTimerReminderDb) {
        arrTimerReminderDBData = _arrTimerReminderDb;
        notifyDataSetChanged();
    }


    /**
     * Formats a count of seconds as zero-padded HH:MM:SS. Callers holding milliseconds multiply by
     * 0.001 first. Example: 3725 gives second 3725 % 60 = 5, minute 62 % 60 = 2 and hour 1, so the
     * result is "01:02:05". Hours do not wrap at 24, so 90000 gives "25:00:00", and 100 hours or
     * more print three digits.
     */
    public static String getCountdownStringValues(long timeInMilli) {

        long seconds = timeInMilli;

        long second = (seconds) % 60;
        long minute = (seconds / 60) % 60;
        long hour = seconds / (60 * 60);

        String hr = "" + hour;
        String min = "" + minute;
        String sec = "" + second;
        hr = hour < 10 ? "0" + hr : hr;
        min = minute < 10 ? "0" + min : min;
        sec = second < 10 ? "0" + sec : sec;
        String timeString = "" + hr + ":" + min + ":" + sec;

        return timeString;
    }

    /**
     * Linear scan that returns the index of the first entry whose id equals the given id, or -1
     * when none matches. With duplicate ids the first one wins. An entry with a null id throws,
     * because equals is called on it.
     */
    public int getPositionById(String id) {
        int pos = -1;
        for (int j = 0; j < arrTimerReminderDBData.size(); j++) {
            TimerRemiderData currData = arrTimerReminderDBData.get(j);
            if (currData.getId().equals(id)) {
                pos = j;
                break;
            }
        }
        return pos;
    }


    /**
     * Dims or restores a view with a zero-length AlphaAnimation. Selected keeps full alpha, and
     * unselected goes to 0.5. oneOrZero is passed to setFillAfter: true keeps the final alpha
     * after the instant animation ends, and false lets the view snap back to full opacity at once.
     */
    public void setButtonResetApha(View view, boolean isSelected, boolean oneOrZero) {
        AlphaAnimation alpha = new AlphaAnimation(1F, 1F);
        if (isSelected) {
            alpha = new AlphaAnimation(1F, 1F);
        } else {
            alpha = new AlphaAnimation(1F, 0.5F);
        }
        alpha.setDuration(0); // Make animation instant
        alpha.setFillAfter(oneOrZero); // Tell it to persist after the animation ends
        view.startAnimation(alpha);

    }

    /**
     * Handles a timer starting or restarting from pause. It marks the entry running (status 1),
     * schedules its alarm, shows endTime as seconds in white, swaps Start/Resume for Pause, and
     * dims and disables Reset. It returns before touching the entry when the row is off screen, so
     * status and alarm change here only for a visible row.
     */
    public void updateOnTimerStart(String id, long endTime) {
        final int pos = getPositionById(id);
        if (pos != -1) {
            // Only visible rows have child views, so the list position is shifted by the first
            // visible position. For example, position 7 with first visible 5 is child 2. Rows off
            // screen give an index outside the children, for which getChildAt returns null.
            View v = lv.getChildAt(pos -
                    lv.getFirstVisiblePosition());

            if (v == null) {
                return;
            }
            TimerRemiderData currPos = arrTimerReminderDBData.get(pos);
            if (currPos != null) {
                currPos.setStatus(1);
                // A paused entry resumes from its stored remaining time in milliseconds rather
                // than the full interval.
                if (currPos.isPaused()) {
                    currPos.setTimerAlarm(false, id, currPos.getTimeRemaining(), mContext, currPos.getTimerReminderTitle(), currPos.getTimerReminderInterval(), currPos.getType());
                } else {
                    // A fresh start clears any leftover remaining time and schedules the alarm
                    // from the full interval, converted to milliseconds by
                    // MA10.convertTimeformatToMillis.
                    currPos.setTimeRemaining(0);
                    long endTimeMilli = ma10.convertTimeformatToMillis(currPos.getTimerReminderInterval());
                    currPos.setTimerAlarm(false, id, endTimeMilli, mContext, currPos.getTimerReminderTitle(), currPos.getTimerReminderInterval(), currPos.getType());
                }
            }
            Log.v("textcolour","textcolour_white_onTimer_start");
            ((TextView) v.findViewById(R.id.tvSubCaption)).setTextColor(Color.parseColor("#ffffff"));
            ((TextView) v.findViewById(R.id.tvSubCaption)).setText(getCountdownStringValues(endTime));
            Log.v("HEllo","HEllo 1");
            // Only timers can be paused, so alarm rows never get the Pause button here.
            if (arrTimerReminderDBData.get(pos).getType().equalsIgnoreCase("timer")) {
                v.findViewById(R.id.btnPause).setVisibility(View.VISIBLE);
            }
            v.findViewById(R.id.btnStart).setVisibility(View.GONE);
            v.findViewById(R.id.btnResume).setVisibility(View.GONE);
            // While a timer runs, Reset stays disabled and is held at half alpha by the persisted
            // animation.
            v.findViewById(R.id.btnReset).setClickable(false);
            setButtonResetApha(v.findViewById(R.id.btnReset), false, true);
        }

    }

    /**
     * Does nothing when the id is not in the list.
     */
    public void updateOnAlarmComplete(String id) {
        Log.v("updateAlarmOnComplete", "updateAlarmOnComplete " + id);


        int pos = getPositionById(id);
        if (pos != -1) {
            View v = lv.getChildAt(pos -
                    lv.getFirstVisiblePosition());
            // Marks the item completed even when its row is off screen. On screen, the control that
            // was shown is swapped for the elapsed label.
            arrTimerReminderDBData.get(pos).setStatus(2);
            if (v == null)
                return;
            ((TextView) v.findViewById(R.id.tvElapsed)).setVisibility(View.VISIBLE);
            ((Button) v.findViewById(R.id.btnStop)).setVisibility(View.GONE);
            v.findViewById(R.id.btnStart).setVisibility(View.GONE);
            v.findViewById(R.id.btnResume).setVisibility(View.GONE);
            // Reset is hidden for a completed alarm, so its dimming is not persisted (fill false).
            v.findViewById(R.id.btnReset).setVisibility(View.GONE);
            v.findViewById(R.id.btnReset).setClickable(false);
            setButtonResetApha(v.findViewById(R.id.btnReset), false, false);


        }
    }


    /**
     * Handles a timer reaching zero. The entry is set to completed, unpaused and zero remaining
     * before the on-screen check, so this state holds even when the row is not visible.
     */
    public void updateOnTimerFinish(String id) {
        int pos = getPositionById(id);
        if (pos != -1) {
            View v = lv.getChildAt(pos -
                    lv.getFirstVisiblePosition());


            TimerRemiderData currPos = arrTimerReminderDBData.get(pos);
            if (currPos != null) {
                currPos.setPaused(false);
                currPos.setStatus(2);
                currPos.setTimeRemaining(0);
            }
            if (v == null) {
                return;
            }
            // The visible row shows 00:00:00 in red, hides Pause and Start, and enables Reset at
            // full alpha.
            TextView tv = ((TextView) v.findViewById(R.id.tvSubCaption));

            Log.v("textcolour","textcolour_red_onTimer_finish");
            tv.setTextColor(Color.parseColor("#ff0000"));
            tv.setText(getCountdownStringValues(0));
            Log.v("HEllo","HEllo 2");
            v.findViewById(R.id.btnPause).setVisibility(View.GONE);
            v.findViewById(R.id.btnReset).setClickable(true);
            setButtonResetApha(v.findViewById(R.id.btnReset), true, true);
            v.findViewById(R.id.btnStart).setVisibility(View.GONE);
            // Rebuilds the rows through getView, whose status 2 timer branch draws the same
            // finished state, so the view and the data agree after a scroll.
            notifyDataSetChanged();


        }
    }

    /**
     * Puts a timer back to idle (status 0, not paused) and shows its interval string again with
     * Start visible and Reset disabled and dimmed. It returns before changing the entry when the
     * row is off screen.
     */
    public void updateonTimerReset(String id) {
        int pos = getPositionById(id);
        if (pos != -1) {
            View v = lv.getChildAt(pos -
                    lv.getFirstVisiblePosition());


            if (v == null) {
                return;
            }

            TimerRemiderData currPos = arrTimerReminderDBData.get(pos);
            if (currPos != null) {
                currPos.setPaused(false);
                currPos.setStatus(0);
            }
            ((TextView) v.findViewById(R.id.tvSubCaption)).setText(arrTimerReminderDBData.get(pos).getTimerReminderInterval());
            Log.v("textcolour","textcolour_white_onTimerReset");
            ((TextView) v.findViewById(R.id.tvSubCaption)).setTextColor(Color.parseColor("#ffffff"));
            Log.v("HEllo","HEllo 3");
            v.findViewById(R.id.btnPause).setVisibility(View.GONE);
            v.findViewById(R.id.btnStart).setVisibility(View.VISIBLE);
            v.findViewById(R.id.btnResume).setVisibility(View.GONE);
            v.findViewById(R.id.btnStop).setVisibility(View.GONE);
            setButtonResetApha(v.findViewById(R.id.btnReset), false, true);
            v.findViewById(R.id.btnReset).setClickable(false);
            Log.v("timer_inside_getview_reset", "timer_inside_getview :" + arrTimerReminderDBData.get(pos).getTimerReminderInterval() + ":: Id " + arrTimerReminderDBData.get(pos).getId());
        }
    }

    /**
     * endTime is a decimal string of milliseconds; a non-numeric value makes Long.parseLong throw
     * NumberFormatException. The entry is marked running and unpaused and its alarm is rescheduled
     * with that value. It returns before this when the row is off screen.
     */
    public void updateOnTimerResume(String id, String endTime) {
        int pos = getPositionById(id);
        if (pos != -1) {
            View v = lv.getChildAt(pos -
                    lv.getFirstVisiblePosition());

            if (v == null) {
                return;
            }
            TimerRemiderData currPos = arrTimerReminderDBData.get(pos);
            if (currPos != null) {
                currPos.setPaused(false);
                currPos.setStatus(1);
                currPos.setTimerAlarm(false, id, Long.parseLong(endTime), mContext, currPos.getTimerReminderTitle(), currPos.getTimerReminderInterval(), currPos.getType());
            }

            ((TextView) v.findViewById(R.id.tvSubCaption)).setText(getCountdownStringValues((long) (Long.parseLong(endTime) * 0.001)));
            Log.v("textcolour","textcolour_white_onTimerResume");
            ((TextView) v.findViewById(R.id.tvSubCaption)).setTextColor(Color.parseColor("#ffffff"));
            Log.v("timer_inside_getview", "timer_inside_getview :" + endTime + "");
            v.findViewById(R.id.btnReset).setClickable(false);
            setButtonResetApha(v.findViewById(R.id.btnReset), false, true);


        }
    }


    /**
     * Records a pause: status 0 with the paused flag, the remaining time stored and the alarm
     * stopped. getView's status 0 timer branch reads a nonzero remaining time as paused and shows
     * Resume. A timeRemaining of 0 is instead drawn as a never-started timer with Start.
     */
    public void updateOnTimerPause(String id, long timeRemaining) {
        final int pos = getPositionById(id);

        if (pos != -1) {
            View v = lv.getChildAt(pos -
                    lv.getFirstVisiblePosition());

            // The entry is updated before the on-screen check, so a pause is recorded even for a
            // row that is scrolled away.
            TimerRemiderData currPos = arrTimerReminderDBData.get(pos);
            if (currPos != null) {
                currPos.setPaused(true);
                currPos.setStatus(0);
                currPos.setTimeRemaining(timeRemaining);
                currPos.stopTimerAlarm(id, mContext);
            }

            // On screen, only Reset and the sub-caption colour are touched here. The Pause/Resume
            // swap is done by the Pause button's own click listener in getView.
            if (v != null) {
                setButtonResetApha(v.findViewById(R.id.btnReset), true, true);
                v.findViewById(R.id.btnReset).setClickable(true);
                v.findViewById(R.id.btnReset).setVisibility(View.VISIBLE);
                ((TextView) v.findViewById(R.id.tvSubCaption)).setTextColor(Color.parseColor("#ffffff"));
            }

        }
    }

    private void getAlarmView(View mainView, boolean isToggle) {
    }

    //Remove the last three chars from time 10:07 AM -> 10:07
    public String removeLastChar(String arrayStr) {
        // An empty string is returned unchanged. A null argument throws, since equalsIgnoreCase is
        // called on it.
        if (!arrayStr.equalsIgnoreCase("") && !arrayStr.equalsIgnoreCase(null)) {
            // Strings shorter than three characters are returned as they are; for example, "AM"
            // stays "AM".
            if (arrayStr.length() >= 3) {
                arrayStr = arrayStr.substring(0, arrayStr.length() - 3);
            }
        }

        return arrayStr;
    }

    /**
     * Marks the entry running even when its row is off screen. On screen, it shows totalTime,
     * parsed as whole seconds, so "125" is shown as "00:02:05". A non-numeric totalTime throws
     * NumberFormatException.
     */
    public void updateTimerCount(String id, String totalTime) {
        int pos = getPositionById(id);
        if (pos != -1) {
            View v = lv.getChildAt(pos -
                    lv.getFirstVisiblePosition());

            TimerRemiderData currPos = arrTimerReminderDBData.get(pos);
            if (currPos != null) {
                currPos.setStatus(1);
            }
            if (v != null) {
                ((TextView) v.findViewById(R.id.tvSubCaption)).setText(getCountdownStringValues(Integer.parseInt(totalTime)));
            }
        }

    }

    /**
     * Fills an alarm row's time and date labels. The end time is epoch milliseconds, the same
     * value getView compares with System.currentTimeMillis.
     */
    @SuppressLint("SimpleDateFormat")
    private void getAlarmText(int pos, PTextView tvAlarmTime, PTextView tvAlarmDate) {
        long seconds = Long.parseLong(arrTimerReminderDBData.get(pos).getEndTime());
        // Ma10IntentService turns the milliseconds into a date string. Below, that string is
        // parsed with the pattern dd/MM/yyyy and shown again in the pattern "EEE, MMM dd yyyy".
        String alarmStartDate = Ma10IntentService.getDateFromMillis(seconds);
        String alarmtimeTobeSet = arrTimerReminderDBData.get(pos).getTimerReminderInterval();
        // The time label shows the stored interval with its last three characters removed by
        // removeLastChar.
        alarmtimeTobeSet = removeLastChar(alarmtimeTobeSet);
        tvAlarmTime.setText("" + alarmtimeTobeSet);


        // If parsing fails, the exception is only printed and the date label keeps its previous
        // text, which on a recycled view belongs to another entry.
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(alarmStartDate));

            SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd yyyy");
            System.out.println(sdf.format(c.getTime()));

            tvAlarmDate.setText("" + sdf.format(c.getTime()));
            tvAlarmDate.setTextSize(captionFontSize - 2);

        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Returns the row view for one entry. convertView is reused when given and is otherwise
     * inflated from resourceid with no parent. A recycled row keeps whatever the previous entry
     * left, so each type and status branch below sets the visibility of the controls it uses.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Log.v("HEllo","HEllo");
        if (convertView == null) {
            convertView = (RelativeLayout) inflater.inflate(resourceid, null);

        }

        PTextView btnStartNow = (PTextView) convertView.findViewById(R.id.btnStart);

        PTextView btnResume = (PTextView) convertView.findViewById(R.id.btnResume);
        Log.v("HEllo","HEllo 5");
        PTextView btnPause = (PTextView) convertView.findViewById(R.id.btnPause);
        ImageButton btnReset = (ImageButton) convertView.findViewById(R.id.btnReset);
        ImageButton btnDeleteItem = (ImageButton) convertView.findViewById(R.id.btnDelete);
        Button toggleBtnStop = (Button) convertView.findViewById(R.id.btnStop);
        PTextView tvElapsed = (PTextView) convertView.findViewById(R.id.tvElapsed);
        RelativeLayout rlItemContainer = (RelativeLayout) convertView.findViewById(R.id.rlItemContainer);


        tvElapsed.setTypeFace(6);
        // Throws IndexOutOfBoundsException if position is outside arrTimerReminderDBData.
        final TimerRemiderData item = arrTimerReminderDBData.get(position);

        // The position is recomputed from the entry's id. It equals position unless ids repeat, in
        // which case every tag points at the first matching entry.
        final int pos = getPositionById(item.getId());

        // Each control carries the row position as its tag, and the tapped view is what the
        // listeners pass to MA10.buttonClicked.
        btnStartNow.setTag(pos);
        btnPause.setTag(pos);
        btnResume.setTag(pos);
        rlItemContainer.setTag(pos);
        btnDeleteItem.setTag(pos);
        btnReset.setTag(pos);
        toggleBtnStop.setTag(pos);
        Log.v("TIMER", "Position --> " + pos);


        ImageView ivBg = (ImageView) convertView.findViewById(R.id.ivBackground);
        // The background image's layout params object is also applied to the alternate-colors
        // overlay, so both cover the same area.
        menuItemParam = (RelativeLayout.LayoutParams) ivBg.getLayoutParams();


        ivBg.setLayoutParams(menuItemParam);
        ivBg.setBackgroundColor(menuItembgColor);
        convertView.findViewById(R.id.falternateColors).setLayoutParams(menuItemParam);

        PTextView tvCaption = (PTextView) convertView.findViewById(R.id.tvCaption);
        TextView tvSubCaption = (TextView) convertView.findViewById(R.id.tvSubCaption);
        Log.v("textcolour","textcolour_white_getview_beforecase");
        // White is the default before the branches. Completed timers switch it to red below.
        tvSubCaption.setTextColor(Color.parseColor("#ffffff"));


        LinearLayout capSeperator1 = (LinearLayout) convertView.findViewById(R.id.tvCaptionSeparator1);
        LinearLayout capSeperator2 = (LinearLayout) convertView.findViewById(R.id.tvCaptionSeparator2);
        LinearLayout capSeperatorAlarm = (LinearLayout) convertView.findViewById(R.id.tvCaptionSeparatorAlarm);

        RelativeLayout rlAlarmLayout = (RelativeLayout) convertView.findViewById(R.id.rlAlarmLayout);
        PTextView tvDateAlarm = (PTextView) convertView.findViewById(R.id.tvDateAlarm);
        tvDateAlarm.setTypeFace(5);


        PTextView tvSubCaptionAlarm = (PTextView) convertView.findViewById(R.id.tvSubCaptionAlarm);
        tvSubCaptionAlarm.setTypeFace(11);


        getAlarmView(convertView, true);


        tvSubCaption.setTypeface(Typeface.MONOSPACE);

        // This size of 30 is overwritten by subCaptionFontSize (50) at the end of the bound-row
        // path.
        tvSubCaption.setTextSize(30);


        convertView.findViewById(R.id.llview).setBackgroundColor(Color.parseColor("#99000000"));

        // When the id is not found (pos -1), the row is returned inflated but not bound to any
        // entry.
        if (pos < arrTimerReminderDBData.size() && pos != -1) {

            Animation animation;
            // lastPosition is always 0 here, so every row with pos above 0 slides up from the
            // bottom and only row 0 uses down_from_top. The animation restarts on every getView
            // call.
            int lastPosition = 0;
            if (pos > lastPosition) {
                animation = AnimationUtils.loadAnimation(mContext, R.anim.up_from_bottom);
            } else {
                animation = AnimationUtils.loadAnimation(mContext, R.anim.down_from_top);
            }
            convertView.startAnimation(animation);


            btnStartNow.setTypeFace(10);
            btnPause.setTypeFace(10);
            btnResume.setTypeFace(10);

            Log.v("timer_inside_getview", "timer_inside_getview+position :" + pos + "timer_inside_getview_status :" + arrTimerReminderDBData.get(pos).getStatus());

//            STATUS 0=IDEAL, 1 = RUNNING, 2=COMPLETED


            switch (arrTimerReminderDBData.get(pos).getStatus()) {
                // Idle timer or alarm. For a timer, a nonzero remaining time means paused and zero
                // means never started.
                case 0:
                    if (arrTimerReminderDBData.get(pos).getType().equalsIgnoreCase("timer")) {
                        String intervalRemaining = getCountdownStringValues(arrTimerReminderDBData.get(pos).getTimeRemaining());

                        btnReset.setVisibility(View.VISIBLE);
                        btnReset.setClickable(true);
                        // Paused timer: Resume replaces Start and the stored milliseconds are
                        // shown as seconds. For example, 61000 becomes 61, shown as "00:01:01".
                        if (arrTimerReminderDBData.get(pos).getTimeRemaining() != 0) {
                            btnStartNow.setVisibility(View.GONE);
                            btnResume.setVisibility(View.VISIBLE);
                            btnReset.setClickable(true);
                            setButtonResetApha(btnReset, true, true);
                            long seconds = (long) ((arrTimerReminderDBData.get(pos).getTimeRemaining()) * 0.001);
                            String startValue = getCountdownStringValues(seconds);
                            tvSubCaption.setText(startValue);
                            Log.v("textcolour","textcolour_white_getView_status_stop");
                            tvSubCaption.setTextColor(Color.parseColor("#ffffff"));
                            Log.v("timer_inside_getview", "timer_inside_getview_status_Stop_Timer :" + intervalRemaining + "");
                        } else {
                            // Never-started timer: the interval is URL-decoded as UTF-8 before it
                            // is shown, so "00%3A05%3A00" reads "00:05:00". A decoding failure is
                            // printed and the label keeps its earlier text.
                            try {
                                tvSubCaption.setText(URLDecoder.decode(arrTimerReminderDBData.get(pos).getTimerReminderInterval(), "utf-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            btnStartNow.setVisibility(View.VISIBLE);
                            btnResume.setVisibility(View.GONE);
                            btnReset.setClickable(false);
                            setButtonResetApha(btnReset, false, true);
                        }
                        // This runs after both branches, so Reset always ends up visible for an
                        // idle timer, and clickable only when the timer was paused.
                        btnReset.setVisibility(View.VISIBLE);
                        btnReset.setClickable(arrTimerReminderDBData.get(pos).getTimeRemaining() != 0);
                        tvSubCaption.setVisibility(View.VISIBLE);

                        capSeperator1.setVisibility(View.VISIBLE);
                        capSeperator2.setVisibility(View.VISIBLE);

                        toggleBtnStop.setVisibility(View.GONE);
                        btnPause.setVisibility(View.GONE);
                        rlAlarmLayout.setVisibility(View.GONE);
                        tvDateAlarm.setVisibility(View.GONE);
                        tvElapsed.setVisibility(View.GONE);
                        tvSubCaptionAlarm.setVisibility(View.GONE);
                        capSeperatorAlarm.setVisibility(View.GONE);
                    } else if (arrTimerReminderDBData.get(pos).getType().equalsIgnoreCase("alarm")) {
                        getAlarmText(pos, tvSubCaptionAlarm, tvDateAlarm);
                        long seconds = Long.parseLong(arrTimerReminderDBData.get(pos).getEndTime());


                        Log.v("timer_inside_getview", "timer_inside_getview_status_Stop_Alarm ::: Id " + arrTimerReminderDBData.get(pos).getId());

                        setButtonResetApha(btnReset, false, false);
                        btnReset.setVisibility(View.GONE);
                        btnReset.setClickable(false);
                        btnStartNow.setVisibility(View.GONE);
                        btnPause.setVisibility(View.GONE);
                        btnResume.setVisibility(View.GONE);

                        capSeperator1.setVisibility(View.GONE);
                        capSeperator2.setVisibility(View.GONE);
                        capSeperatorAlarm.setVisibility(View.VISIBLE);
                        toggleBtnStop.setVisibility(View.VISIBLE);
                        tvSubCaption.setVisibility(View.GONE);
                        rlAlarmLayout.setVisibility(View.VISIBLE);
                        tvDateAlarm.setVisibility(View.VISIBLE);
                        tvSubCaptionAlarm.setVisibility(View.VISIBLE);
                        toggleBtnStop.setText("OFF");
                        toggleBtnStop.setSelected(false);
                        // An end time already in the past replaces the toggle with the elapsed
                        // label, so an expired alarm cannot be switched on from this row.
                        if (seconds < System.currentTimeMillis()) {
                            tvElapsed.setVisibility(View.VISIBLE);
                            toggleBtnStop.setVisibility(View.GONE);

                        } else {
                            toggleBtnStop.setVisibility(View.VISIBLE);
                            tvElapsed.setVisibility(View.GONE);
                        }

                    }


                    break;
                // Running entry. A timer's remaining count comes from Ma10IntentService.getCountOf
                // in milliseconds and is shown as seconds.
                case 1:
                    if (arrTimerReminderDBData.get(pos).getType().equalsIgnoreCase("timer")) {
                        Log.v("timer_inside_getview", "timer_inside_getview_status_Running_Timer");

                        long seconds = (long) ((Ma10IntentService.getCountOf(arrTimerReminderDBData.get(pos).getId())) * 0.001);
                        String startValue = getCountdownStringValues(seconds);
                        tvSubCaption.setText(startValue);
                        btnStartNow.setVisibility(View.GONE);

                        btnPause.setVisibility(View.VISIBLE);
                        btnResume.setVisibility(View.GONE);

                        toggleBtnStop.setVisibility(View.GONE);


                        btnReset.setVisibility(View.VISIBLE);
                        btnReset.setClickable(true);

                        capSeperator1.setVisibility(View.VISIBLE);
                        capSeperator2.setVisibility(View.VISIBLE);
                        capSeperatorAlarm.setVisibility(View.GONE);
                        tvSubCaption.setVisibility(View.VISIBLE);
                        rlAlarmLayout.setVisibility(View.GONE);
                        tvElapsed.setVisibility(View.GONE);
                        tvDateAlarm.setVisibility(View.GONE);
                        tvSubCaptionAlarm.setVisibility(View.GONE);
                        Log.v("textcolour","textcolour_white_getview_status_running");
                        tvSubCaption.setTextColor(Color.parseColor("#ffffff"));
                        // Reset was made clickable a few lines above; this later call leaves a
                        // running timer's Reset disabled and dimmed.
                        btnReset.setClickable(false);
                        setButtonResetApha(btnReset, false, true);


                    } else if (arrTimerReminderDBData.get(pos).getType().equalsIgnoreCase("alarm")) {

                        long seconds = Long.parseLong(arrTimerReminderDBData.get(pos).getEndTime());

                        getAlarmText(pos, tvSubCaptionAlarm, tvDateAlarm);

                        Log.v("timer_inside_getview", "timer_inside_getview_status_Running_Alarm:: Id " + arrTimerReminderDBData.get(pos).getId());
                        btnStartNow.setVisibility(View.GONE);


                        tvSubCaptionAlarm.setVisibility(View.VISIBLE);
                        btnPause.setVisibility(View.GONE);
                        btnResume.setVisibility(View.GONE);


                        capSeperator1.setVisibility(View.GONE);
                        capSeperator2.setVisibility(View.GONE);

                        capSeperatorAlarm.setVisibility(View.VISIBLE);

                        tvSubCaption.setVisibility(View.GONE);

                        rlAlarmLayout.setVisibility(View.VISIBLE);
                        tvDateAlarm.setVisibility(View.VISIBLE);


                        setButtonResetApha(btnReset, false, false);

                        btnReset.setVisibility(View.GONE);
                        btnReset.setClickable(false);
                        btnReset.invalidate();
                        toggleBtnStop.setSelected(true);


                        toggleBtnStop.setText("ON");

                        Log.v("TIMER", seconds + " : " + System.currentTimeMillis());
                        if (seconds < System.currentTimeMillis()) {
                            tvElapsed.setVisibility(View.VISIBLE);
                            toggleBtnStop.setVisibility(View.GONE);

                        } else {
                            toggleBtnStop.setVisibility(View.VISIBLE);
                            tvElapsed.setVisibility(View.GONE);
                        }
                    }

                    break;
                // Completed timer: red 00:00:00 with only Reset available, at full alpha and
                // clickable.
                case 2:
                    if (arrTimerReminderDBData.get(pos).getType().equalsIgnoreCase("timer")) {
                        Log.v("timer_inside_getview", "timer_inside_getview_status_Completed_Timer:: Id " + arrTimerReminderDBData.get(pos).getId());
                        tvSubCaption.setText("00:00:00");
                        btnStartNow.setVisibility(View.GONE);
                        btnPause.setVisibility(View.GONE);
                        btnResume.setVisibility(View.GONE);
                        btnReset.setVisibility(View.VISIBLE);
                        btnReset.setClickable(true);

                        capSeperator1.setVisibility(View.VISIBLE);
                        capSeperator2.setVisibility(View.VISIBLE);

                        toggleBtnStop.setVisibility(View.GONE);
                        capSeperatorAlarm.setVisibility(View.GONE);
                        tvSubCaption.setVisibility(View.VISIBLE);

                        rlAlarmLayout.setVisibility(View.GONE);
                        tvDateAlarm.setVisibility(View.GONE);
                        tvSubCaptionAlarm.setVisibility(View.GONE);
                        tvElapsed.setVisibility(View.GONE);

                        tvSubCaption.setTextColor(Color.parseColor("#ff0000"));
                        setButtonResetApha(btnReset, true, true);
                        btnReset.setClickable(true);

                    } else if (arrTimerReminderDBData.get(pos).getType().equalsIgnoreCase("alarm")) {
                        long seconds = Long.parseLong(arrTimerReminderDBData.get(pos).getEndTime());

                        // The visibilities set by this comparison are overridden further down,
                        // where the toggle is hidden and the elapsed label shown, so a completed
                        // alarm always ends with the elapsed label and no toggle.
                        if (seconds < System.currentTimeMillis()) {

                            tvElapsed.setVisibility(View.VISIBLE);
                            toggleBtnStop.setVisibility(View.GONE);

                        } else {
                            toggleBtnStop.setVisibility(View.VISIBLE);
                            tvElapsed.setVisibility(View.GONE);
                        }

                        getAlarmText(pos, tvSubCaptionAlarm, tvDateAlarm);

                        Log.v("timer_inside_getview", "timer_inside_getview_status_Completed_Alarm:: Id " + arrTimerReminderDBData.get(pos).getId());
                        btnStartNow.setVisibility(View.GONE);
                        btnPause.setVisibility(View.GONE);
                        btnResume.setVisibility(View.GONE);
                        setButtonResetApha(btnReset, false, false);
                        btnReset.setVisibility(View.GONE);
                        btnReset.setClickable(false);

                        if (capSeperator1.getVisibility() == View.VISIBLE) {
                            capSeperator1.setVisibility(View.GONE);
                        }

                        capSeperator2.setVisibility(View.GONE);
                        tvSubCaption.setTextColor(Color.parseColor("#ffffff"));

                        capSeperatorAlarm.setVisibility(View.VISIBLE);
                        toggleBtnStop.setVisibility(View.GONE);
                        tvSubCaption.setVisibility(View.GONE);
                        rlAlarmLayout.setVisibility(View.VISIBLE);
                        tvDateAlarm.setVisibility(View.VISIBLE);

                        tvSubCaptionAlarm.setVisibility(View.VISIBLE);
                        tvElapsed.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            // The Start, Pause, Resume and Reset listeners are set only for timer rows. Each one
            // switches the row's buttons at once for immediate feedback and then passes the tapped
            // view and its code to MA10.buttonClicked.
            if (arrTimerReminderDBData.get(pos).getType().equalsIgnoreCase("timer")) {
                btnPause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v("TIMER", "id --> " + item.getId());
                        Log.v("TIMER", "pause position --> " + getPositionById(item.getId()));
                        btnStartNow.setVisibility(View.GONE);
                        btnResume.setVisibility(View.VISIBLE);
                        btnPause.setVisibility(View.GONE);
                        setButtonResetApha(btnReset, true, true);
                        btnReset.setClickable(true);
                        ma10.buttonClicked(v, BTN_PAUSE);
                    }
                });
                // Read before setOnClickListener changes the button's clickable state, so the
                // value the status branch chose can be restored afterwards.
                boolean isResetClickable = btnReset.isClickable();
                btnReset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reset shows Start and hides Pause and Resume before handing off. The
                        // text and data reset are left to MA10.buttonClicked.
                        btnStartNow.setVisibility(View.VISIBLE);
                        btnResume.setVisibility(View.GONE);
                        btnPause.setVisibility(View.GONE);
                        ma10.buttonClicked(v, BTN_RESET);
                    }
                });
                // setOnClickListener makes the view clickable, so the state chosen above is put back.
                btnReset.setClickable(isResetClickable);

                btnResume.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v("TIMER", "id --> " + item.getId());
                        Log.v("TIMER", "resume position --> " + getPositionById(item.getId()));
                        btnStartNow.setVisibility(View.GONE);
                        btnResume.setVisibility(View.GONE);
                        btnPause.setVisibility(View.VISIBLE);
                        setButtonResetApha(btnReset, false, true);
                        btnReset.setClickable(false);
                        ma10.buttonClicked(v, BTN_RESUME);
                    }
                });
                btnStartNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v("TIMER", "id --> " + item.getId());
                        Log.v("TIMER", "start position --> " + getPositionById(item.getId()));
                        btnStartNow.setVisibility(View.GONE);
                        btnResume.setVisibility(View.GONE);
                        btnPause.setVisibility(View.VISIBLE);
                        setButtonResetApha(btnReset, false, true);
                        btnReset.setClickable(false);
                        ma10.buttonClicked(v, BTN_START);
                    }
                });

            }

            // Delete is wired for every bound row, timer or alarm, and only forwards the tapped
            // view with BTN_DELETE.
            btnDeleteItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ma10.buttonClicked(v, BTN_DELETE);

                }
            });

            // The toggle flips its selected state first, then sends TOGGLE_ON or TOGGLE_OFF to
            // match the new state and sets the label to the same word.
            toggleBtnStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    v.setSelected(!v.isSelected());
                    if (v.isSelected()) {
                        toggleBtnStop.setText("ON");
                        ma10.buttonClicked(v, TOGGLE_ON);

                    } else {
                        toggleBtnStop.setText("OFF");
                        ma10.buttonClicked(v, TOGGLE_OFF);
                    }

                }
            });

            // A tap on the row body, outside the buttons, is forwarded as BTN_LIST_VIEW.
            rlItemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ma10.buttonClicked(v, BTN_LIST_VIEW);
                }
            });

            try {
                // Titles come decoded from MA10.bindList.
                tvCaption.setText(arrTimerReminderDBData.get(pos).getTimerReminderTitle());
                tvCaption.setTextSize(captionFontSize);
                tvCaption.setTypeFace(6);
                tvCaption.setTextColor(Color.parseColor("#A2989A"));
                // The final sub-caption size is 50, which replaces the 30 set before the status
                // branches.
                tvSubCaption.setTextSize(subCaptionFontSize);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!arrTimerReminderDBData.get(pos).getType().equalsIgnoreCase(null) && !arrTimerReminderDBData.get(pos).getType().equals("")) {

                // Timer rows always end with the countdown label visible, whatever a branch above
                // left.
                if (arrTimerReminderDBData.get(pos).getType().equalsIgnoreCase("timer")) {
                    tvSubCaption.setVisibility(View.VISIBLE);
                }

            } else if (arrTimerReminderDBData.get(pos).getType().equalsIgnoreCase("alarm")) {
                tvSubCaption.setVisibility(View.GONE);
            }

            // The alternate-colors overlay is chosen from the adapter position, not pos: even
            // positions hide it and odd ones show it, so position 0 is plain and position 1 is
            // tinted.
            convertView.findViewById(R.id.falternateColors).setVisibility(position % 2 == 0 ? View.GONE : View.VISIBLE);

        }
        // The same view is returned whether or not it was bound above.
        return convertView;
    }

}
