/*
 * Declares the shared executor contract: cancel, close and report one of eight lifecycle states.
 */
package com.norrirex.jdbc;

import java.sql.SQLException;

public interface IExecutor {
  public static enum Status {
    initialized,
    prepared,
    executing,
    canceling,
    cancelled,
    succeeded,
    failed,
    closed
  }

  void cancel() throws SQLException;

  void close() throws SQLException;

  Status getStatus();
}
