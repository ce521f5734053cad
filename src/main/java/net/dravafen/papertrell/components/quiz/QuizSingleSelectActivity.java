package net.dravafen.papertrell.components.quiz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.quiz.dataprocessor.QuizOptionData;
import net.dravafen.papertrell.components.quiz.dataprocessor.QuizQuestions;
import net.dravafen.papertrell.customviews.PTextView;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.CustomWebChromeClient;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.MapUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * Acts as the listener for both the footer controls and FillInBlanks, so scoring and navigation
 * for every question type pass through this activity.
 */
public class QuizSingleSelectActivity extends Activity implements QuizOptionsFooterLayout.QuizOptionsLayoutListener,FillInBlanks.FillInBlanksListener
{

	private PTextView txtHeader;
	private ImageView ivBG,ivHeaderBG,ivheaderShadow;
	private LinearLayout llContent;
	private LinearLayout llFooterContent;
	private WebView wvOptions;

	private QuizProperties quizProperties;
	private String selectedTopicTitle;

	private Context mContext;

	private int displayWidth,displayHeight;
	private int position;
	/**
	 * Passed to the footer's setEnterButtonState; Enter is made active when an option is selected
	 * and inactive when the selection empties or the question changes.
	 */
	private final int BUTTON_STATE_ACTIVE = 3;
	private final int BUTTON_STATE_INACTIVE = 4;
	/**
	 * Holds -1 until onCreate sets it to the question list size, which setMaxQuestions may then
	 * lower.
	 */
	private int questioncount = -1;
	private QuizQuestions currentQuestion;
	private int correctOptionPosition;
	/**
	 * Holds -1 when nothing is selected; onEnterClicked refuses to continue for non-fill-in
	 * questions while it is -1.
	 */
	private int selectedOptionPostion = -1;
	private boolean allowMultiSelect;
	private QuizOptionsFooterLayout quizoptionsFooterLayout = null;
	/**
	 * Compiled once on first use and reused for every later question.
	 */
	private Template template = null;
	/**
	 * HTML prefixes for the review text: a red label for what the user picked and a green label
	 * for the right answer; callers append the option Number, a closing span and the option title.
	 */
	private static final String userAnswerOptionHtml = "<p><span style='color:#ff0000;font-weight:bold;background-color:#000000;'>Option : ";
	private static final String rightAnswerOptionHtml = "<p><span style='color:#00ff00;font-weight:bold;background-color:#000000;'>Option : ";

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When the activity is recreated from saved state, it finishes at once instead of
		// rebuilding the quiz.
		if(savedInstanceState != null){
			finish();
		} else {
			setContentView(R.layout.quizmain);
			DisplayUtils.setScreenConfiguration(this);
			mContext = this;
			init();
			setCurrentDimensions();
			initListener();
			configUI();
			setLayoutParams();
			// Overrides the intent's position read in init(), so the quiz resumes from the shared
			// QZ01 index.
			position = QZ01.currentQuestionPosition;
			questionIndex = position;
			questioncount = QuizConst.quizQuestions.size();
			setMaxQuestions();
			setCurrentQuestion();
		}
	}

	/**
	 * Hides the web view until the new page finishes loading, and re-enables Enter/Skip. Both
	 * branches advance position and questionIndex, so after this call position refers to the
	 * question that comes next.
	 */
	private void setCurrentQuestion(){
		wvOptions.setVisibility(View.INVISIBLE);
		if (QuizConst.quizQuestions != null) {
			
			disableButtonClick=false;
			currentQuestion = QuizConst.quizQuestions.get(position);
			// A question of any other type is neither displayed nor advanced past.
			if(currentQuestion != null && currentQuestion.getType().equalsIgnoreCase("QuestionType-SingleSelect")){
				displayQuestion();
				QZ01.currentQuestionPosition = ++position;
				questionIndex++;
			}else if(currentQuestion != null && currentQuestion.getType().equalsIgnoreCase("QuestionType-FillInTheBlanks")){
				displayFillIblanks();
			}
		}
	}

	private void setCurrentDimensions(){
		DisplayUtils.setCurrentScreenDimension(mContext);
		displayWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH;
		displayHeight = DisplayUtils.CURRENT_DISPLAY_HEIGHT;
	}

	/**
	 * Caps the question count at the configured maximum. With 20 questions and maxQuestions 10 the
	 * quiz runs 10; with maxQuestions 30 it runs all 20.
	 */
	private void setMaxQuestions() {
		int maxNoQuestions = quizProperties.maxQuestions;
		if(maxNoQuestions > questioncount)
			maxNoQuestions = questioncount;
		questioncount = maxNoQuestions;
	}

	/**
	 * Creates the footer on the first question and reuses it afterwards, so its timer and counter
	 * carry across questions.
	 */
	private void resetFooter(ArrayList<QuizOptionData> optionDataList) {
		if (quizoptionsFooterLayout == null) {
			quizoptionsFooterLayout = new QuizOptionsFooterLayout(mContext, optionDataList, this,allowMultiSelect,currentQuestion.getType());
			llFooterContent.addView(quizoptionsFooterLayout);
		} else
			quizoptionsFooterLayout.goToQuestion(optionDataList, allowMultiSelect,currentQuestion.getType());
	}
	
	private FillInBlanks quizFillInBlanks = null;
    private void displayFillIblanks() {
		// FillInBlanks renders into the current wvOptions itself. The footer gets no options and
		// hides its option row, leaving only navigation.
		quizFillInBlanks = new FillInBlanks(mContext, wvOptions, currentQuestion, this);
		
		resetFooter(null);
		// The counter is 1-based, and it is computed from position before the increment below.
		quizoptionsFooterLayout.setQuestionCount(position+1, questioncount);
		quizoptionsFooterLayout.hideOptions();
		QZ01.currentQuestionPosition = ++position; 
		questionIndex++;
		
	}

	/**
	 * Starts a fresh selection map, then counts options marked Correct="true" and stops at two.
	 * For example, options marked true, false, true reach a count of 2, so the question becomes
	 * multi-select; a single correct option keeps single-select behaviour.
	 */
	private void displayQuestion() {
		selectedOptionsList=new HashMap<Integer, Integer>();
		ArrayList<QuizOptionData> optionDataList = new ArrayList<QuizOptionData>();
		// the first entry stands for the question itself
		QuizOptionData option = new QuizOptionData();
		option.isQuestion = true;
		optionDataList.add(option);
		optionDataList.addAll(currentQuestion.getOptionsList());
		int trueCount = 0;
		for (int i = 0; i < optionDataList.size(); i++) {
			QuizOptionData optionData = optionDataList.get(i);
			if(!optionData.isQuestion){
				if(optionData.propertylist.get(0).get("Correct").equalsIgnoreCase("true"))
					trueCount ++;
				if(trueCount > 1)
					break;
			}
		}
		allowMultiSelect = trueCount > 1;

		loadQAndOptions(optionDataList);
		resetFooter(optionDataList);
		quizoptionsFooterLayout.setQuestionCount(position+1, questioncount);
	}

	/**
	 * HTML escaping is turned off so the question and option markup renders as HTML. A template
	 * compile failure is only logged, leaving template null for GetSingleSelectData.
	 */
	private void loadQAndOptions(ArrayList<QuizOptionData> arrQuizOptions) {
		try {
			if(template == null)
				template = Mustache.compiler().escapeHTML(false).compile(QZ01.TEMPLATE1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setWebView();
		String dataToLoad = QuizUtils.GetSingleSelectData(mContext, arrQuizOptions, template, currentQuestion.getQtitle(),allowMultiSelect);
		// Uses the quiz content path as the base URL so relative images and scripts in the
		// generated page resolve against the quiz files.
		wvOptions.loadDataWithBaseURL(FileUtils.getContentPath(mContext, QZ01.xmlUrl), dataToLoad,"text/html", "UTF-8", null);
	}

	/**
	 * Binds views and installs the web clients on the layout's web view. setWebView later replaces
	 * that web view for single-select questions.
	 */
	private void init() 
	{
		position = getIntent().getIntExtra("position", 0);
		selectedTopicTitle = getIntent().getStringExtra("TxtTitle");
		quizProperties = QuizConst.quizCommonProperties;

		if(quizProperties != null)
			Utils.Logd("quiz property : " + quizProperties.headerBackground, "logquiz");
		ivBG =(ImageView) findViewById(R.id.ivBG);
		ivHeaderBG =(ImageView) findViewById(R.id.ivHeaderBG);
		txtHeader=(PTextView) findViewById(R.id.tvHeader);
		ivheaderShadow=(ImageView) findViewById(R.id.ivheaderShadow);
		BitmapUtils.setheadershadowImg(mContext, ivheaderShadow);
		
		llFooterContent = (LinearLayout) findViewById(R.id.llFooterContent);

		wvOptions = (WebView) findViewById(R.id.wvOptions);

		wvOptions.setWebChromeClient(new WebChromeClient() {
		});

		CustomWebClient wvClient = new CustomWebClient(mContext, true, null, webClientListener);
		wvOptions.setWebViewClient(wvClient);
		setWebSettings(wvOptions);
		
		llContent = (LinearLayout) findViewById(R.id.llContent);
	}


	/**
	 * JavaScript must stay enabled: option selection is driven through javascript:setSelectOption
	 * calls, and clicks come back as page navigations.
	 */
	private void setWebSettings(WebView wv){
		WebSettings ws = wv.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		wv.setBackgroundColor(Color.TRANSPARENT);
		ws.setPluginState(WebSettings.PluginState.ON);
		wv.setVerticalScrollBarEnabled(false); 
		wv.setDrawingCacheEnabled(false);
	}

	// Replaces the options web view with a fresh instance, keeping the footer below it
	private void setWebView() 
	{
		// The footer is removed together with the web view and re-added after the new one, so the
		// footer stays below the options.
		llContent.removeView(wvOptions);
		llContent.removeView(llFooterContent);

		BitmapUtils.unbindDrawables(wvOptions);
		wvOptions.destroy();
		System.gc();
		
		wvOptions = new WebView(mContext);
		llContent.addView(wvOptions);
		llContent.addView(llFooterContent);
		
		((LinearLayout.LayoutParams) wvOptions.getLayoutParams()).weight = 1;

		wvOptions.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

				return super.onJsAlert(view, url, message, result);
			}
		});

		// Kept invisible until onCustomPageFinished fades it in, so a half-loaded page is never
		// shown.
		wvOptions.setVisibility(WebView.INVISIBLE);
		CustomWebClient wvClient = new CustomWebClient(mContext, true, null, webClientListener);
		wvOptions.setWebViewClient(wvClient);
		setWebSettings(wvOptions);	
	}

	private CustomWebClient.WebClientListener webClientListener = new CustomWebClient.WebClientListener() {

		@Override
		public void onCustomPageFinished(WebView view, String url){
			// Runs a 200 ms fade-in after each page load, undoing the INVISIBLE state set before
			// loading.
			Animation anim = new AlphaAnimation(0.00f, 1.00f);
			anim.setDuration(200);
			view.startAnimation(anim);
			view.setVisibility(WebView.VISIBLE);

		}

		// Handles papertrell://onClick/quiz?optionPosition=N links coming from the options page
		@Override
		public boolean onCustomOverrideUrl(WebView view, String url) {
			URI mUri = URI.create(url);
			String scheme = mUri.getScheme();
			String host = mUri.getHost();
			boolean isCalled = false;
			System.gc();
			if (scheme.equalsIgnoreCase("papertrell")) {
				if (host != null && host.equalsIgnoreCase("onClick")) {
					String[] arrUrlsData = mUri.getPath().split("/");
					if (arrUrlsData != null && arrUrlsData.length >= 2) {
						if (arrUrlsData[1].equalsIgnoreCase("quiz")) {
							if (quizoptionsFooterLayout != null) {
								Map<String, String> map = MapUtils.convertToMap(mUri);
								if (map.containsKey("optionPosition")) {
									quizoptionsFooterLayout.onOptionClicked(Integer.parseInt(map.get("optionPosition")));
								}
							}
						}
					}
					isCalled = true;
				}
			}
			
			return isCalled;
		}

		@Override
		public String getContextName() {
			return null;
		}

		@Override
		public WebView getWebView() {
			// Returns the field rather than a captured view, so it follows whichever web view
			// setWebView installed last.
			return wvOptions;
		}

		@Override
		public String getInternalLink() {
			return null;
		}
	};

	private void initListener() 
	{		

	}

	private void setLayoutParams() {
		// Gives the header background the shared top-bar height.
		FrameLayout.LayoutParams mParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,PapyrusConst.layoutHeights.getTopBarHeight());
		mParam.height = PapyrusConst.layoutHeights.getTopBarHeight();
		ivHeaderBG.setLayoutParams(mParam);
	}

	private void configUI()
	{
		if(quizProperties != null){
			Bundle budnle= new Bundle();
			// The background image loader receives a maximum width of the screen width plus 50.
			budnle.putInt("maxWidth", PapyrusConst.SCREEN_WIDTH +50);

			BitmapUtils.setHeaderImage(mContext, quizProperties.headerBackground, ivHeaderBG, null);

			BitmapUtils.setBackgroundImage(mContext, quizProperties.bgImage, ivBG, budnle);
			if(quizProperties.showHeaderText)
				txtHeader.setText(quizProperties.headerText);
		}

		txtHeader.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());
		txtHeader.setTextColor(quizProperties.headerTextColor);
	}

	/**
	 * Recomputes the footer option widths after the display dimensions change.
	 */
	private void resetOnConfigChanged(){
		if(quizoptionsFooterLayout != null)
			quizoptionsFooterLayout.calculateOptionViewWidth();

	}

	private boolean expanded = true;
    private int questionIndex=0;

	private void showToast(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}

	private void stopFooterTimer() {
		if (quizoptionsFooterLayout != null)
			quizoptionsFooterLayout.onFinish();

	}

	/**
	 * The footer timer is stopped before its total time is read. That time is added to the quiz
	 * total and passed to QuizResultMain, and this activity finishes so Back does not return into
	 * the quiz.
	 */
	private void startResultActivity() {
		stopFooterTimer();
		QuizUtils.addQuizTotalTime(quizoptionsFooterLayout.getTotalTime());

		Intent intent = new Intent(mContext, QuizResultMain.class);
		intent.putExtra("TotalTaken", quizoptionsFooterLayout.getTotalTime());
		intent.putExtra("TxtTitle", selectedTopicTitle);
		startActivity(intent);
		finish();
	}

	/**
	 * Scores the answered question in one of three modes. Multi-select with fractional scoring
	 * uses getFractionalScore. Plain multi-select scores 1 only for an exact match. Single-select
	 * scores 1 when the Number values match. A non-null isRightAnswer overrides the computed
	 * correctness in the last two modes. The review HTML and score are stored through QuizUtils.
	 */
	private void addSelectedOptions(QuizQuestions oldQuestion, Boolean isRightAnswer) {
		int position = this.position;
		boolean isCorrect=false;
		float multiSelectScore=0;
		// getUserEnteredAnswer runs before any branch. In single-select mode it needs
		// selectedOptionPostion to be a valid index.
		String rightAnswer="",userEnteredAnswers=getUserEnteredAnswer(oldQuestion.getOptionsList());
		
		Utils.Logd("userEnteredAnswers ", "userEnteredAnswers "+userEnteredAnswers);
		
		if(allowMultiSelect && quizProperties.allowFractionalScore)
		{
			multiSelectScore = getFractionalScore(oldQuestion.getOptionsList());
			rightAnswer=getRightAnswers(oldQuestion);
			
		}else if(allowMultiSelect)
		{
			isCorrect = isRightAnswer == null ? isAnswerCorrectInMultiSelect(oldQuestion.getCorrectAnswerPositionList()) : isRightAnswer;
			rightAnswer=getRightAnswers(oldQuestion);
			multiSelectScore = isCorrect?1:0;
			
		}else {
			correctOptionPosition = oldQuestion.getCorrectAnswerPosition();
			isCorrect = isRightAnswer == null ? isAnswerCorrectInSingleSelect(oldQuestion) : isRightAnswer;
			multiSelectScore = isCorrect?1:0;
			
			String option="";
			try
			{
				option=oldQuestion.getOptionsList().get(correctOptionPosition).propertylist.get(0).get("Number");
			}catch (Exception e) {
				e.printStackTrace();
			}
			// If the correct option lookup fails, the green label is still built with an empty
			// option number.
			rightAnswer=rightAnswer+rightAnswerOptionHtml+option+"</span><br/>"+getCorrectAnswer(oldQuestion, correctOptionPosition)+"</p>";
		}

		
		String question = oldQuestion.getQtitle();
		UserSelectedData selectedData = new UserSelectedData(isCorrect, this.position, question, rightAnswer,
				"QuestionType-SingleSelect",oldQuestion.getOptionsList(), userEnteredAnswers, multiSelectScore,selectedOptionsList);
		QuizUtils.addUserSelectedData(selectedData, selectedOptionsList, oldQuestion.getQnumber(), null, oldQuestion.getQIndex());

	}
	
	/**
	 * Concatenates one green-labelled block per correct position, in the order the question lists
	 * them.
	 */
	private String getRightAnswers(QuizQuestions oldQuestion)
	{
		String rightAnswer="";
		ArrayList<Integer> answerCorrectPositionList = oldQuestion.getCorrectAnswerPositionList();
		for (int i = 0; i < answerCorrectPositionList.size(); i++) 
		{
			String option=oldQuestion.getOptionsList().get(answerCorrectPositionList.get(i)).propertylist.get(0).get("Number");
			rightAnswer=rightAnswer+rightAnswerOptionHtml+option+"</span><br/>"+getCorrectAnswer(oldQuestion, answerCorrectPositionList.get(i))+"</p>";
		}
		return rightAnswer;
	}
	
	/**
	 * In multi-select mode, blocks follow HashMap iteration order, not the order in which options
	 * were tapped.
	 */
	private String getUserEnteredAnswer(ArrayList<QuizOptionData> optionData)
	{
		String enteredAnswer="";
		if(allowMultiSelect)
		{
			for(Map.Entry<Integer, Integer> quizOptionData : selectedOptionsList.entrySet())
			{
				String option=optionData.get(quizOptionData.getKey()).propertylist.get(0).get("Number");
				option=userAnswerOptionHtml+option+"</span><br/>";
				
				enteredAnswer=enteredAnswer+option+optionData.get(quizOptionData.getKey()).propertylist.get(0).get("OptionTitle")+"</p>";
			}
		}else
		{
			enteredAnswer=userAnswerOptionHtml+optionData.get(selectedOptionPostion).propertylist.get(0).get("Number")+"</span><br/>"+optionData.get(selectedOptionPostion).propertylist.get(0).get("OptionTitle")+"</p>";
		}
		
		return enteredAnswer;
	}

	// Share of options the user got right: correct ones selected plus wrong ones left unselected
	private float getFractionalScore(ArrayList<QuizOptionData> optionData) 
	{
		Boolean arrUserAnswer[] = new Boolean[optionData.size()];
		int trueCount = 0;
		for (int i = 0; i < optionData.size(); i++)
		{
			QuizOptionData quizOptionData = optionData.get(i);
			if(!quizOptionData.isQuestion) 
			{

				ArrayList<HashMap<String, String>> propertylist = quizOptionData.propertylist;
				String correct = propertylist.get(0).get("Correct");
				boolean isCorrectOption = TextUtils.parseStringToBoolean(correct);

				if (selectedOptionsList.containsKey(i)) {
					if (isCorrectOption) {
						trueCount++;
						arrUserAnswer[i] = true;
					} else {
						arrUserAnswer[i] = false;
					}
				}
				else
				{
					if (isCorrectOption)
					{
						arrUserAnswer[i] = false;
					}
					else 
					{
						trueCount++;
						arrUserAnswer[i] = true;
					}
				}
			}
		}
		float score = (float) trueCount / (float) arrUserAnswer.length;
		
		Utils.Logd("trueCount " + trueCount + " score " + score, "trueCount");

		return score;
	}

    /**
     * Keys are option indices and each value repeats its key; only the keys are used to test
     * membership.
     */
    private Map<Integer, Integer> selectedOptionsList=new HashMap<Integer, Integer>();
    /**
     * Starts true so Enter and Skip do nothing before the first question is shown. It is set again
     * on each answer to block repeat taps until setCurrentQuestion clears it.
     */
    private boolean disableButtonClick=true;
	/**
	 * Correct only when the selection has exactly as many entries as there are correct positions
	 * and contains each one. For example, correct [1,3] with selection {1,3} passes, while {1,2}
	 * fails at 3.
	 */
	private boolean isAnswerCorrectInMultiSelect(ArrayList<Integer> answerCorrectPositionList) {
		boolean isCorrect = false;
		if(answerCorrectPositionList.size() == selectedOptionsList.size())
		{
			isCorrect = true;
			for (int i = 0; i < answerCorrectPositionList.size(); i++) {
				if (!selectedOptionsList.containsKey(answerCorrectPositionList.get(i)))
				{
					isCorrect = false;
					break;
				}

			}
		} 

		return isCorrect;
	}

	private boolean isAnswerCorrectInSingleSelect(QuizQuestions question) {
		int correctOptionPosition = question.getCorrectAnswerPosition();
		boolean isCorrect = false;
		// A negative correct position counts as wrong without reading any option.
		if (correctOptionPosition < 0) {
			isCorrect = false;
		} else {
			// Compares Number values, not indices, so two options sharing a Number would count as
			// the same answer.
			String correctAnswer = question.getOptionsList().get(correctOptionPosition).propertylist.get(0).get("Number");
			String selectedAnswer = question.getOptionsList().get(selectedOptionPostion).propertylist.get(0).get("Number");
			isCorrect = correctAnswer.equalsIgnoreCase(selectedAnswer);
		}

		return isCorrect;
	}

	/**
	 * Returns the option title, or an empty string when the lookup throws.
	 */
	private String getCorrectAnswer(QuizQuestions question, int position) {
		String answer = "";
		try {
			answer = question.getOptionsList().get(position).propertylist.get(0).get("OptionTitle");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return answer;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(quizoptionsFooterLayout != null)
			quizoptionsFooterLayout.onDestory();
		stopFooterTimer();
		BitmapUtils.recycleBitmapOnDestroy(mContext);
		BitmapUtils.unbindDrawables(findViewById(R.id.llParent));
		if(wvOptions != null)
			wvOptions.destroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) 
		{
			
			setCurrentDimensions();
			resetOnConfigChanged();
			
			if(quizProperties.showHeaderText)
				TextUtils.setTVValue(txtHeader, quizProperties.headerText, DisplayUtils.CURRENT_DISPLAY_WIDTH - 150);
		}

	}
	
	@Override
	public void onOptionDeselected(int position) {
		Utils.Logd("onoptions deselected " + position, "logquiz");
		if(selectedOptionsList.containsKey(position))
			selectedOptionsList.remove(position);
		if(selectedOptionsList.size() == 0)
		{
			selectedOptionPostion = -1;
			quizoptionsFooterLayout.setEnterButtonState(BUTTON_STATE_INACTIVE);
		}
	}

	@Override
	public void onOptionSelected(int position, boolean allowMultiSelect) {

		selectedOptionPostion = position;
		quizoptionsFooterLayout.setEnterButtonState(BUTTON_STATE_ACTIVE);
		if(allowMultiSelect)
		{
			selectedOptionsList.put(position, position);
		} else {
			selectedOptionsList.clear();
			selectedOptionsList.put(position, position);

		}

		Utils.Logd("selectedOptionPostion " + selectedOptionPostion + " allowMultiSelect " + allowMultiSelect, "logquiz");

	}

	@Override
	public void onOptionClicked(int optionPosition) {
		// Pushes the selection into the page by calling its setSelectOption function.
		wvOptions.loadUrl("javascript:setSelectOption(" + optionPosition + ");");

	}

	@Override
	public void onBackPressed() {
		// When a visible video is hidden, the press is consumed; otherwise the timer stops and the
		// normal Back runs.
		if(!CustomWebChromeClient.hideVideoOnVisible()){
			Utils.Logd("hiding pressed", "hiding back pressed");
			stopFooterTimer();
			super.onBackPressed();
		}
	}

	/**
	 * Fill-in questions are scored by FillInBlanks, and advancing is left to
	 * onFillInScoreCalculated. A false return tells the caller to record the answer itself.
	 */
	private boolean addIfFillInBlanks(boolean isskipped){
		boolean handled = false;
		if(currentQuestion.getType().equalsIgnoreCase("QuestionType-FillInTheBlanks")){
			quizFillInBlanks.getResults(isskipped);
			handled = true;
		}
		return handled;
	}
	
	@Override
	public void onSkipClicked() {
		if(disableButtonClick)
			return;
		
		// Ignores Skip once the displayed question was the last one to load but questionIndex
		// still trails the count.
		if(position >= questioncount && questionIndex < questioncount)
			return;
		
		if(!addIfFillInBlanks(true))
		{
			disableButtonClick=true;
			
			String question = currentQuestion.getQtitle();
			selectedOptionsList.clear();

			// A skipped question is stored as wrong, with score 0, no user answer and the correct
			// options as its review text.
			UserSelectedData selectedData = new UserSelectedData(false, position, question, getRightAnswers(currentQuestion), "QuestionType-SingleSelect",
					currentQuestion.getOptionsList(), "", 0, selectedOptionsList);
			QuizUtils.addUserSelectedData(selectedData, selectedOptionsList, currentQuestion.getQnumber(), null, currentQuestion.getQIndex());
			if(questionIndex >= questioncount){
				startResultActivity();
			}else{
				setCurrentQuestion();
				selectedOptionPostion = -1;
			}	
		}		
	}

	@Override
	public void onEnterClicked() {
		
		if(disableButtonClick)
			return;
		
		if(selectedOptionPostion == -1 && !currentQuestion.getType().equalsIgnoreCase("QuestionType-FillInTheBlanks")){
			showToast("Select an option to continue");
		} else {
			// While more questions remain, the answer is recorded and the next question is shown.
			// Otherwise the last answer is recorded only when questionIndex has also reached the
			// count, and then the results open.
			if(position < questioncount){
				disableButtonClick=true;
				CustomWebClient.releaseAudio();
				expanded = true;
				if(!addIfFillInBlanks(false))
				{
					addSelectedOptions(currentQuestion, null);
					// Reads the upcoming question, since position was already advanced when the
					// current one was displayed.
					currentQuestion = QuizConst.quizQuestions.get(position);
					quizoptionsFooterLayout.setEnterButtonState(BUTTON_STATE_INACTIVE);
					setCurrentQuestion();
					selectedOptionPostion = -1;
				}
				
			} else {
				
				if(questionIndex >= questioncount){
					disableButtonClick=true;
					CustomWebClient.releaseAudio();
					if(!addIfFillInBlanks(false)){
						addSelectedOptions(currentQuestion, null);
						startResultActivity();	
					}
				}
			}
		}
	}

	@Override
	public void onFillInScoreCalculated() 
	{
		// Called once FillInBlanks has scored its answer. It follows the same next-or-finish rule
		// as Enter.
		if(position < questioncount){
			setCurrentQuestion();
			selectedOptionPostion = -1;
		}else{
			if(questionIndex >= questioncount)
				startResultActivity();
		}		
	}
}
