/*
 * String and file-path helpers: log tags, readable byte sizes, paths under the app's external
 * files directory in a subfolder named by a string resource, URL encoding, and MIME type lookup by
 * file ending. The helpers that catch checked exceptions print the stack trace and return null
 * instead of throwing, so callers must check for null. getFileEnding is also what DrawableUtil and
 * fileToMimeType use to classify files.
 */
package de.raldeza.fchwls.util;

import android.content.Context;
import android.webkit.MimeTypeMap;

import de.raldeza.fchwls.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;

import timber.log.Timber;

public class StringUtil {
    public static String getLogTag(Class clazz) {
        return clazz.getSimpleName();
    }


    /**
     * exp is the largest power of the unit that does not exceed bytes, and it indexes the prefix
     * letters. Example: 1536 with si false gives exp 1, prefix "Ki" and "1.5 KiB"; 1500 with si
     * true gives "1.5 kB". Values below the unit, negatives included, print as plain bytes, such
     * as "999 B". The number is formatted with the default locale, so the decimal mark may be a
     * comma.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static String getRootPath(Context ctx) {
        String path = null;
            File dir = ctx.getExternalFilesDir(ctx.getString(R.string.anonymous_brand));
        try {
            path = dir.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Creates the category directory if needed and returns the article's path inside it without
     * creating the file, e.g. ".../manuals/a.pdf". mkdirs returns false when the directory already
     * exists, so its result is only logged.
     */
    public static String getLocalPath(Context ctx, String category, String article) {
        String local = null;
        try {
            File dir = ctx.getExternalFilesDir(ctx.getString(R.string.anonymous_brand) + "/" + category);
            boolean success = dir.mkdirs();
            Timber.v("make dirs " + dir.getCanonicalPath() + " success: " + success);
            local = dir.getCanonicalPath() + "/" + article;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return local;
    }

    /**
     * Form encoding turns spaces into "+", so "a b&c" gives "a+b%26c". A null input returns null.
     */
    public static String encodeStringToUrl(String sText) {
        String s =null;
        if (sText != null) {
            try {
                s = URLEncoder.encode(sText, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    public static URL createUrl(String sUrl) {
        int lastSlash = sUrl.lastIndexOf("/") + 1;
        String front = sUrl.substring(0, lastSlash);
        String backCoded = null;
        URL url = null;
        try {
            backCoded = new URLCodec("UTF-8").encode(sUrl.substring(lastSlash)).replaceAll("\\+", "%20");
            url = new URL(front + backCoded);
        } catch (EncoderException | MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Same directory as getRootPath, but returned as a File rather than as a canonical path
     * string.
     */
    public static File getLocalParentFile(Context ctx) throws IOException {
        return ctx.getExternalFilesDir(ctx.getString(R.string.anonymous_brand));
    }

    public static String fileToMimeType(String file) {
        String mimeType;

        // try most common mime-type with android library
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file));

        // o' the android library didn't know it => do something different
        if (mimeType == null) {
            // The fallback compares the ending ignoring case and also covers the longer endings
            // .docx, .pptx, .xlsx, .tiff and .wave.
            String fileEnding = StringUtil.getFileEnding(file);

            if (".pdf".equalsIgnoreCase(fileEnding)) {
                mimeType = "application/pdf";
            } else if (".mp4".equalsIgnoreCase(fileEnding)) {
                mimeType = "video/mp4";
            } else if (".jpg".equalsIgnoreCase(fileEnding) || ".jpeg".equalsIgnoreCase(fileEnding)) {
                mimeType = "image/jpeg";
            }  else if (".png".equalsIgnoreCase(fileEnding)) {
                mimeType = "image/png"; // png
            } else if (".doc".equalsIgnoreCase(fileEnding) || ".docx".equalsIgnoreCase(fileEnding)) {
                mimeType = "application/msword"; // word
            } else if (".ppt".equalsIgnoreCase(fileEnding) || ".pptx".equalsIgnoreCase(fileEnding)) {
                mimeType = "application/vnd.ms-powerpoint"; // powerpoint
            } else if (".xls".equalsIgnoreCase(fileEnding) || ".xlsx".equalsIgnoreCase(fileEnding)) {
                mimeType = "application/vnd.ms-excel"; // excel
            } else if (".tiff".equalsIgnoreCase(fileEnding) || ".tif".equalsIgnoreCase(fileEnding)) {
                mimeType = "image/tiff"; // picture
            } else if (".mp3".equalsIgnoreCase(fileEnding)) {
                mimeType = "audio/mpeg"; // music
            } else if (".wav".equalsIgnoreCase(fileEnding) || ".wave".equalsIgnoreCase(fileEnding)) {
                mimeType = "audio/vnd.wave"; // wave file
            }

        }

        // still null for unknown file endings

        return mimeType;
    }

    /**
     * Returns the text from the last dot onward, dot included: "a/b.tar.gz" gives ".gz", and a
     * name without a dot gives "". The dot is searched for in the whole path, so "dir.v2/readme"
     * gives ".v2/readme".
     */
    public static String getFileEnding(String fileLoc) {
        int lastIdx = fileLoc.lastIndexOf(".");
        return lastIdx == -1 ? "" : fileLoc.substring(lastIdx);
    }
}
