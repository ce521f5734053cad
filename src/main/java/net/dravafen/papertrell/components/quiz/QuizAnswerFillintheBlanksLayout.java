/*
 * Shows a reviewed fill-in-the-blanks answer by loading the question HTML into a WebView and then
 * rewriting its blanks in place with the user's answers. The view stays hidden while the page
 * loads. When loading finishes, the WebViewClient injects a script and feeds it the JSON answer
 * data held in selectedData.rightAnswer. After a short delay it fades the result in, so the
 * unmarked blanks are not seen before the markup replaces them.
 */
package net.dravafen.papertrell.components.quiz;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.FileUtils;

import org.json.JSONObject;

public class QuizAnswerFillintheBlanksLayout extends LinearLayout{
	
	private LinearLayout itemView;
	private String currentQuestion;
	private WebView wvAnswers;
	private Context mContext;
	private UserSelectedData selectedData;
	private ProgressDialog pdLoader;
	/**
	 * For each entry in the parsed ids array, the script finds the element with that id and swaps
	 * it for a span. A correct entry shows the user's answer green and underlined. Otherwise the
	 * answer is struck through in red, followed by the accepted answers: for example "a|b" shows
	 * as "(a / b)". The user's answer goes through escapeText before it is inserted as innerHTML.
	 */
	private final static String jsScript = "function escapeText(s){return String(s).replace(/&/g,'&amp;')" +
			".replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/\"/g,'&quot;').replace(/'/g,'&#39;');}" +
			"function replaceTextFieldsWithValue(objs){var " +
			"obj = new Object(); obj = JSON.parse(objs); var txtfields = '';" +
			"for(var i=0; i< obj.ids.length; i++){var txtField = document"+
			".getElementById(obj.ids[i].id);var val='';if(obj.ids[i]."+
			"correct == true){val = \"<font color='#009933'><U><b>\""+
			"+escapeText(obj.ids[i].userAnswer)+\"</b></U></font>\";}else {var answers = " +
			"new Array();answers = obj.ids[i].rightAnswer.split('|');val" +
			" = \"<font color='#ff0000'><U><b><strike>\"+escapeText(obj.ids[i].userAnswer)+\"" +
			"</strike> (\"+answers.join(' / ')+\")</b></U></font>\";}var mySpan = document.creat" +
			"eElement('span');mySpan.innerHTML = val;txtField.parentNode.replaceChild(mySpan, " +
			"document.getElementById(txtField.id));}}";
	
	public QuizAnswerFillintheBlanksLayout(Context context, String currentQuestion, UserSelectedData userselecteddata) {
		super(context);
		this.mContext = context;
		this.currentQuestion = currentQuestion;
		this.selectedData = userselecteddata;
		loadAnswers();
	}
	
	private void loadAnswers() {
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemView = (LinearLayout) inflater.inflate(R.layout.quizreviewfillintheblanks,null);	
		wvAnswers = (WebView)itemView.findViewById(R.id.wvanswers);
		wvAnswers.setBackgroundColor(Color.TRANSPARENT);	
		wvAnswers.getSettings().setJavaScriptEnabled(true);
		// The base URL makes relative paths in the question HTML resolve against the quiz content
		// location.
		String baseUrl = FileUtils.getContentPath(this.mContext, QZ01.xmlUrl);
		wvAnswers.loadDataWithBaseURL(baseUrl, currentQuestion, "text/html", null, null);	
		wvAnswers.setWebViewClient(webViewClient);
		// The view stays invisible until onPageFinished has run the replacement script and the
		// fade-in starts.
		wvAnswers.setVisibility(View.INVISIBLE);
		this.addView(itemView);
	}

	private WebViewClient webViewClient = new WebViewClient(){

		@Override
		public void onPageFinished(WebView view, String url) {
			
			Log.v("comeshere", "page finished");
			// Define the replacement function and run it on the answer data in one call
			view.loadUrl("javascript:" + jsScript + "replaceTextFieldsWithValue(" + JSONObject.quote(selectedData.rightAnswer) + ");");
			// Showing the view 50 ms after the injected script is queued gives it time to run
			// before the 250 ms fade-in begins.
			Handler mhandler = new Handler();
			mhandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {		
					Animation anim = new AlphaAnimation(0.0f, 1.0f);
					anim.setDuration(250);
					wvAnswers.startAnimation(anim);
					wvAnswers.setVisibility(View.VISIBLE);
				}
			}, 50);
		}
		 
	 };
	 
	 public void clearOldViews() {
			BitmapUtils.unbindDrawables(this);
		}
	 private OnClickListener onDescClicked = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			
		}
	};
	
}
