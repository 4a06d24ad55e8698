/*
 * Keeps the last result set handed to dump without reading it, so a caller can fetch it later.
 */
package com.norrirex.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * No Operation Sink.
 */
public class NoopSink implements IResultSetSink {
  private ResultSet rs;

  @Override
  public void dump(java.sql.ResultSet rs) throws SQLException {
    this.rs = rs;
  }

  public ResultSet getResultSet() {
    return rs;
  }
}
