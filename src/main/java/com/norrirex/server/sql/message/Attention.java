package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlSession;
import com.norrirex.server.sql.lang.PacketDataReader;
import com.norrirex.server.sql.lang.PacketReader;

/** An ATTENTION message (packet type 0x06): the client cancels its running request. It has no payload. */
public class Attention implements PacketDataReader {

    public Attention(SqlSession session) {
    }

    @Override
    public void read(PacketReader r) {
    }
}
