/*
 * Writes one output parameter as a RETURNVALUE token. Callers fill the fields through the setters,
 * then write emits them in a fixed order: the token byte, ordinal, name, status, user type, flags,
 * the type description and, last, the value, encoded by the same TypeInfo that described it.
 * Ordinal, status, user type and type info are used without null checks, so they must be set
 * before write; name and value may be null.
 */
package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlSession;
import com.norrirex.server.sql.lang.GenBVarChar;
import com.norrirex.server.sql.lang.GenULong;
import com.norrirex.server.sql.lang.GenUShort;
import com.norrirex.server.sql.lang.PacketDataWriter;
import com.norrirex.server.sql.lang.PacketRWException;
import com.norrirex.server.sql.lang.PacketWriter;
import com.norrirex.server.sql.lang.SqlType;
import com.norrirex.server.sql.lang.TypeInfo;

import java.io.IOException;

/**
 * The RETURNVALUE token (0xAC): USHORT ordinal, B_VARCHAR name, BYTE status, ULONG user type, USHORT
 * flags, TYPE_INFO and the value of an output parameter.
 */
public class ReturnValue implements PacketDataWriter {
    /**
     * Written as the flags word for every return value, whatever its type.
     */
    private static final int F_NULLABLE = 0x0001;

    public enum Status {
        OUTPUT(0x01);

        private final int value;

        Status(int value) {
            this.value = value;
        }
    }

    private GenUShort paramOrdinal;
    private GenBVarChar paramName;
    private Status status;
    private GenULong userType;
    private TypeInfo typeInfo;
    private SqlType value;

    public ReturnValue(SqlSession session) {
    }

    public void setParamOrdinal(GenUShort paramOrdinal) {
        this.paramOrdinal = paramOrdinal;
    }

    public void setParamName(GenBVarChar paramName) {
        this.paramName = paramName;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setUserType(GenULong userType) {
        this.userType = userType;
    }

    public void setTypeInfo(TypeInfo typeInfo) {
        this.typeInfo = typeInfo;
    }

    public void setValue(SqlType value) {
        this.value = value;
    }

    @Override
    public void write(PacketWriter w) throws PacketRWException, IOException {
        w.writeByte(Token.RETURNVALUE.getValue());
        w.writeUShort(paramOrdinal.intValue());
        w.writeBVarChar(paramName == null ? null : paramName.getString());
        // The status byte is the enum's code, so OUTPUT writes 0x01.
        w.writeByte(status.value);
        w.writeInt(userType.intValue());
        w.writeUShort(F_NULLABLE);
        typeInfo.write(w);
        // The value is unwrapped to a plain object for the TypeInfo to encode; a null value goes
        // through as null.
        typeInfo.writeValue(w, value == null ? null : value.objectValue());
    }
}
