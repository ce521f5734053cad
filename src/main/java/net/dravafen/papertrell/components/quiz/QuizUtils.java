package net.dravafen.papertrell.components.quiz;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import net.dravafen.papertrell.components.quiz.dataprocessor.QuizOptionData;
import net.dravafen.papertrell.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.samskivert.mustache.Template;

/**
 * Renders a question page and keeps the running quiz's JSON (QZ01.jsonCurrentQuizData, the quiz XML
 * as JSON) and answer list up to date for the result screen.
 */
public class QuizUtils {

	/**
	 * The question template gets Question (the title html), AllowMultiSelect and Options: one map per
	 * option with its properties (Number, Correct, OptionTitle...) and Position, its 0-based place, which
	 * the page hands back in papertrell://onClick/quiz?optionPosition=N.
	 */
	public static String GetSingleSelectData(Context context, ArrayList<QuizOptionData> arrQuizOptions, Template template, String question, boolean allowMultiSelect) {
		ArrayList<HashMap<String, String>> options = new ArrayList<HashMap<String, String>>();
		for (QuizOptionData option : arrQuizOptions) {
			if (!option.isQuestion) {
				HashMap<String, String> optionMap = new HashMap<String, String>(option.propertylist.get(0));
				optionMap.put("Position", String.valueOf(options.size()));
				options.add(optionMap);
			}
		}
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("Question", question);
		data.put("Options", options);
		data.put("AllowMultiSelect", allowMultiSelect);
		return template.execute(data);
	}

	public static void setCurrQuizJsonObj(String quizJson, int maxQuestions) throws JSONException {
		QZ01.jsonCurrentQuizData = new JSONObject(quizJson);
		QZ01.jsonCurrentQuizData.getJSONObject("Quiz").put("noOfQuestions", maxQuestions);
	}

	/**
	 * Adds the answer to QZ01.userSelectedList and writes it into the JSON question of that number
	 * (userSelectedOptions, isCorrect, score and, for fill-in-the-blanks, userAnswers by blank id).
	 */
	public static void addUserSelectedData(UserSelectedData selectedData, Map<Integer, Integer> selectedOptions, int qNumber, JSONObject userAnswers, int qIndex) {
		QZ01.userSelectedList.add(selectedData);
		Utils.Logd("logquiz", "answer to question " + qNumber + " (index " + qIndex + " in the file), correct " + selectedData.isCorrect);
		try {
			JSONArray questions = QZ01.jsonCurrentQuizData.getJSONObject("Quiz").getJSONArray("Question");
			for (int i = 0; i < questions.length(); i++) {
				JSONObject question = questions.getJSONObject(i);
				if (question.getInt("number") == qNumber) {
					question.put("userSelectedOptions", new JSONArray(new TreeSet<Integer>(selectedOptions.keySet())));
					question.put("isCorrect", selectedData.isCorrect);
					question.put("score", selectedData.score);
					question.put("userAnswers", userAnswers);
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void addQuizTotalTime(String totalTime) {
		try {
			QZ01.jsonCurrentQuizData.getJSONObject("Quiz").put("totalTime", totalTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
