/*
 * Shows the timers and alarms of one component instance from an SQLite table and keeps that table,
 * the list and a timer service in step. onCreate registers the broadcast receiver, finds the
 * views, creates the table through initDB, applies any incoming reminder parameters, then runs
 * ParsepropertiesAsync, which reads component properties, loads rows with bindList and builds the
 * adapter in setAdapter. Row buttons go through buttonClicked, which writes Status and time
 * columns and sends intents to Ma10IntentService; the service's broadcasts return through
 * timerreceiver. The static table name and row list are shared by all these paths, and values
 * saved in shared preferences let onDeviceReboot re-arm timers and alarms without the screen.
 */
package net.dravafen.papertrell.components.microapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.ShowAlert;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.CustomLog;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.NavigateToComponent;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class MA10 extends Activity {

	private PTextView tvHeaderTitle;
	private ImageView ivHeaderBG, ivBG, ivheaderShadow;
	private ImageButton btnTimer, btnAlarm;
	private LinearLayout llbtnlayout;
	/**
	 * Static, so the values from the most recent parseProperties stay visible to every instance;
	 * setUI reads them when it applies the images and the empty-list text.
	 */
	public static String headerImage, backgroundImage, textAddrecords;

	/**
	 * Static type of the tab last chosen; the tab listener sets it to TYPE_TIMER or TYPE_ALARM
	 * before reloading the list.
	 */
	public static String SELECTED_TYPE = MA10.TYPE_TIMER;

	private ImageButton btnAddNew;
	private PTextView tvaddrecords;
	private String headerTitle;
	private int headerTxtColor;
	private ListView lvContent;
	private ComponentData componentData;
	/**
	 * Handle to the "ma10InstanceId" preferences file; init, initDB and onDeviceReboot assign it,
	 * and the store methods write through it, so one of those must run before any store call.
	 */
	private static SharedPreferences mSharedPreferences;

	/**
	 * Request codes for MA10AddNew; onActivityResult picks its refresh path by comparing against
	 * them.
	 */
	private static final int ADD_NEW_ITEM = 1;
	private static final int UPDATE_ITEM = 2;

	private MA10Adapter ma10AdapterItems;
	/**
	 * Static row list handed to MA10Adapter; bindList clears and refills this same object rather
	 * than replacing it, and receiver and button handlers index into it by adapter position.
	 */
	private static ArrayList<TimerRemiderData> arrTimerReminderDBData = new ArrayList<TimerRemiderData>();

	/**
	 * reminderType is the type last bound (null or "" means all rows); reminderTypeInternallink is
	 * the "remindertype" value from the incoming extras.
	 */
	private String instanceId, methodName, reminderType,
			reminderTypeInternallink;

	SQLiteDatabase myDataBaseReboot = null;

	/**
	 * 1 for the timer tab and 2 for the alarm tab, matching BTN_TIMER_ID and BTN_ALARM_ID.
	 */
	private int selectedTabID = 1;

	/**
	 * Ids of timers inserted with startNow "true", mapped to their index in the row list; bindList
	 * rewrites the indexes during the first binding and setAdapter starts these timers once.
	 */
	private HashMap<String, Integer> hmapStartNowIds = new HashMap<String, Integer>();

	/**
	 * Id of the last reminder inserted from parameters; setAdapter scrolls the list to its row.
	 */
	private String IdFromInternalLink = "";

	private String internalLink, showHeaderTitle;
	private int btnTextColor;
	private Drawable drSelector;
	/**
	 * Map read from the "hashMapExtra" bundle entry; its keys steer parseExtraData.
	 */
	private HashMap<String, Object> mapExtras = new HashMap<String, Object>();

	/**
	 * Only this "method" value makes parseJson insert rows; the type constants are the strings
	 * stored in the Type column and compared case-insensitively elsewhere.
	 */
	public static final String METHOD_ADD_REMINDER = "addreminder";
	public final static String TYPE_TIMER = "timer";
	public final static String TYPE_ALARM = "alarm";
	/**
	 * "MA10_" plus the instance id with hyphens removed, e.g. "ab-12" gives "MA10_ab12"; static
	 * and reassigned by initDB and resetAlarmOnReboot, so the latest of those calls decides which
	 * table every query touches.
	 */
	public static String MA10_TABLE_NAME;
	private ProgressDialog pdDialog;
	private DBProcessor dbProcessor;

	private HashMap<String, String> mapProperties = new HashMap<String, String>();
	/**
	 * Stays true until setAdapter first builds the adapter; gates the start-now, alarm
	 * re-registration and timer-resume pass so it runs once.
	 */
	private boolean isBindingFirstTime = true;
	private Context mContext;
	private Bitmap bmpBackground;
	private boolean isListItemClicked = false;

	/**
	 * Assigned to the two tab buttons with setId in init, so the tab listener can switch on the
	 * clicked view's id.
	 */
	public static final int BTN_TIMER_ID = 1;
	public static final int BTN_ALARM_ID = 2;

	/**
	 * Tab listener: records the tab, reloads rows of the chosen type from the table, then
	 * refreshes the adapter and dims the other tab.
	 */
	private ImageButton.OnClickListener onClick = new ImageButton.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Works because init replaced the layout ids of both tab buttons with 1 and 2.
			selectedTabID = v.getId();			

			switch (v.getId()) {
			case BTN_TIMER_ID:
				
				Log.v("firstTime", "firstTime_onTimerButton");
				
				try {
					SELECTED_TYPE = TYPE_TIMER;

					// bindList runs on the click's own thread, which is the UI thread, so the
					// runnable below, queued with runOnUiThread from that thread, runs right away
					// against the refilled list.
					MA10.this.bindList(SELECTED_TYPE);
					runOnUiThread(new Runnable() {
						public void run() {
							MA10.this.setAdapter();
							MA10.this.lvContent.invalidate();
							ma10AdapterItems
									.notifyDatasetChanged(arrTimerReminderDBData);
							
							
							// Full alpha for the timer tab and half alpha for the alarm tab.
							setButtonStatus(TYPE_TIMER);
							
						}
					});
				} catch (UnsupportedEncodingException e) {
					CustomLog.writeCustomLog("MA10 onTimerCatch:- " + e);
					e.printStackTrace();
				}

				break;

			case BTN_ALARM_ID:
				
				Log.v("firstTime", "firstTime_onAlarmButton");
				
				
				try {
					SELECTED_TYPE = TYPE_ALARM;

					bindList(SELECTED_TYPE);
					runOnUiThread(new Runnable() {
						public void run() {
							setAdapter();
							lvContent.invalidate();
							ma10AdapterItems
									.notifyDatasetChanged(arrTimerReminderDBData);
							
							
							setButtonStatus(TYPE_ALARM);
							
						}
					});

				} catch (UnsupportedEncodingException e) {
					Log.e("onTimerCatch", "onTimerCatch " + e);
					CustomLog.writeCustomLog("MA10 onTimerCatch:- " + e);
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		}

	};

	public interface AlarmReceiverCallback {
		public void onAlarmReceived(Intent intent);
	}

	/**
	 * Receives service broadcasts on the "net.dravafen.papertrell.timer.receiver" action; each
	 * carries "id" and an "eventtype" code from 1 to 6 (start, tick, finish, pause, reset, alarm
	 * complete). Any exception inside is logged and the broadcast dropped.
	 */
	private BroadcastReceiver timerreceiver = new BroadcastReceiver() {


		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("onALarmFinished", "onALarmFinished_Ma10_firstLine");
			try {

				String id = intent.getStringExtra("id");
				int eventType = intent.getIntExtra("eventtype", 0);

				// Handles only ids the adapter can find (position above -1), so broadcasts for
				// rows not in the currently bound list are ignored.
				if (ma10AdapterItems.getPositionById(id) > -1) {

					// Before the event switch, the row takes MA10AddNew's current static alarm
					// date and time.
					arrTimerReminderDBData.get(
							ma10AdapterItems.getPositionById(id)).setAlarmDate(
							MA10AddNew.getAlarmDate());
					arrTimerReminderDBData.get(
							ma10AdapterItems.getPositionById(id)).setAlarmTime(
							MA10AddNew.getAlarmTime());

					switch (eventType) {

					// timer started
					case 1:

						// Absolute end instant in milliseconds sent by the service; 0 when the
						// extra is missing.
						long endTime = intent.getLongExtra("endTimeValue", 0);

						if (ma10AdapterItems != null) {
							ma10AdapterItems.updateOnTimerStart(id, endTime);
						}
						break;

					// timer tick
					case 2:

						String count = intent.getStringExtra("count");
						Utils.Logd("on timer received", "on timer received"
								+ id + ":count:" + count);
						if (ma10AdapterItems != null) {
							ma10AdapterItems.updateTimerCount(id, count);
						}
						break;

					// timer finished
					case 3:

						if (ma10AdapterItems != null) {
							ma10AdapterItems.updateOnTimerFinish(id);
						}

						// Status 2 with zero remaining is what this class writes for a finished
						// timer; quotes in the id are doubled so the literal stays intact.
						String query = "update " + MA10_TABLE_NAME
								+ " set Status='2',TimeRemaining='0' WHERE Id='"
								+ escapeQuotes(id) + "'";
						dbProcessor.executeDBManagement(query);

						break;

					// timer paused
					case 4:
						// Milliseconds left at the moment of pausing; kept in memory and in the
						// table so button case 2 can resume from it.
						long timeRemaining = intent.getLongExtra(
								"timeRemainingForResume", 0);

						Log.v("on timer paused in Ma10",
								"on timer paused in Ma10: " + timeRemaining);

						arrTimerReminderDBData
								.get(ma10AdapterItems.getPositionById(id))
								.setTimeRemaining(timeRemaining);

						if (ma10AdapterItems != null) {
							ma10AdapterItems.updateOnTimerPause(id,
									timeRemaining);
						}

						// Status 0 marks a stopped timer; TimeRemaining holds the paused
						// milliseconds as text, for example '42000'.
						query = "update " + MA10_TABLE_NAME
								+ " set Status='0',TimeRemaining='"
								+ timeRemaining + "' WHERE Id='"
								+ escapeQuotes(id) + "'";
						dbProcessor.executeDBManagement(query);
						break;

					// timer reset
					case 5:

						if (ma10AdapterItems != null) {
							ma10AdapterItems.updateonTimerReset(id);
						}

						break;

					// alarm finished
					case 6:

						Log.v("onALarmFinished", "onALarmFinished_Ma10");

						if (ma10AdapterItems != null) {

							Log.v("onALarmFinished111",
									"onALarmFinished_Ma10_inside");

							// Completion is applied only when the matching row is an alarm.
							if (arrTimerReminderDBData
									.get(ma10AdapterItems.getPositionById(id))
									.getType()
									.equalsIgnoreCase(MA10.TYPE_ALARM)) {
								ma10AdapterItems.updateOnAlarmComplete(id);
							}
						}

						break;

					default:
						break;
					}

				}
			} catch (Exception e) {
				CustomLog.writeCustomLog("MA10 timerreceiver BroadCast:- "
						+ e.getMessage());
			}
		}
	};

	/**
	 * A non-null saved state finishes the activity at once, so it is never rebuilt from saved
	 * state. The order matters: init reads instanceId before initDB builds the table name from it,
	 * and initDB must set dbProcessor and MA10_TABLE_NAME before parseExtraData may insert rows.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			finish();
		} else {

			setContentView(R.layout.ma10);
			mContext = this;
			
			Log.v("firstTime", "firstTime_onCreate");

			IntentFilter filter = new IntentFilter(
					"net.dravafen.papertrell.timer.receiver");
			registerReceiver(timerreceiver, filter);

			Utils.setHardWareFlags(getWindow());
			DisplayUtils.setScreenConfiguration(this);

			Bundle mBundle = getIntent()
					.getBundleExtra("BundleExtra");

			init();
			configUI();
			dbProcessor = initDB(mContext, false);
			parseExtraData(mBundle);

			// Property parsing and the first list load run on a worker thread; the adapter is
			// built in its onPostExecute.
			AsyncTaskExecutor.executeConcurrently(
					new ParsepropertiesAsync(), new Void[0]);

			initListener();
		}
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver was never registered,
	 * as on the saved-state path where onCreate finishes before registering; that case is logged.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(timerreceiver);
		} catch (IllegalArgumentException e) {
			CustomLog.writeCustomLog("MA10 onDestroy:- " + e);
		}
	}

	/**
	 * Null bundle or null map leaves everything unchanged. "contextkey" gives the fallback link,
	 * "remindertype" picks the tab, and "method" either drops the table ("cleardata") or passes
	 * the "parameters" JSON array to parseJson.
	 */
	private void parseExtraData(Bundle mBundle) {
		if (mBundle != null) {
			mapExtras = (HashMap<String, Object>) mBundle
					.getSerializable("hashMapExtra");
			if (mapExtras != null) {
				if (mapExtras.containsKey("contextkey"))
					internalLink = mapExtras.get("contextkey").toString();

				Object objMethod = mapExtras.get("method");
				Object objReminderType = mapExtras.get("remindertype");

				if (objReminderType != null) {
					reminderTypeInternallink = (String) mapExtras
							.get("remindertype");

					if (reminderTypeInternallink
							.equalsIgnoreCase(TYPE_TIMER.toString())) {
						selectedTabID = BTN_TIMER_ID;
					} else if (reminderTypeInternallink
							.equalsIgnoreCase(TYPE_ALARM.toString())) {
						selectedTabID = BTN_ALARM_ID;
					}

				}

				if (objMethod != null) {
					methodName = (String) mapExtras.get("method");

					try {
						if (methodName.equalsIgnoreCase("cleardata")) {
							// delete table and close db
							DBProcessor dbProcessor = new DBProcessor(mContext,
									1);
							// Builds the same table name as initDB from instanceId and drops it
							// through a separate DBProcessor that is closed right after.
							String dropTableQuery = "DROP TABLE IF EXISTS MA10_"
									+ (instanceId.replace("-", ""));
							dbProcessor.executeDBManagement(dropTableQuery);
							dbProcessor.closeDB();
						} else {
							JSONArray arrParam = new JSONArray(mapExtras.get(
									"parameters").toString());

							parseJson(arrParam);
						}

					} catch (JSONException e) {

						// A malformed parameters array is logged and nothing is inserted from it.
						CustomLog.writeCustomLog("MA10 parseExtraData :- " + e);

						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Needs the whole string to match digits:digits:digits, with any number of digits per part.
	 * Example: "01:30:15" gives 3600000 + 1800000 + 15000 = 5415000 ms; a mismatch shows a toast
	 * and returns 0.
	 */
	public long convertTimeformatToMillis(String time) {

		long ms = 0;

		Pattern p = Pattern.compile("(\\d+):(\\d+):(\\d+)");
		Matcher m = p.matcher(time);
		if (m.matches()) {
			int hrs = Integer.parseInt(m.group(1));
			int min = Integer.parseInt(m.group(2));
			int secs = Integer.parseInt(m.group(3));

			ms = (hrs * 60L * 60L * 1000L) + (min * 60 * 1000)
					+ (secs * 1000);
			System.out.println("hrs=" + hrs + " min=" + min + " ms=" + ms);
		} else {
			Utils.showToast(mContext, "Bad Time Format");
		}

		return ms;
	}

	/**
	 * Every service intent passes through here so the service learns which table to update; a
	 * failure to start the service is logged.
	 */
	private void startTimerService(Intent i) {
		try {
			i.putExtra("tableName", MA10_TABLE_NAME);
			startService(i);
		} catch (Exception e) {
			CustomLog.writeCustomLog("MA10 Start Timer Service:- "
					+ e.getMessage());
		}
	}

	// Doubles single quotes so a value can be placed inside an SQL string literal.
	private static String escapeQuotes(String value) {
		// A null value stays null; "it's" becomes "it''s".
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Reads the date as day/month/year and the time as hours:minutes:seconds, in the device's
	 * default time zone. The month is 1-based in the input and shifted to Calendar's 0-based
	 * month; a part that does not match leaves its fields at 0 and prints a message.
	 */
	public long convertDateTimeFormatToMillis(String date, String time) {

		int mDay = 0, mMonth = 0, mYear = 0, mHour = 0, mMin = 0, mSecs = 0;

		Pattern pD = Pattern.compile("(\\d+)/(\\d+)/(\\d+)");
		Pattern pT = Pattern.compile("(\\d+):(\\d+):(\\d+)");

		Matcher mD = pD.matcher(date);
		Matcher mT = pT.matcher(time);

		if (mD.matches()) {

			mDay = Integer.parseInt(mD.group(1));
			mMonth = Integer.parseInt(mD.group(2));
			mYear = Integer.parseInt(mD.group(3));
		} else {
			System.out.println("Bad Date Format");
		}

		if (mT.matches()) {
			mHour = Integer.parseInt(mT.group(1));
			mMin = Integer.parseInt(mT.group(2));
			mSecs = Integer.parseInt(mT.group(3));
		} else {
			System.out.println("Bad Time Format");
		}

		Calendar timeInMillisalarm = Calendar.getInstance();
		timeInMillisalarm.set(mYear, mMonth - 1, mDay, mHour, mMin, mSecs);

		return timeInMillisalarm.getTimeInMillis();
	}

	/**
	 * Inserts one row per element of the parameters array when the method is "addreminder". Each
	 * element needs id, papertrellInternalLink, time, title, type, date and startNow; a missing
	 * key throws JSONException, which skips only that element.
	 */
	private void parseJson(JSONArray arrJson) {
		if (methodName.equalsIgnoreCase(METHOD_ADD_REMINDER)) {
			for (int i = 0; i < arrJson.length(); i++) {
				try {
					JSONObject jObjParam = arrJson.getJSONObject(i);

					String id = jObjParam.getString("id");
					String papertrellInternalLink = jObjParam
							.getString("papertrellInternalLink");
					// An empty link falls back to the "contextkey" link when one was given.
					if ((papertrellInternalLink == null || papertrellInternalLink
							.equalsIgnoreCase(""))
							&& internalLink != null) {
						papertrellInternalLink = internalLink;
					}
					// Link and title are stored encoded; bindList URL-decodes them when reading
					// rows back.
					papertrellInternalLink = Encoder
							.utf8Encode(papertrellInternalLink);

					String time = jObjParam.getString("time"), title = jObjParam
							.getString("title"), type = jObjParam
							.getString("type"), date = jObjParam
							.getString("date"),
					startNow = jObjParam.getString("startNow");

					int statusTimer = 0, statusAlarm = 1;
					long startTime = 0, endTime = 0, timemillis = 0;

					IdFromInternalLink = id;

					String query = "";

					// For a timer started now, EndTime is now plus the interval, e.g. time
					// "00:05:00" gives 300000 ms and EndTime = StartTime + 300000. The row is
					// still inserted with Status 0; setAdapter starts it later through startTimer,
					// which writes Status 1.
					if (type.equalsIgnoreCase(MA10.TYPE_TIMER)) {
						if (startNow.equalsIgnoreCase("true")) {
							startTime = System.currentTimeMillis();
							long timeInMillis = convertTimeformatToMillis(time);
							endTime = startTime + timeInMillis;
							hmapStartNowIds.put(id, i);
							Utils.Logd("endTime", "endTime" + endTime
									+ ":timeInMillis" + timeInMillis
									+ ":startTime" + startTime);
						} else if (startNow.equalsIgnoreCase("false")) {
							startTime = 0;
							endTime = 0;
						}

						// Id is the primary key, so an element whose id is already in the table
						// cannot be inserted again.
						query = "INSERT INTO '" + MA10_TABLE_NAME + "' "
								+ "('Id','Title','Interval','StartTime','EndTime','Type','PapertrellInternalLink','EventIdentifier','Status','TimeRemaining') "
								+ "VALUES (" + String.format(
										"'%s','%s','%s','%s','%s','%s','%s','%s',%d,'%s'",
										escapeQuotes(id), escapeQuotes(Encoder.utf8Encode(title)),
										escapeQuotes(time),
										String.valueOf(startTime),
										String.valueOf(endTime),
										escapeQuotes(type),
										escapeQuotes(papertrellInternalLink), "",
										statusTimer, "")

								+ ")";

					} else if (type.equalsIgnoreCase(MA10.TYPE_ALARM)) {

						// For an alarm, EndTime holds the trigger instant from date and time,
						// StartTime stays 0 and Status is 1, meaning switched on.
						timemillis = convertDateTimeFormatToMillis(date, time);

						query = "INSERT INTO '"
								+ MA10_TABLE_NAME
								+ "' "
								+ "('Id','Title','Interval','StartTime','EndTime','Type','PapertrellInternalLink','EventIdentifier','Status','TimeRemaining') "
								+ "VALUES (" + String.format(
										"'%s','%s','%s','%s','%s','%s','%s','%s',%d,'%s'",
										escapeQuotes(id), escapeQuotes(Encoder.utf8Encode(title)),
										escapeQuotes(time),
										String.valueOf(startTime), timemillis,
										escapeQuotes(type),
										escapeQuotes(papertrellInternalLink), "",
										statusAlarm, "")

								+ ")";

					}

					dbProcessor.executeDBManagement(query);

					// The alarm is registered with the system only after its row has been written.
					if (type.equalsIgnoreCase(MA10.TYPE_ALARM))
						MA10AddNew.setOrStopAlarm(false, mContext, id, timemillis,
								title, time, type, false);

				} catch (JSONException e) {
					e.printStackTrace();
					CustomLog.writeCustomLog("MA10 parseJson:- "
							+ e.getMessage());
				}
			}
		}
	}

	/**
	 * Reads the current component data and its instance id and binds the views; needs
	 * setContentView to have run first.
	 */
	private void init() {
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;

		pdDialog = Utils.getNewProgressDialog(mContext, "", false, true);

		tvHeaderTitle = (PTextView) findViewById(R.id.tvTitle);
		instanceId = componentData.getInstanceID();

		ivHeaderBG = (ImageView) findViewById(R.id.ivHeaderBG);
		btnTimer = (ImageButton) findViewById(R.id.btnTimer);
		btnAlarm = (ImageButton) findViewById(R.id.btnAlarm);

		llbtnlayout = (LinearLayout) findViewById(R.id.llbtnlayout);
		llbtnlayout.setBackgroundColor(Color.parseColor("#99000000"));

		ivBG = (ImageView) findViewById(R.id.ivBG);
		lvContent = (ListView) findViewById(R.id.lvContent);
		btnAddNew = (ImageButton) findViewById(R.id.btnAddNew);
		ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
		tvaddrecords = (PTextView) findViewById(R.id.tvemptyview);

		// set onclick listener
		btnTimer.setOnClickListener(onClick);
		btnAlarm.setOnClickListener(onClick);

		// Replaces the layout ids of the tab buttons with 1 and 2; findViewById with their layout
		// ids no longer returns them after this.
		btnTimer.setId(BTN_TIMER_ID);
		btnAlarm.setId(BTN_ALARM_ID);

		// Sets the static preferences handle so initDB and the store methods can write instance
		// data.
		mSharedPreferences = mContext.getSharedPreferences("ma10InstanceId",
				Activity.MODE_PRIVATE);
	}

	/**
	 * A header text colour brighter than 130 selects the hover image for the add button, otherwise
	 * the plain one.
	 */
	private void setAddNewBtnBG() {

		if (ColorUtils.getBrightness(headerTxtColor) > 130) {
			btnAddNew.setImageDrawable(getResources().getDrawable(
					R.drawable.add_new_flash_card_hover));
		} else {
			btnAddNew.setImageDrawable(getResources().getDrawable(
					R.drawable.add_new_flash_card));
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();
	}

	/**
	 * A zero-length AlphaAnimation with fillAfter keeps the view at full or half opacity;
	 * clearAnimation first makes the new one replace any earlier one.
	 */
	public void setButtonApha(View v, boolean isSelected) {

		AlphaAnimation alpha = new AlphaAnimation(1F, 1F);

		if (isSelected)
			alpha = new AlphaAnimation(1F, 1F);
		else
			alpha = new AlphaAnimation(1F, 0.5F);

		alpha.setDuration(0);
		v.clearAnimation();
		alpha.setFillAfter(true);
		v.startAnimation(alpha);
	}

	/**
	 * Add button opens MA10AddNew for a new item, with the tab derived from reminderType.
	 */
	private void initListener() {
		btnAddNew.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addNewTimerAlarm(null, null, false);
			}
		});
	}

	/**
	 * Acts only on RESULT_OK. The type comes from the selected tab; a new item reloads the list
	 * and sets the adapter when rows exist, while an update reloads and notifies.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (selectedTabID == BTN_TIMER_ID)
				reminderType = TYPE_TIMER;
			else if (selectedTabID == BTN_ALARM_ID)
				reminderType = TYPE_ALARM;

			// refresh the list based on new item
			if (requestCode == ADD_NEW_ITEM) {
				try {
					bindList(reminderType);
					if (arrTimerReminderDBData != null
							&& arrTimerReminderDBData.size() > 0) {
						setAdapter();
					}
				} catch (UnsupportedEncodingException e) {
					CustomLog.writeCustomLog("MA10 onActivityResult :- " + e);
					e.printStackTrace();
				}
				this.ma10AdapterItems.notifyDataSetChanged();
			} else if (requestCode == UPDATE_ITEM) {

				try {
					bindList(reminderType);
				} catch (UnsupportedEncodingException e) {
					CustomLog.writeCustomLog("MA10 UnsupportedEncodingException :- "
							+ e);
					e.printStackTrace();
				}
				ma10AdapterItems.notifyDataSetChanged();
			}

		}
	}

	/**
	 * Any reminderType other than "timer" counts as the alarm tab. The tab goes in
	 * "selectedTabValue", the id in "Id" when editing, and isUpdating picks which request code
	 * comes back in onActivityResult.
	 */
	private void addNewTimerAlarm(String textToFill, String Id,
			boolean isUpdating) {
		Intent intent = new Intent(mContext, MA10AddNew.class);

		if (reminderType.equalsIgnoreCase(TYPE_TIMER))
			selectedTabID = BTN_TIMER_ID;
		else {
			selectedTabID = BTN_ALARM_ID;
		}

		intent.putExtra("selectedTabValue", selectedTabID);

		if (Id != null) {
			intent.putExtra("Id", Id);
		}

		if (isUpdating)
			startActivityForResult(intent, UPDATE_ITEM);
		else
			startActivityForResult(intent, ADD_NEW_ITEM);
	}

	/**
	 * Without a reboot it saves the instance id, base directory, book id, book name and database
	 * path to preferences; after a reboot it restores instance id, book id and base directory
	 * (joined with the book id) from them. It reads preferences through mContext, so mContext must
	 * already be set.
	 */
	private DBProcessor initDB(Context context, boolean fromDeviceReboot) {

		mSharedPreferences = mContext.getSharedPreferences("ma10InstanceId",
				Activity.MODE_PRIVATE);

		if (!fromDeviceReboot) {

			storeInstanceId(mContext, instanceId);
			storeBaseDirectory(mContext, PapyrusConst.PAPYRUS_BASE_DIRECTORY);
			storeBookId(mContext, PapyrusConst.CURRENT_BOOK_ID);
			storeBookName(mContext, PapyrusConst.APP_NAME);
			storeBookDbPath(mContext);

		} else {
			instanceId = getInstanceId(context);
			PapyrusConst.CURRENT_BOOK_ID = getBookId(mContext);
			PapyrusConst.PAPYRUS_BASE_DIRECTORY = getFromStoredBaseDirPref(mContext)
					+ "/" + PapyrusConst.CURRENT_BOOK_ID;
		}

		DBProcessor dbProcessor = new DBProcessor(context, 1);

		// A null instance id yields the bare name "MA10_".
		MA10_TABLE_NAME = "MA10_" + (instanceId != null ? TextUtils
				.replaceWith(instanceId, "-", "") : "");
		Utils.Logd("ma10Table : ", "ma10Table : " + MA10_TABLE_NAME);

		// StartTime and EndTime hold epoch milliseconds as text, Status is an integer defaulting
		// to 0, and TimeRemaining holds milliseconds as text; the table is created only if absent.
		String createTableQuery = "CREATE TABLE IF NOT EXISTS '"
				+ MA10_TABLE_NAME + "'"
				+ "('Id' TEXT PRIMARY KEY NOT NULL UNIQUE,"
				+ "'Title' TEXT ,'Interval' TEXT,'StartTime' DATETIME,"
				+ "'EndTime' DATETIME,'Type' TEXT,'PapertrellInternalLink' TEXT,"
				+ "'EventIdentifier' TEXT,'Status' INTEGER DEFAULT 0,'TimeRemaining' TEXT)";
		Boolean.valueOf(dbProcessor.executeDBManagement(createTableQuery));
		// The shared settings table is created alongside, through the same DBProcessor.
		dbProcessor.executeDBManagement(Utils.getSettingsTableQuery());

		return dbProcessor;
	}

	/**
	 * Gives the add button and the header image the app's top bar height; both views must sit in a
	 * FrameLayout for these casts to hold.
	 */
	private void configUI() {
		FrameLayout.LayoutParams btnAddNewParam = (FrameLayout.LayoutParams) btnAddNew
				.getLayoutParams();
		btnAddNewParam.height = PapyrusConst.layoutHeights.getTopBarHeight();
		btnAddNew.setLayoutParams(btnAddNewParam);

		FrameLayout.LayoutParams ivHeaderParam = (FrameLayout.LayoutParams) ivHeaderBG
				.getLayoutParams();
		ivHeaderParam.height = PapyrusConst.layoutHeights.getTopBarHeight();
		ivHeaderBG.setLayoutParams(ivHeaderParam);
	}

	/**
	 * Applies the parsed properties: images capped at screen width plus 50, header text limited to
	 * screen width minus 150, and the configured empty-list text.
	 */
	private void setUI() {
		DisplayUtils.setCurrentScreenDimension(mContext);
		Bundle budnle = new Bundle();
		budnle.putInt("maxWidth",
				DisplayUtils.CURRENT_DISPLAY_WIDTH + 50);

		BitmapUtils.setBackgroundImage(mContext, backgroundImage, ivBG, budnle);
		BitmapUtils.setHeaderImage(mContext, headerImage, ivHeaderBG, budnle);
		TextUtils.setHeaderTextProperties(tvHeaderTitle, headerTxtColor,
				headerTitle, DisplayUtils.CURRENT_DISPLAY_WIDTH - 150,
				showHeaderTitle);
		tvaddrecords.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

					}
				});
		tvaddrecords.setText(textAddrecords);
	}

	/**
	 * Values other than "timer" or "alarm" leave both tab opacities as they were.
	 */
	@SuppressLint("NewApi")
	private void setButtonStatus(String reminderType) {

		if (reminderType.equalsIgnoreCase(TYPE_TIMER)) {
			setButtonApha(btnTimer, true);
			setButtonApha(btnAlarm, false);
		
		} else if (reminderType.equalsIgnoreCase(TYPE_ALARM)) {
			setButtonApha(btnAlarm, true);
			setButtonApha(btnTimer, false);
			
		}

	}

	/**
	 * On Yes it deletes the row, then stops a running timer through the service and the row
	 * object, or cancels an alarm through setOrStopAlarm with its stop flag set, then reloads the
	 * current type and refreshes. The row lookup happens before bindList, while the deleted row is
	 * still in the in-memory list.
	 */
	private void showDeleteAlert(final String timerID, String timerTitle,
			final String type, final String interval) {

		new ShowAlert(mContext,
				"Do you want to delete '" + timerTitle + "'?", "Yes", "No", "",
				new ShowAlert.ShowAlertListener() {

					@Override
					public void onPositiveBtnClicked() {

						dbProcessor.executeDBManagement("delete from "
								+ MA10_TABLE_NAME + " where Id='"
								+ escapeQuotes(timerID) + "'");
						try {

							if (type.equalsIgnoreCase(MA10.TYPE_TIMER) ) {
								if (Ma10IntentService.mapRunningTimer
										.containsKey(timerID)) {

									stopTimer(timerID);
									arrTimerReminderDBData.get(
											ma10AdapterItems
													.getPositionById((timerID)))
											.stopTimerAlarm(timerID, mContext);
								}
							}
							else if (type.equalsIgnoreCase(MA10.TYPE_ALARM)){
								Log.v("firstTime", "firstTime_setOrStopAlarm_onShowDeleteAlert");
								MA10AddNew.setOrStopAlarm(false, mContext, timerID, 0, "", interval, type, true);
							}

							bindList(reminderType);

						} catch (UnsupportedEncodingException e) {
							CustomLog.writeCustomLog("MA10 showDeleteAlert :- "
									+ e);
							e.printStackTrace();
						}
						ma10AdapterItems
								.notifyDatasetChanged(arrTimerReminderDBData);
					}

					@Override
					public void onNegativeBtnClicked() {
					}
				});

	}

	/**
	 * "forceStopOnly" asks the service to stop this timer's countdown.
	 */
	private void stopTimer(String id) {
		Intent i = new Intent(mContext, Ma10IntentService.class);
		i.putExtra("id", id);
		i.putExtra("forceStopOnly", true);
		startTimerService(i);
	}

	/**
	 * Start and reset both restart the full interval from now; e.g. interval "00:01:30" gives
	 * 90000 ms and EndTime now + 90000. Reset writes Status 0 and zero remaining, a plain start
	 * writes Status 1; then the service is told the interval in milliseconds.
	 */
	private void startTimer(String timerId, String interval, boolean isReset) {

		// update start time on DB

		long startTime = System.currentTimeMillis();
		long timeInMillis = convertTimeformatToMillis(interval);
		long endTime = startTime + timeInMillis;

		String query;

		if (isReset)
			query = "update " + MA10_TABLE_NAME + " set StartTime='"
					+ startTime + "',EndTime='" + endTime
					+ "',Status='0',TimeRemaining='0' WHERE Id='"
					+ escapeQuotes(timerId) + "'";
		else
			query = "update " + MA10_TABLE_NAME + " set StartTime='"
					+ startTime + "',EndTime='" + endTime
					+ "',Status='1' WHERE Id='" + escapeQuotes(timerId) + "'";

		try {
			dbProcessor.executeDBManagement(query);
		} catch (Exception e) {

			CustomLog.writeCustomLog("MA10 startTimer :- " + e);

			myDataBaseReboot.rawQuery(query, null);
		}

		Intent i = new Intent(mContext, Ma10IntentService.class);
		i.putExtra("id", timerId);
		i.putExtra("isReset", isReset);
		i.putExtra("interval", timeInMillis);

		startTimerService(i);
	}

	/**
	 * Counts down what remained at pause: with timeRemaining 42000, EndTime becomes now + 42000
	 * and Status 1, and the service receives 42000 as the interval.
	 */
	private void resumeTimer(String timerId, long timeRemaining) {

		// update start time on DB

		long startTime = System.currentTimeMillis();
		long endTime = startTime + timeRemaining;

		String query = "update " + MA10_TABLE_NAME + " set StartTime='"
				+ startTime + "',EndTime='" + endTime
				+ "',Status='1' WHERE Id='" + escapeQuotes(timerId) + "'";

		try {
			dbProcessor.executeDBManagement(query);
		} catch (Exception e) {

			CustomLog.writeCustomLog("MA10 resumeTimer :- " + e);

			myDataBaseReboot.rawQuery(query, null);
		}

		Intent i = new Intent(mContext, Ma10IntentService.class);
		i.putExtra("id", timerId);
		i.putExtra("interval", timeRemaining);
		startTimerService(i);
	}

	/**
	 * Sends only the id (plus the table name); nothing is written here, since the table is updated
	 * when the pause broadcast, event 4, arrives with the remaining time.
	 */
	private void pauseTimer(String id) {
		Intent i = new Intent(mContext, Ma10IntentService.class);
		i.putExtra("id", id);
		startTimerService(i);
	}

	/**
	 * Handles row buttons: the view's tag is the list position, and the id at that position is
	 * resolved back to a position through the adapter. Codes 1 to 4 start, resume, pause and reset
	 * timers, 5 deletes, 6 and 7 switch alarms on and off, and 8 opens the row's link.
	 */
	@SuppressLint("NewApi")
	public void buttonClicked(View v, int buttonID) {
		final int position = (Integer) v.getTag();

		final String timerID = arrTimerReminderDBData.get(position).getId();
		final int positionByID = ma10AdapterItems.getPositionById(timerID);

		final String remainingInterval = arrTimerReminderDBData.get(
				positionByID).getTimerReminderInterval();
		final long timeRemaining = arrTimerReminderDBData
				.get(positionByID).getTimeRemaining();
		
		Log.v("TIMER","START   ");
		Log.v("TIMER","Position : "+position);
		Log.v("TIMER","Timer ID : "+timerID);
		Log.v("TIMER","Position by Timer ID : "+positionByID);
		Log.v("TIMER","Remaining Interval : "+remainingInterval);
		Log.v("TIMER","Time Remaining : "+timeRemaining);
		Log.v("TIMER","END");

		switch (buttonID) {
		case 1: 
			// Timer actions do nothing for alarm rows.
			runOnUiThread(new Runnable() {
				public void run() {
					if (arrTimerReminderDBData.get(positionByID).getType()
							.equalsIgnoreCase(TYPE_TIMER)) {
						startTimer(timerID, remainingInterval, false);
					}

				}

			});

			break;
		case 2:  
			runOnUiThread(new Runnable() {
				public void run() {
					if (arrTimerReminderDBData.get(positionByID).getType()
							.equalsIgnoreCase(TYPE_TIMER)) {
						resumeTimer(timerID, timeRemaining);
					}

				}

			});
			
			break;

		case 3:
			 
			runOnUiThread(new Runnable() {
				public void run() {
					if (arrTimerReminderDBData.get(positionByID).getType()
							.equalsIgnoreCase(TYPE_TIMER)) {
						pauseTimer(timerID);
					}

				}

			});

			break;

		case 4:
			
			
			runOnUiThread(new Runnable() {
				public void run() {
					if (arrTimerReminderDBData.get(positionByID).getType()
							.equalsIgnoreCase(TYPE_TIMER)) {

						// The in-memory row is cleared before the reset restart so the list shows
						// a stopped timer until the service reports back.
						arrTimerReminderDBData.get(position).setStatus(0);
						arrTimerReminderDBData.get(position).setTimeRemaining(0);
						
						startTimer(timerID, remainingInterval, true);
					}

				}

			});

			

			break;
			
		case 5:

			runOnUiThread(new Runnable() {
				public void run() {
					showDeleteAlert(timerID,
							arrTimerReminderDBData.get(position)
									.getTimerReminderTitle(),
							arrTimerReminderDBData.get(position).getType(),
							arrTimerReminderDBData.get(position)
									.getTimerReminderInterval());

				}

			});

			break;

		case 6:

			long endTimeSeconds = (long) (0.001 * Long
					.parseLong(arrTimerReminderDBData.get(positionByID)
							.getEndTime()));

			// Switching an alarm on writes Status 1 in table and memory, but registers it with the
			// system only while its EndTime is not yet past.
			if (arrTimerReminderDBData.get(positionByID).getType()
					.equalsIgnoreCase(TYPE_ALARM)) {
				String query = "update " + MA10_TABLE_NAME + " set Status='1',"
						+ "TimeRemaining='0' WHERE Id='"
						+ escapeQuotes(arrTimerReminderDBData.get(positionByID).getId()) + "'";

				dbProcessor.executeDBManagement(query);

				arrTimerReminderDBData.get(positionByID).setStatus(1);
				
				Log.v("firstTime", "firstTime_setOrStopAlarm_onToggleON");

				if (Long.parseLong(arrTimerReminderDBData.get(positionByID)
						.getEndTime()) >= System.currentTimeMillis()) {
					MA10AddNew.setOrStopAlarm(false, mContext, timerID,
							Long.parseLong(arrTimerReminderDBData
									.get(positionByID).getEndTime()),
							arrTimerReminderDBData.get(positionByID)
									.getTimerReminderTitle(),
							arrTimerReminderDBData.get(positionByID)
									.getTimerReminderInterval(), 
									arrTimerReminderDBData.get(positionByID).getType(), false);
				}
			}

			break;

		case 7:

			if (arrTimerReminderDBData.get(positionByID).getType()
					.equalsIgnoreCase(TYPE_ALARM)) {
				// Switching off writes Status 0 and cancels the registration with time 0 and the
				// stop flag set.
				String query = "update " + MA10_TABLE_NAME + " set Status='0',"
						+ "TimeRemaining='0' WHERE Id='"
						+ escapeQuotes(arrTimerReminderDBData.get(positionByID).getId()) + "'";

				dbProcessor.executeDBManagement(query);

				arrTimerReminderDBData.get(position).setStatus(0);
				
				Log.v("OFF", "OFF_insideToggle_OFF");

				MA10AddNew.setOrStopAlarm(false, mContext, timerID, 0,
						arrTimerReminderDBData.get(positionByID)
								.getTimerReminderTitle(),
						arrTimerReminderDBData.get(positionByID)
								.getTimerReminderInterval(),
						arrTimerReminderDBData.get(positionByID).getType(),
						true);
			}

			break;

		case 8:

			isListItemClicked = true;

			TimerRemiderData currItem = arrTimerReminderDBData.get(position);

			String internalLink = currItem.getPapertrellInternalLink();
			if (internalLink != null) {
				try {
					// Links starting with "papertrell" go to CustomWebClient; any other link is
					// opened through NavigateToComponentAsynch, on the thread pool when
					// Utils.doExecuteOnExecutor allows it.
					internalLink = URLDecoder.decode(internalLink, "utf-8");
					if (internalLink.startsWith("papertrell") == true) {
						CustomWebClient.getInstance().processUrl(mContext,
								internalLink, null);
					} else {
						if (Utils.doExecuteOnExecutor()) {
							(new NavigateToComponentAsynch()).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] { internalLink });
						} else {
							(new NavigateToComponentAsynch())
									.execute(new String[] { internalLink });
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Builds the adapter on first call and refreshes it afterwards. The first build also performs
	 * the one-time start, re-registration and resume pass, then scrolls to the row inserted from
	 * parameters; the empty view is updated in every case.
	 */
	private void setAdapter() {
		
		Log.v("firstTime", "firstTime_onsetadapter");
		
		
		if (ma10AdapterItems == null) {

			if (isBindingFirstTime) {

				// Indexes come from hmapStartNowIds as rewritten by bindList, so they point into
				// the list as it was just loaded.
				for (Map.Entry<String, Integer> elem : hmapStartNowIds
						.entrySet()) {
					int pos = elem.getValue();
					startTimer(arrTimerReminderDBData.get(pos).getId(),
							arrTimerReminderDBData.get(pos)
									.getTimerReminderInterval(), false);
				}

				// When the component is fixed to alarms, every listed alarm that is switched on is registered again
				// with its stored EndTime as the trigger time.
				if (reminderType.equalsIgnoreCase(TYPE_ALARM)) {
					
					Log.v("arraySize", "arraySize "+arrTimerReminderDBData.size());
					
					if(arrTimerReminderDBData.size() > 0){
					
					TimerRemiderData data = arrTimerReminderDBData.get(arrTimerReminderDBData.size()-1);
					
					

					
						Log.v("firstTime","firstTime_onbindingfirst_setadapter_onSetOrStopAlarm");

					
					
					for (TimerRemiderData elem : arrTimerReminderDBData) {
						if (elem.getStatus() == 1) {
							MA10AddNew.setOrStopAlarm(false, mContext, elem.getId(),
									Long.parseLong(elem.getEndTime()),
									elem.getTimerReminderTitle(),
									elem.getTimerReminderInterval(), elem.getType(),
									false);
						}
					}
				}

				}

				// This resumes timers (not alarms, also Status 1) that were running and whose end lies ahead, using
				// the time left. For example, an EndTime 10 000 ms from now resumes with 10000.
				// Timers already in Ma10IntentService.mapRunningTimer are skipped so the same
				// timer does not count down twice.
				for (TimerRemiderData elem : arrTimerReminderDBData) {

					if (elem.getStatus() == 1 && elem.getType().equalsIgnoreCase(TYPE_TIMER)) {
						if (Long.parseLong(elem.getEndTime()) > System
								.currentTimeMillis()) {
							if (!Ma10IntentService.mapRunningTimer
									.containsKey(elem.getId())) {
								resumeTimer(
										elem.getId(),
										Long.parseLong(elem.getEndTime())
												- System.currentTimeMillis());
							}
						}
					}
				}
				isBindingFirstTime = false;
			}
			// The adapter gets the shared row list, the parsed button text colour, white as second
			// colour, this activity and the list view.
			ma10AdapterItems = new MA10Adapter(mContext,
					R.layout.ma10_table_item, arrTimerReminderDBData,
					btnTextColor, "#ffffff", this, lvContent);
			lvContent.setAdapter(ma10AdapterItems);

			if (IdFromInternalLink != null) {
				lvContent.setSelection(ma10AdapterItems
						.getPositionById(IdFromInternalLink));
				Log.v("posFromInternalLink",
						"posFromInternalLink "
								+ IdFromInternalLink
								+ " : "
								+ ma10AdapterItems
										.getPositionById(IdFromInternalLink));
			}

		} else {
			
			Log.v("firstTime","firstTime_onsetadapter_else");
			
			ma10AdapterItems.notifyDatasetChanged(arrTimerReminderDBData);
		}

		// An empty list shows the fixed prompt in place of the configured text.
		if (arrTimerReminderDBData != null && arrTimerReminderDBData.size() < 1) {
			tvaddrecords.setText("Nothing here yet... Add new!");
			tvaddrecords.setVisibility(View.VISIBLE);
		} else {
			tvaddrecords.setVisibility(View.GONE);
		}

	}

	/**
	 * A null or empty type selects every row; otherwise only rows whose Type equals the lowercased
	 * type. It also stores the type in the field, clears the shared list and refills it row by
	 * row.
	 */
	@SuppressLint("DefaultLocale")
	private void bindList(String reminderType)
			throws UnsupportedEncodingException {

		String query;
		
		Log.v("firstTime", "firstTime_onBindList");
		
		if (reminderType == null || reminderType.equals("")) {

			query = "select * from '" + MA10_TABLE_NAME + "'";
		} else
			query = "select * from '" + MA10_TABLE_NAME + "' where Type= '"
					+ escapeQuotes(reminderType.toLowerCase()) + "'";

		this.reminderType = reminderType;

		Cursor c = dbProcessor.executeQuery(query);
		arrTimerReminderDBData.clear();

		if (c != null && c.moveToFirst()) {
			do {
				String Id = c.getString(c.getColumnIndex("Id"));
				// Title and link were encoded when inserted and are URL-decoded here.
				String timerReminderTitle = URLDecoder.decode(
						c.getString(c.getColumnIndex("Title")), "utf-8");
				String timerReminderInterval = c.getString(c
						.getColumnIndex("Interval"));

				String timerReminderStartTime = c.getString(c
						.getColumnIndex("StartTime"));
				String timerReminderEndTime = c.getString(c
						.getColumnIndex("EndTime"));

				String timerReminderType = c.getString(c.getColumnIndex("Type"));
				String timerReminderEventIdentifier = c.getString(c
						.getColumnIndex("EventIdentifier"));

				String papertrellInternalLink = c.getString(c
						.getColumnIndex("PapertrellInternalLink"));

				int status = 0;
				status = c.getInt(c.getColumnIndex("Status"));

				// During the first binding a queued start-now id gets its index in this freshly
				// filled list (the size before adding, so the third row gets 2); a Status other
				// than 0 shows it already ran, so it is dropped and setAdapter does not start it
				// again.
				if (isBindingFirstTime && hmapStartNowIds.containsKey(Id)) {

					if (status != 0)
						hmapStartNowIds.remove(Id);
					else
						hmapStartNowIds.put(Id, arrTimerReminderDBData.size());

				}

				String timeRemainingStr = c.getString(c
						.getColumnIndex("TimeRemaining"));

				long timeRemaining = 0;

				// An empty or non-numeric TimeRemaining, such as the '' written on insert, leaves
				// 0 and is logged.
				try {
					timeRemaining = Long.parseLong(timeRemainingStr);
				} catch (Exception e) {
					CustomLog.writeCustomLog("MA10 bindList :- " + e);
				}

				if (papertrellInternalLink != null) {
					try {
						papertrellInternalLink = URLDecoder.decode(
								papertrellInternalLink, "utf-8");
					} catch (UnsupportedEncodingException e) {
						CustomLog.writeCustomLog("MA10 bindList :- " + e);

						e.printStackTrace();
					}
				}

				TimerRemiderData timerReminderData = new TimerRemiderData(Id,
						timerReminderTitle, timerReminderInterval,
						timerReminderStartTime, timerReminderEndTime,
						timerReminderType, papertrellInternalLink,
						timerReminderEventIdentifier, status, timeRemaining);

				arrTimerReminderDBData.add(timerReminderData);

			} while (c.moveToNext());

		}
		if (c != null) {
			c.close();
		}
	}

	/**
	 * Shows a progress dialog, then off the UI thread parses properties, loads the background
	 * bitmap and binds the list, passing UI work to the main thread through publishProgress and
	 * onPostExecute.
	 */
	@SuppressLint("DefaultLocale")
	public class ParsepropertiesAsync extends
			AsyncTask<Void, Void, javax.xml.transform.Result> {

		private ProgressDialog pdDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdDialog = Utils
					.getNewProgressDialog(mContext, "", false, true);
			pdDialog.show();

		}

		@SuppressLint("DefaultLocale")
		@Override
		protected javax.xml.transform.Result doInBackground(Void... params) {
			
			parseProperties();

			Bundle bundle = Utils.getBundleImageExtra();
			// The background is loaded at up to twice the screen width, with "#999999" as its
			// colour.
			bundle.putInt("maxWidth",
					PapyrusConst.SCREEN_WIDTH * 2);
			bundle.putString("Color", "#999999");
			bmpBackground = BitmapUtils.getBackgroundImage(mContext,
					backgroundImage, bundle);
			// Triggers onProgressUpdate on the UI thread so header and background are applied
			// before the list is bound.
			publishProgress();

			// A type from the incoming extras wins over the ReminderType property when choosing
			// which rows to load.
			if (reminderTypeInternallink != null
					&& !reminderTypeInternallink.equals("")) {
				try {
					bindList(reminderTypeInternallink.toLowerCase());
				} catch (UnsupportedEncodingException e) {
					CustomLog.writeCustomLog("MA10 UnsupportedEncodingException :- "
							+ e);
					e.printStackTrace();
				}
			} else {
				try {
					bindList(reminderType);
				} catch (UnsupportedEncodingException e) {
					CustomLog.writeCustomLog("MA10 UnsupportedEncodingException :- "
							+ e);
					e.printStackTrace();
				}
			}
			return null;

		}

		@SuppressLint("DefaultLocale")
		@Override
		protected void onPostExecute(javax.xml.transform.Result result) {
			super.onPostExecute(result);
			pdDialog.dismiss();
			pdDialog = null;

			// A ReminderType property of timer or alarm fixes the component to that type, so both
			// tabs are hidden.
			if (reminderType != null) {
				if (reminderType.equalsIgnoreCase(TYPE_TIMER)) {

					btnAlarm.setVisibility(View.GONE);
					btnTimer.setVisibility(View.GONE);

				}
				if (reminderType.equalsIgnoreCase(TYPE_ALARM)) {

					btnAlarm.setVisibility(View.GONE);
					btnTimer.setVisibility(View.GONE);

				}
			}

			// Without a ReminderType property both tabs are shown and the timer rows are loaded,
			// here on the UI thread.
			if (reminderType == null || reminderType.equals("")) {

				btnAlarm.setVisibility(View.VISIBLE);
				btnTimer.setVisibility(View.VISIBLE);

				reminderType = TYPE_TIMER;
				try {
					bindList(reminderType);
				} catch (UnsupportedEncodingException e) {
					CustomLog.writeCustomLog("MA10 UnsupportedEncodingException :- "
							+ e);
					e.printStackTrace();
				}
			}

			if (drSelector != null)
				lvContent.setSelector(drSelector);

			if (arrTimerReminderDBData != null) {
				setAdapter();
				// Tab opacity follows the type from the extras when one was given.
				if (reminderTypeInternallink != null)
					setButtonStatus(reminderTypeInternallink.toLowerCase());
				else
					setButtonStatus(reminderType);
			}

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			setAddNewBtnBG();
			setUI();
		}
	}

	/**
	 * Takes the first map of the ComponentProperties section. Defaults: white button and header
	 * text, the home component's header image, "#ffffff" background, "" reminder type and a
	 * "#44bbbbbb" selector; an unreadable button colour falls back to 0xFFFFFF. When no properties
	 * exist, none of these fields change.
	 */
	private void parseProperties() {

		ArrayList<HashMap<String, String>> propertymaplist = DataProcessor
				.parseProperties("/sections/section[@name='ComponentProperties']/properties",
						componentData);
		if (propertymaplist != null && propertymaplist.size() > 0) {
			mapProperties = propertymaplist.get(0);
			try {
				btnTextColor = TextUtils.parseStringToColor(
						mapProperties.get("ButtonTextColor"), "#ffffff");
			} catch (Exception e) {
				btnTextColor = 0xFFFFFF;
			}
			headerTitle = Utils.getKeyValue(mapProperties, "HeaderText", "");
			headerTxtColor = TextUtils.parseStringToColor(Utils.getKeyValue(
					mapProperties, "HeaderTextColor", "#ffffff"), "#ffffff");
			headerImage = Utils.getKeyValue(mapProperties, "HeaderBackground",
					HomeComponentProperties.getInstance().getHeaderImagePath());
			backgroundImage = Utils.getKeyValue(mapProperties, "BgImage",
					"#ffffff");
			
			reminderType = Utils.getKeyValue(mapProperties, "ReminderType", "");
			drSelector = ColorUtils
					.getLVSelector(
							mContext,
							Utils.getKeyValue(mapProperties,
									"SelectedItemColor", "#44bbbbbb"));

		}

	}

	/**
	 * Opens a non-papertrell link in the background, showing the activity's progress dialog from
	 * init for the duration and hiding it afterwards.
	 */
	private class NavigateToComponentAsynch extends
			AsyncTask<String, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pdDialog.hide();
		}

		@Override
		protected Void doInBackground(String... param) {

			try {
				NavigateToComponent.getInstance().navigateToComponent(mContext,
						URLDecoder.decode(param[0], "utf-8"), false, null);
			} catch (UnsupportedEncodingException e) {
				CustomLog.writeCustomLog("MA10 NavigateToComponent:- " + e);
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdDialog.show();
		}
	}

	/**
	 * Each store method writes one key to the "ma10InstanceId" file through the static handle and
	 * commits synchronously; the Context parameter is not read.
	 */
	public void storeInstanceId(Context mContext, String instanceId) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("instanceId", instanceId);
		editor.commit();
	}

	public void storeBaseDirectory(Context mContext, String baseDirectory) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("baseDirectory", baseDirectory);
		editor.commit();
	}

	public void storeBookId(Context mContext, String BookId) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("bookId", BookId);
		editor.commit();
	}

	private void storeBookName(Context mContext, String BookName) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("bookName", BookName);
		editor.commit();
	}

	/**
	 * Uses a separate "ma10DbPath" file whose key is the absolute path of the book's
	 * PapertrellExtras.sqlite and whose value is the instance id; storing again for the same path
	 * replaces the earlier instance. onDeviceReboot walks these entries.
	 */
	private void storeBookDbPath(Context mContext) {

		SharedPreferences mSharedPreferenceDBPath = mContext
				.getSharedPreferences("ma10DbPath", Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = mSharedPreferenceDBPath.edit();

		editor.putString(
				new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/"
						+ PapyrusConst.CURRENT_BOOK_ID + "/"
						+ "PapertrellExtras.sqlite").getAbsolutePath(),
				instanceId);
		editor.commit();
	}

	/**
	 * Static readers of the "ma10InstanceId" file; each returns "" when its key was never stored.
	 */
	public static String getBookId(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("ma10InstanceId",
				Activity.MODE_PRIVATE);
		return prefs.getString("bookId", "");
	}

	public static String getBookName(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("ma10InstanceId",
				Activity.MODE_PRIVATE);
		return prefs.getString("bookName", "");
	}

	public static String getFromStoredBaseDirPref(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("ma10InstanceId",
				Activity.MODE_PRIVATE);
		return prefs.getString("baseDirectory", "");
	}

	public static String getInstanceId(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("ma10InstanceId",
				Activity.MODE_PRIVATE);
		return prefs.getString("instanceId", "");
	}

	/**
	 * Re-arms reminders outside the screen: restores the shared settings from preferences, then
	 * treats each stored database path with its instance id, overwriting the instanceId field on
	 * each pass.
	 */
	public void onDeviceReboot(Context context, boolean isFromOnStart) {
		mContext = context;
		mSharedPreferences = context.getSharedPreferences("ma10InstanceId",
				Activity.MODE_PRIVATE);
		
		Log.v("devicereboot", "devicereboot_beforeinitDB");
		
		instanceId = getInstanceId(context);
		PapyrusConst.CURRENT_BOOK_ID = getBookId(context);
		PapyrusConst.PAPYRUS_BASE_DIRECTORY = getFromStoredBaseDirPref(context);
		PapyrusConst.APP_NAME = getBookName(mContext);

		SharedPreferences prefs = mContext.getSharedPreferences("ma10DbPath",
				Activity.MODE_PRIVATE);
		Map<String, ?> keys = prefs.getAll();

		for (Map.Entry<String, ?> entry : keys.entrySet()) {
			Utils.Logd("map values", entry.getKey() + ": "
					+ entry.getValue().toString());
			instanceId = (String) entry.getValue();
			resetAlarmOnReboot(entry.getKey(), (String) entry.getValue(),
					context);

		}
	}

	/**
	 * Opens the database file directly, skips a missing file or a missing table, and checks every
	 * row. Time left is EndTime minus now; for instance, EndTime 60000 ms ahead gives 60000. A
	 * non-numeric EndTime leaves 0 and is treated as past.
	 */
	private void resetAlarmOnReboot(String dbPath, String instanceId,
			Context context) {
		
		Log.v("devicereboot", "devicereboot_afterinitDB");
		Log.v("dbfile", "dbfile"+dbPath);
		
		File dbfile = new File(dbPath);

		if (dbfile.exists()) {
			SQLiteDatabase myDataBase = SQLiteDatabase.openOrCreateDatabase(
					dbPath, null);

			MA10_TABLE_NAME = "MA10_"
					+ (instanceId != null ? TextUtils.replaceWith(instanceId,
							"-", "") : "");

			// Counts tables of this name in sqlite_master; 0 means this instance never created its
			// table in this file.
			String tQuery = "SELECT count(name) as tableCount FROM sqlite_master "
					+ "WHERE type='table' AND name='" + MA10_TABLE_NAME + "'";

			Cursor mtableCount = myDataBase.rawQuery(tQuery, null);
			String query = "select * from '" + MA10_TABLE_NAME + "'";

			int tableCount = 0;

			if (mtableCount != null && mtableCount.moveToFirst()) {

				tableCount = mtableCount.getInt(mtableCount
						.getColumnIndex("tableCount"));

			}
			if (mtableCount != null) {
				mtableCount.close();
			}

			if (tableCount > 0) {

				Cursor c = myDataBase.rawQuery(query, null);
				
				Log.v("devicereboot", "devicereboot_afterCursor");

				long rightnow = System.currentTimeMillis();

				if (c != null && c.moveToFirst()) {
					do {
						String Id = c.getString(c.getColumnIndex("Id"));
						String timerReminderTitle = "";
						try {
							timerReminderTitle = URLDecoder.decode(c
									.getString(c.getColumnIndex("Title")),
									"utf-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						String timerReminderInterval = c.getString(c
								.getColumnIndex("Interval"));

						String timerReminderStartTime = c.getString(c
								.getColumnIndex("StartTime"));
						String timerReminderEndTime = c.getString(c
								.getColumnIndex("EndTime"));

						String timerReminderType = c.getString(c
								.getColumnIndex("Type"));
						String timerReminderEventIdentifier = c.getString(c
								.getColumnIndex("EventIdentifier"));

						String papertrellInternalLink = c.getString(c
								.getColumnIndex("PapertrellInternalLink"));

						int status = c.getInt(c.getColumnIndex("Status"));

						String timeRemainingStr = c.getString(c
								.getColumnIndex("TimeRemaining"));

						if (papertrellInternalLink != null) {
							try {
								papertrellInternalLink = URLDecoder.decode(
										papertrellInternalLink, "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}

						Log.v("DEVICE REBOOTED", "     ");
						Log.v("DEVICE REBOOTED", " *** START ***");
						Log.v("DEVICE REBOOTED", "Id --> " + Id);
						Log.v("DEVICE REBOOTED", "timerReminderTitle --> "
								+ timerReminderTitle);
						Log.v("DEVICE REBOOTED", "timerReminderInterval --> "
								+ timerReminderInterval);
						Log.v("DEVICE REBOOTED", "timerReminderStartTime --> "
								+ timerReminderStartTime);
						Log.v("DEVICE REBOOTED", "timerReminderEndTime --> "
								+ timerReminderEndTime);
						Log.v("DEVICE REBOOTED", "timerReminderType --> "
								+ timerReminderType);
						Log.v("DEVICE REBOOTED",
								"timerReminderEventIdentifier --> "
										+ timerReminderEventIdentifier);
						Log.v("DEVICE REBOOTED",
								"papertrellInternalLink --> "
										+ papertrellInternalLink);
						Log.v("DEVICE REBOOTED", "status --> " + status);
						Log.v("DEVICE REBOOTED", "timeRemainingStr --> "
								+ timeRemainingStr);
						Log.v("DEVICE REBOOTED", "rightnow -->  " + rightnow);
						long time = 0;
						try {
							time = Long.parseLong(timerReminderEndTime)
									- rightnow;
						} catch (Exception ex) {

						}
						Log.v("DEVICE REBOOTED", "time -->  " + time);
						Log.v("DEVICE REBOOTED", "**** END **** ");

						long timeRemaining = 0;

						try {
							timeRemaining = Long.parseLong(timeRemainingStr);
						} catch (Exception e) {
						}

						TimerRemiderData timerReminderData = new TimerRemiderData(
								Id, timerReminderTitle,
								timerReminderInterval, timerReminderStartTime,
								timerReminderEndTime, timerReminderType,
								papertrellInternalLink,
								timerReminderEventIdentifier, status,
								timeRemaining);

						// Types are matched exactly here, unlike the case-insensitive checks
						// elsewhere.
						if (timerReminderType.equals(TYPE_TIMER)) {
							if (time > 0) {
								if (status == 1) {
									// A running timer with time left is re-armed for exactly that
									// remaining time in milliseconds.
									timerReminderData.setTimerAlarm(false, Id,
											time, context,
											timerReminderTitle,
											timerReminderInterval,
											timerReminderType);
								}
							} else {

								if (status == 1) {

									// A running timer whose end has passed is marked finished,
									// Status 2 with zero remaining, as event 3 does.
									String query1 = "update "
											+ MA10_TABLE_NAME
											+ " set Status='"
											+ 2
											+ "',TimeRemaining='"
											+ 0
											+ "' WHERE Id='" + escapeQuotes(Id) + "'";

									Log.v("update querydevicereboot",
											"update querydevicereboot "
													+ query1 + ", type : "
													+ timerReminderType
													+ ", status :" + status);

									myDataBase.execSQL(query1);
								}
							}
						} else {
							// Only switched-on alarms whose EndTime is still ahead are registered again. Past
							// alarms keep their row but get no new trigger.
							if (timerReminderType.equals(TYPE_ALARM)) {
								if (time > 0 && status == 1) {
									
									Log.v("firstTime","firstTime_setOrStopAlarm_onDeviceReboot");
									
									MA10AddNew.setOrStopAlarm(false, mContext,
											Id,
											Long.parseLong(timerReminderEndTime),
											timerReminderTitle,
											timerReminderInterval,
											timerReminderType,false);
								}
							}
						}

					} while (c.moveToNext());
				}
				if (c != null) {
					c.close();
				}
			}
			// Closed after all rows are handled, or straight away when the table was not found.
			myDataBase.close();
		}
	}

	/**
	 * Handles extras for a given instance from another context without showing the list, such as
	 * adding reminders or clearing the table.
	 */
	@SuppressLint("NewApi")
	public void executeInComponent(Context contextToExecute, String instanceID,
			Bundle bundleExtras, WebView wvLastClicked) {

		AsyncTaskExecutor.executeConcurrently(new ExecuteInComponentAsync(
				contextToExecute, instanceID, bundleExtras), new Void[0]);
	}


	public class ExecuteInComponentAsync extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog pdDialog;
		private Bundle mBundle;

		/**
		 * The constructor sets the outer instanceId and mContext and prepares the database on the
		 * calling thread, so the table exists before doInBackground runs parseExtraData.
		 */
		public ExecuteInComponentAsync(Context contextToExecute,
				String instanceID, Bundle bundleExtras) {
			// initiate variables
			instanceId = instanceID;
			mContext = contextToExecute;
			pdDialog = Utils.getNewProgressDialog(contextToExecute, "", false,
					true);
			mBundle = bundleExtras;
			dbProcessor = initDB(contextToExecute, false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			parseExtraData(mBundle);
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pdDialog.dismiss();
			pdDialog = null;

		}
	}

}
