/*
 * ENCRYPTION option values of a PRELOGIN message, mapped both ways between constant and wire
 * value. fromValue searches the constants in turn and throws EnumValueLookupException for a value
 * none of them holds, such as 0x04.
 */
package com.norrirex.server.sql.lang;

/** The ENCRYPTION option of a PRELOGIN message. */
public enum Encryption {
    ENCRYPT_OFF(0x00),
    ENCRYPT_ON(0x01),
    ENCRYPT_NOT_SUP(0x02),
    ENCRYPT_REQ(0x03),
    ENCRYPT_CLIENT_CERT_OFF(0x80),
    ENCRYPT_CLIENT_CERT_ON(0x81),
    ENCRYPT_CLIENT_CERT_REQ(0x83);

    private final int value;

    Encryption(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static Encryption fromValue(int value) throws EnumValueLookupException {
        for (Encryption e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        throw new EnumValueLookupException(Encryption.class, value);
    }
}
