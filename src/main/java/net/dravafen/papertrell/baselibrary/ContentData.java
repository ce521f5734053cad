package net.dravafen.papertrell.baselibrary;

/**
 * One media or page entry of a component's content (ContentHandler), with the download state the
 * media gallery keeps for it. Entries sort by their Order attribute, else in file order.
 */
public class ContentData implements Comparable<ContentData> {

	public static final int DOWNLOAD_NOT_STARTED = 0;
	public static final int DOWNLOAD_STARTED = 1;
	public static final int DOWNLOAD_INPROGRESS = 2;
	public static final int DOWNLOAD_COMPLETED = 3;

	public String caption;
	public String url;
	public String downloadUrl;
	public String thumbnail;
	public String blurred_thumbnail;
	public String UID;
	public String duration;
	public String dbDuration;
	public String artistname;
	public String instanceId;
	public String bookPath;
	public String bookId;
	public String checksum;
	public String tableName;
	public String groupName;
	public int downloaded;
	public int downloadingStatus = DOWNLOAD_NOT_STARTED;
	public int progress;
	public Boolean isGroup = false;
	public boolean updateExists;
	public DBProcessor dbProcessor;
	int order;

	@Override
	public int compareTo(ContentData other) {
		return order < other.order ? -1 : (order == other.order ? 0 : 1);
	}
}
