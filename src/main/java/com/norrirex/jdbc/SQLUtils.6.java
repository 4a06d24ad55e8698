package com.norrirex.jdbc;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.AJdbcParameter;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Modulo;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.OldOracleJoinBinaryExpression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubSelect;

import org.apache.log4j.Logger;

public class SQLUtils {

	private static final Logger LOGGER = Logger.getLogger(SQLUtils.class);

	private static HashMap<String, AFunctionHelper> fhMap;

	private static abstract class AFunctionHelper {
		abstract JdbcDataType getReturnType(List<Expression> params) throws SQLException;
		abstract JdbcDataType getExpectParameterType(int index) throws SQLException;

		Function normalize(Function f) throws SQLException {
			return f;
		}
	}

	public static Expression trimParenthesis(Expression expr) {
		if (expr == null)
			return null;

		boolean leadingNot = false;
		Parenthesis p = null;
		while (expr instanceof Parenthesis) {
			p = (Parenthesis) expr;
			if (p.isNot()) {
				leadingNot = !leadingNot;
			}
			expr = p.getExpression();
		}

		if (leadingNot) {
			p = new Parenthesis(expr);
			p.setNot(); // set not after new Parenthesis() because setExpression will reset NOT
			return p;
		} else
			return expr;
	}

	public static String trimIdentifier(String name) {
		if (name == null)
			return null;

		name = name.trim();

		// remove surrounding quotes
		if (name.startsWith("\"") && name.endsWith("\""))
			name = name.substring(1, name.length() - 1).trim();
		else if (name.startsWith("[") && name.endsWith("]"))
			name = name.substring(1, name.length() - 1).trim();

		return name.length() == 0 ? null : name;
	}

	public static String removeDoubleQuotes(String value) {
		if (value == null)
			return null;
		if (value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		} else {
			return value;
		}
	}

	public static String getCharacterValue(String value) {
		if (value == null)
			return null;
		if (value.startsWith("'") && value.endsWith("'")) {
			return value.substring(1, value.length() - 1).replaceAll("''", "'");
		} else {
			return value;
		}
	}

	public static String toString(Object obj, int limit) {
		if (obj == null)
			return null;

		String str = obj.toString();
		return str.substring(0, Math.min(str.length(), limit));
	}

	public static String unsupportedSqlString(Object obj) {
		return String.format("%s is not supported: %s.", (obj == null ? "null" : obj.getClass().getSimpleName()),
				toString(obj, 100));
	}

	public static boolean isSupportedFunction(String funcName) {
		return fhMap.containsKey(funcName.toUpperCase());
	}

	public static List<AJdbcParameter> getJdbcParameters(SelectBody sBody) {
		Map<Integer, JdbcParameter> indexedParams = new HashMap<>();
		Map<String, JdbcNamedParameter> namedParams = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		sBody.accept(new SelectParser.Visitor() {
			@Override
			public void visit(JdbcParameter jParam) {
				indexedParams.put(jParam.getIndex(), jParam);
				visitAJdbcParameter(jParam);
			}

			@Override
			public void visit(JdbcNamedParameter jParam) {
				namedParams.put(jParam.getName(), jParam);
				visitAJdbcParameter(jParam);
			}

			public void visitAJdbcParameter(AJdbcParameter jParam) {
			JdbcDataType jDt = null;
	
			try {
				for (int i = context.size() - 1; i >= 0; i--) {
					Object p = context.get(i);
	
					if (p instanceof OldOracleJoinBinaryExpression) {
						OldOracleJoinBinaryExpression oraBiExpr = (OldOracleJoinBinaryExpression) p;
						jDt = SQLUtils.getJdbcDataType(oraBiExpr.getLeftExpression(), oraBiExpr.getRightExpression());
					} else if (p instanceof ExpressionList) {
						List<Expression> l = ((ExpressionList) p).getExpressions();
						jDt = SQLUtils.getJdbcDataType(l.toArray(new Expression[l.size()]));
					} else if (p instanceof InExpression) {
						InExpression inExpr = (InExpression) p;
						jDt = SQLUtils.getJdbcDataType(inExpr.getLeftExpression());
						if (jDt == null) {
							List<Expression> l = SQLUtils.getExpressions((ItemsList) p);
							jDt = SQLUtils.getJdbcDataType(l.toArray(new Expression[l.size()]));
						}
					} else if (p instanceof Addition || p instanceof Subtraction || p instanceof Multiplication
							|| p instanceof Division || p instanceof Modulo) {
						BinaryExpression biExpr = (BinaryExpression) p;
						jDt = SQLUtils.getJdbcDataType(biExpr.getLeftExpression(), biExpr.getRightExpression());
						
						if (jDt == null) {
							jDt = JdbcDataType.DT_DOUBLE;
						}
					} else if (p instanceof Concat) {
						Concat concat = (Concat) p;
						JdbcDataType pdt = SQLUtils.getJdbcDataType(concat.getLeftExpression());
						int l = pdt == null ? Integer.MAX_VALUE : pdt.getType();
						pdt = SQLUtils.getJdbcDataType(concat.getRightExpression());
						int r = pdt == null ? Integer.MAX_VALUE : pdt.getType();
						
						if(l == Types.NCHAR || l == Types.NVARCHAR || r == Types.NCHAR || r == Types.NVARCHAR) { //String literals are of type VARCHAR by default  
							jDt = JdbcDataType.DT_NVARCHAR_MAX;
						} else {
							jDt = JdbcDataType.DT_VARCHAR_MAX;
						}
					} else if (p instanceof ExtractExpression) {
						jDt = JdbcDataType.DT_TIMESTAMP;
					} else if (p instanceof Between) {
						Between btw = (Between) p;
						jDt = SQLUtils.getJdbcDataType(btw.getLeftExpression(), btw.getBetweenExpressionStart(),
								btw.getBetweenExpressionEnd());
					} else if (p instanceof CastExpression) {
						CastExpression castExpr = (CastExpression) p;
						if (trimParenthesis(castExpr.getLeftExpression()).equals(jParam)) {
							jDt = SQLUtils.getJdbcDataType(castExpr);
						}
					} else if (p instanceof WhenClause) {
						WhenClause wc = (WhenClause) p;
						if (trimParenthesis(wc.getThenExpression()).equals(jParam)) {
							// the enclosing case expression sits right before the when clause in the context
							CaseExpression caseExpr = (CaseExpression) context.get(i - 1);
							jDt = SQLUtils.getJdbcDataType(caseExpr);
						}
					} else if (p instanceof CaseExpression) {
						CaseExpression caseExpr = (CaseExpression) p;
						if (caseExpr.getElseExpression() != null
								&& trimParenthesis(caseExpr.getElseExpression()).equals(jParam)) {
							jDt = SQLUtils.getJdbcDataType(caseExpr);
						}
					} else if (p instanceof Function) {
						Function f = (Function) p;
						List<Expression> l = f.getParameters() == null ? new ArrayList<>()
								: f.getParameters().getExpressions();
						for (int j = 0; j < l.size(); j++) {

							if (trimParenthesis(l.get(j)).equals(jParam)) {
								jDt = fhMap.get(f.getName().toUpperCase()).getExpectParameterType(j);
								break;
							}
						}
					}
	
					if (jDt != null)
						break;
				}
	
				if (jDt != null && jDt.isString()) {
					//if parameter is string type, map it to MAX length type
					switch (jDt.getType()) {
					case Types.CHAR:
						jDt = JdbcDataType.DT_CHAR_MAX;
						break;
					case Types.VARCHAR:
						jDt = JdbcDataType.DT_VARCHAR_MAX;
						break;
					case Types.NCHAR:
						jDt = JdbcDataType.DT_NCHAR_MAX;
						break;
					case Types.NVARCHAR:
						jDt = JdbcDataType.DT_NVARCHAR_MAX;
						break;
					default:
						throw new SQLException(unsupportedSqlString(jDt));
					}
				}
			} catch (SQLException e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Failed to detect data type of parameter %s.", jParam), e);
				}
				jDt = null;
			}

			if (jDt != null && jParam.getDataType() == null) {
				jParam.setDataType(jDt);
			}
		}
		});
		List<AJdbcParameter> l = indexedParams.values().stream().collect(Collectors.toList());
		l.sort(new Comparator<AJdbcParameter>() {
			@Override
			public int compare(AJdbcParameter o1, AJdbcParameter o2) {
				return ((JdbcParameter) o1).getIndex() - ((JdbcParameter) o2).getIndex();
			}
		});
		l.addAll(namedParams.values().stream().collect(Collectors.toList()));
		return l;
	}

    private static JdbcDataType getJdbcDataType(Expression ... expressions) throws SQLException {
    	for(Expression expr : expressions) {
    		JdbcDataType jDt = getJdbcDataType(expr);
    		if(jDt != null) {
    			return jDt;
    		}
    	}
    	return null;
	}

	public static boolean isDummyPredicate(PlainSelect ps, Expression expr, String linkColumnName)
			throws SQLException {
		if(expr == null)
			return false;

		for(Column col : getRefColumns(expr)) {
			if(!isColumn(ps, col, linkColumnName))
				return false;
		}
		return true;
	}

	public static boolean isColumn(PlainSelect ps, Column col, String columnName)
			throws SQLException {

		if(col.getTable() == null || col.getTable().getName() == null)
			throw new SQLException(String.format("Column %s is not qualified with table name.", col));

		FromItem fi = null;

		for(FromItem tmpFI : getChildFromItems(ps)) {
			if (tmpFI.getAlias().getName().equalsIgnoreCase(col.getTable().getName())) {
				fi = tmpFI;
				break;
			}
		}

		if(fi == null)
			throw new SQLException(String.format("Invalid table name of column %s.", col));

		if (fi instanceof Table) {
			return col.getColumnName().equalsIgnoreCase(columnName);
		}
		else if (fi instanceof SubSelect) {
			SelectBody subSBody = ((SubSelect) fi).getSelectBody();
			SelectExpressionItem sei = null;
			for (SelectExpressionItem tmpSei : getSelectExpressionItems(subSBody)) {
				if (tmpSei.getAlias().getName().equalsIgnoreCase(col.getColumnName())) {
					sei = tmpSei;
					break;
				}
			}

			if(sei != null) {
				Set<Column> cols = new HashSet<>(getRefColumns(sei.getExpression()));
				if(cols.size() != 1)
					return false;

				PlainSelect firstPS = getFirstPlainSelect(subSBody);
				return isColumn(firstPS, cols.iterator().next(), columnName);
			}
			else
				throw new SQLException(String.format("Column %s is not spefified in sub select.", col));
		}
		else
			throw new SQLException(unsupportedSqlString(fi));
	}


	public static List<Column> getColumns(SubSelect ss, String columnName) throws SQLException {
		List<Column> l =  getColumns(ss.getSelectBody(), columnName);
		String aliasName = ss.getAlias().getName();
		l.forEach(c -> c.setTable(new Table(aliasName)));
		return l;
	}

	private static List<Column> getColumns(SelectBody sBody, String columnName) throws SQLException {
		if(sBody instanceof SetOperationList) {
			return getColumns((SelectBody) ((SetOperationList) sBody).getSelects().get(0), columnName);
		} else if(sBody instanceof PlainSelect) {
			PlainSelect ps = (PlainSelect) sBody;
			List<Column> l = new ArrayList<>();

			Map<String, FromItem> fromTables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			getChildFromItems(ps).forEach(fromItem -> {
				FromItem item = fromTables.put(fromItem.getAlias().getName(), fromItem);
				// it is possibly that 2 from items have the same alias name
				// for example,
				// SELECT *
				// FROM employees e
				// LEFT JOIN contract_details e ON (e.staff_no = 2 AND e.is_active = 'Y')
				// WHERE ...
			});

			Map<String, List<Column>> subColumns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for(SelectItem si : ps.getSelectItems()) {
				if(si instanceof SelectExpressionItem) {
					SelectExpressionItem sei = (SelectExpressionItem) si;
					Expression expr = trimParenthesis(sei.getExpression());
					if(expr instanceof Column) {
						Column col = (Column) expr;
						FromItem fi = fromTables.get(col.getTable().getName());
						if(fi instanceof Table) {
							if(col.getColumnName().equalsIgnoreCase(columnName)) {
								l.add(new Column(sei.getAlias().getName()));
							}
						}
						else if(fi instanceof SubSelect) {
							SubSelect ss = (SubSelect) fi;
							List<Column> subL = subColumns.get(ss.getAlias().getName());
							if(subL == null) {
								subL = getColumns(ss, columnName);
								subColumns.put(ss.getAlias().getName(), subL);
							}
							for(Column subCol : subL) {
								//TODO, consider table name
								if(col.getColumnName().equalsIgnoreCase(subCol.getColumnName())) {
									l.add(new Column(sei.getAlias().getName()));
									break;
								}
							}
						}
						else
							throw new SQLException(unsupportedSqlString(si));
					}
				}
				else
					throw new SQLException(unsupportedSqlString(si));
 			}

			return l;
		} else {
			throw new SQLException(unsupportedSqlString(sBody));
		}
	}

	public static boolean isTableColumn(PlainSelect ps, Column col, String tableName)
			throws SQLException {

		if(col.getTable() == null || col.getTable().getName() == null)
			throw new SQLException(String.format("Column %s is not qualified with table name.", col));

		FromItem fi = null;

		for(FromItem tmpFI : getChildFromItems(ps)) {
			if (tmpFI.getAlias().getName().equalsIgnoreCase(col.getTable().getName())) {
				fi = tmpFI;
				break;
			}
		}

		if(fi == null)
			throw new SQLException(String.format("Invalid table name of column %s.", col));

		if (fi instanceof Table) {
			return ((Table) fi).getName().equalsIgnoreCase(tableName);
		}
		else if (fi instanceof SubSelect) {
			SelectBody subSBody = ((SubSelect) fi).getSelectBody();
			SelectExpressionItem sei = null;
			for (SelectExpressionItem tmpSei : getSelectExpressionItems(subSBody)) {
				if (tmpSei.getAlias().getName().equalsIgnoreCase(col.getColumnName())) {
					sei = tmpSei;
					break;
				}
			}

			if(sei != null) {
				Set<Column> cols = new HashSet<>(getRefColumns(sei.getExpression()));
				if(cols.size() != 1)
					return false;

				PlainSelect firstPS = getFirstPlainSelect(subSBody);
				return isTableColumn(firstPS, cols.iterator().next(), tableName);
			}
			else
				throw new SQLException(String.format("Column %s is not spefified in sub select.", col));
		}
		else
			throw new SQLException(unsupportedSqlString(fi));
	}

	public static boolean refDatabaseColumns(PlainSelect ps, Expression expr, String linkColumnName)
			throws SQLException {
		List<Column> cols = getRefColumns(expr);
		if(cols.size() == 0)
			return false;

		for(Column c : cols) {
			if(refDatabaseColumns(ps, c, linkColumnName))
				return true;
		}

		return false;
	}

	public static boolean refDatabaseColumns(PlainSelect ps, Column col, String linkColumnName)
			throws SQLException {

		if(col.getTable() == null || col.getTable().getName() == null)
			throw new SQLException(String.format("Column %s is not qualified with table name.", col));

		FromItem fi = null;

		for(FromItem tmpFI : getChildFromItems(ps)) {
			if (tmpFI.getAlias().getName().equalsIgnoreCase(col.getTable().getName())) {
				fi = tmpFI;
				break;
			}
		}

		if(fi == null)
			throw new SQLException(String.format("Invalid table name of column %s.", col));

		if (fi instanceof Table) {
			return !col.getColumnName().equalsIgnoreCase(linkColumnName);
		}
		else if (fi instanceof SubSelect) {
			PlainSelect sPS = getFirstPlainSelect(((SubSelect) fi).getSelectBody());
			SelectExpressionItem sei = null;
			for (SelectExpressionItem tmpSei : getSelectExpressionItems(sPS)) {
				if (tmpSei.getAlias().getName().equalsIgnoreCase(col.getColumnName())) {
					sei = tmpSei;
					break;
				}
			}

			if(sei != null)
				return refDatabaseColumns(sPS, sei.getExpression(), linkColumnName);
			else
				throw new SQLException(String.format("Column %s is not spefified in sub select.", col));
		}
		else
			throw new SQLException(unsupportedSqlString(fi));
	}

	public static List<SelectExpressionItem> getSelectExpressionItems(SelectBody sBody) throws SQLException {
		if (sBody instanceof SetOperationList) {
			return getSelectExpressionItems((SelectBody) ((SetOperationList) sBody).getSelects().get(0));
		} else if (sBody instanceof PlainSelect) {
			List<SelectExpressionItem> ret = new ArrayList<>();
			for (SelectItem si : ((PlainSelect) sBody).getSelectItems()) {
				if (si instanceof SelectExpressionItem) {
					ret.add((SelectExpressionItem) si);
				} else
					throw new SQLException("SelectBody is not normalized yet.");
			}
			return ret;
		} else {
			throw new SQLException(unsupportedSqlString(sBody));
		}
	}

	/**
	 * Remove the dummy predicates that reference only the link column of the tables in the from clause.
	 * For example, WHERE fact_table.part_id = 1 AND fact_table.dim_part_id = 1 AND ('Y' = dim_part.is_active)
	 * AND (fact_table.market_id = 1 AND fact_table.dim_mkt_id = 1) OR (fact_table.market_id = 2 AND fact_table.dim_mkt_id = 4)
	 * will become WHERE 'Y' = dim_part.is_active
	 */
	public static Expression removeDummyPredicates(PlainSelect ps, Expression predicate, String linkColumnName) throws SQLException {
		// for example,
		// WHERE fact_table.part_id = 1 AND fact_table.dim_part_id = 1 AND ('Y' = dim_part.is_active)
		// AND (fact_table.market_id = 1 AND fact_table.dim_mkt_id = 1) OR (fact_table.market_id = 2 AND fact_table.dim_mkt_id = 4)
		// will become
		// WHERE 'Y' = dim_part.is_active
		List<Expression> l = splitPredicates(predicate);
		for (int i = l.size() - 1; i >= 0; i--) {
			Expression expr = l.get(i);
			if (isDummyPredicate(ps, expr, linkColumnName)) {
				l.remove(i);
			}
			else if((expr instanceof AndExpression) || (expr instanceof OrExpression)) {
				BinaryExpression biExpr = (BinaryExpression) expr;
				Expression left = removeDummyPredicates(ps, biExpr.getLeftExpression(), linkColumnName);
				Expression right = removeDummyPredicates(ps, biExpr.getRightExpression(), linkColumnName);
				if(left == null && right == null)
					l.remove(i);
				else if(left != null && right != null) {
					biExpr.setLeftExpression(left);
					biExpr.setRightExpression(right);
				} else {
					Parenthesis par = new Parenthesis(left != null ? left : right);
					if(biExpr.isNot())
						par.setNot();

					//the container expression of merged expression is lost, so we must split them again
					l.set(i, concatPredicates(splitPredicates(par)));
				}
			}
		}

		return concatPredicates(l);
	}

	public static SelectExpressionItem getSelectExpressionItemByAliasName(SelectBody sBody, String aliasName)
			throws SQLException {
		if (sBody instanceof SetOperationList) {
			SetOperationList set = (SetOperationList) sBody;
			return getSelectExpressionItemByAliasName((SelectBody) set.getSelects().get(0), aliasName);
		}

		else if (sBody instanceof PlainSelect) {
			PlainSelect ps = (PlainSelect) sBody;
			for (SelectItem item : ps.getSelectItems()) {
				if (item instanceof SelectExpressionItem) {
					SelectExpressionItem sei = (SelectExpressionItem) item;
					if (sei.getAlias() != null) {
						// if there is an explicit alias, we must use it because only this is visible
						if (sei.getAlias().getName().equalsIgnoreCase(aliasName)) {
							return sei;
						}
					} else {
						// no explicit alias appears, we use the column name by default
						if (sei.getExpression() instanceof Column
								&& ((Column) sei.getExpression()).getColumnName().equals(aliasName)) {
							return sei;
						}
					}
				}
			}
			return null;
		}
		else
			throw new SQLException(unsupportedSqlString(sBody));
	}

}
