/*
 * A JdbcDataType whose precision and scale are set once at construction, after which either setter
 * throws IllegalStateException.
 */
package com.norrirex.jdbc;

import java.sql.SQLException;

class ImmutableJdbcDataType extends JdbcDataType {
  private static final long serialVersionUID = 1L;

  ImmutableJdbcDataType(int type, int precision, int scale) throws SQLException {
    super(type);
    // Calls the parent setters through super, bypassing the overrides below, which would throw.
    super.setPrecision(precision);
    super.setScale(scale);
  }

  @Override
  public void setPrecision(int precision) throws SQLException {
    throw new IllegalStateException("This is an immutable object.");
  }

  @Override
  public void setScale(int scale) throws SQLException {
    throw new IllegalStateException("This is an immutable object.");
  }
}
