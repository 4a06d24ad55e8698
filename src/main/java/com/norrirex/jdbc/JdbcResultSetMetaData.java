/*
 * Answers JDBC result set metadata questions from a fixed list of column objects. Every per-column
 * method takes the 1-based JDBC index, passes it through getColumn for checking and conversion,
 * then reads the answer from the column, its data type, or its table, schema and catalog. Where a
 * column has no table, schema or catalog, the matching name comes back as an empty string rather
 * than null.
 */
package com.norrirex.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Result set metadata over a list of columns; the column objects are kept as given.
 */
public class JdbcResultSetMetaData implements ResultSetMetaData {

  private final List<? extends JdbcColumn> columns;

  public JdbcResultSetMetaData(List<? extends JdbcColumn> columns) {
    // The list is copied, so later changes to the caller's list do not alter the column count or
    // the index mapping.
    this.columns = new ArrayList<>(columns);
  }

  public List<? extends JdbcColumn> getColumns() {
    // Callers get a read-only view of the copy, which keeps the index mapping fixed for the life
    // of this object.
    return Collections.unmodifiableList(columns);
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return false;
  }

  @Override
  public int getColumnCount() throws SQLException {
    return columns.size();
  }

  @Override
  public boolean isAutoIncrement(int column) throws SQLException {
    return getColumn(column).isAutoIncrement();
  }

  @Override
  public boolean isCaseSensitive(int column) throws SQLException {
    return getColumn(column).isCaseSensitive();
  }

  @Override
  public boolean isSearchable(int column) throws SQLException {
    return getColumn(column).isSearchable();
  }

  @Override
  public boolean isCurrency(int column) throws SQLException {
    // Every column is reported as not currency, but the lookup still runs so that an out-of-range
    // index throws, as it does in the other methods.
    getColumn(column);
    return false;
  }

  @Override
  public int isNullable(int column) throws SQLException {
    return getColumn(column).isNullable();
  }

  @Override
  public boolean isSigned(int column) throws SQLException {
    return getColumn(column).getDataType().isSigned();
  }

  @Override
  public int getColumnDisplaySize(int column) throws SQLException {
    return getColumn(column).getDataType().getDisplaySize();
  }

  @Override
  public String getColumnLabel(int column) throws SQLException {
    return getColumn(column).getLabel();
  }

  @Override
  public String getColumnName(int column) throws SQLException {
    return getColumn(column).getName();
  }

  @Override
  public String getSchemaName(int column) throws SQLException {
    JdbcTable<?> table = getColumn(column).getTable();
    // Each link in the table, schema and catalog chain may be null. Any null link gives an empty
    // string rather than throwing.
    if (table == null || table.getSchema() == null) return "";
    return table.getSchema().getName();
  }

  @Override
  public int getPrecision(int column) throws SQLException {
    return getColumn(column).getPrecision();
  }

  @Override
  public int getScale(int column) throws SQLException {
    return getColumn(column).getScale();
  }

  @Override
  public String getTableName(int column) throws SQLException {
    JdbcTable<?> table = getColumn(column).getTable();
    return (table == null) ? "" : table.getName();
  }

  @Override
  public String getCatalogName(int column) throws SQLException {
    JdbcTable<?> table = getColumn(column).getTable();
    // The catalog sits two links away from the column, so all three links are checked before
    // reading its name.
    if (table == null || table.getSchema() == null || table.getSchema().getCatalog() == null) return "";
    return table.getSchema().getCatalog().getName();
  }

  @Override
  public int getColumnType(int column) throws SQLException {
    return getColumn(column).getDataType().getType();
  }

  @Override
  public String getColumnTypeName(int column) throws SQLException {
    return getColumn(column).getDataTypeName();
  }

  @Override
  public boolean isReadOnly(int column) throws SQLException {
    // This is always the exact opposite of isWritable.
    return !getColumn(column).isWritable();
  }

  @Override
  public boolean isWritable(int column) throws SQLException {
    return getColumn(column).isWritable();
  }

  @Override
  public boolean isDefinitelyWritable(int column) throws SQLException {
    return getColumn(column).isDefinitelyWritable();
  }

  @Override
  public String getColumnClassName(int column) throws SQLException {
    return getColumn(column).getDataType().getJavaClassName();
  }

  /**
   * Converts the 1-based JDBC index to the list's 0-based one. For example, with 3 columns, index
   * 1 reads element 0, while 0 or 4 throws "Index 4 is out of range 1 to 3." (for 4).
   */
  private JdbcColumn getColumn(int column) throws SQLException {
    if ((column < 1) || (column > columns.size())) {
      throw new SQLException(
          String.format("Index %d is out of range 1 to %d.", column, columns.size()));
    }
    return columns.get(column - 1);
  }
}
