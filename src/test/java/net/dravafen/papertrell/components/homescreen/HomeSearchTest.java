package net.dravafen.papertrell.components.homescreen;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.dravafen.papertrell.SampleBook;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.components.homesearch.HomeSearchActivity;
import net.dravafen.papertrell.components.homesearch.HomeSearchSubItems;

@RunWith(RobolectricTestRunner.class)
public class HomeSearchTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@SuppressWarnings("unchecked")
	private static String selector(Intent intent) {
		return ((HashMap<String, String>) intent.getBundleExtra("BundleExtra").getSerializable("hashMapExtra")).get("selector");
	}

	/** Nothing in the app starts HomeSearchActivity: it is started here by class name with its index file. */
	@Test
	public void phraseSearchOpensTheHit() throws Exception {
		SampleBook.open(stub);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeSearchActivity.class)
				.putExtra("xpath", SampleBook.CHECKSUM + "/search.xml");
		HomeSearchActivity search = Robolectric.buildActivity(HomeSearchActivity.class, intent).setup().get();
		ListView list = (ListView) search.findViewById(R.id.lvIndexitems);
		assertEquals(3, list.getAdapter().getCount());
		((EditText) search.findViewById(R.id.etsearch)).setText(" SAMPLE ");
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Intent hit = Wait.started();
		assertEquals("net.dravafen.papertrell.components.freeflowcontent.FF01", hit.getComponent().getClassName());
		assertEquals("p:nth-of-type(1)", selector(hit));
		// a phrase found in two places lists both by component name
		((EditText) search.findViewById(R.id.etsearch)).setText("light");
		list.performItemClick(null, 0, 0);
		HomeSearchSubItems places = Wait.next();
		ListView placeList = (ListView) places.findViewById(R.id.lvIndexitems);
		assertEquals(2, placeList.getAdapter().getCount());
		placeList.performItemClick(null, 1, 0);
		assertEquals("net.dravafen.papertrell.components.quiz.QZ01", Wait.started().getComponent().getClassName());
	}
}
