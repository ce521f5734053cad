/*
 * Keeps pending purchase data per title in one private preferences file. The encoded post data is
 * stored under the title id, and a pushing flag under the title id plus "_pushing".
 */
package net.dravafen.papertrell.purchase;

import android.content.Context;
import android.content.SharedPreferences;

import net.dravafen.papertrell.utils.Encoder;

public class PendingPurchases
{
	/**
	 * Bound to the first Context passed in, and reused after that.
	 */
	private static SharedPreferences sharedPref = null;
	
	public static void storeData(Context mContext,String titleId,String postData)
	{
		SharedPreferences.Editor editor=getSharedPref(mContext).edit();
		
		editor.putString(titleId, Encoder.utf8Encode(postData));
		editor.commit();
	}
	
	public static String getStoreData(Context mContext,String titleId)
	{
		String storeData=getSharedPref(mContext).getString(titleId, "");
		
		// A missing entry returns empty without decoding.
		if(storeData.equals(""))
			return "";
		else
		return  Encoder.utf8Decode(storeData);		
	}
	
	public static void setIsPushindData(Context mContext,String titleID,boolean status)
	{
		SharedPreferences.Editor editor=getSharedPref(mContext).edit();
		if(status)
		{
			editor.putBoolean(titleID+"_pushing", status);
		}
		else
		{
			// Clearing the flag also drops the title's stored data, so the two are always removed
			// together.
			editor.remove(titleID+"_pushing");
			editor.remove(titleID);
		}
		
		editor.commit();
	}
	
	public static void deleteAllPendingDatas(Context mContext)
	{
		SharedPreferences.Editor editor=getSharedPref(mContext).edit();
		editor.clear();
		editor.commit();
	}
	
	public static boolean isPushingData(Context mContext,String titleID)
	{
		return getSharedPref(mContext).getBoolean(titleID+"_pushing", false);
	}
	
	private static SharedPreferences getSharedPref(Context mContext)
	{
		if(sharedPref==null)
			sharedPref=mContext.getSharedPreferences("bookshelf.pending.purchase", Context.MODE_PRIVATE);
		
		return sharedPref;
	}

}
