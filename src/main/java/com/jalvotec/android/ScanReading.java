/*
 * Serializable record of one scan's three sample strings and its sample time; unless
 * skipDeviceInfo is set, it also copies the device's id, tag config and that device's last
 * reading, kept as whiteReading.
 */
package com.jalvotec.android;

import java.io.Serializable;
import java.util.Date;

public class ScanReading implements Serializable {
    private String sample;
    private String sampleDark;

    private String sampleGradient;
    private String deviceId;
    private String i2sTagConfig;
    /**
     * A nested ScanReading, so serializing one reading also serializes the reading stored here and
     * whatever that one holds.
     */
    private ScanReading whiteReading;
    private long sampledAt;
    private int sequence;


    public ScanReading(ScioDevice device, String sample, String sampleDark, String sampleGradient, boolean skipDeviceInfo) {

        // Stamps the reading with the current wall-clock time in milliseconds.
        this(device, sample, sampleDark, sampleGradient, new Date().getTime(), skipDeviceInfo);
    }

    public ScanReading(ScioDevice device, String sample, String sampleDark, String sampleGradient, long sampledAt, boolean skipDeviceInfo) {
        this.sample = sample;
        this.sampleDark = sampleDark;
        this.sampledAt = sampledAt;
        this.sampleGradient = sampleGradient;
        // With skipDeviceInfo true the device is never touched, so it may be null, and the three
        // device-derived fields stay null.
        if (!skipDeviceInfo) {
            // i2sTagConfig holds the device's I2S tag config.
            this.i2sTagConfig = device.getI2sTagConfig();
            this.deviceId = device.getDeviceId();
            this.whiteReading = device.getLastReading();
        }
    }


    public String getSample() {
        return sample;
    }

    public String getSampleDark() {
        return sampleDark;
    }

    public long getSampledAt() {
        return sampledAt;
    }

    public String getSampleGradient() {
        return sampleGradient;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getI2sTagConfig() {
        return i2sTagConfig;
    }

    public ScanReading getWhiteReading() {
        return whiteReading;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
