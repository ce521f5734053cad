package net.dravafen.papertrell.baselibrary;

import java.util.ArrayList;

/**
 * A group or folder of a media gallery, with its entries.
 */
public class MenuItem {

	public String caption;
	public String folderName;
	public String groupName;
	public boolean isGroup;
	public ArrayList<ContentData> contentlist = new ArrayList<ContentData>();
}
