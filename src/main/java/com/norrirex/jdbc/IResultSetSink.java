/*
 * Defines one callback that receives a ResultSet to dump and may throw SQLException.
 */
package com.norrirex.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface IResultSetSink {
  void dump(ResultSet rs) throws SQLException;
}
