/*
 * Shows the end-of-quiz result screen. It counts the correct answers in the shared
 * QZ01.userSelectedList, turns them into a percentage and picks a grade image. It also adds the
 * score and a grade table to the shared quiz JSON, then renders that JSON through an HTML result
 * template in a WebView. onCreate fixes the order: setBaseUrl and bindResult run before
 * calculateScore, which needs the base path and the counter, and calculateScore runs before
 * loadCustomResult, which embeds the JSON it fills.
 */
package net.dravafen.papertrell.components.quiz;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizResult extends Activity {
	private ArrayList<UserSelectedData> userSelectedDataList;
	private Context mContext;
	private int counter = 0;
	private WebView wvResults;
	private int totalScoreValue = 100;
	private int gradePosition;
	private PTextView txtScore;
	private String TotTimeTaken;
	private PTextView txtTimer;
	private LinearLayout llContainer;
	private QuizProperties quizProperties;
	private ImageView ivquizGrade;
	private float obtainedScore;
	private int totalScore;
	private String jsonQuiz = "";
	private String baseUrlXMLPath = null;
	private String scoreText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// A recreated instance with saved state closes at once instead of rebuilding the screen.
		if (savedInstanceState != null) {
			finish();
		}
		else {
			this.quizProperties = QuizConst.quizCommonProperties;
			setContentView(R.layout.quizanswers);
			DisplayUtils.setScreenConfiguration(this);
			this.mContext = this;
			userSelectedDataList = QZ01.userSelectedList;

			// The total time arrives as ready-made text in the TotalTaken intent extra.
			TotTimeTaken = this.getIntent().getExtras().getString("TotalTaken");
			this.ivquizGrade = (ImageView) findViewById(R.id.ivquizGrade);
			this.txtScore = (PTextView) findViewById(R.id.txtScore);
			this.txtTimer = (PTextView) findViewById(R.id.txtTimer);

			this.txtTimer.setText(mContext.getResources().getString(R.string.str_timetaken) + TotTimeTaken);

			llContainer = (LinearLayout) findViewById(R.id.llContainer);
			wvResults = (WebView) findViewById(R.id.wvResults);
			this.configUI();
			setBaseUrl();

			bindResult();
			// A failure in scoring or grade lookup is only logged. The page still loads with
			// whatever JSON fields were written before the failure.
			try {
				calculateScore();
				setGradeImage();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			this.wvResults.setBackgroundColor(Color.TRANSPARENT);
			loadCustomResult();

				}

	}

	private void setBaseUrl() {
		baseUrlXMLPath = quizProperties.isDefaultTemplate ? QZ01.xmlUrl : quizProperties.resultTemplate;
	}

	private void loadCustomResult() {
		try {
			// Stores the count of correct answers; calculateScore has already put the percentage
			// under totalScore.
			QZ01.jsonCurrentQuizData.getJSONObject("Quiz").put("noOfCorrectAnswers", totalScore);
			// Escaped so the JSON can sit inside the double-quoted jsonQuizResults string. If
			// anything here throws, jsonQuiz stays empty.
			jsonQuiz = TextUtils.stringByAddingPercentEscapesUsingEncoding(QZ01.jsonCurrentQuizData.toString(), "UTF-8");

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		String dataToLoad = "<script type='text/javascript'>var jsonQuizResults=\"" + jsonQuiz + "\";var scorebg='file:///android_asset/quiz/result_star.png';</script>";

		// The default template is read from the app assets and a custom one from the SD card path.
		// Both are placed in the head after the script, so the template's code can read
		// jsonQuizResults and scorebg.
		if (quizProperties.isDefaultTemplate) {
			String templateString = TextUtils.getStringData(getAssets(), quizProperties.resultTemplate);
			dataToLoad = "<html><head>" + dataToLoad + templateString + "</head></html>";

		}
		else {
			String templateString = TextUtils.getStringData(FileUtils.getSDCardPathOf(quizProperties.resultTemplate));
			dataToLoad = "<html><head>" + dataToLoad + templateString + "</head></html>";

		}

		wvResults.getSettings().setJavaScriptEnabled(true);
		wvResults.setWebChromeClient(new WebChromeClient() {

			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});

		// Relative links in the template resolve against the content path of baseUrlXMLPath, the
		// same base that addDotSlashIfNotExists measures from.
		wvResults.loadDataWithBaseURL(FileUtils.getContentPath(mContext, baseUrlXMLPath), dataToLoad, "text/html", null, null);

	}

	private void configUI() {
		int bgMargin = 0;
		// Tablets get a larger score badge and text, plus a 2 px margin around the result block.
		if (PapyrusConst.IS_TABLET) {
			bgMargin = 2;
			txtScore.getLayoutParams().height = 250;
			txtScore.getLayoutParams().width = 250;
			txtScore.setTextSize(38);
			txtTimer.setTextSize(30);
		}
		else {
			txtScore.getLayoutParams().height = 200;
			txtScore.getLayoutParams().width = 200;
			txtScore.setTextSize((float) 20);
			txtTimer.setTextSize((float) 18);

		}

		LinearLayout.LayoutParams layoutParams;
		// The cast requires the parent of rellayoutResult to be a LinearLayout.
		layoutParams = (LinearLayout.LayoutParams) findViewById(R.id.rellayoutResult).getLayoutParams();
		layoutParams.setMargins(bgMargin, bgMargin, bgMargin, bgMargin);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
		}

	}

	private void calculateScore() throws Exception {
		// Integer arithmetic runs before the float store. For example, 7 of 9 correct gives 7 *
		// 100 / 9 = 77, stored as 77.0. An empty list throws here, and onCreate catches it.
		obtainedScore = counter * totalScoreValue / userSelectedDataList.size();
		Utils.Logd("obtained score" + obtainedScore, "log score");
		Utils.Logd("size of the list" + QuizConst.quizResultsProperties.size(), "log score");
		boolean gradeFound = false;

		JSONObject quizObject = QZ01.jsonCurrentQuizData.getJSONObject("Quiz");
		quizObject.put("totalScore", obtainedScore);
		JSONObject jsonGradeObj;
		JSONArray jsonArrGrade = new JSONArray();
		quizObject.put("Grade", jsonArrGrade);
		String dotSlash = null;
		// Builds the page's Grade array and picks the first grade, in list order, whose end
		// percent is at least the score. With ends 40, 70 and 100, a score of 77 gives index 2; if
		// no grade qualifies, gradePosition stays 0.
		for (int i = 0; i < QuizConst.quizResultsProperties.size(); i++) {
			int endScore = Integer.parseInt(QuizConst.quizResultsProperties.get(i).get(0).get("GradeEndPercent"));
			String gradeImg = QuizConst.quizResultsProperties.get(i).get(0).get("GradeImage");
			// The relative prefix is worked out from the first grade image only and then applied
			// to every grade image.
			if (dotSlash == null) {
				dotSlash = addDotSlashIfNotExists(gradeImg);
			}

			gradeImg = dotSlash + gradeImg;

			jsonGradeObj = new JSONObject();
			jsonGradeObj.put("GradeStartPercent", Integer.parseInt(QuizConst.quizResultsProperties.get(i).get(0).get("GradeStartPercent")));
			jsonGradeObj.put("GradeImage", gradeImg);
			jsonGradeObj.put("GradeEndPercent", endScore);
			jsonArrGrade.put(jsonGradeObj);
			if (obtainedScore <= endScore && !gradeFound) {
				gradePosition = i;
				gradeFound = true;
				Utils.Logd("gradePosition" + gradePosition, "log score");
			}
		}
		Utils.Logd("gradePosition" + gradePosition, "log score");

	}

	private String addDotSlashIfNotExists(String imagePath) {
		// Walks up from the XML path one folder at a time, at most five times, adding ../ for each
		// folder where the image isn't found. For /a/b/c/quiz.xml with the image under /a/b, it
		// fails in /a/b/c, finds the image in /a/b and returns ../. With no match, it returns five
		// ../ steps.
		String quizXMLPath = FileUtils.getSDCardPathOf(baseUrlXMLPath);
		int count = 0;
		String dotSlash = "";
		while (count < 5) {
			quizXMLPath = quizXMLPath.substring(0, quizXMLPath.lastIndexOf("/"));
			File imageFile = new File(quizXMLPath + File.separator + imagePath);
			if (imageFile.isFile()) {
				break;
			}
			else {
				dotSlash += "../";
			}
			count++;
		}
		return dotSlash;
	}

	private void setGradeImage() {
		BitmapUtils.setImageOrColor(mContext, ivquizGrade, QuizConst.quizResultsProperties.get(gradePosition).get(0).get("GradeImage"), true, null);

	}

	private void bindResult() {
		// totalScore keeps the count of correct answers, and scoreText shows it as that count out
		// of the list size.
		int size = userSelectedDataList.size();
		UserSelectedData selectedData;
		for (int i = 0; i < size; i++) {
			selectedData = userSelectedDataList.get(i);
			if (selectedData.isCorrect) {
				counter++;
			}
		}

		totalScore = counter;
		scoreText = "<big>" + counter + "</big><small> out of </small><big>" + size + "</big>";

		txtScore.setText(Html.fromHtml(scoreText));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases bitmaps and drawables held by the screen's views.
		BitmapUtils.recycleBitmapOnDestroy(mContext);
		BitmapUtils.unbindDrawables(findViewById(R.id.rlParent));
	}
}
