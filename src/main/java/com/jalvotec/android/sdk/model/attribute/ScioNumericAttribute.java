package com.jalvotec.android.sdk.model.attribute;

import com.jalvotec.android.ScioApi;

/**
 * Represents a numeric attribute
 *
 * <br>
 * Example of ScioNumericAttributes:
 * <br>- 7.2 % fat
 */
@ScioApi
public class ScioNumericAttribute extends ScioAttribute<Double> {

    /**
     * constructor of ScioNumericAttribute
     * @param _id - attribute id
     */
    @ScioApi
    public ScioNumericAttribute(String _id) {
        super(_id);
    }

    /**
     * constructor of ScioNumericAttribute
     * @param _id - attribute id
     * @param _value - attribute value
     *
     */
    @ScioApi
    public ScioNumericAttribute(String _id, double _value) {
        super(_id);
        // The primitive is boxed here, so this constructor never leaves the value null; the
        // one-argument constructor does.
        setValue(_value);
    }

    /**
     * get the type of ScioNumericAttribute
     * @return attribute type
     */
    @ScioApi
    @Override
    public AttributeType getAttributeType() {
        // Must stay in step with the Double type argument.
        return AttributeType.NUMERIC;
    }
}
