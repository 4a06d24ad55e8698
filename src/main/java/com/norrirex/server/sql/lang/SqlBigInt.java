/*
 * Immutable holder for a 64-bit integer; `longValue` and `objectValue` both return the value given
 * to the constructor.
 */
package com.norrirex.server.sql.lang;

/** bigint (INT8TYPE, INTNTYPE of length 8). */
public class SqlBigInt extends SqlType {
    private final long value;

    public SqlBigInt(long value) {
        this.value = value;
    }

    public long longValue() {
        return value;
    }

    @Override
    public Object objectValue() {
        return value;
    }
}
