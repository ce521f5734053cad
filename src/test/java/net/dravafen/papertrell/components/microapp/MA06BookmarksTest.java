package net.dravafen.papertrell.components.microapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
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

import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.utils.CustomWebClient;

/** J28: a page adds a bookmark through papertrell://executeInComponent/ma06; MA06 lists, opens and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class MA06BookmarksTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	private static final String PAGE = "papertrell://navigatetocomponent/2?ContentFile=/app/components/component[@instanceId='2']/contents/chapter[@instanceId='c1']";

	@Test
	public void bookmarkAddedFromAPageIsListedOpenedAndDeleted() throws Exception {
		MicroAppBook.open(stub);
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		String parameters = "{\"BookmarkTitle\":\"First page\",\"BookmarkSubTitle\":\"Chapter 1\",\"CanDelete\":\"true\",\"CanEdit\":\"true\"}";
		CustomWebClient.getInstance().processUrl(page, "papertrell://executeInComponent/ma06?method=addBookmark&parameters="
				+ URLEncoder.encode(parameters, "utf-8") + "&contextkey=" + URLEncoder.encode(PAGE, "utf-8"), null);
		MicroAppBook.idle(10);
		assertEquals(MA04Alert.class.getName(), Shadows.shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		android.os.Bundle query = new android.os.Bundle();
		query.putString("contextKey", PAGE);
		assertEquals(Boolean.TRUE, PapyrusBaseLibraryActivity.isBookmarked(page, "ma06", query, null));

		MA06 ma06 = Robolectric.buildActivity(MA06.class, MicroAppBook.component("ma06")).setup().get();
		MicroAppBook.idle(10);
		ListView list = (ListView) ma06.findViewById(R.id.lvContent);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("First page", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvCaption)).getText().toString());

		list.performItemClick(null, 0, 0);
		MicroAppBook.idle(10);
		Intent opened = Shadows.shadowOf(MicroAppBook.app).getNextStartedActivity();
		assertEquals("net.dravafen.papertrell.components.freeflowcontent.FF01", opened.getComponent().getClassName());

		ShadowActivity shadow = Shadows.shadowOf(ma06);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ma06.onContextItemSelected(new RoboMenuItem(1)); // DELETE
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("bookmarkRemoved", shadow.getNextStartedActivity().getBundleExtra("BundleExtra").getString("Alert_Message"));
	}
}
