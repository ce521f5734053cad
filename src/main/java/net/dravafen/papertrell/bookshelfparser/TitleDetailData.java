package net.dravafen.papertrell.bookshelfparser;

import java.util.HashMap;

/**
 * The title details reply: its detail elements by name, and its activities (Like, Comment,
 * Rating) by name with their values in order.
 */
public class TitleDetailData
{
	private HashMap<String, String> mapDetailsProperties;
	private HashMap<String, String[]> mapTitleActivityProperties;

	public TitleDetailData(HashMap<String, String> mapDetailsProperties, HashMap<String, String[]> mapTitleActivityProperties)
	{
		this.mapDetailsProperties = mapDetailsProperties;
		this.mapTitleActivityProperties = mapTitleActivityProperties;
	}

	public HashMap<String, String> getMapDetailsProperties() { return mapDetailsProperties; }
	public HashMap<String, String[]> getMapTitleActivityProperties() { return mapTitleActivityProperties; }
}
