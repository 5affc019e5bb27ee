/*
 * Serializable description of an analysis model: its id, name, type, a low-confidence flag, an
 * optional collection name and a list of attributes.
 */
package com.jalvotec.android.sdk.model;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.attribute.ScioAttribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@ScioApi
public class ScioModel implements Serializable {

    @ScioApi
    public enum Type {
        @ScioApi ESTIMATION,
        @ScioApi CLASSIFICATION,
        @ScioApi UNKNOWN
    }

    private String modelId;
    private String modelName;
    /**
     * Stays null when the four-argument constructor is used.
     */
    private String collectionName;
    private Type type;
    private boolean lowConfidence;
    /**
     * Every constructor starts this as an empty list, and getAttributes returns this same list, so
     * attributes are added through it.
     */
    private List<ScioAttribute> attributes;

    public ScioModel(String id, String name, Type type, boolean lowConfidence) {
        this.modelId = id;
        this.modelName = name;
        this.type = type;
        this.lowConfidence = lowConfidence;
        this.attributes = new ArrayList<ScioAttribute>();
    }

    public ScioModel(String id, String name, Type type, boolean lowConfidence, String collectionName) {
        // Delegates first, so the attribute list exists before the collection name is set.
        this(id, name, type, lowConfidence);
        this.collectionName = collectionName;
    }

    @ScioApi
    public String getId() {
        return modelId;
    }

    @ScioApi
    public String getName() {
        return modelName;
    }

    @ScioApi
    public List<ScioAttribute> getAttributes() {
        return attributes;
    }

    @ScioApi
    public String getCollectionName() {
        return collectionName;
    }

    @ScioApi
    public Type getType() {
        return type;
    }

    @ScioApi
    public boolean isLowConfidence() {
        return lowConfidence;
    }
}
