package net.dravafen.papertrell.components.commoncomponents.webbrowser;

import android.os.Bundle;

import java.util.HashMap;

import net.dravafen.papertrell.components.mediagallery.ZoomActivity;

/**
 * The zoom screen of a book's image link (papertrell://onClick/zoom?url=<image path in the book>):
 * ZoomActivity, given the link's "url" from the query map that startActivityWithClassName passes
 * (extra "BundleExtra", in it "hashMapExtra").
 */
public class ImageZoom extends ZoomActivity {

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getBundleExtra("BundleExtra");
		HashMap<String, Object> mapExtras = extras == null ? null
				: (HashMap<String, Object>) extras.getSerializable("hashMapExtra");
		getIntent().putExtra("url", mapExtras == null ? null : (String) mapExtras.get("url"));
		super.onCreate(savedInstanceState);
	}
}
