/*
 * Models one column of a MicroStrategy-backed JDBC table by extending JdbcColumn with a string id,
 * a parent id and a ColumnType. The full constructor hands the table, name and data type to
 * JdbcColumn and then stores the three extra fields, while copy builds a column that belongs to no
 * table.
 */
package com.norrirex.jdbc.microstrategy;

import com.norrirex.jdbc.JdbcColumn;
import com.norrirex.jdbc.JdbcDataType;
import com.norrirex.jdbc.JdbcTable;

import java.sql.SQLException;

public class MicroStrategyColumn extends JdbcColumn {
	private static final long serialVersionUID = 1L;
	static final String ID = "id";
	static final String PARENT_ID = "parentId";
	static final String COLUMN_TYPE = "columnType";
	
	private String id;
	private String parentId;
	private ColumnType colType;
	

	public MicroStrategyColumn() {
		super();
	}

	public MicroStrategyColumn(JdbcTable<MicroStrategyColumn> table, String name, JdbcDataType sqlType, String id, String parentId, ColumnType colType)
			throws SQLException
	{
		super(table, name, null, sqlType);
		this.id = id;
		this.parentId = parentId;
		setColType(colType);
	}

	@Override
	public MicroStrategyColumn copy()
	{
		MicroStrategyColumn c = new MicroStrategyColumn();
		c.name = name;
		c.label = label;
		// dataType must be set before copy is called; the copy gets its own dataType, while the
		// strings and the enum value are shared as they are.
		c.dataType = dataType.copy();
		c.id = id;
		c.parentId = parentId;
		c.colType = colType;
		return c;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getParentId()
	{
		return parentId;
	}

	public void setParentId(String parentId)
	{
		this.parentId = parentId;
	}

	public ColumnType getColType() {
		return colType;
	}

	public void setColType(ColumnType colType) {
		this.colType = colType;
	}

}
