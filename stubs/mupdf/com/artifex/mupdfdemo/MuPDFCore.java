package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for MuPDF's native PDF renderer, which no registry serves. It opens only files that
 * begin like a PDF and draws a page as a plain white sheet; it renders no PDF content.
 */
public class MuPDFCore {

    private static final byte[] PDF_MAGIC = "%PDF-".getBytes(StandardCharsets.US_ASCII);

    public MuPDFCore(Context context, String filename) throws Exception {
        byte[] head = new byte[PDF_MAGIC.length];
        try (InputStream in = new FileInputStream(filename)) {
            if (in.read(head) != head.length || !Arrays.equals(head, PDF_MAGIC)) {
                throw new Exception("Cannot open document: " + filename);
            }
        } catch (IOException e) {
            throw new Exception("Cannot open document: " + filename, e);
        }
    }

    public void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH,
                         Cookie cookie) {
        bm.eraseColor(Color.WHITE);
    }

    public void updatePage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH,
                           Cookie cookie) {
        drawPage(bm, page, pageW, pageH, patchX, patchY, patchW, patchH, cookie);
    }

    /**
     * Releases the native document; the stand-in holds none, as the file is closed once checked.
     */
    public void onDestroy() {
    }

    /**
     * Lets a caller abort a render in the native library; the stand-in renders at once.
     */
    public class Cookie {

        /**
         * Releases the native cookie; the stand-in holds none.
         */
        public void destroy() {
        }
    }
}
