package com.zennenix.sdk.model;

import java.io.Serializable;

/**
 * An action of a template. It travels inside ZennenixTemplateModel's parcel, hence Serializable.
 */
public class ZennenixAction implements Serializable {

    private String type;
    private String value;
    private String valueType;

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean hasValue() {
        return value != null && !value.isEmpty();
    }

    public String getValueType() {
        return valueType;
    }
}
