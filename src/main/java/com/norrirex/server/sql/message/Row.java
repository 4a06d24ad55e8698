/*
 * Builds a ROW token from the current row of a JDBC result set. The constructor reads all columns
 * at once and keeps plain Java values, choosing each JDBC getter from the column's TDS type in the
 * shared ColMetaData. Later, write emits the token byte and passes each stored value, in column
 * order, to that column's TypeInfo. The result set must be on the wanted row when the constructor
 * runs, and the metadata must still list the same columns when write runs.
 */
package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlSession;
import com.norrirex.server.sql.lang.PacketDataWriter;
import com.norrirex.server.sql.lang.PacketRWException;
import com.norrirex.server.sql.lang.PacketWriter;
import com.norrirex.server.sql.lang.TypeInfo;

import java.io.IOException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.List;

/**
 * The ROW token (0xD1): one value per column of the COLMETADATA, in the column's TDS type. The values
 * are taken from the result set's current row when the token is made.
 */
public class Row implements PacketDataWriter {
    private final ColMetaData md;
    private final Object[] values;
    private final int rowNum;

    public Row(SqlSession session, ColMetaData md, ResultSet rs, int rowNum) throws SQLException {
        this.md = md;
        this.rowNum = rowNum;

        List<ColMetaData.ColumnData> columns = md.getColumns();
        values = new Object[columns.size()];
        // JDBC indexes start at 1, while the array and list start at 0, so the third column is rs
        // index 3 and values[2].
        for (int i = 1; i <= values.length; i++) {
            Object v;
            switch (columns.get(i - 1).getTypeInfo().getType()) {
                case BITNTYPE:
                    v = rs.getBoolean(i);
                    break;
                case INTNTYPE:
                    v = rs.getLong(i);
                    break;
                case FLTNTYPE:
                    v = rs.getDouble(i);
                    break;
                case DECIMALNTYPE:
                case NUMERICNTYPE:
                    v = rs.getBigDecimal(i);
                    break;
                // Date and time values are turned into java.time types, with a null check first
                // because JDBC returns null for SQL NULL.
                case DATENTYPE: {
                    Date d = rs.getDate(i);
                    v = d == null ? null : d.toLocalDate();
                    break;
                }
                case TIMENTYPE: {
                    Time t = rs.getTime(i);
                    v = t == null ? null : t.toLocalTime();
                    break;
                }
                case DATETIME2NTYPE: {
                    Timestamp t = rs.getTimestamp(i);
                    v = t == null ? null : t.toLocalDateTime();
                    break;
                }
                case DATETIMEOFFSETNTYPE:
                    v = rs.getObject(i, OffsetDateTime.class);
                    break;
                case BIGVARBINARYTYPE:
                    v = rs.getBytes(i);
                    break;
                // Every other type, character types included, is read as a string.
                default:
                    v = rs.getString(i);
                    break;
            }
            // Primitive getters return false or 0 for SQL NULL, so wasNull, checked right after
            // the getter, is what stores those values as null.
            values[i - 1] = rs.wasNull() ? null : v;
        }
    }

    @Override
    public void write(PacketWriter w) throws PacketRWException, IOException {
        w.writeByte(Token.ROW.getValue());
        List<ColMetaData.ColumnData> columns = md.getColumns();
        for (int i = 0; i < values.length; i++) {
            TypeInfo ti = columns.get(i).getTypeInfo();
            ti.writeValue(w, values[i]);
        }
    }

    @Override
    public String toString() {
        return String.format("%s{rowNum = %d}", getClass().getSimpleName(), rowNum);
    }
}
