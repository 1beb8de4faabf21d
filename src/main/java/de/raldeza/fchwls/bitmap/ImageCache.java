package de.raldeza.fchwls.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of thumbnails, keyed by the local file path.
 */
public class ImageCache {

    private final LruCache<String, Bitmap> mMemoryCache;

    ImageCache(ImageCacheParams params) {
        int kiloBytes = Math.round(params.memCachePercent * Runtime.getRuntime().maxMemory() / 1024);
        mMemoryCache = new LruCache<String, Bitmap>(kiloBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    void addBitmapToCache(String key, Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);
    }

    public static class ImageCacheParams {
        float memCachePercent = 0.1f;

        /**
         * Thumbnails are kept in memory only, so the cache folder name is not used.
         */
        public ImageCacheParams(Context context, String cacheDir) {
        }

        /**
         * @param percent share of the app's maximum memory that the cache may take
         */
        public void setMemCacheSizePercent(float percent) {
            memCachePercent = percent;
        }
    }
}
