package com.norrirex.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * JDBC to JDBC result set: hands out a result set of another driver as one of the given parent statement.
 */
public class J2JResultSet extends WrapperResultSet {
  private final Statement parent;

  public J2JResultSet(Statement parent, ResultSet rs) throws SQLException {
    this(parent, rs, rs.getMetaData());
  }

  public J2JResultSet(Statement parent, ResultSet rs, ResultSetMetaData md) {
    super(rs, md);
    this.parent = parent;
  }

  @Override
  public Statement getStatement() throws SQLException {
    return (parent == null) ? super.getStatement() : parent;
  }
}
