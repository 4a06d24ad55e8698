/*
 * Maps each server response token to its one-byte tag, which the token writers emit through
 * getValue as the first byte.
 */
package com.norrirex.server.sql.message;

/** The token types of a TDS server response. */
public enum Token {
    RETURNSTATUS(0x79),
    COLMETADATA(0x81),
    ERROR(0xAA),
    INFO(0xAB),
    RETURNVALUE(0xAC),
    LOGINACK(0xAD),
    ROW(0xD1),
    ENVCHANGE(0xE3),
    SSPI(0xED),
    FEDAUTHINFO(0xEE),
    DONE(0xFD),
    DONE_PROC(0xFE),
    DONE_IN_PROC(0xFF);

    private final int value;

    Token(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
