/*
 * Immutable holder for a `java.sql.Timestamp`; `timestampValue` and `objectValue` both return the
 * instance given to the constructor.
 */
package com.norrirex.server.sql.lang;

/** datetime and smalldatetime (DATETIMETYPE, DATETIM4TYPE, DATETIMNTYPE). */
public class SqlDatetime extends SqlType {
    private final java.sql.Timestamp value;

    public SqlDatetime(java.sql.Timestamp value) {
        this.value = value;
    }

    public java.sql.Timestamp timestampValue() {
        return value;
    }

    @Override
    public Object objectValue() {
        return value;
    }
}
