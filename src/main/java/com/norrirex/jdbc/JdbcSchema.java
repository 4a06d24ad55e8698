package com.norrirex.jdbc;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Schemas are equal, hashed and ordered by name ignoring case, so "Sales" and "SALES" count as one
 * schema.
 */
public class JdbcSchema<C extends JdbcColumn>
    implements Serializable, Comparable<JdbcSchema<C>> {
  private static final long serialVersionUID = 1L;

  private String name;
  private JdbcCatalog<C> catalog;
  private TreeSet<JdbcTable<C>> tables = new TreeSet<>();
  /**
   * Keyed ignoring case, so getTable("orders") finds "ORDERS". It must always hold the same tables
   * as the tables set.
   */
  private Map<String, JdbcTable<C>> tableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  /**
   * Constructs a schema and adds it to the catalog.
   *
   * @param catalog
   * @param name
   * @throws SQLException
   */
  public JdbcSchema(JdbcCatalog<C> catalog, String name) throws SQLException {
    _setName(name);
    // A null catalog leaves the schema detached; copy() relies on that.
    if (catalog != null) catalog.addSchema(this);
  }

  /**
   * Create a copy of this object, with copies of its tables and no catalog.
   *
   * @return
   * @throws SQLException
   */
  public JdbcSchema<C> copy() throws SQLException {
    JdbcSchema<C> s = new JdbcSchema<>(null, this.name);
    for (JdbcTable<C> t : this.tables) {
      s.addTable(t.copy());
    }
    return s;
  }

  public String getName() {
    return name;
  }

  /**
   * Setter; renames through the catalog so that it stays ordered by name.
   *
   * @param name
   * @throws SQLException
   */
  public void setName(String name) throws SQLException {
    // With a catalog, the rename goes through it so that the catalog stays ordered by name.
    if (catalog != null) catalog.renameSchema(this.name, name);
    else _setName(name);
  }

  void _setName(String name) throws SQLException {
    // Null after trimming means the name was null or blank.
    name = SQLUtils.trimIdentifier(name);
    if (name == null) throw new SQLException("Paramter schema name is null or blank.");
    this.name = name;
  }

  public JdbcCatalog<C> getCatalog() {
    return catalog;
  }

  void _setCatalog(JdbcCatalog<C> catalog) {
    this.catalog = catalog;
  }

  /**
   * @return the tables, ordered by name
   */
  public List<JdbcTable<C>> getTables() {
    return Collections.unmodifiableList(new ArrayList<>(tables));
  }

  /**
   * A convenient method to retrieve a table by name.
   *
   * @param tableName
   * @return the table, or null when there is none of that name
   * @throws SQLException
   */
  public JdbcTable<C> getTable(String tableName) throws SQLException {
    if (tableName == null) throw new SQLException("Parameter tableName is null.");
    return tableMap.get(tableName);
  }

  /**
   * Add a table to the schema
   *
   * @param table
   * @throws SQLException
   */
  public void addTable(JdbcTable<C> table) throws SQLException {
    // Checks and inserts before setting the schema, so a rejected table keeps its old schema.
    _addTable(table);
    table._setSchema(this);
  }

  void _addTable(JdbcTable<C> table) throws SQLException {
    if (table == null) throw new SQLException("Parameter table is null.");
    // Adding a table that is already here is a no-op rather than a duplicate error.
    if (table.getSchema() == this) return;
    if (table.getName() == null) throw new SQLException("table name is null.");
    if (tableMap.containsKey(table.getName()))
      throw new SQLException(String.format("Duplicate table %s.", table.getName()));
    // Both collections are updated together; lookups use the map, the listing uses the set.
    tables.add(table);
    tableMap.put(table.getName(), table);
  }

  /**
   * Remove a table from the schema
   *
   * @param tableName
   * @return
   * @throws SQLException
   */
  public JdbcTable<C> removeTable(String tableName) throws SQLException {
    JdbcTable<C> t = _removeTable(tableName);
    t._setSchema(null);
    return t;
  }

  JdbcTable<C> _removeTable(String tableName) throws SQLException {
    if (tableName == null) throw new SQLException("Parameter tableName is null.");
    if (!tableMap.containsKey(tableName))
      throw new SQLException(String.format("Invalid table name %s.", tableName));
    JdbcTable<C> t = tableMap.remove(tableName);
    tables.remove(t);
    return t;
  }

  /**
   * Internal method to rename a table by removing it, renaming it and adding it back, so the tables
   * stay ordered by name.
   */
  void renameTable(String oldName, String newName) throws SQLException {
    // Removed and added back rather than renamed in place, because a TreeSet does not reorder an
    // element whose name changed. If the new name is invalid or taken, the table goes back under
    // its old name and the error is rethrown.
    JdbcTable<C> t = removeTable(oldName);
    String previousName = t.getName();
    try {
      t._setName(newName);
      addTable(t);
    } catch (SQLException e) {
      t._setName(previousName);
      addTable(t);
      throw e;
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    JdbcSchema<C> otherSchema = (JdbcSchema<C>) obj;
    if (name == null) {
      if (otherSchema.name != null) return false;
    } else if (!name.equalsIgnoreCase(otherSchema.name)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Upper-cases the name so that names equal ignoring case hash alike, as equals requires.
    return (name == null) ? 0 : name.toUpperCase().hashCode();
  }

  @Override
  public String toString() {
    return "\"" + name + "\"";
  }

  @Override
  public int compareTo(JdbcSchema<C> o) {
    if (this == o) return 0;
    // Null, and schemas without a name, sort last.
    if (o == null) return -1;
    if (this.name == null && o.name == null) return 0;
    if (this.name != null && o.name == null) return -1;
    if (this.name == null && o.name != null) return 1;

    return this.name.compareToIgnoreCase(o.name);
  }
}
