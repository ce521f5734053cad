/*
 * Builds the quiz footer bar, an inflated layout with a question counter, an elapsed-time label,
 * Enter and Skip buttons and one button per answer option. The host constructs it and then calls
 * goToQuestion for each further question. Option taps update the selection state and the look of
 * the Enter button, and they are reported through QuizOptionsLayoutListener, as are Enter and
 * Skip. A java.util.Timer calls run once a second off the UI thread, and run passes the formatted
 * time to mHandler, which sets the label. Static fields keep the quiz start time and the current
 * question's start and end times for the static getters.
 */
package net.dravafen.papertrell.components.quiz;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.quiz.dataprocessor.QuizOptionData;
import net.dravafen.papertrell.customviews.PButton;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.MathUtils;
import net.dravafen.papertrell.utils.Utils;

public class QuizOptionsFooterLayout extends LinearLayout implements Runnable, View.OnTouchListener {

	/**
	 * Shared by all instances and set only by the constructor while it is still -1. The clock and
	 * getTotTimeInSecs therefore count from the first footer built, unless other code sets it back
	 * to -1.
	 */
	public static long startTime = -1;

	private static long currQStartTime;
	private static long currQEndTime;
	private Timer myTimer;
	private PTextView txtTextQuestionCount;
	private ImageView ivFooterBG;
	/**
	 * Static, so it holds the Enter button of the most recently constructed footer.
	 */
	public static PButton enterButton;
	private PButton btnSkip;
	private LinearLayout llOptionContent;
	private PTextView txtTimer;
	private LinearLayout llfooterView;
	private LinearLayout llOptionsHolder;
	private QuizProperties quizProperties;
	private Context mContext;
	private int noOfOptions;
	private int optionWidth;
	private ArrayList<QuizOptionData> arrQuizOptions;
	private boolean allowMultiSelect;
	/**
	 * Ids given to Enter and Skip. Option buttons also use small ids, which is why onOptionClicked
	 * searches only inside llOptionContent.
	 */
	private final int BTN_ENTER = 0;
	private final int BTN_SKIP = 1;
	private final int BUTTON_STATE_ACTIVE = 3;
	private final int BUTTON_STATE_INACTIVE = 4;
	/**
	 * Option buttons kept across questions so createOptionViews can reuse them instead of creating
	 * new ones.
	 */
	private ArrayList<PButton> arrItmes = new ArrayList<PButton>();
	private int optionLeftMargin = 15;
	private QuizOptionsLayoutListener optionsFooterListener;
	private String currQuestionType;
	private static final int ACTIVTE_BTN_COLOR = Color.parseColor("#000000"); 
	private static final int IN_ACTIVTE_BTN_COLOR = Color.parseColor("#ffffff"); 

	private OnClickListener onBtnClicked = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (optionsFooterListener != null) {
				switch (v.getId()) {

				case BTN_ENTER:
					// The end time is recorded before the listener runs, so the listener already
					// sees the finished question's duration through getCurrentQTimeTaken.
					currQEndTime = System.currentTimeMillis();
					optionsFooterListener.onEnterClicked();

					break;

				case BTN_SKIP:
					currQEndTime = System.currentTimeMillis();
					optionsFooterListener.onSkipClicked();
					break;

				}

			}
		}
	};
	/**
	 * Last option chosen in single-select mode, kept so the next choice can switch it back to
	 * inactive.
	 */
	private Button prevOptionView = null;
	/**
	 * Maps option id to button for the current multi-select choice; an empty map means nothing is
	 * chosen.
	 */
	private HashMap<Integer, Button> mapSelectedViews = new HashMap<Integer, Button>();

	private OnClickListener onOptionsSelected = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// The listener is told first, and then the local selection and button looks are
			// updated.
			if (optionsFooterListener != null) {
				optionsFooterListener.onOptionClicked(v.getId());
			}
			onOptionClicked(v.getId());

		}
	};

	public QuizOptionsFooterLayout(Context context, ArrayList<QuizOptionData> arrQuizOptions, QuizOptionsLayoutListener optionsListener, boolean allowMultiSelect, String questionType) {

		super(context);
		this.mContext = context;
		this.optionsFooterListener = optionsListener;
		if (startTime == -1) {
			startTime = System.currentTimeMillis();
		}

		// Order matters. init inflates the views and creates the Timer that initListener
		// schedules, and goToQuestion needs llOptionContent from init.
		init();

		initListener();

		goToQuestion(arrQuizOptions, allowMultiSelect, questionType);

	}

	public void goToQuestion(ArrayList<QuizOptionData> arrQuizOptions, boolean allowMultiSelect, String questionType) {

		// Resets per-question state: the selection map is emptied, old option buttons are
		// detached, and Enter starts inactive until an option is picked.
		mapSelectedViews.clear();
		llOptionContent.setVisibility(View.VISIBLE);
		llOptionContent.removeAllViews();
		this.arrQuizOptions = arrQuizOptions;
		this.allowMultiSelect = allowMultiSelect;
		this.currQuestionType = questionType;
		setEnterButtonState(BUTTON_STATE_INACTIVE);
		// Fill-in-the-blanks questions get no option buttons, and Enter is enabled at once. Other
		// types set noOfOptions to the entry count minus one, and that number drives the width
		// split.
		if (!questionType.equalsIgnoreCase("QuestionType-FillInTheBlanks")) {
			noOfOptions = arrQuizOptions.size() - 1;
			createOptionViews();
		}
		else{
			setEnterButtonState(BUTTON_STATE_ACTIVE);
		}
		// Start of the span that getCurrentQTimeTaken measures, up to the next Enter or Skip
		// click.
		currQStartTime = System.currentTimeMillis();
	}

	public void hideOptions() {
		llOptionContent.setVisibility(View.INVISIBLE);
	}

	private void initListener() {
		enterButton.setId(BTN_ENTER);
		btnSkip.setId(BTN_SKIP);
		enterButton.setOnClickListener(onBtnClicked);
		btnSkip.setOnClickListener(onBtnClicked);
		// Runs every 1000 ms, starting now, on the Timer's own thread, and keeps running until
		// onFinish cancels it.
		myTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				TimerMethod();

			}
		}, 0, 1000);
	}

	private void TimerMethod() {
		this.run();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		llfooterView = (LinearLayout) inflater.inflate(R.layout.quizoptionsfooter, null);

		quizProperties = QuizConst.quizCommonProperties;

		myTimer = new Timer();
		ivFooterBG = (ImageView) llfooterView.findViewById(R.id.ivFooter);
		txtTextQuestionCount = (PTextView) llfooterView.findViewById(R.id.tvQuestionCount);
		llOptionsHolder = (LinearLayout) llfooterView.findViewById(R.id.llOptionsHolder);

		enterButton = (PButton) llfooterView.findViewById(R.id.btnEnter);
		txtTimer = (PTextView) llfooterView.findViewById(R.id.tvTimer);
		btnSkip = (PButton) llfooterView.findViewById(R.id.btnSkip);
		if (!quizProperties.showTimer) {
			this.txtTimer.setVisibility(View.INVISIBLE);
		}

		enterButton.setTypeFace(2);
		btnSkip.setTypeFace(2);

		llOptionContent = (LinearLayout) llfooterView.findViewById(R.id.frmOptionNo);
		// Phones get smaller text and padding than the layout's defaults.
		if (!PapyrusConst.IS_TABLET) {
			txtTextQuestionCount.setTextSize(15);
			txtTimer.setTextSize(15);
			txtTextQuestionCount.setPadding(5, 5, 5, 5);
			txtTimer.setPadding(5, 5, 5, 5);
			btnSkip.setTextSize(15);
			enterButton.setTextSize(15);
		}

		this.addView(llfooterView);

	}

	public void calculateOptionViewWidth() {
		// Skipped when there are no options, which also keeps the division below from dividing by
		// zero.
		if (arrQuizOptions != null && noOfOptions != 0) {
			DisplayUtils.setCurrentScreenDimension(mContext);
			int minWidth = MathUtils.getRatioOf(DisplayUtils.CURRENT_DISPLAY_WIDTH, 75, 480);
			// Screen width, minus one left margin per option plus one more, split evenly. For
			// example, width 480 with 4 options and margin 15 gives (480 - 75) / 4 = 101 px with
			// integer division.
			this.optionWidth = (DisplayUtils.CURRENT_DISPLAY_WIDTH - (noOfOptions * optionLeftMargin + optionLeftMargin)) / noOfOptions;
			// If the options don't fit, each one is held at the minimum width, so the row runs
			// wider than the screen, and the container slides in from the left and keeps its end
			// state.
			if (optionWidth < minWidth) {
				optionWidth = minWidth;
				Animation anim = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				anim.setFillAfter(true);

				llOptionContent.setAnimation(anim);
			}
			// Resizes every kept button, including ones left from earlier questions.
			for (int i = 0; i < arrItmes.size(); i++) {
				PButton btnOption = arrItmes.get(i);
				btnOption.setWidth(optionWidth);
			}
		}
	}

	private void createOptionViews() {
		calculateOptionViewWidth();
		for (int i = 0; i < arrQuizOptions.size(); i++) {
			QuizOptionData option = arrQuizOptions.get(i);
			// Entries flagged isQuestion get no button.
			if (!option.isQuestion) {
				PButton btnOption;
				// Reuses the kept button at the same list index when one exists.
				if (arrItmes.size() > i) {
					btnOption = arrItmes.get(i);
					Utils.Logd("quiz reusing button", "quiz reusing button");
				}
				else {
					btnOption = new PButton(mContext);
					arrItmes.add(btnOption);
					btnOption.setTypeFace(2);
					btnOption.setTextSize(24);
				}
				// The id is the list index minus one, so the entry at index 2 gets id 1.
				// onOptionsSelected passes this id to the listener and to onOptionClicked.
				btnOption.setId(i - 1);
				btnOption.setText(option.propertylist.get(0).get("Number"));
				btnOption.setPadding(5, 5, 5, 5);
				btnOption.setWidth(optionWidth);
				// Every button starts inactive for the new question, including reused buttons that
				// were active before.
				setOptionButtonState(btnOption, BUTTON_STATE_INACTIVE);
				btnOption.setOnClickListener(onOptionsSelected);
				llOptionContent.addView(btnOption);
				// Margins are set after addView because only then does the button hold
				// LinearLayout params from the container. The 15 px left margin matches the margin
				// used in the width calculation.
				LayoutParams llOptionContentparams = (LayoutParams) btnOption.getLayoutParams();
				llOptionContentparams.setMargins(optionLeftMargin, 10, 0, 10);

				btnOption.setLayoutParams(llOptionContentparams);
			}
		}
	}

	public void setQuestionCount(int questionCount, int totalQuestion) {
		txtTextQuestionCount.setText(questionCount + "/" + totalQuestion);
	}

	private void configUI() {
		if (quizProperties != null) {
			BitmapUtils.setImageOrColor(mContext, ivFooterBG, quizProperties.footerBackground, true, null);
		}

	}

	/**
	 * Values other than BUTTON_STATE_ACTIVE and BUTTON_STATE_INACTIVE leave the button unchanged.
	 */
	public void setEnterButtonState(int state) {
		switch (state) {
		case BUTTON_STATE_ACTIVE:
			enterButton.setBackgroundResource(R.drawable.enterbtn_active);
			enterButton.setTextColor(Color.parseColor("#ffffff"));
			break;
		case BUTTON_STATE_INACTIVE:
			enterButton.setBackgroundResource(R.drawable.enterbtn_normal);
			enterButton.setTextColor(Color.parseColor("#BD8794"));
			break;
		}
	}

	public void onOptionClicked(int btnID) {
		// Searching only the options row means Enter and Skip, whose ids 0 and 1 options can also
		// carry, are never matched here.
		Button optionBtn = (Button) llOptionContent.findViewById(btnID);
		if (optionBtn != null) {
			int viewId = optionBtn.getId();
			if (allowMultiSelect) {
				// Multi-select toggles. A second tap removes the option, and Enter turns inactive
				// once nothing is left chosen.
				if (mapSelectedViews.containsKey(viewId)) {
					setOptionButtonState(optionBtn, BUTTON_STATE_INACTIVE);
					mapSelectedViews.remove(viewId);
					optionBtn.setTag(false);
					if (mapSelectedViews.size() <= 0) {
						setEnterButtonState(BUTTON_STATE_INACTIVE);
					}
					if (optionsFooterListener != null) {
						optionsFooterListener.onOptionDeselected(viewId);
					}
				}
				else {
					// The Boolean tag records selection so that onTouch can restore the right look
					// after a press.
					optionBtn.setTag(true);
					if (optionsFooterListener != null) {
						optionsFooterListener.onOptionSelected(viewId, allowMultiSelect);
					}
					mapSelectedViews.put(viewId, optionBtn);
					setEnterButtonState(BUTTON_STATE_ACTIVE);
					setOptionButtonState(optionBtn, BUTTON_STATE_ACTIVE);
				}

			}
			else {
				if (optionsFooterListener != null) {
					optionsFooterListener.onOptionSelected(viewId, allowMultiSelect);
				}
				optionBtn.setTag(true);
				// Single-select: the previous choice is reset to inactive before the new one is
				// drawn active.
				if (prevOptionView != null && !allowMultiSelect) {
					prevOptionView.setTag(false);
					setOptionButtonState(prevOptionView, BUTTON_STATE_INACTIVE);
				}
				setEnterButtonState(BUTTON_STATE_ACTIVE);
				setOptionButtonState(optionBtn, BUTTON_STATE_ACTIVE);
				prevOptionView = optionBtn;

			}
		}
	}

	private void setOptionButtonState(Button btn, int state) {
		switch (state) {
		case BUTTON_STATE_ACTIVE:
			btn.setBackgroundResource(R.drawable.optionbtn_active);
			btn.setTextColor(ACTIVTE_BTN_COLOR);
			break;
		case BUTTON_STATE_INACTIVE:
			btn.setBackgroundResource(R.drawable.optionbtnnormal_selector);
			btn.setTextColor(IN_ACTIVTE_BTN_COLOR);
			break;
		}
	}

	/**
	 * Bound to the Looper of the thread that constructs the footer, so text sent from the Timer
	 * thread is set on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			String text = (String) msg.obj;
			if (txtTimer != null) {
				txtTimer.setText(text);
			}

		}
	};

	/**
	 * For example, 3,725,000 ms shows "01:02:05".
	 */
	public void run() {
		Message msg = new Message();
		// Counts from the shared startTime, not from the current question. Each field is
		// zero-padded below 10, and hours don't wrap, so past 99 hours the first field has three
		// digits.
		long start = startTime, millis = System.currentTimeMillis() - start;
		int seconds = (int) (millis / 1000);
		int minutes = seconds / 60;
		int hours = minutes / 60;
		seconds = seconds % 60;
		minutes = minutes % 60;

		String textTochange = "" + (hours >= 10 ? hours : "0" + hours) + ":" + (minutes >= 10 ? minutes : "0" + minutes) + ":" + (seconds >= 10 ? seconds : "0" + seconds);
		msg.obj = textTochange;
		mHandler.sendMessage(msg);
	}

	/**
	 * Returns the label text, which is the time as of the last tick delivered, not a fresh
	 * reading.
	 */
	public String getTotalTime() {
		return this.txtTimer.getText().toString().trim();
	}

	public static int getTotTimeInSecs() {

		// Whole seconds since startTime, truncated.
		return (int) (System.currentTimeMillis() - startTime) / 1000;

	}

	public static int getCurrentQTimeTaken() {
		// Seconds from the last goToQuestion to the last Enter or Skip click, truncated.
		return (int) (currQEndTime - currQStartTime) / 1000;
	}

	public void onFinish() {
		// Stops the ticks. The field is nulled, so a second call does nothing and the footer never
		// restarts its timer.
		if (myTimer != null) {
			myTimer.cancel();
			myTimer.purge();
			myTimer = null;
		}
	}

	public void onDestory() {
		arrItmes.clear();
		// arrQuizOptions is the same list object the caller passed to goToQuestion, so clearing it
		// also empties the caller's list.
		if (arrQuizOptions != null) {
			arrQuizOptions.clear();
		}
	}

	/**
	 * onOptionClicked receives every option tap, while onOptionSelected and onOptionDeselected
	 * receive only the selection changes a tap produces.
	 */
	interface QuizOptionsLayoutListener {
		public void onEnterClicked();

		public void onSkipClicked();

		public void onOptionSelected(int viewId, boolean multiSelect);

		public void onOptionDeselected(int viewID);

		public void onOptionClicked(int btnID);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean performClick = false;
		PButton btn = (PButton) v;
		Boolean isActive = (Boolean) btn.getTag();

		// Returning false for down, up and cancel lets the button's own touch handling continue,
		// so clicks still fire. Other actions, such as moves, return true and are consumed here.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			btn.setBackgroundResource(R.drawable.btntouch_state);
			btn.setTextColor(Color.BLACK);
			break;
		}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			// A missing tag counts as not selected.
			if (isActive == null || isActive == false) {
				setOptionButtonState(btn, BUTTON_STATE_INACTIVE);
			}
			else {
				setOptionButtonState(btn, BUTTON_STATE_ACTIVE);

			}

			break;
		}
		default:
			performClick = true;
			break;
		}
		return performClick;
	}
}
