package de.raldeza.fchwls.data;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

/**
 * Simple File manager for Files relevant for the application.
 * Additional to public files this class can access private file data of the application as well.
 */
public class FileManager {
    private Context mContext;

    public FileManager(Context pContext) {
        mContext = pContext;
    }

    /**
     * @param pFileLocation public file location
     * @return public {@link File} referencing the requested pFileLocation.
     */
    public File getPublicFile(String pFileLocation) {
        // Used as given: absolute, or relative to the process working directory.
        return new File(pFileLocation);
    }

    /**
     * Private files are supposed to be application private (no other application can read these!) for this apps internal storage
     * is used.
     *
     * @param pFileLocation private file location
     * @return the private {@link File}
     */
    public File getPrivateFile(String pFileLocation) {
        // Resolved below the app's internal files directory.
        return new File(mContext.getFilesDir(), pFileLocation);
    }

    /**
     * returns the content of a private file.
     *
     * @param pFileLocation private file location
     * @return content of the private file or {@code null} if no file was found. Don't forget closing the stream!
     */
    public InputStream getPrivateFileContent(String pFileLocation) {
        Timber.v("read from file \"%s\"", pFileLocation);
        FileInputStream lInput = null;
        try {
            // openFileInput accepts a plain name only; a path separator makes it throw
            // IllegalArgumentException.
            lInput = mContext.openFileInput(pFileLocation);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return lInput;
    }

    /**
     * Copies the content of pContent to the public file referenced by pFileLocation.
     *
     * @param pFileLocation public file location
     * @param pContent      content for the public file (will be closed by this method).
     * @return {@code true} if the whole content was saved
     */
    public synchronized boolean saveToPublicFile(String pFileLocation, InputStream pContent) {
        FileOutputStream lOutput = null;
        try {
            // Truncates an existing file. A missing parent directory raises FileNotFoundException,
            // which is caught here and reported as false.
            lOutput = new FileOutputStream(getPublicFile(pFileLocation));
            ByteStreams.copy(pContent, lOutput);
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;

        } finally {
            // Both streams are closed even on failure, so the caller must not reuse pContent.
            IOUtils.closeQuietly(lOutput);
            IOUtils.closeQuietly(pContent);
        }
    }

    /**
     * Copies the content of pContent to the private file referenced by pFileLocation.
     *
     * @param pFileLocation private file location
     * @param pContent      content for the private file (will be closed by this method).
     */
    public synchronized void saveToPrivateFile(String pFileLocation, InputStream pContent) {
        // Logs the stream's toString, not the bytes.
        Timber.v("save to file \"%s\" content: \"%s\"", pFileLocation, pContent);

        FileOutputStream lOutput = null;
        try {
            // MODE_PRIVATE replaces any existing content instead of appending.
            lOutput = mContext.openFileOutput(pFileLocation, Context.MODE_PRIVATE);
            ByteStreams.copy(pContent, lOutput);

        } catch (IOException e) {
            e.printStackTrace();
            // a partly written file is not left to be read as valid
            if (lOutput != null)
                mContext.deleteFile(pFileLocation);
        } finally {
            IOUtils.closeQuietly(lOutput);
            IOUtils.closeQuietly(pContent);
        }
    }

    /**
     * Check for file existence.
     *
     * @param pFileLocation private file location
     * @return {@code true} if the private file exists
     */
    public boolean existPrivateFile(String pFileLocation) {
        return getPrivateFile(pFileLocation).exists();
    }

    /**
     * Check for file existence.
     *
     * @param pFileLocation public file location
     * @return {@code true} if the public file exists
     */
    public boolean existPublicFile(String pFileLocation) {
        return getPublicFile(pFileLocation).exists();
    }

    /**
     * deletes the requested private file if it exists.
     *
     * @param pFileLocation private file location
     */
    public void deletePrivateFile(String pFileLocation) {
        if (existPrivateFile(pFileLocation)) {
            File lFile = getPrivateFile(pFileLocation);
            // The delete result is ignored.
            lFile.delete();
        }
    }

    /**
     * If the pFileLocation denotes a directory, the children get
     * deleted recursively. The directory persists though. A file will have been deleted after
     * a call to this method.
     *
     * @param pFileLocation public file location
     */
    public void deletePublicFile(String pFileLocation) {
        if (existPublicFile(pFileLocation)) {
            File lFile = getPublicFile(pFileLocation);

            if (lFile.isDirectory()) {
                // Recursion empties nested directories, but every directory itself, including
                // pFileLocation, remains.
                for (File lChildFile : lFile.listFiles()) {
                    try {
                        deletePublicFile(lChildFile.getCanonicalPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                boolean lSuccess = lFile.delete();
                Timber.d("delete file: %s success: %s", pFileLocation, lSuccess);
            }
        } else
            Timber.d("file location did not exist: %s", pFileLocation);
    }


    public long getAvailableSpace(String pFilePath) {
        StatFs lStatFs = new StatFs(pFilePath);
        long lAvailableSizeBytes;

        // getAvailableBytes exists from API 18. Older devices multiply block size by free blocks
        // in long arithmetic, for example 4096 × 3,000,000 = 12,288,000,000, which would overflow
        // an int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            lAvailableSizeBytes = lStatFs.getAvailableBytes();
        } else {
            long lBlocksize = lStatFs.getBlockSize();
            long lAvailableBlocks = lStatFs.getAvailableBlocks();
            lAvailableSizeBytes = lBlocksize * lAvailableBlocks;
        }

        return lAvailableSizeBytes;
    }


    public Date getModificationDatePrivate(String pFileLoc) {
        File lFile = getPrivateFile(pFileLoc);
        // lastModified returns 0 for a missing file, giving the epoch date rather than an error.
        return new Date(lFile.lastModified());
    }

    public Date getModificationDate(String pFileLoc) {
        File lFile = getPublicFile(pFileLoc);
        return new Date(lFile.lastModified());
    }
}
