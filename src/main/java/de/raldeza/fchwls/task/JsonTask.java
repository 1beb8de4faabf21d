/*
 * Fetches the body of a URL as a string on a background thread and gives it, with the HTTP status,
 * to a listener. This happens only for a 200 response. For other statuses the error body is read
 * and logged, but the listener is not called. It is also not called for a null URL or after an
 * IOException.
 */
package de.raldeza.fchwls.task;

import android.os.AsyncTask;

import de.raldeza.fchwls.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class JsonTask extends AsyncTask<String, Void, Boolean> {
  private final static String TAG = StringUtil.getLogTag(JsonTask.class);

  private String response;
  private JsonListener listener;
  private int status;

  public JsonTask(JsonListener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... params) {
    // Stays false on every path except the 200 branch, which returns true directly.
    Boolean success = false;
    String url = params[0];
    Timber.d("url: " + url);
    // The result is checked for null below, and a null URL ends the task without any request.
    URL url_url = StringUtil.createUrl(url);

    if (url_url != null) {
      try {
        HttpURLConnection urlConnection = (HttpURLConnection) url_url
            .openConnection();
        status = urlConnection.getResponseCode();

        // success handling
        if (status == HttpURLConnection.HTTP_OK) {
          InputStream response = new BufferedInputStream(
              urlConnection.getInputStream());
          this.response = IOUtils.toString(response);
          // The connection is closed only after the whole body has been read into a string.
          urlConnection.disconnect();
          return true;
        } else {
          InputStream response = urlConnection.getErrorStream();
          // A response without a body, such as 204, has no error stream.
          this.response = response == null ? null : IOUtils.toString(response);
          urlConnection.disconnect();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }

      // Reached only after a non-200 response or an IOException, because the success branch has
      // already returned.
      Timber.v("response: " + response + " status: " + status);
    } else {
      Timber.d("url is null, cannot execute!");
    }

    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    // response and status were written on the background thread and are read here on the main
    // thread after doInBackground has finished.
    if (success) {
      listener.receiveJson(response, status);
    } else {
      Timber.d("could not execute json task");
    }
  }

  public interface JsonListener {
    void receiveJson(String json, int status);
  }

  public static void getJson(String url, JsonListener listener) {
    JsonTask task = new JsonTask(listener);
    // The serial executor queues this request behind any other task on it.
    task.executeOnExecutor(SERIAL_EXECUTOR, url);
  }
}
