/*
 * Builds ENVCHANGE tokens that tell the client a database, language, packet size or collation
 * changed. The constructors reduce their input to either two strings or two collations. write
 * picks the encoding from the type: raw collation bytes for SQL_COLLATION, and B_VARCHAR pairs for
 * every other type.
 */
package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlSession;
import com.norrirex.server.sql.lang.Collation;
import com.norrirex.server.sql.lang.GenBVarChar;
import com.norrirex.server.sql.lang.PacketDataWriter;
import com.norrirex.server.sql.lang.PacketWriter;

import java.io.IOException;

/**
 * The ENVCHANGE token (0xE3): USHORT length, BYTE type, then the new value and the old value, each a
 * B_VARCHAR, or a B_VARBYTE for the SQL collation.
 */
public class EnvChange implements PacketDataWriter {

    public enum Type {
        DATABASE(1),
        LANGUAGE(2),
        PACKET_SIZE(4),
        /**
         * Each value is the byte written as the change type.
         */
        SQL_COLLATION(7);

        private final int value;

        Type(int value) {
            this.value = value;
        }
    }

    private final Type type;
    private final String oldValue;
    private final String newValue;
    private final Collation oldCollation;
    private final Collation newCollation;

    private EnvChange(Type type, String oldValue, String newValue, Collation oldCollation, Collation newCollation) {
        this.type = type;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.oldCollation = oldCollation;
        this.newCollation = newCollation;
    }

    public EnvChange(SqlSession session, Type type, String oldValue, String newValue) {
        this(type, oldValue, newValue, null, null);
    }

    public EnvChange(SqlSession session, Type type, GenBVarChar oldValue, GenBVarChar newValue) {
        // Either GenBVarChar may be null; it is stored as a null string and passed on to
        // writeBVarChar.
        this(type, oldValue == null ? null : oldValue.getString(), newValue == null ? null : newValue.getString(), null, null);
    }

    public EnvChange(SqlSession session, Type type, Collation oldValue, Collation newValue) {
        this(type, null, null, oldValue, newValue);
    }

    @Override
    public void write(PacketWriter w) throws IOException {
        w.writeByte(Token.ENVCHANGE.getValue());
        if (type == Type.SQL_COLLATION) {
            // A missing collation is sent as a zero-length value rather than left out.
            byte[] n = newCollation == null ? new byte[0] : newCollation.toByteArray();
            byte[] o = oldCollation == null ? new byte[0] : oldCollation.toByteArray();
            // One type byte plus, for each value, one length byte and its bytes. A 5-byte new
            // collation and no old one give 1 + 1 + 5 + 1 + 0 = 8.
            w.writeUShort(1 + 1 + n.length + 1 + o.length);
            w.writeByte(type.value);
            w.writeByte(n.length);
            w.writeBytes(n);
            w.writeByte(o.length);
            w.writeBytes(o);
        } else {
            w.writeUShort(1 + PacketWriter.bVarCharSize(newValue) + PacketWriter.bVarCharSize(oldValue));
            w.writeByte(type.value);
            // The new value is written before the old one, in both branches.
            w.writeBVarChar(newValue);
            w.writeBVarChar(oldValue);
        }
    }
}
