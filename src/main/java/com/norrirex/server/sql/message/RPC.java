package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlSession;
import com.norrirex.server.sql.lang.EnumValueLookupException;
import com.norrirex.server.sql.lang.GenBVarChar;
import com.norrirex.server.sql.lang.GenUSVarChar;
import com.norrirex.server.sql.lang.PacketDataReader;
import com.norrirex.server.sql.lang.PacketRWException;
import com.norrirex.server.sql.lang.PacketReader;
import com.norrirex.server.sql.lang.SqlType;
import com.norrirex.server.sql.lang.TypeInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A remote procedure call (packet type 0x03): ALL_HEADERS, USHORT NameLenProcID (0xFFFF: a USHORT ProcID
 * follows, else the name's character count and the name), USHORT OptionFlags, then the parameters, each a
 * B_VARCHAR name, a BYTE status, TYPE_INFO and the value. Only the first call of a batch of calls is read.
 */
public class RPC implements PacketDataReader {
    private static final int BATCH_FLAG = 0xFF;
    private static final int NO_EXEC_FLAG = 0xFE;

    /** The ids of the system procedures a client may call by number. */
    public enum ProcID {
        Sp_Cursor(1),
        Sp_CursorOpen(2),
        Sp_CursorPrepare(3),
        Sp_CursorExecute(4),
        Sp_CursorPrepExec(5),
        Sp_CursorUnprepare(6),
        Sp_CursorFetch(7),
        Sp_CursorOption(8),
        Sp_CursorClose(9),
        Sp_ExecuteSql(10),
        Sp_Prepare(11),
        Sp_Execute(12),
        Sp_PrepExec(13),
        Sp_PrepExecRpc(14),
        Sp_Unprepare(15);

        private final int value;

        ProcID(int value) {
            this.value = value;
        }

        static ProcID fromValue(int value) throws EnumValueLookupException {
            for (ProcID p : values()) {
                if (p.value == value) {
                    return p;
                }
            }
            throw new EnumValueLookupException(ProcID.class, value);
        }
    }

    /** A parameter of a call, or one declared in the {@code @params} of sp_executesql. */
    public static class ParameterData {
        private GenBVarChar name;
        private int status;
        private TypeInfo typeInfo;
        private SqlType value;

        public ParameterData() {
        }

        public GenBVarChar getName() {
            return name;
        }

        public void setName(GenBVarChar name) {
            this.name = name;
        }

        public TypeInfo getTypeInfo() {
            return typeInfo;
        }

        public void setTypeInfo(TypeInfo typeInfo) {
            this.typeInfo = typeInfo;
        }

        /** The value, or null for SQL NULL. */
        public SqlType getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.format("%s %s = %s", name, typeInfo == null ? null : typeInfo.getType(), value);
        }
    }

    private ProcID procID;
    private GenUSVarChar procName;
    private final List<ParameterData> parameters = new ArrayList<>();

    public RPC(SqlSession session) {
    }

    @Override
    public void read(PacketReader r) throws PacketRWException, IOException {
        SqlBatch.skipAllHeaders(r);

        int nameLen = r.readUShort();
        if (nameLen == 0xFFFF) {
            int id = r.readUShort();
            try {
                procID = ProcID.fromValue(id);
            } catch (EnumValueLookupException e) {
                throw new PacketRWException("Invalid RPC: %s", e.getMessage());
            }
        } else {
            procName = new GenUSVarChar(r.readUnicode(nameLen));
        }
        r.readUShort(); // option flags

        while (r.remaining() > 0 && r.peekByte() != BATCH_FLAG && r.peekByte() != NO_EXEC_FLAG) {
            ParameterData p = new ParameterData();
            p.name = new GenBVarChar(r.readBVarChar());
            p.status = r.readByte();
            p.typeInfo = TypeInfo.read(r);
            p.value = p.typeInfo.readValue(r);
            parameters.add(p);
        }
    }

    /** The id of the called system procedure, or null when the procedure is called by name. */
    public ProcID getProcID() {
        return procID;
    }

    public GenUSVarChar getProcName() {
        return procName;
    }

    public List<ParameterData> getParameters() {
        return parameters;
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("<RPC proc=\"%s\">", StringEscapeUtils.escapeXml(procID != null ? procID.name() : String.valueOf(procName))));
        for (ParameterData p : parameters) {
            sb.append(String.format("<Param name=\"%s\" type=\"%s\" status=\"%d\">%s</Param>",
                    StringEscapeUtils.escapeXml(p.name.getString()), p.typeInfo.getType(), p.status,
                    p.value == null ? "" : StringEscapeUtils.escapeXml(p.value.stringValue())));
        }
        return sb.append("</RPC>").toString();
    }

    @Override
    public String toString() {
        return String.format("%s{proc = %s, parameters = %s}",
                getClass().getSimpleName(), procID != null ? procID : procName, parameters);
    }
}
