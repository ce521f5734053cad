/*
 * Plain parsing and scrolling rules, with no stub server. StoreXMLParser reads an XML string built
 * in the test, and a HashMap stands in for the download records it compares titles against.
 * InfiniteScrollListener is driven with hand-made scroll events, and the test records which pages
 * it asks for.
 */
package net.dravafen.papertrell.bookshelf;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.dravafen.papertrell.bookshelfparser.StoreXMLParser;
import net.dravafen.papertrell.bookshelfparser.TitleObject;

@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
	/**
	 * Builds one Title element: name "T" plus the id, the given checksum, a price of 0.00, not
	 * purchased, and tagged New.
	 */
	static String title(String id, String checksum) {
		return "<Title><TitleId>" + id + "</TitleId><TitleName>T" + id + "</TitleName><Checksum>" + checksum
				+ "</Checksum><TitlePrice>0.00</TitlePrice><TitlePurchaseStatus>0</TitlePurchaseStatus>"
				+ "<PurchasedUnderSubscription>0</PurchasedUnderSubscription><Tags><name>New</name></Tags></Title>";
	}

	@Test
	public void aDownloadedTitleWhoseChecksumChangedOffersTheUpdateButASampleDoesNot() {
		String xml = "<Store><Titles>" + title("81101", "new") + title("81102", "new") + title("81103", "same")
				+ title("81104", "new") + "</Titles><Groups><Group><GroupName>G</GroupName><GroupType>list</GroupType>"
				+ "<GroupItems><GroupItem><TitleId>81103</TitleId></GroupItem></GroupItems></Group></Groups>"
				+ "<FilterTags><FilterTag>New</FilterTag></FilterTags></Store>";
		// Key layout the parser reads: id maps to the download status, id_checksum to the stored
		// checksum, and id_zipstatus to a flag.
		HashMap<String, String> db = new HashMap<String, String>();
		// 81101 and 81102 are stored with the checksum "old" but differ in zipstatus, 81103 has an
		// unchanged checksum, and 81104 has no record at all.
		String[][] rows = { { "81101", "2", "old", "0" }, { "81102", "2", "old", "1" }, { "81103", "2", "same", "0" } };
		for (String[] r : rows) {
			db.put(r[0], r[1]);
			db.put(r[0] + "_checksum", r[2]);
			db.put(r[0] + "_zipstatus", r[3]);
		}
		StoreXMLParser parser = new StoreXMLParser(new ByteArrayInputStream(xml.getBytes()));
		LinkedHashMap<String, TitleObject> titles = parser.getTitles(db);
		ArrayList<Integer> states = new ArrayList<Integer>();
		for (TitleObject t : titles.values())
			states.add(t.getDownloadStatus());
		// Trace: 81101's checksum changed and its zipstatus is 0, giving 4; 81102 changed but has
		// zipstatus 1, so it stays 2; 81103 is unchanged at 2; 81104 has no record, giving 0.
		assertEquals(Arrays.asList(4, 2, 2, 0), states);
		// The first group's first item carries the TitleId listed under GroupItems.
		assertEquals("81103", parser.getGroups().get(0).getArrGroupItems().get(0).get("TitleId"));
		assertEquals(Arrays.asList("New"), parser.getFilterTags());
	}

	@Test
	public void infiniteScrollAsksForEachNextPageOnceAndStartsAgainOnANewList() {
		final ArrayList<Integer> pages = new ArrayList<Integer>();
		InfiniteScrollListener listener = new InfiniteScrollListener() {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				pages.add(page);
			}
		};
		// Arguments follow AbsListView's onScroll: first visible index, visible count, total
		// count. Here 0 + 10 does not reach the end of 20.
		listener.onScroll(null, 0, 10, 20);
		// 10 + 10 reaches the total of 20, so page 2 is asked for.
		listener.onScroll(null, 10, 10, 20);
		// The same position and total again asks for nothing more.
		listener.onScroll(null, 10, 10, 20);
		listener.onScroll(null, 10, 10, 40);
		// The total grew to 40, and 30 + 10 reaches the end, so page 3 is asked for.
		listener.onScroll(null, 30, 10, 40);
		// A total smaller than before counts as a new list; the count starts over, and one more
		// request for page 2 follows.
		listener.onScroll(null, 0, 10, 10);
		listener.onScroll(null, 0, 10, 20);
		assertEquals(Arrays.asList(2, 3, 2), pages);
	}
}
