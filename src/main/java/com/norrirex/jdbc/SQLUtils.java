package com.norrirex.jdbc;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperation;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;

import org.apache.log4j.Logger;

public class SQLUtils {

	// Strips case-conversion and trim functions as well as parentheses wrapped around an expression.
	private static class TrimCaseHelper {
		private Expression removeTrimAndCase(Expression expr) {
			while ((expr instanceof Function) || (expr instanceof Parenthesis)) {
				if (expr instanceof Function) {
					Function f = (Function) expr;
					String name = f.getName().toUpperCase();
					if (name.equals("LCASE") || name.equals("UCASE") || name.equals("LCASE")
							|| name.equals("UCASE") || name.equals("LTRIM") || name.equals("RTRIM")
							|| name.equals("TRIM")) {
						expr = f.getParameters().getExpressions().get(0);
					} else {
						break;
					}
				}
				else {
					expr = ((Parenthesis) expr).getExpression();
				}
			}
			return expr;
		}
	}

	private abstract static class AFunctionHelper {
		abstract JdbcDataType getReturnType(List<Expression> parameters) throws SQLException;
		abstract JdbcDataType getExpectParameterType(int idx) throws SQLException;
		Function normalize(Function f) throws SQLException {
			return f;
		}
	}

	private interface KeywordHelper {
		JdbcDataType getReturnType() throws SQLException;
		String normalizeName();
	}
	private static final Logger LOGGER = Logger.getLogger(SQLUtils.class);

	private static final Pattern COLUMN_SEQ_P = Pattern.compile("^([cC])(\\d+)$");
	private static final Pattern TABLE_SEQ_P = Pattern.compile("^([tT])(\\d+{1,9})$");
	private static final TreeSet<String> SUMMARY_FUNCTIONS = new TreeSet<String>();
	static {
		SUMMARY_FUNCTIONS.addAll(
				Arrays.asList("SUM", "TOTAL", "COUNT", "AVG", "AVERAGE", "MIN", "MINIMUM", "MAX", "MAXIMUM"));
	}
	// split on ';' only where it is outside of single quotes / double quotes respectively
	private static final Pattern QUERY_SPLIT_P1 = Pattern.compile(";(?=([^']*'[^']*')*[^']*$)");
	private static final Pattern QUERY_SPLIT_P2 = Pattern.compile(";(?=([^\"]*\"[^\"]*\")*[^\"]*$)");

	// maps date part names and abbreviations to their canonical unit names
	private static final Map<String, String> DATE_PART_UNIT_MAP = Stream.of(new String[][] {
			{ "YEAR", "YEAR" }, { "YYYY", "YEAR" }, { "YY", "YEAR" },
			{ "QUARTER", "QUARTER" }, { "QQ", "QUARTER" }, { "Q", "QUARTER" },
			{ "MONTH", "MONTH" }, { "MM", "MONTH" }, { "M", "MONTH" },
			{ "DAYOFYEAR", "DAYOFYEAR" }, { "DY", "DAYOFYEAR" }, { "Y", "DAYOFYEAR" },
			{ "DAY", "DAY" }, { "DD", "DAY" }, { "D", "DAY" },
			{ "WEEK", "WEEK" }, { "WK", "WEEK" }, { "WW", "WEEK" },
			{ "WEEKDAY", "WEEKDAY" }, { "DW", "WEEKDAY" },
			{ "HOUR", "HOUR" }, { "HH", "HOUR" },
			{ "MINUTE", "MINUTE" }, { "MI", "MINUTE" }, { "N", "MINUTE" },
			{ "SECOND", "SECOND" }, { "SS", "SECOND" }, { "S", "SECOND" },
			{ "MILLISECOND", "MILLISECOND" }, { "MS", "MILLISECOND" }, { "FRAC_SECOND", "MILLISECOND" },
			{ "MICROSECOND", "MICROSECOND" }, { "MCS", "MICROSECOND" },
			{ "NANOSECOND", "NANOSECOND" }, { "NS", "NANOSECOND" },
			{ "TZOFFSET", "TZOFFSET" }, { "TZ", "TZOFFSET" },
			{ "ISO_WEEK", "ISO_WEEK" }, { "ISOWK", "ISO_WEEK" }, { "ISOWW", "ISO_WEEK" },
			{ "SQL_TSI_YEAR", "YEAR" }, { "SQL_TSI_QUARTER", "QUARTER" }, { "SQL_TSI_MONTH", "MONTH" },
			{ "SQL_TSI_WEEK", "WEEK" }, { "SQL_TSI_DAY", "DAY" }, { "SQL_TSI_HOUR", "HOUR" },
			{ "SQL_TSI_MINUTE", "MINUTE" }, { "SQL_TSI_SECOND", "SECOND" },
			{ "SQL_TSI_MILLISECOND", "MILLISECOND" }, { "SQL_TSI_FRAC_SECOND", "MILLISECOND" } })
			.collect(Collectors.collectingAndThen(Collectors.toMap(data -> data[0], data -> data[1]),
					Collections::<String, String>unmodifiableMap));
	private static HashMap<String, AFunctionHelper> fhMap = initFunctionHelpers();
	private static HashMap<String, KeywordHelper> khMap = initKeywordHelpers();
	private static final Pattern QUALIFIER_REGEX = Pattern
			.compile("^(\"[^\"]+\"|\\w+)(\\.(\"[^\"]+\"|\\w+)(\\.(\"[^\"]+\"|\\w+))?)?$");
	private static final TrimCaseHelper TC_HELPER = new TrimCaseHelper();
	private static final Pattern REGEX_EMPTY_GROUP_BY = Pattern.compile("\\bgroup\\s+by\\s*\\(\\s*\\)",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern REGEX_REPLACE_MAX = Pattern
			.compile("\\b(char|nchar|varchar|nvarchar)\\s*\\(\\s*(max)\\s*\\)");
	private static final Pattern REGEX_OPTION_CLAUSE = Pattern.compile("option\\s*\\(", Pattern.CASE_INSENSITIVE);

	public static List<String> splitStatements(String stmts) {
		List<Integer> l1 = new ArrayList<Integer>();
		List<Integer> l2 = new ArrayList<Integer>();
		Matcher m = null;
		m = QUERY_SPLIT_P1.matcher(stmts);
		while (m.find()) {
			l1.add(new Integer(m.start()));
		}
		m = QUERY_SPLIT_P2.matcher(stmts);
		while (m.find()) {
			l2.add(new Integer(m.start()));
		}

		List<Integer> l = new ArrayList<Integer>(l1);
		l.retainAll(l2);

		List<String> splitStatements = new ArrayList<String>();

		int i=0;
		for (Integer j : l) {
			String stmt = stmts.substring(i, j.intValue()).trim();
			// process Excel bug here which passes two queries in a single statement without separator:
			if(!checkForExcelBug(stmt, splitStatements)) {
				splitStatements.add(stmt);
			}
			i = j.intValue() + 1;
		}
		if (i < stmts.length()) {
			String stmt = stmts.substring(i).trim();
			// process Excel bug here which passes two queries in a single statement without separator:
			if(!checkForExcelBug(stmt, splitStatements)) {
				splitStatements.add(stmt);
			}
		}
		return splitStatements;
	}

	/**
	 * Excel sometimes passes two statements as a single statement without a ';' separator.
	 * This method checks for this Excel bug and splits out one into two as needed.
	 */
	private static boolean checkForExcelBug(String stmt, List<String> allStmts) {
		if( (stmt.contains("EXEC")) && (!stmt.startsWith("EXEC")) ) {
			int separatorIndex = stmt.indexOf("EXEC");
			String firstStmt = stmt.substring(0, separatorIndex);
			String secondStmt = stmt.substring(separatorIndex);
			allStmts.add(firstStmt);
			allStmts.add(secondStmt);
			return true;
		} else {
			return false;
		}
	}

	public static SelectBody clone(SelectBody sBody) throws SQLException {
		if (sBody instanceof SetOperationList) {
			SetOperationList set = (SetOperationList) sBody;
			SetOperationList copy = new SetOperationList();
			List<Boolean> brackets = null;
			List<SelectBody> selects = null;
			List<SetOperation> setOperations = null;
			List<OrderByElement> orderByElements = null;
			if (set.getBrackets() != null) {
				brackets = new ArrayList<Boolean>();
				for (Boolean b : set.getBrackets()) {
					brackets.add(new Boolean(b.booleanValue()));
				}
			}
			if (set.getSelects() != null) {
				selects = new ArrayList<SelectBody>();
				for (SelectBody subSBody : set.getSelects()) {
					selects.add(clone(subSBody));
				}
			}
			if (set.getOperations() != null) {
				setOperations = new ArrayList<SetOperation>();
				for (SetOperation op : set.getOperations()) {
					setOperations.add(clone(op));
				}
			}
			if (set.getOrderByElements() != null) {
				orderByElements = new ArrayList<OrderByElement>();
				for (OrderByElement obe : set.getOrderByElements()) {
					orderByElements.add(clone(obe));
				}
			}
			copy.setBracketsOpsAndSelects(brackets, selects, setOperations);
			copy.setFetch(clone(set.getFetch()));
			copy.setLimit(clone(set.getLimit()));
			copy.setOffset(clone(set.getOffset()));
			copy.setOrderByElements(orderByElements);
			return copy;
		} else if (sBody instanceof PlainSelect) {
			return clone((PlainSelect) sBody);
		}
		throw new SQLException(SQLUtils.unsupportedSqlString(sBody));
	}

	private static SubSelect clone(SubSelect ss) throws SQLException {
		SubSelect copy = new SubSelect();
		copy.setSelectBody(clone((SelectBody) ss.getSelectBody()));
		copy.setAlias(clone(ss.getAlias()));
		copy.setUseBrackets(ss.isUseBrackets());
		return copy;
	}

	private static PlainSelect clone(PlainSelect ps) throws SQLException {
		PlainSelect copy = new PlainSelect();
		copy.setDistinct(clone(ps.getDistinct()));
		copy.setTop(clone(ps.getTop()));
		copy.setLimit(clone(ps.getLimit()));
		copy.setOffset(clone(ps.getOffset()));
		copy.setFetch(clone(ps.getFetch()));
		List<SelectItem> sis = new ArrayList<SelectItem>();
		for (SelectItem si : ps.getSelectItems()) {
			if (si instanceof SelectExpressionItem) {
				sis.add(clone((SelectExpressionItem) si));
			} else if (si instanceof AllTableColumns) {
				sis.add(new AllTableColumns(((AllTableColumns) si).getTable().copy()));
			} else if (si instanceof AllColumns) {
				sis.add(new AllColumns());
			} else {
				throw new SQLException(SQLUtils.unsupportedSqlString(si));
			}
		}
		copy.setSelectItems(sis);
		copy.setFromItem(clone((FromItem) ps.getFromItem()));
		if (ps.getJoins() != null) {
			List<Join> joins = new ArrayList<Join>();
			for (Join j : ps.getJoins()) {
				joins.add(clone(j));
			}
			copy.setJoins(joins);
		}
		copy.setWhere(clone((Expression) ps.getWhere()));
		if (ps.getGroupByColumnReferences() != null) {
			List<Expression> groups = new ArrayList<Expression>();
			for (Expression expr : ps.getGroupByColumnReferences()) {
				groups.add(clone(expr));
			}
			copy.setGroupByColumnReferences(groups);
		}
		copy.setHaving(clone((Expression) ps.getHaving()));
		if (ps.getOrderByElements() != null) {
			List<OrderByElement> orders = new ArrayList<OrderByElement>();
			for (OrderByElement obe : ps.getOrderByElements()) {
				orders.add(clone(obe));
			}
			copy.setOrderByElements(orders);
		}
		return copy;
	}

	private static FromItem clone(FromItem fi) throws SQLException {
		if (fi instanceof Table) {
			return ((Table) fi).copy();
		} else if (fi instanceof SubSelect) {
			SubSelect ss = new SubSelect();
			SelectBody sb = ((SubSelect) fi).getSelectBody();
			if (sb instanceof PlainSelect) {
				ss.setSelectBody(clone((PlainSelect) sb));
			} else if (sb instanceof SetOperationList) {
				ss.setSelectBody(clone((SetOperationList) sb));
			} else {
				throw new SQLException(SQLUtils.unsupportedSqlString(fi));
			}
			if (fi.getAlias() != null) {
				ss.setAlias(new Alias(fi.getAlias().getName(), fi.getAlias().isUseAs()));
			}
			return ss;
		} else if (fi instanceof SubJoin) {
			SubJoin sj = (SubJoin) fi;
			SubJoin copy = new SubJoin();
			copy.setAlias(fi.getAlias() == null ? null : fi.getAlias().copy());
			copy.setLeft(clone((FromItem) sj.getLeft()));
			copy.setJoin(clone(sj.getJoin()));
			if (sj.getPivot() != null) {
				throw new SQLException(SQLUtils.unsupportedSqlString(sj.getPivot()));
			}
			return copy;
		}
		throw new SQLException(SQLUtils.unsupportedSqlString(fi));
	}

	/**
	 * deep-copy a 'JOIN' expression in SQL statement. The derived object can be
	 * changed and won't affect the original SQL parsing result.
	 */
	public static Join clone(Join join) throws SQLException {
		Join j = new Join();
		j.setRightItem(clone((FromItem) join.getRightItem()));
		j.setOnExpression(clone((Expression) join.getOnExpression()));
		j.setCross(join.isCross());
		j.setFull(join.isFull());
		j.setInner(join.isInner());
		j.setLeft(join.isLeft());
		j.setNatural(join.isNatural());
		j.setOuter(join.isOuter());
		j.setRight(join.isRight());
		return j;
	}

	/**
	 * deep-copy a selection item in SQL statement. The derived object can be
	 * changed and won't affect the original SQL parsing result.
	 */
	public static SelectExpressionItem clone(SelectExpressionItem sei) throws SQLException {
		SelectExpressionItem copy = new SelectExpressionItem();
		copy.setExpression(clone((Expression) sei.getExpression()));
		if (sei.getAlias() != null) {
			copy.setAlias(new Alias(sei.getAlias().getName(), sei.getAlias().isUseAs()));
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("%s.%s(%s) => %s", SQLUtils.class.getSimpleName(), "clone", sei, copy));
		}
		return copy;
	}

}
