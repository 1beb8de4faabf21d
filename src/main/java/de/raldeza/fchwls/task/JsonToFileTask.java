/*
 * Downloads a URL over HTTPS into a private file through FileManager on a background task, then
 * passes the HTTP status to a listener. The listener is called whether or not the download worked.
 * status stays 0 if an IOException happens before a response code is read.
 */
package de.raldeza.fchwls.task;

import android.content.Context;

import de.raldeza.fchwls.bitmap.AsyncTask;
import de.raldeza.fchwls.data.FileManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

public class JsonToFileTask extends AsyncTask<String, Void, Boolean> {
  private JsonListener listener;
  private final FileManager fileManager;

  private int status;

  public JsonToFileTask(Context context, JsonListener listener) {
    this.listener = listener;
    fileManager = new FileManager(context);
  }

  @Override
  protected Boolean doInBackground(String... params) {
    Boolean success = false;
    // Expects two parameters: the URL first, then the name of the private file.
    String url = params[0];
    String file = params[1];
    URL url_url;
    try {
      url_url = new URL(url);

      Timber.v("url: " + url_url + " to file: " + file);

      // The cast requires an https URL. A plain http URL gives a connection of another type.
      HttpsURLConnection urlConnection = (HttpsURLConnection) url_url
          .openConnection();
      status = urlConnection.getResponseCode();

      // success handling
      if (status == HttpsURLConnection.HTTP_OK) {
        // true is returned only after saveToPrivateFile has returned. A failure while saving lands
        // in the catch below if it is an IOException.
        fileManager.saveToPrivateFile(file, new BufferedInputStream(urlConnection.getInputStream()));
        return true;
      }

    } catch (IOException e) {
      e.printStackTrace();
    }

    Timber.v("response status: "+status);

    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    if(!success)
      Timber.v("retrieving of Json was unsuccessful");
    // The listener is called even on failure, so callers must check the status: 0 means no
    // response was read, and any other value means a non-200 answer.
    listener.receivedJson(status);
  }

  public interface JsonListener {
    void receivedJson(int status);
  }

  public static void getJson(Context context, String url, String file, JsonListener listener) {
    JsonToFileTask task = new JsonToFileTask(context, listener);
    // Uses the same serial executor as JsonTask, so these requests wait behind tasks already
    // queued there.
    task.executeOnExecutor(JsonTask.SERIAL_EXECUTOR, url, file);
  }
}
