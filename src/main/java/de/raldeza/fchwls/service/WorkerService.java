package de.raldeza.fchwls.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import de.raldeza.fchwls.R;
import de.raldeza.fchwls.net.NetManager;

import java.util.Locale;

import timber.log.Timber;

/**
 * Handles queued intents one at a time on the IntentService worker thread. Only the about download
 * action is acted upon.
 */
public class WorkerService extends IntentService {
  private static final String ACTION_DOWNLOAD_ABOUT = "de.raldeza.fchwls.systemsensor.action.DOWNLOAD_ABOUT";

  public WorkerService() {
    super("WorkerService");
  }

  /**
   * Starts this service to perform a download action. If
   * the service is already performing a task this action will be queued.
   *
   * @see IntentService
   */
  public static void downloadAbout(Context context) {
    Timber.d("download about start");
    Intent intent = new Intent(context, WorkerService.class);
    intent.setAction(ACTION_DOWNLOAD_ABOUT);
    context.startService(intent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Null intents and unknown actions are ignored.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_DOWNLOAD_ABOUT.equals(action)) {
        handleDownloadAbout();
      }
    }
  }

  /**
   * Download the about data for the anonymous brand in the worker thread.
   */
  private void handleDownloadAbout() {
    Timber.d("download about handle");
    // Lowercasing with Locale.US keeps the URL independent of the device locale, for example the
    // Turkish dotless i.
    final String url = getString(R.string.url_about,
        getString(R.string.anonymous_brand).toLowerCase(Locale.US));

    // The returned status is not used, so failures surface only in the log.
    new NetManager().retrieveAbout(url);
  }
}
