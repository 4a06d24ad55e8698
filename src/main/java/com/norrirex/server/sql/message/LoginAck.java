package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlServer;
import com.norrirex.server.sql.SqlSession;
import com.norrirex.server.sql.lang.GenUByte;
import com.norrirex.server.sql.lang.PacketDataWriter;
import com.norrirex.server.sql.lang.PacketWriter;

import java.io.IOException;

/**
 * The LOGINACK token (0xAD): USHORT length, BYTE interface, DWORD TDS version (big-endian), B_VARCHAR
 * program name and the server version (major, minor, build high byte, build low byte).
 */
public class LoginAck implements PacketDataWriter {
    private final GenUByte sqlInterface;

    public LoginAck(SqlSession session, GenUByte sqlInterface) {
        this.sqlInterface = sqlInterface;
    }

    @Override
    public void write(PacketWriter w) throws IOException {
        String progName = SqlServer.PROG_NAME.getString();
        int version = SqlServer.TDS_VERSION.getValue();
        int build = SqlServer.BUILD.intValue();

        w.writeByte(Token.LOGINACK.getValue());
        // The length counts the bytes after it: 1 for the interface, 4 for the TDS version, the
        // program name, and 4 for the server version.
        w.writeUShort(1 + 4 + PacketWriter.bVarCharSize(progName) + 4);
        w.writeByte(sqlInterface.intValue());
        // The TDS version is written big-endian by hand, most significant byte first.
        w.writeBytes(new byte[] {(byte) (version >>> 24), (byte) (version >>> 16), (byte) (version >>> 8), (byte) version});
        w.writeBVarChar(progName);
        w.writeByte(SqlServer.MAJOR_VERSION.intValue());
        w.writeByte(SqlServer.MINOR_VERSION.intValue());
        // The build is split into two bytes, e.g. 1234 (0x04D2) is sent as 4 and then 210.
        w.writeByte(build >> 8);
        w.writeByte(build);
    }
}
