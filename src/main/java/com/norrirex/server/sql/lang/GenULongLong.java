package com.norrirex.server.sql.lang;

/** ULONGLONG of the TDS protocol: an unsigned 64-bit integer, kept in the bits of a long. */
public final class GenULongLong extends Number {
    private static final long serialVersionUID = 1L;

    private final long value;

    public GenULongLong(long value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        return (int) value;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public float floatValue() {
        return value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public String toString() {
        return Long.toUnsignedString(value);
    }
}
