/*
 * Checks SqlDataType lookups by system type id, by a mixed-case name with surrounding spaces, and
 * by JDBC type, plus one id and one maximum length.
 */
package com.norrirex.server.sql;

import static org.junit.Assert.assertEquals;

import java.sql.Types;

import org.junit.Test;

public class SqlDataTypeTest {

    @Test
    public void mapsSystemTypeIdsNamesAndJdbcTypes() {
        // ids above 127 only resolve when the protocol byte is read unsigned
        assertEquals(SqlDataType.NVARCHAR, SqlDataType.fromSystemTypeID(231));
        assertEquals(SqlDataType.CHAR, SqlDataType.fromSystemTypeID(175));
        assertEquals((short) 231, SqlDataType.NVARCHAR.getSystemTypeID().shortValue());
        assertEquals(SqlDataType.DATETIME2, SqlDataType.fromName(" DateTime2 "));
        assertEquals(56, SqlDataType.fromJdbcType(Types.INTEGER).getSystemTypeID().intValue());
        // Types.DECIMAL is expected to resolve to NUMERIC.
        assertEquals(SqlDataType.NUMERIC, SqlDataType.fromJdbcType(Types.DECIMAL));
        assertEquals(8000, SqlDataType.VARCHAR.getMaxLength().intValue());
    }
}
