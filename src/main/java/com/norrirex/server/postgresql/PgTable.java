package com.norrirex.server.postgresql;

import com.norrirex.jdbc.JdbcSchema;
import com.norrirex.jdbc.JdbcTable;

import java.sql.SQLException;

class PgTable extends JdbcTable<PgColumn> {
  private static final long serialVersionUID = 1L;

  PgTable() {
  }

  /**
   * @param oid the object id of the table, pg_class.oid in the metadata database.
   */
  PgTable(JdbcSchema<PgColumn> schema, String name, String type, int oid) throws SQLException {
    super(schema, name, type);
    this.oid = oid;
  }

  private int oid;

  int getOid() {
    return oid;
  }

}
