/*
 * Static helpers for hashing text to a lowercase hex SHA-1 string, checking whether the device has
 * a connected active network, and joining URL parts with single slashes. SHA1 hashes the UTF-8
 * bytes of the text and passes the 20-byte digest to convertToHex, which gives 40 hex characters.
 */
package de.raldeza.fchwls.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppUtil {
    private static final String URL_SEPARATOR = "/";

    /**
     * Writes each byte as two lowercase hex digits, high half first: the do-while runs twice, once
     * with the shifted half and once with b & 0x0F. The 0x0F mask drops the sign bits that >>>
     * keeps after the byte is widened to int, so byte -1 gives "ff" and 0x3F gives "3f".
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf= new StringBuilder();
        for (byte b : data) {
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] textBytes = text.getBytes("UTF-8");
        md.update(textBytes, 0, textBytes.length);
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network at all.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }

    public static String createUrl(Object... urlElements) {
        String s = "";
        if (urlElements.length == 0) {
            s = "";
        }else {
            StringBuilder url = new StringBuilder(urlElements[0].toString());
            if (urlElements.length > 1) {
                for (int i = 1; i < urlElements.length; i++) {
                    boolean startWith = urlElements[i].toString().startsWith(URL_SEPARATOR);
                    boolean endsWith = urlElements[i].toString().endsWith(URL_SEPARATOR);

                    if (!startWith && !url.toString().endsWith(URL_SEPARATOR)) {
                        url.append(URL_SEPARATOR);
                    }

                    if (startWith && endsWith) {
                        url.append(urlElements[i].toString().substring(1));
                    } else {
                        url.append(urlElements[i]);
                    }
                }
            }
            s = url.toString();
        }

        return s;
    }
}
