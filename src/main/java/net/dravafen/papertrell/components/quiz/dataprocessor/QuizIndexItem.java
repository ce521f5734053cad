package net.dravafen.papertrell.components.quiz.dataprocessor;

/**
 * One quiz topic of the QZ01 list: its caption and the book path of its quiz XML.
 */
public class QuizIndexItem {
	public String caption;
	public String xmlUrl;
}
