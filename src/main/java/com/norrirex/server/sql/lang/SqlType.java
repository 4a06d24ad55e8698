package com.norrirex.server.sql.lang;

/**
 * A value of a TDS data type, as an RPC parameter brings it. SQL NULL is Java {@code null}, never an
 * instance of this class.
 */
public abstract class SqlType {

    /** The value as a Java object (Integer, String, BigDecimal, ...), for writing it back. */
    public abstract Object objectValue();

    public String stringValue() {
        return String.valueOf(objectValue());
    }

    @Override
    public String toString() {
        return stringValue();
    }
}
