/*
 * Abstract JDBC Driver in which every Driver method throws UnsupportedOperationException. A
 * subclass must override each method that callers such as DriverManager will reach.
 */
package com.norrirex.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class AJdbcDriver implements Driver {
  @Override
  public Connection connect(String url, Properties info)
      throws SQLException {
    // UnsupportedOperationException is unchecked, so it gets past callers that catch only
    // SQLException.
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public boolean acceptsURL(String url)
      throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
      throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public int getMajorVersion() {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public int getMinorVersion() {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public boolean jdbcCompliant() {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    // This throws the unchecked UnsupportedOperationException, not the declared
    // SQLFeatureNotSupportedException, so a catch for the latter will not see it.
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }
}
