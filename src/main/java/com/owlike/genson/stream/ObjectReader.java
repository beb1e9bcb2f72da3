package com.owlike.genson.stream;

import java.io.Closeable;

/**
 * A pull-style reader over a stream of values, objects and arrays.
 */
public interface ObjectReader extends Closeable {

    /**
     * Advances the reader and returns the type of the element it moved to.
     */
    ValueType next();

    boolean hasNext();

    /**
     * Type of the current element; valueAsString reads the value according to this type.
     */
    ValueType getValueType();

    ObjectReader beginObject();

    ObjectReader endObject();

    ObjectReader beginArray();

    ObjectReader endArray();

    /**
     * @return name of this element.
     */
    String name();

    String metadata(String name);

    ObjectReader nextObjectMetadata();

    /**
     * Retrieves the value of the element depending on the current value type.
     * 
     * @return value of the element.
     */
    String valueAsString();

    short valueAsShort();

    int valueAsInt();

    long valueAsLong();

    float valueAsFloat();

    double valueAsDouble();

    boolean valueAsBoolean();

    byte[] valueAsByteArray();

    /**
     * Skips the current value.
     * 
     * @return this, allows chaining.
     */
    ObjectReader skipValue();
}
