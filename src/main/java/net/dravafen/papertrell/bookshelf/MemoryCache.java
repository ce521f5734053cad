package net.dravafen.papertrell.bookshelf;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Cover bitmaps kept in memory by image URI, the least recently used dropped first once an
 * eighth of the heap is used.
 */
public class MemoryCache
{
	private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	public Bitmap get(String key)
	{
		return (key == null) ? null : cache.get(key);
	}

	public void put(String key, Bitmap bitmap)
	{
		if (key != null && bitmap != null)
			cache.put(key, bitmap);
	}
}
