/*
 * Immutable holder for a `java.util.UUID`; `uuidValue` and `objectValue` both return the instance
 * given to the constructor.
 */
package com.norrirex.server.sql.lang;

/** uniqueidentifier (GUIDTYPE). */
public class SqlGuid extends SqlType {
    private final java.util.UUID value;

    public SqlGuid(java.util.UUID value) {
        this.value = value;
    }

    public java.util.UUID uuidValue() {
        return value;
    }

    @Override
    public Object objectValue() {
        return value;
    }
}
