/*
 * Holds an unsigned byte in a short, so 0 to 255 stay positive; `objectValue` returns that Short.
 */
package com.norrirex.server.sql.lang;

/** tinyint (INT1TYPE, INTNTYPE of length 1): unsigned, 0 to 255. */
public class SqlTinyInt extends SqlType {
    private final short value;

    public SqlTinyInt(short value) {
        this.value = value;
    }

    public byte byteValue() {
        return (byte) value;
    }

    @Override
    public Object objectValue() {
        return value;
    }
}
