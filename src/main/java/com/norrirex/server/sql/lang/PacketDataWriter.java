package com.norrirex.server.sql.lang;

import java.io.IOException;

/** A server message or token that writes itself through a {@link PacketWriter}. */
public interface PacketDataWriter {
    void write(PacketWriter w) throws PacketRWException, IOException;
}
