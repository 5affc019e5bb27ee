/*
 * Error callback extended with a battery-status result and a completion notice.
 */
package com.jalvotec.android;

@SuppressWarnings ("unused")
public interface ScanCallback extends ErrorCallback {
  public void onResult(BatteryStatus batteryStatus);

  public void onComplete();
}
