package com.jalvotec.android.sdk.model.attribute;

import com.jalvotec.android.ScioApi;

import java.io.Serializable;

/**
 * Represent scio attribute
 * provide : label, units, confidence, value
 *
 * <br>
 * ScioAttribute could be of different types
 * <ol>
 * <li>See {@link com.jalvotec.android.sdk.model.attribute.ScioNumericAttribute}
 * <li>See {@link com.jalvotec.android.sdk.model.attribute.ScioDatetimeAttribute}
 * <li>See {@link com.jalvotec.android.sdk.model.attribute.ScioStringAttribute}
 * </ol>
 */
@ScioApi
public abstract class ScioAttribute<T> implements Serializable {

    /**
     * Assigned only by the constructor; no setter or getter in this class changes or exposes it,
     * and subclasses cannot reach it because it is private.
     */
    private String attributeId;
    private String label;
    private String units;
    /**
     * Subclasses fix T to Date, Double or String; getAttributeType must name the matching kind.
     */
    private T value;
    /**
     * Boxed so it stays null until setConfidence is called.
     */
    private Double confidence;

    /**
     * Type of a ScioAttribute
     */
    @ScioApi
    public enum AttributeType {
        /**
         * Attribute of numeric type
         */
        @ScioApi NUMERIC,
        /**
         * Attribute of string type
         */
        @ScioApi STRING,
        /**
         * Attribute of date time type
         */
        @ScioApi DATE_TIME
    }

    /**
     * constructor of ScioAttribute
     * @param _id - attribute id
     *
     */
    @ScioApi
    public ScioAttribute(String _id) {
        this.attributeId = _id;
    }

    /**
     * get the type of ScioAttribute
     * @return attribute type
     */
    @ScioApi
    abstract public AttributeType getAttributeType();

    /**
     * get attribute confidence
     * @return attribute confidence
     */
    @ScioApi
    public Double getConfidence() { return confidence; }

    /**
     * get attribute label
     * @return attribute label
     */
    @ScioApi
    public String getLabel() { return label; }

    /**
     * get attribute units
     * @return attribute units
     */
    @ScioApi
    public String getUnits() {
        return units;
    }

    /**
     * get attribute value
     * @return attribute value
     */
    @ScioApi
    public T getValue() {
        return value;
    }


    /**
     * Setters do no checks; null is stored as given.
     */
    public void setConfidence(Double _confidence) {
        this.confidence = _confidence;
    }

    public void setUnits(String _units) {
        this.units = _units;
    }

    public void setValue(T _value) {
        this.value = _value;
    }

    public void setLabel(String _label) {
        this.label = _label;
    }
}
