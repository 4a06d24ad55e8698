/*
 * Adapts a parsed SELECT body to HSQLDB syntax by passing a callback to
 * SQLUtils.rewriteExpression, which applies it to the body's expressions and uses each returned
 * expression in place of the original. The callback rewrites date functions, EXTRACT parts, CAST
 * lengths, LIKE escapes, JDBC parameters and date-plus-time additions, and returns every other
 * expression unchanged. Most cases mutate the node they receive, and only some build a
 * replacement, so the body passed in is also the one returned.
 */
package com.norrirex.jdbc;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.sf.jsqlparser.expression.AJdbcParameter;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.Keyword;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.create.table.ColDataType;
import net.sf.jsqlparser.statement.select.SelectBody;

public class HsqlSelectRewriter extends ASelectRewriter {
	// ============================ [ MEMBERS ] =======================================================================

	private static final HashSet<String> EXTRACT_SIMPLE_TIME_PARTS = new HashSet<String>(Arrays.asList("YEAR",
			"QUARTER", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND", "WEEK_OF_YEAR", "DAY_OF_YEAR", "DAY_OF_MONTH",
			"DAY_OF_WEEK", "TIMEZONE_HOUR", "TIMEZONE_MINUTE", "SECONDS_SINCE_MIDNIGHT", "DAY_NAME", "MONTH_NAME"));
	/**
	 * Character cast types that get a default length when none is given.
	 */
	private static final List<String> CHARACTERS = Arrays.asList("CHAR", "VARCHAR", "NCHAR", "NVARCHAR");
	/**
	 * Decimal cast types that get a default precision and scale when none is given.
	 */
	private static final List<String> DECIMALS = Arrays.asList("DECIMAL", "NUMERIC");

	// ============================ [ FUNCTIONS ] =====================================================================

	@Override
	public SelectBody rewrite(SelectBody sBody) throws SQLException {
		SQLUtils.rewriteExpression(new AExpressionRewriter() {
			@Override
			public Expression rewrite(Expression expr) throws SQLException {
				// Null can reach the callback, for example for an absent optional clause, and must
				// stay null.
				if (expr == null) {
					return null;
				}
				if (expr instanceof Function) {
					Function f = (Function) expr;
					String fn = f.getName().toUpperCase();
					if (fn.equals("CURRENT_DATE") || fn.equals("CURRENT_TIME") || fn.equals("CURRENT_TIMESTAMP")) {
						// written as a bare keyword, without parentheses
						return new Keyword(fn);
					} else if (fn.equals("CONVERT")) {
						// The second CONVERT argument is the target type, parsed as a column name;
						// SQL_NCHAR is swapped for SQL_NVARCHAR.
						Column c = (Column) f.getParameters().getExpressions().get(1);
						if (c.getColumnName().equals("SQL_NCHAR")) {
							c.setColumnName("SQL_NVARCHAR");
						}
					} else if (fn.equals("DATEADD") || fn.equals("DATEPART") || fn.equals("DATEDIFF")) {
						// the date part argument is parsed as a column; pass it as an unquoted keyword
						Column c = (Column) f.getParameters().getExpressions().remove(0);
						// The argument is reinserted at position 0 so argument order is kept; a
						// quoted "dd" becomes the keyword DD.
						f.getParameters().getExpressions().add(0,
								new Keyword(SQLUtils.removeDoubleQuotes(c.getColumnName()).toUpperCase()));
					} else if ("ISNUMERIC".equals(fn)) {
						// every value is treated as numeric
						return new LongValue(1);
					}
					// Other functions, and those changed in place above, are returned as the same
					// object.
					return f;
				} else if (expr instanceof ExtractExpression) {
					ExtractExpression extract = (ExtractExpression) expr;
					String name = extract.getName().toUpperCase();
					if (EXTRACT_SIMPLE_TIME_PARTS.contains(name)) {
						/*
						 * HSQLDB supports: YEAR, QUARTER, MONTH, DAY, HOUR, MINUTE, SECOND,
						 * WEEK_OF_YEAR, DAY_OF_YEAR, DAY_OF_MONTH, DAY_OF_WEEK, TIMEZONE_HOUR,
						 * TIMEZONE_MINUTE, SECONDS_SINCE_MIDNIGHT, DAY_NAME, MONTH_NAME
						 */
						return extract;
					} else if ("CENTURY".equals(name)) {
						// CENTURY becomes CEIL(EXTRACT(YEAR ...) / 100.0): year 2024 gives 20.24,
						// rounded up to 21.
						extract.setName("YEAR");
						Division div = new Division();
						div.setLeftExpression(extract);
						div.setRightExpression(new DoubleValue("100.0"));

						Function ceil = new Function();
						ceil.setName("CEIL");
						ceil.setParameters(new ExpressionList(Arrays.asList(new Expression[] { div })));

						return ceil;
					} else if ("DECADE".equals(name)) {
						// DECADE becomes FLOOR(EXTRACT(YEAR ...) / 10.0): year 2024 gives 202.4,
						// rounded down to 202.
						extract.setName("YEAR");
						Division div = new Division();
						div.setLeftExpression(extract);
						div.setRightExpression(new DoubleValue("10.0"));

						Function floor = new Function();
						floor.setName("FLOOR");
						floor.setParameters(new ExpressionList(Arrays.asList(new Expression[] { div })));

						return floor;
					} else if ("WEEK".equals(name)) {
						// WEEK, DOY and DOW are renamed to the equivalent parts in the supported
						// set.
						extract.setName("WEEK_OF_YEAR");
						return extract;
					} else if ("DOY".equals(name)) {
						extract.setName("DAY_OF_YEAR");
						return extract;
					} else if ("DOW".equals(name)) {
						extract.setName("DAY_OF_WEEK");
						return extract;
					} else {
						// Any other part makes the whole rewrite fail with an SQLException.
						throw new SQLException(SQLUtils.unsupportedSqlString(extract));
					}
				} else if (expr instanceof CastExpression) {
					CastExpression castExpr = (CastExpression) expr;
					ColDataType type = castExpr.getType();
					// dataType keeps the name as it was before the NCHAR rename, so an NCHAR cast
					// still matches CHARACTERS below and gets the default length.
					String dataType = type.getDataType().toUpperCase();
					if (dataType.equals("NCHAR")) {
						type.setDataType("NVARCHAR");
					}
					// give character and decimal casts a default length or precision
					if (CHARACTERS.contains(dataType)
							&& (type.getArgumentsStringList() == null || type.getArgumentsStringList().size() == 0)) {
						// CAST(x AS VARCHAR) becomes CAST(x AS VARCHAR(8000)); explicit arguments
						// are left alone.
						type.setArgumentsStringList(Arrays.asList(new String[] { "8000" }));
					} else if (DECIMALS.contains(dataType)
							&& (type.getArgumentsStringList() == null || type.getArgumentsStringList().size() == 0)) {
						// CAST(x AS NUMERIC) becomes NUMERIC(18, 0).
						type.setArgumentsStringList(Arrays.asList(new String[] { "18", "0" }));
					}
					return castExpr;
				} else if (expr instanceof LikeExpression) {
					LikeExpression likeExpr = (LikeExpression) expr;
					String escape = likeExpr.getEscape();
					// A missing or blank escape defaults to a backslash, so backslash escapes in
					// patterns take effect.
					if (escape == null || escape.trim().length() == 0) {
						likeExpr.setEscape("\\");
					}
					Expression rExpr = likeExpr.getRightExpression();
					if (!(rExpr instanceof Parenthesis)) {
						// the pattern is always enclosed in parentheses
						likeExpr.setRightExpression(new Parenthesis(rExpr));
					}
					return likeExpr;
				} else if (expr instanceof AJdbcParameter) {
					AJdbcParameter jParam = (AJdbcParameter) expr;
					// cast the parameter to its declared data type
					ColDataType type = SQLUtils.convertToSqlDataType(jParam.getDataType());

					// The parameter node is kept as the operand of the new cast, which replaces it
					// in the tree.
					CastExpression cast = new CastExpression();
					cast.setLeftExpression(jParam);
					cast.setType(type);
					return cast;
				} else if (expr instanceof Addition) {
					Addition add = (Addition) expr;
					// The operand types decide whether this addition is a date-plus-time
					// combination.
					JdbcDataType lDataType = SQLUtils.getJdbcDataType(add.getLeftExpression());
					JdbcDataType rDataType = SQLUtils.getJdbcDataType(add.getRightExpression());
					int lt = lDataType.getType();
					int rt = rDataType.getType();
					if (lt == java.sql.Types.DATE && rt == java.sql.Types.TIME) {
						// date + time: concatenate both as text separated by a space
						CastExpression lCast = new CastExpression();
						lCast.setLeftExpression(add.getLeftExpression());
						lCast.setType(SQLUtils
								.convertToSqlDataType(JdbcDataType.createDataType(java.sql.Types.NVARCHAR, 20)));

						CastExpression rCast = new CastExpression();
						rCast.setLeftExpression(add.getRightExpression());
						rCast.setType(SQLUtils
								.convertToSqlDataType(JdbcDataType.createDataType(java.sql.Types.NVARCHAR, 20)));

						Addition concat1 = new Addition();
						concat1.setLeftExpression(lCast);
						concat1.setRightExpression(new StringValue("' '"));
						Addition concat2 = new Addition();
						concat2.setLeftExpression(concat1);
						concat2.setRightExpression(rCast);

						// The result is CAST(CAST(d AS ...20) + ' ' + CAST(t AS ...20) AS ...40),
						// using the types made from NVARCHAR with lengths 20 and 40; the outer
						// length covers both parts and the separator.
						CastExpression cast = new CastExpression();
						cast.setLeftExpression(concat2);
						cast.setType(
								SQLUtils.convertToSqlDataType(JdbcDataType.createDataType(java.sql.Types.NVARCHAR, 40)));

						return cast;
					}
					// Any other pair of operand types leaves the addition as it is.
					return add;
				}
				return expr;
			}
		}, sBody);
		// The body has been changed in place by the callback, so the same instance is returned.
		return sBody;
	}
}
