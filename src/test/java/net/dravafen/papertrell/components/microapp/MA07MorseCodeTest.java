/*
 * Checks MA07's Morse code messages. The list starts with two stored presets, a click opens
 * MorseCodeMessage, and MorseCodeMessage's Save adds or rewrites a message. MA07 reloads its list
 * on resume, so the test pauses and resumes it after each save before counting rows.
 */
package net.dravafen.papertrell.components.microapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.components.microapp.morsecode.MorseCodeList;
import net.dravafen.papertrell.components.microapp.morsecode.MorseCodeMessage;

/** MA07 lists the stored messages; one is added in MorseCodeMessage (shown in Morse code), edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class MA07MorseCodeTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Builds the MorseCodeMessage that MA07 started from its intent, types the text and saves it.
	 */
	private static void saveMessage(Intent intent, String text) {
		MorseCodeMessage message = Robolectric.buildActivity(MorseCodeMessage.class, intent).setup().get();
		((EditText) message.findViewById(R.id.etAddNew)).setText(text);
		message.findViewById(R.id.btnSave).performClick();
	}

	private static String text(ListView list, int pos) {
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.txtItem)).getText().toString();
	}

	@Test
	public void messageIsAddedShownInMorseEditedAndDeleted() throws Exception {
		MicroAppBook.open(stub);
		ActivityController<MA07> controller = Robolectric.buildActivity(MA07.class, MicroAppBook.component("ma07")).setup();
		MA07 ma07 = controller.get();
		final ListView list = (ListView) ma07.findViewById(R.id.lvMorseCodePresets);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("SOS", text(list, 0));

		list.performItemClick(null, 0, 0);
		MorseCodeMessage preset = Robolectric.buildActivity(MorseCodeMessage.class,
				Shadows.shadowOf(ma07).getNextStartedActivity()).setup().get();
		// SOS is shown in Morse code as three dots, three dashes and three dots.
		assertEquals("... --- ...", ((TextView) preset.findViewById(R.id.tvTitle)).getText().toString());

		ma07.findViewById(R.id.btnAddNew).performClick();
		saveMessage(Shadows.shadowOf(ma07).getNextStartedActivity(), "Hi you");
		controller.pause().resume();
		assertEquals(3, list.getAdapter().getCount());

		// Row 2 is the message added above; its click opens the editor with the text in
		// MessageToEdit.
		list.performItemClick(null, 2, 0);
		Intent edit = Shadows.shadowOf(ma07).getNextStartedActivity();
		assertEquals("Hi you", edit.getStringExtra("MessageToEdit"));
		saveMessage(edit, "Hi there");
		controller.pause().resume();
		assertEquals("Hi there", text(list, 2));

		// onContextItemSelected reads the row from the item's menu info, so this item returns the
		// info for row 2 in place of a long click.
		ma07.onContextItemSelected(new RoboMenuItem(MorseCodeList.CONTEXTMENU_DELETE) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list, 2, 0);
			}
		});
		assertEquals(2, list.getAdapter().getCount());
	}
}
