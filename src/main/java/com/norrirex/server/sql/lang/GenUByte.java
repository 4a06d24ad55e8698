/*
 * Wraps a signed Java byte and reads it back as unsigned; every Number view is derived from
 * intValue.
 */
package com.norrirex.server.sql.lang;

/** BYTE of the TDS protocol: an unsigned 8-bit integer (0 to 255). */
public final class GenUByte extends Number {
    private static final long serialVersionUID = 1L;

    private final byte value;

    public GenUByte(byte value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        // Masking undoes sign extension: byte 0xFF (-1) gives 255, and byte 0x80 (-128) gives 128.
        return value & 0xFF;
    }

    @Override
    public long longValue() {
        return intValue();
    }

    @Override
    public float floatValue() {
        return intValue();
    }

    @Override
    public double doubleValue() {
        return intValue();
    }

    @Override
    public String toString() {
        return Integer.toString(intValue());
    }
}
