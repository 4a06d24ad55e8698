package com.norrirex.server.sql.lang;

/** TDS protocol versions, as the LOGINACK token carries them (big-endian). */
public enum TdsVersion {
    TDS74(0x74000004);

    private final int value;

    TdsVersion(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
