/*
 * Lists the user's shelves, lets them pick one, and switches the app over to the chosen shelf. On
 * start the list comes from BookStoreActivity's shelves. RefreshMyShelfves then rebuilds it
 * through parseShelfAccountDetails, from the account's shelf XML or from the cached myshelves.xml,
 * and binds it to ListItemAdapter. Picking a different shelf runs mapShelfXml to capture that
 * shelf's component and properties. triggerAutoShelfSwitch then rewrites the app XML on a worker
 * thread, starting a DownloadFileFromURL for each matched URL-valued property. The worker waits on
 * the activity's monitor until downloadCount drops back to zero, fetches a shelf-specific token
 * with GetAcessToken, and restarts BookStoreActivity.
 */
package net.dravafen.papertrell.bookshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.ImageLoader;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.customviews.CustomDialog;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.customviews.TriangleBackgroundView;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.MyShelfUtils;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.Utils;

import org.dom4j.Node;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Screen that shows the account's shelves as a list, with a check mark on the active shelf, and
 * performs the shelf switch. The activity object itself is the monitor shared by the switch thread
 * and the download tasks.
 */
@SuppressLint("NewApi")
public class MyShelvesActivity extends Activity{
	private ListView lvMyShelfs;
	private BookStoreSlideMenu slideMenu;
	private SlideMenuButton btnOpenSlideMenu;
	private CustomSlidingPanel mSlidingLayout;
	private RelativeLayout rlContainer;
	private PTextView txtPublisherName;
	private Context mContext;
	private ListItemAdapter mListItemAdapter;
	/**
	 * Id of the shelf the app currently runs, read from preferences in onCreate; rows with this id
	 * get the check mark, and clicking such a row skips the switch.
	 */
	private String currBookshelfId="";
	/**
	 * Starts true so a switch that queues no downloads does not wait; downloadAssetsForShelf sets
	 * it false and the last finished download sets it back to true.
	 */
	private boolean downloadComplete = true;
	/**
	 * Number of asset downloads still running; updatePropertyNode raises it before each download
	 * starts, and DownloadFileFromURL.onPostExecute lowers it.
	 */
	private int downloadCount = 0;
	private ImageView ivBackground,ivHeaderBG;
	private FrameLayout fltopbar;
	/**
	 * Row data of the shelf matching currBookshelfId, recorded by getView and used by
	 * TriggerItemClick to find which row is active.
	 */
	private HashMap<String, String> arrSelectedShelfData = new HashMap<String, String>();
	private PTextView tvRefreshMyShelf;
	/**
	 * Deduplicated shelf list; removeDuplicateShelf always rebuilds this same list in place and
	 * returns it.
	 */
	ArrayList<HashMap<String, String>> arrMyShelves = new ArrayList<HashMap<String,String>>();
	/**
	 * Shelf map chosen by mapShelfXml; it stays null when no shelf in
	 * BookStoreActivity.arrMyShelves matches the clicked id.
	 */
	HashMap<String,String> selectedShelf = new HashMap<String, String>();
	/**
	 * Property name-to-value map of the chosen shelf; updatePropertyNode removes each key it
	 * applies, so what remains is appended as new properties.
	 */
	HashMap<String,String> selectedShelfProperty = new HashMap<String, String>();
	MyShelfUtils myshelfutils = new MyShelfUtils();
	/**
	 * Filled by parserAccessTokenXml; each keeps its previous value when the response lacks the
	 * matching node.
	 */
	String token = "",secret_token = "";
	private ProgressBar pddialog;
	/**
	 * True when the activity was opened with a FROM_LOGIN extra; TriggerItemClick clears it.
	 */
	boolean from_login;
	
	/**
	 * Sets up the views, shows the deduplicated shelves, and starts a refresh when online.
	 * Offline, a refresh runs only to read a cached myshelves.xml when there is no list; otherwise
	 * the current list is bound straight away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_shelves);
		DisplayUtils.setScreenConfiguration(this);
		overridePendingTransition(R.anim.next_activity_in_1,R.anim.current_activity_out_1);
		mContext = this;
		// An empty default means no row matches, so no row gets a check mark.
		currBookshelfId =  SharedPref.getValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.BOOKSHELF_ID, "");
		init();
		configUI();
		// Works on a copy so that the shared BookStoreActivity list is not cleared by the in-place
		// rebuild.
		arrMyShelves = removeDuplicateShelf(BookStoreActivity.arrMyShelves);
		
		if(getIntent().hasExtra("FROM_LOGIN")){
			from_login = getIntent().getExtras().getBoolean("FROM_LOGIN");
		}
		
		// Online, RefreshMyShelfves downloads fresh shelf XML, unless the activity came from
		// login, in which case it binds the current list.
		if (Utils.checkNetworkStatus(mContext)) {
			if (Utils.doExecuteOnExecutor()) {
				new RefreshMyShelfves(arrMyShelves)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new RefreshMyShelfves(arrMyShelves).execute();
			}
		} else {
			// Offline there is nothing to refresh, so the spinner and refresh text are hidden.
			pddialog.setVisibility(View.GONE);
			tvRefreshMyShelf.setVisibility(View.INVISIBLE);
			if(arrMyShelves==null && new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY+"/myshelves.xml").exists()){
				if (Utils.doExecuteOnExecutor()) {
					new RefreshMyShelfves(arrMyShelves)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new RefreshMyShelfves(arrMyShelves).execute();
				}
			}else{
				mListItemAdapter = new ListItemAdapter(mContext, R.layout.my_shelves_item_view, arrMyShelves);
				lvMyShelfs.setAdapter(mListItemAdapter);
				mListItemAdapter.notifyDataSetChanged();
			}
		}
		// Clicking a row either switches to that shelf or, if it is already active, returns to the
		// store.
		lvMyShelfs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				HashMap<String, String> arrMyShelvesData = mListItemAdapter.getItem(position);
				final String currSelectedShelfId = arrMyShelvesData.get("ShelfId");
				final String currSelectedShelfName = arrMyShelvesData.get("ShelfName");
				// Captures the clicked shelf's data before any switch, because updateAppXml reads
				// selectedShelf and selectedShelfProperty later.
				mapShelfXml(currSelectedShelfId);
				if(!currSelectedShelfId.equals(currBookshelfId)){
                    if(Utils.checkNetworkAndShowToast(mContext,true))
                    {
                        // The flag is set by TriggerItemClick so that an automatic post-login
                        // click switches without asking; it is reset here so later manual clicks
                        // show the dialog.
                        if(BookShelfTheme.SHELF_AUTO_SWITCH){
                            BookShelfTheme.SHELF_AUTO_SWITCH=false;
                            SharedPref.setValueBookShelf(mContext,SharedPref.BookShelfSharedPrefKeys.BOOKSHELF_NAME, currSelectedShelfName);
                            triggerAutoShelfSwitch(currSelectedShelfId);
                        }else{
                            BookShelfTheme.SHELF_AUTO_SWITCH=false;
                            // Confirmation dialog; button 0 is OK and starts the switch, and every
                            // button closes the dialog by returning true.
                            new CustomDialog(mContext,new String[]{getResources().getString(R.string.bs_myshelves_ok),getResources().getString(R.string.bs_book_view_cancel)},
                                    "",getResources().getString(R.string.bs_myshelves_shelf_change), new CustomDialog.CustomDialogListener() {
                                @Override
                                public boolean onBtnClicked(int position) {
                                    if (position==0) {
                                        SharedPref.setValueBookShelf(mContext,SharedPref.BookShelfSharedPrefKeys.BOOKSHELF_NAME, currSelectedShelfName);
                                        triggerAutoShelfSwitch(currSelectedShelfId);
                                    }
                                    return true;
                                }
                            }).show();
                        }
                    }
				}else{
					// The active shelf was clicked, so return to the existing store screen;
					// CLEAR_TOP removes the screens above it instead of stacking a new store.
					Intent intent =new Intent(mContext, BookStoreActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
					startActivity(intent);
					finish();
				}
			}
		});
	}
	/**
	 * Keeps only the first shelf for each ShelfId
	 * */
	private ArrayList<HashMap<String, String>> removeDuplicateShelf(
			ArrayList<HashMap<String, String>> array)
	{
		// Clearing the field first means the passed list must not be arrMyShelves itself, or the
		// loop would see an empty list. Example: ids A, B, A become A, B.
		arrMyShelves.clear();
		for (HashMap<String, String> shelf: array) {
			String shelfId = shelf.get("ShelfId");
			// Each incoming shelf is compared with every shelf kept so far, so the cost grows with
			// the square of the list size.
			if(arrMyShelves.size()>0) {
				boolean isThere = false;
				for(HashMap<String,String> map:arrMyShelves){
					String arrShelfId = map.get("ShelfId");
					if(arrShelfId.equals(shelfId)){
						isThere = true;
						break;
					}					
				}
				if(!isThere)
					arrMyShelves.add(shelf);
			}else
				arrMyShelves.add(shelf);
		}
		return arrMyShelves;
	}
	
	/**
	 * Builds shelf maps from the account's shelf XML, fetched and cached when online or read from
	 * the cache when offline. A parse failure is only printed, and whatever was collected so far
	 * is returned. The dedupe at the end runs only when parsing completes.
	 */
	public ArrayList<HashMap<String, String>> parseShelfAccountDetails(){
		ArrayList<HashMap<String, String>> myShelvesarr=new ArrayList<HashMap<String,String>>();
		myShelvesarr.clear();
		InputStream streamAccShelfResponse = null;
		HashMap<String,String> hash = new HashMap<String, String>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Cleared at the start of every parse; nothing shown here sets it back to true.
		BookShelfTheme.MY_SHELVES_PARSED = false;
		
		if(Utils.checkNetworkStatus(mContext)){
			streamAccShelfResponse = SocialLayer.getAccountShelfDetails(MBConst.ACCESS_TOKEN);
			String shelfXMLPath = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + "/myshelves.xml";
			try{
				// The response is saved to myshelves.xml and then reread from that file, so a null
				// response still parses the last cached copy.
				if(streamAccShelfResponse!=null)
				FileUtils.writeToSDCard(streamAccShelfResponse, shelfXMLPath);
				streamAccShelfResponse = new FileInputStream(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + "/myshelves.xml");
			}catch (FileNotFoundException e1) {
				Log.e("MYSHELFFILE NOT FOUND :-", e1.getMessage());
			}
		}
		else{
			try {
				streamAccShelfResponse = new FileInputStream(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + "/myshelves.xml");
			} catch (FileNotFoundException e1) {
				Log.e("MYSHELFFILE NOT FOUND :-", e1.getMessage());
			}
		}
		
		
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			// With no stream at all, the parse throws; the Throwable catch swallows it, and the
			// method returns an empty list.
			Document doc = builder.parse(streamAccShelfResponse);
			NodeList list = doc.getElementsByTagName("Shelf"); 
			
			for (int i = 0;i<list.getLength();i++) {
				hash =new HashMap<String, String>();
				Element shelfItem = (Element) list.item(i);
				// ShelfId takes the first child's node value while the other fields use
				// getTextContent, so an empty ShelfId element throws and ends the loop.
				String shelfId = ((Element) shelfItem.getElementsByTagName("ShelfId").item(0)).getFirstChild().getNodeValue();
				hash.put("ShelfId" , shelfId);
			    hash.put("ShelfName" , ((Element) shelfItem.getElementsByTagName("ShelfName").item(0)).getTextContent());
			    hash.put("AvailableTitles" , ((Element) shelfItem.getElementsByTagName("AvailableTitles").item(0)).getTextContent());
			    hash.put("PurchasedTitles" , ((Element) shelfItem.getElementsByTagName("PurchasedTitles").item(0)).getTextContent());
			    hash.put("LastUpdated" , ((Element) shelfItem.getElementsByTagName("LastUpdated").item(0)).getTextContent());
			    Element shelfEle = (Element)( shelfItem.getElementsByTagName("ShelfImage").item(0));
			    hash.put("ShelfImage", shelfEle.getTextContent());
			    // The image is saved during parsing, once per shelf element, duplicates included.
			    MyShelfUtils.saveShelfImages(shelfEle.getTextContent());
			    // Only the first component element of each shelf is read; its attributes are later
			    // copied into the app XML by updateAppXml.
			    Element componentEle = (Element)(shelfItem.getElementsByTagName("component").item(0));
			    hash.put("templateId", componentEle.getAttribute("templateId"));
			    hash.put("componentName", componentEle.getAttribute("name"));
			    hash.put("instanceId", componentEle.getAttribute("instanceId"));
			    NodeList propertyList = shelfItem.getElementsByTagName("properties");
			    // The raw properties markup is kept as a string; mapShelfXml parses it back
			    // through parsePropertytag when the shelf is chosen.
			    String propertyXml = myshelfutils.convertNodeListToString(propertyList);
			    hash.put("PropertyXml", propertyXml);	 
			    myShelvesarr.add(hash);
			}
			
			// The returned list is the activity's arrMyShelves field, not the local list built
			// above.
			myShelvesarr = removeDuplicateShelf(myShelvesarr);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}catch (SAXException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}catch (Throwable e) {
			e.printStackTrace();
		}
		return myShelvesarr ;
	}
	
	/**
	 * Shows a blocking spinner and performs the switch on a new thread. That thread rewrites the
	 * app XML, waits for every asset download, fetches the new shelf's token, then restarts the
	 * store on the UI thread. It depends on mapShelfXml having set selectedShelf for the same id.
	 */
	private void triggerAutoShelfSwitch(final String currSelectedShelfId) {

        final ProgressDialog dialog = new ProgressDialog(MyShelvesActivity.this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage("Loading your new shelf. Please Wait!");
        dialog.show();
        new Thread(new Runnable() {
            @SuppressLint("NewApi")
			@Override
            public void run() {

                // Set before the app XML is read and rewritten, and before the token request.
                PapyrusConst.BOOK_SHELF_ID = currSelectedShelfId;
                InputStream appXml = myshelfutils.readAppXml();
                // Starts the asset downloads through updatePropertyNode, raising downloadCount for
                // each.
                updateAppXml(appXml);
                // wait until all shelf asset downloads have finished
                synchronized (MyShelvesActivity.this) {
                    // The loop re-checks the flag after each wake-up; it ends when the last
                    // download's onPostExecute sets downloadComplete and calls notifyAll. An
                    // interrupt restores the interrupt status and stops waiting early.
                    while (!downloadComplete) {
                        try {
                            MyShelvesActivity.this.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    // Reset after the wait, so a later switch will block until its own downloads
                    // call notifyAll.
                    downloadComplete = false;
                }
                mSlidingLayout.closePane();
                // the store restarts only once the new shelf's token has arrived
                try {
                    // get() blocks this worker until the token request finishes; any failure is
                    // printed and the restart still proceeds.
                    if (Utils.doExecuteOnExecutor())
                        new GetAcessToken().executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, currSelectedShelfId).get();
                    else
                        new GetAcessToken().execute(currSelectedShelfId).get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the cached header bitmaps makes the restarted store draw the
                        // new shelf's header.
                        BookShelfTheme.HEADER_BG_BITMAP = null;
                        BookShelfTheme.HEADER_FG_BITMAP = null;
                        dialog.dismiss();
                        Intent intent = new Intent(mContext, BookStoreActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Set just before the store is restarted.
                        LogoutActivity.RESTART_ACTIVITY = true;
                        startActivity(intent);
                        // The new shelf id is saved only after the store restart has been
                        // requested, so an earlier failure leaves the stored id on the old shelf.
                        SharedPref.setValueBookShelf(mContext,SharedPref.BookShelfSharedPrefKeys.BOOKSHELF_ID, currSelectedShelfId);
                        finish();
                    }
                });
            }
        }).start();
    }
	

	/**
	 * Finds the first shelf with the given id in BookStoreActivity.arrMyShelves and parses its
	 * stored properties XML. When nothing matches, selectedShelf stays null and
	 * selectedShelfProperty keeps its earlier contents.
	 */
	private void mapShelfXml(String selectedShelfId) {
		selectedShelf = null;
		ArrayList<HashMap<String, String>> array = new ArrayList<HashMap<String, String>>();
		for(HashMap<String,String> shelf:BookStoreActivity.arrMyShelves){
			String shelfId = shelf.get("ShelfId");
			if(shelfId != null && selectedShelfId !=null){
				if(shelfId.equals(selectedShelfId)){
					selectedShelf = shelf;
					selectedShelfProperty = parsePropertytag(myshelfutils.convertStringToInputStream(shelf.get("PropertyXml")));
					break;
				}
			}
		}
	}
	/**
	 * Turns every property element into a name-to-value entry, so a later duplicate name
	 * overwrites an earlier one. A parse failure is printed, and the entries read so far are
	 * returned.
	 */
	private HashMap<String,String> parsePropertytag(InputStream propertyStream) {
		HashMap<String,String> hash = new HashMap<String, String>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(propertyStream);
			NodeList property = doc.getElementsByTagName("property");
			for (int i = 0;i< property.getLength();i++) {
				Element propertyItem = (Element)property.item(i);
				hash.put(propertyItem.getAttribute("name"), propertyItem.getAttribute("value"));
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}catch (SAXException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}catch (Throwable e) {
			e.printStackTrace();
		}
		return hash;
	}

	/**
	 * Rewrites the app XML for the chosen shelf and saves it through copyFileAsset. The app start
	 * attribute and the first component's attributes take the shelf's component values. Each
	 * existing property is passed through updatePropertyNode. Any shelf property still left in
	 * selectedShelfProperty is appended under the first properties element.
	 */
	private void updateAppXml(InputStream stream) {
		myshelfutils.checkBookShelfPath();
		myshelfutils.createBookShelfFolder(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(stream);
			Element appElement = (Element) doc.getElementsByTagName("app").item(0);
			appElement.removeAttribute("start");
			// Reads selectedShelf, so mapShelfXml must have run first; when it is null the
			// exception is caught below and nothing is written.
			appElement.setAttribute("start", selectedShelf.get("instanceId"));
			Element componentElement = (Element) doc.getElementsByTagName("component").item(0);
			componentElement.removeAttribute("templateId");
			componentElement.setAttribute("templateId", selectedShelf.get("templateId"));
			componentElement.removeAttribute("name");
			componentElement.setAttribute("name", selectedShelf.get("componentName"));
			componentElement.removeAttribute("instanceId");
			componentElement.setAttribute("instanceId", selectedShelf.get("instanceId"));
			
			NodeList property = doc.getElementsByTagName("property");
			for (int i = 0;i< property.getLength();i++) {
				Element propertyElement = (Element) property.item(i);
				String propertyName  = propertyElement.getAttribute("name");
				String propertyVal  = propertyElement.getAttribute("value");
				// Has to come before the append loop below, because updatePropertyNode removes
				// each key it uses and so stops those keys from being added twice.
				String newValue = updatePropertyNode(propertyName, propertyVal);
				propertyElement.removeAttribute("name");
				propertyElement.removeAttribute("value");
				propertyElement.setAttribute("name", propertyName);
				propertyElement.setAttribute("value", newValue);
			}
			Element pElement = (Element)(doc.getElementsByTagName("properties").item(0));
			// Only properties of the shelf that the app XML did not already have are left here,
			// and each becomes a new property element.
			for (Map.Entry<String, String> map: selectedShelfProperty.entrySet()) {
				Element e = doc.createElement("property");
				e.setAttribute("name", map.getKey());
				e.setAttribute("value", map.getValue());
				pElement.appendChild(e);
			}
			String convertedStream = myshelfutils.ConvertToString(doc);
			myshelfutils.copyFileAsset(convertedStream);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}catch (SAXException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private synchronized String updatePropertyNode(String key, String val) {
		String value = selectedShelfProperty.get(key);
		if(value != null){
		// An image path replaced by a URL: the file is downloaded under the old image's name, so
		// the existing path stays valid.
		if(myshelfutils.checkIfItsImage(val) && myshelfutils.checkIfUrl(value)){
			downloadCount++;
			downloadAssetsForShelf(val, value);
			selectedShelfProperty.remove(key);
			return val;
		}else if(myshelfutils.checkIfValidColor(value)){
			selectedShelfProperty.remove(key);
			return value;
		}else if(myshelfutils.checkIfValidColor(val) && myshelfutils.checkIfUrl(value)){
			downloadCount++;
			downloadAssetsForShelf(value, value);
			selectedShelfProperty.remove(key);
			val = "Media/"+myshelfutils.returnImageName(value);
		}else if(myshelfutils.checkIfUrl(value)){
			downloadCount++;
			downloadAssetsForShelf(value, value);
			selectedShelfProperty.remove(key);
			val = "Media/"+myshelfutils.returnImageName(value);
		}else if(myshelfutils.checkIfUrl(value)){
			downloadCount++;
			downloadAssetsForShelf(value, value);
			selectedShelfProperty.remove(key);
			val = "Media/"+myshelfutils.returnImageName(value);
		}else{
			selectedShelfProperty.remove(key);
			return value;
		}
	}
		return val;
	}
	
	/**
	 * Clears downloadComplete before starting the task, so the switch thread waits for this
	 * download. The file name comes from imge and the content from the URL in value.
	 */
	@SuppressLint("NewApi")
	private void downloadAssetsForShelf(String imge,String value) {
		downloadComplete = false;
		if(Utils.doExecuteOnExecutor()){
			new DownloadFileFromURL(myshelfutils.returnImageName(imge)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,value);
		}else{
			new DownloadFileFromURL(myshelfutils.returnImageName(imge)).execute(value);
		}
	}
	
	/*
	 * Background Async Task to download file
	 * 
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {
		String imgName = "";
		
		/**
		 * The name is later checked against the Media folder before any data is written.
		 */
		public DownloadFileFromURL(String imageName) {
			imgName = imageName;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {
			int count;
			InputStream input = null;
			OutputStream output = null;
			try {
				File mediaDir = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + "/Media");
				File outFile = new File(mediaDir, imgName);
				// Rejects names whose canonical path falls outside the Media folder, such as
				// "../x".
				if (!outFile.getCanonicalPath().startsWith(mediaDir.getCanonicalPath() + File.separator)) {
					throw new IOException("Invalid image name: " + imgName);
				}
				URL url = new URL(f_url[0]);
				URLConnection conection = url.openConnection();
				conection.connect();
				conection.getContentLength();
				// The data is read through a second openStream call on the same URL.
				input = new BufferedInputStream(url.openStream(),8192);
				output = new FileOutputStream(outFile,false);
				byte data[] = new byte[1024];
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				Log.e("Error: ", e.getMessage());
			} finally {
				FileUtils.closeQuietly(output);
				FileUtils.closeQuietly(input);
			}
			return null;
		}
		@Override
		protected void onPostExecute(String file_url) {
			synchronized (MyShelvesActivity.this) {
				if(downloadCount>0)
				downloadCount -- ;
				if(downloadCount == 0 ){
					downloadComplete = true;
					MyShelvesActivity.this.notifyAll();
				}
			}
		}

	}
	/**
	 * Binds the view fields and sets up the slide menu; mContext must already be set, because the
	 * menu is initialised with it.
	 */
	private void init()
	{
		lvMyShelfs = (ListView) findViewById(R.id.lvmyshelf);
		txtPublisherName = (PTextView) findViewById(R.id.txtPublisherName);
		mSlidingLayout = (CustomSlidingPanel) findViewById(R.id.sliding_pane_layout);
		mSlidingLayout.setSliderFadeColor(Color.TRANSPARENT);
		rlContainer = (RelativeLayout) findViewById(R.id.rlcontainerview);
		btnOpenSlideMenu = (SlideMenuButton) findViewById(R.id.btnOpenSlideMenu);
		slideMenu = (BookStoreSlideMenu) findViewById(R.id.slideMenu);
		fltopbar = (FrameLayout) findViewById(R.id.flTopBar);
		ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);
		pddialog = (ProgressBar)findViewById(R.id.pddialog);
		ivBackground = (ImageView)findViewById(R.id.ivBackground);
		tvRefreshMyShelf = (PTextView)findViewById(R.id.tvRefreshMyShelf);
		btnOpenSlideMenu.setImageDrawable(getResources().getDrawable(BookShelfTheme.NAV_MENU_BTN));
		slideMenu.initBookStoreSlideMenu(mContext, null,null);
		btnOpenSlideMenu.initMenu(mSlidingLayout, slideMenu, rlContainer,MBlurbUtils.mbIsUserLoggedIn(mContext),new BookStoreSlideMenu.SlideViewListener() {
			
			@Override
			public void onPanelOpened()
			{
			}
			
			@Override
			public String[] onPanelClosed() {
				// On close, and when asked for an image, the menu gets a random set of book
				// images.
				return CustomBookShelfUtils.getRandomBookImage();
				
			}

			@Override
			public String[] getImage() {
				return CustomBookShelfUtils.getRandomBookImage();
			}
		});
	}

	private void notifyDataSetChanged() {
		if(mListItemAdapter!=null){
			mListItemAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Adapter over the shelf maps. getItem reads the list reference it was built with, so the
	 * click handler sees the same maps that the rows show.
	 */
	class ListItemAdapter extends ArrayAdapter<HashMap<String,String>>{
		private LayoutInflater inflater;
		Context context;
		private int resourceid;
		private ArrayList<HashMap<String,String>> arrMyShelves;

		@Override
		public HashMap<String, String> getItem(int position) {
			return arrMyShelves.get(position);
		}
		
		public ListItemAdapter(Context context, int textViewResourceId,ArrayList<HashMap<String,String>> arrShelfItems) {
			super(context, textViewResourceId,arrShelfItems);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
			resourceid = textViewResourceId;
			arrMyShelves = arrShelfItems;
		}
		@SuppressLint({ "SimpleDateFormat", "NewApi" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			Viewholder viewholder;
			HashMap<String, String> arrMyShelvesData =null;
			arrMyShelvesData = arrMyShelves.get(position);
			
			if(convertView == null)
			{
				convertView = inflater.inflate(resourceid, null);
				viewholder = new Viewholder(	(ImageView)convertView.findViewById(R.id.shelfImage),
												(PTextView)convertView.findViewById(R.id.tvMyshelf),
												(PTextView)convertView.findViewById(R.id.tvAvailableTitles),
												(TriangleBackgroundView)convertView.findViewById(R.id.ibCheckMark));
				convertView.setTag(viewholder);
			}else{
				viewholder=(Viewholder)convertView.getTag();
			}
			viewholder.ibCheckMark.setColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
			viewholder.tvShelftitle.setText(arrMyShelvesData.get("ShelfName"));
			viewholder.tvShelftitle.setTypeFace(6);
			String imagepath = arrMyShelvesData.get("ShelfImage");
			// A shelf image that is not cached leaves whatever bitmap the reused row already had.
			if(ImageLoader.isImageCached(imagepath, ""))
			{
				imagepath= ImageLoader.getCachedUrlIfExists(imagepath, "");
				File imagePt = new File(imagepath);
				Bitmap bmp = BitmapFactory.decodeFile(imagePt.getAbsolutePath());
				try{
					viewholder.shelfImage.setImageBitmap(bmp);
				}catch (Exception e) {
				}
				
			}
			//if bookshelfid is default shelf show only shelfname
			if(arrMyShelvesData.get("ShelfId").equalsIgnoreCase(BookShelfTheme.DEFAULT_BOOKSHELF_ID)){
				viewholder.tvAvailabletitle.setText("");
			}else{
				//more than one purchased title shows the count, exactly one shows the singular text,
				//fewer than one shows nothing.
				if(tryParse(arrMyShelvesData.get("PurchasedTitles"))>1){
					viewholder.tvAvailabletitle.setText(tryParse(arrMyShelvesData.get("PurchasedTitles"))+"  titles bought");
				}else if(tryParse(arrMyShelvesData.get("PurchasedTitles"))<1){
					viewholder.tvAvailabletitle.setText("");
				}else{
					viewholder.tvAvailabletitle.setText(arrMyShelvesData.get("PurchasedTitles")+" title bought");
				}
			}
			
			// The check mark is set on every bind because recycled rows may carry the previous
			// row's state.
			viewholder.ibCheckMark.setVisibility(View.VISIBLE);
			if(arrMyShelvesData.get("ShelfId").equalsIgnoreCase(currBookshelfId))
			{
				viewholder.ibCheckMark.setVisibility(View.VISIBLE);
				// Records the active shelf's data so that TriggerItemClick can find its position.
				arrSelectedShelfData = arrMyShelvesData;
			}
			else
				viewholder.ibCheckMark.setVisibility(View.INVISIBLE);
			
			// Every time the last row is bound while from_login is set, a TriggerItemClick starts;
			// each one re-checks from_login before acting.
			if(arrMyShelves.size() == position+1 && from_login){
				if (Utils.doExecuteOnExecutor()) {
					new TriggerItemClick().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					new TriggerItemClick().execute();
				}
				
			}
			return convertView;
		}
		
		/**
		 * Holds the row's views so getView does not repeat the lookups; the constructor also
		 * styles both text views once.
		 */
		class Viewholder
		{
			ImageView shelfImage;
			PTextView tvShelftitle;
			PTextView tvAvailabletitle;
			TriangleBackgroundView ibCheckMark;
			
			public Viewholder(ImageView shelfImage,PTextView tvShelftitle,PTextView tvAvailabletitle,TriangleBackgroundView ibCheckMark){
				this.shelfImage = shelfImage;
				this.tvShelftitle = tvShelftitle;
				this.tvAvailabletitle = tvAvailabletitle;
				this.ibCheckMark = ibCheckMark;
				formattextview(tvShelftitle);
				formattextview(tvAvailabletitle);
			}

			private void formattextview(PTextView tvtextview) {
				tvtextview.setTypeFace(5);
				tvtextview.setTextColor(Color.BLACK);
			}
		}
	}
	
	/**
	 * Sizes the header to the top bar height minus 3 dp. Example: a 100 px bar at density 2 gives
	 * a 94 px header. A background beginning with "#" is parsed as a color, and an invalid color
	 * keeps white. Any other value loads an image from the bookshelf directory.
	 */
	private void configUI()
	{
		ImageView ivHeaderInnerView = (ImageView)findViewById(R.id.ivHeaderInnerView);
		FrameLayout.LayoutParams h1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,(int) (PapyrusConst.layoutHeights.getTopBarHeight()-3*PapyrusConst.DISPLAY_DENSITY));
		ivHeaderBG.setLayoutParams(h1);
		ivHeaderInnerView.setLayoutParams(h1);
		fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
		ivBackground.setBackgroundColor(Color.WHITE);
		if(BookShelfTheme.SHELF_BACKGROUND != null)
		{
			if(BookShelfTheme.SHELF_BACKGROUND.startsWith("#"))
				try {
					ivBackground.setBackgroundColor(Color.parseColor(BookShelfTheme.SHELF_BACKGROUND));
				} catch (IllegalArgumentException e) {
				}
			else
			{
				Bitmap img = BitmapUtils.getBitmap(mContext, PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + BookShelfTheme.SHELF_BACKGROUND, true,null);
				if(img != null && !img.isRecycled())
					ivBackground.setImageBitmap(img);
			}
		}
		BookShelfTheme.SetHeader(ivHeaderBG, null);
		txtPublisherName.setText(getResources().getString(R.string.bs_myshelves_my_shelves_text));
		txtPublisherName.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);
	}
	
	/**
	 * Back first closes an open slide pane; otherwise it finishes the screen with the reverse
	 * animation.
	 */
	@Override
	public void onBackPressed() {
		
		if(mSlidingLayout.isOpen())
		{
			if(mSlidingLayout.isOpen())
				mSlidingLayout.closePane();
			else if(mSlidingLayout.isOpen())
				mSlidingLayout.closePane();
		}
		else
		{	
			finish();
			overridePendingTransition(R.anim.next_activity_in_2, R.anim.current_activity_out_2);
		}
	}
	
	/**
	 * Returns the number, or 0 for text that does not parse, including null, which
	 * Integer.parseInt also rejects with NumberFormatException. Example: "12" gives 12 and "abc"
	 * gives 0.
	 */
	public static Integer tryParse(String text) {
		  Integer retVal;
		  try {
		    retVal = Integer.parseInt(text);
		  } catch (NumberFormatException nfe) {
		    retVal = 0;
		  }
		  return retVal;
		}
	
	/*
	 * Parse access token xml 
	 */
	private void parserAccessTokenXml(final InputStream in){
		
		XMLParser parser = new XMLParser(in);
		if(parser == null){
			Log.v("ABCD","parser is null ---> ");
		}else{
			Node node = (Node) parser.parse("./TokenResult/Token",XPathConstants.NODE);
			if(node != null)
				token = node.getText();
			Log.v("ABCD","status ---> token received");
			
			node = (Node) parser.parse("./TokenResult/Secret",XPathConstants.NODE);
			if(node != null)
				secret_token = node.getText();
			Log.v("ABCD","statusCode ---> secret received");
			
		}
	}
	
	/*
	 *Task to get access token for selected bookshelf 
	 */
	private class GetAcessToken extends AsyncTask<String, String, Integer> {

		String curSelectedShelfId = null;
		@Override
		protected Integer doInBackground(String... params) 
		{
			Log.v("ABCD", "inside async");
			curSelectedShelfId = params[0];
			InputStream in =SocialLayer.getNewAccessTokenForShelf(MBConst.ACCESS_TOKEN, curSelectedShelfId);
			if(in != null){										
				parserAccessTokenXml(in);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) 
		{
			super.onPostExecute(result);
			try{
				// Because token keeps earlier values, an empty response leaves the current access
				// token in use.
				if(token != null && !token.equals("")){
					MBlurbUtils.updateAccessTokenInPref(mContext, token, true);
					MBConst.ACCESS_TOKEN = token;
					Log.v("ABCD", "new accesstoken set");
					MBlurbUtils.updateAccessToken();
				}
				
			} catch (Exception e) {
				 
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Auto trigger shelf switching
	 * when exactly two shelves are available after login
	 * */
	class TriggerItemClick extends AsyncTask<Void, Void, Void>
	{
		public TriggerItemClick()
		{
		}

		@Override
		protected Void doInBackground(Void... params)
		{		
			try
			{
				Thread.sleep(1000);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result)
		{
			if(from_login && BookStoreActivity.arrMyShelves.size() == 2){
				getIntent().removeExtra("FROM_LOGIN");
				from_login = false;
				if(BookShelfTheme.DEFAULT_BOOKSHELF_ID.equals(PapyrusConst.BOOK_SHELF_ID)){
					// Picks the other of the two rows: an active row at 0 selects 1, and any other
					// result, including -1 when not found, selects 0.
					int mActivePosition = mListItemAdapter.getPosition(arrSelectedShelfData);
					int position = 0;
					if(mActivePosition == 0){
						position = 1;
					}
					
					try {
						// Set before the click so the click handler switches without the
						// confirmation dialog.
						BookShelfTheme.SHELF_AUTO_SWITCH = true;
						lvMyShelfs.performItemClick(lvMyShelfs.getAdapter().getView(position, null, null), position, lvMyShelfs.getAdapter().getItemId(position));
					} catch (Exception e) {
						Log.e("ORVEL", e.getMessage());
					}
				}				
			}
		}		
	}
	
	/**
	 * Reloads the shelf list in the background and binds it. After login it binds the given list
	 * at once and skips the network parse. Otherwise it shows the spinner while
	 * parseShelfAccountDetails runs.
	 */
	class RefreshMyShelfves extends AsyncTask<Void, Void, Void>{

		ArrayList<HashMap<String, String>> arrMyShelves = new ArrayList<HashMap<String,String>>();
		ArrayList<HashMap<String, String>> myShelfList = new ArrayList<HashMap<String,String>>();
		
		public RefreshMyShelfves(ArrayList<HashMap<String, String>> arrMyShelves) {
			
			this.arrMyShelves = arrMyShelves;
		}
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			if(from_login){
				// The given list is shown right away; the adapter is built before the list is
				// drawn, so getView can start TriggerItemClick.
				mListItemAdapter = new ListItemAdapter(mContext, R.layout.my_shelves_item_view, arrMyShelves);
				lvMyShelfs.setAdapter(mListItemAdapter);
			}else{
				pddialog.setVisibility(View.VISIBLE);
			}
			tvRefreshMyShelf.setVisibility(View.GONE);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			if(!from_login){
				myShelfList = parseShelfAccountDetails();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(!from_login){
				// The parsed list replaces the adapter, so click positions map to the freshly
				// parsed shelves.
				mListItemAdapter = new ListItemAdapter(mContext, R.layout.my_shelves_item_view, myShelfList);
				lvMyShelfs.setAdapter(mListItemAdapter);
				mListItemAdapter.notifyDataSetChanged();
				tvRefreshMyShelf.setVisibility(View.INVISIBLE);
			}
			// The spinner is hidden in both modes.
			pddialog.setVisibility(View.GONE);
		}
	}

}
