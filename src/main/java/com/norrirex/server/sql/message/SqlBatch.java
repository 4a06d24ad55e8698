package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlSession;
import com.norrirex.server.sql.lang.GenUSVarChar;
import com.norrirex.server.sql.lang.PacketDataReader;
import com.norrirex.server.sql.lang.PacketRWException;
import com.norrirex.server.sql.lang.PacketReader;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;

/** An SQL batch message (packet type 0x01): ALL_HEADERS, then the UTF-16LE text up to the end of the message. */
public class SqlBatch implements PacketDataReader {
    private GenUSVarChar sqlText;

    public SqlBatch(SqlSession session) {
    }

    @Override
    public void read(PacketReader r) throws PacketRWException, IOException {
        skipAllHeaders(r);
        sqlText = new GenUSVarChar(r.readUnicode(r.remaining() / 2));
    }

    /** Skips ALL_HEADERS: a DWORD total length, itself included, and the headers. */
    static void skipAllHeaders(PacketReader r) throws PacketRWException, IOException {
        int total = r.readInt();
        r.readBytes(total - 4);
    }

    public GenUSVarChar getSqlText() {
        return sqlText;
    }

    public String toXml() {
        return String.format("<SqlBatch><SqlText>%s</SqlText></SqlBatch>", StringEscapeUtils.escapeXml(sqlText.getString()));
    }

    @Override
    public String toString() {
        return String.format("%s{sqlText = %s}", getClass().getSimpleName(), sqlText);
    }
}
