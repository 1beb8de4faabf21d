package de.raldeza.fchwls.net;

import de.raldeza.fchwls.data.DataManager;
import de.raldeza.fchwls.util.AppUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

/**
 * Runs HTTP requests and hands successful response bodies to the DataManager instance.
 */
public class NetManager {

  /**
   * Bound to the DataManager instance when this NetManager is created.
   */
  private DataManager mDataManager = DataManager.getInstance();

  /**
   * Pairs a request's result with its NetStatus. Instances are only created through the static
   * factories.
   */
  public static class Result<T> {

    public final T result;
    public final NetStatus status;

    /**
     * Creates a new instance of Result
     * @param result    result of the executed request
     * @param status    status the request execution
     */
    private Result(T result, NetStatus status) {
      this.result = result;
      this.status = status;
    }

    /**
     * Creates a new instance of a Result with the given data and status code
     * @param result    result of the executed request
     * @param statusCode status the request execution
     */
    private Result(T result, int statusCode) {
      this.result = result;
      status = new NetStatus(statusCode);
    }

    /**
     * Use this if the data is null
     * @return an empty Result with data null and UNKNOWN status
     */
    public static <T> Result<T> unknown() {
      // -1 maps to Status.UNKNOWN and lies outside the 200-299 success range.
      return new Result<>(null, -1);
    }

    /**
     * Use this if the request was not successful
     * @return an empty Result with data null and the given status code
     */
    public static <T> Result<T> notSucces(int status) {
      // A code not listed in NetStatus.Status keeps its number but gets UNKNOWN as its Status.
      return new Result<>(null, status);
    }

  }

  /**
   * Load the about data from the given URL and store it via the data manager
   */
  public NetStatus retrieveAbout(String url) {
    Timber.d("retrieve about data %s", url);
    NetStatus netStatus;

    try {
      // The request is sent when the response code is first read. Any IOException, including a
      // failed connection, yields status -1.
      HttpURLConnection response = executeHttpGet(url);
      netStatus = new NetStatus(response.getResponseCode());
      Timber.d("status: %s", netStatus);
      // parse response data in case of successful request
      if (netStatus.isSuccessful()) {
        // The body is read only for 2xx codes. Other codes return their status without touching
        // stored data.
        mDataManager.saveAbout(new BufferedInputStream(response.getInputStream()));
      }
    } catch (IOException e) {
      e.printStackTrace();
      // set status as unknown
      netStatus = new NetStatus(-1);
    }

    return netStatus;
  }


  /**
   * Open an HTTP connection to the URL built from the given elements
   *
   * @param urlElements the elements of the url to request the data from
   * @return the opened connection
   * @throws IOException in case of technical problems whilst execution the request
   */
  private HttpURLConnection executeHttpGet(Object... urlElements) throws IOException {
    String sUrl = AppUtil.createUrl(urlElements);
    Timber.d("get uf URL: %s", sUrl);
    // execute the HTTP request
    URL url = new URL(sUrl);
    // openConnection sends nothing yet. The cast requires an http or https URL.
    return (HttpURLConnection) url.openConnection();
  }

}
