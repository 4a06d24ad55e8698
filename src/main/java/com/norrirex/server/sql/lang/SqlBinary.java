/*
 * Holds raw bytes; `objectValue` returns the array as it is, and `stringValue` renders it as hex,
 * e.g. {0x0A, 0xFF} gives "0x0AFF".
 */
package com.norrirex.server.sql.lang;

import java.util.HexFormat;

/** binary, varbinary and image. */
public class SqlBinary extends SqlType {
    private final byte[] value;

    public SqlBinary(byte[] value) {
        this.value = value;
    }

    @Override
    public Object objectValue() {
        return value;
    }

    @Override
    public String stringValue() {
        return "0x" + HexFormat.of().withUpperCase().formatHex(value);
    }
}
