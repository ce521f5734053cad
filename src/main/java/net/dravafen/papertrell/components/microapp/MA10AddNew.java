/*
 * Collects a label plus either a countdown duration (tab 1) or a calendar date and clock time (tab
 * 2). On save it inserts one row through DBProcessor, and for tab 2 it also schedules an
 * AlarmManager broadcast to AlarmReceiver. onCreate reads the tab from the intent, binds views in
 * init, styles them in setUI, seeds yr, mon, day, hr and min from the creation-time Calendar, and
 * sets up the NumberPickers. Picker listeners and dialog callbacks write those shared fields, then
 * call updateButtonStatus, which enables or dims btnAdd. onSaveClicked reads the same fields to
 * build the insert and the alarm time, and alarmDate, alarmTime and itemText are static, so they
 * are shared across instances and read through the static getters.
 */
package net.dravafen.papertrell.components.microapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.Utils;

@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class MA10AddNew extends Activity {
    private PTextView btnAdd, btnCancel, tvDateView, tvTitle;
    private PTextView tvHourview, tvMinView;
    private ImageView ivHeader, ivBG, ivheaderShadow;
    private LinearLayout llTimeLayout;
    private LinearLayout llTimeLayoutbelow11;
    private EditText labelinput;
    private RelativeLayout timerPickerView, rlContainer;
    private LinearLayout datePickerView;
    private Context mContext;
    private NumberPicker hourPicker = null;
    private NumberPicker minPicker = null;
    private NumberPicker secsPicker = null;
    // 1 selects timer mode and 2 selects alarm mode; any other value matches no branch in
    // onCreate, updateButtonStatus or onSaveClicked.
    private int selectedTabId;
    // Captured once when the instance is built and never refreshed, so it is both the source of
    // the default date and time and the moment that the tab-2 check in updateButtonStatus compares
    // against.
    private Calendar now = Calendar.getInstance();
    private String reminderType = "timer";
    // Renders an abbreviated month name, a two-digit day and a four-digit year; only the date part
    // of any Calendar passed in is shown.
    private SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy");
    // hr and min hold the alarm's chosen wall-clock hour and minute, while the mCurrent fields
    // hold the timer's duration parts.
    private int hr = 0, min = 0, mCurrentHour = 0, mCurrentMinute = 0,
            mCurrentSeconds = 0;
    // mon is zero-based, like Calendar.MONTH, because it is passed straight back into
    // Calendar.set.
    private int yr = 0, mon = 0, day = 0;
    private DatePickerDialog datePickerDialog = null;
    private TimePickerDialog timePickerDialog = null;
    // Callback for TimePickerFragment, which passes it to its TimePickerDialog; it stores the
    // chosen alarm hour and minute and then rechecks whether Add may be pressed.
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            hr = hourOfDay;
            min = minute;
            // Seconds are fixed at zero here, so picking 7 and 5 gives "07:05:00".
            alarmTime = getTimeinHHMMSSFormat("" + hr, "" + min, "0");

            // The unpadded text set here is replaced right away by the zero-padded branch below.
            tvHourview.setText("" + hr);
            if(hr<10){
                tvHourview.setText("0" + hr);
            }
            else{
                tvHourview.setText("" + hr);
            }
            if(min<10){
                tvMinView.setText("0" + min);
            }
            else{
                tvMinView.setText("" + min);
            }
            updateButtonStatus();
        }
    };

    // Callback for DatePickerFragment; it stores the picked date, shows it in tvDateView and
    // rechecks the Add button.
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker aView, int aYear, int aMonth,
                              int aDay) {
            yr = aYear;
            mon = aMonth;
            day = aDay;
            // A three-argument set keeps the current time of day, which does not matter because
            // sdf prints only the date.
            Calendar cal = Calendar.getInstance();
            cal.set(aYear, aMonth, aDay);
            alarmDate = "" + sdf.format(cal.getTime());
            tvDateView.setText(alarmDate);
            updateButtonStatus();
        }

    };
    // Created on the first save and then reused for later saves from the same instance.
    @SuppressLint("DefaultLocale")
    private DBProcessor dbProcessor = null;

    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state means the activity is being recreated; none of the picker fields are
        // restored, so it closes at once instead.
        if (savedInstanceState != null) {
            finish();
        } else {
            setContentView(R.layout.add_new_timer_alarm);
            Utils.setHardWareFlags(this.getWindow());
            DisplayUtils.setScreenConfiguration(this);

            mContext = this;

            // With no extra the screen opens in timer mode.
            selectedTabId = getIntent()
                    .getIntExtra(
                            "selectedTabValue",
                            1);

            // init must run before anything else touches the views; it calls updateButtonStatus
            // while yr, mon, day, hr and min are still zero. The tab-2 check then compares against
            // a date at year zero, which lies before now and so leaves Add disabled.
            init();
            setUI();

            // The defaults come from the creation-time Calendar, so the alarm starts at the
            // current date, hour and minute.
            yr = now.get(Calendar.YEAR);
            mon = now.get(Calendar.MONTH);
            day = now.get(Calendar.DAY_OF_MONTH);

            hr = now.get(Calendar.HOUR_OF_DAY);
            min = now.get(Calendar.MINUTE);
            // Only this seed keeps the current seconds; the picker callbacks later write "00"
            // seconds.
            alarmTime = getTimeinHHMMSSFormat("" + hr, "" + min,
                    "" + now.get(Calendar.SECOND));
            alarmDate = "" + sdf.format(now.getTime());

            // Rebuilds the date from yr, mon and day and shows it; the date callbacks replace this
            // text later.
            Calendar cal = Calendar.getInstance();
            cal.set(yr, mon, day);
            alarmDate = "" + sdf.format(cal.getTime());
            tvDateView.setText(alarmDate);

            if (selectedTabId == 1) {
                reminderType = "timer";
                datePickerView.setVisibility(View.GONE);
                tvTitle.setText("NEW TIMER");
                // Below API 11 the TimePicker-based layout stands in for the NumberPicker layout.
                if (Build.VERSION.SDK_INT < 11) {
                    llTimeLayoutbelow11.setVisibility(View.VISIBLE);
                    timerPickerView.setVisibility(View.GONE);
                } else {
                    llTimeLayoutbelow11.setVisibility(View.GONE);
                    timerPickerView.setVisibility(View.VISIBLE);
                }
            } else if (selectedTabId == 2) {
                reminderType = "alarm";
                tvTitle.setText("NEW ALARM");
                datePickerView.setVisibility(View.VISIBLE);
                timerPickerView.setVisibility(View.GONE);
            }
            btnAdd.setTypeFace(10);
            btnAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onSaveClicked();
                }
            });

            btnCancel.setTypeFace(5);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            // The NumberPicker ranges, formatters and listeners are set only on this branch; the
            // mCurrent fields take each picker's value right after its range is set.
            if (Build.VERSION.SDK_INT > 11) {
                /**
                 * Max min and current value for hours minute and seconds
                 */

                // Initialise NumberPickers defaults
                hourPicker.setMinValue(0);
                hourPicker.setMaxValue(23);
                hourPicker.setFormatter(TWO_DIGIT_FORMATTER);
                mCurrentHour = hourPicker.getValue();
                hourPicker
                        .setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public void onValueChange(NumberPicker picker,
                                                      int oldVal, int newVal) {
                                // On this branch updateButtonStatus reads the pickers directly, so
                                // calling it before the field is updated still sees the new value.
                                updateButtonStatus();
                                mCurrentHour = newVal;
                            }
                        });

                minPicker.setMinValue(0);
                minPicker.setMaxValue(59);
                minPicker.setFormatter(TWO_DIGIT_FORMATTER);
                mCurrentMinute = minPicker.getValue();
                minPicker
                        .setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public void onValueChange(NumberPicker spinner,
                                                      int oldVal, int newVal) {
                                updateButtonStatus();
                                mCurrentMinute = newVal;
                            }
                        });

                secsPicker.setMinValue(0);
                secsPicker.setMaxValue(59);
                secsPicker.setFormatter(TWO_DIGIT_FORMATTER);
                mCurrentSeconds = secsPicker.getValue();
                secsPicker
                        .setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public void onValueChange(NumberPicker picker,
                                                      int oldVal, int newVal) {
                                updateButtonStatus();
                                mCurrentSeconds = newVal;
                            }
                        });

                // Shows the seeded alarm hour and minute zero-padded, so 9 and 4 appear as "09"
                // and "04".
                if(hr<10){
                    tvHourview.setText("0" + hr);
                }
                else{
                    tvHourview.setText("" + hr);
                }
                if(min<10){
                    tvMinView.setText("0" + min);
                }
                else{
                    tvMinView.setText("" + min);
                }
            }

        }
    }

    // In tab 1 Add is enabled when any duration part is above zero: 0:00:00 disables it and
    // 0:00:01 enables it. In tab 2 it is enabled unless the chosen date and time lie before now.
    // Tab 1 dims with setButtonAphaNew and tab 2 with setButtonApha.
    @SuppressLint("NewApi")
    private void updateButtonStatus() {
        if (selectedTabId == 1) {
            if (Build.VERSION.SDK_INT > 11) {

                if (hourPicker.getValue() <= 0 && minPicker.getValue() <= 0
                        && secsPicker.getValue() <= 0) {
                    btnAdd.setEnabled(false);
                    setButtonAphaNew(btnAdd, false);
                } else {
                    btnAdd.setEnabled(true);
                    setButtonAphaNew(btnAdd, true);
                }
            } else {
                // These fields are filled by the TimePicker listener, which always sets seconds to
                // zero.
                if (mCurrentHour <= 0 && mCurrentMinute <= 0
                        && mCurrentSeconds <= 0) {
                    btnAdd.setEnabled(false);
                    setButtonAphaNew(btnAdd, false);
                } else {
                    btnAdd.setEnabled(true);
                    setButtonAphaNew(btnAdd, true);
                }
            }
        } else if (selectedTabId == 2) {
            if (Build.VERSION.SDK_INT > 11) {
                // The five-argument set leaves seconds and milliseconds at the moment of this
                // call, which is later than now. If now is 10:30:15 and 10:30 is chosen, cal is
                // 10:30 with seconds of 15 or more, so it is not earlier and Add stays enabled.
                Calendar cal = Calendar.getInstance();
                cal.set(yr, mon, day, hr, min);
                Log.v("TEST", "now.getTimeInMillis() --> "
                        + now.getTimeInMillis());
                Log.v("TEST",
                        "cal.getTimeInMillis() --> " + cal.getTimeInMillis());
                if (now.getTimeInMillis() > cal.getTimeInMillis()) {
                    Log.v("TEST", "Less than current time");
                    btnAdd.setEnabled(false);
                    setButtonApha(btnAdd, false);
                } else {
                    Log.v("TEST", "Greater than current time");
                    btnAdd.setEnabled(true);
                    setButtonApha(btnAdd, true);
                }
            } else {
                Calendar cal = Calendar.getInstance();
                Log.v("TEST", "Year --> " + yr + " Month --> " + mon
                        + " Date --> " + day + " Hour --> " + hr + " Minute --> "
                        + min);
                cal.set(yr, mon, day, hr, min);
                Log.v("TEST", "now.getTimeInMillis() --> "
                        + now.getTimeInMillis());
                Log.v("TEST",
                        "cal.getTimeInMillis() --> " + cal.getTimeInMillis());
                if (now.getTimeInMillis() > cal.getTimeInMillis()) {
                    Log.v("TEST", "Less than current time");
                    btnAdd.setEnabled(false);
                    setButtonApha(btnAdd, false);
                } else {
                    Log.v("TEST", "Greater than current time");
                    btnAdd.setEnabled(true);
                    setButtonApha(btnAdd, true);
                }
            }
        }
    }

    // A zero-duration AlphaAnimation with fill-after holds the view at full or half opacity; any
    // earlier animation is cleared first, and animation is used instead of a view alpha property.
    public void setButtonApha(View v, boolean isSelected) {
        AlphaAnimation mBtnAnimationUp = new AlphaAnimation(1, 1);
        if (isSelected) {
            mBtnAnimationUp = new AlphaAnimation(1, 1);
        } else {
            mBtnAnimationUp = new AlphaAnimation(1, 0.5f);
        }
        mBtnAnimationUp.setDuration(0);
        v.clearAnimation();
        mBtnAnimationUp.setFillAfter(true);
        v.startAnimation(mBtnAnimationUp);
    }

    // Same opacity effect as setButtonApha, but it starts the new animation without clearing the
    // previous one.
    public void setButtonAphaNew(View v, boolean isSelected) {
        AlphaAnimation mBtnAnimationUp = new AlphaAnimation(1, 1);
        if (isSelected) {
            mBtnAnimationUp = new AlphaAnimation(1, 1);
        } else {
            mBtnAnimationUp = new AlphaAnimation(1, 0.5f);
        }
        mBtnAnimationUp.setDuration(0);
        mBtnAnimationUp.setFillAfter(true);
        v.startAnimation(mBtnAnimationUp);
    }

    // Casts each view to the type it must have in the add_new_timer_alarm layout. Below API 11 it
    // also configures the TimePicker used for timer durations.
    private void init() {
        ivHeader = (ImageView) findViewById(R.id.ivHeader);
        ivBG = (ImageView) findViewById(R.id.ivBG);
        ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
        btnCancel = (PTextView) findViewById(R.id.btnCancel);
        btnAdd = (PTextView) findViewById(R.id.btnAdd);
        tvDateView = (PTextView) findViewById(R.id.tvDateView);
        labelinput = (EditText) findViewById(R.id.labelinput);
        rlContainer = (RelativeLayout) findViewById(R.id.rlContainer);
        timerPickerView = (RelativeLayout) findViewById(R.id.timerPickerView);
        datePickerView = (LinearLayout) findViewById(R.id.datepickerview);
        llTimeLayout = (LinearLayout) findViewById(R.id.llTimeLayout);
        tvHourview = (PTextView) findViewById(R.id.tvHourview);
        tvHourview.setTypeFace(11);
        tvTitle = (PTextView) findViewById(R.id.tvTitle);
        tvMinView = (PTextView) findViewById(R.id.tvMinview);
        tvMinView.setTypeFace(11);
        hourPicker = (NumberPicker) findViewById(R.id.hour);
        minPicker = (NumberPicker) findViewById(R.id.minute);
        secsPicker = (NumberPicker) findViewById(R.id.seconds);
        llTimeLayoutbelow11 = (LinearLayout) findViewById(R.id.llTimeLayoutbelow11);

        if (Build.VERSION.SDK_INT < 11) {
            timerTpBelow11 = (TimePicker) findViewById(R.id.timerTp);
            // The 24-hour view starting at 0:00 lets the TimePicker act as an hours-and-minutes
            // duration input.
            timerTpBelow11.setIs24HourView(true);
            timerTpBelow11.setCurrentHour(0);
            timerTpBelow11.setCurrentMinute(0);
            timerTpBelow11
                    .setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

                        @Override
                        public void onTimeChanged(TimePicker view,
                                                  int hourOfDay, int minute) {
                            if (Build.VERSION.SDK_INT < 11) {
                                mCurrentHour = timerTpBelow11.getCurrentHour();
                                mCurrentMinute = timerTpBelow11
                                        .getCurrentMinute();
                                mCurrentSeconds = 0;
                            }
                            updateButtonStatus();
                        }
                    });
        }

        // Sets Add's initial enabled state and opacity before any user input.
        updateButtonStatus();

        llTimeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTimePickerDialog(v);
            }
        });

        tvDateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePickerDialog(v);
            }
        });
    }

    // Below API 11 it opens a DatePickerDialog seeded with the current yr, mon and day and
    // answered by PickDate. Otherwise DatePickerFragment opens seeded with today's date and
    // answers through mDateSetListener.
    @SuppressLint("NewApi")
    public void showDatePickerDialog(View v) {
        if (Build.VERSION.SDK_INT < 11) {
            datePickerDialog = new DatePickerDialog(v.getContext(),
                    new PickDate(), yr, mon, day);
            datePickerDialog.show();

        } else {
            DatePickerFragment dateFragment = new DatePickerFragment();
            // mContext holds this activity, so the cast succeeds.
            dateFragment.show(((Activity) mContext).getFragmentManager(),
                    "datePicker");
        }
    }

    // Below API 11 it opens a 24-hour TimePickerDialog seeded with hr and min and answered by
    // PickTime. Otherwise TimePickerFragment opens seeded with the current clock time and answers
    // through mTimeSetListener.
    @SuppressLint("NewApi")
    public void showTimePickerDialog(View v) {
        if (Build.VERSION.SDK_INT < 11) {
            timePickerDialog = new TimePickerDialog(mContext, new PickTime(),
                    hr, min, true);
            timePickerDialog.show();
        } else {
            TimePickerFragment timeFragment = new TimePickerFragment();
            timeFragment.show(((Activity) mContext).getFragmentManager(),
                    "timePicker");
        }
    }

    // Applies header and background images and sizes the content container. On tablets the
    // container is 70% of the screen width, so a 1200-pixel screen gives 840, and elsewhere it is
    // the full width.
    private void setUI() {
        BitmapUtils.setImageOrColor(mContext, ivHeader,
                MA10.headerImage, true, null);
        BitmapUtils.setBackgroundImage(mContext,
                MA10.backgroundImage, ivBG, null);

        FrameLayout.LayoutParams headerParam = (FrameLayout.LayoutParams) ivHeader
                .getLayoutParams();
        // The height is written into the existing params object that ivHeader already holds.
        headerParam.height = PapyrusConst.layoutHeights.getTopBarHeight();

        BitmapUtils.setheadershadowImg(mContext, ivheaderShadow);

        RelativeLayout.LayoutParams containerParam = (RelativeLayout.LayoutParams) rlContainer
                .getLayoutParams();
        containerParam.width = (int) (PapyrusConst.IS_TABLET ? PapyrusConst.SCREEN_WIDTH * 0.7
                : PapyrusConst.SCREEN_WIDTH);

        rlContainer.setLayoutParams(containerParam);

    }

    // Zero-pads each of the three parts to at least two digits and joins them with colons, so "9",
    // "5", "30" gives "09:05:30". Values of 100 or more are not truncated, and Integer.parseInt
    // throws NumberFormatException for any non-numeric part.
    public static String getTimeinHHMMSSFormat(String mHour, String mMin,
                                               String mSec) {

        String strTime = "";

        int hour = Integer.parseInt(mHour);
        int min = Integer.parseInt(mMin);
        int sec = Integer.parseInt(mSec);
        if (hour < 10) {
            strTime = strTime + "0" + hour + ":";
        } else {
            strTime = strTime + hour + ":";
        }

        if (min < 10) {
            strTime = strTime + "0" + min + ":";
        } else {
            strTime = strTime + min + ":";
        }

        if (sec < 10) {
            strTime = strTime + "0" + sec;
        } else {
            strTime = strTime + sec;
        }

        return strTime;
    }

    // Loaded once on the first shake and reused for later ones.
    private Animation shake = null;
    private TimePicker timerTpBelow11;

    // Plays the shake animation on the label field to point at the missing title.
    private void shakeView(EditText viewToShake) {
        if (shake == null) {
            shake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
        }

        viewToShake.startAnimation(shake);
    }

    // A blank or whitespace-only label shows a toast, shakes the field and saves nothing.
    // Otherwise a new random UUID becomes the row id. Tab 2 stores status 1, the alarm's epoch
    // millis as EndTime and "HH:MM:00" as Interval, then schedules the alarm. Tab 1 stores status
    // 0, an empty EndTime and the duration as Interval. The row is inserted, RESULT_OK is set and
    // the screen closes.
    @SuppressLint("DefaultLocale")
    private void onSaveClicked() {
        String timeInterval = "", endTime = "";
        int status = 0;
        // The trimmed label goes into the static itemText, so it stays readable after this
        // instance finishes.
        itemText = labelinput.getText().toString().trim();
        if (itemText.equals("")) {
            Utils.showToast(mContext, "Add a title");
            shakeView(labelinput);
        } else {
            if (dbProcessor == null) {
                dbProcessor = new DBProcessor(mContext,
                        1);
            }
            // The same id becomes the row's Id and the alarm's data URI, which lets a later
            // setOrStopAlarm call with this id match the scheduled alarm.
            final String id = "" +
                    UUID.randomUUID().toString();
            if (selectedTabId == 2) {
                final String type = reminderType;
                Calendar cal = Calendar.getInstance();
                status = 1;
                // Seconds are zeroed here, unlike in updateButtonStatus, so EndTime lands exactly
                // on the chosen minute.
                cal.set(yr, mon, day, hr, min, 0);
                endTime = "" + cal.getTimeInMillis();
                // In alarm mode Interval holds the clock time of the alarm, not a duration.
                timeInterval = getTimeinHHMMSSFormat("" + hr, "" + min, "00");

                Log.v("TIMER", "yr : " + yr + " Month : " + mon + " Day : "
                        + day + " Hour :" + hr + " Min : " + min);
                Log.v("TIMER", "timeInterval : " + timeInterval);
                Log.v("TIMER", "alarmDate : " + alarmDate);
                Log.v("TIMER", "alarmTime : " + alarmTime);

                Log.v("STOPALARM", "Start id -->  : " + id);
                Log.v("firstTime", "firstTime_setOrStopAlarm_onSaveClicked");
                // isStop false schedules the alarm. timeInterval goes in as type and reminderType
                // as typeName, which become the "interval" and "type" extras.
                setOrStopAlarm(false, mContext, id, cal.getTimeInMillis(),
                        itemText, timeInterval, type, false);

            } else if (selectedTabId == 1) {
                if (Build.VERSION.SDK_INT < 11) {

                    // The TimePicker is read again here because onTimeChanged only fires after a
                    // change.
                    mCurrentHour = timerTpBelow11.getCurrentHour();
                    mCurrentMinute = timerTpBelow11.getCurrentMinute();
                    mCurrentSeconds = 0;
                }
                endTime = "";
                status = 0;
                timeInterval = getTimeinHHMMSSFormat("" + mCurrentHour, ""
                        + mCurrentMinute, "" + mCurrentSeconds);
            }
            String query = "";
            if (id != null) {
                // Quotes in the title are doubled so they stay inside the SQL literal
                query = "insert into '"
                        + MA10.MA10_TABLE_NAME
                        + "' ('Id','Title','Interval','StartTime','EndTime','Type','PapertrellInternalLink','EventIdentifier','Status','TimeRemaining') VALUES("
                        + String.format("'%s','%s','%s','%s','%s','%s','%s','%s',%d,'%s'",
                        id, Encoder.utf8Encode(itemText).replace("'", "''"), timeInterval, "", endTime,
                        reminderType.toLowerCase(), "","", Integer.valueOf(status), "") + ")";
                Log.v("ADDNEW", "Query --> " + query);
            }

            // The status value is formatted with %d and so is the only unquoted value. A tab-1
            // save of 1 h 30 m gives Interval "01:30:00", an empty EndTime and Status 0.
            dbProcessor.executeDBManagement(query);
            // Only this path sets RESULT_OK; leaving through Cancel finishes with the default
            // RESULT_CANCELED.
            setResult(RESULT_OK);
            finish();
        }
    }

    // Builds a broadcast intent for AlarmReceiver with the description, interval, millis, type, id
    // and an isElapsed flag of 1 or 0, then either schedules it or cancels it. The data URI
    // carries the id because PendingIntent matching compares intent data but not extras, so alarms
    // with different ids stay distinct even though the request code is always 1.
    @SuppressLint("ShowToast")
    static void setOrStopAlarm(boolean isElapsed, Context context, String id,
                               long millis, String desc, String type, String typeName,
                               boolean isStop) {
        Log.v("OFF", "OFF_insideToggle_OFF_setOrStop_before");

        Log.v("OFF", "OFF_insideToggle_OFF_setOrStop_after");

        Log.v("firstTime", "firstTime_setOrStopAlarm");
        Log.v("firstTime", "firstTime_setOrStopAlarm_millis :" + millis);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("description", desc);
        intent.putExtra("interval", type);
        intent.putExtra("millis", millis);
        intent.putExtra("type", typeName);
        intent.putExtra("Id", id);
        intent.putExtra("isElapsed", (isElapsed) ? 1 : 0);

        intent.setData(Uri.parse("myalarms://" + id));
        // With flags 0, an existing PendingIntent whose intent matches is returned instead of a
        // new one.
        PendingIntent sender = PendingIntent.getBroadcast(context, 1, intent,
                0);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        // The trigger is rebuilt from the parts of millis with seconds forced to zero, so 10:30:45
        // fires at 10:30:00; the millisecond field keeps whatever getInstance returned.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        Log.v("firstTime", "firstTime_setOrStopAlarm_millis :" + millis);
        int date = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int seconds = 0;
        Calendar triggerCal = Calendar.getInstance();
        triggerCal.set(year, month, date, hour, minute, seconds);
        long timeInMillis = triggerCal.getTimeInMillis();
        // Stopping needs the same id as scheduling, so that the URI matches and both the
        // PendingIntent and its AlarmManager entry are cancelled.
        if (!isStop) {

            // RTC_WAKEUP reads the trigger as wall-clock time and wakes the device when it fires.
            am.set(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
        } else {
            sender.cancel();
            am.cancel(sender);
        }
    }

    // Its host must be MA10AddNew because of the cast below. It opens on today's date and reports
    // through the activity's mDateSetListener, so its own onDateSet is not the dialog's callback.
    @SuppressLint({"ValidFragment", "NewApi"})
    public static class DatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dp;
            // Use the current date as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            final MA10AddNew activity = (MA10AddNew) getActivity();
            // Create a new instance of DatePickerDialog and return it
            if (Build.VERSION.SDK_INT < 11) {
                dp = new DatePickerDialog(activity, activity.mDateSetListener, year,
                        month, day);
            } else {
                // On this branch the dialog uses the Holo dialog theme.
                dp = (new DatePickerDialog(activity,
                        android.R.style.Theme_Holo_Dialog,
                        activity.mDateSetListener,
                        year, month, day));
            }
            return dp;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
        }
    }

    // Its host must be MA10AddNew. It opens at the current hour and minute in 24-hour mode and
    // reports through the activity's mTimeSetListener.
    @SuppressLint({"ValidFragment", "NewApi"})
    public static class TimePickerFragment extends DialogFragment implements
            TimePickerDialog.OnTimeSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dp;

            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            final MA10AddNew activity = (MA10AddNew) getActivity();
            // Create a new instance of TimePickerDialog and return it
            if (Build.VERSION.SDK_INT < 11) {

                dp = new TimePickerDialog(activity, activity.mTimeSetListener, hour,
                        minute, true);
            } else {
                dp = new TimePickerDialog(activity,
                        android.R.style.Theme_Holo_Dialog, activity.mTimeSetListener,
                        hour, minute, true);
            }

            return dp;
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        }
    }

    /**
     * Formats number picker values as two digits
     */
    @SuppressLint("NewApi")
    public static final NumberPicker.Formatter TWO_DIGIT_FORMATTER = new NumberPicker.Formatter() {
        // Pads single digits with a zero, so 7 becomes "07".
        @Override
        public String format(int value) {
            return String.format("%02d", value);
        }
    };
    // Static, so the value is shared by every instance and holds whatever was written last.
    private static String alarmDate = "";
    private static String alarmTime = "";
    // Package-visible and static; it holds the label of the most recent save attempt.
    static String itemText = "";

    // The callback used below API 11 by showDatePickerDialog; it behaves like mDateSetListener and
    // also hides the dialog it belongs to.
    private class PickDate implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int aYear, int aMonth, int aDay) {
            yr = aYear;
            mon = aMonth;
            day = aDay;
            Calendar cal = Calendar.getInstance();
            cal.set(aYear, aMonth, aDay);
            alarmDate = "" + sdf.format(cal.getTime());
            tvDateView.setText(alarmDate);
            updateButtonStatus();
            // datePickerDialog is the dialog stored by showDatePickerDialog; hide keeps it rather
            // than dismissing it.
            datePickerDialog.hide();
        }
    }

    // The callback used below API 11 by showTimePickerDialog; it matches mTimeSetListener step for
    // step.
    private class PickTime implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            hr = hourOfDay;
            min = minute;
            alarmTime = getTimeinHHMMSSFormat("" + hr, "" + min, "0");

            tvHourview.setText("" + hr);
            if(hr<10){
                tvHourview.setText("0" + hr);
            }
            else{
                tvHourview.setText("" + hr);
            }
            if(min<10){
                tvMinView.setText("0" + min);
            }
            else{
                tvMinView.setText("" + min);
            }
            updateButtonStatus();
        }
    }

    // Returns the last stored value, so it includes the real seconds after the seed in onCreate
    // and "00" seconds after a time pick.
    public static String getAlarmTime() {
        return alarmTime;
    }

    // Returns the last formatted date stored by any instance, or "" if none has been stored.
    public static String getAlarmDate() {
        return alarmDate;
    }

}
