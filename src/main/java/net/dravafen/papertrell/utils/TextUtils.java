package net.dravafen.papertrell.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

import net.dravafen.papertrell.baselibrary.PapyrusConst;

final public class TextUtils {

	
	private static boolean showHeaderTitle= false;
	private static Resources mResource;
	
	
	/**
	 * Returns null if the file is missing or reading fails. It reads available() bytes in a single
	 * read and decodes them with the platform default charset.
	 */
	public static String getStringData(String filepath) {
		
		String text = null;
		try{
			if(!(new File(filepath).exists())){
				return null;
			}
			InputStream is = new FileInputStream(filepath);
	
			int size = is.available();
	
			byte[] buffer = new byte[size];
	
			is.read(buffer);
	
			is.close();
	
			text = new String(buffer);
		
		
		}catch (Exception e) {
		
			e.printStackTrace();
		}
		return text;
	}
	
	/**
	 * Decodes decimal numeric references (for example "&#65;" becomes "A") and then four named
	 * entities.
	 */
	public static String unescape(String s){
		  int i = 0, n = 0, m = 0;
		  String r = s;
		  String t;
		  while (i < r.length()) {
		  n = r.indexOf("&#", i);
		  if (n < 0) break;
		  m = r.indexOf(";", n + 2);
		  if (m < 0) break;
		  t = r.substring(0, n);
		  try {
		  t += (char) Integer.parseInt(r.substring(n + 2, m));
		  } catch (Exception e) {
		  // A non-decimal reference such as "&#x41;" is left as it is.
		  i = n + 2;
		  continue;
		  }
		  t += r.substring(m + 1);
		  r = t;
		  i = n;
		  }
		  r = r.replace("&quot;",  "\"");
		  r = r.replace("&lt;",   "<");
		  r = r.replace("&gt;",   ">");
		  // &amp; is replaced last, so "&amp;lt;" yields "&lt;" rather than "<".
		  r = r.replace("&amp;",  "&");
		  return r;
		 }

	/**
	 * Reads the asset at the given path as a string.
	 * @param assetManager
	 * @param filePath
	 * @return the asset's text, or null on failure
	 */
	public static String getStringData(AssetManager assetManager,
			String filePath) {
		String text = null;		
		try {
			InputStream is = assetManager.open(filePath);
			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			text = new String(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}
	
	/**
	 * This method sets the values to the Text Views.
	 * Checks whether the length of the given String is exceeded
	 * the maximum allowance of the  length for device.
	 * 
	 * If it exceeds dots(...) will be added at the end of the string
	 * @param tv The TextView to set the values.
	 * @param text String to add in given TextView
	 */
	
	public static void setTVValue(TextView tv,String text,int widthOfTV){
		if(text!=null){
		String text1=addDotOnLengthExceeds(text, getMaxCharsForTV(tv, text, widthOfTV));
		tv.setText(text1);	

	}
	}
	
	/**
	 * This method is adds the dots(...) at the end of the given string.
	 * @param value Value to check for max length
	 * @param length The maximum number of characters.
	 * @return
	 */
	public static String  addDotOnLengthExceeds(String value,int length){
		final String DOTS = "...";
		String newValue = "";
		if(value.length()>length){
			newValue = value.substring(0, Math.max(0, length-3)) + DOTS;
		}else{
			newValue = value;
		}
		return newValue;
	}
	
	/**
	 * Shows or hides the header text view and sets its size, color and text.
	 * @param tv
	 * @param color
	 * @param text
	 * @param widthOfTV
	 * @param showHeader
	 * @return the resulting visibility of the text view
	 */
	public static int  setHeaderTextProperties(TextView tv,int color,String text,int widthOfTV,String showHeader){
		 showHeaderTitle = false;
		if(showHeader!=null && !showHeader.equals("")){
			showHeaderTitle = Boolean.parseBoolean(showHeader);
		}else{
			showHeaderTitle = false;
		}
		if(showHeaderTitle){		
			tv.setVisibility(View.VISIBLE);
			tv.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());
			tv.setTextColor(color);
			setTVValue(tv, text, widthOfTV);
		}else{
			tv.setVisibility(View.INVISIBLE);		
		}
		
		return tv.getVisibility();
		
	}
	/**
	 * This method returns the maximum amount characters that a text view can hold 
	 * in pixel basis.
	 * @param tv The TextView from where getting the info for setting it text size 
	 * and its text etc.
	 * @param text The text to set in the text view.
	 * @param widthOfTv The width 
	 * @return
	 */
	public static int getMaxCharsForTV(TextView tv,String text,int widthOfTv){
		// Only the view's text size is copied, so the count assumes the default typeface.
		Paint paint=new Paint();
		paint.setTextSize(tv.getTextSize());
		int cntChars = paint.breakText(text, true, widthOfTv, null);
		return cntChars;
	}
	
	/**
	 * parseBoolean never throws; null and anything other than "true" give false.
	 */
	public static Boolean parseStringToBoolean(String val) {
		boolean res=false;
		try {
			res=Boolean.parseBoolean(val);
		} catch (Exception e) {			
			e.printStackTrace();
			res=false;
		}
		
		return res;
	}
	
	/**
	 * Null or non-numeric input returns defaultVal.
	 */
	public static Integer parseStringToInt(String val, Integer defaultVal) {
		Integer res;
		try {
			res=Integer.parseInt(val);
		} catch (NumberFormatException e) {			
			e.printStackTrace();
			res=defaultVal;
		}	
		
		return res;
}
	
	
	
	public static int parseStringToColor(String colorToParse, String defaultColor) {
		int resColor = 0;

		try {
			resColor = Color.parseColor(colorToParse);
		} catch (Exception e) {			
			// The default is used only in the #RRGGBB or #AARRGGBB form. Otherwise the result is
			// 0.
			if ((defaultColor!=null) && defaultColor.startsWith("#") && (defaultColor.length() == 7 || defaultColor.length() == 9)) {
				resColor = Color.parseColor(defaultColor);
			}
			e.printStackTrace();
		}

		return resColor;
	}
	
	/**
	 * Splits on ':'. Index 0 gives the user and 1 gives the password, for example "bob:pw" with 1
	 * gives "pw". A null input or a missing index returns "".
	 */
	public final static String getUserNameOrPassWord(String userNamePassword, int what) {
		
		String[]temp=null;
		try {	
			temp=userNamePassword.split(":", 2);
			return temp[what];
		} catch (Exception e) {
				e.printStackTrace();
				return "";
		}
	
}
	
	/**
	 * Get the text from string resource with the given resource id.
	 * @param mContext  The context to get the resources
	 * @param resourceId the resource id.
	 * @return
	 */
	public final static String getStringFromRes(Context mContext,int resourceId){
		// Resources are cached from the first Context passed.
		if(mResource == null){
			mResource = mContext.getResources();
		}
		return mResource.getString(resourceId);
		
	}

	/**
	 * Form encoding, so a space becomes '+'. Returns null on failure.
	 */
	public static String utf8Encode(String textToEncode) {
		String encodedStr=null;
		try {
			encodedStr=URLEncoder.encode(textToEncode,	"utf-8");
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
		}
		return encodedStr;
		
	}

	/** Hashes the plain text with SHA-1 and Base64 encodes the digest
	 * @param dataToEncrypt  The plain text data to be hashed
	 * @return The Base64 encoded digest
	 * @throws Exception
	 */
	public static String getEncryptedData(final String dataToEncrypt) throws Exception { 	        
		MessageDigest digest = MessageDigest.getInstance("SHA1");
		digest.update(dataToEncrypt.getBytes("UTF8"));
		return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
	}  
	
	public static float getListViewTextSize() {
		 if (PapyrusConst.IS_TABLET) {
			 return (PapyrusConst.IS_EXTRA_HIGH_RESOLUTION) ? 18 : 25;
		 } else {
			 return (PapyrusConst.IS_HIGH_RESOLUTION) ? 15 : 10;	 
		 }
	}		 

    public static String replaceWith ( String strToReplace, String expr,
			String strToReplaceWith)
			{
			    // expr is a regular expression; '$' and '\' in the replacement are special.
			    return strToReplace.replaceAll( expr, strToReplaceWith);
			}
    
    public static String stringByAddingPercentEscapesUsingEncoding
    (String input, String encoding) throws UnsupportedEncodingException
    {
        byte[] bytes = input.getBytes(encoding);
        StringBuilder sb = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
                // Maps signed bytes to 0–255, for example -61 becomes 195 and is written as "%C3".
                int cp = (bytes[i] < 0) ? bytes[i] + 256 : bytes[i];
                // Escapes control bytes, space, non-ASCII and the listed characters, so "a b"
                // becomes "a%20b". '/', '?', '&' and '#' pass through unchanged.
                if (cp <= 32 || cp >= 127
                    || cp == '\"' || cp == '%' || cp == '<' || cp == '>'
                    || cp == ' ' || cp == '[' || cp == '\\' || cp == ']'
                    || cp == '^' || cp == '`' || cp == '{' || cp == '|' || cp == '}') {
                    sb.append(String.format("%%%02X", cp));
                } else {
                    sb.append((char) cp);
                }
        }
        return sb.toString();
	}
    
    
}
