/*
 * Builds the quiz review footer: a scrollable row of numbered option buttons, previous/next
 * buttons that forward to a QuizAnswerFooterListener, and score/timer text. The constructor
 * inflates the layout, wires the buttons, then calls showOptions. showOptions clears the row and
 * builds buttons only for the single-select question type. Each button is coloured from the
 * option's "Correct" flag and the user's entry in UserSelectedData, whose option keys are one less
 * than the list index.
 */
package net.dravafen.papertrell.components.quiz;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.components.quiz.dataprocessor.QuizOptionData;
import net.dravafen.papertrell.customviews.PButton;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.MathUtils;
import net.dravafen.papertrell.utils.TextUtils;

public class QuizAnswerFooter extends LinearLayout {

	private Context mContext;
	private LinearLayout llOptionContent;
	private LinearLayout llFooterContent;
	private ImageView ivFooterBG;
	private QuizAnswerFooterListener quizanswrfooterlistener;
	private ImageButton btnNext,btnPrevious;
	private PTextView tvScore,tvTimer;
	
	/**
	 * Buttons created for the current option row; createOptionViews reuses an entry when one
	 * already exists at the same index.
	 */
	private ArrayList<PButton> arrItmes = new ArrayList<PButton>();
	private ArrayList<QuizOptionData> arrQuizOptions;
	private static final int STATE_SKIP = 1;
	private static final int STATE_WRONG = 2;
	private static final int STATE_CORRECT = 3;
	private static final int STATE_NORMAL = 4;
	/**
	 * Width applied to every option button; set by calculateOptionViewWidth.
	 */
	private int optionWidth;

	private int optionLeftMargin = 15;

	private HorizontalScrollView hrsv;

	private QuizProperties quizProperties;
	private UserSelectedData userOption;

	public QuizAnswerFooter(Context context, ArrayList<QuizOptionData> arrQuizOptions, QuizAnswerFooterListener quizanswrfooterlistener, UserSelectedData userselecteddata,String quesType) {
		super(context);
		this.quizanswrfooterlistener = quizanswrfooterlistener;
		this.mContext = context;
		init();
		initListener();
		showOptions(arrQuizOptions, userselecteddata,quesType);
	}

	/**
	 * Clears the existing buttons and releases drawables in the option row before storing the new
	 * data. For any question type other than single-select, the row is left empty.
	 */
	public void showOptions(ArrayList<QuizOptionData> arrQuizOptions, UserSelectedData userselecteddata, String quesType) {
		
		hrsv.setVisibility(VISIBLE);
		arrItmes.clear();
		BitmapUtils.unbindDrawables(llOptionContent);
		this.arrQuizOptions = arrQuizOptions;
		this.userOption = userselecteddata;
		if(quesType.equalsIgnoreCase("QuestionType-SingleSelect"))
		{			
			createOptionViews();
		}
	}

	public void hideOptions() {
		hrsv.setVisibility(INVISIBLE);	
		
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		llFooterContent  = (LinearLayout)inflater.inflate(R.layout.quizanswerfooter, null);
		llOptionContent = (LinearLayout) llFooterContent.findViewById(R.id.frmOptionNo);
		ivFooterBG = (ImageView)llFooterContent.findViewById(R.id.ivFooter);
		quizProperties = QuizConst.quizCommonProperties;
		btnNext = (ImageButton)llFooterContent.findViewById(R.id.btnNext);
		btnPrevious = (ImageButton)llFooterContent.findViewById(R.id.btnPrevious);
		hrsv = (HorizontalScrollView)llFooterContent.findViewById(R.id.hsvOptions);
		tvTimer = (PTextView)llFooterContent.findViewById(R.id.tvTimer);
		tvScore = (PTextView)llFooterContent.findViewById(R.id.tvScore);
		addView(llFooterContent);
	}
	
	/**
	 * Spreads the display width over one fewer button than the list size, leaving a margin before
	 * each button. With a 480 px display and 4 entries: n = 3, so (480 - 45 - 15) / 3 = 140. If
	 * the result falls below the minimum from MathUtils.getRatioOf, the width is clamped and the
	 * row slides in, because it will overflow and need horizontal scrolling.
	 */
	public void calculateOptionViewWidth(){
		
		if (arrQuizOptions != null) 
		{
			int noOfOptions = arrQuizOptions.size()- 1;
			DisplayUtils.setCurrentScreenDimension(mContext);
			int minWidth = MathUtils.getRatioOf(DisplayUtils.CURRENT_DISPLAY_WIDTH,75,480);
			optionWidth = (DisplayUtils.CURRENT_DISPLAY_WIDTH - (optionLeftMargin*noOfOptions) - (optionLeftMargin)) / noOfOptions;
			if (optionWidth < minWidth){
				optionWidth = minWidth;
				Animation anim = AnimationUtils.loadAnimation(mContext,android.R.anim.slide_in_left); 
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				anim.setFillAfter(true);
				llOptionContent.setAnimation(anim);
			}
			for (int i = 0; i < arrItmes.size(); i++) 
			{
				arrItmes.get(i).setWidth(optionWidth);
			}
		}
	}

	/**
	 * For each non-question option, this reuses or creates a PButton labelled with the option's
	 * "Number" property, sizes it, adds it to the row, and sets its colour state.
	 */
	private void createOptionViews() {
		PButton btnOption;
		boolean isCorrectOption;
		
		calculateOptionViewWidth();
		
		for (int i = 0; i < arrQuizOptions.size(); i++) {
			QuizOptionData option = arrQuizOptions.get(i);
			if( !option.isQuestion){
				ArrayList<HashMap<String, String>> propertylist = option.propertylist;
				isCorrectOption = TextUtils.parseStringToBoolean(propertylist.get(0).get("Correct")); 
				
				if (arrItmes.size() > i)
					btnOption = arrItmes.get(i);
				else {
					btnOption = new PButton(mContext);
					arrItmes.add(btnOption);
					
					btnOption.setTypeFace(2);
					btnOption.setTextSize(24);
				}
				
				// The id, like the userSelectedoption keys, is the list index minus one, so the
				// option at list index 1 is option 0.
				btnOption.setId(i - 1);
				btnOption.setTextColor(Color.parseColor("#000000"));
				btnOption.setText(option.propertylist.get(0).get("Number"));
				
				btnOption.setPadding(5, 5, 5, 5);				
				btnOption.setWidth(optionWidth);
				
				llOptionContent.addView(btnOption);
				// A fresh button has no layout params until addView attaches it to the
				// LinearLayout, so the margins can only be set after adding it.
				LinearLayout.LayoutParams llOptionContentparams = (LinearLayout.LayoutParams)btnOption.getLayoutParams();
				llOptionContentparams.setMargins(optionLeftMargin, 10, 0, 10);
				btnOption.setLayoutParams(llOptionContentparams);
				
				// Trace for a correct option at list index 2 (key 1). An empty userEnteredAnswer
				// gives SKIP, anything else gives CORRECT, and a missing key 1 in
				// userSelectedoption forces SKIP either way. For a wrong option, being selected
				// gives WRONG; otherwise it is NORMAL.
				if(isCorrectOption){
					if(userOption.userEnteredAnswer.equals(""))
						setButtonState(btnOption, STATE_SKIP);
					else
						setButtonState(btnOption, STATE_CORRECT);
					if(!userOption.userSelectedoption.containsKey(i -1))
						setButtonState(btnOption, STATE_SKIP);
				}else{
					if(userOption.userSelectedoption.containsKey(i-1))
						setButtonState(btnOption, STATE_WRONG);
					else {
						setButtonState(btnOption, STATE_NORMAL);
					}
				}
			}
		}
	}
	/**
	 * Empties the button list and the option list itself. That list is the same object passed to
	 * showOptions, not a copy, so the caller's list is cleared too.
	 */
	public void onDestory(){
		
		arrItmes.clear();
		if(arrQuizOptions!= null)
			arrQuizOptions.clear();
	}
	
	
	
	/**
	 * Maps each state to a background drawable and a text colour. Any unknown state leaves the
	 * button unchanged.
	 */
	private void setButtonState(PButton btnOption, int state) {
		switch (state) {
		case STATE_SKIP:
			btnOption.setBackgroundResource(R.drawable.skippedoption);
			btnOption.setTextColor(Color.parseColor("#00cc66"));
			break;
		case STATE_WRONG:
			btnOption.setBackgroundResource(R.drawable.wrongoption);
			btnOption.setTextColor(Color.parseColor("#ff3300"));
			break;
		case STATE_CORRECT:
			btnOption.setBackgroundResource(R.drawable.correctoption_active);
			btnOption.setTextColor(Color.parseColor("#00cc66"));
			break;

			case STATE_NORMAL:
				btnOption.setBackgroundResource(R.drawable.result_optionsnormal);
				btnOption.setTextColor(Color.parseColor("#ffffff"));
				break;

		default:
			break;
		}
	}
	
	private void initListener(){
		btnNext.setOnClickListener(NextClicked);
		btnPrevious.setOnClickListener(Previousclicked);
		
	}
	private OnClickListener NextClicked = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			quizanswrfooterlistener.onNextBtnClicked();
		}
	};
	
	private OnClickListener Previousclicked = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			
			quizanswrfooterlistener.onPreviousBtnClicked();
		}
	};
	
	public void setScoreText(String scoreTxt){
		tvScore.setText(scoreTxt);
	}
	public void setTimerText(String scoreTxt){
		tvTimer.setText(scoreTxt);
	}
	/**
	 * Writes "current/total" (for example "3/10") into the timer text view.
	 */
	public void setQuestionCount(int currentquesCount,int totalcount){
		tvTimer.setText(currentquesCount+"/"+totalcount);
	}
	
	public void setNextBtnEnabled(boolean enabled){
		btnNext.setEnabled(enabled);
	}
	public void setPrevBtnEnabled(boolean enabled){
		btnPrevious.setEnabled(enabled);
	}
	

	/**
	 * The footer's owner implements this to receive next and previous presses.
	 */
	interface QuizAnswerFooterListener
	{
		
		public void onNextBtnClicked();
		public void onPreviousBtnClicked();
	}
}
