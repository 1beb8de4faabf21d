/*
 * Maps a file path and a display style to a drawable resource id for that file's type. The ending
 * comes from StringUtil.getFileEnding and is compared, ignoring case, against eleven endings (.jpg
 * and .jpeg share icons). Each known ending has three icons, picked by Type, and any other ending
 * falls through to the generic file icons.
 */
package de.raldeza.fchwls.util;

import android.support.annotation.DrawableRes;

import de.raldeza.fchwls.R;

public class DrawableUtil {
    private static final String TAG = StringUtil.getLogTag(DrawableUtil.class);
    /**
     * Selects the icon set: NORMAL uses the icon_ drawables, SQUARE the icon_square_ ones and
     * BADGE the ico_ ones.
     */
    public enum Type {
        NORMAL, SQUARE, BADGE
    }

    /**
     * type must not be null, since a switch on a null enum throws NullPointerException. Example:
     * "photo.JPEG" with SQUARE yields the ending ".JPEG", which matches ".jpeg" and returns
     * icon_square_jpg. Endings not listed here, such as ".docx" or ".tiff", get the generic icon,
     * although fileToMimeType knows them. A path with no dot, or whose last dot sits in a
     * directory name ("dir.v2/readme" gives ".v2/readme"), also ends up generic.
     */
    @DrawableRes
    public static int getDrawableForFile(String filePath, Type type) {
        // Default for NORMAL; the closing switch overrides it for the other two types.
        int drawableId = R.drawable.icon_file;

        String fileEnding = StringUtil.getFileEnding(filePath);

        // Each inner switch covers every Type constant. A constant added to Type would fall out of
        // these switches and, being missing from the final switch too, would return icon_file.
        if (".doc".equalsIgnoreCase(fileEnding)) {
            switch (type) {
                case NORMAL:
                    return R.drawable.icon_doc;
                case SQUARE:
                    return R.drawable.icon_square_doc;
                case BADGE:
                    return R.drawable.ico_doc;
            }
        }

        if (".jpg".equalsIgnoreCase(fileEnding) || ".jpeg".equalsIgnoreCase(fileEnding)) {
            switch (type) {
                case NORMAL:
                    return R.drawable.icon_jpg;
                case SQUARE:
                    return R.drawable.icon_square_jpg;
                case BADGE:
                    return R.drawable.ico_jpg;
            }
        }

        if (".mp4".equalsIgnoreCase(fileEnding)) {
            switch (type) {
                case NORMAL:
                    return R.drawable.icon_mp4;
                case SQUARE:
                    return R.drawable.icon_square_mp4;
                case BADGE:
                    return R.drawable.ico_mp4;
            }
        }

        if (".mp3".equalsIgnoreCase(fileEnding)) {
            switch (type) {
                case NORMAL:
                    return R.drawable.icon_mp3;
                case SQUARE:
                    return R.drawable.icon_square_mp3;
                case BADGE:
                    return R.drawable.ico_mp3;
            }
        }

        if (".pdf".equalsIgnoreCase(fileEnding)) {
            switch (type) {
                case NORMAL:
                    return R.drawable.icon_pdf;
                case SQUARE:
                    return R.drawable.icon_square_pdf;
                case BADGE:
                    return R.drawable.ico_pdf;
            }
        }

        if (".png".equalsIgnoreCase(fileEnding)) {
            switch (type) {
                case NORMAL:
                    return R.drawable.icon_png;
                case SQUARE:
                    return R.drawable.icon_square_png;
                case BADGE:
                    return R.drawable.ico_png;
            }
        }

        if (".ppt".equalsIgnoreCase(fileEnding)) {
            switch (type) {
                case NORMAL:
                    return R.drawable.icon_ppt;
                case SQUARE:
                    return R.drawable.icon_square_ppt;
                case BADGE:
                    return R.drawable.ico_ppt;
            }
        }

        if (".tif".equalsIgnoreCase(fileEnding)) {
            switch (type) {
                case NORMAL:
                    return R.drawable.icon_tif;
                case SQUARE:
                    return R.drawable.icon_square_tif;
                case BADGE:
                    return R.drawable.ico_tif;
            }
        }

        if (".wav".equalsIgnoreCase(fileEnding)) {
            switch (type) {
                case NORMAL:
                    return R.drawable.icon_wav;
                case SQUARE:
                    return R.drawable.icon_square_wav;
                case BADGE:
                    return R.drawable.ico_wav;
            }
        }

        if (".xls".equalsIgnoreCase(fileEnding)) {
            switch (type) {
                case NORMAL:
                    return R.drawable.icon_xls;
                case SQUARE:
                    return R.drawable.icon_square_xls;
                case BADGE:
                    return R.drawable.ico_xls;
            }
        }
        // unknown file ending => generic file icon
        switch (type) {
            // NORMAL keeps the icon_file default set at the top.
            case NORMAL:
                break;
            case SQUARE:
                drawableId = R.drawable.icon_square_file;
                break;
            case BADGE:
                drawableId = R.drawable.ico_file;
                break;
        }

        return drawableId;
    }


}
