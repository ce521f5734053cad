/*
 * Parses a title catalog XML through SAX into an insertion-ordered map from title ID to
 * TitleObject, which getTitles returns after parsing. Text from characters builds up in one
 * buffer. endElement trims it into a per-title field and then resets the buffer, so each field
 * holds the latest value seen. Closing a Title element builds the TitleObject from those fields,
 * merges in a download status from the map passed to the constructor, stores the object and clears
 * the fields for the next title. startDocument must run before any element, since it creates the
 * result and tag maps.
 */
package net.dravafen.papertrell.bookshelfparser;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;

import net.dravafen.papertrell.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TitleXmlHandler extends DefaultHandler
{
  /**
   * Keyed by the converted title ID; a repeated ID replaces the earlier object but keeps its first
   * position, as LinkedHashMap does on re-insertion.
   */
  private LinkedHashMap<String,TitleObject> mapTitles=null;
  private StringBuffer curCharValue = new StringBuffer();

  private String titleID="",titleName=null,titleImage=null,cdnTitleImage=null,titleAuthorName=null,productIdentifier=null,bookChecksum=null,imageChecksum=null,isSampleTitleExist=null;
  private String price = null;
  private String titleSubscribedPrice = null;
  private int titlePurchaseStatus;
  private int purchasedUnderSubscription;

  /**
   * Holds a stored status under each title ID, plus entries under the ID followed by "_checksum"
   * and by "_zipstatus".
   */
  private HashMap<String,String> mapBooksFromDB;
  private HashMap<String,Boolean> mapTags = null;
  private boolean isTagNode = false;

  public LinkedHashMap<String,TitleObject> getTitles()
  {
    return this.mapTitles;
  }

  public TitleXmlHandler(HashMap<String,String> booksFromDB)
  {
    // A null map becomes an empty one, so the containsKey lookups in endElement need no null
    // check.
    mapBooksFromDB = (booksFromDB==null)?new HashMap<String, String>():booksFromDB;
  }

  @Override
  public void startDocument() throws SAXException
  {
    this.mapTitles=new LinkedHashMap<String,TitleObject>();
    this.mapTags = new HashMap<String, Boolean>();
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
  {
    if (localName.equalsIgnoreCase("Tags"))
    {
      // A fresh LinkedHashMap for each Tags element keeps tag names in document order, and
      // isTagNode limits which name elements count as tags.
      mapTags = new LinkedHashMap<String, Boolean>();
      isTagNode = true;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    this.curCharValue.append(new String(ch,start,length).toString());  
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException
  {
    if(localName.equalsIgnoreCase("Title"))
    {
      TitleObject tObj = new TitleObject(titleID,titleName,titleImage,titleAuthorName, productIdentifier,bookChecksum,imageChecksum, mapTags, price, titlePurchaseStatus, null, null, null, isSampleTitleExist, null, titleSubscribedPrice, purchasedUnderSubscription, cdnTitleImage);
      tObj.setPrice(this.price);
      isSampleTitleExist = null;
      if(mapBooksFromDB.containsKey(titleID))
      {
        // When the ID is present, its value and its "_zipstatus" entry must be numeric strings,
        // because Integer.parseInt throws NumberFormatException on null or non-numeric text.
        int curDownloadStatus = Integer.parseInt(mapBooksFromDB.get(titleID));

        String bookCheckSumKey = titleID.concat("_checksum");
        String bookzipStatusKey = titleID.concat("_zipstatus");
        int zipstatus = Integer.parseInt(mapBooksFromDB.get(bookzipStatusKey));
        // Checksum on the server differs from the stored one
        if(mapBooksFromDB.containsKey(bookCheckSumKey) && !mapBooksFromDB.get(bookCheckSumKey).equalsIgnoreCase(bookChecksum) && (curDownloadStatus == 2) && (zipstatus != 1))
      	    { 
        	  Log.v("dev_sample", "dev_sample_bookCheckSumKey"+bookCheckSumKey);
        	 
        	  // Worked example: stored status "2", stored checksum "A1" against server "b2" and
        	  // zipstatus "0" give status 4. With zipstatus "1", a matching checksum (case
        	  // ignored) or no checksum entry, the stored status is kept.
        	  curDownloadStatus = 4;}
        tObj.setDownloadStatus(curDownloadStatus);
      }
      this.mapTitles.put(titleID, tObj);
      clearValues();
    }
    else if(localName.equalsIgnoreCase("TitleId"))
    {
      // The converted ID is the key both for mapTitles and for the mapBooksFromDB lookups.
      titleID = Utils.getBookIDWithISBN(curCharValue.toString().trim());
    }
    else if(localName.equalsIgnoreCase("TitleName"))
    {
      titleName = curCharValue.toString().trim();
    }
    else if(localName.equalsIgnoreCase("TitleImage"))
    {
      titleImage = curCharValue.toString().trim();
    }
    else if(localName.equalsIgnoreCase("TitleImageCDN"))
    {
      cdnTitleImage = curCharValue.toString().trim();
    }
    else if(localName.equalsIgnoreCase("TitleSubHeading"))
    {
      titleAuthorName = curCharValue.toString().trim();
    }
    else if(localName.equalsIgnoreCase("ProductIdentifier"))
    {
      productIdentifier = curCharValue.toString().trim();
    }
    else if(localName.equalsIgnoreCase("Checksum"))
    {
      bookChecksum = curCharValue.toString().trim();
    }
    else if(localName.equalsIgnoreCase("TitleImageChecksum"))
    {
      imageChecksum = curCharValue.toString().trim();
    }
    else if(isTagNode && localName.equalsIgnoreCase("name"))
    {
      // Only name elements inside Tags become keys; a repeated tag name just overwrites true with
      // true.
      mapTags.put(curCharValue.toString().trim(), true);
    }
    else if(localName.equalsIgnoreCase("Tags"))
    {
      isTagNode = false;
    }
    else if(localName.equalsIgnoreCase("TitlePrice"))
    {
      price = curCharValue.toString().trim();
    }
    else if(localName.equalsIgnoreCase("TitlePurchaseStatus"))
    {
      // Non-numeric text here throws NumberFormatException out of the parse.
      titlePurchaseStatus = Integer.parseInt(curCharValue.toString().trim());
    }
    else if(localName.equalsIgnoreCase("SampleTitleExists"))
    {
      isSampleTitleExist = curCharValue.toString().trim();
    }
    else if(localName.equalsIgnoreCase("TitleSubscribedPrice"))
    {
      titleSubscribedPrice = curCharValue.toString().trim();
    }
    else if(localName.equalsIgnoreCase("PurchasedUnderSubscription"))
    {
      purchasedUnderSubscription = Integer.parseInt(curCharValue.toString().trim());
    }
    // The buffer is reset after every end tag, including tags not matched above, so text and
    // whitespace between elements don't leak into the next field; the trims above drop what
    // remains around values.
    this.curCharValue=new StringBuffer();
  }
  
  @Override
  public void endDocument() throws SAXException
  {
    Utils.Logd("xml parse end doc custombook xml", "xml parse end doc custombook xml");
  }
  
  private void clearValues() 
  {
    // Resets every per-title field, so a Title lacking an element gets null or 0 instead of the
    // previous title's value.
    titleAuthorName="";titleID="";titleName=null;titleImage=null;cdnTitleImage=null;titleAuthorName=null; productIdentifier=null;bookChecksum=null;imageChecksum=null;isSampleTitleExist=null;price=null; titleSubscribedPrice=null; titlePurchaseStatus=0; purchasedUnderSubscription=0;
   }
}
