package jp.gartador.petitemaison.common.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide memory cache of downloaded images, keyed by image id. It holds up to an eighth
 * of the heap; the least recently used images are dropped first.
 */
public class MemoryCache {

	/**
	 * The cap is in bytes, because sizeOf below returns bytes. The min keeps the long heap size
	 * from overflowing int.
	 */
	private static final LruCache<String, Bitmap> cache =
			new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Pixel bytes, e.g. 100x50 in ARGB_8888 is 400 bytes per row * 50 = 20000.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	public static boolean hasImage(String key) {
		Bitmap bitmap = cache.get(key);
		// A recycled bitmap can still be in the cache; it counts as absent here.
		return bitmap != null && !bitmap.isRecycled();
	}

	public static Bitmap getImage(String key) {
		return cache.get(key);
	}

	// A null bitmap (no image could be loaded) is not stored.
	public static void setImage(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		cache.put(key, bitmap);
	}
}
