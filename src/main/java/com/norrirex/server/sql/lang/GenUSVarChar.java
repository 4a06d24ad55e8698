package com.norrirex.server.sql.lang;

/** US_VARCHAR of the TDS protocol: a USHORT character count followed by UTF-16LE text. */
public class GenUSVarChar {
    private final String string;

    public GenUSVarChar(String string) {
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
