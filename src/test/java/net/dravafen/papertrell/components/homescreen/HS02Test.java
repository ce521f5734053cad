package net.dravafen.papertrell.components.homescreen;

import static org.junit.Assert.assertEquals;

import android.widget.Gallery;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;

@RunWith(RobolectricTestRunner.class)
public class HS02Test {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void galleryListsItemsInOrderAndOpensThem() throws Exception {
		PapyrusLogin login = SampleBook.open(stub);
		final HS02 hs = SampleBook.component(login, "60", null);
		final Gallery gallery = (Gallery) hs.findViewById(R.id.gvContentHS02);
		final LinearLayout bar = (LinearLayout) hs.findViewById(R.id.llBarItemContainer);
		Wait.until(() -> gallery.getAdapter() != null && bar.getChildCount() > 0);
		assertEquals(2, gallery.getAdapter().getCount());
		assertEquals("Chapter 1", hs.menuList.get(0).caption);
		gallery.performItemClick(null, 1, 0);
		assertEquals("net.dravafen.papertrell.components.quiz.QZ01", Wait.started().getComponent().getClassName());
		bar.getChildAt(0).performClick();
		assertEquals("net.dravafen.papertrell.components.menu.MN01", Wait.started().getComponent().getClassName());
	}
}
