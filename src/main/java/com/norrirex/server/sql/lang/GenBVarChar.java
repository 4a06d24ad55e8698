package com.norrirex.server.sql.lang;

/**
 * B_VARCHAR of the TDS protocol: a BYTE character count followed by UTF-16LE text. Text beyond 255
 * characters is cut off on the wire; {@code null} is sent as an empty value.
 */
public class GenBVarChar {
    private final String string;

    public GenBVarChar(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
