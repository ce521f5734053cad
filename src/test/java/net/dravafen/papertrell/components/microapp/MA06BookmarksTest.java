package net.dravafen.papertrell.components.microapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.components.freeflowcontent.FF01;

/** A chapter page adds a bookmark through papertrell://executeInComponent/ma06; MA06 lists it, opens its page and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class MA06BookmarksTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void bookmarkAddedFromAPageIsListedOpenedAndDeleted() throws Exception {
		MicroAppBook.open(stub);
		Bundle chapterOne = new Bundle(); // the page comes from the caller's ActionParameters, as the home grid gives them
		chapterOne.putString("ActionParameters", "ContentFile=/app/components/component[@instanceId='2']/contents/chapter[@instanceId='c1']");
		FF01 chapter = Robolectric.buildActivity(FF01.class, PapyrusBaseLibraryActivity.initIntent(MicroAppBook.app,
				"/app/components/component[@instanceId='2']", chapterOne)).setup().get();
		WebView page = SampleBook.page(chapter);
		String parameters = "{\"BookmarkTitle\":\"First page\",\"BookmarkSubTitle\":\"Chapter 1\",\"CanDelete\":\"true\",\"CanEdit\":\"true\"}";
		// The parameters are a JSON object passed URL-encoded in the query, as a page's link would
		// carry them.
		Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "papertrell://executeInComponent/ma06?method=addBookmark&parameters="
				+ URLEncoder.encode(parameters, "utf-8"));
		MicroAppBook.idle(10);
		Wait.started(MA04Alert.class); // "bookmark added"

		Bundle query = new Bundle();
		// isBookmarked looks the bookmark up by the page's internal link, the key that addBookmark
		// stored it under.
		query.putString("contextKey", chapter.getInternalLink(chapter));
		assertEquals(Boolean.TRUE, PapyrusBaseLibraryActivity.isBookmarked(chapter, "ma06", query, null));

		MA06 ma06 = Robolectric.buildActivity(MA06.class, MicroAppBook.component("ma06")).setup().get();
		MicroAppBook.idle(10);
		ListView list = (ListView) ma06.findViewById(R.id.lvContent);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("First page", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvCaption)).getText().toString());

		list.performItemClick(null, 0, 0);
		MicroAppBook.idle(10);
		// The item opens its page through the application, so the start is read from the
		// application's shadow.
		Intent opened = Shadows.shadowOf(MicroAppBook.app).getNextStartedActivity();
		assertEquals(FF01.class.getName(), opened.getComponent().getClassName());
		FF01 reopened = Robolectric.buildActivity(FF01.class, opened).setup().get();
		String url = Shadows.shadowOf(SampleBook.page(reopened)).getLastLoadedUrl();
		assertTrue(url, String.valueOf(url).contains("/content/page1.html?filePath="));
		// The reopened page has the same internal link, so it would be found as bookmarked again.
		assertEquals(query.getString("contextKey"), reopened.getInternalLink(reopened));

		ShadowActivity shadow = Shadows.shadowOf(ma06);
		// A long click picks the row that the context menu acts on.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ma06.onContextItemSelected(new RoboMenuItem(1)); // DELETE
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("bookmarkRemoved", shadow.getNextStartedActivity().getBundleExtra("BundleExtra").getString("Alert_Message"));
	}
}
