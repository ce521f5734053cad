/*
 * Form-encodes and decodes strings as UTF-8 through URLEncoder and URLDecoder, so "a b&c" becomes
 * "a+b%26c"; the charset exception is caught and yields null.
 */
package net.dravafen.papertrell.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class Encoder
{
	
	public static String utf8Encode(String strToEncode) {
		String encodedString = null;
		try {
			encodedString = URLEncoder.encode(strToEncode, "UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodedString;
	}
	
	public static String utf8Decode(String strTodecode) {
		String decodedString = null;
		try
		{
			// Malformed % sequences throw IllegalArgumentException, which is not caught here.
			decodedString = URLDecoder.decode(strTodecode, "UTF-8");
		}catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return decodedString;
	}
}
