/*
 * Produces thumbnail bitmaps for local files and puts them into image views through one shared
 * instance. setContext builds the ImageFetcher, sized from the thumbnail dimension resources, and
 * setActivity then attaches a memory-and-disk image cache to it. Both setActivity and loadImage
 * use that fetcher, so setContext must run before either of them. getThumbFromFile picks a decoder
 * by file extension: a video frame, the first PDF page drawn with MuPDF, or a decoded PNG or JPEG.
 * The inner ThumbTask runs that same decoding off the UI thread and shows a placeholder until a
 * bitmap is ready.
 */
package de.raldeza.fchwls.bitmap;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.annotation.DrawableRes;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.artifex.mupdfdemo.MuPDFCore;

import de.raldeza.fchwls.R;
import de.raldeza.fchwls.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import timber.log.Timber;

/**
 * Singleton
 */
public class ThumbManager {

    /**
     * Created eagerly when the class loads; callers reach it only through getInstance.
     */
    private static final ThumbManager INSTANCE = new ThumbManager();

    private static final String IMAGE_CACHE_DIR = "images";

    private Map<String, ThumbTask> cache = new TreeMap<>();

    private Context mContext;

    private ImageFetcher mFetcher;


    public static ThumbManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the context for later PDF rendering and replaces any earlier fetcher with one whose
     * target size comes from the thumbnail width and height dimensions.
     */
    public void setContext(Context c) {
        mContext = c;
        int width = c.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_width);
        int height = c.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_height);

        mFetcher = new ImageFetcher(c, width, height);
    }

    public void setActivity(FragmentActivity a) {
        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(a, IMAGE_CACHE_DIR);
        // Gives the in-memory layer a share of 0.25, a quarter; the images directory name is
        // passed along as the cache location.
        cacheParams.setMemCacheSizePercent(0.25f);

        // The cache is registered through the activity's fragment manager; this needs the mFetcher
        // created in setContext.
        mFetcher.addImageCache(a.getSupportFragmentManager(), cacheParams);
    }


    /*
    * this method load a thumb from memory or file
     */
    public void loadImage(ImageView imageView, String fileName, @DrawableRes int placeholderRes){

        // Delegates fully to the fetcher, which is given placeholderRes to show while the image
        // for fileName is looked up.
        mFetcher.loadImage(fileName, imageView, placeholderRes);
    }

    /**
     * this method loads a thumb from a file
     *
     * @param fileLoc path of local file
     * @return thumb of local file
     */
    public Bitmap getThumbFromFile(String fileLoc) {

        String fileEnding = StringUtil.getFileEnding(fileLoc);
        Bitmap bThumb = null;


        // Endings are compared case-insensitively and include the leading dot, so "clip.MP4" takes
        // the video branch; any other ending returns null.
        if (".mp4".equalsIgnoreCase(fileEnding)) {
            // Takes a frame from the video at the platform's MINI_KIND thumbnail size; the result
            // is null if no frame can be made.
            bThumb = ThumbnailUtils.createVideoThumbnail(fileLoc,
                    MediaStore.Images.Thumbnails.MINI_KIND);

        } else if (".pdf".equalsIgnoreCase(fileEnding)) {

            // use MuPDF to make a thumb
            bThumb = getPdfThumbMu(fileLoc);

        } else if (".png".equalsIgnoreCase(fileEnding) || ".jpg".equalsIgnoreCase(fileEnding)) {

            File imgFile = new File(fileLoc);

            if (imgFile.exists()) {
                // Decodes the whole image at full size; only the existence check keeps a missing
                // path from reaching the decoder, and a missing file falls through to return null.
                return BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            }
        }

        return bThumb;
    }


    /**
     * Draws page index 0 into a bitmap of the thumbnail width and height; any exception from MuPDF
     * is logged and yields null rather than a partly drawn bitmap.
     */
    private Bitmap getPdfThumbMu(String fileLoc) {
        Bitmap b = null;
        MuPDFCore pdfCore = null;

        Timber.d("creating thumb for file: " + fileLoc);

        try {
            // create core
            pdfCore = new MuPDFCore(mContext, fileLoc);

            int width = mContext.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_width);
            int height = mContext.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_height);

            // ARGB_8888 takes four bytes per pixel, so a 200 by 150 thumbnail needs 120000 bytes.
            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The cookie belongs to this core instance and is destroyed once both drawing calls
            // have finished with it.
            MuPDFCore.Cookie cookie = pdfCore.new Cookie();

            // draw
            pdfCore.drawPage(b, 0, width, height, 0, 0, width, height, cookie);
            pdfCore.updatePage(b, 0, width, height, 0, 0, width, height, cookie);
            cookie.destroy();

        } catch (Exception e) {
            Timber.v(e, "error while trying to generate a thumb");
            b = null;
        } finally {
            // releases the native document and its file
            if (pdfCore != null)
                pdfCore.onDestroy();
        }


        return b;
    }

    /**
     * Renders the first page with the platform PdfRenderer, which needs API level 21, at the
     * page's own width and height rather than the thumbnail size.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Bitmap getPdfThumbL(String fileLoc) {

        Timber.d("create pdf-preview via LOLLIPOP pdf renderer");
        Bitmap bitmap = null;

        try {
            File file = new File(fileLoc);
            PdfRenderer renderer = null;
            ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_WRITE);

            renderer = new PdfRenderer(parcelFileDescriptor);

            // Index of the page to open; 0 is the first page.
            int pageCount = 0;

            PdfRenderer.Page currentPage = renderer.openPage(pageCount);

            // create bitmap for displaying the page
            bitmap = Bitmap.createBitmap(currentPage.getWidth(),
                    currentPage.getHeight(), Bitmap.Config.ARGB_8888);

            // render the page
            currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            // The page is closed before its renderer, and the renderer before the descriptor it
            // reads from.
            currentPage.close();
            renderer.close();

            parcelFileDescriptor.close();

        } catch (IOException e) {
            e.printStackTrace();
            // On an IOException the method returns null and drops any bitmap already created.
            bitmap = null;
        }

        return bitmap;
    }


    /**
     * Decodes one file's thumbnail on a background thread through getThumbFromFile and hands the
     * result to its view on the UI thread.
     */
    private class ThumbTask extends AsyncTask<Void, Void, Bitmap> {

        @DrawableRes
        private int placeholderRes;

        private ImageView imageView;
        private String localFilePath;


        public ThumbTask(int res, ImageView imageView, String localPath) {
            this.placeholderRes = res;
            this.imageView = imageView;
            this.localFilePath = localPath;
        }

        @Override
        protected void onPreExecute() {

            // Runs before any background work, so the placeholder is visible for the whole decode.
            imageView.setImageResource(this.placeholderRes);
        }


        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap result = null;

            // Checking here lets a task cancelled before it starts return null without touching
            // the file.
            if (isCancelled()) {
                return null;
            }

            result = getThumbFromFile(localFilePath);

            // A decode that finishes after cancellation is discarded.
            if (isCancelled()) {
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result, from an unsupported or unreadable file, leaves the placeholder
            // showing.
            if (result != null) {
                imageView.setImageBitmap(result);
            }
        }
    }


}
