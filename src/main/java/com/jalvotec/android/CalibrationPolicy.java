/*
 * Enumerates seven calibration policy values with no behaviour attached.
 */
package com.jalvotec.android;

@SuppressWarnings ("unused")
public enum CalibrationPolicy {
  NO_NEED,
  NEVER,
  TIME_THRESHOLD,
  TEMP_THRESHOLD,
  USER,
  EXCEED_SCANS_LIMIT,
  EXCEED_BEFORE_BATCH_SCAN_LIMIT;
}
