/*
 * A plain holder of the quiz-wide settings, with public fields and no logic. The shared instance
 * lives in QuizConst.quizCommonProperties.
 */
package net.dravafen.papertrell.components.quiz;

/**
 * The ComponentProperties of a QZ01 component, as QZ01.parseQuizCommonProperties reads them.
 */
public class QuizProperties {
	public boolean isQuestionDefaultTemplate;
	public String quizTemplate;
	public boolean isDefaultTemplate;
	public String resultTemplate;
	public int buttonTextColor;
	public String headerText;
	public String headerBackground;
	public String bgImage;
	public String topicCellBackground;
	public int headerTextColor;
	public String footerBackground;
	public String quizOrder;
	public int maxQuestions;
	public boolean showDescription;
	public boolean showMyAnswer;
	/**
	 * When set, FillInBlanks scores right blanks / all blanks, e.g. 0.5 for 2 of 4, instead of 1
	 * or 0.
	 */
	public boolean allowFractionalScore;
	public boolean showHeaderText;
	public boolean showCorrectAnswer;
	public String enterButtonBg;
	public String answerRightBg;
	public String answerWrongBg;
	public String content;
	public boolean showTimer;
}
