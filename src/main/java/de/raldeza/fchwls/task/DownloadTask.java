/*
 * Downloads a URL to a file path on a background thread and reports the progress as a percentage.
 * The listener is told when the download starts and when it ends. downloadEnded gets the source
 * URL on success, a "Server returned HTTP" message for any status other than 200, and "error" for
 * any exception. When the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute,
 * so the listener gets no end call.
 */
package de.raldeza.fchwls.task;

import android.os.AsyncTask;

import de.raldeza.fchwls.util.StringUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

public class DownloadTask extends AsyncTask<String, Integer, String> {
  private final static String TAG = StringUtil.getLogTag(DownloadTask.class);

  private DownloadListener listener;

  public DownloadTask(DownloadListener listener) {
    this.listener = listener;
  }

  @Override
  protected String doInBackground(String... params) {
    // Checked before the try block, so a missing file path throws instead of ending with "error".
    if (params.length < 2)
      throw new IllegalArgumentException(
          "this download needs two parameters, a download uri and a file location");

    URL url;
    HttpURLConnection connection = null;

    InputStream input = null;
    OutputStream output = null;
    try {
      String url_s = params[0];
      String file = params[1];
      Timber.d("download " + url_s + " to " + file);

      url = StringUtil.createUrl(url_s);
      connection = (HttpURLConnection) url.openConnection();
      connection.connect();
      Timber.d("url: " + url.toString());

      // expect HTTP 200 OK, so we don't mistakenly save error report
      // instead of the file
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        // The finally block still runs on this early return and closes the connection.
        return "Server returned HTTP " + connection.getResponseCode()
            + " " + connection.getResponseMessage();
      }

      // this will be useful to display download percentage
      // might be -1: server did not report the length
      int fileLength = connection.getContentLength();

      // download the file
      input = connection.getInputStream();
      output = new FileOutputStream(file);

      // The file is copied in 4096-byte chunks, and total counts the bytes written so far.
      byte data[] = new byte[4096];
      long total = 0;
      int count;
      while ((count = input.read(data)) != -1) {
        // allow canceling
        if (isCancelled()) {
          input.close();
          return null;
        }
        total += count;
        // publishing the progress....
        if (fileLength > 0) // only if total length is known
          publishProgress((int) (total * 100 / fileLength));
        output.write(data, 0, count);
      }

      // a successful download reports the source url
      return url_s;
    } catch (Exception e) {
      e.printStackTrace();
      // Catches everything thrown inside the try block, including bad URLs and file errors, and
      // reduces it to one fixed message.
      return "error";
    } finally {
      try {
        // The output is closed before the input. An IOException while closing is ignored, and
        // disconnect still runs afterwards.
        if (output != null)
          output.close();
        if (input != null)
          input.close();
      } catch (IOException ignored) {
      }

      if (connection != null)
        connection.disconnect();
    }
  }

  @Override
  protected void onPostExecute(String result) {
    listener.downloadEnded(result);
  }

  @Override
  protected void onPreExecute() {
    // The listener is passed an empty string here, not the URL.
    listener.downloadStarted("");
  }


  /**
   * Runs on AsyncTask's serial executor, so downloads started this way run one after another.
   */
  public static DownloadTask downloadFile(String url, String file, DownloadListener listener) {
    DownloadTask task = new DownloadTask(listener);
    task.executeOnExecutor(SERIAL_EXECUTOR, url, file);
    return task;
  }

  public interface DownloadListener {
    void downloadStarted(String url);

    void downloadEnded(String message);
  }
}
