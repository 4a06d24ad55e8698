/*
 * Describes a table column that pairs the JDBC data type kept by JdbcColumn with a matching
 * SqlDataType. One constructor derives the SqlDataType from a JdbcDataType, and the other builds
 * the JdbcDataType from a SqlDataType plus its sizes.
 */
package com.norrirex.server.sql;

import com.norrirex.jdbc.JdbcColumn;
import com.norrirex.jdbc.JdbcDataType;

import java.sql.SQLException;

class SqlColumn extends JdbcColumn {
    private static final long serialVersionUID = 1L;
    private SqlDataType sqlDataType;

    /**
     * Leaves sqlDataType null.
     */
    SqlColumn() {
    }

    SqlColumn(SqlTable table, String name, JdbcDataType jdType) throws SQLException {
        super(table, name, null, jdType);

        // jdType must not be null, since its type code is read here.
        this.sqlDataType = SqlDataType.fromJdbcType(jdType.getType());
    }

    SqlColumn(SqlTable table, String name, SqlDataType type, int length, int precision, int scale) throws SQLException {
        // A zero precision means the length is passed as the size: length 20 with precision 0
        // gives 20, while precision 10 gives 10 whatever the length.
        super(table, name, null, JdbcDataType.createDataType(type.getJdbcType(),
                precision == 0 ? length : precision, scale));

        this.sqlDataType = type;
    }

    public JdbcColumn copy() throws SQLException {
        // The copy has no table, and its SqlDataType is derived again from the copied data type.
        return new SqlColumn(null, name, dataType.copy());
    }

    SqlDataType getSqlDataType() {
        return sqlDataType;
    }

    @Override
    public String toString() {
        // With no table the prefix is empty, so the text starts at the quoted column name.
        return String.format("%s\"%s\" AS \"%s\" (%s, %s)", null == this.table ? "" : (this.table.toString() + "."),
                this.name, label, this.dataType, this.sqlDataType);
    }
}
