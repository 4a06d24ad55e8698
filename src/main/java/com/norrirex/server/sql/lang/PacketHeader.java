/*
 * Models the TDS packet header and converts it to and from its 8 bytes. parse builds a header from
 * received bytes, mapping the type byte through Type.fromValue, and toByteArray writes the fields
 * back in the same layout. A new header starts with status NORMAL, length 8, SPID 0 and packet id
 * 1, but has no type, so setType must come before toByteArray. Length and SPID are big-endian,
 * unlike the little-endian payload.
 */
package com.norrirex.server.sql.lang;

/**
 * The 8-byte header of a TDS packet: Type, Status, Length (big-endian, header included), SPID
 * (big-endian), PacketID and Window.
 */
public class PacketHeader {
    public static final int SIZE = 8;

    public enum Type {
        SQL_BATCH(0x01),
        PRE_TDS7_LOGIN(0x02),
        RPC(0x03),
        TABULAR(0x04),
        ATTENTION(0x06),
        BULK_LOAD(0x07),
        FED_AUTH_TOKEN(0x08),
        TRANSACTION_MANAGER(0x0E),
        TDS7_LOGIN(0x10),
        SSPI(0x11),
        PRE_LOGIN(0x12);

        private final GenUByte value;

        Type(int value) {
            // Stored as a GenUByte so that fromValue compares the unsigned value; every code fits
            // in one byte.
            this.value = new GenUByte((byte) value);
        }

        public GenUByte getValue() {
            return value;
        }

        public static Type fromValue(int value) throws EnumValueLookupException {
            for (Type t : values()) {
                if (t.value.intValue() == value) {
                    return t;
                }
            }
            throw new EnumValueLookupException(Type.class, value);
        }
    }

    /** Status bits; EOM marks the last packet of a message. */
    public enum StatusFlag {
        NORMAL(0x00),
        EOM(0x01),
        IGNORE(0x02),
        RESET_CONNECTION(0x08),
        RESET_CONNECTION_SKIP_TRAN(0x10);

        private final byte value;

        StatusFlag(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    private Type type;
    private GenUByte status = new GenUByte(StatusFlag.NORMAL.getValue());
    /**
     * The length counts the 8 header bytes, so a header with no payload has length SIZE.
     */
    private GenUShort length = new GenUShort((short) SIZE);
    private GenUShort spid = new GenUShort((short) 0);
    private GenUByte packetID = new GenUByte((byte) 1);
    private GenNull window = GenNull.NULL;

    public PacketHeader() {
    }

    /** Parses the 8 bytes of a header as {@code SqlSocket.nextPacket()} returns them. */
    public static PacketHeader parse(byte[] b) throws PacketRWException {
        // b must hold at least 7 bytes; byte 7, the Window, is not read and the field stays
        // GenNull.NULL.
        PacketHeader h = new PacketHeader();
        try {
            // Masking gives 0 to 255 to match GenUByte.intValue; an unknown type ends parsing with
            // a PacketRWException that carries the lookup message.
            h.type = Type.fromValue(b[0] & 0xFF);
        } catch (EnumValueLookupException e) {
            throw new PacketRWException("Invalid packet header: %s", e.getMessage());
        }
        // The raw byte is kept, so any combination of status bits passes through.
        h.status = new GenUByte(b[1]);
        // Big-endian: bytes 0x00 0x20 give 32. The short cast keeps the bits, and GenUShort reads
        // 0xFF 0xFF back as 65535.
        h.length = new GenUShort((short) (((b[2] & 0xFF) << 8) | (b[3] & 0xFF)));
        h.spid = new GenUShort((short) (((b[4] & 0xFF) << 8) | (b[5] & 0xFF)));
        h.packetID = new GenUByte(b[6]);
        return h;
    }

    public byte[] toByteArray() {
        int len = length.intValue();
        int id = spid.intValue();
        // The casts to byte keep the low 8 bits of each shifted value, so length 4096 is written
        // as 0x10 0x00; the last byte is always 0.
        return new byte[] {
                (byte) type.getValue().intValue(), (byte) status.intValue(),
                (byte) (len >>> 8), (byte) len,
                (byte) (id >>> 8), (byte) id,
                (byte) packetID.intValue(), 0};
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public GenUByte getStatus() {
        return status;
    }

    public void setStatus(GenUByte status) {
        this.status = status;
    }

    public GenUShort getLength() {
        return length;
    }

    public void setLength(GenUShort length) {
        this.length = length;
    }

    public void setSPID(GenUShort spid) {
        this.spid = spid;
    }

    public GenUByte getPacketID() {
        return packetID;
    }

    public void setPacketID(GenUByte packetID) {
        this.packetID = packetID;
    }

    public void setWindow(GenNull window) {
        this.window = window;
    }

    @Override
    public String toString() {
        return String.format("%s{type = %s, status = %s, length = %s, spid = %s, packetID = %s, window = %s}",
                getClass().getSimpleName(), type, status, length, spid, packetID, window);
    }
}
