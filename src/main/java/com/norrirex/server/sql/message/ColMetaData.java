/*
 * Describes the columns of a JDBC result set as a COLMETADATA token. The constructor turns each
 * ResultSetMetaData column into a ColumnData holding its label, TYPE_INFO and nullability, and
 * write sends the count followed by each column in the same order. The session only decides
 * whether text types get the server collation.
 */
package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlServer;
import com.norrirex.server.sql.SqlSession;
import com.norrirex.server.sql.lang.Collation;
import com.norrirex.server.sql.lang.GenBVarChar;
import com.norrirex.server.sql.lang.GenULong;
import com.norrirex.server.sql.lang.PacketDataWriter;
import com.norrirex.server.sql.lang.PacketRWException;
import com.norrirex.server.sql.lang.PacketWriter;
import com.norrirex.server.sql.lang.TypeInfo;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The COLMETADATA token (0x81): USHORT column count, then per column ULONG user type, USHORT flags
 * (Nullable 0x0001; read-only), TYPE_INFO and the B_VARCHAR column name. Text columns carry the server's
 * collation; without a session (no server) they carry an empty one.
 */
public class ColMetaData implements PacketDataWriter {
    /**
     * The only flag bit this class sets; all other flag bits go out as zero.
     */
    private static final int F_NULLABLE = 0x0001;

    /** A column of a result set, or a parameter of a procedure. */
    public static class ColumnData {
        private GenBVarChar columnName;
        private TypeInfo typeInfo;
        /**
         * Defaults to 0, since the constructor never sets a user type.
         */
        private GenULong userType = new GenULong(0);
        private boolean nullable;

        public ColumnData() {
        }

        public GenBVarChar getColumnName() {
            return columnName;
        }

        public void setColumnName(GenBVarChar columnName) {
            this.columnName = columnName;
        }

        public TypeInfo getTypeInfo() {
            return typeInfo;
        }

        public void setTypeInfo(TypeInfo typeInfo) {
            this.typeInfo = typeInfo;
        }

        public void setUserType(GenULong userType) {
            this.userType = userType;
        }

        public void setNullable(boolean nullable) {
            this.nullable = nullable;
        }
    }

    private final List<ColumnData> columns = new ArrayList<>();

    public ColMetaData(SqlSession session, ResultSetMetaData md) throws SQLException {
        // A null collation is what TypeInfo.forJdbcType receives when there is no session.
        Collation collation = session == null ? null : SqlServer.COLLATION;
        // JDBC columns are 1-based, so i runs from 1 to the count inclusive. A result set with no
        // columns yields a token carrying only the count 0.
        for (int i = 1; i <= md.getColumnCount(); i++) {
            ColumnData c = new ColumnData();
            // Uses the label, not the column name, so a column selected AS b is sent as b.
            c.setColumnName(new GenBVarChar(md.getColumnLabel(i)));
            c.setTypeInfo(TypeInfo.forJdbcType(md.getColumnType(i), md.getPrecision(i), md.getScale(i), collation));
            // Both columnNullable and columnNullableUnknown count as nullable; only columnNoNulls
            // clears the flag.
            c.setNullable(md.isNullable(i) != ResultSetMetaData.columnNoNulls);
            columns.add(c);
        }
    }

    /**
     * Returns the live list, so changes made through it show up in the next write.
     */
    List<ColumnData> getColumns() {
        return columns;
    }

    @Override
    public void write(PacketWriter w) throws PacketRWException, IOException {
        w.writeByte(Token.COLMETADATA.getValue());
        w.writeUShort(columns.size());
        for (ColumnData c : columns) {
            w.writeInt(c.userType.intValue());
            w.writeUShort(c.nullable ? F_NULLABLE : 0);
            // typeInfo and columnName must be non-null here; the constructor always sets both.
            c.typeInfo.write(w);
            w.writeBVarChar(c.columnName.getString());
        }
    }
}
