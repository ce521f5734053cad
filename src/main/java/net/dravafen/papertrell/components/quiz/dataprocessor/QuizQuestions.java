package net.dravafen.papertrell.components.quiz.dataprocessor;

import java.util.ArrayList;

/**
 * One question of a quiz XML. Option positions are 0-based indexes into getOptionsList().
 */
public class QuizQuestions {
	private String type;
	private String qtitle;
	private int qnumber;
	private int qIndex;
	private ArrayList<QuizOptionData> optionsList = new ArrayList<QuizOptionData>();
	private ArrayList<Integer> correctAnswerPositionList = new ArrayList<Integer>();

	public QuizQuestions(String type, String qtitle, int qnumber, int qIndex) {
		this.type = type;
		this.qtitle = qtitle;
		this.qnumber = qnumber;
		this.qIndex = qIndex;
	}

	public String getType() {
		return type;
	}

	public String getQtitle() {
		return qtitle;
	}

	/** The question's number attribute, which also keys it in the quiz JSON. */
	public int getQnumber() {
		return qnumber;
	}

	/** The question's 0-based place in the quiz file. */
	public int getQIndex() {
		return qIndex;
	}

	public ArrayList<QuizOptionData> getOptionsList() {
		return optionsList;
	}

	public ArrayList<Integer> getCorrectAnswerPositionList() {
		return correctAnswerPositionList;
	}

	/** The first correct option, or -1 when none is marked correct. */
	public int getCorrectAnswerPosition() {
		return correctAnswerPositionList.isEmpty() ? -1 : correctAnswerPositionList.get(0);
	}
}
