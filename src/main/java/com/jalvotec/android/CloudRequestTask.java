package com.jalvotec.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

/**
 * Runs the request of an AsyncRequestTask in the background and routes its result back to it,
 * without following redirects. With showDialog an indeterminate progress dialog shows while the
 * request runs. A dialog needs an Activity and the main thread: from any other context or thread
 * the request runs without one.
 */
class CloudRequestTask extends HttpRequestTask {

  private ProgressDialog dialog;

  public CloudRequestTask(Context context, AsyncRequestTask callback, boolean showDialog) {
    super(context, callback, false);

    if (showDialog && context instanceof Activity && Looper.myLooper() == Looper.getMainLooper()) {
      dialog = new ProgressDialog(context);
      dialog.setIndeterminate(true);
    }
  }

  @Override
  protected void onPreExecute() {
    if (dialog != null) {
      dialog.show();
    }
  }

  @Override
  protected void onPostExecute(String result) {
    // The dialog is gone before the callback hears of the result.
    if (dialog != null) {
      dialog.dismiss();
    }
    super.onPostExecute(result);
  }
}
