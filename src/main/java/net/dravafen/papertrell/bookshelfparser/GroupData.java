package net.dravafen.papertrell.bookshelfparser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row of the store home (Group element): a banner or a list of titles. Each item maps the
 * item's child element names (TitleId, BackgroundImage, ForegroundImage, PromotionUrl) to their text.
 */
public class GroupData
{
	private String groupName, groupType, displayText;
	private ArrayList<HashMap<String, String>> arrGroupItems;

	public GroupData(String groupName, String groupType, String displayText, ArrayList<HashMap<String, String>> arrGroupItems)
	{
		this.groupName = groupName;
		this.groupType = groupType;
		this.displayText = displayText;
		this.arrGroupItems = arrGroupItems;
	}

	public String getGroupName() { return groupName; }
	public String getGroupType() { return groupType; }
	public String getDisplayText() { return displayText; }
	public ArrayList<HashMap<String, String>> getArrGroupItems() { return arrGroupItems; }
}
