/*
 * Serves one string as a single-row, single-column result set. The base class drives iteration
 * through hasNext, and getCellValue passes the stored string to the base parser for conversion to
 * the requested type.
 */
package com.norrirex.jdbc;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

public class ValueResultSet extends ARFJdbcResultSet {
    private final String value;
    
    public ValueResultSet(Statement parentStmt, JdbcColumn column, String value) throws SQLException {
        super(parentStmt, new JdbcResultSetMetaData(Arrays.asList(column)));
        this.value = value;
    }

    @Override
    protected boolean hasNext() throws SQLException {
        // Reports a next row only while getRow is 0, which limits the set to one row.
        return getRow() == 0;
    }

    @Override
    protected void doNext() throws SQLException {
        // no op
    }
    
    @Override
    protected void doClose() throws SQLException {
        // no op
    }    

    @Override
    protected Object getCellValue(int columnIndex, int cstTargetType) throws SQLException {
        // Only index 1 exists; any other index, including 0, raises an SQLException.
        if (columnIndex == 1) {
            return super.parseValue(value, columnIndex, cstTargetType);
        } else {
            throw new SQLException(
                String.format("Column index %d is out of range 1 to 1.", columnIndex));
        }
    }
}
