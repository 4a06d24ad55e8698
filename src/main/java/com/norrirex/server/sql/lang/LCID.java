package com.norrirex.server.sql.lang;

/** Windows locale ids used in collations. */
public enum LCID {
    English(0x0409);

    private final int value;

    LCID(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
