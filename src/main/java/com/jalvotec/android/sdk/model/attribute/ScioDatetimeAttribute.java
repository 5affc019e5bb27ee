package com.jalvotec.android.sdk.model.attribute;

import com.jalvotec.android.ScioApi;

import java.util.Date;

/**
 * Represents a datetime attribute
 *
 * <br>
 * Example of ScioDatetimeAttribute:
 * <br>- 2012/05/25 11:56:00
 */
@ScioApi
public class ScioDatetimeAttribute extends ScioAttribute<Date> {

    /**
     * constructor of ScioDatetimeAttribute
     * @param _id - attribute id
     */
    @ScioApi
    public ScioDatetimeAttribute(String _id) {
        super(_id);
    }

    /**
     * constructor of ScioDatetimeAttribute
     * @param _id - attribute id
     * @param _value - attribute value
     *
     */
    @ScioApi
    public ScioDatetimeAttribute(String _id, Date _value) {
        super(_id);
        // Called after super, so the id is already set; a null Date is kept as null.
        setValue(_value);
    }

    /**
     * get the type of ScioDatetimeAttribute
     * @return attribute type
     */
    @ScioApi
    @Override
    public AttributeType getAttributeType() {
        // Must stay in step with the Date type argument.
        return AttributeType.DATE_TIME;
    }
}
