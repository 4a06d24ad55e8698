/*
 * Column metadata that adds a reference string, a Cognos data type, a column type, a usage and an
 * integer level to the base column fields. The full constructor derives the Cognos data type from
 * the data type after the superclass has stored it, and copy duplicates every field except the
 * parent table. The static string keys name the same extra properties when the enhancer carries
 * them on parser columns.
 */
package com.norrirex.jdbc.cognos;

import com.norrirex.jdbc.JdbcColumn;
import com.norrirex.jdbc.JdbcDataType;
import com.norrirex.jdbc.JdbcTable;

import java.sql.SQLException;

public class CognosColumn extends JdbcColumn {
	private static final long serialVersionUID = 1L;

	// Extra properties.
	static final String REF = "ref";
	static final String COGNOS_DATA_TYPE = "cognosDataType";
	static final String COLUMN_TYPE = "columnType";
	static final String USAGE = "usage";
	static final String LEVEL = "level";

	private String ref;
	private CognosDataType cognosDataType;
	private ColumnType columnType;
	private ColumnUsage usage;
	private int level;

	/**
	 * Leaves all extra fields at null or 0; copy relies on this constructor before filling the
	 * fields in.
	 */
	public CognosColumn() {
		super();
	}

	public CognosColumn(JdbcTable<CognosColumn> table, String name, JdbcDataType sqlType, String ref, ColumnUsage usage,
			ColumnType type, int level) throws SQLException {
		super(table, name, null, sqlType);
		this.ref = ref;
		// Reads the type back through getDataType rather than using sqlType directly, so the
		// Cognos type follows whatever the superclass stored.
		this.cognosDataType = CognosDataType.fromSqlType(getDataType().getType());
		this.usage = usage;
		this.columnType = type;
		this.level = level;
	}

	/**
	 * Creates a new CognosColumn object with same property values. Parent table is
	 * not set in the copy.
	 */
	@Override
	public CognosColumn copy() {
		CognosColumn c = new CognosColumn();
		c.name = name;
		c.label = label;
		// The data type goes through its own copy method instead of being shared; the remaining
		// fields are assigned directly.
		c.dataType = dataType.copy();
		c.ref = ref;
		// cognosDataType has no setter and is set only by the full constructor or here, so it is
		// carried over rather than re-derived.
		c.cognosDataType = cognosDataType;
		c.columnType = columnType;
		c.usage = usage;
		c.level = level;
		return c;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public CognosDataType getCognosDataType() {
		return cognosDataType;
	}

	public ColumnType getColumnType() {
		return columnType;
	}

	public void setColumnType(ColumnType columnType) {
		this.columnType = columnType;
	}

	public ColumnUsage getColumnUsage() {
		return usage;
	}

	public void setColumnUsage(ColumnUsage usage) {
		this.usage = usage;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public String toString() {
		// Level is formatted with %d, so it always prints as a number, while null object fields
		// print as "null".
		return String.format("%s(%s, %s, %s, %s, %s, %d)", getName(), ref, getDataType(), cognosDataType, usage,
				columnType, level);
	}

}
