package com.jalvotec.android.sdk.model.attribute;

import com.jalvotec.android.ScioApi;

/**
 * Represents a string attribute
 *
 * <br>
 * Example of ScioStringAttribute:
 * <br>- Favorite food of mice: KONA
 */
@ScioApi
public class ScioStringAttribute extends ScioAttribute<String> {

    /**
     * constructor of ScioStringAttribute
     * @param _id - attribute id
     */
    @ScioApi
    public ScioStringAttribute(String _id) {
        super(_id);
    }

    /**
     * constructor of ScioStringAttribute
     * @param _id - attribute id
     * @param _value - attribute value
     *
     */
    @ScioApi
    public ScioStringAttribute(String _id, String _value) {
        super(_id);
        // Called after super, so the id is already set; a null string is kept as null.
        setValue(_value);
    }

    /**
     * get the type of ScioStringAttribute
     * @return attribute type
     */
    @ScioApi
    @Override
    public AttributeType getAttributeType() {
        // Must stay in step with the String type argument.
        return AttributeType.STRING;
    }
}
