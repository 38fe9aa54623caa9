/*
 * Process-wide bitmap cache limited to one eighth of the heap limit, with entries weighed in
 * kilobytes; getInstance creates it lazily under the class lock, and put keeps the first bitmap
 * stored for a key.
 */
package app.util;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {
    public static BitmapCache instance;
    public LruCache<String, Bitmap> cache;

    public BitmapCache() {
        // Example: a 256 MB heap limit is 262144 KB, so the cache holds up to 32768 KB; sizeOf
        // must report in the same KB unit.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        cache = new LruCache<String, Bitmap>(maxMemory / 8) {
            @Override
            public int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }

        return instance;
    }

    public void put(String key, Bitmap bitmap) {
        if (bitmap == null) return;
        synchronized (cache) {
            if (get(key) == null)
                cache.put(key, bitmap);
        }
    }

    public Bitmap get(String key) {
        synchronized (cache) {
            return cache.get(key);
        }
    }
}
