/*
 * Opens component "60", HS02, after giving its Chapter 1 item an Overlay image. It then checks the
 * gallery: two items in order, the overlay drawn on the first item, the second item opening QZ01,
 * and the first app bar entry opening MN01. The Overlay property is added to the shared parsed
 * book before the screen is built and removed once the gallery has loaded. The splash image is
 * first copied to a density-suffixed name.
 */
package net.dravafen.papertrell.components.homescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class HS02Test {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void galleryListsItemsInOrderAndOpensThem() throws Exception {
		PapyrusLogin login = SampleBook.open(stub);
		// HS02 looks the overlay up under its density name
		Files.copy(Paths.get(FileUtils.getSDCardPathOf("images/splash.png")), Paths.get(FileUtils.getSDCardPathOf("images/splash@ldpi.png")));
		// The XPath finds the properties element of the object captioned "Chapter 1" in component
		// 60; the new Overlay property is appended to it.
		Element chapter = (Element) DataProcessor.parseXMLNode("/app/components/component[@instanceId='60']"
				+ "//object[properties/property[@name='Caption' and @value='Chapter 1']]/properties", PapyrusConst.APP_XML_PARSER);
		Element overlay = chapter.addElement("property").addAttribute("name", "Overlay").addAttribute("value", "images/splash.png");
		final HS02 hs = SampleBook.component(login, "60", null);
		final Gallery gallery = (Gallery) hs.findViewById(R.id.gvContentHS02);
		final LinearLayout bar = (LinearLayout) hs.findViewById(R.id.llBarItemContainer);
		// The gallery adapter and the app bar are filled separately, so the test waits for both.
		Wait.until(() -> gallery.getAdapter() != null && bar.getChildCount() > 0);
		chapter.remove(overlay); // the parsed book is kept across tests
		assertEquals(2, gallery.getAdapter().getCount());
		assertEquals("Chapter 1", hs.menuList.get(0).caption);
		// Building the first item's view with no view to recycle must give its overlay ImageView a
		// drawable.
		ImageView itemOverlay = gallery.getAdapter().getView(0, null, gallery).findViewById(R.id.ivOverLayItem);
		assertNotNull(itemOverlay.getDrawable());
		// Position 1 is the second gallery item.
		gallery.performItemClick(null, 1, 0);
		assertEquals("net.dravafen.papertrell.components.quiz.QZ01", Wait.started().getComponent().getClassName());
		bar.getChildAt(0).performClick();
		assertEquals("net.dravafen.papertrell.components.menu.MN01", Wait.started().getComponent().getClassName());
	}
}
