package net.dravafen.papertrell.components.quiz.dataprocessor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The properties of one object of a quiz section, e.g. one grade of QuizResults.
 */
public class QuizTypeProperties {
	private ArrayList<HashMap<String, String>> propertyList;

	public QuizTypeProperties(ArrayList<HashMap<String, String>> propertyList) {
		this.propertyList = propertyList;
	}

	public ArrayList<HashMap<String, String>> getPropertyList() {
		return propertyList;
	}
}
