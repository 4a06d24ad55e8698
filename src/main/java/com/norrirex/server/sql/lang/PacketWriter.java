package com.norrirex.server.sql.lang;

import com.norrirex.server.sql.SqlSession;
import com.norrirex.server.sql.SqlSocket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Buffers the tokens of one server message and cuts it into packets of the session's packet size.
 * Full packets leave with the EOM bit cleared; {@link #flush()} sends the rest with the status the
 * header holds then (the callers set EOM), even when nothing is left, so the client always gets the
 * end of the message. The primitives write in the protocol's little-endian order.
 */
public class PacketWriter {
    private final SqlSocket socket;
    private final PacketHeader header;
    private final byte[] buf;
    private int count;

    public PacketWriter(SqlSession session, PacketHeader header) {
        this(session.getSqlSocket(), header, session.getPacketSize());
    }

    public PacketWriter(SqlSocket socket, PacketHeader header, int packetSize) {
        this.socket = socket;
        this.header = header;
        this.buf = new byte[packetSize - PacketHeader.SIZE];
    }

    public void write(PacketDataWriter token) throws PacketRWException, IOException {
        token.write(this);
    }

    public void flush() throws PacketRWException, IOException {
        sendPacket(true);
        socket.flush(header);
    }

    public void writeByte(int b) throws IOException {
        if (count == buf.length) {
            sendPacket(false);
        }
        buf[count++] = (byte) b;
    }

    public void writeUShort(int v) throws IOException {
        writeByte(v);
        writeByte(v >>> 8);
    }

    public void writeInt(int v) throws IOException {
        writeUShort(v);
        writeUShort(v >>> 16);
    }

    public void writeLong(long v) throws IOException {
        writeInt((int) v);
        writeInt((int) (v >>> 32));
    }

    public void writeBytes(byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            if (count == buf.length) {
                sendPacket(false);
            }
            int n = Math.min(b.length - off, buf.length - count);
            System.arraycopy(b, off, buf, count, n);
            count += n;
            off += n;
        }
    }

    public void writeUnicode(String s) throws IOException {
        writeBytes(s.getBytes(StandardCharsets.UTF_16LE));
    }

    /** B_VARCHAR; {@code null} is written as an empty value, text beyond 255 characters is cut off. */
    public void writeBVarChar(String s) throws IOException {
        s = bVarChar(s);
        writeByte(s.length());
        writeUnicode(s);
    }

    public void writeUSVarChar(String s) throws IOException {
        s = s == null ? "" : s;
        writeUShort(s.length());
        writeUnicode(s);
    }

    /** The number of bytes {@link #writeBVarChar(String)} writes. */
    public static int bVarCharSize(String s) {
        return 1 + 2 * bVarChar(s).length();
    }

    private static String bVarChar(String s) {
        return s == null ? "" : s.length() > 255 ? s.substring(0, 255) : s;
    }

    private void sendPacket(boolean last) throws IOException {
        GenUByte status = header.getStatus();
        if (!last) {
            header.setStatus(new GenUByte((byte) (status.intValue() & ~PacketHeader.StatusFlag.EOM.getValue())));
        }
        header.setLength(new GenUShort((short) (PacketHeader.SIZE + count)));
        socket.writePacket(header, Arrays.copyOf(buf, count));
        header.setStatus(status);
        count = 0;
    }
}
