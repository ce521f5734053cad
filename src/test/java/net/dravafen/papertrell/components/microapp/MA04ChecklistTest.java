/*
 * Drives MA04's checklist through MA04AddNew. Each add or edit starts MA04AddNew, its result is
 * fed back to MA04, and MA04 then starts an alert whose Alert_Message names what happened. Groups
 * are added at the top level and items inside an opened group. Back from a group returns to the
 * group list instead of finishing.
 */
package net.dravafen.papertrell.components.microapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import net.dravafen.papertrell.StubServerRule;

/** Checklist groups and items are added through MA04AddNew, renamed and ticked. */
@RunWith(RobolectricTestRunner.class)
public class MA04ChecklistTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	private MA04 ma04;
	private ShadowActivity shadow;

	@Before
	public void openChecklist() throws Exception {
		MicroAppBook.open(stub);
		ma04 = Robolectric.buildActivity(MA04.class, MicroAppBook.component("ma04")).setup().get();
		shadow = Shadows.shadowOf(ma04);
	}

	/** Fills MA04AddNew as started by MA04 with the text and saves; returns its result. */
	private int addNew(Intent intent, String text) {
		MA04AddNew addNew = Robolectric.buildActivity(MA04AddNew.class, intent).setup().get();
		((EditText) addNew.findViewById(R.id.etAddNew)).setText(text);
		addNew.findViewById(1).performClick(); // Save: MA04AddNew gives it id 1
		int result = Shadows.shadowOf(addNew).getResultCode();
		// The result is passed to MA04 by hand, since Robolectric does not deliver it on its own.
		shadow.receiveResult(intent, result, null);
		return result;
	}

	private String caption(int pos) {
		ListView list = (ListView) ma04.findViewById(R.id.lvSavedTemplates);
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.tvCaption)).getText().toString();
	}

	@Test
	public void groupAndItemsAreAddedRenamedAndTicked() {
		ListView list = (ListView) ma04.findViewById(R.id.lvSavedTemplates);
		ma04.findViewById(R.id.btnAddNew).performClick();
		assertEquals(Activity.RESULT_OK, addNew(shadow.getNextStartedActivity(), "Groceries"));
		assertEquals("addGroup", shadow.getNextStartedActivity().getBundleExtra("BundleExtra").getString("Alert_Message"));
		assertEquals("Groceries", caption(0));

		list.performItemClick(null, 0, 0); // into the group
		ma04.findViewById(R.id.btnAddNew).performClick();
		addNew(shadow.getNextStartedActivity(), "Milk");
		// Drops the alert started after the item was added, so that the next started activity is
		// the next form.
		shadow.getNextStartedActivity();
		ma04.findViewById(R.id.btnAddNew).performClick();
		// Names are compared without case, so milk clashes with Milk: the form cancels and the
		// list stays at one item.
		assertEquals(Activity.RESULT_CANCELED, addNew(shadow.getNextStartedActivity(), "milk"));
		assertEquals("Already Exists!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0); // tick
		assertEquals("checkItem", shadow.getNextStartedActivity().getBundleExtra("BundleExtra").getString("Alert_Message"));
		// Clicking an item inside a group ticks it, and the tick is stored as TRUE in the
		// checklist's table.
		assertEquals("TRUE", MicroAppBook.query("select IsChecked from MA04_ma04 where Name = ?", "Milk"));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// The long click picks the row for the context menu, and item 1 is Edit.
		ma04.onContextItemSelected(new RoboMenuItem(1)); // Edit
		addNew(shadow.getNextStartedActivity(), "Oat milk");
		assertEquals("updateItem", shadow.getNextStartedActivity().getBundleExtra("BundleExtra").getString("Alert_Message"));
		assertEquals("Oat milk", caption(0));

		ma04.onBackPressed();
		assertEquals("Groceries", caption(0));
		assertTrue(!ma04.isFinishing());
	}
}
