/*
 * Loads bitmaps off the main thread from a file path or URL, subsampled by a power of two toward a
 * required size, and caches them in a process-wide LRU cache keyed by address and size.
 * DisplayImage records the address each view last asked for, shows a cached bitmap at once or else
 * the placeholder, and queues a load on a three-thread pool. The result is posted back to the main
 * thread and set only if the view still maps to that address. Views are weak keys, so the map does
 * not keep them alive.
 */
package net.dravafen.papertrell.efficientimageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from a file or a web address in the background, scaled down to about the required
 * size, and keeps them in a memory cache. A view shows the placeholder until its image arrives; a
 * view reused for another address meanwhile keeps the newer one.
 */
public class EfficientImageLoader {

	/**
	 * Static, so every loader shares one cache; its limit is an eighth of the heap maximum in
	 * bytes, since sizeOf counts each bitmap's byte count.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {

		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Drawable placeholder;
	private int requiredSize = 100;

	public EfficientImageLoader(Context context, Drawable placeholder) {
		this.placeholder = placeholder;
	}

	public void setRequiredSize(int requiredSize) {
		this.requiredSize = requiredSize;
	}

	public void DisplayImage(final String url, final ImageView imageView, final boolean fromSdCard) {
		imageViews.put(imageView, url);
		// The key includes requiredSize, so one address loaded at two sizes is cached twice, e.g.
		// "a.png#100" and "a.png#200".
		final String key = url + "#" + requiredSize;
		Bitmap bitmap = url == null ? null : memoryCache.get(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageDrawable(placeholder);
		if (url == null || url.equals(""))
			return;
		// The worker uses this copy, so a later setRequiredSize cannot change a load already
		// queued.
		final int size = requiredSize;
		executor.execute(new Runnable() {

			@Override
			public void run() {
				final Bitmap loaded = loadBitmap(url, fromSdCard, size);
				if (loaded != null)
					memoryCache.put(key, loaded);
				handler.post(new Runnable() {

					@Override
					public void run() {
						// A view reused for another address meanwhile maps to the newer one, so
						// this stale bitmap is dropped; a failed load leaves the placeholder in
						// place.
						if (loaded != null && url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	private static Bitmap loadBitmap(String url, boolean fromSdCard, int size) {
		try {
			InputStream in = fromSdCard ? new FileInputStream(url) : new URL(url).openStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) != -1;)
					bytes.write(buffer, 0, read);
			} finally {
				in.close();
			}
			byte[] data = bytes.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass fills only outWidth and outHeight, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int scale = 1;
			// Doubles while both sides at the next scale stay at least size: 1000×800 with size
			// 100 goes to 2 (500×400), 4 (250×200), 8 (125×100), then stops since 1000/16 = 62, so
			// the decode is about 125×100.
			while (options.outWidth / (scale * 2) >= size && options.outHeight / (scale * 2) >= size)
				scale *= 2;
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
