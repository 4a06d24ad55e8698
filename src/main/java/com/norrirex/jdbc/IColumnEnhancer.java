package com.norrirex.jdbc;

import java.sql.SQLException;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;

public interface IColumnEnhancer<T extends JdbcColumn> {
	/**
	 * Must copy alias.
	 */
	void copyProperties(final Column src, Column dst) throws SQLException;

	/**
	 * Must keep oldColumn.alias
	 */
	void copyProperties(final T oldColumn, Column newColumn) throws SQLException;

	/**
	 * populate column properties of expr to column.
	 */
	void populateProperties(Expression expr, Column column) throws SQLException;
}
