/*
 * Immutable holder for a double; `doubleValue` returns the primitive, and `objectValue` returns it
 * boxed as a Double.
 */
package com.norrirex.server.sql.lang;

/** float (FLT8TYPE, FLTNTYPE of length 8). */
public class SqlFloat extends SqlType {
    private final double value;

    public SqlFloat(double value) {
        this.value = value;
    }

    public double doubleValue() {
        return value;
    }

    @Override
    public Object objectValue() {
        return value;
    }
}
