package net.dravafen.papertrell.components.quiz.dataprocessor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One option of a question (its attributes, e.g. Number, Correct, OptionTitle, in propertylist.get(0)),
 * or, with isQuestion set, the entry standing for the question itself.
 */
public class QuizOptionData {
	public boolean isQuestion;
	public ArrayList<HashMap<String, String>> propertylist;
}
