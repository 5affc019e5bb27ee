/*
 * A single no-argument callback for reporting an error.
 */
package com.jalvotec.android;

@SuppressWarnings ("unused")
public interface ErrorCallback {

  public void onError();

}
