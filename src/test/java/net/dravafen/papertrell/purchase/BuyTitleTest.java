package net.dravafen.papertrell.purchase;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.bookshelf.BookDetailActivity;
import net.dravafen.papertrell.bookshelf.BuyBookAlert;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.XMLUtils;

@RunWith(RobolectricTestRunner.class)
public class BuyTitleTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/** Download on a priced title's page: the server's verification opens the buy dialog, whose Buy is tapped. */
	private Dialog tapBuy() throws Exception {
		BookDetailActivity detail = Shelf.titlePage("81102");
		detail.findViewById(3).performClick();
		Shelf.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BuyBookAlert);
		Dialog alert = ShadowDialog.getLatestDialog();
		alert.findViewById(R.id.btBuy).performClick();
		return alert;
	}

	private static String serverPurchaseStatus() {
		return XMLUtils.getDocNodeValue(SocialLayer.getPurchaseVerfication("81102", MBConst.ACCESS_TOKEN, false),
				"TitlePurchaseStatus", false, true);
	}

	@Test
	public void unpaidPurchaseLeavesThePricedTitleLocked() throws Exception {
		tapBuy();
		Shelf.waitFor(() -> "Purchase cancelled".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", serverPurchaseStatus());
		assertEquals("", PendingPurchases.getStoreData(RuntimeEnvironment.getApplication(), "81102"));
	}
}
