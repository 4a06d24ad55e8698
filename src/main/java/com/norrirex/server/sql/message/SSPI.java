/*
 * Writes an SSPI token holding the bytes given to setSSPI, which must be called before write: the
 * token byte, then the byte count as an unsigned 16-bit length, then the bytes themselves.
 */
package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlSession;
import com.norrirex.server.sql.lang.GenUSVarByte;
import com.norrirex.server.sql.lang.PacketDataWriter;
import com.norrirex.server.sql.lang.PacketWriter;

import java.io.IOException;

/** The SSPI token (0xED): a US_VARBYTE security token of the server's authentication leg. */
public class SSPI implements PacketDataWriter {
    private GenUSVarByte sspi;

    public SSPI(SqlSession session) {
    }

    public void setSSPI(GenUSVarByte sspi) {
        this.sspi = sspi;
    }

    @Override
    public void write(PacketWriter w) throws IOException {
        byte[] b = sspi.getBytes();
        w.writeByte(Token.SSPI.getValue());
        w.writeUShort(b.length);
        w.writeBytes(b);
    }
}
