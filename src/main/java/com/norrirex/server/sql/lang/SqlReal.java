/*
 * Immutable holder for a float; `floatValue` returns the primitive, and `objectValue` returns it
 * boxed as a Float.
 */
package com.norrirex.server.sql.lang;

/** real (FLT4TYPE, FLTNTYPE of length 4). */
public class SqlReal extends SqlType {
    private final float value;

    public SqlReal(float value) {
        this.value = value;
    }

    public float floatValue() {
        return value;
    }

    @Override
    public Object objectValue() {
        return value;
    }
}
