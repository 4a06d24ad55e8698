package com.norrirex.server.sql.lang;

/** L_VARBYTE of the TDS protocol: a DWORD byte count followed by the bytes. */
public class GenLVarByte {
    private final byte[] bytes;

    public GenLVarByte(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
