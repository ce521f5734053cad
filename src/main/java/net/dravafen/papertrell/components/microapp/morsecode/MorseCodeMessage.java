/*
 * Edits or shows one message of the Morse component and keeps a live Morse rendering of it.
 * onCreate uses the launch intent to decide whether the message is new, existing and editable, or
 * read-only. A TextWatcher re-renders the Morse line through toMorseCode on every change. Save
 * trims the text and inserts or updates a row in the table MA07 named. The header styling also
 * comes from MA07's statics, so MA07.onCreate must have run earlier in the process.
 */
package net.dravafen.papertrell.components.microapp.morsecode;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.components.microapp.MA07;
import net.dravafen.papertrell.components.microapp.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * One Morse code message: its text and, above it, the text in Morse code (letters apart by a space,
 * words by " / "). Opened from MorseCodeList with MessageToEdit, IsEditable and MorseCodeMsgId, or
 * with none for a new message; Save writes the row to MA07.MA07_TABLE_NAME. A default (not editable)
 * message is only shown.
 */
public class MorseCodeMessage extends Activity {

	/**
	 * The 26 letter codes A to Z, then the ten digit codes 0 to 9, split into a 36-entry array
	 * that toMorseCode indexes.
	 */
	private static final String[] CODES = (".- -... -.-. -.. . ..-. --. .... .. .--- -.- .-.. -- -. --- .--. --.- .-. ... - ..- ...- .-- -..- -.-- --.. "
			+ "----- .---- ..--- ...-- ....- ..... -.... --... ---.. ----.").split(" ");

	private EditText etMessage;
	private PTextView tvMorse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_new_check_list);
		Utils.setHardWareFlags(getWindow());
		DisplayUtils.setScreenConfiguration(this);
		BitmapUtils.setHeaderImage(this, MA07.MA07_HEADER_IMAGE, (ImageView) findViewById(R.id.ivHeader), null);
		TextUtils.setHeaderTextProperties((PTextView) findViewById(R.id.tvHeader), MA07.MA07_HEADER_TEXT_COLOR,
				MA07.MA07_HEADER_TITLE, DisplayUtils.CURRENT_DISPLAY_WIDTH - 150, MA07.MA07_SHOW_HEADER_TITLE);
		tvMorse = (PTextView) findViewById(R.id.tvTitle);
		etMessage = (EditText) findViewById(R.id.etAddNew);
		etMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				tvMorse.setText(toMorseCode(s.toString()));
			}
		});
		// Only the presence of MorseCodeMsgId marks an existing message; without it, MessageToEdit
		// is ignored.
		final boolean isNew = !getIntent().hasExtra("MorseCodeMsgId");
		etMessage.setText(isNew ? "" : getIntent().getStringExtra("MessageToEdit"));
		tvMorse.setText(toMorseCode(etMessage.getText().toString()));
		PTextView btnSave = (PTextView) findViewById(R.id.btnSave);
		// Read-only applies only to an existing message whose IsEditable is false or absent; a new
		// message is always editable.
		if (!isNew && !getIntent().getBooleanExtra("IsEditable", false)) {
			etMessage.setEnabled(false);
			btnSave.setVisibility(View.GONE);
		}
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save(isNew);
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void save(boolean isNew) {
		// Trimmed, so a message of only spaces counts as empty: it gets a toast and nothing is
		// written.
		String text = etMessage.getText().toString().trim();
		if (text.equals("")) {
			Utils.showToast(this, "Cannot be empty!");
			return;
		}
		ContentValues values = new ContentValues();
		values.put("text", text);
		// Every message saved here is stored as editable, on insert and on update alike.
		values.put("editable", "true");
		DBProcessor dbProcessor = new DBProcessor(this, 1);
		if (isNew) {
			dbProcessor.insert(MA07.MA07_TABLE_NAME, null, values);
		} else {
			dbProcessor.openDbIfClosed();
			// Updates the row whose pk equals MorseCodeMsgId, read as an int; a missing value
			// gives 0.
			dbProcessor.myDb.update(MA07.MA07_TABLE_NAME, values, "pk = ?",
					new String[] { String.valueOf(getIntent().getIntExtra("MorseCodeMsgId", 0)) });
		}
		dbProcessor.closeDB();
		finish();
	}

	/**
	 * Letters of either case and digits become their code plus a space, a space becomes "/ ", and
	 * every other character is dropped. The final trim removes the trailing space, e.g. "SOS 1"
	 * gives "... --- ... / .----".
	 */
	public static String toMorseCode(String text) {
		StringBuilder morse = new StringBuilder();
		for (char ch : text.toUpperCase().toCharArray()) {
			if (ch >= 'A' && ch <= 'Z') {
				morse.append(CODES[ch - 'A']).append(' ');
			} else if (ch >= '0' && ch <= '9') {
				// Digit codes follow the letter codes, e.g. '1' gives index 26 + 1 = 27, the code
				// ".----".
				morse.append(CODES[26 + ch - '0']).append(' ');
			} else if (ch == ' ') {
				morse.append("/ ");
			}
		}
		return morse.toString().trim();
	}
}
