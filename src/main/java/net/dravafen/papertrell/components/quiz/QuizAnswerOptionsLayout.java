/*
 * Renders a single-select question and its options into a WebView for the result screen, and lets
 * the page highlight the right answers. The markup comes from QuizUtils.GetSingleSelectData with a
 * Mustache template, prefixed by a script that sets isResultPage. When the page finishes, the view
 * fades in and the page's showCorrectOptions function receives this question's JSON from
 * QZ01.jsonCurrentQuizData. The constructor also records the correct option positions before
 * loading.
 */
package net.dravafen.papertrell.components.quiz;

import android.content.Context;
import android.graphics.Color;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.components.quiz.dataprocessor.QuizOptionData;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class QuizAnswerOptionsLayout extends LinearLayout 
{	
	
	private WebView wvQAndOptions;
	private Context mContext;
	/**
	 * Comma-separated positions of the correct options, each one less than its list index, with a
	 * trailing comma.
	 */
	private String correctOptionPos = "";
	private Template template = null;
	private Animation animFade = null;
	private String question;
	private int questionIndex;
	private ArrayList<QuizOptionData> arrQuizOptions;
	private UserSelectedData userselecteddata;
	
	public QuizAnswerOptionsLayout(Context context, ArrayList<QuizOptionData> arrQuizOptions, String question, int displayWidth, int displayHeight, UserSelectedData userselecteddata, int queseIndex)
	{
		super(context);
		mContext = context;
		this.arrQuizOptions = arrQuizOptions;
		this.question = question;
		this.userselecteddata = userselecteddata;
		this.questionIndex = queseIndex;
		setOrientation(LinearLayout.VERTICAL);		
		setCorrectOptions();
		loadContent();
	}
	
	/**
	 * Starts at index 1 and skips question entries. For example, correct options at list indices 2
	 * and 4 give "1,3,".
	 */
	private void setCorrectOptions()
	{		
		QuizOptionData option;
		HashMap<String, String> property;
		for(int i = 1; i < arrQuizOptions.size(); i++)
		{
			option = arrQuizOptions.get(i);
			if(!option.isQuestion)
			{
				property =  option.propertylist.get(0);
				if(TextUtils.parseStringToBoolean(property.get("Correct")))
					correctOptionPos += (i-1) + ",";					
			}
		}
	}
	
	private void setWebSettings(WebView wv) {		
		wv.getSettings().setJavaScriptEnabled(true);			
	}
	
	private void loadContent()
	{		
		wvQAndOptions = new WebView(mContext);
		wvQAndOptions.setBackgroundColor(Color.TRANSPARENT);
		setWebSettings(wvQAndOptions);		
		wvQAndOptions.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		if (template == null)
			template = Mustache.compiler().escapeHTML(false).compile(QZ01.TEMPLATE1);		
		// Prepended so the page script can tell it is showing results rather than taking the quiz.
		String script = "<script type='text/javascript'>var isResultPage=true;</script>";
		String dataToLoad =script+(QuizUtils.GetSingleSelectData(mContext, arrQuizOptions, template, question, false));
		// The view stays hidden until onCustomPageFinished fades it in.
		wvQAndOptions.setVisibility(INVISIBLE);
		addView(wvQAndOptions);		
		wvQAndOptions.setWebViewClient(new CustomWebClient(mContext,true, null, new CustomWebClient.WebClientListener(){
			
			@Override
			public void onCustomPageFinished(WebView view, String url) 
			{										
				if(animFade == null)
				{
					animFade = new AlphaAnimation(0.0f, 1.0f);
					animFade.setDuration(200);							
				}
				view.startAnimation(animFade);
				view.setVisibility(VISIBLE);
				
				try {
					// This reads Quiz.Question[questionIndex] from the shared quiz JSON. A missing
					// key or an out-of-range index throws JSONException, which is only printed.
					// The fade-in has already started, so the page then shows without
					// highlighting.
					view.loadUrl("javascript:showCorrectOptions("+ (((JSONObject) QZ01.jsonCurrentQuizData.get("Quiz")).getJSONArray("Question").get(questionIndex).toString())  +");");
				} catch (JSONException e) {				
					e.printStackTrace();
				}
				
			}
			
			@Override
			public boolean onCustomOverrideUrl(WebView view, String url) 
			{
				return false;
			}
			
			@Override
			public String getInternalLink() {
				return null;
			}
			
			@Override
			public String getContextName() {
				return null;
			}
			
			@Override
			public WebView getWebView() {
				return wvQAndOptions;
			}
		}));
		
		// A WebChromeClient is needed for the page's alert() calls to be handled. This one keeps
		// the default behaviour.
		wvQAndOptions.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) 
			{									
				 return super.onJsAlert(view, url, message, result);
			}			
		});
		
		// Loading comes last, after both clients are attached, so the page-finished callback
		// reaches the listener. The base URL lets relative paths resolve against the quiz content
		// location.
		wvQAndOptions.loadDataWithBaseURL(FileUtils.getContentPath(this.mContext, QZ01.xmlUrl), dataToLoad, "text/html", null, null);
	}	
	
}
