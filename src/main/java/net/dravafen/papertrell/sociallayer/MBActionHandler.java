/*
 * SAX handler that turns each EntityInstanceDTO element of a response into a UserActionData,
 * collects these in arrUserACtionList, and keeps the server's CurrentGMT value. startElement
 * raises a flag for the element just opened, characters stores text in the field whose flag is up,
 * and endElement lowers the flags. At the end of each DTO, endElement builds the record and clears
 * the per-record strings. The display name and profile URL come from Entityname/Value pairs: the
 * name text just read decides which field the following Value fills. The list and the GMT are read
 * once parsing ends.
 */
package net.dravafen.papertrell.sociallayer;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class MBActionHandler extends DefaultHandler {
	
	/**
	 * Filled in document order, one entry per closed EntityInstanceDTO; this class never clears
	 * it, so a reused handler keeps the earlier entries.
	 */
	public ArrayList<UserActionData> arrUserACtionList = new ArrayList<UserActionData>();
	
	private String serverGMT = ""; 
	private String instanceID = "";
	private boolean isInstanceID = false;
	
	private String contextKey = "";
	private boolean isContextKey = false;
	
	private String DateModified;
	private boolean isDateModified = false;
	
	private String UserID;
	private boolean isUserID = false;
	
	private boolean isContextName = false;
	private String contextName = "";
	
	private boolean isEntityName = false;
	private boolean isDisplayName = false;
	private String displayName = "";
	
	private boolean isProfileUrl = false;
	private String profileUrl = "";
	
	private boolean insideUserValues = false;
	private boolean isGMT;
	
	/**
	 * Trimmed text of the most recent characters call, whichever element it came from;
	 * startElement reads it to classify a Value.
	 */
	private String _tmpValue = "";
	
	public String getServerGMT() {
		return serverGMT;
	}
	
	@Override
	public void startDocument() throws SAXException {
	}
	
	@Override
	public void endDocument() throws SAXException {
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		if (localName.equalsIgnoreCase("InstanceID")) {
			
			isInstanceID = true;
		} else if (localName.equalsIgnoreCase("ContextKey")) {
			
			isContextKey = true;
		} else if (localName.equalsIgnoreCase("DateModified")) {
			
			isDateModified = true;
		} else if (localName.equalsIgnoreCase("UserValues")) {
			
			insideUserValues = true;
		} else if(localName.equalsIgnoreCase("UserID")) {
			
			isUserID = true;
		} else if(localName.equalsIgnoreCase("Entityname")) {
			// Marks the next Value as an entity's value; the flag is cleared again when that Value
			// closes.
			isEntityName = true;
			
		} else if(localName.equalsIgnoreCase("Value") && isEntityName) {
			
			// the entity name text read just before tells which value follows
			if (_tmpValue.equalsIgnoreCase("DisplayName")) {
				isDisplayName = true;
			} else if (_tmpValue.equalsIgnoreCase("ProfileImageUrl")) {
				isProfileUrl = true;
				// Emptied when the Value opens so that the chunks appended for it start from
				// nothing.
				profileUrl = "";
			}
		} else if (localName.equalsIgnoreCase("ContextName")) {
			isContextName = true;
		} else if (localName.equalsIgnoreCase("CurrentGMT")) {
			isGMT = true;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		
		// SAX may deliver one element's text in several chunks (an entity such as &amp; or &lt; splits
		// it). InstanceID, ContextKey, DisplayName, ProfileImageUrl and ContextName append every chunk;
		// the other fields keep only the last one. DisplayName and ContextName keep their chunks untrimmed.
		_tmpValue = new String(ch, start, length).trim();
		// Only the first raised flag, in this order, receives the text.
		if (isInstanceID) {
			
			instanceID += _tmpValue;
		} else if (isContextKey) {
			
			contextKey += _tmpValue;
		} else if (isDateModified) {
			
			DateModified = _tmpValue;
		} else if(isUserID) {
			
			UserID = _tmpValue;	
		} else if(isDisplayName) {
			
			displayName += new String(ch, start, length);
		} else if(isProfileUrl) {
			
			profileUrl += _tmpValue;
		} else if(isUserID) {
			
			UserID = _tmpValue;
		} else if(isContextName) {
			
			contextName += new String(ch, start, length);
		} else if (isGMT) {
			
			// The flag drops after the first chunk, so if CurrentGMT's text arrives in two chunks,
			// only the first is kept as the GMT.
			serverGMT = _tmpValue;
			isGMT = false;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// Only the appended strings, displayName among them, are reset after each DTO. DateModified
		// and UserID carry over, so a DTO that lacks those elements gets the previous DTO's values.
		if (localName.equalsIgnoreCase("EntityInstanceDTO")) {
			
			UserActionData usrAction = new UserActionData(instanceID,
					contextKey, DateModified, UserID, displayName, profileUrl,
					contextName);
			
			contextKey = "";
			contextName = "";
			profileUrl = "";
			displayName = "";
			
			instanceID = "";
			
			arrUserACtionList.add(usrAction);
		} else if (localName.equalsIgnoreCase("InstanceID")) {
			
			isInstanceID = false;
		} else if (localName.equalsIgnoreCase("ContextKey")) {
			
			isContextKey = false;
		} else if (localName.equalsIgnoreCase("UserValues")) {
			
			insideUserValues = false;
		} else if (localName.equalsIgnoreCase("UserID")) {
			
			isUserID = false;
		} else if (localName.equalsIgnoreCase("Value")) {
			
			// Closing any Value clears isEntityName, so a later Value that is not preceded by an
			// Entityname is not classified.
			isEntityName = false;
			
			if (isDisplayName) {
				isDisplayName = false;
			} else if (isProfileUrl) {
				isProfileUrl = false;
			}
		}  else if (localName.equalsIgnoreCase("DateModified")) {
			
			isDateModified = false;
		} else if (localName.equalsIgnoreCase("ContextName")) {
			isContextName = false;
		}
	}
}
