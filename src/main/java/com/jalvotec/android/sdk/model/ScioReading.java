/*
 * Serializable wrapper that copies fields from a ScanReading. When a white reading is present, it
 * links to another ScioReading built from that reading, forming a chain.
 */
package com.jalvotec.android.sdk.model;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.ScanReading;

import java.io.Serializable;

@ScioApi
public class ScioReading implements Serializable {

    private String id;
    private String name;
    private long timestamp;
    private String description;
    private String sourceId;
    private String sourceName;
    private ScioReading nextReading;

    public ScioReading(ScanReading reading) {
        this.id = reading.getSample();
        this.name = reading.getSampleDark();
        this.timestamp = reading.getSampledAt();
        this.description = reading.getSampleGradient();
        // The source fields and nextReading stay null unless a white reading exists. The recursion
        // ends at the first reading without one, so a chain of two white readings gives three
        // linked objects.
        if (reading.getWhiteReading() != null) {
            this.sourceName = reading.getI2sTagConfig();
            this.sourceId = reading.getDeviceId();
            this.nextReading = new ScioReading(reading.getWhiteReading());
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getDescription() {
        return description;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getSourceName() {
        return sourceName;
    }

    /**
     * Null at the end of the chain; follow it repeatedly to walk every linked reading.
     */
    public ScioReading getNextReading() {
        return nextReading;
    }
}
