/*
 * Wraps a signed Java short and reads it back as unsigned; every Number view is derived from
 * intValue.
 */
package com.norrirex.server.sql.lang;

/** USHORT of the TDS protocol: an unsigned 16-bit integer (0 to 65535). */
public final class GenUShort extends Number {
    private static final long serialVersionUID = 1L;

    private final short value;

    public GenUShort(short value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        // Masking undoes sign extension: short -1 gives 65535, and short -32768 gives 32768.
        return value & 0xFFFF;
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
