package com.norrirex.server.sql.lang;

/** US_VARBYTE of the TDS protocol: a USHORT byte count followed by the bytes. */
public class GenUSVarByte {
    private final byte[] bytes;

    public GenUSVarByte(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
