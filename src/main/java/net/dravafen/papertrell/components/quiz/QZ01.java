/*
 * Shows a quiz component's list of topics and opens the first question of the one picked. onCreate
 * reads the component's properties into a QuizProperties, publishes them through QuizConst and
 * styles the header and background. StartQuizAsync then parses the result sections and topics off
 * the UI thread and fills the list. Picking a topic runs GoToQuizAsync, which loads that topic's
 * XML into QuizConst.quizQuestions and this class's static fields, then starts the question
 * screen. With no instructions and exactly one topic, that step runs at once without showing the
 * list. The static fields are shared with the question screens and are reset each time a topic is
 * opened.
 */
package net.dravafen.papertrell.components.quiz;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.components.quiz.dataprocessor.QuizIndexItem;
import net.dravafen.papertrell.components.quiz.dataprocessor.QuizParser;
import net.dravafen.papertrell.components.quiz.dataprocessor.QuizQuestions;
import net.dravafen.papertrell.components.quiz.dataprocessor.QuizTypeProperties;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.AndroidBug5497Workaround;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.xmltojson.XML;

import org.dom4j.Node;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Topic menu activity; it owns the loader dialog that both background tasks show and hide.
 */
public class QZ01 extends PapyrusBaseLibraryActivity {
	
	private ListView lvTopics;
	private QuizProperties quizProperties;
	private XMLParser parser;
	private QuizParser oParser;
	private ArrayList<QuizIndexItem> topicList;
	private ImageView ivBackgroud, ivHeaderBG, ivheaderShadow;
	private FrameLayout flHeaderContent;
	/**
	 * Fill color painted behind every topic row; 0 when TopicCellBackground names an image instead
	 * of a "#" color.
	 */
	private int menuItembgColor;
	/**
	 * Maximum caption width in pixels handed to TextUtils.setTVValue for each row.
	 */
	private int menuTextWidth;
	private PTextView txtQuizInstructions,txtHeader;
	private ProgressDialog pdLoader;
	private Context mContext;
	private ComponentData componentData ;
	/**
	 * Answers collected during a quiz; replaced with an empty list whenever a topic is opened.
	 */
	public static ArrayList<UserSelectedData> userSelectedList = new ArrayList<UserSelectedData>();
	/**
	 * Path of the topic XML last opened, set in GoToQuizAsync before its questions are parsed.
	 */
	public static String xmlUrl;
	private String headerTextColor;
	/**
	 * Index of the question being shown; reset to 0 when a topic is opened.
	 */
	public static int currentQuestionPosition;
	private String instructions;
	private String selectedItemColor;
	/**
	 * Question template text, read from assets for the default template or from storage for a
	 * custom one.
	 */
	public static String TEMPLATE1 = null;
	/**
	 * JSON form of the current quiz that updateJsonQuestion trims to the questions in play.
	 */
	public static JSONObject jsonCurrentQuizData = null;
	/**
	 * VISIBLE only when HeaderBackground contains "#" (a color), otherwise INVISIBLE.
	 */
	public static int quiz_header_text_visiblity; 
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance is finished straight away instead of rebuilt, so the screen only
		// ever runs from a fresh launch.
		if(savedInstanceState!=null){			 
			finish();
		}else {
			quizProperties = new QuizProperties();
			parser = PapyrusConst.APP_XML_PARSER;
			oParser = new QuizParser();
			componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
			pdLoader = new ProgressDialog(this);
			mContext = this;
			DisplayUtils.setScreenConfiguration(this);			
			// Must run before configUI and before the list adapter is built, since both read
			// quizProperties and menuItembgColor, which are set here.
			parseQuizCommonProperties();	
			setContentView(R.layout.qz01);
			init();	
			configUI();		
			setLayoutParams();
			// Utils decides whether the task goes on the thread pool or through the default
			// execute().
			if (Utils.doExecuteOnExecutor())
				new StartQuizAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				new StartQuizAsync().execute();
		}
	}
	
	private void init() {
		// Clears the footer's timer start so a quiz opened from here starts a fresh timer;
		// onResume clears it again on return.
		QuizOptionsFooterLayout.startTime = -1;
		lvTopics = (ListView) findViewById(R.id.lvContent);
		txtQuizInstructions = (PTextView) findViewById(R.id.txtQuizInstruction);
		flHeaderContent = (FrameLayout) findViewById(R.id.flHeaderContent);	
		ivBackgroud = (ImageView) findViewById(R.id.ivBG);
		ivHeaderBG = (ImageView) findViewById(R.id.ivHeaderBG);
		txtHeader = (PTextView)findViewById(R.id.txtHeader);
		ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
		BitmapUtils.setheadershadowImg(mContext, ivheaderShadow);
        AndroidBug5497Workaround.assistActivity(this);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		QuizOptionsFooterLayout.startTime  = -1;
		
	}
	
	private void initListener() {
		lvTopics.setOnItemClickListener(onListViewClicked);
	}
	
	/**
	 * Shows the loader and opens the tapped topic by list position; GoToQuizAsync hides the loader
	 * when it finishes.
	 */
	private AdapterView.OnItemClickListener onListViewClicked = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {			
			pdLoader.show();
			AsyncTaskExecutor.executeConcurrently(new GoToQuizAsync(),position);
			
		}
	};
	
	/**
	 * Renders one row per topic caption, sized to the menu item height from PapyrusConst.
	 */
	private class TopicAdapter extends BaseAdapter {

		private ArrayList<QuizIndexItem> quizList;
		private LayoutInflater inflater;
		private AbsListView.LayoutParams mItemParam;
		private Bitmap topicCellBitmap;
		private int fontSize;

		public TopicAdapter(ArrayList<QuizIndexItem> quizLists) {
			quizList = quizLists;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItemParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					PapyrusConst.layoutHeights.getMenuComponenentItemHeight());
			setMenuTVWidth();
			// 18 on extra-high-resolution tablets, 25 on other tablets, 15 on phones.
			fontSize = PapyrusConst.IS_TABLET ? PapyrusConst.IS_EXTRA_HIGH_RESOLUTION ? 18
					: 25
					: 15;
			// A value not starting with "#" is an image path. If the image can't be loaded and no
			// color was set, rows fall back to #cccccc.
			if (!quizProperties.topicCellBackground.startsWith("#")) {
				Bundle imageExtra = new Bundle();
				imageExtra.putBoolean("returnNull", true);
				topicCellBitmap = BitmapUtils
						.getBitmapFromApplicatioinFolder(
								mContext,
								quizProperties.topicCellBackground,
								imageExtra);
				if (topicCellBitmap == null && menuItembgColor == 0) {
					menuItembgColor = Color.parseColor("#cccccc");
				}
			}
		}
			
		@Override
		public int getCount() {
			return quizList.size();
		}

		/**
		 * Rows are looked up by position in topicList, so no item or id is supplied.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			View view = convertView;
			if (convertView == null) {
				view = inflater.inflate(R.layout.qz01item, null);				
			}
			PTextView textTopic = (PTextView) view.findViewById(R.id.tvCaption);
			ImageView ivItemBG = (ImageView) view.findViewById(R.id.ivItemBG);
			FrameLayout falertnateColor = (FrameLayout) view.findViewById(R.id.falternateColors);
			// The overlay shows only on odd rows (1, 3, 5…), giving the list alternating shades.
			falertnateColor.setVisibility(pos%2==0?View.GONE:View.VISIBLE);
			// The color is always painted; the image, when loaded and not recycled, is drawn over
			// it.
			ivItemBG.setBackgroundColor(menuItembgColor);
			if (!(topicCellBitmap == null || topicCellBitmap.isRecycled())) {
				ivItemBG.setImageBitmap(topicCellBitmap);				
			} 
			String topic = quizList.get(pos).caption;
			TextUtils.setTVValue(textTopic, topic, menuTextWidth);
			textTopic.setTextColor(quizProperties.buttonTextColor);
			textTopic.setTextSize(fontSize);
			view.setLayoutParams(mItemParam);
			return view;
		}

	}
	
	/**
	 * The background is loaded with a max width of SCREEN_WIDTH + 50, and the header image with
	 * sample-size reduction turned off.
	 */
	private void configUI() {
		if (quizProperties != null) {
			Bundle imageExtra = new Bundle();
			imageExtra.putBoolean("disableSampleSize", true);
			Bundle budnle = new Bundle();
			budnle.putInt("maxWidth", PapyrusConst.SCREEN_WIDTH+50);
			BitmapUtils.setHeaderImage(
					mContext,
					quizProperties.headerBackground,
					ivHeaderBG,imageExtra);
			BitmapUtils.setBackgroundImage(mContext, quizProperties.bgImage, ivBackgroud,budnle);
			// Header text is set only when ShowHeaderText is true, but its font size is set in
			// every case.
			if (quizProperties.showHeaderText) {
				txtHeader.setText(quizProperties.headerText);
				txtHeader.setTextColor(quizProperties.headerTextColor);
			}
		}
		 txtHeader.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());
	}
	
	private void setLayoutParams(){
		RelativeLayout.LayoutParams headerParam = (RelativeLayout.LayoutParams) flHeaderContent
				.getLayoutParams();
		// Header height follows the shared top bar height rather than the layout's own value.
		headerParam.height = PapyrusConst.layoutHeights.getTopBarHeight();
		flHeaderContent.setLayoutParams(headerParam);
	}
	
	private void parseQuestionTypes() {

	}
	
	/**
	 * Each row fades in over 250 ms while it is translated into place. A delay of 0.4 staggers the
	 * rows by 40% of the duration, 100 ms each.
	 */
	private void setListViewAnimation(){
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(GetAnimation.getAlphaAnimation(0.0f, 1.0f,250));
        set.addAnimation(GetAnimation.getTranslateAnim(0f, 0f, -1f,0.0f, 250,Animation.RESTART));
        Animation animation = set;
        LayoutAnimationController controller = new LayoutAnimationController(animation, 0.4f);
        set.setInterpolator(new LinearInterpolator());
		lvTopics.setLayoutAnimation(controller);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
    
       boolean allowRotation = PapyrusConst.ALLOW_SCREEN_ROTATION;
    }
	
	
	private void setMenuTVWidth() {
		DisplayUtils.setCurrentScreenDimension(mContext);
		// Reserves 100 px of the current display width for row padding; a 1080 px display gives
		// 980.
		menuTextWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH - 100;
	}
	
	private void startFirstQuestion(QuizQuestions firstQuizQuestion) {
		// SingleSelect and FillInTheBlanks both open QuizSingleSelectActivity at question 0. Any
		// other type starts nothing.
		if(firstQuizQuestion.getType().equals("QuestionType-WordJumble")){
			// word jumble quizzes are not started from here
			} else if (firstQuizQuestion.getType().equals("QuestionType-SingleSelect")){
				
				Intent myintent = new Intent(getApplicationContext(),QuizSingleSelectActivity.class);
				myintent.putExtra("position", 0);
				startActivity(myintent);
		  } else if (firstQuizQuestion.getType().equals("QuestionType-FillInTheBlanks")){
				
				Intent myintent = new Intent(getApplicationContext(),QuizSingleSelectActivity.class);
				myintent.putExtra("position", 0);
				startActivity(myintent);
		}
	}

	/**
	 * Serializes the DOM document through an identity transformer into memory and returns a stream
	 * over those bytes, so the whole document is buffered.
	 */
	private InputStream nodeToInputStream(Document doc)
			throws TransformerException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		Source xmlSource = new DOMSource(doc);
		Result outputTarget = new StreamResult(outputStream);
		TransformerFactory.newInstance().newTransformer()
				.transform(xmlSource, outputTarget);
		InputStream is = new ByteArrayInputStream(outputStream.toByteArray());
		return is;
	}

	/**
	 * Looks for the QuizResults section below the component node and stores one property list per
	 * parsed entry.
	 */
	private void parseQuestionResults() {
		String exp = ".//sections/section[@name='QuizResults']";
		Utils.Logd( "parseQuestionResults "+exp,"logquiz");
		Node objectnode = componentData.getComponentNode().selectSingleNode(exp);
		// The list is replaced before the lookup, so when the section is absent results from an
		// earlier quiz don't carry over.
		QuizConst.quizResultsProperties = new ArrayList<>();
		if (objectnode != null) {
			ArrayList<QuizTypeProperties> quizTypePropertieslist = oParser
					.parseQuizObjectNode(objectnode);
			if (quizTypePropertieslist != null) {
				for (int i = 0; i < quizTypePropertieslist.size(); i++) {
					QuizTypeProperties typeProperties = quizTypePropertieslist
							.get(i);
					QuizConst.quizResultsProperties.add(typeProperties
							.getPropertyList());
				}
			}
		}
	}

	/**
	 * Reads only the first map found under ComponentProperties; when there is none, defaults are
	 * kept and the properties are still published below.
	 */
	private void parseQuizCommonProperties() {

		String query = "/sections/section[@name='ComponentProperties']/properties";
		ArrayList<HashMap<String, String>> propertymaplist = DataProcessor
				.parseProperties(query,componentData);
		if (propertymaplist != null && propertymaplist.size() > 0) {
			HashMap<String, String> mapPropertyList = propertymaplist.get(0);
			// Button text stays white when ButtonTextColor is missing or can't be parsed as a
			// color.
			int btnTextColor = 0xffffffff;
			try {
				btnTextColor = Color.parseColor(propertymaplist.get(0).get(
						"ButtonTextColor"));
			} catch (Exception e) {
			}
			selectedItemColor = Utils.getKeyValue(mapPropertyList,
					"SelectedItemColor", "#44bbbbbb");
			// An empty or missing QuizTemplate selects the bundled default, and
			// isQuestionDefaultTemplate tells GoToQuizAsync to read it from assets.
			String quizTemplate = mapPropertyList.get("QuizTemplate");
			if (quizTemplate != null && !quizTemplate.equals("")) {
				quizProperties.isQuestionDefaultTemplate = false;
			} else {
				quizTemplate = "quiz/DefaultQuiz.template";
				quizProperties.isQuestionDefaultTemplate = true;
			}
			quizProperties.quizTemplate = quizTemplate;
			// The same rule applies to ResultTemplate, falling back to quiz/customResult.html.
			String resultTemplate = mapPropertyList.get("ResultTemplate");
			if (resultTemplate != null && !resultTemplate.equals("")) {
				quizProperties.isDefaultTemplate = false;
			} else {
				resultTemplate = "quiz/customResult.html";
				quizProperties.isDefaultTemplate = true;
			}

			quizProperties.resultTemplate = resultTemplate;
			quizProperties.buttonTextColor = btnTextColor;
			quizProperties.headerText = propertymaplist.get(0).get("HeaderText");
			quizProperties.headerBackground = Utils.getKeyValue(
					mapPropertyList, "HeaderBackground", "");
			quizProperties.bgImage = Utils.getKeyValue(mapPropertyList,
					"BgImage", null);
			quizProperties.topicCellBackground = Utils.getKeyValue(
					mapPropertyList, "TopicCellBackground", "#cccccc");
			 headerTextColor = Utils.getKeyValue(
					mapPropertyList, "HeaderTextColor", "#ffffff");
			quizProperties.headerTextColor = TextUtils.parseStringToColor(headerTextColor, "#ffffff");
			if(quizProperties.topicCellBackground.startsWith("#")){
				menuItembgColor = Color.parseColor(quizProperties.topicCellBackground);
			}else{
				menuItembgColor = 0;
			}
			quizProperties.footerBackground = propertymaplist.get(0).get(
					"FooterBackground");
			quizProperties.quizOrder = propertymaplist.get(0).get("QuizOrder");
			// A missing or unparsable MaxQuestions becomes Integer.MAX_VALUE, meaning no limit.
			int maxQuestions = TextUtils.parseStringToInt(propertymaplist.get(0).get("MaxQuestions"),Integer.MAX_VALUE);
			quizProperties.maxQuestions = maxQuestions;
			boolean showCorrectAnswer = TextUtils.parseStringToBoolean((propertymaplist.get(0).get("ShowCorrectAnswer")));
			boolean showDescription  = TextUtils.parseStringToBoolean((propertymaplist.get(0).get("ShowDescription")));
			boolean showMyAnswer  = TextUtils.parseStringToBoolean((propertymaplist.get(0).get("ShowMyAnswer")));
			boolean allowFractionalScore  = TextUtils.parseStringToBoolean((propertymaplist.get(0).get("AllowFractionalScore")));
			HashMap<String, String> mapProperty = propertymaplist.get(0);
			quizProperties.showDescription = showDescription;
			quizProperties.showMyAnswer = showMyAnswer;
			quizProperties.allowFractionalScore = allowFractionalScore;
			quizProperties.showHeaderText = Boolean.parseBoolean(Utils.getKeyValue(mapProperty, "ShowHeaderText", "false"));
			quizProperties.showCorrectAnswer = showCorrectAnswer;
			quizProperties.enterButtonBg = mapProperty.get("EnterButtonBg");
			quizProperties.answerRightBg = mapProperty.get("AnswerRightBg");
			quizProperties.answerWrongBg = mapProperty.get("AnswerWrongBg");
			quizProperties.content = mapProperty.get("Content");
			quizProperties.showTimer = Boolean.parseBoolean(Utils.getKeyValue(mapProperty, "ShowTimer", "true"));
		}
		if(quizProperties!=null){
			// Replaces any FooterBackground read above with the app bar path from the home
			// component.
			quizProperties.footerBackground = HomeComponentProperties.getInstance().getAppbarPath();
			quiz_header_text_visiblity = (quizProperties.headerBackground!=null && quizProperties.headerBackground.contains("#"))?View.VISIBLE : View.INVISIBLE;
		}
		// Published so the question and result screens read the same properties object.
		QuizConst.quizCommonProperties = quizProperties;
		Utils.Logd("::content :: "+quizProperties.content,"logquiz");
	}

	/**
	 * The Content property is passed to the app-wide parser as the expression that locates the
	 * quiz content node.
	 */
	private void parseQuizContents() {
		String content = quizProperties.content;
		double timems = System.currentTimeMillis();
		Node contentNode = (Node) parser.parse(quizProperties.content,  XPathConstants.NODE);
		try {
			// A missing QuizInstructions property throws here and is caught, leaving instructions
			// null.
			instructions = contentNode.selectSingleNode(".//properties/property[@name='QuizInstructions']").getText();
			} catch (Exception e) {
			e.printStackTrace();
		}
		if(quizProperties!=null){
		// Topics are parsed only when a content node was found; otherwise topicList stays null and
		// the list stays empty.
		if(oParser != null && contentNode!=null){
		topicList = oParser.parseQuizTopics(contentNode.selectSingleNode(".//topics"));
		}
		Utils.Logd("quiztimediff","quiztimediff : "+(System.currentTimeMillis()-timems));
		}
	}
	
	/**
	 * Its result type is javax.xml.transform.Result and it always returns null; the work is done
	 * through fields set during parsing.
	 */
	class StartQuizAsync extends AsyncTask<Void, Void, Result> {
		@Override
		protected Result doInBackground(Void... params) {
			
			// The "key1" value from an incoming hash map extra is only logged.
			Bundle extras = getIntent().getBundleExtra("BundleExtra");
			if (extras != null) {
				HashMap<String, Object> mapKeyValPair = (HashMap<String, Object>) extras.getSerializable("hashMapExtra");
				if (mapKeyValPair != null) {
					Utils.Logd("result : "+ mapKeyValPair.get("key1"),"logresult");
				}
			}
			parseQuestionTypes();
			// Results are parsed before contents; both read componentData from PapyrusConst.
			parseQuestionResults();
			parseQuizContents();
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdLoader.show();
		}
		
		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);
					
			// Instructions are rendered as HTML, and the topic list is built even when there is
			// only one topic.
			if (instructions != null && !instructions.equals("")) {
				txtQuizInstructions.setVisibility(View.VISIBLE);
				txtQuizInstructions.setText(Html.fromHtml(instructions));
				if (topicList != null) {
					initListener();
					setListViewAnimation();
					lvTopics.setSelector(ColorUtils.getLVSelector(mContext,selectedItemColor));
					lvTopics.setAdapter( new TopicAdapter(topicList));
				}
			} else {
				txtQuizInstructions.setVisibility(View.GONE);
				if (topicList != null) {
					// With no instructions and a single topic the quiz opens directly. The early
					// return skips hiding the loader, which GoToQuizAsync hides instead.
					if(topicList.size() == 1) {
						AsyncTaskExecutor.executeConcurrently(new GoToQuizAsync(),0);
						return;
					}
					initListener();
					setListViewAnimation();
					lvTopics.setSelector(ColorUtils.getLVSelector(mContext,selectedItemColor));
					lvTopics.setAdapter( new TopicAdapter(topicList));
				}
			}
			pdLoader.hide();
		}
	}
	
	/**
	 * Takes the topic position and returns that topic's first question, or null on any failure.
	 */
	class GoToQuizAsync extends AsyncTask<Integer, Void, QuizQuestions> {

		@Override
		protected QuizQuestions doInBackground(Integer... params) {

			QuizQuestions firstQuizQuestion = null;
			try {
				// Shared per-quiz state is reset before loading, so answers from the previous
				// topic are dropped.
				userSelectedList = new ArrayList<UserSelectedData>();
				currentQuestionPosition = 0;
				String xmlUrl = topicList.get(params[0]).xmlUrl;
				Utils.Logd("xmlUrl ", "xmlUrl " + xmlUrl);
				QZ01.xmlUrl = xmlUrl;
				// The topic caption becomes the header text for the question screens.
				quizProperties.headerText = topicList.get(params[0]).caption;
				// Replaces the activity's parser with one reading the topic file from storage.
				parser = new XMLParser(FileUtils.getSDCardPathOf(xmlUrl));
				Node objectnode = (Node) parser.parse("/Quiz",
						XPathConstants.NODE);
				QuizParser oParser = new QuizParser();
				ArrayList<QuizQuestions> quizQuestions = oParser
						.parseQuizQuestions(objectnode);
				// An empty question list throws here and is caught, returning null so no question
				// screen starts.
				firstQuizQuestion = quizQuestions.get(0);
				if (quizProperties.isQuestionDefaultTemplate) {					
					TEMPLATE1 = TextUtils
							.getStringData(getAssets(),
									"quiz/DefaultQuiz.template");
				} else {
					TEMPLATE1 = TextUtils
							.getStringData(FileUtils
									.getSDCardPathOf(quizProperties.quizTemplate));
				}
				QuizConst.quizQuestions = quizQuestions;
				// The same topic file is read again and converted to JSON for the question
				// screens.
				String xmlToJson = XML.toJSONObject(TextUtils.getStringData(FileUtils.getSDCardPathOf(xmlUrl))).toString();
				// The limit is capped by the number of parsed questions. For example, MaxQuestions
				// 10 with 7 questions gives 7. A missing or unparsable MaxQuestions sets no limit,
				// so all questions are kept.
				int maxQuestions = Math.min(quizProperties.maxQuestions, QuizConst.quizQuestions.size());
				QuizUtils.setCurrQuizJsonObj(xmlToJson,maxQuestions);
							 
				// Shuffles only when QuizOrder is exactly "random", and only after the JSON has
				// been built. The JSON question order is therefore set from the shuffled list
				// below.
				if ("random".equals(quizProperties.quizOrder)) {
					Collections.shuffle(QuizConst.quizQuestions);
				}
				updateJsonQuestion(maxQuestions);
			} catch (Exception e) {
				e.printStackTrace();
				firstQuizQuestion = null;
			}

			return firstQuizQuestion;
		}

		/**
		 * Rebuilds the JSON Question array from the first maxQuestions entries of
		 * QuizConst.quizQuestions, in their current order, matching each by "number". For example,
		 * shuffled numbers 3, 1, 2 with a limit of 2 give [question 3, question 1].
		 */
		private void updateJsonQuestion(int maxQuestions)
		{
			JSONObject jsonCurrQuestion;
			try {
				JSONArray jsonQuestionFromXml = ((JSONObject)jsonCurrentQuizData.get("Quiz")).getJSONArray("Question");
				JSONArray jsonNewQuestion = new JSONArray();
				QuizQuestions currQuestion;
				int qNo;
				int questionSizeInXml = jsonQuestionFromXml.length();
				for(int i=0;i<maxQuestions;i++){
					currQuestion  = QuizConst.quizQuestions.get(i);
					qNo = currQuestion.getQnumber();
					// The first JSON entry with a matching number is taken; a question with no
					// match is skipped, so the array can come out shorter than maxQuestions.
					for(int j=0;j<questionSizeInXml;j++){
						jsonCurrQuestion = jsonQuestionFromXml.getJSONObject(j);
						if(jsonCurrQuestion.getInt("number")==qNo){
							jsonNewQuestion.put(jsonCurrQuestion);
							break;
						}						
				 }
				
			}
			((JSONObject)jsonCurrentQuizData.get("Quiz")).put("Question", jsonNewQuestion);
			} catch (Exception e) {
				e.printStackTrace();
			}
			}

		@Override
		protected void onPostExecute(QuizQuestions firstQuizQuestion) {
			super.onPostExecute(firstQuizQuestion);
			pdLoader.hide();
			// When the quiz was opened automatically for the only topic, this screen closes and
			// doesn't stay in the back stack.
			if(topicList != null && topicList.size() == 1){
				finish();
			}
			if (firstQuizQuestion != null) {
				startFirstQuestion(firstQuizQuestion);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database and the loader dialog, then releases bitmaps and drawables under
		// llParent.
		closeDB();
		if(pdLoader!=null){
			pdLoader.dismiss();
		}
			
		BitmapUtils.recycleBitmapOnDestroy(mContext);
		
		BitmapUtils.unbindDrawables(findViewById(R.id.llParent));
		// References are cleared after teardown, so no method that reads these fields can run
		// after onDestroy.
		parser = null;
		oParser = null;
		quizProperties = null;
		mContext = null;
		lvTopics = null;
		ivBackgroud  = null;
		ivHeaderBG  = null;
		txtHeader = null;
		flHeaderContent = null;
		topicList = null;
		System.gc();
	 	Runtime.getRuntime().gc();
	}
}
