/*
 * Mutable holder for calibration limits with no validation; every field starts at zero and takes
 * whatever its setter is given.
 */
package com.jalvotec.android;

public class CalibrationThresholds {
    private int scanDiff;
    private float tempDiff;
    private int timeDiff;
    private int minScansForNewBatch;
    /**
     * Milliseconds, compared with System.currentTimeMillis() in ScioCloudClient.checkCalibration;
     * a gap of more than a day in either direction triggers a refresh.
     */
    private long timestamp;

    public int getMinScansForNewBatch() {
        return minScansForNewBatch;
    }

    public void setMinScansForNewBatch(int minScansForNewBatch) {
        this.minScansForNewBatch = minScansForNewBatch;
    }


    public int getScanDiff() {
        return scanDiff;
    }

    public void setScanDiff(int scanDiff) {
        this.scanDiff = scanDiff;
    }

    public float getTempDiff() {
        return tempDiff;
    }

    public void setTempDiff(float tempDiff) {
        this.tempDiff = tempDiff;
    }

    public int getTimeDiff() {
        return timeDiff;
    }

    public void setTimeDiff(int timeDiff) {
        this.timeDiff = timeDiff;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
