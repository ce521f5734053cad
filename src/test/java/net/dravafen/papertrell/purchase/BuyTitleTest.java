/*
 * Opens a priced title's detail screen as a signed-in reader and taps Download, then Buy. The
 * store session either gives its own answer or, through PaidPlayStore, answers with a paid
 * receipt. The outcome is checked three ways: the server's purchase verification, the pending
 * purchase data kept on the device, and the cover's title state.
 */
package net.dravafen.papertrell.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.dravafen.papertrell.Store;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelf.BookDetailActivity;
import net.dravafen.papertrell.bookshelf.BookView;
import net.dravafen.papertrell.bookshelf.BuyBookAlert;
import net.dravafen.papertrell.inapp.common.PaidPlayStore;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.XMLUtils;

@RunWith(RobolectricTestRunner.class)
public class BuyTitleTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Set by tapBuy so the tests can read the title's purchase state afterwards.
	 */
	private BookView cover;

	/**
	 * Download on a priced title's page (opened by a signed-in reader as a papertrell://navigatetoshelf/titledescription/
	 * link opens it): the server's verification opens the buy dialog, whose Buy is tapped.
	 */
	private Dialog tapBuy(boolean paid) throws Exception {
		Store.open("reader@example.org");
		Bundle extras = new Bundle();
		// These extras mirror the bundle a titledescription link produces, naming title 81102.
		extras.putString(PapyrusConst.NAVIGATION_TYPE, "");
		extras.putString("bookToDisplay", "81102");
		extras.putString("titledescription", "titledescription");
		extras.putString("REDIRECTURL", "");
		extras.putBoolean("CLEAR_ABOVE_ACTIVTY", true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class).putExtra("BundleExtra", extras);
		// Not made visible: laying the detail screen out never settles under Robolectric.
		BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, intent).create().start().postCreate(null)
				.resume().get();
		cover = (BookView) detail.findViewById(R.id.ivbookiconview);
		// Waits until the cover has its click listener before tapping through the screen.
		Wait.until(() -> cover.getAppClickListener() != null);
		detail.findViewById(3).performClick();
		Wait.until(() -> ShadowDialog.getLatestDialog() instanceof BuyBookAlert);
		Dialog alert = ShadowDialog.getLatestDialog();
		alert.findViewById(R.id.btBuy).performClick();
		// Swapped in only after Buy, since PaidPlayStore works on the store session that Buy sets
		// up.
		if (paid)
			PaidPlayStore.payThisPurchase();
		return alert;
	}

	/**
	 * Asks the server's purchase verification for title 81102, using the current access token, and
	 * returns its TitlePurchaseStatus node.
	 */
	private static String serverPurchaseStatus() {
		return XMLUtils.getDocNodeValue(SocialLayer.getPurchaseVerfication("81102", MBConst.ACCESS_TOKEN, false),
				"TitlePurchaseStatus", false, true);
	}

	@Test
	public void unpaidPurchaseLeavesThePricedTitleLocked() throws Exception {
		Dialog buy = tapBuy(false);
		// Unpaid case: the cancelled answer shows a toast, the server keeps status 0, nothing is
		// left pending and no dialog replaces the buy alert.
		Wait.until(() -> "Purchase cancelled".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", serverPurchaseStatus());
		assertEquals("", PendingPurchases.getStoreData(RuntimeEnvironment.getApplication(), "81102"));
		assertEquals(PurchaseStates.NOT_PURCHASED, cover.getTitleObject().getTitlePurchaseState());
		assertSame(buy, ShadowDialog.getLatestDialog());
	}

	@Test
	public void paidReceiptIsVerifiedByTheServerAndTheTitleOffersItsDownload() throws Exception {
		Dialog buy = tapBuy(true);
		// Paid case: a new dialog replaces the buy alert once verification is done. The server
		// status is then 1, the title is purchased, pending data is cleared and the new dialog's
		// button offers Download.
		Wait.until(() -> ShadowDialog.getLatestDialog() != buy);
		assertEquals("1", serverPurchaseStatus());
		assertEquals(PurchaseStates.PURCHASED, cover.getTitleObject().getTitlePurchaseState());
		assertEquals("", PendingPurchases.getStoreData(RuntimeEnvironment.getApplication(), "81102"));
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals("Download", ((TextView) done.findViewById(R.id.btBuy)).getText().toString());
	}
}
