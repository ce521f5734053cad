/*
 * Lets the user type or scan a redeem code and submit it for validation. The submit click
 * lowercases the code and starts RedeemTitleAsync. Its background step calls
 * SocialLayer.validateRedeemCouponCode and parses the XML reply into the status, statusCode,
 * message and titlesList fields, which onPostExecute then reads on the UI thread. Status code 0
 * opens the library with the redeemed titles, or the login screen first if the user is logged out;
 * 1 shows the server's message; 2 sends the user to log in and come back here with the code.
 * Scanning goes through the ZXing scanner app by intent, and the scanning flag keeps onPause from
 * closing the screen while that app is in front.
 */
package net.dravafen.papertrell.bookshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

import org.dom4j.Node;

public class RedeemCodeActivity extends Activity {

    private TextView qrTxtView;
    private EditText qrEditView;
    private Button qrBtnSubmit;
    private ImageView ivBack;
    private ImageView ivHeaderBG;
    private FrameLayout flTopBar;
    private ImageView ivBG;
    private PTextView tvHeader;
    private String pagetypeDisplayText = "Redeem";
    private Context mContext;

    /**
     * Filled by parseReedemXML with every whitespace-separated token of each RedeemableTitle node,
     * then passed to LibraryActivity as title_list.
     */
    ArrayList<String> titlesList = new ArrayList<String>();
    String status = "";
    /**
     * Set by parseReedemXML. If no reply is parsed it keeps its previous value, "" at first, which
     * onPostExecute turns into code -1 and acts on no further.
     */
    String statusCode = "";
    String message = "";
    String EnteredRedeemcode = "";
    ProgressDialog progressDialog;
    /**
     * True from a successful scanner launch until its result arrives; onPause reads it.
     */
    boolean scanning;

	// Intent action of the ZXing scanner application
    static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

    @SuppressLint("NewApi")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Entry animation pair; onBackPressed plays the matching _2 pair on exit.
        overridePendingTransition(R.anim.next_activity_in_1,R.anim.current_activity_out_1);
        mContext=this;
        Utils.setHardWareFlags(getWindow());
        DisplayUtils.setScreenConfiguration(this);
        setContentView(R.layout.redeem_code);
        DisplayUtils.setCurrentScreenDimension(mContext);
        // init must run before configUI and setUI, which use the views it looks up.
        init();
        configUI();
        setUI();

    }

    // initialize Views
    public void init() {
        ivHeaderBG = (ImageView) findViewById(R.id.ivheaderbg);
        ivBG = (ImageView) findViewById(R.id.ivbg);
        qrTxtView = (TextView) findViewById(R.id.qrTxtView);
        qrEditView = (EditText) findViewById(R.id.qreditCode);
        qrBtnSubmit = (Button) findViewById(R.id.qrBtnSubmit);
        tvHeader = (PTextView) findViewById(R.id.tvheadertext);
        tvHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);
        flTopBar = (FrameLayout) findViewById(R.id.fltopbar);
        ivBack = (ImageView) findViewById(R.id.ivheaderback);
        qrBtnSubmit.setOnClickListener(redeemCodeListener);
        Intent i = getIntent();
       
       Bundle b = getIntent().getBundleExtra("BundleExtra");
       if(b!=null){
    	 String RedeemCode = b.getString("returnCode");
    	 }
       

    }

    // configure UI layout
    private void configUI() {
        // Configure Top Bar
        FrameLayout.LayoutParams headerParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                PapyrusConst.layoutHeights.getTopBarHeight());
        ivHeaderBG.setLayoutParams(headerParam);
        // Top bar and header background get the same height from PapyrusConst.
        flTopBar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
        tvHeader.setText(pagetypeDisplayText);
        qrBtnSubmit.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
    }

    private void setUI() {
        BookShelfTheme.SetHeader(ivHeaderBG, null);
        if (BookShelfTheme.SHELF_BACKGROUND != null) {
            // A value starting with "#" is taken as a colour such as "#FFFFFF"; otherwise it is a
            // file name under the bookshelf base directory.
            if (BookShelfTheme.SHELF_BACKGROUND.startsWith("#")) {
                try {
                    // A malformed colour throws IllegalArgumentException and the default
                    // background stays.
                    ivBG.setBackgroundColor(Color.parseColor(BookShelfTheme.SHELF_BACKGROUND));
                } catch (IllegalArgumentException e) {
                }
            } else {
                Bitmap img = BitmapUtils.getBitmap(mContext,
                        PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY
                                + File.separator
                                + BookShelfTheme.SHELF_BACKGROUND, true, null);
                // A missing or recycled bitmap leaves the background unchanged.
                if (img == null || img.isRecycled())
                    return;
                ivBG.setImageBitmap(img);
            }
        }
    }

    // Product Code Scan Intent
    public void scanQR(View v) {
        try {
            // start the scanning activity from the com.google.zxing client
            // application class
            Intent intent = new Intent(ACTION_SCAN);
            // Asks the scanner to read QR codes only.
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            // Request code 0 is the one onActivityResult checks for.
            startActivityForResult(intent, 0);
            // Set only after the launch succeeds; if no app handles the intent, the exception
            // skips this line and a later pause still finishes the screen.
            scanning = true;
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(mContext, "Scanner app not found. Please download it from store.", Toast.LENGTH_LONG).show();
        }
    }

    // Alert Dialog For Installing Scanner Application
    private static AlertDialog showDialog(final Activity act, CharSequence title, CharSequence message, CharSequence buttonYes, CharSequence buttonNo) {
        // Yes opens a market: search for the scanner package; if no app can open that link, the
        // exception is swallowed and nothing happens. No closes the dialog.
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(act);
        downloadDialog.setTitle(title);
        downloadDialog.setMessage(message);
        downloadDialog.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri = Uri.parse("market://search?q=pname:" + "com.google.zxing.client.android");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    act.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                }
            }
        });
        downloadDialog.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        return downloadDialog.show();
    }

    // Handle Activity Results
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cleared first, so any later pause finishes the screen again.
        scanning = false;
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // Only a RESULT_OK result is read; a cancelled scan leaves the field unchanged.
                // Scanned text replaces the field so the user can edit it before submitting.
                String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                qrEditView.setText(contents, TextView.BufferType.EDITABLE);
            }
        }
    }

    private View.OnClickListener redeemCodeListener = new View.OnClickListener() {

        @SuppressLint("NewApi")
		@Override
        public void onClick(View v) {

            Log.v("ABCD", "Clicked apply button");
            // With no network the click does nothing and shows no message.
            if(Utils.checkNetworkStatus(mContext)){

            // Indeterminate and not cancelable; dismissed in onPostExecute or onDestroy.
            progressDialog = ProgressDialog.show(mContext, "", "Please wait..", true, false, null);

            Log.v("ABCD", "Opening ReedemTitle Async");

            // Lowercased, so "AbC12" is sent as "abc12". Kept in a field because doInBackground
            // and the code-2 login path read it from there.
            EnteredRedeemcode=qrEditView.getText().toString().toLowerCase();

            if(Utils.doExecuteOnExecutor()){
			// The code is passed as a parameter, but doInBackground reads the EnteredRedeemcode
			// field instead.
			new RedeemTitleAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,EnteredRedeemcode);
            }
            else{
            	new RedeemTitleAsync().execute(EnteredRedeemcode);
            }
            }
           
        }
    };

    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Any pause but the one for the scanner finishes this screen, so returning to it always
    	// creates a new instance.
    	if (!scanning)
    		finish();
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.next_activity_in_2,R.anim.current_activity_out_2);    	
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Null if submit was never clicked.
    	if (progressDialog != null)
    		progressDialog.dismiss();
    }
    
    private static void showAlertDialog(String message, Context mContext) {
        // Not cancelable, so the message stays until OK is pressed; used for failure replies.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Runs on the background thread and writes the status, statusCode, message and titlesList
     * fields that onPostExecute reads.
     */
    private void parseReedemXML(InputStream in) {
    	XMLParser redeemCodeParser = new XMLParser(in);
    	if(redeemCodeParser == null) {
    		Log.v("ABCD", "redeemCodeParser is null ---> ");
    		return;
    	} else {
    		Log.v("ABCD", "redeemCodeParser not null ---> ");
    		status = ((Node)redeemCodeParser.parse("./Result/Status",XPathConstants.NODE)).getText();
    		Log.v("ABCD", "status ---> " + status);
    		statusCode = ((Node)redeemCodeParser.parse("./Result/StatusCode",XPathConstants.NODE)).getText();
    		Log.v("ABCD", "statusCode ---> " + statusCode);
    		
    		// String compare: only exactly "0" counts as success. Any other code reads the
    		// message; success reads the titles instead.
    		if(!statusCode.equals("0")) {
    			message = ((Node)redeemCodeParser.parse("./Result/Message",XPathConstants.NODE)).getText();
        		Log.v("ABCD", "message ---> " + message);
    		} else {
    			List<Node> titles = (List<Node>)redeemCodeParser.parse("/Result/RedeemableTitles/RedeemableTitle", XPathConstants.NODESET);
    			Log.v("ABCD", "titles.size() --> " + titles.size());
    			for(int i=0; i<titles.size(); i++) {
    				// Splits on runs of whitespace, so node text "a1 b2" adds "a1" and "b2"; text
    				// that starts with whitespace also adds an empty string first.
    				String[] splitStr = titles.get(i).getStringValue().split("\\s+");
    				Log.v("ABCD", "splitStr.length --> " + splitStr.length);
    		        
    				if(splitStr.length >0){      
			            
				        for(int ctr=0; ctr<splitStr.length ; ctr++) {                
				        	Log.v("ABCD", "splitStr.length --> " +splitStr[ctr]);
				        	titlesList.add(splitStr[ctr]);
				        }                     
				    }
    			} 	
    		}
    	}
    }
    
    /**
     * Joins the lines without their line breaks, so "a\nb" becomes "ab"; on an IOException,
     * whatever was read so far is returned.
     */
    private static String getStringFromInputStream(InputStream is) {
		 
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
 
		String line;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
    
    /**
     * Its two steps talk through the activity's fields rather than the result, which is always
     * null.
     */
    public class RedeemTitleAsync extends AsyncTask<String, Void, String> {
		
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String result) {
			
			// A screen closed while the request ran shows nothing; onDestroy dismisses its dialog.
			if (isFinishing())
				return;
			// Set by the click that started this task, so it is not null here.
			progressDialog.dismiss();
			super.onPostExecute(result);
			if (statusCode != null) {

	                int code = -1;
	                // An empty status code stays -1 and matches no branch, so only the wait dialog
	                // is closed.
	                if (statusCode.length() > 0) {
	                	code = Integer.parseInt(statusCode);
	                }
	                Log.v("ABCD", "redeem code--->" + code);
	                if (code == 0) { // Success
	                    // When logged out, the login screen opens with LibraryActivity as the
	                    // screen to start on success; this path does not pass titlesList.
	                    if (!MBlurbUtils.mbIsUserLoggedIn(mContext)) { // Login screen first
	                        Toast toast = Toast.makeText(mContext,
	                                "You need to be logged in to redeem", Toast.LENGTH_LONG);
	                        toast.show();
	
	                        Bundle extras = new Bundle();
	                        extras.putString("startActivityOnSuccess", LibraryActivity.class.getCanonicalName());
	                        CustomBookShelfUtils.showLoginScreen(mContext, extras);
	
	                    } else {
	                        Intent intentLibrary = new Intent(mContext, LibraryActivity.class);
	                        intentLibrary.putStringArrayListExtra("title_list", titlesList);
	                        intentLibrary.putExtra("activityType", LibraryActivity.ACTIVITY_TYPE_LIBRARY);
	                        startActivity(intentLibrary);
	                    }
	                } else if (code == 1) { // Fail
	                    showAlertDialog(message, mContext);
	                } else if (code == 2) { // Login
	                	// After login, this screen reopens with the entered code and the name of
	                	// the screen it came from.
	                	Bundle extras = new Bundle();
	                	  extras.putString("startActivityOnSuccess", RedeemCodeActivity.class.getCanonicalName());
	                	  extras.putString("RedeemCode", EnteredRedeemcode);
	                	  extras.putString("FromActivity", RedeemCodeActivity.class.getSimpleName());
	                	  CustomBookShelfUtils.showLoginScreen(mContext, extras);
	                	 
	                }
			}
		}
    	
		@Override
		protected String doInBackground(String... params) {
			// Fixed locale sent with every request.
			String locale="en-es";
			Log.v("ABCD", "entered code" + EnteredRedeemcode);
			InputStream in = SocialLayer.validateRedeemCouponCode(
                    MBConst.ACCESS_TOKEN, EnteredRedeemcode, locale);
			// A null stream skips parsing, so the fields keep their values from any earlier
			// submit.
			if(in != null) {
				parseReedemXML(in);
			}
			return null;
		}
    	
    }

}
