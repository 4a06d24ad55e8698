package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlSession;
import com.norrirex.server.sql.lang.GenLVarByte;
import com.norrirex.server.sql.lang.PacketDataReader;
import com.norrirex.server.sql.lang.PacketRWException;
import com.norrirex.server.sql.lang.PacketReader;

import java.io.IOException;

/**
 * A FEDAUTH_TOKEN message (packet type 0x08): DWORD data length, then the token as an L_VARBYTE (the
 * UTF-16LE access token) and an optional 32-byte nonce.
 */
public class FedAuthToken implements PacketDataReader {
    private GenLVarByte token;

    public FedAuthToken(SqlSession session) {
    }

    @Override
    public void read(PacketReader r) throws PacketRWException, IOException {
        r.readInt();
        token = new GenLVarByte(r.readBytes(r.readInt()));
    }

    public GenLVarByte getToken() {
        return token;
    }
}
