package com.norrirex.jdbc;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Only the annotated members are mapped to XML. Schemas are kept twice: a sorted set for ordered
 * output and a case-insensitive map for lookup. Both must always be changed together.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "database")
@XmlType(propOrder = {"name", "schemas"})
public class JdbcCatalog<C extends JdbcColumn>
    implements Serializable, Comparable<JdbcCatalog<C>> {
  private static final long serialVersionUID = 1L;

  public static final String SESSION_SCHEMA = "SESSION"; // $NON-NLS-1$
  public static final String DUAL_TABLE = "DUAL"; // $NON-NLS-1$
  public static final String X_COLUMN = "X"; // $NON-NLS-1$
  public static final String DATABASE_TABLE = "DATABASE"; // $NON-NLS-1$
  public static final String DATABASE_COLUMN = "DATABASE"; // $NON-NLS-1$

  public static final String TABLE = "TABLE"; // $NON-NLS-1$
  public static final String SYSTEM_TABLE = "SYSTEM TABLE"; // $NON-NLS-1$
  public static final String VIEW = "VIEW"; // $NON-NLS-1$

  private String name;

  @XmlElementWrapper(name = "schemas")
  @XmlElement(name = "schema")
  private TreeSet<JdbcSchema<C>> schemas = new TreeSet<>();

  // This map is not written to XML, so afterUnmarshal rebuilds it. Keys ignore case, so "Sales"
  // and "SALES" count as the same schema.
  private Map<String, JdbcSchema<C>> schemaMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  /**
   * Constructor for jaxb
   */
  public JdbcCatalog() {
    // These create methods can be overridden and run during construction, before any subclass
    // field initializers have run.
    try {
      JdbcSchema<C> schema = new JdbcSchema<C>(this, SESSION_SCHEMA);

      JdbcTable<C> table = createSystemTable();
      table.setName(DUAL_TABLE);
      table.setType(SYSTEM_TABLE);
      schema.addTable(table);
      table.addColumn(createXColumn());

      table = createSystemTable();
      table.setName(DATABASE_TABLE);
      table.setType(SYSTEM_TABLE);
      schema.addTable(table);
      table.addColumn(createDatabaseColumn());
    } catch (SQLException e) {
      // The checked exception is wrapped because this constructor declares none.
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * User provided constructor with mandatory catalog name
   *
   * @throws SQLException
   */
  public JdbcCatalog(String name) throws SQLException {
    // The no-arg constructor runs first so the system tables exist before the name is validated.
    this();
    setName(name);
  }

  /**
   * Create a copy of this object
   *
   * @return
   * @throws SQLException
   */
  public JdbcCatalog<C> copy() throws SQLException {
    JdbcCatalog<C> c = new JdbcCatalog<>();
    c.name = this.name;
    // Copies are added directly, so the duplicate check in _addSchema is skipped. The back-link is
    // set once the copy is registered.
    for (JdbcSchema<C> s : this.schemas) {
      s = s.copy();
      c.schemas.add(s);
      c.schemaMap.put(s.getName(), s);
      s._setCatalog(c);
    }

    return c;
  }

  /**
   * Getter
   *
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * Setter
   *
   * @param name the name to set
   * @throws SQLException
   */
  @XmlAttribute(name = "name", required = true)
  public void setName(String name) throws SQLException {
    name = SQLUtils.trimIdentifier(name);
    // A null result from trimIdentifier is rejected here.
    if (name == null) throw new SQLException("Paramter catalog name is null or blank.");
    this.name = name;
  }

  /**
   * @return the schemas
   */
  public List<JdbcSchema<C>> getSchemas() {
    // This returns a snapshot in set order. Later changes to the catalog do not show up in it.
    return Collections.unmodifiableList(new ArrayList<>(schemas));
  }

  /**
   * Add a schema to the catalog
   *
   * @param schema
   * @throws SQLException
   */
  public void addSchema(JdbcSchema<C> schema) throws SQLException {
    _addSchema(schema);
    schema._setCatalog(this);
  }

  /**
   * Internal method to add a schema to the schemas without cross linking to the catalog. Used only
   * from other classes in this package which care about item ordering by name.
   *
   * @param schema
   * @throws SQLException
   */
  void _addSchema(JdbcSchema<C> schema) throws SQLException {
    if (schema == null) throw new SQLException("Parameter schema is null.");
    // Adding a schema already linked to this catalog does nothing; it is not reported as a
    // duplicate.
    if (schema.getCatalog() == this) return;
    if (schema.getName() == null) throw new SQLException("schema name is null.");
    // The duplicate check ignores case through schemaMap.
    if (schemaMap.containsKey(schema.getName()))
      throw new SQLException(String.format("Duplicate schema %s.", schema.getName()));
    schemas.add(schema);
    schemaMap.put(schema.getName(), schema);
  }

  /**
   * A convenient method to retrieve schema by name.
   *
   * @param schemaName
   * @return
   * @throws SQLException
   */
  public JdbcSchema<C> getSchema(String schemaName) throws SQLException {
    if (schemaName == null) throw new SQLException("Parameter schemaName is null.");
    // An unknown name returns null here, while removeSchema throws for the same case.
    return schemaMap.get(schemaName);
  }

  /**
   * Remove a schema from the catalog
   *
   * @param schemaName
   * @return
   * @throws SQLException
   */
  public JdbcSchema<C> removeSchema(String schemaName) throws SQLException {
    JdbcSchema<C> s = _removeSchema(schemaName);
    s._setCatalog(null);
    return s;
  }

  /**
   * Internal method to remove a schema from the schemas without cross linking to the catalog. Used
   * only from other classes in this package which care about item ordering by name.
   *
   * @param schemaName
   * @return
   * @throws SQLException
   */
  JdbcSchema<C> _removeSchema(String schemaName) throws SQLException {
    if (schemaName == null) throw new SQLException("Parameter schemaName is null.");
    if (!schemaMap.containsKey(schemaName))
      throw new SQLException(String.format("Invalid schema name %s.", schemaName));
    JdbcSchema<C> s = schemaMap.remove(schemaName);
    // Removal from the sorted set depends on the schema's comparison, so its name must not change
    // while it is in the set.
    schemas.remove(s);
    return s;
  }

  /**
   * Internal method to rename a schema by removing it, renaming it and adding it back, so the
   * schemas stay ordered by name.
   *
   * @param oldName
   * @param newName
   * @throws SQLException
   */
  void renameSchema(String oldName, String newName) throws SQLException {
    // The schema is removed first, which clears its catalog link so the early return in _addSchema
    // does not skip the re-add. If newName is already taken, addSchema throws and the schema stays
    // removed.
    JdbcSchema<C> sch = removeSchema(oldName);
    sch._setName(newName);
    addSchema(sch);
  }

  /**
   * Plugin for driver specific implementations to be able to override.
   *
   * @return
   */
  protected JdbcTable<C> createSystemTable() throws SQLException {
    return new JdbcTable<C>();
  }

  /**
   * Plugin for driver specific implementations to be able to override.
   *
   * @return
   */
  @SuppressWarnings("unchecked")
  protected C createXColumn() throws SQLException {
    // The cast is unchecked. If C is a JdbcColumn subclass and this method is not overridden, the
    // ClassCastException only appears where the result is used as C.
    JdbcColumn jColumn = new JdbcColumn();
    jColumn.setName(X_COLUMN);
    jColumn.setLabel(X_COLUMN);
    jColumn.setDataType(JdbcDataType.createDataType(Types.BIGINT));
    return (C) jColumn;
  }

  /**
   * Plugin for driver specific implementations to be able to override.
   *
   * @return
   */
  @SuppressWarnings("unchecked")
  protected C createDatabaseColumn() throws SQLException {
    JdbcColumn jColumn = new JdbcColumn();
    jColumn.setName(DATABASE_COLUMN);
    jColumn.setLabel(DATABASE_COLUMN);
    jColumn.setDataType(JdbcDataType.createDataType(Types.VARCHAR, 255));
    return (C) jColumn;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object obj) {
    // Equality and hashCode use only the name, ignoring case. Schemas are not compared.
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    JdbcCatalog<C> otherCatalog = (JdbcCatalog<C>) obj;
    if (name == null) {
      if (otherCatalog.name != null) return false;
    } else if (!name.equalsIgnoreCase(otherCatalog.name)) return false;
    return true;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return (name == null) ? 0 : name.toUpperCase().hashCode();
  }

  @Override
  public String toString() {
    return "\"" + name + "\"";
  }

  @Override
  public int compareTo(JdbcCatalog<C> o) {
    if (this == o) return 0;
    // A null argument sorts after this catalog, and null names sort after non-null ones.
    if (o == null) return -1;
    if (this.name == null && o.name == null) return 0;
    if (this.name != null && o.name == null) return -1;
    if (this.name == null && o.name != null) return 1;

    return this.name.compareToIgnoreCase(o.name);
  }

  void beforeUnmarshal(Unmarshaller um, Object parent) {}

  // JAXB calls this after the schemas are filled in. It restores the map and the back-links that
  // XML does not carry. Names differing only in case overwrite each other in the map.
  void afterUnmarshal(Unmarshaller um, Object parent) {
    for (JdbcSchema<C> sch : schemas) {
      schemaMap.put(sch.getName(), sch);
      sch._setCatalog(this);
    }
  }
}
