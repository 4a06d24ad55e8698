/*
 * Immutable holder for a 16-bit integer; `shortValue` returns the primitive, and `objectValue`
 * returns it boxed as a Short.
 */
package com.norrirex.server.sql.lang;

/** smallint (INT2TYPE, INTNTYPE of length 2). */
public class SqlSmallInt extends SqlType {
    private final short value;

    public SqlSmallInt(short value) {
        this.value = value;
    }

    public short shortValue() {
        return value;
    }

    @Override
    public Object objectValue() {
        return value;
    }
}
