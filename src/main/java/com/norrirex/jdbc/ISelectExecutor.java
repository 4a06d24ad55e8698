/*
 * Executor for one query: prepare takes a table name and SQL text, and the other methods expose
 * result metadata and run the query.
 */
package com.norrirex.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public interface ISelectExecutor extends IExecutor {
  void prepare(String tableName, String sql) throws SQLException;

  ResultSetMetaData getMetaData() throws SQLException;

  ResultSet executeQuery() throws SQLException;
}
