package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlSession;
import com.norrirex.server.sql.lang.PacketDataWriter;
import com.norrirex.server.sql.lang.PacketWriter;

import java.io.IOException;

/** The RETURNSTATUS token (0x79): the LONG return value of a procedure, here always 0. */
public class ReturnStatus implements PacketDataWriter {

    public ReturnStatus(SqlSession session) {
    }

    @Override
    public void write(PacketWriter w) throws IOException {
        w.writeByte(Token.RETURNSTATUS.getValue());
        w.writeInt(0);
    }
}
