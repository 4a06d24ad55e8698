/*
 * Immutable holder for a boolean; `booleanValue` returns the primitive, and `objectValue` returns
 * it boxed.
 */
package com.norrirex.server.sql.lang;

/** bit (BITTYPE, BITNTYPE). */
public class SqlBit extends SqlType {
    private final boolean value;

    public SqlBit(boolean value) {
        this.value = value;
    }

    public boolean booleanValue() {
        return value;
    }

    @Override
    public Object objectValue() {
        return value;
    }
}
