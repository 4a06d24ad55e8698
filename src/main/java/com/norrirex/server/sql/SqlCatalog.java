/*
 * Builds a database catalog on the JdbcCatalog base whose columns are SqlColumn objects. The
 * column factories take the base class's column and rebuild it as a table-less SqlColumn with the
 * same name and data type. Closing holds no resources.
 */
package com.norrirex.server.sql;

import com.norrirex.jdbc.JdbcCatalog;
import com.norrirex.jdbc.JdbcColumn;
import com.norrirex.jdbc.JdbcTable;

import java.sql.SQLException;

/** Implementation for an SQL server's database. */
class SqlCatalog extends JdbcCatalog<SqlColumn> implements AutoCloseable {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param dbName The database name.
     * @throws SQLException If failed
     */
    SqlCatalog(String dbName) throws SQLException {
        super(dbName);
    }

    /**
     * Returns a new SqlTable on each call; it keeps no cached instance.
     */
    protected JdbcTable<SqlColumn> createSystemTable() throws SQLException {
        return new SqlTable();
    }

    @Override
    protected SqlColumn createXColumn() throws SQLException {
        // Only the name and data type carry over; the null table leaves the column unattached, and
        // its SqlDataType comes from the JDBC type code.
        JdbcColumn c = super.createXColumn();

        return new SqlColumn(null, c.getName(), c.getDataType());
    }

    @Override
    protected SqlColumn createDatabaseColumn() throws SQLException {
        JdbcColumn c = super.createDatabaseColumn();

        return new SqlColumn(null, c.getName(), c.getDataType());
    }

    /**
     * Does nothing; implementing AutoCloseable lets the catalog sit in try-with-resources.
     */
    @Override
    public void close() throws Exception {
    }

}
