/*
 * Holds an unsigned 32-bit value in a long, so longValue and doubleValue are never negative.
 */
package com.norrirex.server.sql.lang;

/** ULONG (DWORD) of the TDS protocol: an unsigned 32-bit integer. */
public final class GenULong extends Number {
    private static final long serialVersionUID = 1L;

    private final long value;

    public GenULong(long value) {
        // The mask keeps the low 32 bits: -1 becomes 4294967295, and 0x100000005L becomes 5.
        this.value = value & 0xFFFFFFFFL;
    }

    @Override
    public int intValue() {
        // Narrowing returns the raw bits, so 4294967295 reads as -1 here.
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
        return Long.toString(value);
    }
}
