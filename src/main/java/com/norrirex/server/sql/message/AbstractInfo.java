/*
 * Serializes ERROR and INFO tokens. Subclasses pass the number, state, class and message text to
 * the constructor, which also captures the session's server name. write then emits the token with
 * a length prefix computed from the same pieces it goes on to write.
 */
package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlSession;
import com.norrirex.server.sql.lang.GenUSVarChar;
import com.norrirex.server.sql.lang.PacketDataWriter;
import com.norrirex.server.sql.lang.PacketWriter;

import java.io.IOException;

/**
 * The ERROR (0xAA) and INFO (0xAB) tokens: USHORT length, LONG number, BYTE state, BYTE class, US_VARCHAR
 * message, B_VARCHAR server name, B_VARCHAR procedure name and LONG line number.
 */
public abstract class AbstractInfo implements PacketDataWriter {
    private final Token token;
    private final int number;
    private final byte state;
    private final byte severity;
    private final GenUSVarChar msgText;
    private final String serverName;

    protected AbstractInfo(SqlSession session, Token token, int number, byte state, int severity, String msgText) {
        this.token = token;
        this.number = number;
        this.state = state;
        this.severity = (byte) severity;
        this.msgText = new GenUSVarChar(msgText);
        // Without a session the server name is empty, so a message can still be built before or
        // outside a session.
        this.serverName = session == null ? "" : session.getServerName().getString();
    }

    public GenUSVarChar getMsgText() {
        return msgText;
    }

    @Override
    public void write(PacketWriter w) throws IOException {
        String msg = msgText.getString();
        w.writeByte(token.getValue());
        // Must equal the bytes written below. A 3-character message adds 2 + 6, and the number,
        // state, class and line number add 10 fixed bytes, plus the two B_VARCHAR sizes. Changing
        // any written field means changing this sum.
        w.writeUShort(4 + 1 + 1 + 2 + 2 * msg.length() + PacketWriter.bVarCharSize(serverName) + PacketWriter.bVarCharSize("") + 4);
        w.writeInt(number);
        w.writeByte(state);
        w.writeByte(severity);
        w.writeUSVarChar(msg);
        w.writeBVarChar(serverName);
        // The procedure name is always empty and the line number is always 0.
        w.writeBVarChar("");
        w.writeInt(0);
    }

    @Override
    public String toString() {
        return String.format("Msg %d, Level %d, State %d: %s", number, severity, state, msgText);
    }
}
