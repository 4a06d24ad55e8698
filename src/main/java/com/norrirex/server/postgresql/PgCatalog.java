package com.norrirex.server.postgresql;

import com.norrirex.jdbc.JdbcCatalog;
import com.norrirex.jdbc.JdbcColumn;
import com.norrirex.jdbc.JdbcTable;

import java.sql.SQLException;

/**
 * The catalog a PostgreSQL session resolves its queries against: the pg_catalog and pg_information
 * tables of the metadata database, and the schemas, tables and columns of the BI server.
 */
class PgCatalog extends JdbcCatalog<PgColumn> implements AutoCloseable {
  private static final long serialVersionUID = 1L;

  PgCatalog(String dbName) throws SQLException {
    super(dbName);
  }

  @Override
  protected JdbcTable<PgColumn> createSystemTable() throws SQLException {
    return new PgTable();
  }

  @Override
  protected PgColumn createXColumn() throws SQLException {
    JdbcColumn c = super.createXColumn();
    return new PgColumn(null, c.getName(), c.getDataType(), (short) 0);
  }

  @Override
  protected PgColumn createDatabaseColumn() throws SQLException {
    JdbcColumn c = super.createDatabaseColumn();
    return new PgColumn(null, c.getName(), c.getDataType(), (short) 0);
  }

  @Override
  public void close() throws Exception {
  }

}
