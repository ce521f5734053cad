/*
 * Stand-in for MuPDF's MuPDFActivity (a native PDF viewer, not on Maven Central). No PDF is
 * rendered: the screen shows the name of the file it was asked to open (the intent's data).
 */
package com.artifex.mupdf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class MuPDFActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		TextView tvFileName = new TextView(this);
		tvFileName.setGravity(Gravity.CENTER);
		tvFileName.setText(uri == null ? "" : uri.getLastPathSegment());
		setContentView(tvFileName);
	}
}
