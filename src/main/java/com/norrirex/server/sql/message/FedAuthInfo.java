package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlSession;
import com.norrirex.server.sql.lang.PacketDataWriter;
import com.norrirex.server.sql.lang.PacketWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The FEDAUTHINFO token (0xEE): DWORD length, DWORD count, then per item BYTE id, DWORD data length and
 * DWORD data offset (from the count field on), then the UTF-16LE data. Items: STSURL 0x01, SPN 0x02.
 */
public class FedAuthInfo implements PacketDataWriter {
    private static final int STSURL = 0x01;
    private static final int SPN = 0x02;

    private String stsUrl;
    private String spn;

    public FedAuthInfo(SqlSession session) {
    }

    public void setStsUrl(String stsUrl) {
        this.stsUrl = stsUrl;
    }

    public void setSpn(String spn) {
        this.spn = spn;
    }

    @Override
    public void write(PacketWriter w) throws IOException {
        byte[] sts = stsUrl.getBytes(StandardCharsets.UTF_16LE);
        byte[] sp = spn.getBytes(StandardCharsets.UTF_16LE);
        int dataOffset = 4 + 2 * 9;

        w.writeByte(Token.FEDAUTHINFO.getValue());
        w.writeInt(dataOffset + sts.length + sp.length);
        w.writeInt(2);
        w.writeByte(STSURL);
        w.writeInt(sts.length);
        w.writeInt(dataOffset);
        w.writeByte(SPN);
        w.writeInt(sp.length);
        w.writeInt(dataOffset + sts.length);
        w.writeBytes(sts);
        w.writeBytes(sp);
    }
}
