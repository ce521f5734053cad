package net.dravafen.papertrell.baselibrary;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a component's content list (ContentParser). A group or folder element (attribute caption,
 * else name) opens a MenuItem; each item or page element is a ContentData read from its
 * attributes (caption, url, downloadUrl, thumbnail, duration, artist or artistname, checksum,
 * UID or instanceId, Order). With includeFolder each group also gives a header row (isGroup) in the
 * content list. ContentParser's factory is namespace-aware, so the local name is matched (qName when empty).
 */
public class ContentHandler extends DefaultHandler {

	private boolean includeFolder = true;
	private final ArrayList<ContentData> contentData = new ArrayList<ContentData>();
	private final ArrayList<MenuItem> parsedData = new ArrayList<MenuItem>();
	private MenuItem currentFolder;
	private int entries = 0;

	public void setIncludeFolder(boolean includeFolder) {
		this.includeFolder = includeFolder;
	}

	public ArrayList<ContentData> getContentData() {
		return contentData;
	}

	public ArrayList<MenuItem> getParsedData() {
		return parsedData;
	}

	private static String attr(Attributes atts, String... names) {
		for (String name : names) {
			for (int i = 0; i < atts.getLength(); i++) {
				if (name.equalsIgnoreCase(atts.getLocalName(i).length() > 0 ? atts.getLocalName(i) : atts.getQName(i))) {
					return atts.getValue(i);
				}
			}
		}
		return null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		qName = localName.length() > 0 ? localName : qName;
		if (qName.equalsIgnoreCase("group") || qName.equalsIgnoreCase("folder")) {
			currentFolder = new MenuItem();
			currentFolder.isGroup = qName.equalsIgnoreCase("group");
			currentFolder.caption = attr(atts, "caption", "name");
			if (currentFolder.isGroup) {
				currentFolder.groupName = currentFolder.caption;
			} else {
				currentFolder.folderName = currentFolder.caption;
			}
			parsedData.add(currentFolder);
			if (includeFolder) {
				ContentData header = new ContentData();
				header.order = entries++;
				header.isGroup = true;
				header.caption = currentFolder.caption;
				header.groupName = currentFolder.caption;
				contentData.add(header);
			}
		} else if (qName.equalsIgnoreCase("item") || qName.equalsIgnoreCase("page")) {
			ContentData data = new ContentData();
			data.caption = attr(atts, "caption", "name");
			data.url = attr(atts, "url", "src");
			data.downloadUrl = attr(atts, "downloadUrl");
			data.thumbnail = attr(atts, "thumbnail");
			data.duration = attr(atts, "duration");
			data.artistname = attr(atts, "artistname", "artist");
			data.checksum = attr(atts, "checksum");
			data.UID = attr(atts, "UID", "instanceId", "ObjInstanceId");
			String order = attr(atts, "Order");
			data.order = order != null && order.trim().matches("-?\\d{1,9}") ? Integer.parseInt(order.trim()) : entries;
			entries++;
			if (currentFolder != null) {
				data.groupName = currentFolder.caption;
				currentFolder.contentlist.add(data);
			}
			contentData.add(data);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		qName = localName.length() > 0 ? localName : qName;
		if (qName.equalsIgnoreCase("group") || qName.equalsIgnoreCase("folder")) {
			currentFolder = null;
		}
	}
}
