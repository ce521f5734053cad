package net.dravafen.papertrell.components.quiz;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.dravafen.papertrell.components.quiz.dataprocessor.QuizOptionData;
import net.dravafen.papertrell.utils.DisplayUtils;

/**
 * The result screen: QuizResult's score, grade and result page, and below them (in llContainer) the
 * review of each answer, one at a time, with the right options marked, moved through by the answer
 * footer's previous / next buttons.
 */
public class QuizResultMain extends QuizResult implements QuizAnswerFooter.QuizAnswerFooterListener {

	private LinearLayout llReview;
	private QuizAnswerFooter answerFooter;
	private int reviewPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null && QZ01.userSelectedList.size() > 0) {
			LinearLayout llContainer = (LinearLayout) findViewById(R.id.llContainer);
			// The result page and the review share the space under the score.
			findViewById(R.id.wvResults).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			llReview = new LinearLayout(this);
			llContainer.addView(llReview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			showReview(0);
			llContainer.addView(answerFooter);
		}
	}

	private void showReview(int position) {
		reviewPosition = position;
		UserSelectedData selectedData = QZ01.userSelectedList.get(position);
		// The review views expect the question itself at index 0, before the options.
		ArrayList<QuizOptionData> arrQuizOptions = new ArrayList<QuizOptionData>();
		QuizOptionData questionEntry = new QuizOptionData();
		questionEntry.isQuestion = true;
		arrQuizOptions.add(questionEntry);
		arrQuizOptions.addAll(selectedData.optionsList);
		boolean isFillInBlanks = selectedData.questionType.equalsIgnoreCase("QuestionType-FillInTheBlanks");
		View reviewView;
		if (isFillInBlanks) {
			reviewView = new QuizAnswerFillintheBlanksLayout(this, selectedData.question, selectedData);
		} else {
			reviewView = new QuizAnswerOptionsLayout(this, arrQuizOptions, selectedData.question, DisplayUtils.CURRENT_DISPLAY_WIDTH,
					DisplayUtils.CURRENT_DISPLAY_HEIGHT, selectedData, position);
		}
		llReview.removeAllViews();
		llReview.addView(reviewView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		if (answerFooter == null) {
			answerFooter = new QuizAnswerFooter(this, arrQuizOptions, this, selectedData, selectedData.questionType);
		} else {
			answerFooter.showOptions(arrQuizOptions, selectedData, selectedData.questionType);
		}
		if (isFillInBlanks) {
			answerFooter.hideOptions();
		}
		answerFooter.setQuestionCount(selectedData.position, QZ01.userSelectedList.size());
		answerFooter.setPrevBtnEnabled(position > 0);
		answerFooter.setNextBtnEnabled(position < QZ01.userSelectedList.size() - 1);
	}

	@Override
	public void onNextBtnClicked() {
		if (reviewPosition < QZ01.userSelectedList.size() - 1) {
			showReview(reviewPosition + 1);
		}
	}

	@Override
	public void onPreviousBtnClicked() {
		if (reviewPosition > 0) {
			showReview(reviewPosition - 1);
		}
	}
}
