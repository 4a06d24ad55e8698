/*
 * Copies or fills three MicroStrategy-specific properties (id, parentId, columnType) onto parser
 * Column objects. The source is a MicroStrategyColumn, another Column, or defaults set for a
 * column built from an expression. Each entry point checks its arguments and throws SQLException
 * before it writes any property, so a rejected call leaves dest untouched.
 */
package com.norrirex.jdbc.microstrategy;

import com.norrirex.jdbc.AColumnEnhancer;
import com.norrirex.jdbc.JdbcDataType;

import java.sql.SQLException;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;

/**
 * MicroStrategy column enhancer provides methods for copying and populating {@link Column} properties.
 * <br><br>
 * <b>Column properties</b>
 * <ul>
 *     <li><b>id</b> - ID of column within MicroStrategy</li>
 *     <li><b>parentId</b> - Parent object ID</li>
 *     <li><b>columnType</b> - {@link ColumnType}</li>
 * </ul>
 */
public class MicroStrategyColumnEnhancer extends AColumnEnhancer<MicroStrategyColumn> {

	@Override
	public void copyProperties(MicroStrategyColumn mstrColumn, Column dest) throws SQLException {
		if (mstrColumn == null)
			throw new SQLException(String.format("Parameter mstrColumn is null."));
		if (dest == null)
			throw new SQLException(String.format("Parameter dest is null."));
		
		// The same three property keys are used in every method, because copyProperties(Column,
		// Column) reads back exactly the keys written here.
		checkSet(mstrColumn, dest, "id", mstrColumn.getId());
		checkSet(mstrColumn, dest, "parentId", mstrColumn.getParentId());
		checkSet(mstrColumn, dest, "columnType", mstrColumn.getColType());
	}

	@Override
	public void copyProperties(Column src, Column dest) throws SQLException {
		if (src == null)
			throw new SQLException(String.format("Parameter src is null."));
		if (dest == null)
			throw new SQLException(String.format("Parameter dest is null."));
		
		getCheckSet(src, dest, "id");
		getCheckSet(src, dest, "parentId");
		getCheckSet(src, dest, "columnType");
	}

	@Override
	public void populateProperties(Expression expr, Column dest) throws SQLException {
		if (expr == null)
			throw new SQLException(String.format("Parameter expr is null."));
		if (dest == null || dest.getColumnName() == null)
			throw new SQLException(String.format("Parameter dest or its name is null."));
		if (dest.getTable() == null || dest.getTable().getName() == null)
			throw new SQLException(String.format("Table or table name of target column %s is not set.", dest));

		// The JDBC type is only checked for presence and is not used further.
		JdbcDataType jDataType = dest.getJdbcDataType();
		if (jDataType == null)
			throw new SQLException(String.format("JdbcDataType of '%s' is not set.", dest));
		
		// The expression itself is not inspected. Once the column has a name, a named table and a
		// JDBC type, it gets empty id and parentId values and is classed as an attribute form.
		dest.setProperty("id", "");
		dest.setProperty("parentId", "");
		dest.setProperty("columnType", ColumnType.attributeForm);
	}

}
