package com.norrirex.server.sql.lang;

/** Thrown when a TDS message cannot be read or written because its content breaks the protocol. */
public class PacketRWException extends Exception {
    private static final long serialVersionUID = 1L;

    public PacketRWException(String format, Object... args) {
        super(String.format(format, args));
    }
}
