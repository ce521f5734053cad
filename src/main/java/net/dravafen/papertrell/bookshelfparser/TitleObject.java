/*
 * Carries one title's store data, download state and zip paths between the database, the server
 * parsers and the screens. Database titles use the first constructor, which keeps the row's key
 * and the zip URL. Server titles use the second, which takes the id from the titleID's hash and
 * leaves the download fields unset. The download state, progress and paths are then changed
 * through setters as a download goes on.
 */
package net.dravafen.papertrell.bookshelfparser;

import java.io.Serializable;
import java.util.HashMap;

import net.dravafen.papertrell.purchase.PurchaseStates;

/**
 * One title of the shelf: its store data, its download state and the paths of its zip.
 * Serializable, as it travels in Intents to the detail screen and DownloadService.
 */
public class TitleObject implements Serializable
{
	/**
	 * A fixed value keeps serialized objects readable after class changes that would otherwise
	 * change the computed one.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String titleID, titleName, titleImage, titleAuthorName, productIdentifier, bookChecksum, imageChecksum;
	/**
	 * Stored by reference, so changes made by the caller or through getMapTags are shared.
	 */
	private HashMap<String, Boolean> mapTags;
	private String price, bookVersion, bookDownloadedDate, bookSize, isSampleTitleExist, sampleTitleChecksum, titleSubscribedPrice, cdnTitleImage;
	private PurchaseStates titlePurchaseState;
	private int purchasedUnderSubscription;
	/**
	 * zipStatus starts at -1 while downloadStatus and progress start at 0; neither constructor
	 * sets zipStatus.
	 */
	private int downloadStatus, progress, zipStatus = -1;
	private String bookDownloadUrl, zipFilePath, unzipLocation;

	/**
	 * A title read from the Books table or a bundled Book.xml; zipUrl is where the zip is downloaded from.
	 */
	public TitleObject(int pk, String titleID, String titleName, String titleImage, String titleAuthorName, String bookChecksum, String imageChecksum,
			HashMap<String, Boolean> mapTags, String zipUrl, int downloadStatus, String price, int titlePurchaseState, String isSampleTitleExist, String cdnTitleImage)
	{
		this.id = pk;
		this.titleID = titleID;
		this.titleName = titleName;
		this.titleImage = titleImage;
		this.titleAuthorName = titleAuthorName;
		this.bookChecksum = bookChecksum;
		this.imageChecksum = imageChecksum;
		this.mapTags = mapTags;
		this.bookDownloadUrl = zipUrl;
		// Both the download URL and the zip path start as zipUrl until setZipFilePath or
		// setBookDownloadUrl changes one of them.
		this.zipFilePath = zipUrl;
		this.downloadStatus = downloadStatus;
		this.price = price;
		// Converts the stored int back to a PurchaseStates through PurchaseStates.getValue.
		this.titlePurchaseState = PurchaseStates.getValue(titlePurchaseState);
		this.isSampleTitleExist = isSampleTitleExist;
		this.cdnTitleImage = cdnTitleImage;
	}

	/**
	 * A title read from the server (store lists, title details).
	 */
	public TitleObject(String titleID, String titleName, String titleImage, String titleAuthorName, String productIdentifier, String bookChecksum,
			String imageChecksum, HashMap<String, Boolean> mapTags, String price, int titlePurchaseState, String bookVersion, String bookDownloadedDate,
			String bookSize, String isSampleTitleExist, String sampleTitleChecksum, String titleSubscribedPrice, int purchasedUnderSubscription, String cdnTitleImage)
	{
		// The same titleID always gives the same id, and a null titleID gives 0. This constructor
		// leaves downloadStatus at 0 and bookDownloadUrl, zipFilePath and unzipLocation null.
		this.id = (titleID == null) ? 0 : titleID.hashCode();
		this.titleID = titleID;
		this.titleName = titleName;
		this.titleImage = titleImage;
		this.titleAuthorName = titleAuthorName;
		this.productIdentifier = productIdentifier;
		this.bookChecksum = bookChecksum;
		this.imageChecksum = imageChecksum;
		this.mapTags = mapTags;
		this.price = price;
		this.titlePurchaseState = PurchaseStates.getValue(titlePurchaseState);
		this.bookVersion = bookVersion;
		this.bookDownloadedDate = bookDownloadedDate;
		this.bookSize = bookSize;
		this.isSampleTitleExist = isSampleTitleExist;
		this.sampleTitleChecksum = sampleTitleChecksum;
		this.titleSubscribedPrice = titleSubscribedPrice;
		this.purchasedUnderSubscription = purchasedUnderSubscription;
		this.cdnTitleImage = cdnTitleImage;
	}

	public int getId() { return id; }
	public String getTitleID() { return titleID; }
	public String getTitleName() { return titleName; }
	public void setTitleName(String titleName) { this.titleName = titleName; }
	public String getTitleImage() { return titleImage; }
	public void setTitleImage(String titleImage) { this.titleImage = titleImage; }
	public String getTitleAuthorName() { return titleAuthorName; }
	public String getCdnTitleImage() { return cdnTitleImage; }
	public String getBookChecksum() { return bookChecksum; }
	public void setBookChecksum(String bookChecksum) { this.bookChecksum = bookChecksum; }
	public String getSampleTitleChecksum() { return sampleTitleChecksum; }
	public void setSampleTitleChecksum(String sampleTitleChecksum) { this.sampleTitleChecksum = sampleTitleChecksum; }
	public String getImageChecksum() { return imageChecksum; }
	public void setImageChecksum(String imageChecksum) { this.imageChecksum = imageChecksum; }
	public HashMap<String, Boolean> getMapTags() { return mapTags; }
	public String getPrice() { return price; }
	public void setPrice(String price) { this.price = price; }
	public PurchaseStates getTitlePurchaseState() { return titlePurchaseState; }
	public void setTitlePurchaseState(PurchaseStates titlePurchaseState) { this.titlePurchaseState = titlePurchaseState; }
	public String getBookVersion() { return bookVersion; }
	public String getBookDownloadedDate() { return bookDownloadedDate; }
	public String getBookSize() { return bookSize; }
	public String getIsSampleTitleExist() { return isSampleTitleExist; }
	public void SetIsSampleTitleExist(String isSampleTitleExist) { this.isSampleTitleExist = isSampleTitleExist; }
	public String gettitleSubscribedPrice() { return titleSubscribedPrice; }
	public int getpurchasedUnderSubscription() { return purchasedUnderSubscription; }
	public int getDownloadStatus() { return downloadStatus; }
	public void setDownloadStatus(int downloadStatus) { this.downloadStatus = downloadStatus; }
	public int getProgress() { return progress; }
	public void setProgress(int progress) { this.progress = progress; }
	public int getZipStatus() { return zipStatus; }
	public void setZipStatus(int zipStatus) { this.zipStatus = zipStatus; }
	public String getBookDownloadUrl() { return bookDownloadUrl; }
	public void setBookDownloadUrl(String bookDownloadUrl) { this.bookDownloadUrl = bookDownloadUrl; }
	public String getZipFilePath() { return zipFilePath; }
	public void setZipFilePath(String zipFilePath) { this.zipFilePath = zipFilePath; }
	public String getUnzipLocation() { return unzipLocation; }
	public void setUnzipLocation(String unzipLocation) { this.unzipLocation = unzipLocation; }

	/**
	 * The price as a number; an empty or unreadable price counts as 0 (free).
	 */
	public float getPriceFloat()
	{
		try {
			// Trims first, so " 4.99 " parses to 4.99. A null price gives a NullPointerException,
			// and "" or any other unreadable text gives a NumberFormatException; both are caught
			// and give 0.
			return Float.parseFloat(price.trim());
		} catch (Exception e) {
			return 0f;
		}
	}

	public boolean isFreeTitle()
	{
		// Exact comparison with 0: "0.00" parses to 0.0 and counts as free, while "0.01" does not.
		// An empty or unreadable price also counts as free through getPriceFloat.
		return getPriceFloat() == 0f;
	}
}
