/*
 * Pairs a ScanReading with a numeric interval and exposes the interval's midpoint and the
 * reading's sample time.
 */
package com.jalvotec.android;

public class ReadingRange {
    private float lowerBound;
    private float upperBound;
    private ScanReading reading;

    public void setLowerBound(float lowerBound) {
        this.lowerBound = lowerBound;
    }

    public void setUpperBound(float upperBound) {
        this.upperBound = upperBound;
    }

    public void setReading(ScanReading reading) {
        this.reading = reading;
    }

    public ScanReading getReading() {
        return reading;
    }

    /**
     * Example: bounds 2 and 6 give 4; bounds that were never set stay 0.
     */
    public float getMidpoint() {
        return (upperBound + lowerBound) / 2;
    }

    /**
     * Delegates to the reading, so setReading must be called first.
     */
    public long getSampledAt() {
        return reading.getSampledAt();
    }
}
