/*
 * Shows a book's information page in a WebView built from an HTML template in the app assets.
 * onCreate resolves the component node from the "xpath" extra and reads the book fields from its
 * properties. It pairs each field with a {{Name}} placeholder pattern, substitutes the values into
 * the template and loads the result. renderInfoDetails must run before initInfoList, since the
 * list copies the field values at that moment, and loadInfoDetails must come last. A header button
 * opens the social-layer home screen through MBComponent.
 */
package net.dravafen.papertrell.components.homescreen.info;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathConstants;

import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.ObjectParser;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.components.homescreen.R;
import net.dravafen.papertrell.sociallayer.MBComponent;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.OnTouchAnimator;
import net.dravafen.papertrell.utils.Utils;

import org.dom4j.Node;

public class HS01_Info extends PapyrusBaseLibraryActivity {

	Node infoXml;
	WebView wvInfo;
	private FrameLayout flHeaderContent;
	private ImageView ivBackGround, ivHeaderBg;
	private Context mContext;
	ImageView ivComment;
	ObjectParser oParser;
	XMLParser parser;

	private String BookName = "";
	private String AuthorPhoto = "";
	private String AuthorName = "";
	private String Bio = "";
	private String Credits = "";
	private String Copyrights = "";
	private String ISBN = "";
	private String AdditionalInfo = "";

	/**
	 * Ordered pairs of placeholder pattern and replacement text, filled by initInfoList and
	 * applied in this order by getHtmlData.
	 */
	private ArrayList<InfoDetails> infoDetailList = new ArrayList<InfoDetails>();

	private WebViewClient wvClient = new WebViewClient() {
	};
	
	/**
	 * Placeholder name for the author photo, used both to build its pattern and to pick out its
	 * entry in initInfoList.
	 */
	private String divImageTag = "AuthorPhoto";
	
	/**
	 * One placeholder: type is a regex such as \{\{ISBN\}\}, which matches the literal text
	 * {{ISBN}}, and value is its replacement text.
	 */
	class InfoDetails {
		private String type = "";
		public String value = "";

		InfoDetails(String type, String value) {
			this.type = type;
			this.value = value;
		}

		public String getType() {
			return this.type;
		}

		public String getValue() {
			return this.value;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hs01_info);
		DisplayUtils.setScreenConfiguration(this);
		init();
		configUI();
		setLayoutParams();
		setWebSettings();
		initListener();
		renderInfoDetails();
		initInfoList();
		loadInfoDetails();
	}

	private void init() {
		mContext = this;
		parser = PapyrusConst.APP_XML_PARSER;
		String strXPath = getIntent().getStringExtra("xpath");
		// Evaluates the intent's xpath against the shared app parser and expects a single node
		// back.
		infoXml = (Node) parser.parse(strXPath, XPathConstants.NODE);
		oParser = new ObjectParser();
		wvInfo = (WebView) findViewById(R.id.wvInfoContent);
		ivBackGround = (ImageView) findViewById(R.id.ivBackGround);
		ivHeaderBg = (ImageView) findViewById(R.id.ivHeaderBg);
		flHeaderContent = (FrameLayout) findViewById(R.id.flHeaderContent);
		ivComment = (ImageView) findViewById(R.id.btnInfo);
	}

	private void configUI() {
		BitmapUtils.setImageOrColor(mContext, ivBackGround,
				HomeComponentProperties.getInstance().getBgImagePath(), true, null);
		BitmapUtils.setImageOrColor(mContext, ivHeaderBg,
				HomeComponentProperties.getInstance().getHeaderImagePath(), true,
				null);
	}

	private void setLayoutParams() {
		// The cast requires the header image's layout params to be FrameLayout params; its height
		// is set to the top bar height.
		FrameLayout.LayoutParams headerParam = (FrameLayout.LayoutParams) ivHeaderBg.getLayoutParams();
		headerParam.height = PapyrusConst.layoutHeights.getTopBarHeight();
		ivHeaderBg.setLayoutParams(headerParam);
	}

	private void setWebSettings() {
		// Enables JavaScript in the WebView before any content is loaded.
		wvInfo.getSettings().setJavaScriptEnabled(true);
	}

	private void initListener() {
		ivComment.setOnTouchListener(new OnTouchAnimator());
		ivComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MBComponent mbComponenet = new MBComponent(mContext, "", "");
				mbComponenet.startMBHomeScreen();
			}
		});

		// Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
		// to another app.
		wvInfo.setWebViewClient(new WebViewClient() {
		});
	}

	private void initInfoList() {
		Utils.Logd("AuthorPhoto "+AuthorPhoto, "logdata");
		infoDetailList.add(new InfoDetails("\\{\\{BookName\\}\\}", BookName));
		infoDetailList.add(new InfoDetails("\\{\\{AuthorName\\}\\}", AuthorName));
		infoDetailList.add(new InfoDetails("\\{\\{"+divImageTag+"\\}\\}", AuthorPhoto));
		infoDetailList.add(new InfoDetails("\\{\\{Bio\\}\\}", Bio));
		infoDetailList.add(new InfoDetails("\\{\\{Credits\\}\\}", Credits));
		infoDetailList.add(new InfoDetails("\\{\\{Copyrights\\}\\}", Copyrights));
		infoDetailList.add(new InfoDetails("\\{\\{ISBN\\}\\}", ISBN));
		infoDetailList.add(new InfoDetails("\\{\\{AdditionalInfo\\}\\}",
				AdditionalInfo));

		for (int i = 0; i < infoDetailList.size(); i++) {
			String data = infoDetailList.get(i).getValue();
			try {
				Utils.Logd("values : " + infoDetailList.get(i).getValue(),
						"logdata");
				// strip the "<![CDATA[" prefix and "]]>" suffix
				if (data.contains("CDATA")) {
					// 9 is the length of "<![CDATA[" and 3 the length of "]]>", so
					// "<![CDATA[Hello]]>" becomes "Hello". A value containing CDATA but shorter
					// than 12 characters throws StringIndexOutOfBoundsException; the exception is
					// swallowed and the value is left unchanged.
					data = data.substring(9, (data.length() - 3));
					infoDetailList.get(i).value = data;
				}
			} catch (Exception e) {
			}

			if( infoDetailList.get(i).getType().contains(divImageTag) ) {
				infoDetailList.get(i).value = data;
			}
			
			else {
				if (data.length() > 0) {
					infoDetailList.get(i).value = data;
				}				
			}
		}

	}

	/** Reads the book's info from the home component's properties. */
	private void renderInfoDetails() {
		// Only the first map of the ComponentProperties section is used; each field takes its
		// key's value, with "" passed as the default.
		ArrayList<HashMap<String, String>> properties = oParser.parseObjectNode(
				infoXml.selectSingleNode("./sections/section[@name='ComponentProperties']/properties"));
		HashMap<String, String> map = properties != null ? properties.get(0) : null;
		BookName = Utils.getKeyValue(map, "BookName", "");
		AuthorPhoto = Utils.getKeyValue(map, "AuthorPhoto", "");
		AuthorName = Utils.getKeyValue(map, "AuthorName", "");
		Bio = Utils.getKeyValue(map, "Bio", "");
		Credits = Utils.getKeyValue(map, "Credits", "");
		Copyrights = Utils.getKeyValue(map, "Copyrights", "");
		ISBN = Utils.getKeyValue(map, "ISBN", "");
		AdditionalInfo = Utils.getKeyValue(map, "AdditionalInfo", "");
	}

	private void loadInfoDetails() {

		try {
			// The jquery file's content path serves as the base URL, so relative references in the
			// template resolve against that location.
			String jqueryUrl = FileUtils.getContentPath(mContext, "content"
					+ File.separator + "jquery.min.js");
			wvInfo.loadDataWithBaseURL(jqueryUrl,
					getHtmlData("homeComponent_info/info.htm"), "text/html", "utf-8", "");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getHtmlData(String assetHtmlPath) {

		String text = null;
		InputStream is;
		try {
			is = getAssets().open(assetHtmlPath);
			// The whole asset is read in one call into a buffer sized by available(), then decoded
			// with the platform default charset.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			text = new String(buffer);
			StringBuffer sb = new StringBuffer();

			// replace each {{placeholder}} in the template with its value
			for (int i = 0; i < infoDetailList.size(); i++) {
				// Each entry's type is compiled as a regex. quoteReplacement makes "$" and "\" in
				// values literal, so a value such as "$5" is inserted exactly as written.
				Pattern p = Pattern.compile(infoDetailList.get(i).type);
				sb = new StringBuffer();
				Matcher m = p.matcher(text);
				while (m.find()) {
					m.appendReplacement(sb, Matcher.quoteReplacement(infoDetailList.get(i).value));
				}

				// appendTail copies the text after the last match; when nothing matches, the
				// template passes through unchanged.
				m.appendTail(sb);
				text = sb.toString();

			}
			System.out.println("text\n" + text.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Returns null when the asset cannot be opened or read.
		return text;
	}

	/**
	 * Replaces each occurrence of the literal pattern, scanning left to right without overlap; for
	 * example, replace("aXbX", "X", "-") gives "a-b-".
	 */
	private String replace(String str, String pattern, String replace) {
		int s = 0;
		int e = 0;
		StringBuffer result = new StringBuffer();
		while ((e = str.indexOf(pattern, s)) >= 0) {
			result.append(str.substring(s, e));
			result.append(replace);
			s = e + pattern.length();
		}
		result.append(str.substring(s));
		return result.toString();
	}
}
