package net.dravafen.papertrell.components.quiz;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.components.quiz.dataprocessor.QuizQuestions;

/**
 * Quiz state shared by QZ01, the question screen and the result screen.
 */
public class QuizConst {
	public static QuizProperties quizCommonProperties;
	/** The questions of the running quiz, in the order they are asked. */
	public static ArrayList<QuizQuestions> quizQuestions;
	/** One property list per grade of the QuizResults section (GradeStartPercent, GradeEndPercent, GradeImage). */
	public static ArrayList<ArrayList<HashMap<String, String>>> quizResultsProperties = new ArrayList<ArrayList<HashMap<String, String>>>();
}
