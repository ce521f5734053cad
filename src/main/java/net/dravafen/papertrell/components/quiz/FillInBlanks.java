/*
 * Shows one fill-in-the-blanks question in a WebView and scores it later. The constructor renders
 * the title html through QZ01's first template. The blanks exist only as inputs inside that html.
 * getResults collects each blank's input value by running a script in the page. Its asynchronous
 * callback passes the values to addResult, which grades every blank, builds the per-blank JSON,
 * records the answer through QuizUtils.addUserSelectedData and then notifies the listener. A
 * skipped question goes to addResult at once with no values.
 */
package net.dravafen.papertrell.components.quiz;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.components.quiz.dataprocessor.QuizOptionData;
import net.dravafen.papertrell.components.quiz.dataprocessor.QuizQuestions;
import net.dravafen.papertrell.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.samskivert.mustache.Mustache;

/**
 * A fill-in-the-blanks question: its title html (with an input per blank) shown through the quiz
 * template; getResults reads the inputs, checks each against its Answer ("cat|kitten": any one, case
 * ignored), records the answer and tells the listener.
 */
public class FillInBlanks {

	private WebView wvQuestion;
	private QuizQuestions question;
	private FillInBlanksListener listener;

	public FillInBlanks(Context context, WebView wvQuestion, QuizQuestions question, FillInBlanksListener listener) {
		this.wvQuestion = wvQuestion;
		this.question = question;
		this.listener = listener;
		// Only the question entry is passed, so GetSingleSelectData skips it and the template
		// receives an empty Options list.
		ArrayList<QuizOptionData> questionOnly = new ArrayList<QuizOptionData>();
		QuizOptionData questionEntry = new QuizOptionData();
		questionEntry.isQuestion = true;
		questionOnly.add(questionEntry);
		String dataToLoad = QuizUtils.GetSingleSelectData(context, questionOnly,
				Mustache.compiler().escapeHTML(false).compile(QZ01.TEMPLATE1), question.getQtitle(), false);
		// Using QZ01.xmlUrl's content path as the base URL lets relative links in the title html
		// resolve against the quiz's files.
		wvQuestion.loadDataWithBaseURL(FileUtils.getContentPath(context, QZ01.xmlUrl), dataToLoad, "text/html", "UTF-8", null);
	}

	public void getResults(boolean isSkipped) {
		if (isSkipped) {
			// With an empty answers object, every blank is graded against "" as the user's answer.
			addResult(new JSONObject());
			return;
		}
		// Blank ids are taken from each option's first property map, in option order, e.g.
		// ["b1","b2"].
		JSONArray ids = new JSONArray();
		for (QuizOptionData blank : question.getOptionsList()) {
			ids.put(blank.propertylist.get(0).get("id"));
		}
		// The JSONArray's text is pasted in as a JavaScript array literal. The script returns an
		// object from id to input value, using '' when no element has that id. The WebView hands
		// back its result as JSON text, later and on the callback.
		wvQuestion.evaluateJavascript("(function(ids){var a={};for(var i=0;i<ids.length;i++){var e=document.getElementById(ids[i]);"
				+ "a[ids[i]]=e?e.value:'';}return a;})(" + ids + ")", new ValueCallback<String>() {

			@Override
			public void onReceiveValue(String value) {
				JSONObject userAnswers = new JSONObject();
				// If the value doesn't parse as an object, the empty object is kept, so every
				// blank is graded as unanswered.
				try {
					userAnswers = new JSONObject(value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				addResult(userAnswers);
			}
		});
	}

	private void addResult(JSONObject userAnswers) {
		JSONArray results = new JSONArray();
		String userEnteredAnswer = "";
		int correctCount = 0;
		ArrayList<QuizOptionData> blanks = question.getOptionsList();
		try {
			for (QuizOptionData blank : blanks) {
				HashMap<String, String> property = blank.propertylist.get(0);
				// optString gives "" for an id with no value, and trimming keeps surrounding
				// spaces from failing a match.
				String userAnswer = userAnswers.optString(property.get("id")).trim();
				boolean correct = false;
				// Example: Answer "cat| Kitten" with input "kitten" splits into "cat" and "
				// Kitten", and the trimmed second one matches, ignoring case.
				for (String answer : property.get("Answer").split("\\|")) {
					correct = correct || answer.trim().equalsIgnoreCase(userAnswer);
				}
				if (correct) {
					correctCount++;
				}
				// Answers are joined with ", ", e.g. "cat, dog". While the text is still empty no
				// separator is added, so answers "" then "dog" give "dog".
				userEnteredAnswer += (userEnteredAnswer.equals("") ? "" : ", ") + userAnswer;
				results.put(new JSONObject().put("id", property.get("id")).put("correct", correct)
						.put("userAnswer", userAnswer).put("rightAnswer", property.get("Answer")));
			}
		} catch (JSONException e) {
			// A JSONException ends the loop, so later blanks are missing from results and
			// correctCount.
			e.printStackTrace();
		}
		// Every blank must be right. With no blanks, 0 == 0 makes it correct.
		boolean isCorrect = correctCount == blanks.size();
		// Example: 2 of 3 right gives 0.667 with fractional scoring, else 0.
		float score = QuizConst.quizCommonProperties.allowFractionalScore ? (float) correctCount / blanks.size() : isCorrect ? 1 : 0;
		// The per-blank results travel in the rightAnswer slot as {"ids":[...]}. The empty option
		// map makes userSelectedOptions an empty array in the quiz JSON.
		UserSelectedData selectedData = new UserSelectedData(isCorrect, QZ01.currentQuestionPosition, question.getQtitle(),
				"{\"ids\":" + results + "}", question.getType(), blanks, userEnteredAnswer, score, new HashMap<Integer, Integer>());
		QuizUtils.addUserSelectedData(selectedData, selectedData.userSelectedoption, question.getQnumber(), userAnswers, question.getQIndex());
		// Called only after the answer is stored, so the listener sees the updated answer list and
		// JSON.
		listener.onFillInScoreCalculated();
	}

	interface FillInBlanksListener {
		public void onFillInScoreCalculated();
	}
}
