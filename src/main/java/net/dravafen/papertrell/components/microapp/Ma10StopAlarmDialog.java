package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;

/**
 * Opened by AlarmReceiver when an MA10 alarm or timer rings: plays the alarm tone and shows the
 * title ("description") and time ("interval") until Stop is pressed.
 */
public class Ma10StopAlarmDialog extends Activity {

	private Ringtone ringtone;
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ringtone = RingtoneManager.getRingtone(this,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
		if (ringtone != null) {
			ringtone.play();
		}
		dialog = new AlertDialog.Builder(this)
				.setTitle(getIntent().getStringExtra("description"))
				.setMessage(getIntent().getStringExtra("interval"))
				.setCancelable(false)
				.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						finish();
					}
				}).show();
	}

	@Override
	protected void onDestroy() {
		if (ringtone != null) {
			ringtone.stop();
		}
		dialog.dismiss();
		super.onDestroy();
	}
}
