/*
 * Runs one HTTP call off the main thread and reports the outcome to an AsyncRequestTask callback.
 * sendRequest builds an OkHttp client with the shared timeout, executes the callback's request,
 * records the status and message, and may follow one 302 by hand. onPostExecute then picks a
 * callback method from the recorded status. A socket timeout moves the saved server index on and
 * is reported through onError, and other exceptions end in onResult(999).
 */
package com.jalvotec.android;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequestTask extends AsyncTask<String, Void, String> {

  /**
   * Static, so a change applies to every task that sends afterwards; connect, write and read
   * timeouts all use it.
   */
  public static int timeoutMillis = 10000;

  private static final TaggedLogger LOG = TaggedLogger.create(HttpRequestTask.class);
  private Response response;

  private AsyncRequestTask callback;
  private Integer responseCode;
  private String responseMessage;
  private Context context;
  private boolean followRedirects = false;

  public HttpRequestTask(Context context, AsyncRequestTask callback, boolean followRedirects) {
    this.callback = callback;
    this.context = context;
    this.followRedirects = followRedirects;
  }

  /**
   * Runs on a worker thread; the response fields written here are read by onPostExecute on the
   * main thread.
   */
  protected String doInBackground(String... args) {

    return sendRequest(args);
  }

  protected String sendRequest(String ... params) {

    String result = "";

    try {

      OkHttpClient client = new OkHttpClient.Builder()
        .followRedirects(followRedirects)
        .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
          .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .addInterceptor(new ContentEncodingInterceptor())
        .build();

      this.response = client.newCall(callback.getRequest()).execute();

      this.responseCode = response.code();
      this.responseMessage =  response.message();
      // string() reads and closes the body; this text is the result unless a redirect replaces it.
      result = response.body().string();

      result = followRedirect(result, client);

    } catch (SocketTimeoutException e) {
      // switch to the next server for following requests
      CloudPrefs cloudPrefs = new CloudPrefs(this.context);
      // Moves to the next API URL index with wrap-around: with two URLs, 0 becomes 1 and 1 becomes
      // 0.
      cloudPrefs.setServerIndex((cloudPrefs.getServerIndex() + 1) % ApiConfig.apiUrls.length);
      this.responseMessage = "timeout";
      // 666 marks a timeout, so deliverResult calls onError with the text read so far, which is
      // empty if the first call timed out.
      this.responseCode = 666;
    } catch (Exception ex) {

      // Other failures are logged and leave responseCode null, also when a status had been
      // received, so the caller gets onResult(999).
      LOG.debug("----> EXCEPTION <----- e=" + ex.toString());
      this.responseCode = null;
    }

    return result;
  }

  /**
   * Follows a 302 by hand only when the client does not, encoding spaces as %20. The result
   * becomes the second response's Location header, which may be null; its body is closed unread.
   */
  private String followRedirect(String result, OkHttpClient client) throws IOException {
    // If the second call also answers 302, that code stays set and deliverResult sends its
    // Location to onProgress.
    if (responseCode == 302) {
      String location = response.header("Location");

      if (!followRedirects && location != null) {

        location = location.replaceAll(" ", "%20");

        this.response = client.newCall(new Request.Builder().url(location).get().build()).execute();
        this.responseCode = response.code();
        this.responseMessage = response.message();

        result = response.header("Location");
        response.close();

      }

    }
    return result;
  }

  protected void onPostExecute(String result) {
    deliverResult(result);
  }

  protected void deliverResult(String result) {
    // Null is checked first because the comparisons below unbox responseCode and would throw on
    // null.
    if (responseCode == null) {
      callback.onResult(999, "", result);
      return;
    }

    if (responseCode == 666) {
      callback.onError(result);
      return;
    }

    // Any 2xx goes to onStatus, a remaining 302 to onProgress, and every other code to onResult
    // with its message.
    if (responseCode >= 200 && responseCode < 300) {
      callback.onStatus(result);

    } else if (responseCode == 302) {
      callback.onProgress(result);
    } else {
      callback.onResult(responseCode, responseMessage, result);
    }
  }

}
