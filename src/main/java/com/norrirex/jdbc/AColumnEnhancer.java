/*
 * Base class for column enhancers that copy named properties onto a destination Column and refuse
 * nulls. Each of the three helpers either throws SQLException naming the missing property and its
 * source, or passes the value to the destination's setProperty. Nothing is written when the check
 * fails.
 */
package com.norrirex.jdbc;

import java.sql.SQLException;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;

public abstract class AColumnEnhancer<T extends JdbcColumn> implements IColumnEnhancer<T> {
  protected void checkSet(
      JdbcColumn jColumn,
      Column dest,
      String propertyName,
      Object propertyValue)
      throws SQLException {
    if (propertyValue == null) {
      throw new SQLException(
          String.format("Property '%s' of source JDBC column '%s' is null.",
              propertyName,
              jColumn.getName()));
    }
    dest.setProperty(propertyName, propertyValue);
  }
  
  protected void getCheckSet(
      Column src,
      Column dest,
      String propertyName)
      throws SQLException {
    // The value is read from src and checked before writing, so a null leaves dest untouched.
    Object propertyValue = src.getProperty(propertyName);
    if (propertyValue == null) {
      throw new SQLException(
          String.format("Property '%s' of source column '%s' is null.",
              propertyName,
              src.getColumnName()));
    }
    dest.setProperty(propertyName, propertyValue);
  }

  protected void checkSet(
      Expression expr,
      Column dest,
      String propertyName,
      Object propertyValue)
      throws SQLException {
    if (propertyValue == null) {
      String s = expr.toString();
      throw new SQLException(
          String.format("Could not get '%s' from expression '%s'.",
              propertyName,
              s.substring(0, Math.min(50, s.length()))));
    }
    dest.setProperty(propertyName, propertyValue);
  }
}
