package com.norrirex.jdbc;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A table of a schema. Its own bookkeeping of columns never goes through the overridable
 * {@link #getColumns()} and {@link #getColumn(String)}, which subclasses may load lazily.
 */
public class JdbcTable<C extends JdbcColumn>
    implements Serializable, Comparable<JdbcTable<C>> {
  private static final long serialVersionUID = 1L;

  private String name;
  private String type;
  private JdbcSchema<C> schema;
  private List<C> columns = new ArrayList<>();
  private Map<String, C> columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public JdbcTable() {}

  /**
   * Constructs a table and adds it to the schema.
   *
   * @param schema
   * @param name
   * @param type TABLE, SYSTEM TABLE or VIEW
   * @throws SQLException
   */
  public JdbcTable(JdbcSchema<C> schema, String name, String type) throws SQLException {
    _setName(name);
    setType(type);
    if (schema != null) schema.addTable(this);
  }

  /**
   * Create a copy of this object, with copies of its columns and no schema.
   *
   * @return
   * @throws SQLException
   */
  @SuppressWarnings("unchecked")
  public JdbcTable<C> copy() throws SQLException {
    JdbcTable<C> t = new JdbcTable<>(null, this.name, this.type);
    for (C c : this.columns) {
      t.addColumn((C) c.copy());
    }
    return t;
  }

  public String getName() {
    return name;
  }

  /**
   * Setter; renames through the schema so that it stays keyed by name.
   *
   * @param name
   * @throws SQLException
   */
  public void setName(String name) throws SQLException {
    if (schema != null) schema.renameTable(this.name, name);
    else _setName(name);
  }

  void _setName(String name) throws SQLException {
    name = SQLUtils.trimIdentifier(name);
    if (name == null) throw new SQLException("Paramter table name is null or blank.");
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public JdbcSchema<C> getSchema() {
    return schema;
  }

  void _setSchema(JdbcSchema<C> schema) {
    this.schema = schema;
  }

  /**
   * @return the columns, in the order they were added
   * @throws SQLException
   */
  public List<C> getColumns() throws SQLException {
    return Collections.unmodifiableList(columns);
  }

  /**
   * @param columnIndex 0 based, as {@link JdbcColumn#getIndex()}
   * @return the column
   * @throws SQLException
   */
  public C getColumn(int columnIndex) throws SQLException {
    if (columnIndex < 0 || columnIndex >= columns.size())
      throw new SQLException(
          String.format("Index %d is out of range 0 to %d.", columnIndex, columns.size() - 1));
    return columns.get(columnIndex);
  }

  /**
   * @param columnName
   * @return the column, or null when there is none of that name
   * @throws SQLException
   */
  public C getColumn(String columnName) throws SQLException {
    if (columnName == null) throw new SQLException("Parameter columnName is null.");
    return columnMap.get(columnName);
  }

  /**
   * Add a column to the table
   *
   * @param column
   * @throws SQLException
   */
  public void addColumn(C column) throws SQLException {
    if (column == null) throw new SQLException("Parameter column is null.");
    column.setTable(this);
  }

  /**
   * Internal method to add a column without cross linking it to the table.
   *
   * @param column
   * @throws SQLException
   */
  void _addColumn(C column) throws SQLException {
    if (column.getName() == null) throw new SQLException("column name is null.");
    if (columnMap.containsKey(column.getName()))
      throw new SQLException(String.format("Duplicate column %s in table %s.", column.getName(), this));
    columns.add(column);
    columnMap.put(column.getName(), column);
  }

  /**
   * Internal method to remove a column without cross linking it to the table.
   *
   * @param columnName
   */
  void _removeColumn(String columnName) {
    C c = columnMap.remove(columnName);
    if (c != null) columns.remove(c);
  }

  /**
   * Internal method to rename a column, keeping its position.
   *
   * @param oldName
   * @param newName
   * @throws SQLException
   */
  void renameColumn(String oldName, String newName) throws SQLException {
    C c = columnMap.get(oldName);
    if (c == null) throw new SQLException(String.format("Invalid column name %s.", oldName));
    if (!oldName.equalsIgnoreCase(newName) && columnMap.containsKey(newName))
      throw new SQLException(String.format("Duplicate column %s in table %s.", newName, this));
    columnMap.remove(oldName);
    c._setName(newName);
    columnMap.put(c.getName(), c);
  }

  private String schemaName() {
    return schema == null ? null : schema.getName();
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    JdbcTable<C> other = (JdbcTable<C>) obj;
    String sn = schemaName(), osn = other.schemaName();
    if (sn == null ? osn != null : !sn.equalsIgnoreCase(osn)) return false;
    return name == null ? other.name == null : name.equalsIgnoreCase(other.name);
  }

  @Override
  public int hashCode() {
    String sn = schemaName();
    int i = (sn == null) ? 0 : sn.toUpperCase().hashCode();
    return 31 * i + ((name == null) ? 0 : name.toUpperCase().hashCode());
  }

  @Override
  public String toString() {
    return String.format("\"%s\".\"%s\"", schemaName(), name);
  }

  @Override
  public int compareTo(JdbcTable<C> o) {
    if (this == o) return 0;
    if (o == null) return -1;
    if (this.name == null && o.name == null) return 0;
    if (this.name != null && o.name == null) return -1;
    if (this.name == null && o.name != null) return 1;

    return this.name.compareToIgnoreCase(o.name);
  }
}
