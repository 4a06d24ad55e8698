package com.norrirex.server.sql.lang;

/** A field of the TDS protocol that is always zero, such as the Window byte of a packet header. */
public final class GenNull {
    public static final GenNull NULL = new GenNull();

    private GenNull() {
    }

    @Override
    public String toString() {
        return "NULL";
    }
}
