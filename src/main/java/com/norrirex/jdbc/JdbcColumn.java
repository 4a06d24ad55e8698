package com.norrirex.jdbc;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Only the annotated setters are mapped as XML attributes. The table link is not serialized.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "column")
@XmlType(propOrder = {"name", "label", "dataTypeName", "precision", "scale"})
public class JdbcColumn implements Serializable {
	private static final long serialVersionUID = 1L;

	protected JdbcTable table;
	protected String name;
	protected String label;
	protected JdbcDataType dataType;
	private boolean rowNumber;
	/**
	 * Constructs a column.
	 */
	public JdbcColumn()
	{
	}

	/**
	 * Constructs a column.
	 * @param table to add this column to.
	 * @param name of this column.
	 * @param label used for display.
	 * @param dataType of this column from JDBC SPI.
	 * @throws SQLException whenever there is a problem.
	 */
	public JdbcColumn(JdbcTable table, String name, String label, JdbcDataType dataType)
	throws SQLException
	{
		// The name and label are set before the table registers this column. If _addColumn throws,
		// the column stays unlinked.
		_setName(name);
		setLabel(label);
		setDataType(dataType);
		if(table != null)
			table._addColumn(this);
		_setTable(table);
	}

	/**
	 * Create a copy of this object
	 * @return
	 * @throws SQLException
	 */
	public JdbcColumn copy() throws SQLException
	{
		JdbcColumn c = new JdbcColumn();
		c.name = this.name;
		c.label = this.label;
		// The copy is detached, with a null table, and gets its own data type. It needs dataType
		// to be set.
		c.dataType = this.dataType.copy();
		c.rowNumber = this.rowNumber;
		return c;
	}

	/**
	 * @return the table
	 */
	public JdbcTable getTable()
	{
		return table;
	}

	/**
	 * Sets the table.
	 * @param table
	 * @throws SQLException 
	 */
	void setTable(JdbcTable table) throws SQLException {
		// Moving a column removes it from the old table by its current name, then adds it to the
		// new one.
		if(this.table == table) return;
		// remove from original table.
		if(this.table != null)this.table._removeColumn(getName());
		// add to the new table.
		if(table != null) table._addColumn(this);
		this.table = table;
	}

	// This only sets the field. The caller must keep the table's column list in step.
	void _setTable(JdbcTable table) {
		this.table = table;
	}
	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name the name to set
	 * @throws SQLException 
	 */
	@XmlAttribute(name = "name", required = true)
	public void setName(String name) throws SQLException
	{
		name = SQLUtils.trimIdentifier(name);
		if(name == null)
			throw new SQLException("Paramter column name is null or blank.");
		// The compare is case-sensitive, so renaming "id" to "ID" still goes through the table.
		// The label follows the name only while it is null.
		if(table != null && !this.name.equals(name))
			table.renameColumn(this.name, name);
		this.name = name;
		if(this.label == null)
			this.label = this.name;   // $codepro.audit.disable low
	}

	// This does not notify the table, so use it only before the column is linked.
	protected void _setName(String name) throws SQLException
	{
		name = SQLUtils.trimIdentifier(name);
		if(name == null)
			throw new SQLException("Paramter column name is null or blank.");
		this.name = name;
		if(this.label == null)
			this.label = this.name;
	}
	/**
	 * @return the label
	 */
	public String getLabel()
	{
		return label;
	}

	/**
	 * @param label the label to set
	 */
	@XmlAttribute(name = "label", required = false)
	public void setLabel(String label)
	{
		label = SQLUtils.trimIdentifier(label);
		// A blank label falls back to the name. If the name is not set yet, the label stays null
		// until _setName fills it.
		this.label = (label == null) ? name : label;
	}

	/**
	 * Returns the position of this column in the parent table.
	 * @return
	 */
	public int getIndex() throws SQLException
	{
		// The result is 0-based. A detached or missing column also gives 0, so 0 is ambiguous.
		if(this.table == null || this.name == null)
			return 0;

		List<JdbcColumn> cols = table.getColumns();
		for(int i = 0; i < cols.size(); i++) {
			if(this.name.equalsIgnoreCase(cols.get(i).getName())) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * @return the dataType
	 */
	public JdbcDataType getDataType()
	{
		return dataType;
	}

	/**
	 * @param dataType
	 */
	public void setDataType(JdbcDataType dataType)
	{
		if(dataType == null)
			throw new NullPointerException("Parameter dataType is null.");
		this.dataType = dataType;
	}

	public String getDataTypeName()
	{
		return this.dataType.getTypeName();
	}

	@XmlAttribute(name = "data-type", required = true)
	public void setDataTypeName(String dataTypeName)
		throws SQLException
	{
		// This replaces the whole data type, so precision and scale set earlier are lost. Set them
		// after this call.
		this.dataType = JdbcDataType.createDataType(dataTypeName);
	}

	/**
	 * @return the precision
	 */
	public int getPrecision()
	{
		return dataType.getPrecision();
	}

	/**
	 * @param precision the precision to set
	 * @throws SQLException 
	 */
	@XmlAttribute(name = "precision", required = true)
	public void setPrecision(int precision) throws SQLException
	{
		dataType.setPrecision(precision);
	}

	/**
	 * @return the scale
	 */
	public int getScale()
	{
		return dataType.getScale();
	}

	/**
	 * @param scale the scale to set
	 * @throws SQLException 
	 */
	@XmlAttribute(name = "scale", required = true)
	public void setScale(int scale) throws SQLException
	{
		dataType.setScale(scale);
	}

	//
	// Accessors that implement JDBC metadata columns.
	//
	/**
	 * Is nullable
	 * @return
	 */
	public int isNullable()
	{
		// These values are fixed for every column, whatever its type.
		return ResultSetMetaData.columnNullable;
	}

	/**
	 * Is auto increment
	 * @return
	 */
	public boolean isAutoIncrement()
	{
		return false;
	}

	/**
	 * Whether case sensitive.
	 * @return
	 */
	public boolean isCaseSensitive()
	{
		return false;
	}

	/**
	 * Whether this column is searchable or not.
	 * @return
	 */
	public boolean isSearchable()
	{
		return dataType.isSearchable();
	}

	/**
	 * Whether writable.
	 * @return
	 */
	public boolean isWritable()
	{
		return false;
	}

	/**
	 * Whether definitely writable.
	 * @return
	 */
	public boolean isDefinitelyWritable()
	{
		return false;
	}
	 /**
     * True indicates that a row number has to be generated.
     *
     */
    public boolean isRowNumber() {
        return rowNumber;
    }
  
     /**
     * True indicates that a row number has to be generated.
     *
     */
    public void setRowNumber(boolean rowNumber) {
      this.rowNumber = rowNumber;
    }
  	/**
  * {@inheritDoc}
  */
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		JdbcColumn otherColumn = (JdbcColumn) obj;
		// Columns without a table are never equal, except to themselves.
		if (table == null || otherColumn.table == null)
			return false;
		if (!this.table.equals(otherColumn.table))
			return false;
		if (name == null) {
			if (otherColumn.name != null)
				return false;
		} else if (!name.equalsIgnoreCase(otherColumn.name))
			return false;
		return true;
	}

	/**
  * {@inheritDoc}
  */
	@Override
	public int hashCode() {
		int i = (table == null) ? 0 : table.hashCode();
		i = 31 * i + ((name == null) ? 0 : name.toUpperCase().hashCode());
		return i;
	}

	/**
  * {@inheritDoc}
  */
	@Override
	public String toString() {
	  // For example, a detached column ID labelled Id gives "ID" AS "Id" followed by the data type
	  // in parentheses.
	  return String.format("%s\"%s\" AS \"%s\" (%s)",
	      (table == null) ? "" : table.toString()+".", name, label, dataType);
	}
}
