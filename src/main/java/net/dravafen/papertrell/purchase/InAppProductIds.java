/*
 * Maps price tiers and title ids to full store SKUs. Two JSON assets are each read once into
 * static JSONObjects. Each value is then rewritten in place, from a bare product id into a SKU
 * whose prefix depends on the app's package name and the shelf id. getSkuByPrice and
 * getAllProductSkuIds read the price-tier object, while getsubPricetype searches the subscription
 * object that getAllSubscriptionProductSkuIds loads. getNonConsumableSku builds a book SKU
 * straight from a title id.
 */
package net.dravafen.papertrell.purchase;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.utils.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppProductIds {
		/**
		 * Returns null if loading left jsonObject null. A price with no entry makes getString
		 * throw; the exception is caught, so null is returned.
		 */
		public static String getSkuByPrice(Context mContext,String price)
	{	
		String skuDetail=null;
		createSkuJsonObject(mContext);
		if(jsonObject==null)
			return null;
		
		try {
			skuDetail=jsonObject.getString(price);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return skuDetail;
			
	}
	
	/**
	 * Reverse lookup that returns the first key whose value equals value, or null. It does not
	 * load the subscription asset itself, so getAllSubscriptionProductSkuIds must run first. The
	 * values it compares are the rewritten full SKUs, not the bare ids from the asset.
	 */
	public static String getsubPricetype(String value)
	{
		
		 Iterator<String> iter = jsonSubsObject.keys();
		  while (iter.hasNext()) {
		  String key = iter.next();
		  try {
		  Object values = jsonSubsObject.get(key);
		  if(values.equals(value))
		  {
			  return key.toString();
		  }
		  } catch (JSONException e) {
		  e.printStackTrace();
		  }
		  }
		return null;
	}
		
	
	/**
	 * Caches shared by all callers; once set, they are never reloaded or reset.
	 */
	private static JSONObject jsonObject=null;
	private static JSONObject jsonSubsObject=null;
	private static JSONObject jsonObjectNonConsumable=null;
	public static String getSkuByTitleId(Context mContext,String titleID,String price)
	{	 
		return getSkuByPrice(mContext, price);
			
	}
	
	/**
	 * Returns the rewritten SKUs, or an empty list, never null, when the object is not loaded.
	 */
	public static ArrayList<String> getAllProductSkuIds(Context mContext)
	{
		
		ArrayList<String> arrAllProducts=new ArrayList<String>();
		
		createSkuJsonObject(mContext);
		
		if(jsonObject==null)
		{
			return arrAllProducts;
		}

		 Iterator<String> iter = jsonObject.keys();
		  while (iter.hasNext()) {
		  String key = iter.next();
		  try {
		  arrAllProducts.add((String)jsonObject.get(key));
		  } catch (JSONException e) {
		  e.printStackTrace();
		  }
		  }
		  	
		
		return arrAllProducts;
	}
	
	
	
	public static ArrayList<String> getAllSubscriptionProductSkuIds(Context mContext)
	{
		
		ArrayList<String> arrAllSubProducts=new ArrayList<String>();
		
		createSkuSubscriptionJsonObject(mContext);
		
		if(jsonSubsObject==null)
		{
			return arrAllSubProducts;
		}
		Iterator<String> iter = jsonSubsObject.keys();
		while (iter.hasNext()) {
			  String key = iter.next();
			  try {
			  arrAllSubProducts.add((String)jsonSubsObject.get(key));
			  } catch (JSONException e) {
			  e.printStackTrace();
			  }
			  }
		return arrAllSubProducts;
	}
	
	private static void createSkuJsonObject(Context mContext)
	{
		 // The null check makes the rewrite happen only once; running it a second time would
		 // prefix SKUs that were already rewritten.
		 if(jsonObject==null)
        {	       	
	        	try {
	        		jsonObject=new JSONObject(TextUtils.getStringData(mContext.getAssets(),"inapp/PriceTier.json"));
	        		Iterator<String> iter = jsonObject.keys();
	        		String key=null;
	        		String prodIdInJson=null;
	        		String packagename=mContext.getPackageName();
	        		String sku;
	        		String id;
	        		// Replace each product id with the full SKU for this package
	        		while (iter.hasNext()) {
	        			key = iter.next();
	        			prodIdInJson = (String)jsonObject.get(key);
	        			// Hyphens are removed from the shelf id first. Both named packages get the
	        			// first package name, ".shelf", that id, a dot and the product id. Any
	        			// other package gets its own name plus the product id, so "tier1" in
	        			// "com.example.app" becomes "com.example.app.tier1".
	        			id=PapyrusConst.BOOK_SHELF_ID.replace("-","");
	        			if(packagename.toString().equals("net.dravafen.papertrell"))
	        			   sku = packagename+".shelf"+id+"."+prodIdInJson;
                       else if(packagename.toString().equals("com.dravafen.sas"))
                       {
                    	   sku ="net.dravafen.papertrell.shelf"+id+"."+prodIdInJson;
                       }
	        			else
	        		      sku = packagename+"."+prodIdInJson;
	        			// put only replaces the value of a key that is already present, so the
	        			// keys being iterated stay the same.
	        			jsonObject.put(key,sku);
	        			Log.v("InApp", "jsonObject value -->" + jsonObject.get(key));
	        			Log.v("InApp"," consumable --> "+"key : "+key+ " prodIdInJson : "+prodIdInJson);
        		    }
	        		
				} catch (JSONException e) {
					e.printStackTrace();
				}
        }
	}
	
	private static void createSkuSubscriptionJsonObject(Context mContext)
	{
		if(jsonSubsObject==null)
        {
	        	try {
	        		// Applies the same rewrite and single-run guard as createSkuJsonObject, but to
	        		// the subscription asset.
	        		jsonSubsObject=new JSONObject(TextUtils.getStringData(mContext.getAssets(),"inapp/Subscription.json"));
	        		Iterator<String> iter = jsonSubsObject.keys();
	        		String key=null;
	        		String prodIdInJson=null;
	        		String packagename=mContext.getPackageName();
	        		String sku;
	        		String id;
	        		while (iter.hasNext()) {
	        			key = iter.next();
	        			prodIdInJson = (String)jsonSubsObject.get(key);
	        			id=PapyrusConst.BOOK_SHELF_ID.replace("-","");
	        			 if(packagename.toString().equals("net.dravafen.papertrell"))
		        			   sku = packagename+".shelf"+id+"."+prodIdInJson;
	                       else if(packagename.toString().equals("com.dravafen.sas"))
	                       {
	                    	   sku ="net.dravafen.papertrell.shelf"+id+"."+prodIdInJson;
	                       }
		        			else
		        		      sku = packagename+"."+prodIdInJson;
	        			jsonSubsObject.put(key,sku);
	        			Log.v("InApp", "jsonObject value -->" + jsonSubsObject.get(key));
	        			Log.v("InApp"," consumable --> "+"key : "+key+ " prodIdInJson : "+prodIdInJson);
        		    }
				} catch (JSONException e) {
					e.printStackTrace();
				}
        }
	}
	
	
	/**
	 * Adds one entry per store title id, keyed by that id and built by the same package rules.
	 * jsonObject must already exist.
	 */
	private static void createSkuJsonObjectFromStoreTitles(String packageName,String mKey)
	{
	    		try {
        			ArrayList<String> list=BookStoreActivity.getStoreTitleIDs();
        			Iterator<String> iter = list.iterator();
        		    String key;
        		    String sku;
        		    String id;
        		    while (iter.hasNext()) {
        		    	     key = iter.next();
        		    	     id=PapyrusConst.BOOK_SHELF_ID.replace("-","");
        		    	     if(packageName.toString().equals("net.dravafen.papertrell"))
        		    		 sku = packageName+".shelf"+id+"."+key;
        		    	     else if(packageName.toString().equals("com.dravafen.sas"))
        		    	     {
        		    	    	 sku ="net.dravafen.papertrell.shelf"+id+"."+key;
        		    	     }
        		    	     else
        		    	    	  sku = packageName+"."+key;
        			         
        			         jsonObject.put(key,sku);
        		    }
				} catch (JSONException e) {
					e.printStackTrace();
				}
	}
	
	
	public static String getNonConsumableSku(Context mContext,String titleID)
	{		
		String sku,id;
		// Drop the last three characters of the title id
		titleID=titleID.substring(0, titleID.length()-3);
		id=PapyrusConst.BOOK_SHELF_ID.replace("-","");
		 // The named packages put "book" before the title.
		 if(mContext.getPackageName().toString().equals("net.dravafen.papertrell"))
          sku = mContext.getPackageName()+".shelf"+id+".book"+titleID;
        else if(mContext.getPackageName().toString().equals("com.dravafen.sas"))
         {
        	 sku ="net.dravafen.papertrell.shelf"+id+".book"+titleID;
         }
		else
		  sku = mContext.getPackageName()+"."+titleID;
		 
			return sku;
	}
	

}
