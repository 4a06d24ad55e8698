/*
 * Puts Cognos column properties onto parser Column objects under the string keys defined in
 * CognosColumn. One overload reads them from a CognosColumn, and another carries them between two
 * parser columns. populateProperties derives them for a column produced by an expression: the
 * reference comes from the table and column names, the Cognos type from the column's JDBC type,
 * and the usage from the shape of the expression. Each entry point rejects null inputs with an
 * SQLException before it writes anything.
 */
package com.norrirex.jdbc.cognos;

import com.norrirex.jdbc.AColumnEnhancer;
import com.norrirex.jdbc.JdbcDataType;
import com.norrirex.jdbc.SQLUtils;

import java.sql.SQLException;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.schema.Column;

public class CognosColumnEnhancer extends AColumnEnhancer<CognosColumn> {

	@Override
	public void copyProperties(CognosColumn cogColumn, Column dest) throws SQLException {
		if (cogColumn == null) {
			throw new SQLException(String.format("Source cogColumn is null."));
		}
		if (dest == null) {
			throw new SQLException(String.format("Target column is null."));
		}
		checkSet(cogColumn, dest, CognosColumn.REF, cogColumn.getRef());
		checkSet(cogColumn, dest, CognosColumn.COGNOS_DATA_TYPE, cogColumn.getCognosDataType());
		checkSet(cogColumn, dest, CognosColumn.COLUMN_TYPE, cogColumn.getColumnType());
		checkSet(cogColumn, dest, CognosColumn.USAGE, cogColumn.getColumnUsage());
		checkSet(cogColumn, dest, CognosColumn.LEVEL, cogColumn.getLevel());

	}

	@Override
	public void copyProperties(Column src, Column dest) throws SQLException {
		// Handles the same five keys as the CognosColumn overload, but reads each value from src
		// instead of from typed getters.
		if (src == null) {
			throw new SQLException(String.format("Source column is null."));
		}
		if (dest == null) {
			throw new SQLException(String.format("Target column is null."));
		}
		getCheckSet(src, dest, CognosColumn.REF);
		getCheckSet(src, dest, CognosColumn.COGNOS_DATA_TYPE);
		getCheckSet(src, dest, CognosColumn.COLUMN_TYPE);
		getCheckSet(src, dest, CognosColumn.USAGE);
		getCheckSet(src, dest, CognosColumn.LEVEL);
	}

	@Override
	public void populateProperties(Expression expr, Column dest) throws SQLException {
		if (expr == null) {
			throw new SQLException(String.format("Source expression is null."));
		}
		if (dest == null || dest.getColumnName() == null) {
			throw new SQLException(String.format("Target column or column name is null."));
		}
		if (dest.getTable() == null || dest.getTable().getName() == null) {
			throw new SQLException(String.format("Table or table name of column '%s' is not set.", dest));
		}

		// The reference joins the bracketed table and column names, so table Sales and column
		// Amount give [Sales].[Amount]. The checks above ensure that neither name is null.
		checkSet(expr, dest, CognosColumn.REF,
				String.format("[%s].[%s]", dest.getTable().getName(), dest.getColumnName()));

		// dest must already carry a JDBC data type, because the Cognos data type is derived from
		// it.
		JdbcDataType jDataType = dest.getJdbcDataType();
		if (jDataType == null) {
			throw new SQLException(String.format("JdbcDataType of '%s' is not set.", dest));
		}

		checkSet(expr, dest, CognosColumn.COGNOS_DATA_TYPE, CognosDataType.fromSqlType(jDataType.getType()));
		checkSet(expr, dest, CognosColumn.USAGE, getColumnUsage(expr));
		// Column type and level are written with setProperty rather than checkSet, so every
		// expression column gets queryItem and -1.
		dest.setProperty(CognosColumn.COLUMN_TYPE, ColumnType.queryItem);
		// Set to level to default value '-1' when populate properties for an
		// expression.
		dest.setProperty(CognosColumn.LEVEL, -1);
	}

	/**
	 * Resolves usage recursively. A Column gives its stored USAGE property, signs and parentheses
	 * are unwrapped, and a summary function counts as a fact. Anything else, including a
	 * non-summary function, stays unknown. For example, -(SUM(x)) unwraps the sign and then the
	 * parentheses to reach SUM, which gives fact when SQLUtils.isSummary accepts it.
	 */
	static ColumnUsage getColumnUsage(Expression expr) {
		ColumnUsage usage = ColumnUsage.unknown;
		if (expr instanceof Column) {
			usage = (ColumnUsage) ((Column) expr).getProperty(CognosColumn.USAGE);
		} else if (expr instanceof SignedExpression) {
			usage = getColumnUsage(((SignedExpression) expr).getExpression());
		} else if (expr instanceof Parenthesis) {
			usage = getColumnUsage(((Parenthesis) expr).getExpression());
		} else if (expr instanceof Function && SQLUtils.isSummary(expr)) {
			usage = ColumnUsage.fact;
		}
		return usage;
	}
}
