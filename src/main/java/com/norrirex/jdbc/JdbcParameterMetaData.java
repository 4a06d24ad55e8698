/*
 * Exposes parameter metadata for a prepared statement backed by a list of parsed parameter
 * objects. JDBC's 1-based parameter indexes are checked against the list size, and each value is
 * read from that parameter's data type.
 */
package com.norrirex.jdbc;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.AJdbcParameter;

public class JdbcParameterMetaData implements ParameterMetaData {

  /**
   * Never null: the constructor and setParams both ensure a list. getParams returns this same
   * list, so changes made through it are visible here.
   */
  private List<AJdbcParameter> params;

  public JdbcParameterMetaData() {
    params = new ArrayList<>();
  }

  public List<AJdbcParameter> getParams() {

    return params;
  }

  public void setParams(List<AJdbcParameter> params) {
    // Null is replaced with an empty list so that the count and index checks keep working.
    if (params == null) params = new ArrayList<>();
    this.params = params;
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return false;
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    throw new UnsupportedOperationException("Not implemented yet.");
  }

  @Override
  public String getParameterClassName(int index) throws SQLException {
    checkIndex(index);
    // Example: with three parameters, index 3 reads params.get(2), while index 0 or 4 fails in
    // checkIndex.
    return params.get(index - 1).getDataType().getJavaClassName();
  }

  @Override
  public int getParameterCount() throws SQLException {
    return params.size();
  }

  @Override
  public int getParameterMode(int index) throws SQLException {
    checkIndex(index);
    return params.get(index - 1).getMode();
  }

  @Override
  public int getParameterType(int index) throws SQLException {
    checkIndex(index);
    return params.get(index - 1).getDataType().getType();
  }

  @Override
  public String getParameterTypeName(int index) throws SQLException {
    checkIndex(index);
    return params.get(index - 1).getDataType().getTypeName();
  }

  @Override
  public int getPrecision(int index) throws SQLException {
    checkIndex(index);
    return params.get(index - 1).getDataType().getPrecision();
  }

  @Override
  public int getScale(int index) throws SQLException {
    checkIndex(index);
    return params.get(index - 1).getDataType().getScale();
  }

  @Override
  public int isNullable(int index) throws SQLException {
    checkIndex(index);
    // The index is still validated, but nullability is always reported as unknown.
    return ParameterMetaData.parameterNullableUnknown;
  }

  @Override
  public boolean isSigned(int index) throws SQLException {
    checkIndex(index);
    return params.get(index - 1).getDataType().isSigned();
  }

  private void checkIndex(int index)
      throws SQLException {
    // For an empty list every index fails, with the message "out of range 1 to 0".
    if ((index < 1) || (index > params.size())) {
      throw new SQLException(
          String.format("Index %d is out of range 1 to %d.", index, params.size()));
    }
  }
}
