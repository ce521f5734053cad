/*
 * Opens MG01, component "20" of the media book, and follows one album through the media screens.
 * These are the album list, ImageGallery's pager with its "n/3" index and next button, the
 * thumbnail popup that starts GalleryThumbnails for a result, and a tap on a page that opens
 * ZoomActivity with that image. The test drives the result round trip by hand: it builds the
 * started intent into a GalleryThumbnails activity, clicks a grid item and delivers the result
 * back to the gallery.
 */
package net.dravafen.papertrell.components.mediagallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;

/** MG01 lists the albums; the gallery pages through one, its thumbnails pick a page, a tap zooms it. */
@RunWith(RobolectricTestRunner.class)
public class MG01Test {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void opensAnAlbumPagesThroughPicksAThumbnailAndZooms() throws Exception {
		MG01 mg01 = SampleBook.component(MediaBook.open(stub), "20", null);
		ListView albums = MediaBook.list(mg01, R.id.lvContent, 2);
		shadowOf(albums).performItemClick(0);

		ImageGallery gallery = Wait.next();
		ViewPager pager = gallery.findViewById(R.id.pager);
		TextView index = gallery.findViewById(R.id.tvImageIndex);
		// The album has three images, and the index shows the position plus 1 over the count.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("1/3", index.getText().toString());
		gallery.findViewById(0).performClick(); // next (the gallery gives its buttons the ids 0 and 1)
		assertEquals("2/3", index.getText().toString());

		gallery.findViewById(R.id.btnShowThumbnails).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The test calls the popup's listener directly with the first menu item, the thumbnails
		// choice.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		ShadowActivity.IntentForResult forResult = shadowOf(gallery).getNextStartedActivityForResult();
		GalleryThumbnails thumbs = org.robolectric.Robolectric.buildActivity(GalleryThumbnails.class, forResult.intent).setup().get();
		GridView grid = thumbs.findViewById(R.id.lazygrid);
		assertEquals(3, grid.getAdapter().getCount());
		// Position 2 is the third thumbnail; choosing it sets RESULT_OK on the thumbnail screen.
		grid.performItemClick(null, 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(thumbs).getResultCode());
		// An empty Intent is passed as the result data, and the pager still lands on item 2,
		// "3/3".
		shadowOf(gallery).receiveResult(forResult.intent, Activity.RESULT_OK, new Intent());
		assertEquals(2, pager.getCurrentItem());
		assertEquals("3/3", index.getText().toString());

		// A ViewPager keeps only nearby pages as children, and not necessarily in item order, so
		// the shown page is found by its caption.
		View page = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView caption = pager.getChildAt(i).findViewById(R.id.tvcaption);
			if ("Red and white".contentEquals(caption.getText()))
				page = pager.getChildAt(i);
		}
		page.performClick();
		ZoomActivity zoom = Wait.next();
		assertEquals("mg/lighthouses/3.png", zoom.getIntent().getStringExtra("url"));
		// The zoom screen's image is the first child of its content view.
		ImageView zoomed = (ImageView) ((android.view.ViewGroup) zoom.findViewById(android.R.id.content)).getChildAt(0);
		assertNotNull(zoomed.getDrawable());
	}
}
