package net.dravafen.papertrell.components.quiz;

import java.util.ArrayList;
import java.util.Map;

import net.dravafen.papertrell.components.quiz.dataprocessor.QuizOptionData;

/**
 * The answer given to one question. userSelectedoption holds the chosen 0-based option positions
 * (as keys); for fill-in-the-blanks, rightAnswer is the JSON {ids:[{id, correct, userAnswer, rightAnswer}]}.
 */
public class UserSelectedData {
	public boolean isCorrect;
	/** 1-based number of the question in the order it was asked. */
	public int position;
	public String question;
	public String rightAnswer;
	public String questionType;
	public ArrayList<QuizOptionData> optionsList;
	public String userEnteredAnswer;
	public float score;
	public Map<Integer, Integer> userSelectedoption;

	public UserSelectedData(boolean isCorrect, int position, String question, String rightAnswer, String questionType,
			ArrayList<QuizOptionData> optionsList, String userEnteredAnswer, float score, Map<Integer, Integer> userSelectedoption) {
		this.isCorrect = isCorrect;
		this.position = position;
		this.question = question;
		this.rightAnswer = rightAnswer;
		this.questionType = questionType;
		this.optionsList = optionsList;
		this.userEnteredAnswer = userEnteredAnswer;
		this.score = score;
		this.userSelectedoption = userSelectedoption;
	}
}
