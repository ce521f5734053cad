/*
 * Builds a form screen from a web page. onCreate reads the launch bundle into extras, styles the
 * header and loads the page with this activity exposed to its script as MA02. When the page
 * finishes loading, a saved record is pushed into it. When the page calls saveForm, the values are
 * checked as a JSON array and then inserted or updated in MA02's table, after which the activity
 * returns RESULT_OK and closes. All three steps read the same extras bundle.
 */
package net.dravafen.papertrell.components.microapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows MA02's form page ("templatePath"). A saved record ("templateData") is handed to the page's
 * setFormData(json) once it has loaded; the page saves through MA02.saveForm(data, title), data
 * being the JSON array of its values and title its '#'-separated list columns. Record id 0 is new.
 */
public class MA02TemplateView extends Activity {

	/**
	 * The launch bundle, kept after onCreate returns so onPageFinished can read templateData and
	 * saveRecord can read templateID.
	 */
	private Bundle extras;

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		extras = getIntent().getBundleExtra("BundleExtra");
		BitmapUtils.setHeaderImage(this, extras.getString("headerimage"),
				(ImageView) findViewById(R.id.img_header_bg), null);
		String title = extras.getString("templateTitle");
		TextUtils.setHeaderTextProperties((TextView) findViewById(R.id.txtHeader),
				Integer.parseInt(extras.getString("templateTitleColor")),
				title == null ? "New record" : title.replace(MA02.TITLE_SPLITCHARACTER, " "),
				DisplayUtils.CURRENT_DISPLAY_WIDTH - 150, extras.getString("showHeaderTitle"));
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		findViewById(R.id.llNavigation).setVisibility(View.GONE);

		WebView webView = (WebView) findViewById(R.id.webviewcompontent);
		webView.getSettings().setJavaScriptEnabled(true);
		Utils.fixJellyBeanWebviewIssues(webView);
		webView.addJavascriptInterface(this, "MA02");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// A new record has no templateData, so no call is made. Otherwise JSONObject.quote
				// turns the record into a quoted, escaped JavaScript string literal, so
				// setFormData receives the JSON as text, not as an object.
				if (extras.getString("templateData") != null) {
					view.loadUrl("javascript:setFormData("
							+ JSONObject.quote(extras.getString("templateData")) + ")");
				}
			}
		});
		webView.loadUrl(extras.getString("templatePath"));
	}

	/** Called by the page (on the JavaScript thread); the record is written on the UI thread. */
	@JavascriptInterface
	public void saveForm(final String data, final String title) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				saveRecord(data, title);
			}
		});
	}

	private void saveRecord(String data, String title) {
		try {
			// Parsed only to validate. Data that is not a JSON array is refused with a toast,
			// nothing is written and the page stays open.
			new JSONArray(data);
		} catch (JSONException e) {
			Utils.showToast(this, "Unable to save the form.");
			return;
		}
		ContentValues values = new ContentValues();
		values.put("Data", data);
		values.put("Title", title);
		DBProcessor dbProcessor = new DBProcessor(this, 1);
		int templateID = extras.getInt("templateID");
		// Id 0 inserts a new row; any other id replaces Data and Title of the row whose Id matches
		// it.
		if (templateID == 0) {
			dbProcessor.insert(MA02.MA02_TABLE_NAME, null, values);
		} else {
			dbProcessor.openDbIfClosed();
			dbProcessor.myDb.update(MA02.MA02_TABLE_NAME, values, "Id=?",
					new String[] { String.valueOf(templateID) });
		}
		dbProcessor.closeDB();
		// Reports RESULT_OK to the activity that started this one for a result.
		setResult(RESULT_OK);
		finish();
	}
}
