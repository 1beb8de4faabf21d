/*
 * loadImage tags the view with the file and shows a cached bitmap at once. Otherwise it shows the
 * placeholder and starts a LoadTask, which decodes and scales on a background thread and fills the
 * cache. The task sets the bitmap only if the view's tag still names its file. Until addImageCache
 * is called there is no cache, and every load goes to the background.
 */
package de.raldeza.fchwls.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.support.annotation.DrawableRes;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

/**
 * Loads thumbnails of local files into image views: from the memory cache, or else off the main
 * thread through ThumbManager.getThumbFromFile, showing the placeholder meanwhile.
 */
public class ImageFetcher {

    private final int mImageWidth;
    private final int mImageHeight;
    private ImageCache mImageCache;

    /**
     * Every thumbnail is cropped to this width and height; the context is not kept.
     */
    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    /**
     * The fragment manager is not used; each call replaces the cache and drops the bitmaps held so
     * far.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = new ImageCache(cacheParams);
    }

    public void loadImage(String file, ImageView imageView, @DrawableRes int placeholderRes) {
        // The tag marks the file the view shows now, so a recycled view ignores older results.
        imageView.setTag(file);
        Bitmap cached = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(file);
        if (cached != null) {
            imageView.setImageBitmap(cached);
        } else {
            imageView.setImageResource(placeholderRes);
            new LoadTask(file, imageView).execute();
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String mFile;
        private final ImageView mImageView;

        LoadTask(String file, ImageView imageView) {
            mFile = file;
            mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = ThumbManager.getInstance().getThumbFromFile(mFile);
            if (bitmap != null) {
                // extractThumbnail scales and centre-crops to exactly mImageWidth by mImageHeight,
                // so the cache holds the small bitmap, not the full decode.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, mImageWidth, mImageHeight);
                if (mImageCache != null) {
                    mImageCache.addBitmapToCache(mFile, bitmap);
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap leaves the placeholder in place. A tag that now names another file
            // means the view was reused, so the result is dropped even though it is already
            // cached.
            if (bitmap != null && mFile.equals(mImageView.getTag())) {
                mImageView.setImageBitmap(bitmap);
            }
        }
    }
}
