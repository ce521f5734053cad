/*
 * Plays the sample book's quiz through its real screens: QZ01 lists the topic,
 * QuizSingleSelectActivity asks the questions and QuizResultMain shows the result. Answers go in
 * the way a reader gives them: through the question WebView's client, the option-number buttons, a
 * text search for the Enter and Skip buttons, and a script result handed back for the blanks.
 * Scores are then read from the static QZ01.userSelectedList and QZ01.jsonCurrentQuizData, which
 * the quiz fills as it runs. One test changes QuizConst.quizCommonProperties in place, and another
 * rewrites the book's quiz and app.xml files on disk.
 */
package net.dravafen.papertrell.components.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.CustomWebChromeClient;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/** Opens the sample book's quiz, picks its topic and returns the question screen. */
	private QuizSingleSelectActivity startQuiz() throws Exception {
		return startQuiz(SampleBook.open(stub));
	}

	/**
	 * Component 66 is opened as the QZ01 topic list. The book must offer exactly one topic, and
	 * clicking it starts the question screen, built here from the intent Wait.started() returns.
	 */
	private static QuizSingleSelectActivity startQuiz(Activity from) throws Exception {
		QZ01 topics = SampleBook.component(from, "66", null);
		final ListView list = (ListView) topics.findViewById(R.id.lvContent);
		Wait.until(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		return Robolectric.buildActivity(QuizSingleSelectActivity.class, Wait.started()).setup().get();
	}

	/**
	 * Returns the first WebView among llContent's children, and fails the test if there is none.
	 */
	private static WebView page(Activity quiz) {
		ViewGroup content = (ViewGroup) quiz.findViewById(R.id.llContent);
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof WebView)
				return (WebView) content.getChildAt(i);
		throw new AssertionError("no question page");
	}

	/** Taps an option in the question page: the link goes through the page's CustomWebClient. */
	private static void tapInPage(Activity quiz, int option) {
		WebView page = page(quiz);
		// Options are counted from zero: in the six-question quiz below, the correct option B is
		// position 1.
		Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "papertrell://onClick/quiz?optionPosition=" + option);
	}

	private static void tapOptionButton(Activity quiz, int option) {
		((ViewGroup) quiz.findViewById(R.id.frmOptionNo)).getChildAt(option).performClick();
	}

	/**
	 * findViewsWithText matches any view whose text contains the label, ignoring case, and the
	 * first match is clicked. If nothing matches, get(0) throws IndexOutOfBoundsException.
	 */
	private static void tap(Activity quiz, String label) {
		ArrayList<View> found = new ArrayList<View>();
		quiz.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** Enter on a fill-in question: the page answers the script that reads the blanks with {@code answers}. */
	private static void enterBlanks(Activity quiz, String answers) {
		WebView page = page(quiz);
		tap(quiz, "Enter");
		// The script that Enter runs must mention the blank b1. Its callback is then handed the
		// answers as if the page had returned them.
		assertTrue(Shadows.shadowOf(page).getLastEvaluatedJavascript().contains("\"b1\""));
		Shadows.shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(answers);
	}

	private static QuizResultMain result(Activity quiz) throws Exception {
		// Finishing the quiz starts QuizResultMain and finishes the question screen; the result
		// screen is built from that intent.
		Intent intent = Shadows.shadowOf(quiz).getNextStartedActivity();
		assertEquals(QuizResultMain.class.getName(), intent.getComponent().getClassName());
		assertTrue(quiz.isFinishing());
		return Robolectric.buildActivity(QuizResultMain.class, intent).setup().get();
	}

	@Test
	public void quizOfEachKindScoresAndGrades() throws Exception {
		QuizSingleSelectActivity quiz = startQuiz();
		// Enter with nothing chosen records no answer.
		tap(quiz, "Enter");
		assertEquals(0, QZ01.userSelectedList.size());
		tapInPage(quiz, 1);
		tap(quiz, "Enter");
		tapOptionButton(quiz, 0);
		tapOptionButton(quiz, 2);
		tap(quiz, "Enter");
		// The padded " Lamp " still counts. With the fourth question skipped and marked wrong, a
		// result of 3 out of 4 means the first three were right.
		enterBlanks(quiz, "{\"b1\":\" Lamp \"}");
		tap(quiz, "Skip");
		QuizResultMain result = result(quiz);
		assertEquals("3 out of 4", ((TextView) result.findViewById(R.id.txtScore)).getText().toString());
		JSONObject json = QZ01.jsonCurrentQuizData.getJSONObject("Quiz");
		// totalScore is the share answered right as a percentage: 3 of 4 gives 75.
		assertEquals(75, json.getInt("totalScore"));
		assertEquals(3, json.getInt("noOfCorrectAnswers"));
		assertFalse(QZ01.userSelectedList.get(3).isCorrect);
	}

	@Test
	public void wrongAnswersScoreNothingAndFractionalScoreCountsOptionsJudgedRight() throws Exception {
		QuizSingleSelectActivity quiz = startQuiz();
		// Switches fractional scoring on in the shared properties object the quiz reads.
		QuizConst.quizCommonProperties.allowFractionalScore = true;
		tapInPage(quiz, 0);
		tap(quiz, "Enter");
		tapOptionButton(quiz, 0);
		tap(quiz, "Enter");
		enterBlanks(quiz, "{\"b1\":\"dark\"}");
		tapOptionButton(quiz, 0);
		tap(quiz, "Enter");
		QuizResultMain result = result(quiz);
		assertFalse(QZ01.userSelectedList.get(0).isCorrect);
		// one of two right options picked, the two wrong ones left: 3 of 4 options judged right
		assertEquals(0.75f, QZ01.userSelectedList.get(1).score, 0.001f);
		assertFalse(QZ01.userSelectedList.get(1).isCorrect);
		// A wrong blank scores 0 even with fractional scoring on.
		assertEquals(0f, QZ01.userSelectedList.get(2).score, 0.001f);
		assertEquals("1 out of 4", ((TextView) result.findViewById(R.id.txtScore)).getText().toString());
	}

	@Test
	public void scoreIsTheShareRightAndGradesAreThisQuizs() throws Exception {
		Activity login = SampleBook.open(stub);
		File book = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, SampleBook.ID + "/" + SampleBook.CHECKSUM);
		// Six identical single-select questions, each with option B right, replace the quiz file.
		StringBuilder six = new StringBuilder("<Quiz>");
		for (int i = 1; i <= 6; i++)
			six.append("<Question number=\"" + i + "\" type=\"QuestionType-SingleSelect\"><Title>Sea bird?</Title><Option Number=\"A\" "
					+ "Correct=\"false\" OptionTitle=\"Robin\"/><Option Number=\"B\" Correct=\"true\" OptionTitle=\"Gull\"/></Question>");
		Files.writeString(new File(book, "quiz/sea.xml").toPath(), six + "</Quiz>");
		QuizSingleSelectActivity quiz = startQuiz(login);
		// Three answered right and three skipped: 3 of 6 gives a total score of 50.
		for (int i = 0; i < 3; i++) {
			tapInPage(quiz, 1);
			tap(quiz, "Enter");
		}
		for (int i = 0; i < 3; i++)
			tap(quiz, "Skip");
		result(quiz);
		assertEquals(50, QZ01.jsonCurrentQuizData.getJSONObject("Quiz").getInt("totalScore")); // 3 of 6: the 50-79 grade
		assertEquals(3, QZ01.jsonCurrentQuizData.getJSONObject("Quiz").getJSONArray("Grade").length());

		File app = new File(book, "app.xml"); // the same quiz without its QuizResults section and MaxQuestions
		// (?s) lets .*? run across lines, and being lazy it stops at the first closing section tag
		// after QuizResults. The MaxQuestions property is removed as well, and CreateXMLDoc then
		// reparses the edited file.
		Files.writeString(app.toPath(), Files.readString(app.toPath()).replaceFirst("(?s)<section name=\"QuizResults\">.*?</section>", "")
				.replace("<property name=\"MaxQuestions\" value=\"10\"/>", ""));
		PapyrusBaseLibraryActivity.CreateXMLDoc(app.getPath());
		quiz = startQuiz(SampleBook.home(login)); // the book opened again
		// With MaxQuestions gone, all six questions are still asked, and skipping each one leaves
		// 0 of 6 with an empty grade list.
		for (int i = 0; i < 6; i++)
			tap(quiz, "Skip");
		QuizResultMain ungraded = result(quiz);
		assertEquals("0 out of 6", ((TextView) ungraded.findViewById(R.id.txtScore)).getText().toString());
		assertEquals(0, QZ01.jsonCurrentQuizData.getJSONObject("Quiz").getJSONArray("Grade").length());
		assertNull(((ImageView) ungraded.findViewById(R.id.ivquizGrade)).getDrawable()); // no grade, no tick
	}

	@Test
	public void clockGoesOnWhenBackClosesAVideoAndCountsHours() throws Exception {
		QuizSingleSelectActivity quiz = startQuiz();
		FrameLayout video = new FrameLayout(quiz);
		video.addView(new VideoView(quiz));
		video.getChildAt(0).requestFocus();
		// Shows a video full screen over the question page through the chrome client, with an
		// empty hide callback.
		new CustomWebChromeClient(page(quiz), quiz).onShowCustomView(video, () -> { });
		quiz.onBackPressed(); // closes the video only
		assertFalse(quiz.isFinishing());
		// Moving startTime back 3,725,000 ms puts the clock 1 h 2 min 5 s on. The clock must then
		// show 01:02:0x, so hours get their own field, and the prefix leaves the seconds free to
		// tick on while the test waits.
		QuizOptionsFooterLayout.startTime -= 3725000; // an hour, 2 minutes and 5 seconds on
		TextView clock = (TextView) quiz.findViewById(R.id.tvTimer);
		Wait.until(() -> clock.getText().toString().startsWith("01:02:0"));
	}
}
