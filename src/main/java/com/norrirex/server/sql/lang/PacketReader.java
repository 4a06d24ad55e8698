/*
 * Gathers one client message from the socket and reads typed values from it. The constructor takes
 * packets from SqlSocket.nextPacket, with the header bytes at index 0 and the payload at index 1.
 * It parses the first header only and keeps reading until a packet's status has the EOM bit,
 * appending each payload. Each read method first checks through need that enough bytes remain, so
 * a short message raises PacketRWException, then advances the shared buffer position.
 */
package com.norrirex.server.sql.lang;

import com.norrirex.server.sql.SqlSession;
import com.norrirex.server.sql.SqlSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads one client message: the packets up to the one with the EOM status, their payloads joined.
 * The primitives read the payload in the protocol's little-endian order.
 */
public class PacketReader {
    private final PacketHeader header;
    private final ByteBuffer data;

    public PacketReader(SqlSession session) throws IOException, PacketRWException {
        this(session.getSqlSocket());
    }

    public PacketReader(SqlSocket socket) throws IOException, PacketRWException {
        byte[][] packet = socket.nextPacket();
        header = PacketHeader.parse(packet[0]);

        ByteArrayOutputStream payload = new ByteArrayOutputStream(packet[1].length);
        payload.write(packet[1]);
        // Tests the raw status byte of the latest packet, so a first packet with EOM set is a
        // whole message and the loop never runs.
        while ((packet[0][1] & PacketHeader.StatusFlag.EOM.getValue()) == 0) {
            packet = socket.nextPacket();
            payload.write(packet[1]);
        }
        // Little-endian order makes getShort read the bytes 0x34 0x12 as 0x1234.
        data = ByteBuffer.wrap(payload.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The header of the message's first packet. */
    public PacketHeader getHeader() {
        return header;
    }

    public <T extends PacketDataReader> T read(T msg) throws PacketRWException, IOException {
        msg.read(this);
        return msg;
    }

    public int remaining() {
        return data.remaining();
    }

    /** The next unsigned byte, without consuming it. */
    public int peekByte() throws PacketRWException {
        need(1);
        // The absolute get leaves the position where it was.
        return data.get(data.position()) & 0xFF;
    }

    public int readByte() throws PacketRWException {
        need(1);
        return data.get() & 0xFF;
    }

    public int readUShort() throws PacketRWException {
        need(2);
        return data.getShort() & 0xFFFF;
    }

    public int readInt() throws PacketRWException {
        need(4);
        // No mask here, so 0xFFFFFFFF reads as -1.
        return data.getInt();
    }

    public long readLong() throws PacketRWException {
        need(8);
        return data.getLong();
    }

    public byte[] readBytes(int n) throws PacketRWException, IOException {
        need(n);
        byte[] b = new byte[n];
        data.get(b);
        return b;
    }

    /** {@code chars} UTF-16LE characters. */
    public String readUnicode(int chars) throws PacketRWException, IOException {
        // Two bytes per character: a count of 5 reads 10 bytes. A count large enough to wrap chars
        // * 2 negative is rejected by need.
        return new String(readBytes(chars * 2), StandardCharsets.UTF_16LE);
    }

    public String readBVarChar() throws PacketRWException, IOException {
        return readUnicode(readByte());
    }

    public String readUSVarChar() throws PacketRWException, IOException {
        return readUnicode(readUShort());
    }

    private void need(int n) throws PacketRWException {
        // The n < 0 check rejects a negative count, such as a wrapped readUnicode length, before
        // new byte[n] is reached.
        if (n < 0 || n > data.remaining()) {
            throw new PacketRWException("Unexpected end of %s message: %d bytes needed at offset %d, %d left.",
                    header.getType(), n, data.position(), data.remaining());
        }
    }
}
