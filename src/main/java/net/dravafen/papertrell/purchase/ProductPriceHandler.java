/*
 * Fetches in-app product prices and raw product JSON through the InAppPurchase layer and keeps
 * them in static maps keyed by SKU. Each map's string form is also saved to SharedPreferences, and
 * lookups rebuild a map from that string when the in-memory copy is empty. The three init methods
 * each overwrite the shared context, call setUp and then getProductInfo; results arrive later in
 * callbacks that fill the maps. The book path also turns store title ids into SKUs, records book
 * prices in playStoreResponse and refreshes the store activity. Title ids are matched by dropping
 * their last three characters and searching SKUs by substring, and isBookConsumable leaves its
 * choice in static fields for the getters.
 */
package net.dravafen.papertrell.purchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelf.BookShelf;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.bookshelf.BookView;
import net.dravafen.papertrell.inapp.common.IProductInfo;
import net.dravafen.papertrell.inapp.common.InAppPurchase;
import net.dravafen.papertrell.inapp.common.InAppPurchaseListener;
import net.dravafen.papertrell.inapp.common.InAppPurchaseResult;
import net.dravafen.papertrell.inapp.common.ProductInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductPriceHandler {
	/**
	 * Price maps keyed by SKU, shared by every caller. Callbacks overwrite or add entries but
	 * never remove them, so prices build up across calls until the process ends.
	 */
	static HashMap<String,String> hmapInAppProductPrice=new HashMap<String,String>();
	static HashMap<String,String> hmapInAppSubsProductPrice=new HashMap<String,String>();
	/**
	 * Raw product JSON strings from getjsonPlay, keyed by SKU; the subscription map below holds
	 * the same for subscription SKUs.
	 */
	static HashMap<String,String> hmapInAppProductJson=new HashMap<String,String>();
	static HashMap<String,String> hmapInAppSubProductJson=new HashMap<String,String>();
	/**
	 * Filled only by the book-path callback, with SKU keys and price values. Every title-id lookup
	 * in this class scans this map.
	 */
	static HashMap<String,String> playStoreResponse=new HashMap<String,String>();
	
	static BookView bookView = null;
	/**
	 * Reset to "0" at the start of each isBookConsumable call, then set to the matched book SKU or
	 * to the built tier SKU.
	 */
	private static String currentBookIDtoBuy="0";
	/**
	 * Never reset, so it keeps the last price written by isBookConsumable or
	 * getNonConsumableBookPrice.
	 */
	private static String currentBookPricetoBuy="0";
	private static String creditsRequired="0";
	/**
	 * Overwritten by every init call. The book-path callback casts it to BookStoreActivity, so the
	 * init call that runs last before that callback fires must pass that activity.
	 */
	static Context context = null;
	
	private static BookShelf bookShelf = null;
	
 /**
  * Read once, when the class is initialized; inAppGetNonComsumableBooks then overwrites its
  * entries in place with SKUs.
  */
 static ArrayList<String> arrNonConsumableIds = BookStoreActivity.getStoreTitleIDs();
 /**
  * Copy of the original title ids, made on the first book-path call, so later calls build SKUs
  * from the original ids and not from ones already rewritten.
  */
 private static ArrayList<String> arrStoreTitleIds = null;
  
 /**
  * Replaced on each book-path call by the product SKU list with the book SKUs appended; it is the
  * list sent in the price query.
  */
 public static ArrayList<String> arrAllProducts = new ArrayList<String>();
 


	/**
	 * Private constructor, because all state and methods are static.
	 */
	private ProductPriceHandler() {
	
	}
	
	/**
	 * Starts the asynchronous price query for the regular product SKUs. Nothing is filled until
	 * the callback runs.
	 */
	public static void init(Context mContext){
		
		ProductPriceHandler.context = mContext;	
		
		inAppGetproductInfo(mContext);	
	
	}
	
	
	public static void initSubscriptionProductInfo(Context mContext){
		
		ProductPriceHandler.context = mContext;	
		
		inAppSubscriptionGetproductInfo(mContext);	
	}
	
	/**
	 * Keeps the shelf and context, then builds the book SKUs and queries their prices
	 * asynchronously.
	 */
	public static void initNonConsumableBooks(Context mContext,BookShelf mbookShelf){

		bookShelf=mbookShelf;
		ProductPriceHandler.context = mContext;	
		 
		inAppGetNonComsumableBooks(mContext);	
	
	}
	
	private static void inAppGetproductInfo(final Context mContext){
		
		// The listener only acts in onSetUpComplete. If setup fails, nothing is queried and the
		// maps keep their earlier contents.
		InAppPurchase.getInstance().setUp(mContext, "", new InAppPurchaseListener()
		 {
			@Override
			public void onSetUpComplete(boolean issucess)
		    {
				if (issucess)
		        {
		        	// This list is only logged; the query below fetches the SKU list again.
		        	ArrayList<String> allProducts = InAppProductIds.getAllProductSkuIds(mContext);
		        	Iterator<String> itr = allProducts.iterator();
		        	
		        	while (itr.hasNext()) {
		        		java.lang.String pID = (String) itr.next();
		        		Log.v("InApp", "Before sending to Playstore by Orrin Product ID --> "+pID);
					}
		        	
		            InAppPurchase.getInstance().getProductInfo(InAppProductIds.getAllProductSkuIds(mContext), new IProductInfo() {				
						
						@Override
						public void onProductInfoRecieved(
								HashMap<String, ProductInfo> mapProductInfo) {
						
							 // Entries whose ProductInfo is null are skipped, so a SKU the store
							 // did not return keeps any older price.
							 for (Entry<String, ProductInfo> elem : mapProductInfo.entrySet()) {
								   
								String prodId = elem.getKey();
								ProductInfo prodInfo = elem.getValue();
								if(null!=prodInfo){
									
									Log.v("InApp", "by orrin Response from play --> "+prodId + " : "+prodInfo.getPrice());
									hmapInAppProductPrice.put(prodId, prodInfo.getPrice());
									hmapInAppProductJson.put(prodId, prodInfo.getjsonPlay());
									Log.v("talia_inapp", "talia_inapp_1 "+hmapInAppProductPrice.toString());
									Log.v("talia_inapp", "talia_inapp_1 "+prodInfo.getjsonPlay());
									
									
								}
							}
							
							// Saves both maps after every response, replacing the earlier cached
							// strings. The cache therefore holds everything gathered so far, not
							// only this response.
							setCachedTitlePrice(mContext, hmapInAppProductPrice.toString());
							setCachedProdResp(mContext, hmapInAppProductJson.toString());
							
						}
					});
		        	
		        }       
		    }

			@Override
			public void onPurchaseComplete(InAppPurchaseResult result) {
				
			}

			@Override
			public boolean launchAddAccount() {
				
				return false;
			}	
		 });
		
		
	}
	
	/**
	 * Same flow as inAppGetproductInfo, but it uses the subscription SKUs and writes to the
	 * subscription maps and their own preference files.
	 */
	private static void inAppSubscriptionGetproductInfo(final Context mContext){
		
		InAppPurchase.getInstance().setUp(mContext, "", new InAppPurchaseListener()
		 {
			@Override
			public void onSetUpComplete(boolean issucess)
		    {
				if (issucess)
		        {
		        	ArrayList<String> allProducts = InAppProductIds.getAllSubscriptionProductSkuIds(mContext);
		        	Iterator<String> itr = allProducts.iterator();
		        	
		            InAppPurchase.getInstance().getProductInfo(InAppProductIds.getAllSubscriptionProductSkuIds(mContext), new IProductInfo() {				
						
						@Override
						public void onProductInfoRecieved(
								HashMap<String, ProductInfo> mapProductInfo) {
						
							 for (Entry<String, ProductInfo> elem : mapProductInfo.entrySet()) {
								   
								String prodId = elem.getKey();
								ProductInfo prodInfo = elem.getValue();
								if(null!=prodInfo){
									
									Log.v("InApp", "by orrin Response from play --> "+prodId + " : "+prodInfo.getPrice());
									hmapInAppSubsProductPrice.put(prodId, prodInfo.getPrice());
									hmapInAppSubProductJson.put(prodId, prodInfo.getjsonPlay());
									Log.v("talia_inapp", "talia_inapp_1 "+hmapInAppSubsProductPrice.toString());
									Log.v("talia_inapp", "talia_inapp_1 "+prodInfo.getjsonPlay());
									
									
								}
							}
							
							// Written under separate preference names, so subscription and product
							// caches never overwrite each other.
							setCachedSubscriptionPrice(mContext, hmapInAppSubsProductPrice.toString());
							setCachedSubscriptionProdResp(mContext, hmapInAppSubProductJson.toString());
							
						}
					});
		        	
		        }       
		    }

			@Override
			public void onPurchaseComplete(InAppPurchaseResult result) {
				
			}

			@Override
			public boolean launchAddAccount() {
				
				return false;
			}	
		 });
		
		
	}
	
	
	

	/**
	 * Rewrites each store title id into a platform SKU and appends it to the full product list,
	 * then queries prices for all of them. The list entries are replaced in place, and the SKUs
	 * are always built from a copy of the original title ids taken on the first call.
	 */
	private static void inAppGetNonComsumableBooks(final Context mContext){
		
		// A fresh SKU list each call; the book SKUs built below are appended to it.
		arrAllProducts = InAppProductIds.getAllProductSkuIds(mContext);
		
		try {
		// Copy taken only once; see the note on arrStoreTitleIds.
		if(null == arrStoreTitleIds){
			arrStoreTitleIds = new ArrayList<String>(arrNonConsumableIds);
		}
		for (int i = 0; i < arrNonConsumableIds.size(); i++) {

			String mTitleID = (String) arrStoreTitleIds.get(i);
			int length = mTitleID.toString().length();
			// Drops the last three characters, so "1234567" becomes "1234". An id shorter than
			// three characters throws here; the catch below ends the loop with the remaining ids
			// unconverted, and the query still runs.
			mTitleID = mTitleID.substring(0, length -3);
			String key = (String) arrStoreTitleIds.get(i);
			
			// The SKU prefix depends on the package. For package "net.dravafen.papertrell", shelf
			// "ab-cd" and trimmed id "1234", this gives
			// "net.dravafen.papertrell.shelfabcd.book1234".
			String id = PapyrusConst.BOOK_SHELF_ID.replace("-", "");
			if(mContext.getPackageName().toString().equals("net.dravafen.papertrell")){
				key = mContext.getPackageName() + ".shelf" + id + ".book" + mTitleID;
			} else if(mContext.getPackageName().toString().equals("com.dravafen.sas")){
				key = "net.dravafen.papertrell.shelf"+id+".book" + mTitleID;
			} else {
		    	key=mContext.getPackageName() + ".book" + mTitleID;
		    }
			
			// The shared list now holds the SKU in place of the title id.
			arrNonConsumableIds.set(i, key);
			// Both branches append the same SKU.
			if(PapyrusConst.IS_KINDLE){
				arrAllProducts.add(arrNonConsumableIds.get(i));
			} else {
				arrAllProducts.add(arrNonConsumableIds.get(i));
			}
		}
		
		} catch (Exception e) {
			 
			// Failures are only printed; setup and the query go ahead with whatever SKUs were
			// built.
			e.printStackTrace();
		}
				
		InAppPurchase.getInstance().setUp(mContext, "", new InAppPurchaseListener()
		 {
			@Override
			public void onSetUpComplete(boolean issucess)
		    {
				if (issucess)
		        {
		        	Iterator<String> itr = arrAllProducts.iterator();
		        	Log.v("Corvin", "Playstore Product ID sent --> ");
		        	
		            // One query covers both the general product SKUs and the book SKUs.
		            InAppPurchase.getInstance().getProductInfo(arrAllProducts, new IProductInfo() {				
						
						@SuppressWarnings("deprecation")
						@Override
						public void onProductInfoRecieved(
								HashMap<String, ProductInfo> mapProductInfo) {
						
							Log.v("TALIA", "-------11111e"+mapProductInfo.toString());
							Log.v("Corvin", "Response from play --> ");
							
							 for (Entry<String, ProductInfo> elem : mapProductInfo.entrySet()) {
								   
								String prodId = elem.getKey();
								ProductInfo prodInfo = elem.getValue();
								if(null!=prodInfo){
									
									
									Log.v("TALIA", "-------11111e"+mapProductInfo.toString());
									
									
									// The "tier" test only picks which log line to write; every
									// entry is stored the same way below.
									if(prodId.contains("tier")){
										Log.v("Corvin", "Consumable Book -->" +prodId + " : "+prodInfo.getPrice() + "PLAY ---> "+prodInfo.getjsonPlay());
									} else {
										Log.v("Corvin", "Non Consumable Book --> "+prodId + " : "+prodInfo.getPrice() + "Play --> "+prodInfo.getjsonPlay());
									}
									
									
									// Book and tier prices go both into playStoreResponse and into
									// the general price map, so getInAppproductPrice can find them
									// too.
									playStoreResponse.put(prodId, prodInfo.getPrice());
									
									hmapInAppProductPrice.put(prodId, prodInfo.getPrice());
									hmapInAppProductJson.put(prodId, prodInfo.getjsonPlay());
								}
								
							}
							
							
							
							Log.v("corvin", "Length of Response Ids --> "+playStoreResponse.size());
							
							
							// Caches are written before the activity refresh, so the page reads
							// up-to-date maps.
							setCachedTitlePrice(mContext, hmapInAppProductPrice.toString());
							setCachedProdResp(mContext, hmapInAppProductJson.toString());
							
							Log.v("talia_inapp", "talia_inapp_2 "+hmapInAppProductPrice.toString());
							Log.v("talia_inapp", "talia_inapp_2 "+hmapInAppProductJson.toString());

							

							((BookStoreActivity) context).refreshPage(true, false);


						}
					});
		        	
		        }       
		    }

			@Override
			public void onPurchaseComplete(InAppPurchaseResult result) {
				
			}

			@Override
			public boolean launchAddAccount() {
				
				return false;
			}	
		 });
		
		
	}
	
	
	/**
	 * Private-mode file; commit writes it before returning. Each setter here pairs with the getter
	 * that uses the same file and key names.
	 */
	static void setCachedTitlePrice(Context mContext,String value){
		 
		  SharedPreferences sharedPref = mContext.getSharedPreferences("Cache_Title_Price", 0);
		     SharedPreferences.Editor mEditor = sharedPref.edit(); 
		     mEditor.putString("Title_Price", value);
		     mEditor.commit();
		     
	}
	
	/**
	 * Stores the subscription price map's string form for getCachedSubscriptionPrice.
	 */
	static void setCachedSubscriptionPrice(Context mContext,String value){
		 
		  SharedPreferences sharedPref = mContext.getSharedPreferences("Cache_Subscription_Price", 0);
		     SharedPreferences.Editor mEditor = sharedPref.edit(); 
		     mEditor.putString("Subscription_Price", value);
		     mEditor.commit();
		     
	}
	
	/**
	 * Stores the product JSON map's string form for getCachedProdResp.
	 */
	static void setCachedProdResp(Context mContext,String value){
		 
		  SharedPreferences sharedPref = mContext.getSharedPreferences("Cache_Prod_Resp", 0);
		     SharedPreferences.Editor mEditor = sharedPref.edit(); 
		     mEditor.putString("Prod_Resp", value);
		     mEditor.commit();
		     
	}
	
	
	static void setCachedSubscriptionProdResp(Context mContext,String value){
		 
		  SharedPreferences sharedPref = mContext.getSharedPreferences("Cache_Prod_Subscription_Resp", 0);
		     SharedPreferences.Editor mEditor = sharedPref.edit(); 
		     mEditor.putString("Prod_Subscription_Resp", value);
		     mEditor.commit();
		     
	}
	
	/**
	 * Returns defaultvalue when nothing has been cached yet.
	 */
	public static String getCachedSubscriptionPrice(Context mContext, String defaultvalue){

	    SharedPreferences sharedPref = mContext.getSharedPreferences("Cache_Subscription_Price", 0);
	    return sharedPref.getString("Subscription_Price", defaultvalue);

	}
	
	private static String getCachedTitlePrice(Context mContext, String defaultvalue){

	    SharedPreferences sharedPref = mContext.getSharedPreferences("Cache_Title_Price", 0);
	    return sharedPref.getString("Title_Price", defaultvalue);

	}
	
	private static String getCachedProdResp(Context mContext, String defaultvalue){

	    SharedPreferences sharedPref = mContext.getSharedPreferences("Cache_Prod_Resp", 0);
	    return sharedPref.getString("Prod_Resp", defaultvalue);

	}

	
	private static String getCachedSubscriptionProdResp(Context mContext, String defaultvalue){

	    SharedPreferences sharedPref = mContext.getSharedPreferences("Cache_Prod_Subscription_Resp", 0);
	    return sharedPref.getString("Prod_Subscription_Resp", defaultvalue);

	}
	
	/**
	 * Separate file and key, read back only by getCachedPlayStoreResponse.
	 */
	public static void setCachedPlayStoreResponse(Context mContext,String value){
		 
		  SharedPreferences sharedPref = mContext.getSharedPreferences("Cache_PlayStore_Response", 0);
		     SharedPreferences.Editor mEditor = sharedPref.edit(); 
		     mEditor.putString("PlayStoreResponse", value);
		     mEditor.commit();
		     
	}
	
	public static String getCachedPlayStoreResponse(Context mContext, String defaultvalue){

	    SharedPreferences sharedPref = mContext.getSharedPreferences("Cache_PlayStore_Response", 0);
	    return sharedPref.getString("PlayStoreResponse", defaultvalue);

	}

	
	/**
	 * Returns a price string, or null. The cache is read only when the in-memory map is empty, so
	 * once a callback has filled it, cached values are ignored.
	 */
	public static String getInAppproductPrice(Context mContext, String prodId, String titleID){	
		
		Log.v("Corvin", "getInAppproductPrice START--> ");
		
		if(null==hmapInAppProductPrice || hmapInAppProductPrice.isEmpty()){
			String productPrice = getCachedTitlePrice(mContext,"");
			
			if(!"".equals(productPrice)){
				
				JSONObject jObj;
				
				try {		
			
					// The cached string is parsed as a JSON object. On a parse failure, the
					// exception is printed and the map stays empty for this call.
					jObj = new JSONObject(productPrice);
					Iterator<String> keys = jObj.keys();
					
					while (keys.hasNext()) {
						String key = keys.next();
						Log.v("Corvin", "getInAppproductPrice --> "+jObj.get(key));
						
						try {
							// Appending "" turns numeric JSON values into text.
							hmapInAppProductPrice.put(key, jObj.get(key)+"");
						} catch (Exception e) {							
							e.printStackTrace();
						}						
						
					}
			
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}
		}
		
		
		
		// If prodId has no price, it falls back to the book SKU for titleID. getProductPrice may
		// pass a null prodId when no tier matches a price; HashMap.get(null) returns null, so the
		// fallback runs.
		String price = hmapInAppProductPrice.get(prodId);
		
		if(null == price || price.equals("")){
			price = hmapInAppProductPrice.get(InAppProductIds.getNonConsumableSku(mContext, titleID));
		}
		
		return price;

	}
	
	/**
	 * Same cache reload as getInAppproductPrice, but with no fallback SKU: it returns null when
	 * prodId has no price.
	 */
	public static String getInAppSubscriptionproductPrice(Context mContext, String prodId){	
		
		Log.v("Corvin", "getInAppproductPrice START--> ");
		
		if(null==hmapInAppSubsProductPrice || hmapInAppSubsProductPrice.isEmpty()){
			String productPrice = getCachedSubscriptionPrice(mContext,"");
			
			if(!"".equals(productPrice)){
				
				JSONObject jObj;
				
				try {		
			
					jObj = new JSONObject(productPrice);
					Iterator<String> keys = jObj.keys();
					
					while (keys.hasNext()) {
						String key = keys.next();
						
						try {
							hmapInAppSubsProductPrice.put(key, jObj.get(key)+"");
						} catch (Exception e) {							
							e.printStackTrace();
						}						
						
					}
			
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}
		}
		
		
		
		String price = hmapInAppSubsProductPrice.get(prodId);
		
		if(null != price){
			price.equals("");
		}
		
		return price;

	}
	
	/**
	 * Reloads from the cache the same way, then returns the shared static map itself rather than a
	 * copy, so any change a caller makes alters the stored prices.
	 */
	public static HashMap<String,String> getInAppSubscriptionproductHashMap(Context mContext, String prodId){	
		
		Log.v("Corvin", "getInAppproductPrice START--> ");
		
		if(null==hmapInAppSubsProductPrice || hmapInAppSubsProductPrice.isEmpty()){
			String productPrice = getCachedSubscriptionPrice(mContext,"");
			
			if(!"".equals(productPrice)){
				
				JSONObject jObj;
				
				try {		
			
					jObj = new JSONObject(productPrice);
					Iterator<String> keys = jObj.keys();
					
					while (keys.hasNext()) {
						String key = keys.next();
						
						try {
							hmapInAppSubsProductPrice.put(key, jObj.get(key)+"");
						} catch (Exception e) {							
							e.printStackTrace();
						}						
						
					}
			
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}
		}
		
		return hmapInAppSubsProductPrice;

	}

	/** Puts each product of a cached response (a JSON object keyed by product id) into map. */
	private static void putCachedResp(HashMap<String,String> map, String productResp){
		// An empty string means nothing was cached. optString stores nested objects as their JSON
		// text.
		if(!"".equals(productResp)){
			try {
				JSONObject jObj = new JSONObject(productResp);
				Iterator<String> keys = jObj.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					map.put(key, jObj.optString(key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks up a product's JSON the same way getInAppproductPrice looks up its price: rebuild from
	 * cache if empty, then fall back to the book SKU for titleID.
	 */
	public static String getInAppproductResp(Context mContext, String prodId, String titleID){

		if(null==hmapInAppProductJson || hmapInAppProductJson.isEmpty()){
			putCachedResp(hmapInAppProductJson, getCachedProdResp(mContext,""));
		}	
		
		String jsonPlay = hmapInAppProductJson.get(prodId);
				
		if(null == jsonPlay || jsonPlay.equals("")){
			jsonPlay = hmapInAppProductJson.get(InAppProductIds.getNonConsumableSku(mContext, titleID));
		}
		
		return jsonPlay;
	}
	
	/**
	 * No fallback: it returns null when the subscription SKU is absent.
	 */
	public static String getInAppSubscriptionproductResp(Context mContext, String prodId){

		if(null==hmapInAppSubProductJson || hmapInAppSubProductJson.isEmpty()){
			putCachedResp(hmapInAppSubProductJson, getCachedSubscriptionProdResp(mContext,""));
		}	
		
		String jsonPlay = hmapInAppSubProductJson.get(prodId);
		
		return jsonPlay;
	}
	
	/**
	 * Returns the playStoreResponse value, which is the price string, for the title. The first key
	 * containing the trimmed id wins. With no match, it uses a built SKU; if that key is also
	 * missing, the null value throws in the indexOf call, the catch prints it, and null is
	 * returned.
	 */
	public static String getBookIDFromPlaystoreResponse(Context mContext,String titleID){
		
		String mTitleID = titleID;
		
		int length = mTitleID.toString().length();
		mTitleID = mTitleID.substring(0, length -3);
		String key = titleID;
		
		length = key.toString().length();
		// Only ids longer than 11 characters lose their last three here. For "1234567", the built
		// key keeps the full id, while the scan below still searches for "1234".
		if(length>11){
			key = key.substring(0, length -3);
		}
		
		String id = PapyrusConst.BOOK_SHELF_ID.replace("-", "");
		if(mContext.getPackageName().toString().equals("net.dravafen.papertrell")){
			key = mContext.getPackageName() + ".shelf" + id + ".book" + key;
		} else if(mContext.getPackageName().toString().equals("com.dravafen.sas")){
			key = "net.dravafen.papertrell.shelf"+id+".book" + key;
		} else {
	    	key=mContext.getPackageName() + ".book" + key;
	    }
		
		try {
		 if(null!=playStoreResponse){
			
			 if(playStoreResponse.size()>0){
				 
				 Iterator<Entry<String, String>> reassItr = playStoreResponse.entrySet().iterator();
					
					while (reassItr.hasNext()) {
						Map.Entry pairs = (Map.Entry) reassItr.next();
						
						// A substring test, taken in HashMap iteration order, so "1234" also
						// matches a key containing "12345".
						if(pairs.getKey().toString().contains(mTitleID)){
							mTitleID = pairs.getKey().toString();
							key = mTitleID;
							Log.v("corvin", "Title ID found --> "+pairs.getKey() + " Title Value Found -->  "+pairs.getValue());
							break;
						}else{
							Log.v("corvin", "Key --> "+pairs.getKey() + " Value -->  "+pairs.getValue());
						}

					}
					
			 }
			 
			 Log.v("corvin", "playStoreResponse.size --> "+playStoreResponse.size());
			 
			 
			 Log.v("corvin", "titleID --> "+mTitleID);
			 Log.v("corvin", "key Value --> "+key);
			 Log.v("corvin", "playStoreResponse key --> "+playStoreResponse.get(key));
			 
			// index and mlength are only logged.
			int index = playStoreResponse.get(key).indexOf("book");
			int mlength = playStoreResponse.get(key).length();
			Log.v("corvin", "index --> "+index+" mlength --> "+mlength );
			 Log.v("corvin", "ID found in playstore response --> "+playStoreResponse.get(key) );
			 return playStoreResponse.get(key);
				 
		 }
		} catch (Exception e) {
			e.printStackTrace();
		}
			
			return null;
	}
	
	  /**
	   * Returns false when a book SKU in playStoreResponse contains the trimmed id, recording that
	   * SKU and its price. Otherwise it picks a tier SKU by price and returns true, even when no
	   * tier matches; in that case currentBookIDtoBuy stays "0".
	   */
	  public static boolean isBookConsumable(Context mContext,String titleID,String price){
		  boolean isFlg = true;
		  currentBookIDtoBuy = "0";
		  creditsRequired = "0";
		  Log.v("PRICE", " Book id passed --> "+titleID);
		  
	    	String mTitleID = titleID;
	    	
	    	int length = mTitleID.toString().length();
	    	mTitleID = mTitleID.substring(0, length -3);

			// Ids shorter than three characters throw in the substring call above, before this
			// scan.
			Iterator<Entry<String, String>> reassItr = playStoreResponse.entrySet().iterator();
		
		String id = PapyrusConst.BOOK_SHELF_ID.replace("-", "");
		
		while (reassItr.hasNext()) {
			Map.Entry pairs = (Map.Entry) reassItr.next();
			
			String key = pairs.getKey().toString();
			Log.v("PRICE", "BookID BUY --> "+key+" id --> "+mTitleID);
			
			if(key.contains(mTitleID)) {
				
				Log.v("PRICE", "Non Consumable BUY --> "+pairs.getKey() + " = "+pairs.getValue());
				currentBookIDtoBuy = key;
				currentBookPricetoBuy = pairs.getValue().toString();
				
				return false;	
			}
		}	
	    	 
	    	String productId = InAppProductIds.getSkuByPrice(mContext, price);
			 if(null!=productId){

				 currentBookIDtoBuy = productId;
				 Log.v("PRICE", "Consumable BUY --> "+productId + " price --> "+price);
				
				length = productId.length();
				int index = productId.indexOf("tier");
				// Credits are the characters after the first "tier" in the SKU, so a SKU ending
				// ".tier10" gives "10".
				creditsRequired = productId.substring(index+4,length);
				
				// The tier SKU is rebuilt with the same package-based prefix rules as the book
				// SKUs.
				if(mContext.getPackageName().toString().equals("net.dravafen.papertrell")){
					currentBookIDtoBuy = mContext.getPackageName() + ".shelf" + id + ".tier" + creditsRequired;
				} else if(mContext.getPackageName().toString().equals("com.dravafen.sas")){
					currentBookIDtoBuy = "net.dravafen.papertrell.shelf"+id+".tier" + creditsRequired;
				} else {
					currentBookIDtoBuy = mContext.getPackageName() + ".tier" + creditsRequired;
			    }
				
			 }
		  
		return isFlg;
	}
	  
	  
	/**
	 * "0" unless the last isBookConsumable call found a tier SKU.
	 */
	public static String getCreditsRequired(){
		return creditsRequired;
	}
	
	/**
	 * Tries the book's entry in playStoreResponse first. If it gets null or the text "null", it
	 * prices the tier SKU chosen by price, with the book-SKU fallback inside getInAppproductPrice.
	 */
	public static String getProductPrice(Context mContext,String titleID,String price){
		String productPrice = null;

		productPrice = getBookIDFromPlaystoreResponse(mContext, titleID);
		
		if(null == productPrice || productPrice.equals("null")){
			
	    	String productId = InAppProductIds.getSkuByPrice(mContext, price);
			Log.v("PRICE", "Book ID  --> "+productId);
			
				productPrice = getInAppproductPrice(mContext, productId, titleID);	
				Log.v("PRICE", "Consumable Book productPrice  --> "+productPrice);
			
		}
		
		return productPrice;

	}
	
	  /**
	   * Returns the application's label as loaded through the package manager.
	   */
	  public static String getApplicationName(Context context) {
		    return (String) context.getApplicationInfo().loadLabel(context.getPackageManager());
		}
	  
	  /**
	   * Meaningful only after isBookConsumable has run for the current book.
	   */
	  public static String getCurrentBookIDtoBuy(){
		  return currentBookIDtoBuy;
	  }
	  
	  /**
	   * Matches the trimmed titleID and does not stop at a hit, so the last matching entry in
	   * iteration order wins. With no match, it returns the price left by an earlier call or by
	   * isBookConsumable.
	   */
	  public static String getNonConsumableBookPrice(String titleID){
	       
	    	Log.v("BOOKID", "getNonConsumableBookPrice ID --> "+titleID);

			Iterator<Entry<String, String>> reassItr = playStoreResponse.entrySet().iterator();
		
		
		while (reassItr.hasNext()) {
			Map.Entry pairs = (Map.Entry) reassItr.next();
			
			String key = pairs.getKey().toString();
			
			// Ids shorter than three characters are matched whole instead of trimmed.
			if(key.contains(titleID.length() >= 3 ? titleID.substring(0, titleID.length() - 3) : titleID)) {
				currentBookPricetoBuy = pairs.getValue().toString();
			}
		}	
		
		return currentBookPricetoBuy;

	  }
	  
	  
/**
 * Returns the first playStoreResponse key containing the trimmed id, or null if none matches. Ids
 * shorter than three characters throw in the substring call.
 */
public static String getNonConsumableBookID(String titleID){
	       
	    	Log.v("BOOKID", "getNonConsumableBookPrice ID --> "+titleID);
	    	
	    	String mTitleID = titleID;
	    	
	    	int length = mTitleID.toString().length();
	    	mTitleID = mTitleID.substring(0, length -3);
	    	

			Iterator<Entry<String, String>> reassItr = playStoreResponse.entrySet().iterator();
		
		
		while (reassItr.hasNext()) {
			Map.Entry pairs = (Map.Entry) reassItr.next();
			
			String key = pairs.getKey().toString();
			Log.v("BOOKID", "BookID  --> "+key+" id --> "+mTitleID);
			if(key.contains(mTitleID)) {		
				return key;
					
			}
		}	
		
		return null;

	  }

}
