package com.norrirex.server.sql.lang;

/** Thrown when a protocol value has no constant in the enum that should hold it. */
public class EnumValueLookupException extends Exception {
    private static final long serialVersionUID = 1L;

    public EnumValueLookupException(Class<?> enumClass, int value) {
        super(String.format("Unknown %s value %d (0x%X).", enumClass.getSimpleName(), value, value));
    }
}
