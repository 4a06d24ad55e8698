/*
 * Static helpers for a JDBC layer that works on JSqlParser select trees: they split statement
 * text, deep-copy trees, find the tables, columns and JDBC parameters a query uses, and infer
 * JdbcDataType values for expressions. Type inference and function normalization look up per-name
 * strategy objects in fhMap and khMap, which are filled once during class initialization and only
 * read afterwards, by upper-case name. Rewriting walks a tree bottom-up, hands each node to an
 * AExpressionRewriter and re-parenthesizes children by the Precedence table. Predicate helpers
 * split a WHERE clause into AND-ed conjuncts, push NOT inward and join the parts again, while the
 * segment helpers edit query text piece by piece.
 */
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
import com.norrirex.util.NamedObjectList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import net.sf.jsqlparser.expression.AJdbcParameter;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.BooleanFunction;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.Keyword;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.create.table.ColDataType;
import net.sf.jsqlparser.statement.select.Distinct;
import net.sf.jsqlparser.statement.select.ExceptOp;
import net.sf.jsqlparser.statement.select.Fetch;
import net.sf.jsqlparser.statement.select.IntersectOp;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.MinusOp;
import net.sf.jsqlparser.statement.select.Offset;
import net.sf.jsqlparser.statement.select.Top;
import net.sf.jsqlparser.statement.select.UnionOp;
import java.util.Stack;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.ItemsListVisitor;
import net.sf.jsqlparser.expression.operators.relational.MultiExpressionList;
import net.sf.jsqlparser.schema.Database;
import java.sql.Connection;
import java.sql.Types;
import net.sf.jsqlparser.expression.UserVariable;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Modulo;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.OldOracleJoinBinaryExpression;
import java.util.StringTokenizer;
import java.util.Comparator;
import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.expression.JdbcParameter;
import java.util.Objects;
import net.sf.jsqlparser.expression.AllComparisonExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseAnd;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseOr;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseXor;
import net.sf.jsqlparser.expression.operators.relational.Matches;

public class SQLUtils {

	// Strips case-conversion and trim functions as well as parentheses wrapped around an expression.
	private static class TrimCaseHelper {
		/**
		 * Unwraps from the outside in until neither a listed case or trim function nor a
		 * parenthesis is on top; any other function stops the loop. Each listed function is
		 * replaced by its first argument, so it must have one. Example: UCASE(TRIM((t.name))) goes
		 * through UCASE, TRIM and the parenthesis and returns the column t.name, while ROUND(t.x)
		 * comes back unchanged.
		 */
		private Expression removeTrimAndCase(Expression expr) {
			while ((expr instanceof Function) || (expr instanceof Parenthesis)) {
				if (expr instanceof Function) {
					Function f = (Function) expr;
					String name = f.getName().toUpperCase();
					if (name.equals("LCASE") || name.equals("UCASE") || name.equals("LCASE")
							|| name.equals("UCASE") || name.equals("LTRIM") || name.equals("RTRIM")
							|| name.equals("TRIM")) {
						// Only the first argument survives, so further arguments of the unwrapped
						// call are not part of the result.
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

	/**
	 * Per-function strategy stored in fhMap under every accepted spelling. getReturnType infers
	 * the result type from the actual argument expressions, getExpectParameterType tells
	 * getJdbcParameters what type a JDBC parameter at a given argument position should take, and
	 * normalize rewrites the call to its canonical form in place.
	 */
	private abstract static class AFunctionHelper {
		abstract JdbcDataType getReturnType(List<Expression> parameters) throws SQLException;
		abstract JdbcDataType getExpectParameterType(int idx) throws SQLException;
		/**
		 * The default leaves the call untouched; helpers override it when they rename the function
		 * or rewrite its arguments.
		 */
		Function normalize(Function f) throws SQLException {
			return f;
		}
	}

	/**
	 * Strategy for a parameterless SQL keyword such as CURRENT_DATE, stored in khMap: the value
	 * type that getJdbcDataType reports and the canonical spelling that normalizeKeyword writes
	 * back.
	 */
	private interface KeywordHelper {
		JdbcDataType getReturnType() throws SQLException;
		String normalizeName();
	}
	/**
	 * Every trace call below is guarded by isTraceEnabled, so the String.format over whole parse
	 * trees only runs when trace output is on.
	 */
	private static final Logger LOGGER = Logger.getLogger(SQLUtils.class);

	/**
	 * Matches generated column aliases such as c7 or C12; group 2 holds the number that
	 * getColumnSeq compares.
	 */
	private static final Pattern COLUMN_SEQ_P = Pattern.compile("^([cC])(\\d+)$");
	/**
	 * Matches table aliases or names such as t3 or T10; group 2 holds the digits that getTableSeq
	 * compares.
	 */
	private static final Pattern TABLE_SEQ_P = Pattern.compile("^([tT])(\\d+{1,9})$");
	/**
	 * Aggregate names that isSummary looks for. The set uses natural, case-sensitive order, so a
	 * name must be upper-cased before it is tested.
	 */
	private static final TreeSet<String> SUMMARY_FUNCTIONS = new TreeSet<String>();
	static {
		// Filled once here; nothing below adds to the set later.
		SUMMARY_FUNCTIONS.addAll(
				Arrays.asList("SUM", "TOTAL", "COUNT", "AVG", "AVERAGE", "MIN", "MINIMUM", "MAX", "MAXIMUM"));
	}
	// split on ';' only where it is outside of single quotes / double quotes respectively
	private static final Pattern QUERY_SPLIT_P1 = Pattern.compile(";(?=([^']*'[^']*')*[^']*$)");
	/**
	 * The lookahead accepts a ';' only when the rest of the text holds an even number of quote
	 * characters. In a;'x;y';b the first ';' is followed by two quotes and matches, the one inside
	 * the literal is followed by one quote and does not, and the last one is followed by none and
	 * matches.
	 */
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
	/**
	 * Function name to helper, keyed by upper-case name; one helper object is shared by all of its
	 * alias names. Built once at class load and only read afterwards, so callers uppercase a name
	 * before get or containsKey.
	 */
	private static HashMap<String, AFunctionHelper> fhMap = initFunctionHelpers();
	/**
	 * Keyword name to helper, built the same way; getJdbcDataType and normalizeKeyword look it up
	 * by upper-case name.
	 */
	private static HashMap<String, KeywordHelper> khMap = initKeywordHelpers();
	/**
	 * Accepts one to three dot-separated parts, each a double-quoted name without inner quotes or
	 * a run of word characters. Group 1 is the first part, group 3 the second and group 5 the
	 * third, so cat."My Sales".orders fills groups 1, 3 and 5 while orders alone fills only group
	 * 1.
	 */
	private static final Pattern QUALIFIER_REGEX = Pattern
			.compile("^(\"[^\"]+\"|\\w+)(\\.(\"[^\"]+\"|\\w+)(\\.(\"[^\"]+\"|\\w+))?)?$");
	/**
	 * Holds no state, so one instance serves every call.
	 */
	private static final TrimCaseHelper TC_HELPER = new TrimCaseHelper();
	/**
	 * Finds GROUP BY () with any spacing and letter case, for removeEmptyGroupBy.
	 */
	private static final Pattern REGEX_EMPTY_GROUP_BY = Pattern.compile("\\bgroup\\s+by\\s*\\(\\s*\\)",
			Pattern.CASE_INSENSITIVE);
	/**
	 * No CASE_INSENSITIVE flag here, so only lower-case type names with a lower-case max match;
	 * replaceMaxLength depends on that when it replaces the literal text max.
	 */
	private static final Pattern REGEX_REPLACE_MAX = Pattern
			.compile("\\b(char|nchar|varchar|nvarchar)\\s*\\(\\s*(max)\\s*\\)");
	/**
	 * Finds option( or OPTION ( in any letter case; removeOptionClause cuts the query at the first
	 * match.
	 */
	private static final Pattern REGEX_OPTION_CLAUSE = Pattern.compile("option\\s*\\(", Pattern.CASE_INSENSITIVE);

	/**
	 * Splits a script into statements at semicolons that sit outside both single-quoted and
	 * double-quoted text. Each piece is trimmed, so a separator followed only by spaces yields a
	 * trailing empty string and two adjacent separators yield an empty statement between them,
	 * while a script ending exactly on ';' adds nothing after it.
	 */
	public static List<String> splitStatements(String stmts) {
		List<Integer> l1 = new ArrayList<Integer>();
		List<Integer> l2 = new ArrayList<Integer>();
		Matcher m = null;
		// Offsets of semicolons followed by an even number of single quotes, i.e. outside
		// single-quoted text.
		m = QUERY_SPLIT_P1.matcher(stmts);
		while (m.find()) {
			l1.add(new Integer(m.start()));
		}
		// The same scan for double quotes, which protects quoted identifiers.
		m = QUERY_SPLIT_P2.matcher(stmts);
		while (m.find()) {
			l2.add(new Integer(m.start()));
		}

		// Only offsets accepted by both scans are separators. Example: in SELECT 1; SELECT 'a;b'
		// the first pattern finds offset 8 only, the second finds both semicolons, and the
		// intersection {8} yields SELECT 1 and SELECT 'a;b'.
		List<Integer> l = new ArrayList<Integer>(l1);
		l.retainAll(l2);

		List<String> splitStatements = new ArrayList<String>();

		// Start of the statement being cut; it moves one past each separator.
		int i=0;
		for (Integer j : l) {
			String stmt = stmts.substring(i, j.intValue()).trim();
			// process Excel bug here which passes two queries in a single statement without separator:
			if(!checkForExcelBug(stmt, splitStatements)) {
				splitStatements.add(stmt);
			}
			// Skipping the separator itself keeps the ';' out of the next statement.
			i = j.intValue() + 1;
		}
		// Text after the last separator is still a statement; when the script ends on ';' i equals
		// the length and this is skipped.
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
		// The test is case-sensitive and looks for the upper-case text EXEC anywhere after the
		// start. The statement is cut at its first occurrence and the first half is not trimmed
		// again, so SELECT 1 EXEC p is stored as 'SELECT 1 ' and 'EXEC p'. Returning true tells
		// splitStatements that both parts are already added.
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

	/**
	 * Deep copy of a select body, so callers can rewrite the copy without touching the parsed
	 * original. Only SetOperationList and PlainSelect are handled; any other body type raises
	 * SQLException. Each list is copied only when present, so a null list in the original stays
	 * null in the copy.
	 */
	public static SelectBody clone(SelectBody sBody) throws SQLException {
		if (sBody instanceof SetOperationList) {
			SetOperationList set = (SetOperationList) sBody;
			SetOperationList copy = new SetOperationList();
			List<Boolean> brackets = null;
			List<SelectBody> selects = null;
			List<SetOperation> setOperations = null;
			List<OrderByElement> orderByElements = null;
			// Brackets, selects and operations are parallel lists that setBracketsOpsAndSelects
			// receives together, so each keeps its order and length.
			if (set.getBrackets() != null) {
				brackets = new ArrayList<Boolean>();
				for (Boolean b : set.getBrackets()) {
					brackets.add(new Boolean(b.booleanValue()));
				}
			}
			if (set.getSelects() != null) {
				selects = new ArrayList<SelectBody>();
				for (SelectBody subSBody : set.getSelects()) {
					// Branches may themselves be set operations; the recursion handles nesting
					// such as (A UNION B) EXCEPT C.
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
			// The fetch, limit and offset helpers return null for null, so absent clauses stay
			// absent.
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

	/**
	 * Copies the body, alias and bracket flag. The body must be a set operation or plain select,
	 * since clone(SelectBody) throws for anything else, including null.
	 */
	private static SubSelect clone(SubSelect ss) throws SQLException {
		SubSelect copy = new SubSelect();
		copy.setSelectBody(clone(ss.getSelectBody()));
		copy.setAlias(clone(ss.getAlias()));
		copy.setUseBrackets(ss.isUseBrackets());
		return copy;
	}

	/**
	 * Builds a new PlainSelect clause by clause; only the clauses set below are carried into the
	 * copy. Select items must be SelectExpressionItem, AllTableColumns or AllColumns; any other
	 * kind throws.
	 */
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
				// The table object is copied, so the new item does not share it with the original.
				sis.add(new AllTableColumns(((AllTableColumns) si).getTable().copy()));
			} else if (si instanceof AllColumns) {
				sis.add(new AllColumns());
			} else {
				throw new SQLException(SQLUtils.unsupportedSqlString(si));
			}
		}
		copy.setSelectItems(sis);
		// The FROM item goes through clone(FromItem), which raises SQLException for null, so a
		// select without FROM cannot be cloned.
		copy.setFromItem(clone(ps.getFromItem()));
		// Joins, GROUP BY and ORDER BY lists are created only when the original has them, keeping
		// null distinct from an empty list.
		if (ps.getJoins() != null) {
			List<Join> joins = new ArrayList<Join>();
			for (Join j : ps.getJoins()) {
				joins.add(clone(j));
			}
			copy.setJoins(joins);
		}
		// clone(Expression) returns null for null, so a missing WHERE or HAVING stays missing.
		copy.setWhere(clone(ps.getWhere()));
		if (ps.getGroupByColumnReferences() != null) {
			List<Expression> groups = new ArrayList<Expression>();
			for (Expression expr : ps.getGroupByColumnReferences()) {
				groups.add(clone(expr));
			}
			copy.setGroupByColumnReferences(groups);
		}
		copy.setHaving(clone(ps.getHaving()));
		if (ps.getOrderByElements() != null) {
			List<OrderByElement> orders = new ArrayList<OrderByElement>();
			for (OrderByElement obe : ps.getOrderByElements()) {
				orders.add(clone(obe));
			}
			copy.setOrderByElements(orders);
		}
		return copy;
	}

	/**
	 * Copies the three supported FROM shapes: a table through its own copy method, a subselect
	 * rebuilt with a fresh alias, and a parenthesized join. Other FromItem kinds, and null, end in
	 * SQLException.
	 */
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
				// The alias is rebuilt from name and AS flag rather than shared.
				ss.setAlias(new Alias(fi.getAlias().getName(), fi.getAlias().isUseAs()));
			}
			return ss;
		} else if (fi instanceof SubJoin) {
			SubJoin sj = (SubJoin) fi;
			SubJoin copy = new SubJoin();
			copy.setAlias(fi.getAlias() == null ? null : fi.getAlias().copy());
			copy.setLeft(clone(sj.getLeft()));
			copy.setJoin(clone(sj.getJoin()));
			// A PIVOT on a parenthesized join is not copied; it is rejected so the copy never
			// drops one without notice.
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
		// The right item and the ON condition are deep copies; besides them only the seven
		// join-kind flags below are carried over.
		Join j = new Join();
		j.setRightItem(clone(join.getRightItem()));
		j.setOnExpression(clone(join.getOnExpression()));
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
		// The expression is deep-copied and the alias rebuilt, so renaming either on the copy
		// leaves the original item intact.
		SelectExpressionItem copy = new SelectExpressionItem();
		copy.setExpression(clone(sei.getExpression()));
		if (sei.getAlias() != null) {
			copy.setAlias(new Alias(sei.getAlias().getName(), sei.getAlias().isUseAs()));
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("%s.%s(%s) => %s", SQLUtils.class.getSimpleName(), "clone", sei, copy));
		}
		return copy;
	}



	
	/**
	 * Type-dispatching deep copy of an expression tree; null gives null and an unlisted expression
	 * type gives SQLException. Branch order matters: BooleanFunction is handled inside the
	 * Function branch, and the generic BinaryExpression branch sits before BETWEEN and IN. JDBC
	 * parameters come back as the same object, so a data type set later on a parameter is seen
	 * through both trees.
	 */
	public static Expression clone(Expression expr) throws SQLException {
		Object o = null;
		if (expr == null) {
			return null;
		} else if (expr instanceof Column) {
			o = ((Column)expr).copy();
		} else if (expr instanceof Function) {
			Function o1 = (Function) expr;
			// A BooleanFunction stays a BooleanFunction so that its NOT flag can be copied below.
			Function f = (o1 instanceof BooleanFunction) ? new BooleanFunction() : new Function();

			f.setName(o1.getName());
			// Arguments are deep-copied; a call without an argument list keeps null.
			f.setParameters(o1.getParameters() == null ? null : new ExpressionList(clone(o1.getParameters().getExpressions())));
			f.setAllColumns(o1.isAllColumns());
			// The attribute and KEEP objects are handed over as they are, not copied.
			f.setAttribute(o1.getAttribute());
			f.setDistinct(o1.isDistinct());
			f.setEscaped(o1.isEscaped());
			f.setKeep(o1.getKeep());
			if (o1 instanceof BooleanFunction) {
				((BooleanFunction) f).setNot(((BooleanFunction) o1).isNot());
			}
			o = f;
		} else if (expr instanceof Keyword) {
			Keyword k = (Keyword) expr;
			o = new Keyword(k.getName());
		} else if (expr instanceof CastExpression) {
			CastExpression o1 = (CastExpression) expr;
			CastExpression c = new CastExpression();
			c.setLeftExpression(clone(o1.getLeftExpression()));
			// The ColDataType object is shared between original and copy.
			c.setType(o1.getType());
			c.setUseCastKeyword(o1.isUseCastKeyword());
			o = c;
		} else if (expr instanceof NullValue) {
			o = new NullValue();
		} else if (expr instanceof LongValue) {
			// Numeric literals are rebuilt from their printed text.
			o = new LongValue(((LongValue)expr).toString());
		} else if (expr instanceof DoubleValue) {
			o = new DoubleValue(((DoubleValue)expr).toString());
		} else if (expr instanceof DateValue) {
			// Date, time and timestamp literals are rebuilt from the value's string form wrapped
			// in single quotes, which is the literal form passed to their constructors here.
			o = new DateValue('\'' + ((DateValue) expr).getValue().toString() + '\'');
		} else if (expr instanceof TimeValue) {
			o = new TimeValue('\'' + ((TimeValue) expr).getValue().toString() + '\'');
		} else if (expr instanceof TimestampValue) {
			o = new TimestampValue('\'' + ((TimestampValue) expr).getValue().toString() + '\'');
		} else if (expr instanceof StringValue) {
			o = new StringValue(((StringValue) expr).toString());
		} else if (expr instanceof SignedExpression) {
			SignedExpression o1 = (SignedExpression) expr;
			SignedExpression se = new SignedExpression(o1.getSign(), clone(o1.getExpression()));
			o = se;
		} else if (expr instanceof Parenthesis) {
			Parenthesis p1 = (Parenthesis) expr;
			Parenthesis p2 = new Parenthesis(clone(p1.getExpression()));
			// A NOT written before the parenthesis is a flag on the node, so it is set again on
			// the copy.
			if (p1.isNot()) {
				p2.setNot();
			}
			o = p2;
		} else if (expr instanceof BinaryExpression) {
			BinaryExpression o1 = (BinaryExpression) expr;
			BinaryExpression o2 = null;	
			// AND and OR are built through their two-operand constructors; every other binary
			// operator is created by reflection, which needs an accessible no-argument constructor
			// and turns a failure into SQLException.
			if (o1 instanceof AndExpression) {
				o2 = new AndExpression(null, null);
			} else if (o1 instanceof OrExpression) {
				o2 = new OrExpression(null, null);
			} else {
				try {
					o2 = o1.getClass().newInstance();
				} catch (InstantiationException | IllegalAccessException e) {
					throw new SQLException(unsupportedSqlString(o1), e);
				}
			}
	    	o2.setLeftExpression(clone(o1.getLeftExpression()));
	    	o2.setRightExpression(clone(o1.getRightExpression()));
	    	// The NOT flag is reapplied after both operands are set.
	    	if (o1.isNot()) {
	    		o2.setNot();
	    	}
	    	
	    	// LIKE also carries an escape character that the generic binary copy above does not
	    	// transfer.
	    	if (expr instanceof LikeExpression) {
	    		((LikeExpression) o2).setEscape(((LikeExpression) o1).getEscape());
	    	}
	    	o = o2;
		} else if (expr instanceof Between) {
			Between o1 = (Between) expr;
			Between b = new Between();
			b.setLeftExpression(clone(o1.getLeftExpression()));
			b.setBetweenExpressionStart(clone(o1.getBetweenExpressionStart()));
			b.setBetweenExpressionEnd(clone(o1.getBetweenExpressionEnd()));
			b.setNot(o1.isNot());
			o  = b;
		} else if (expr instanceof InExpression) {
			InExpression o1 = (InExpression) expr;
			InExpression ie = new InExpression();
			// An IN has either a single left expression or a left item list such as (a, b) IN ...;
			// when both are missing the expression cannot be rebuilt.
			if (o1.getLeftExpression() != null) {
				ie.setLeftExpression(clone(o1.getLeftExpression()));
			} else if (o1.getLeftItemsList() != null) {
				ie.setLeftItemsList(clone(o1.getLeftItemsList()));
			} else {
				throw new SQLException("Left side of IN expression is empty.");
			}
			// The right side may be a value list or a subselect; clone(ItemsList) handles both.
			ie.setRightItemsList(clone(o1.getRightItemsList()));
			ie.setNot(o1.isNot());
			o = ie;
		} else if (expr instanceof ExistsExpression) {
			ExistsExpression o1 = (ExistsExpression) expr;
			ExistsExpression exists = new ExistsExpression();
			exists.setRightExpression(clone(o1.getRightExpression()));
			exists.setNot(o1.isNot());
			o = exists;
		} else if (expr instanceof IsNullExpression) {
			IsNullExpression o1 = (IsNullExpression) expr;
			IsNullExpression isNull = new IsNullExpression();
			isNull.setLeftExpression(clone(o1.getLeftExpression()));
			isNull.setNot(o1.isNot());
			o = isNull;
		} else if (expr instanceof ExtractExpression) {
			ExtractExpression o1 = (ExtractExpression) expr;
			ExtractExpression extract = new ExtractExpression();
			extract.setExpression(clone(o1.getExpression()));
			extract.setName(o1.getName());
			o = extract;
		} else if (expr instanceof NotExpression) {
			NotExpression o1 = (NotExpression) expr;
			o = new NotExpression(clone(o1.getExpression()));
		} else if (expr instanceof CaseExpression) {
			CaseExpression o1 = (CaseExpression) expr;
			CaseExpression c = new CaseExpression();
			c.setSwitchExpression(clone(o1.getSwitchExpression()));
			c.setWhenClauses(clone(o1.getWhenClauses()));
			c.setElseExpression(clone(o1.getElseExpression()));
			o = c;
		} else if (expr instanceof WhenClause) {
			WhenClause o1 = (WhenClause) expr;
			WhenClause wc = new WhenClause();
			wc.setWhenExpression(clone(o1.getWhenExpression()));
			wc.setThenExpression(clone(o1.getThenExpression()));
			o = wc;
		} else if (expr instanceof SubSelect) {
			SubSelect ss = (SubSelect) expr;
			o = clone(ss);
		} else if (expr instanceof AJdbcParameter) {
			// JDBC parameters are shared rather than copied.
			o = expr;
		} else {
			throw new SQLException(unsupportedSqlString(expr));
		}

		// The trace line shows each copied node together with its result.
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("%s.%s(%s) => %s", SQLUtils.class.getSimpleName(), "clone", expr, o));
		}
		return (Expression)o;
	}

	/**
	 * Copies each element with clone(Expression), keeping order; null stays null.
	 */
	private static List<Expression> clone(List<Expression> l) throws SQLException {
		if (l == null) {
			return null;
		}
		List<Expression> nl = new ArrayList<>();
		for (Expression e : l) {
			nl.add(clone(e));
		}
		return nl;
	}

	/**
	 * Copies the items of an IN: value lists element by element, subselects through
	 * clone(SubSelect). Other kinds, such as multi-row lists, raise SQLException.
	 */
	private static ItemsList clone(ItemsList il) throws SQLException {
		if (il == null) {
			return null;
		} else if (il instanceof ExpressionList) {
			return new ExpressionList(clone(((ExpressionList)il).getExpressions()));
		} else if (il instanceof SubSelect) {
			return clone((SubSelect)il);
		} else {
			throw new SQLException(unsupportedSqlString(il));
		}
	}

	/**
	 * Copies DISTINCT and, when present, its DISTINCT ON items, with the same item rules as the
	 * select list.
	 */
	private static Distinct clone(Distinct distinct) throws SQLException {
		if (distinct == null) {
			return null;
		}
		Distinct copy = new Distinct();
		if (distinct.getOnSelectItems() != null) {
			List<SelectItem> l = new ArrayList<>() ;
			for (SelectItem si : distinct.getOnSelectItems()) {
				if (si instanceof SelectExpressionItem) {
					l.add((clone((SelectExpressionItem) si)));
				} else if (si instanceof AllTableColumns) {
					l.add(new AllTableColumns(((AllTableColumns) si).getTable().copy()));
				} else if (si instanceof AllColumns) {
					l.add(new AllColumns());
				} else {
					throw new SQLException(unsupportedSqlString(si));
				}	
			}
			copy.setOnSelectItems(l);
		}
		return copy;
	}

	/**
	 * Copies the FETCH row count and parameter settings; null gives null.
	 */
	private static Fetch clone(Fetch fetch) {
		if (fetch == null) {
			return null;
		}
		Fetch copy = new Fetch();
		copy.setRowCount(fetch.getRowCount());
		copy.setFetchJdbcParameter(fetch.isFetchJdbcParameter());
		copy.setFetchParamFirst(fetch.isFetchParamFirst());
		copy.setFetchParam(fetch.getFetchParam());
		return copy;
	}

	/**
	 * Copies only the TOP row count; null gives null.
	 */
	private static Top clone(Top top) {
		if (top == null) {
			return null;
		}
		Top copy = new Top();
		copy.setRowCount(top.getRowCount());
		return copy;
	}

	/**
	 * Copies the LIMIT flags, offset and row count; null gives null.
	 */
	private static Limit clone(Limit limit) {
		if (limit == null) {
			return null;
		}
		Limit copy = new Limit();
		copy.setLimitAll(limit.isLimitAll());
		copy.setLimitNull(limit.isLimitNull());
		copy.setOffset(limit.getOffset());
		copy.setOffsetJdbcParameter(limit.isOffsetJdbcParameter());
		copy.setRowCount(limit.getRowCount());
		copy.setRowCountJdbcParameter(limit.isRowCountJdbcParameter());
		return copy;
	}

	/**
	 * Copies the OFFSET value and parameter settings; null gives null.
	 */
	private static Offset clone(Offset offset) {
		if (offset == null) {
			return null;
		}
		Offset copy = new Offset();
		copy.setOffset(offset.getOffset());
		copy.setOffsetJdbcParameter(offset.isOffsetJdbcParameter());
		copy.setOffsetParam(offset.getOffsetParam());
		return copy;
	}

	/**
	 * Copies direction flags, null ordering and a deep copy of the sort expression; the element
	 * itself must not be null.
	 */
	private static OrderByElement clone(OrderByElement obe) throws SQLException {
		OrderByElement copy = new OrderByElement();
		copy.setAsc(obe.isAsc());
		copy.setAscDescPresent(obe.isAscDescPresent());
		copy.setExpression(clone(obe.getExpression()));
		copy.setNullOrdering(obe.getNullOrdering());
		return copy;
	}

	/**
	 * Set operators hold no operands here, so EXCEPT, INTERSECT and MINUS are rebuilt bare; UNION
	 * also keeps its ALL and DISTINCT flags.
	 */
	private static SetOperation clone(SetOperation o) throws SQLException {
		if (o instanceof ExceptOp) {
			return new ExceptOp();
		} else if (o instanceof IntersectOp) {
			return new IntersectOp();
		} else if (o instanceof MinusOp) {
			return new MinusOp();
		} else if (o instanceof UnionOp) {
			UnionOp u = new UnionOp();
			u.setAll(((UnionOp) o).isAll());
			u.setDistinct(((UnionOp) o).isDistinct());
			return u;
		} else {
			throw new SQLException(unsupportedSqlString(o));
		}
	}

	/**
	 * Rebuilds name and AS flag; null gives null.
	 */
	private static Alias clone(Alias alias) {
		if (alias == null) {
			return null;
		} else {
			return new Alias(alias.getName(), alias.isUseAs());
		}
	}

	/**
	 * Describes the columns a select returns. For a set operation the first branch decides names
	 * and types. Every select item must already be an aliased SelectExpressionItem, so star items
	 * and unaliased expressions raise SQLException. Example: SELECT NULL AS x gets DT_VARCHAR_MAX,
	 * because getJdbcDataType returns null for a NULL literal.
	 */
	public static JdbcResultSetMetaData getResultSetMetaData(SelectBody sBody, JdbcCatalog<?> catalog) throws SQLException {
		if (sBody instanceof SetOperationList) {
			SetOperationList sol = (SetOperationList) sBody;
			// Only the leftmost branch is read; nested set operations in it are followed
			// recursively.
			return getResultSetMetaData(sol.getSelects().get(0), catalog);
		} else if (sBody instanceof PlainSelect) {
			PlainSelect ps = (PlainSelect) sBody;
			JdbcResultSetMetaData rsMetaData = null;
			List<JdbcColumn> jColumns = new ArrayList<>();
			for (SelectItem si : ps.getSelectItems()) {
				if (si instanceof SelectExpressionItem) {
					SelectExpressionItem sei = (SelectExpressionItem) si;
					if(sei.getAlias() != null) {
						String aliasName = sei.getAlias().getName();
						JdbcDataType jDt = SQLUtils.getJdbcDataType(sei.getExpression());
						// Expressions of unknown type default to the widest VARCHAR.
						jDt = (jDt == null) ? JdbcDataType.DT_VARCHAR_MAX : jDt;
						// The alias serves as both names of the column and no table is attached.
						JdbcColumn jColumn = new JdbcColumn(null, aliasName, aliasName, jDt);
						jColumns.add(jColumn);
					} else {
						throw new SQLException(String.format("%s is not given an alias yet.", si));
					}
				} else {
					throw new SQLException(String.format("%s is not expended to individual items.", si));
				}
			}
			rsMetaData = new JdbcResultSetMetaData(jColumns);
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("%s.%s(%s, %s) => %s", SQLUtils.class.getSimpleName(), "prepare", sBody, catalog, rsMetaData));
			}	
			return rsMetaData;
		} else {
			throw new SQLException(unsupportedSqlString(sBody));
		}
	}

	/**
	 * Builds a case-insensitive map from schema name to table name to the columns of every table
	 * the select references, each column as a JSqlParser Column carrying a copy of the catalog
	 * data type. The body is cloned first because getRefTables returns the tree's own Table nodes
	 * and the loop below sets schema names on them. Unqualified tables are resolved through
	 * getTable, which throws when the name is missing or found in more than one schema.
	 */
	public static <T extends JdbcColumn> Map<String, Map<String, NamedObjectList<Column>>> convertToSqlColumn(JdbcCatalog<T> jCatalog, SelectBody sBody, IColumnEnhancer<T> columnEnhancer) throws SQLException {
		if (sBody == null) {
			throw new NullPointerException("Parameter SelectBody is null.");
		}
		sBody = SQLUtils.clone(sBody);
		Set<Table> refTables = new HashSet<Table>(SQLUtils.getRefTables(sBody));
		for (Table t : refTables) {
			if (t.getSchemaName() == null) {
				t.setSchemaName(getTable(jCatalog, t.getName()).getSchemaName());
			}
		}

		// TreeMaps with CASE_INSENSITIVE_ORDER let callers look up Sales and SALES alike.
		Map<String, Map<String, NamedObjectList<Column>>> database = new TreeMap<String, Map<String, NamedObjectList<Column>>>(String.CASE_INSENSITIVE_ORDER);	
		for (Table refTable : refTables) {
			for (JdbcSchema<T> jSchema : jCatalog.getSchemas()) {
				// Schemas and tables are matched ignoring case, and the catalog's own spelling
				// becomes the key.
				if (refTable.getSchemaName().equalsIgnoreCase(jSchema.getName())) {
					Map<String, NamedObjectList<Column>> schema = database.get(jSchema.getName());
					// Get-or-create, so several references to one schema or table share one entry.
					if (schema == null) {
						schema = new TreeMap<String, NamedObjectList<Column>>(String.CASE_INSENSITIVE_ORDER);
						database.put(jSchema.getName(), schema);
					}

					for (JdbcTable<T> jTable : jSchema.getTables()) {
						if (refTable.getName().equalsIgnoreCase(jTable.getName())) {
							NamedObjectList<Column> table = schema.get(jTable.getName());
							if (table == null) {
								table = new NamedObjectList<Column>();
								schema.put(jTable.getName(), table);
							}

							for (T jColumn : jTable.getColumns()) {
								// The Column carries only the table name and a copied data type,
								// so later changes to it do not reach the catalog.
								Column c = new Column(new Table(jColumn.getTable().getName()), jColumn.getName(), jColumn.getDataType().copy());
								// An optional enhancer may copy further properties from the
								// catalog column onto the new one.
								if (columnEnhancer != null) {
									columnEnhancer.copyProperties(jColumn, c);
								}
								table.add(jColumn.getName(), c);
							}
						}
					}
				}
			}
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("%s.%s(%s, %s) => %s", SQLUtils.class.getSimpleName(), "convertToSqlColumn", jCatalog, columnEnhancer, database));
		}	
		return database;
	}

	/**
	 * Turns a JdbcDataType into a JSqlParser ColDataType with precision and, when present, scale
	 * as arguments. Example: a DECIMAL with precision 10 and scale 2 gets arguments ["10", "2"]; a
	 * type without precision gets null arguments.
	 */
	public static ColDataType convertToSqlDataType(JdbcDataType jDt) {
		ColDataType type = new ColDataType();
		type.setDataType(jDt.getTypeName());
		if (jDt.hasPrecision()) {
			List<String> args = new ArrayList<String>();
			if (jDt.hasPrecision()) {
				args.add(String.valueOf(jDt.getPrecision()));
			}
			if (jDt.hasScale()) {
				args.add(String.valueOf(jDt.getScale()));
			}
			type.setArgumentsStringList(args);
		} else {
			type.setArgumentsStringList(null);
		}
		return type;
	}

	/**
	 * Flattens the FROM item and the right item of each join into one list, descending into
	 * parenthesized joins but not into subselects. Example: FROM a JOIN (b JOIN c) gives [a, b,
	 * c]. Unsupported items, including a missing FROM, raise IllegalArgumentException, which is
	 * unchecked.
	 */
	public static List<FromItem> getChildFromItems(PlainSelect ps) {
		List<FromItem> fis = null;
		fis = new ArrayList<>();
		getChildFromItem(ps.getFromItem(), fis);
		if (ps.getJoins() != null) {
			for (Join j : ps.getJoins()) {
				getChildFromItem(j.getRightItem(), fis);
			}
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("%s.%s(%s) => %s", SQLUtils.class.getSimpleName(), "getFromItems", ps, fis));
		}
		return fis;
	}

	/**
	 * Tables and subselects are leaves; a sub-join contributes its left side and the right item of
	 * its join, recursively.
	 */
	private static void getChildFromItem(FromItem fi, List<FromItem> fis) {
		if (fi instanceof Table) {
			fis.add(fi);
		} else if (fi instanceof SubSelect) {
			fis.add(fi);
		} else if (fi instanceof SubJoin) {
			SubJoin sj = (SubJoin) fi;
			getChildFromItem(sj.getLeft(), fis);
			getChildFromItem(sj.getJoin().getRightItem(), fis);
		} else {
			throw new IllegalArgumentException(unsupportedSqlString(fi));
		}
	}
	
	/**
	 * Follows the leftmost branch of nested set operations until a plain select is reached.
	 * Example: (A UNION B) EXCEPT C yields A.
	 */
	public static PlainSelect getFirstPlainSelect(SelectBody sBody) throws SQLException {
		PlainSelect ps = null;
		while (true) {
			if (sBody instanceof PlainSelect) {
				ps = (PlainSelect) sBody;
				break;
			} else if (sBody instanceof SetOperationList) {
				sBody = ((SetOperationList) sBody).getSelects().get(0);
			} else {
				throw new SQLException(unsupportedSqlString(sBody));
			}
		}
		return ps;
	}






	/**
	 * Resolves a textual table name of one, two or three parts against the catalog. Three parts
	 * are catalog.schema.table and the catalog must be this one; two parts are schema.table; one
	 * part is searched in every schema and must occur exactly once. Quotes are stripped from each
	 * part, and a failure in any step raises SQLException.
	 */
	public static Table getTable(JdbcCatalog<?> jCatalog, String tblName) throws SQLException {
		if (tblName == null) {
			throw new NullPointerException("Parameter tblName is null.");
		}

		Matcher m = QUALIFIER_REGEX.matcher(tblName);
		if (!m.matches()) {
			throw new SQLException(String.format("Invalid qualifier %s.", tblName));
		}

		Table table = new Table();
		String cn = null, sn = null, tn = null;
		// Group 5 can only be set when group 3 is, so this condition selects the two- and
		// three-part forms.
		if (m.group(5) != null || m.group(3) != null) {
			if (m.group(5) != null) {
				cn = trimIdentifier(m.group(1));

				// The catalog part must name the catalog being searched, compared without case.
				if (!jCatalog.getName().equalsIgnoreCase(cn)) {
					throw new SQLException(String.format("Invalid catalog name %s.", tblName));
				}

				sn = trimIdentifier(m.group(3));
				tn = trimIdentifier(m.group(5));
			} else {
				sn = trimIdentifier(m.group(1));
				tn = trimIdentifier(m.group(3));
			}

			// Schema and table must both exist; the returned Table keeps the spelling of the input
			// text.
			if (jCatalog.getSchema(sn) == null) {
				throw new SQLException(String.format("Invalid schema name %s.", tblName));
			}

			if (jCatalog.getSchema(sn).getTable(tn) == null) {
				throw new SQLException(String.format("Invalid table name table %s.", tblName));
			}

			if (cn != null) {
				// A catalog is recorded only for the three-part form.
				table.setDatabase(new Database(cn));
			}
			table.setSchemaName(sn);
			table.setName(tn);
		} else if (m.group(1) != null) {
			JdbcTable<?> theJTable = null;

			tn = trimIdentifier(m.group(1));
			// Every schema is scanned, so the same table name in two schemas is reported as
			// ambiguous rather than one being picked.
			for (JdbcSchema<?> jSchema : jCatalog.getSchemas()) {
				for (JdbcTable<?> jTable : jSchema.getTables()) {
					if (jTable.getName().equalsIgnoreCase(tn)) {
						if (theJTable == null) {
							theJTable = jTable;
						} else {
							throw new SQLException(String.format("Arbitrary table name '%s'.", tblName));
						}
					}
				}
			}

			if (theJTable == null) {
				throw new SQLException(String.format("Invalid table name table %s.", tblName));
			}

			// In the one-part form both names come from the catalog, so their spelling may differ
			// from the input.
			table.setSchemaName(theJTable.getSchema().getName());
			table.setName(theJTable.getName());
		} else {
			throw new SQLException(String.format("Invalide table name %s.", tblName));
		}

		return table;
	}

	/**
	 * Finds the catalog table for a parsed Table node. An explicit schema must exist and contain
	 * the table. Without one the default schema is tried first; if it is missing or lacks the
	 * table, the name must occur in exactly one schema of the catalog. Example: with default
	 * schema sales, orders in sales wins even when another schema also has orders.
	 */
	public static JdbcTable<?> getTable(JdbcCatalog<?> jCatalog, String defaultSch, final Table tbl) throws SQLException {

		final String tblName = tbl.getName();

		JdbcSchema<?> jSchema = null;
		JdbcTable<?> jTbl = null;
		if (tbl.getSchemaName() != null) {
			jSchema = jCatalog.getSchema(tbl.getSchemaName());

			if (jSchema == null) {
				throw new SQLException(String.format("Invalid schema %s", tbl.getSchemaName()));
			}

			jTbl = jSchema.getTable(tblName);
			if (jTbl == null)
				throw new SQLException(String.format("Invalid table %s", tbl));
		} else {
			// A table in the default schema wins over any other schema.
			jSchema = jCatalog.getSchema(defaultSch);
			if (jSchema != null) {
				jTbl = jSchema.getTable(tblName);
				if (jTbl != null)
					return jTbl;
			}

			// Fallback search over all schemas; a second hit raises the ambiguity error.
			for (JdbcSchema<?> sch : jCatalog.getSchemas()) {
				if (sch.getTable(tblName) != null) {
					if (jTbl == null) {
						jTbl = sch.getTable(tblName);
					} else
						throw new SQLException(String.format("Arbitrary table %s", tbl));
				}
			}
			if (jTbl != null)
				return jTbl;
			throw new SQLException(String.format("Invalid table %s", tbl));
		}

		return jTbl;
	}

	/**
	 * Collects the Table nodes a select reads from, including tables inside FROM subselects,
	 * parenthesized joins, set branches and three subquery shapes in WHERE. The list holds the
	 * tree's own Table objects, not copies, so changing them changes the query. Only the top-level
	 * conjuncts of WHERE, as returned by splitPredicates, are inspected; subqueries elsewhere are
	 * not visited.
	 */
	public static List<Table> getRefTables(SelectBody sBody) throws SQLException {
		List<Table> tables = new ArrayList<>();

		/**
		 * SetOperationList ::= set [(UNION | UNION ALL | INTERSECT | MINUS ) select]+ [
		 * ORDER BY orderby_expr [ASC | DESC] [, orderby_expr [ASC | DESC]]+ ] [LIMIT
		 * limit]
		 */
		if (sBody instanceof SetOperationList) {
			for (SelectBody subSBody : ((SetOperationList) sBody).getSelects()) {
				tables.addAll(getRefTables(subSBody));
			}
		} else if (sBody instanceof PlainSelect) {
			PlainSelect ps = (PlainSelect) sBody;
			// getChildFromItems already flattens joins and sub-joins; each item is then expanded
			// by the FromItem overload.
			for (FromItem fi : getChildFromItems(ps)) {
				tables.addAll(getRefTables(fi));
			}
			List<Join> joins = ps.getJoins();
			if (joins != null) {
				for (Join join : joins) {
					tables.addAll(getRefTables(join.getRightItem()));
				}
			}

			Expression where = ps.getWhere();
			if (where == null) {
				return tables;
			}

			// splitPredicates looks up the type of function predicates, so an unregistered
			// function in WHERE makes this method throw.
			List<Expression> whereConditions = splitPredicates(where);
			for (Expression condition : whereConditions) {

				// EXISTS (subselect) contributes the tables of its subselect.
				if (condition instanceof ExistsExpression) {
					ExistsExpression exists = (ExistsExpression) condition;
					if (exists.getRightExpression() instanceof SubSelect) {
						SubSelect ss = (SubSelect) exists.getRightExpression();
						tables.addAll(getRefTables(ss.getSelectBody()));
					}
				}

				// A comparison (subselect) >= x, bare or parenthesized on the left, is treated as
				// a subquery too; see isSpecialCaseExists.
				if (condition instanceof GreaterThanEquals) {
					GreaterThanEquals gte = (GreaterThanEquals) condition;
					if (gte.getLeftExpression() instanceof SubSelect) {
						SubSelect ss = (SubSelect) gte.getLeftExpression();
						tables.addAll(getRefTables(ss.getSelectBody()));
					}
					if (gte.getLeftExpression() instanceof Parenthesis) {
						Parenthesis p = (Parenthesis) gte.getLeftExpression();
						if (p.getExpression() instanceof SubSelect) {
							SubSelect ss = (SubSelect) p.getExpression();
							tables.addAll(getRefTables(ss.getSelectBody()));
						}
					}
				}

				// x IN (subselect) contributes the tables of its subselect; value lists are
				// skipped.
				if (condition instanceof InExpression) {
					InExpression in = (InExpression) condition;
					if (in.getRightItemsList() instanceof SubSelect) {
						SubSelect ss = (SubSelect) in.getRightItemsList();
						tables.addAll(getRefTables(ss.getSelectBody()));
					}
				}
			}
		} else {
			throw new SQLException(unsupportedSqlString(sBody));
		}
		return tables;
	}

	/**
	 * Tables reached from one FROM item: the table itself, the tables of a subselect, or both
	 * sides of a sub-join. Other kinds yield an empty list rather than an error.
	 */
	private static List<Table> getRefTables(FromItem fi) throws SQLException {
		List<Table> tbls = new ArrayList<>();

		if (fi instanceof Table) {
			tbls.add((Table) fi);
		} else if (fi instanceof SubSelect) {
			tbls.addAll(getRefTables(((SubSelect) fi).getSelectBody()));
		} else if (fi instanceof SubJoin) {
			SubJoin sj = (SubJoin) fi;
			tbls.addAll(getRefTables(sj.getLeft()));
			tbls.addAll(getRefTables(sj.getJoin().getRightItem()));
		}

		return tbls;
	}

	/**
	 * Table qualifiers of all columns in the expression, deduplicated ignoring case, so T1.a and
	 * t1.b give one entry; unqualified columns are skipped.
	 */
	public static TreeSet<String> getRefColumnTableNames(Expression expr) throws SQLException {
		TreeSet<String> tns = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (Column c : getRefColumns(expr)) {
			if (c.getTable() != null && c.getTable().getName() != null) {
				tns.add(c.getTable().getName());
			}
		}
		return tns;
	}

	/**
	 * Columns referenced by a select, not counting ORDER BY. A stack of alias sets, one per
	 * enclosing plain select, decides which columns are kept: a column whose qualifier belongs to
	 * an inner select is skipped, while columns of the outermost select and references from inner
	 * selects to outer tables are kept. Every FROM item of every visited select must carry an
	 * alias.
	 */
	public static List<Column> getRefColumns(SelectBody sBody) throws SQLException {
		final List<Column> cols = new ArrayList<>();

		sBody.accept(new SelectParser.Visitor() {
			// The innermost scope is on top; each entry holds the aliases of one select's FROM
			// items.
			final Stack<Set<String>> fromTablesStack = new Stack<>();

			@Override
			public void visit(Column column) {

				/*
				 * If it is not found from the fromTablesStack, then assume that it
				 * refers to the outside table, because fromTablesStack may not be a complete
				 * representation.
				 */

				int i = fromTablesStack.size() - 1;
				// Searches scopes from the innermost outward for the column's qualifier; i ends at
				// the matching scope, or at -1 when none matches.
				while (i >= 0 && !fromTablesStack.get(i).contains(column.getTable().getName())) {
					i--;
				}

				// Index 0 is the outermost select and -1 means the qualifier was found nowhere;
				// only these two cases are kept. Example: for SELECT o.a FROM t o WHERE EXISTS
				// (SELECT 1 FROM u i WHERE i.b = o.a), when the nested select is visited o.a
				// matches scope 0 and is kept, while i.b matches scope 1 and is skipped.
				if (i <= 0) {
					cols.add(column);
				}
			}

			// Date functions take a unit as their first argument, which parses like a column; it
			// is skipped so units such as MONTH are not reported as columns. CONVERT's second
			// argument is a type name and is skipped the same way.
			@Override
			public void visit(Function f) {
				String fn = f.getName().toUpperCase();

				List<Expression> params = f.getParameters() == null ? new ArrayList<Expression>()
						: f.getParameters().getExpressions();

				Expression p0 = params.size() > 0 ? params.get(0) : null;
				Expression p1 = params.size() > 1 ? params.get(1) : null;
				Expression p2 = params.size() > 2 ? params.get(2) : null;

				if (fn.equals("DATEPART") || fn.equals("TIMESTAMPPART")) {
					p1.accept(this);
				} else if (fn.equals("DATEADD") || fn.equals("TIMESTAMPADD") || fn.equals("DATEDIFF")
						|| fn.equals("TIMESTAMPDIFF")) {
					p1.accept(this);
					p2.accept(this);
				} else if (fn.equals("CONVERT")) {
					p0.accept(this);
				} else {
					for (Expression e : params) {
						e.accept(this);
					}
				}
			}

			@Override
			public void visit(PlainSelect ps) {
				// Opens a scope with the aliases of this select's FROM items, compared ignoring
				// case, before its children are visited; popping after super.visit keeps sibling
				// selects from seeing it.
				Set<String> fromTables = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
				fromTables.addAll(
						SQLUtils.getChildFromItems(ps).stream().map(fi -> fi.getAlias().getName()).collect(Collectors.toSet()));
				fromTablesStack.push(fromTables);

				super.visit(ps);

				fromTablesStack.pop();
			}

			@Override
			public void visit(OrderByElement orderBy) {
				/*
				 * Do not care about this expression.
				 */
			}
		});

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("%s.%s(%s) => %s", SQLUtils.class.getSimpleName(), "getRefColumns", sBody, cols));
		}

		return cols;
	}

	/**
	 * Every column in the expression, in visiting order with repeats kept. Subselects are not
	 * entered, and the unit or type-name arguments of date functions and CONVERT are skipped as in
	 * the select overload. Example: a.x + SUM(b.y) gives [a.x, b.y].
	 */
	public static List<Column> getRefColumns(Expression expr) throws SQLException {
		final List<Column> cols = new ArrayList<>();

		expr.accept(new SelectParser.Visitor() {
			@Override
			public void visit(Column column) {
				cols.add(column);
			}

			@Override
			public void visit(Function f) {
				String fn = f.getName().toUpperCase();

				List<Expression> params = f.getParameters() == null ? new ArrayList<Expression>()
						: f.getParameters().getExpressions();

				Expression p0 = params.size() > 0 ? params.get(0) : null;
				Expression p1 = params.size() > 1 ? params.get(1) : null;
				Expression p2 = params.size() > 2 ? params.get(2) : null;

				if (fn.equals("DATEPART") || fn.equals("TIMESTAMPPART")) {
					p1.accept(this);
				} else if (fn.equals("DATEADD") || fn.equals("TIMESTAMPADD") || fn.equals("DATEDIFF")
						|| fn.equals("TIMESTAMPDIFF")) {
					p1.accept(this);
					p2.accept(this);
				} else if (fn.equals("CONVERT")) {
					p0.accept(this);
				} else {
					for (Expression e : params) {
						e.accept(this);
					}
				}
			}

			@Override
			public void visit(SubSelect subSelect) {
				/*
				 * Do not care about this expression type.
				 */
			}
		});

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("%s.%s(%s) => %s", SQLUtils.class.getSimpleName(), "getRefColumns", expr, cols));
		}

		return cols;
	}

	/**
	 * Row limit of a select, taken from TOP, else LIMIT, else FETCH; -1 means no limit, which
	 * isSamplingQuery treats as not sampling.
	 */
	public static long getTopN(PlainSelect ps) {
		long topN = -1;

		if (ps.getTop() != null) {
			topN = ps.getTop().getRowCount();
		} else if (ps.getLimit() != null) {
			topN = ps.getLimit().getRowCount();
		} else if (ps.getFetch() != null) {
			topN = ps.getFetch().getRowCount();
		}

		return topN;
	}

	/**
	 * Copies the elements of a value list into a new list; the Expression objects themselves are
	 * shared. Subselects and multi-row lists raise RuntimeException.
	 */
	public static List<Expression> getExpressions(ItemsList items) {
		final List<Expression> exprList = new ArrayList<>();

		items.accept(new ItemsListVisitor() {

			@Override
			public void visit(SubSelect paramSubSelect) {
				throw new RuntimeException("never - SelectParser will throw exception before reaching here.");
			}

			@Override
			public void visit(ExpressionList paramExpressionList) {
				for (Expression expr : paramExpressionList.getExpressions()) {
					exprList.add(expr);
				}
			}

			@Override
			public void visit(MultiExpressionList paramMultiExpressionList) {
				throw new RuntimeException("never - SelectParser will throw exception before reaching here.");
			}
		});
		return exprList;
	}

	/**
	 * Applies the rewriter in place to every expression of the select: FROM subselects, joins and
	 * ON conditions, select items, WHERE, GROUP BY, HAVING and ORDER BY, recursing into set
	 * branches. Star items are left alone. A GROUP BY or ORDER BY entry that was a column and
	 * comes back as an integer literal is dropped, since an integer there would be read as a
	 * select-list position.
	 */
	public static void rewriteExpression(AExpressionRewriter rewriter, SelectBody sBody) throws SQLException {

		/**
		 * SetOperationList ::= set [(UNION | UNION ALL | INTERSECT | MINUS ) select]+ [
		 * ORDER BY orderby_expr [ASC | DESC] [, orderby_expr [ASC | DESC]]+ ] [LIMIT
		 * limit]
		 */
		if (sBody instanceof SetOperationList) {
			SetOperationList set = (SetOperationList) sBody;
			for (SelectBody subSBody : set.getSelects()) {
				rewriteExpression(rewriter, subSBody);
			}

			if (set.getOrderByElements() != null) {
				List<OrderByElement> os = new ArrayList<>();
				for (OrderByElement obe : set.getOrderByElements()) {
					Expression o = obe.getExpression();
					Expression no = rewriteExpression(rewriter, o);
					// Example: if the rewriter turns ORDER BY t.x into the literal 2, the entry is
					// removed rather than becoming a sort on the second column.
					if (o instanceof Column && no instanceof LongValue) {
						continue;
					}

					// The element object is reused with its direction flags; only its expression
					// is replaced.
					obe.setExpression(no);
					os.add(obe);
				}
				set.setOrderByElements(os);
			}
		} else if (sBody instanceof PlainSelect) {
			PlainSelect ps = (PlainSelect) sBody;

			// FROM subselects and sub-joins are rewritten first, then the joins and ON conditions
			// of this level.
			rewriteExpression(rewriter, ps.getFromItem());

			if (ps.getJoins() != null) {
				for (Join j : ps.getJoins()) {
					rewriteExpression(rewriter, j.getRightItem());
					j.setOnExpression(rewriteExpression(rewriter, j.getOnExpression()));
				}
			}

			for (SelectItem si : ps.getSelectItems()) {
				if (si instanceof SelectExpressionItem) {
					SelectExpressionItem sei = (SelectExpressionItem) si;
					sei.setExpression(rewriteExpression(rewriter, sei.getExpression()));
				}
			}

			// rewriteExpression returns null for null, so a missing WHERE stays missing.
			ps.setWhere(rewriteExpression(rewriter, ps.getWhere()));

			if (ps.getGroupByColumnReferences() != null) {
				List<Expression> gs = new ArrayList<>();
				for (Expression g : ps.getGroupByColumnReferences()) {
					Expression ng = rewriteExpression(rewriter, g);
					if (g instanceof Column && ng instanceof LongValue) {
						continue;
					}
					gs.add(ng);
				}
				// The filtered list replaces the original, so dropped entries leave the query.
				ps.setGroupByColumnReferences(gs);
			}

			Expression h = ps.getHaving();
			if (h != null) {
				ps.setHaving(rewriteExpression(rewriter, h));
			}

			if (ps.getOrderByElements() != null) {
				List<OrderByElement> os = new ArrayList<>();
				for (OrderByElement obe : ps.getOrderByElements()) {
					Expression o = obe.getExpression();
					Expression no = rewriteExpression(rewriter, o);
					if (o instanceof Column && no instanceof LongValue) {
						continue;
					}

					obe.setExpression(no);
					os.add(obe);
				}
				ps.setOrderByElements(os);
			}
		} else {
			throw new SQLException(String.format("Only %s and %s are supported, but passed parameter sBody is %s.",
					PlainSelect.class.getSimpleName(), SetOperationList.class.getSimpleName(),
					sBody.getClass().getSimpleName()));
		}
	}

	/**
	 * Tables need no rewriting; subselects and both sides of a sub-join are rewritten recursively,
	 * as is the sub-join's ON condition. Any other FROM kind, and a sub-join with PIVOT, raise
	 * SQLException.
	 */
	private static void rewriteExpression(AExpressionRewriter rewriter, FromItem fi) throws SQLException {

		if (fi instanceof Table) {
			return;
		} else if (fi instanceof SubSelect) {
			rewriteExpression(rewriter, ((SubSelect) fi).getSelectBody());
		} else if (fi instanceof SubJoin) {
			SubJoin sj = (SubJoin) fi;
			rewriteExpression(rewriter, sj.getLeft());
			rewriteExpression(rewriter, sj.getJoin().getRightItem());
			sj.getJoin().setOnExpression(rewriteExpression(rewriter, sj.getJoin().getOnExpression()));
			if (sj.getPivot() != null) {
				throw new SQLException(SQLUtils.unsupportedSqlString(sj.getPivot()));
			}
		} else {
			throw new SQLException(SQLUtils.unsupportedSqlString(fi));
		}
	}


	/**
	 * Binding strength used when rewritten children are put back under a parent: a lower level
	 * binds tighter, and rewriteChildExpression wraps a child in parentheses when its level
	 * exceeds the parent's. OR shares level 7 with the keyword predicates, and UNDEFINED is the
	 * largest level, so a child placed under UNDEFINED is never wrapped.
	 */
	public enum Precedence {
		// SYMBOLS
		UNARY(0), // EXISTS, -, +
		BITWISE_NOT(1), MULTIPLICATION(2), DIVISION(2), MODULUS(2), // *, /, %
		SIGN(3), ADDITION(3), CONCATENAION(3), SUBTRACTION(3), BITWISE_AND(3), BITWISE_XOR(3), BITWISE_OR(3), // +, +, -, &,
																												// ^, |
		COMPARISON(4), // =, >, <, <, <=, >=, <>, !=, !>, !<
		NOT(5), // Logical NOT
		AND(6), // Logical AND
		// Keywords
		ALL(7), // ALL
		ANY(7), // ANY
		BETWEEN(7), // BETWEEN
		IN(7), // IN
		LIKE(7), // LIKE
		ISNULL(7), // ISNULL
		OR(7), // OR
		SOME(7), // SOME
		ASSIGNMENT(8), // =
		/**
		 * <p>
		 * it means the same as not in SQL Precedence table. Used to check out if
		 * parenthesis is needed.
		 * </p>
		 */
		UNDEFINED(Integer.MAX_VALUE);

		/**
		 * Set once by the constructor; getLevel is its only reader.
		 */
		private int level = 0;

		private Precedence(int level) {
			this.level = level;
		}

		public int getLevel() {
			return this.level;
		}
	}

	/**
	 * Rewrites an expression tree bottom-up: each child is rewritten first and stored back into
	 * its parent, then the parent goes to the rewriter, whose result replaces it. Nodes are
	 * changed in place. The casts to ExistsExpression and SubSelect pick the matching overload of
	 * rewrite at compile time, so removing them would send those nodes to rewrite(Expression). An
	 * unlisted expression type raises SQLException.
	 */
	public static Expression rewriteExpression(AExpressionRewriter rewriter, Expression expr) throws SQLException {
		if (expr == null) {
			return null;
		}
		if (expr instanceof NullValue || expr instanceof LongValue || expr instanceof DoubleValue
				|| expr instanceof DateValue || expr instanceof TimeValue || expr instanceof TimestampValue
				|| expr instanceof StringValue) {
			// Literals and columns are leaves and go straight to the rewriter.
			return rewriter.rewrite(expr);
		} else if (expr instanceof Column) {
			return rewriter.rewrite(expr);
		} else if (expr instanceof Function) {
			Function f = (Function) expr;
			// A call without an argument list still reaches the rewriter below.
			if (f.getParameters() != null) {
				String fn = f.getName().toUpperCase();
				List<Expression> params = f.getParameters().getExpressions();
				// The unit argument of the date functions and the type argument of CONVERT are
				// left as they are, since they name a unit or a type rather than a value.
				if (fn.equals("DATEPART") || fn.equals("TIMESTAMPPART")) {
					// first argument is kept intact
					params.set(1, rewriteChildExpression(rewriter, params.get(1), Precedence.UNDEFINED));
				} else if (fn.equals("DATEADD") || fn.equals("TIMESTAMPADD") || fn.equals("DATEDIFF")
						|| fn.equals("TIMESTAMPDIFF")) {
					// first argument is kept intact
					params.set(1, rewriteChildExpression(rewriter, params.get(1), Precedence.UNDEFINED));
					params.set(2, rewriteChildExpression(rewriter, params.get(2), Precedence.UNDEFINED));
				} else if (fn.equals("CONVERT")) {
					// only the first argument is rewritten
					params.set(0, rewriteChildExpression(rewriter, params.get(0), Precedence.UNDEFINED));
				} else {
					// Every argument sits under UNDEFINED, since arguments are separated by commas
					// and never need parentheses.
					for (int i = 0; i < params.size(); i++) {
						params.set(i, rewriteChildExpression(rewriter, params.get(i), Precedence.UNDEFINED));
					}
				}
			}
			return rewriter.rewrite(f);
		} else if (expr instanceof Keyword) {
			return rewriter.rewrite(expr);
		} else if (expr instanceof CastExpression) {
			CastExpression castExpr = (CastExpression) expr;
			castExpr.setLeftExpression(
					rewriteChildExpression(rewriter, castExpr.getLeftExpression(), Precedence.UNDEFINED));
			return rewriter.rewrite(castExpr);
		} else if (expr instanceof SignedExpression) {
			SignedExpression signedExpr = (SignedExpression) expr;
			// A binary or signed operand is parenthesized, otherwise -(a + b) would print as -a +
			// b.
			Expression tmp = rewriteChildExpression(rewriter, signedExpr.getExpression(), Precedence.UNDEFINED);
			if (tmp instanceof BinaryExpression || tmp instanceof SignedExpression) {
				signedExpr.setExpression(new Parenthesis(tmp));
			} else {
				signedExpr.setExpression(tmp);
			}
			return rewriter.rewrite(signedExpr);
		} else if (expr instanceof Parenthesis) {
			Parenthesis par = (Parenthesis) expr;
			par.setExpression(rewriteChildExpression(rewriter, par.getExpression(), Precedence.UNDEFINED));
			return rewriter.rewrite(par);
		} else if (expr instanceof Addition || expr instanceof Subtraction || expr instanceof Concat) {
			BinaryExpression biExpr = (BinaryExpression) expr;
			biExpr.setLeftExpression(rewriteChildExpression(rewriter, biExpr.getLeftExpression(), Precedence.ADDITION));
			biExpr.setRightExpression(
					rewriteChildExpression(rewriter, biExpr.getRightExpression(), Precedence.ADDITION));
			return rewriter.rewrite(biExpr);
		} else if (expr instanceof Multiplication || expr instanceof Division || expr instanceof Modulo) {
			BinaryExpression biExpr = (BinaryExpression) expr;
			biExpr.setLeftExpression(
					rewriteChildExpression(rewriter, biExpr.getLeftExpression(), Precedence.MULTIPLICATION));
			biExpr.setRightExpression(
					rewriteChildExpression(rewriter, biExpr.getRightExpression(), Precedence.MULTIPLICATION));
			return rewriter.rewrite(biExpr);
		} else if (expr instanceof EqualsTo || expr instanceof NotEqualsTo || expr instanceof GreaterThan
				|| expr instanceof GreaterThanEquals || expr instanceof MinorThan || expr instanceof MinorThanEquals) {
			// All six comparisons are OldOracleJoinBinaryExpression nodes, so one cast covers
			// them.
			OldOracleJoinBinaryExpression biExpr = (OldOracleJoinBinaryExpression) expr;
			biExpr.setLeftExpression(
					rewriteChildExpression(rewriter, biExpr.getLeftExpression(), Precedence.COMPARISON));
			biExpr.setRightExpression(
					rewriteChildExpression(rewriter, biExpr.getRightExpression(), Precedence.COMPARISON));
			return rewriter.rewrite(biExpr);
		} else if (expr instanceof AndExpression) {
			AndExpression andExpr = (AndExpression) expr;
			// Children of AND sit at level 6, so an OR child at level 7 is wrapped while a
			// comparison at level 4 is not.
			andExpr.setLeftExpression(rewriteChildExpression(rewriter, andExpr.getLeftExpression(), Precedence.AND));
			andExpr.setRightExpression(rewriteChildExpression(rewriter, andExpr.getRightExpression(), Precedence.AND));
			return rewriter.rewrite(andExpr);
		} else if (expr instanceof OrExpression) {
			OrExpression orExpr = (OrExpression) expr;
			// Children of OR sit at level 7, so AND and comparison children stay bare.
			orExpr.setLeftExpression(rewriteChildExpression(rewriter, orExpr.getLeftExpression(), Precedence.OR));
			orExpr.setRightExpression(rewriteChildExpression(rewriter, orExpr.getRightExpression(), Precedence.OR));
			return rewriter.rewrite(orExpr);
		} else if (expr instanceof Between) {
			Between btw = (Between) expr;
			btw.setLeftExpression(rewriteChildExpression(rewriter, btw.getLeftExpression(), Precedence.UNDEFINED));
			btw.setBetweenExpressionStart(
					rewriteChildExpression(rewriter, btw.getBetweenExpressionStart(), Precedence.UNDEFINED));
			btw.setBetweenExpressionEnd(
					rewriteChildExpression(rewriter, btw.getBetweenExpressionEnd(), Precedence.UNDEFINED));
			return rewriter.rewrite(btw);
		} else if (expr instanceof InExpression) {
			InExpression in = (InExpression) expr;
			// For a row-value IN only the first element of the left list is rewritten, and that
			// list must be an ExpressionList.
			if (in.getLeftExpression() != null) {
				in.setLeftExpression(
						rewriteChildExpression(rewriter, in.getLeftExpression(), Precedence.UNDEFINED));
			} else {
				Expression tmp = ((ExpressionList) in.getLeftItemsList()).getExpressions().get(0);
				tmp = rewriteChildExpression(rewriter, tmp, Precedence.UNDEFINED);
				((ExpressionList) in.getLeftItemsList()).getExpressions().set(0, tmp);
			}
			// A value list is rebuilt as a new ExpressionList from the rewritten elements; a
			// subselect goes to the SubSelect overload of rewrite.
			if (in.getRightItemsList() instanceof ExpressionList) {
				List<Expression> l = getExpressions(in.getRightItemsList());
				for (int i = 0; i < l.size(); i++) {
					l.set(i, rewriteChildExpression(rewriter, l.get(i), Precedence.UNDEFINED));
				}
				in.setRightItemsList(new ExpressionList(l));
			} else if (in.getRightItemsList() instanceof SubSelect) {
				in.setRightItemsList(rewriter.rewrite((SubSelect) in.getRightItemsList()));
			} else {
				throw new RuntimeException("never - SelectParser will throw exception before reaching here.");
			}
			return rewriter.rewrite(in);
		} else if (expr instanceof IsNullExpression) {
			IsNullExpression isNull = (IsNullExpression) expr;
			isNull.setLeftExpression(
					rewriteChildExpression(rewriter, isNull.getLeftExpression(), Precedence.UNDEFINED));
			return isNull;
		} else if (expr instanceof LikeExpression) {
			LikeExpression like = (LikeExpression) expr;
			like.setLeftExpression(rewriteChildExpression(rewriter, like.getLeftExpression(), Precedence.UNDEFINED));
			like.setRightExpression(
					rewriteChildExpression(rewriter, like.getRightExpression(), Precedence.UNDEFINED));
			return rewriter.rewrite(like);
		} else if (expr instanceof ExtractExpression) {
			ExtractExpression extract = (ExtractExpression) expr;
			extract.setExpression(rewriteChildExpression(rewriter, extract.getExpression(), Precedence.UNDEFINED));
			return rewriter.rewrite(extract);
		} else if (expr instanceof NotExpression) {
			NotExpression ne = (NotExpression) expr;
			// NOT places its operand at level 5, so AND and OR operands get parentheses.
			ne.setExpression(rewriteChildExpression(rewriter, ne.getExpression(), Precedence.NOT));
			return rewriter.rewrite(ne);
		} else if (expr instanceof CaseExpression) {
			CaseExpression caseExpr = (CaseExpression) expr;
			if (caseExpr.getSwitchExpression() != null) {
				caseExpr.setSwitchExpression(rewriteChildExpression(rewriter,
						caseExpr.getSwitchExpression(), Precedence.UNDEFINED));
			}
			// Each WHEN clause is updated through its own node; the clause list itself is not
			// replaced.
			for (Expression e : caseExpr.getWhenClauses()) {
				WhenClause wc = (WhenClause) e;
				wc.setWhenExpression(rewriteChildExpression(rewriter,
						wc.getWhenExpression(), Precedence.UNDEFINED));
				wc.setThenExpression(rewriteChildExpression(rewriter,
						wc.getThenExpression(), Precedence.UNDEFINED));
			}
			if (caseExpr.getElseExpression() != null) {
				caseExpr.setElseExpression(rewriteChildExpression(rewriter,
						caseExpr.getElseExpression(), Precedence.UNDEFINED));
			}
			return rewriter.rewrite(caseExpr);
		} else if (expr instanceof AJdbcParameter) {
			return rewriter.rewrite(expr);
		} else if (expr instanceof UserVariable) {
			return rewriter.rewrite(expr);
		} else if (expr instanceof ExistsExpression) {
			return rewriter.rewrite((ExistsExpression) expr);
		} else if (expr instanceof SubSelect) {
			return rewriter.rewrite((SubSelect) expr);
		} else {
			throw new SQLException(unsupportedSqlString(expr));
		}
	}

	/**
	 * Rewrites one child and parenthesizes the result when it binds looser than the parent slot.
	 * Example: a column rewritten into a + 1 under a multiplication becomes (a + 1), because
	 * ADDITION level 3 exceeds MULTIPLICATION level 2, while the same result under AND stays bare.
	 */
	private static Expression rewriteChildExpression(AExpressionRewriter rewriter, Expression childExpr,
			Precedence parentPrecedence) throws SQLException {
		childExpr = rewriteExpression(rewriter, childExpr);
		return getPrecedence(childExpr).getLevel() <= parentPrecedence.getLevel() ? childExpr
				: new Parenthesis(childExpr);
	}

	/**
	 * <p>
	 * Replaces the environment keywords USER, CURRENT_DATABASE and CURRENT_SCHEMA
	 * with the corresponding string value taken from the connection.
	 * </p>
	 */
	public static void replaceEnvVariables(SelectBody sBody, final Connection conn) throws SQLException {
		// Keyword names are compared ignoring case and the values are read from the connection on
		// every call. Keywords such as SESSION_USER are only replaced after normalizeKeyword has
		// renamed them to USER.
		SQLUtils.rewriteExpression(new AExpressionRewriter() {
			@Override
			public Expression rewrite(Expression expr) throws SQLException {
				if (expr == null) {
					return null;
				} else if (expr instanceof Keyword) {
					Keyword k = (Keyword) expr;
					String kn = k.getName().toUpperCase();
					if ("USER".equals(kn)) {
						// toStringValue quotes the value and doubles any embedded single quotes.
						return SQLUtils.toStringValue(conn.getMetaData().getUserName());
					} else if ("CURRENT_DATABASE".equals(kn)) {
						return SQLUtils.toStringValue(conn.getCatalog());
					} else if ("CURRENT_SCHEMA".equals(kn)) {
						return SQLUtils.toStringValue(conn.getSchema());
					}
				}
				return expr;
			}
		}, sBody);
	}

	/**
	 * <p>
	 * Splits a predicate to several predicates by AND operator while considering
	 * parenthesis and NOT operator.
	 * </p>
	 * 
	 * @param expr
	 */
	public static List<Expression> splitPredicates(Expression expr) throws SQLException {
		// Starts with no pending negation and logs the resulting list.
		List<Expression> ret = splitPredicates(expr, false);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("%s.%s(%s) => %s", SQLUtils.class.getSimpleName(), "splitPredicates", expr, ret));
		}
		return ret;
	}

	/**
	 * @param expr
	 * @param leadingNot
	 *            <code>NOT</code> is already applied for <code>expr</code>.
	 */
	private static List<Expression> splitPredicates(Expression expr, boolean leadingNot) throws SQLException {
		// Walks down AND nodes and collects the leaves as separate predicates, with a parenthesis
		// folding its own NOT into leadingNot. Under a pending NOT an OR is split as well, since
		// NOT (a OR b) equals NOT a AND NOT b, and the leaves then carry the negation. Example:
		// NOT (x = 1 OR y > 2) AND z IS NULL gives three predicates: x = 1 and y > 2, each with
		// NOT set, and z IS NULL.
		List<Expression> predicates = new ArrayList<Expression>();

		if (expr instanceof Parenthesis) {
			Parenthesis pareExpr = (Parenthesis) expr;
			// Exclusive or: a NOT on the parenthesis cancels a pending NOT, and starts one when
			// none is pending.
			leadingNot = leadingNot && !pareExpr.isNot() || !leadingNot && pareExpr.isNot();
			Expression innerExpr = pareExpr.getExpression();
			// Nested parentheses pass the combined negation on.
			if (innerExpr instanceof Parenthesis) {
				predicates.addAll(splitPredicates(innerExpr, leadingNot));
			} else if (innerExpr instanceof AndExpression && !leadingNot) {
				AndExpression andExpr = (AndExpression) innerExpr;
				predicates.addAll(splitPredicates(andExpr.getLeftExpression(), leadingNot));
				predicates.addAll(splitPredicates(andExpr.getRightExpression(), leadingNot));
			} else if (innerExpr instanceof OrExpression && leadingNot) { // applies De Morgan's law: a OR b == NOT (
																																																				// NOT a AND NOT b)
				OrExpression orExpr = (OrExpression) innerExpr;
				// negation is propagated by splitPredicates(Expression, boolean)
				predicates.addAll(splitPredicates(orExpr.getLeftExpression(), leadingNot));
				predicates.addAll(splitPredicates(orExpr.getRightExpression(), leadingNot));
			} else {
				addPredicate(innerExpr, leadingNot, predicates);
			}
		} else if (expr instanceof AndExpression) {
			AndExpression andExpr = (AndExpression) expr;
			// A bare AND passes the pending negation to both sides unchanged.
			predicates.addAll(splitPredicates(andExpr.getLeftExpression(), leadingNot));
			predicates.addAll(splitPredicates(andExpr.getRightExpression(), leadingNot));
		} else {
			addPredicate(expr, leadingNot, predicates);
		}

		return predicates;
	}

	/**
	 * Adds one leaf predicate with the pending negation applied. Comparisons, OR nodes and
	 * parentheses are added as new nodes with the NOT flag folded in, leaving the original
	 * untouched; BETWEEN, IN, IS NULL, LIKE and EXISTS have their NOT flag flipped in place, so
	 * the caller's tree changes when leadingNot is true. Any node type not listed raises
	 * RuntimeException.
	 */
	private static void addPredicate(Expression expr, boolean leadingNot, List<Expression> predicates)
			throws SQLException {
		// A function call counts as a predicate only when its registered return type is BOOLEAN;
		// an unregistered function raises SQLException from getJdbcDataType.
		if (expr instanceof Function && getJdbcDataType(expr).getType() == Types.BOOLEAN) {
			predicates.add(expr);
		} else if (expr instanceof OldOracleJoinBinaryExpression) {
			OldOracleJoinBinaryExpression orig = (OldOracleJoinBinaryExpression) expr;
			OldOracleJoinBinaryExpression copy = null;
			if (orig instanceof EqualsTo) {
				copy = new EqualsTo();
			} else if (orig instanceof GreaterThan) {
				copy = new GreaterThan();
			} else if (orig instanceof GreaterThanEquals) {
				copy = new GreaterThanEquals();
			} else if (orig instanceof MinorThan) {
				copy = new MinorThan();
			} else if (orig instanceof MinorThanEquals) {
				copy = new MinorThanEquals();
			} else if (orig instanceof NotEqualsTo) {
				copy = new NotEqualsTo();
			} else {
				throw new RuntimeException(String.format("Unexpected predicate %s.", expr));
			}
			// The copy shares both operand expressions with the original.
			copy.setLeftExpression(orig.getLeftExpression());
			copy.setRightExpression(orig.getRightExpression());
			// NOT ends up set when exactly one of the pending negation and the original flag is
			// set; a pending NOT on NOT x = 1 gives plain x = 1.
			if (leadingNot && !orig.isNot() || !leadingNot && orig.isNot()) {
				copy.setNot();
			}
			predicates.add(copy);
		} else if (expr instanceof Between) {
			Between btw = (Between) expr;
			if (leadingNot) {
				btw.setNot(!btw.isNot());
			}
			predicates.add(btw);
		} else if (expr instanceof InExpression) {
			InExpression in = (InExpression) expr;
			if (leadingNot) {
				in.setNot(!in.isNot());
			}
			predicates.add(in);
		} else if (expr instanceof IsNullExpression) {
			IsNullExpression isNull = (IsNullExpression) expr;
			if (leadingNot) {
				isNull.setNot(!isNull.isNot());
			}
			predicates.add(isNull);
		} else if (expr instanceof LikeExpression) {
			LikeExpression like = (LikeExpression) expr;
			if (leadingNot) {
				like.setNot(!like.isNot());
			}
			predicates.add(like);
		} else if (expr instanceof NotExpression) {
			predicates.add(expr);
		} else if (expr instanceof OrExpression) {
			OrExpression orExpr = (OrExpression) expr;
			// The OR is rebuilt so its NOT flag can be set without touching the original node.
			OrExpression copy = new OrExpression(orExpr.getLeftExpression(), orExpr.getRightExpression());
			if (leadingNot && !orExpr.isNot() || !leadingNot && orExpr.isNot()) {
				copy.setNot();
			}
			predicates.add(copy);
		} else if (expr instanceof Parenthesis) {
			Parenthesis pareExpr = (Parenthesis) expr;
			Parenthesis copy = new Parenthesis();
			// The inner expression is shared; only the wrapper and its flag are new.
			copy.setExpression(pareExpr.getExpression());
			if (leadingNot && !pareExpr.isNot() || !leadingNot && pareExpr.isNot()) {
				copy.setNot();
			}
			predicates.add(copy);
		} else if (expr instanceof ExistsExpression) {
			ExistsExpression existsExpr = (ExistsExpression) expr;
			if (leadingNot) {
				existsExpr.setNot(!existsExpr.isNot());
			}
			predicates.add(existsExpr);
		} else if (expr instanceof Column) {
			// a bare column predicate is not added
		} else {
			throw new RuntimeException(String.format("Unexpected predicate %s.", expr));
		}
	}

	/**
	 * <p>
	 * It concatenates predicates to a predicate using AND operator of SQL.
	 * </p>
	 */
	public static Expression concatPredicates(List<Expression> predicates) {
		// Joins predicates into a left-deep AND chain, wrapping each OR operand in parentheses so
		// it keeps its grouping. Example: [a, b OR c, d] gives (a AND (b OR c)) AND d. Null or
		// empty input gives null, and a single predicate is returned as it is, unwrapped even when
		// it is an OR.
		Expression ret = null;
		if (predicates == null || predicates.size() == 0) {
			ret = null;
		} else if (predicates.size() == 1) {
			ret = predicates.get(0);
		} else {
			Expression left = predicates.get(0);
			if (left instanceof OrExpression) {
				left = new Parenthesis(left);
			}
			Expression right = predicates.get(1);
			if (right instanceof OrExpression) {
				right = new Parenthesis(right);
			}
			ret = new AndExpression(left, right);
			for (int i = 2; i < predicates.size(); i++) {
				right = predicates.get(i);
				if (right instanceof OrExpression) {
					right = new Parenthesis(right);
				}
				ret = new AndExpression(ret, right);
			}
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("%s.%s(%s) => %s", SQLUtils.class.getSimpleName(), "concatPredicates",
					predicates, ret));
		}
		return ret;
	}


  /**
   * Integer counter whose accessors are synchronized. It starts at -1 unless given a start value,
   * and next increments before returning, so the first next() on a default instance gives 0. It
   * also serves as a mutable holder that the anonymous rewriters in getColumnSeq and getTableSeq
   * can update.
   */
  public static class Sequence {
    int seq = -1;
    public Sequence() {}
    public Sequence(int start) { seq = start; }
    /**
     * Refuses to move backwards; the sequence scanners always pass a maximum, so the check never
     * fires there.
     */
    public synchronized void set(int i) {
      if (i < seq)
        throw new IllegalArgumentException(String.format("%d is less than current sequence %d.", i, seq));
      seq = i;
    }
    public synchronized int get() {
      return seq;
    }
    public synchronized int next() {
      seq ++;
      return seq;
    }
    @Override
    public synchronized String toString() {
      return getClass().getSimpleName() + "[ seq=" + seq + " ]";
    }
  }








  /**
   * Highest number N among generated column aliases of the form cN, or -1 when none exists. Each
   * plain select contributes its aliases, or bare column names when an item has no alias;
   * subselects under EXISTS or IN in WHERE and subselects in FROM are searched too, and set
   * branches are combined by maximum. Example: SELECT a AS c3, c7 FROM (SELECT b AS c12 FROM t) s
   * gives 12.
   */
  public static int getColumnSeq(SelectBody sBody) throws SQLException {
    final Sequence seq = new Sequence();
    if (sBody instanceof SetOperationList) {
      for (SelectBody sb : ((SetOperationList) sBody).getSelects()) {
        seq.set(Math.max(seq.get(), getColumnSeq(sb)));
      }
    } else {
      // Anything that is not a set operation is treated as a plain select.
      PlainSelect ps = (PlainSelect) sBody;
      for (SelectItem si : ps.getSelectItems()) {
        if (si instanceof SelectExpressionItem) {
          SelectExpressionItem sei = (SelectExpressionItem) si;
          String aliasName = null;
          if (sei.getAlias() != null) {
            aliasName = sei.getAlias().getName();
          } else if (sei.getExpression() instanceof Column) {
            aliasName = ((Column) sei.getExpression()).getColumnName();
          } else {
            // Unaliased expressions other than bare columns have no visible name and are skipped.
            continue;
          }
          if (aliasName != null) {
            Matcher m = COLUMN_SEQ_P.matcher(aliasName);
            if (m.matches()) {
              seq.set(Math.max(seq.get(), Integer.parseInt(m.group(2))));
            }
          }
        }
      }
      // This rewriter only inspects nodes and returns each one unchanged; rewriteExpression serves
      // here as a walk over WHERE.
      SQLUtils.rewriteExpression(new AExpressionRewriter() {
        @Override
        public Expression rewrite(ExistsExpression exists) throws SQLException {
          if (exists == null)
            return null;
          // The EXISTS operand is expected to be a subselect.
          SubSelect ss = (SubSelect) exists.getRightExpression();
          seq.set(Math.max(seq.get(), SQLUtils.getColumnSeq(ss.getSelectBody())));
          return exists;
        }
        @Override
        public Expression rewrite(Expression expr) throws SQLException {
          if (expr == null)
            return null;
          if (expr instanceof InExpression) {
            InExpression inExpr = (InExpression) expr;
            ItemsList itemList = inExpr.getRightItemsList();
            if (itemList instanceof SubSelect) {
              seq.set(Math.max(seq.get(), SQLUtils.getColumnSeq(((SubSelect) itemList).getSelectBody())));
            }
          }
          return expr;
        }
      }, ps.getWhere());
      // FROM subselects may define further cN aliases of their own.
      for (FromItem fi : getChildFromItems(ps)) {
        if (fi instanceof SubSelect) {
          seq.set(Math.max(seq.get(), SQLUtils.getColumnSeq(((SubSelect) fi).getSelectBody())));
        }
      }
    }
    // Only the first 10 characters of the query go into the trace line.
    if (LOGGER.isTraceEnabled()) {
      String text = sBody.toString();
      LOGGER.trace(String.format("%s.%s(%s) => %s",
          SQLUtils.class.getSimpleName(), "getColumnSeq", text.subSequence(0, Math.min(10, text.length())) + "...", seq.get()));
    }
    return seq.get();
  }

  /**
   * Highest number N among table aliases of the form tN, or -1 when none exists; for a table
   * without alias its name is tested instead. FROM items are searched recursively through
   * subselects and sub-joins, as are subselects under EXISTS or IN in WHERE. Example: FROM t1 JOIN
   * (SELECT x FROM t4) t2 gives 4.
   */
  public static int getTableSeq(SelectBody sBody) throws SQLException {
    final Sequence seq = new Sequence();
    if (sBody instanceof SetOperationList) {
      for (SelectBody sb : ((SetOperationList) sBody).getSelects()) {
        seq.set(Math.max(seq.get(), getTableSeq(sb)));
      }
    } else {
      PlainSelect ps = (PlainSelect) sBody;
      for (FromItem fi : getChildFromItems(ps)) {
        seq.set(Math.max(seq.get(), getTableSeq(fi)));
      }
      SQLUtils.rewriteExpression(new AExpressionRewriter() {
        @Override
        public Expression rewrite(ExistsExpression exists) throws SQLException {
          if (exists == null)
            return null;
          SubSelect ss = (SubSelect) exists.getRightExpression();
          seq.set(Math.max(seq.get(), SQLUtils.getTableSeq(ss.getSelectBody())));
          return exists;
        }
        @Override
        public Expression rewrite(Expression expr) throws SQLException {
          if (expr == null)
            return null;
          if (expr instanceof InExpression) {
            InExpression inExpr = (InExpression) expr;
            ItemsList itemList = inExpr.getRightItemsList();
            if (itemList instanceof SubSelect) {
              seq.set(Math.max(seq.get(), SQLUtils.getTableSeq(((SubSelect) itemList).getSelectBody())));
            }
          }
          return expr;
        }
      }, ps.getWhere());
    }
    if (LOGGER.isTraceEnabled()) {
      String text = sBody.toString();
      LOGGER.trace(String.format("%s.%s(%s) => %s",
          SQLUtils.class.getSimpleName(), "getTableSeq", text.substring(0, Math.min(10, text.length())) + "...", seq.get()));
    }
    return seq.get();
  }

  /**
   * Examines one FROM item: its alias, or a plain table's own name, and then whatever it contains.
   * Unsupported kinds raise SQLException.
   */
  private static int getTableSeq(FromItem fi) throws SQLException {
    int ret = -1;
    String aliasName = null;
    if (fi instanceof Table) {
      if (fi.getAlias() != null) {
        aliasName = fi.getAlias().getName();
      } else {
        aliasName = ((Table) fi).getName();
      }
    } else if (fi instanceof SubSelect || fi instanceof SubJoin) {
      // A subselect or sub-join without an alias contributes only what it contains.
      if (fi.getAlias() != null) {
        aliasName = fi.getAlias().getName();
      }
    } else {
      throw new SQLException(unsupportedSqlString(fi));
    }
    if (aliasName != null) {
      Matcher m = TABLE_SEQ_P.matcher(aliasName);
      if (m.matches()) {
        ret = Math.max(ret, Integer.parseInt(m.group(2)));
      }
    }
    if (fi instanceof SubSelect) {
      ret = Math.max(ret, getTableSeq(((SubSelect) fi).getSelectBody()));
    } else if (fi instanceof SubJoin) {
      SubJoin sj = (SubJoin) fi;
      ret = Math.max(ret, getTableSeq(sj.getLeft()));
      ret = Math.max(ret, getTableSeq(sj.getJoin().getRightItem()));
    }
    return ret;
  }

  /**
   * Visible output name of a select item: its alias, else the name of a bare column, else null.
   */
  public static String getAliasName(SelectExpressionItem sei) {
    if (sei.getAlias() != null) {
      return sei.getAlias().getName();
    } else if (sei.getExpression() instanceof Column) {
      return ((Column) sei.getExpression()).getColumnName();
    } else {
      return null;
    }
  }

  /**
   * Finds the select item an ORDER BY or GROUP BY style expression refers to. An unqualified
   * column is first matched, ignoring case, against the items' visible names; an integer literal
   * is a 1-based position; anything else is matched by printed text, ignoring case and outer
   * parentheses. Example: for SELECT a AS x, b + 1 FROM t, both x and 1 find the first item and (b
   * + 1) finds the second. Null means no match.
   */
  public static SelectExpressionItem getSEIByExpression(PlainSelect ps, Expression expr) throws SQLException {
    if (expr instanceof Column) {
      Column c = (Column) expr;
      if (c.getTable() == null || c.getTable().getName() == null) {
        for (SelectItem si : ps.getSelectItems()) {
          if (si instanceof SelectExpressionItem) {
            SelectExpressionItem sei = (SelectExpressionItem) si;
            String aliasName = null;
            if (sei.getAlias() != null) {
              aliasName = sei.getAlias().getName();
            } else {
              if (sei.getExpression() instanceof Column) {
                aliasName = ((Column) sei.getExpression()).getColumnName();
              }
            }
            if (c.getColumnName().equalsIgnoreCase(aliasName)) {
              return sei;
            }
          }
        }
      }
    }
    // A position outside 1 to the item count raises SQLException, and the item at that position
    // must be a SelectExpressionItem.
    if (expr instanceof LongValue) {
      int index = (int) ((LongValue) expr).getValue();
      if (index < 1) {
          throw new SQLException(String.format("Index out of bound, %d < 1.", index));
      } else if (index > ps.getSelectItems().size()) {
        throw new SQLException(String.format("Index out of bound, %d > %d.", index, ps.getSelectItems().size()));
      } else
        return (SelectExpressionItem) ps.getSelectItems().get(index - 1);
    } else {
      // An unqualified column that matched no name also ends up here and is compared by text.
      for (SelectItem si : ps.getSelectItems()) {
        if (si instanceof SelectExpressionItem) {
          SelectExpressionItem sei = (SelectExpressionItem) si;
          if (sei.getExpression() != null && expr != null &&
              trimParenthesis(sei.getExpression()).toString().equalsIgnoreCase(trimParenthesis(expr).toString())) {
            return sei;
          }
        }
      }
    }
    return null;
  }

  /**
   * Infers the JDBC type of an expression; null means unknown, as for NULL literals, TIME literals
   * and expression kinds not listed here. Columns and parameters report their own type, functions
   * and keywords ask their registered helper, and an unregistered function raises SQLException.
   * Arithmetic and CASE combine the types of their operands by the promotion rules below.
   */
  public static JdbcDataType getJdbcDataType(Expression expr) throws SQLException {
    JdbcDataType ret = null;
    if (expr == null) {
      return null;
    } else if (expr instanceof NullValue) {
      ret = null;
    } else if (expr instanceof Column) {
      ret = ((Column) expr).getJdbcDataType();
    } else if (expr instanceof LongValue) {
      ret = JdbcDataType.createDataType(Types.BIGINT);
    } else if (expr instanceof DoubleValue) {
      ret = JdbcDataType.createDataType(Types.DOUBLE);
    } else if (expr instanceof DateValue) {
      ret = JdbcDataType.createDataType(Types.DATE);
    } else if (expr instanceof TimestampValue) {
      ret = JdbcDataType.createDataType(Types.TIMESTAMP);
    } else if (expr instanceof StringValue) {
      ret = JdbcDataType.createDataType(Types.VARCHAR);
    } else if (expr instanceof SignedExpression) {
      ret = getJdbcDataType(((SignedExpression) expr).getExpression());
    } else if (expr instanceof Parenthesis) {
      ret = getJdbcDataType(((Parenthesis) expr).getExpression());
    } else if (expr instanceof Function) {
      Function f = (Function) expr;
      String fn = f.getName().toUpperCase();
      AFunctionHelper helper = fhMap.get(fn);
      if (helper == null) {
        throw new SQLException(String.format("Function %s is not supported.", fn));
      } else {
        // A call without arguments passes an empty list rather than null to the helper.
        ret = helper.getReturnType(f.getParameters() == null ? new ArrayList<Expression>() : f.getParameters().getExpressions());
      }
    } else if (expr instanceof Keyword) {
      Keyword k = (Keyword) expr;
      ret = khMap.get(k.getName().toUpperCase()).getReturnType();
    } else if (expr instanceof CastExpression) {
      // The target type is parsed from its printed form, e.g. DECIMAL(10, 2).
      ret = JdbcDataType.parse(((CastExpression) expr).getType().toString());
    } else if (expr instanceof Addition || expr instanceof Subtraction ||
        expr instanceof Multiplication || expr instanceof Division || expr instanceof Modulo) {
      BinaryExpression biExpr = (BinaryExpression) expr;
      JdbcDataType   lDataType = getJdbcDataType(biExpr.getLeftExpression());
      JdbcDataType   rDataType = getJdbcDataType(biExpr.getRightExpression());
      // MAX_VALUE marks an unknown side so that it matches none of the java.sql.Types tests below.
      int lt = lDataType == null ? Integer.MAX_VALUE : lDataType.getType();
      int rt = rDataType == null ? Integer.MAX_VALUE : rDataType.getType();
      // Promotion order: unknown on both sides gives null, then any national character type wins,
      // then any character type, then DATE + TIME, then floating point, REAL, exact decimal,
      // BIGINT and INTEGER, with SMALLINT as the final case.
      if (lt == Integer.MAX_VALUE && rt == Integer.MAX_VALUE) {
        return null;
      } else if (lt == Types.NCHAR || lt == Types.NVARCHAR || rt == Types.NCHAR || rt == Types.NVARCHAR) {
        ret = JdbcDataType.createDataType(Types.NVARCHAR);
      } else if (lt == Types.CHAR || lt == Types.VARCHAR || rt == Types.CHAR || rt == Types.VARCHAR) {
        ret = JdbcDataType.createDataType(Types.VARCHAR);
      } else if ((expr instanceof Addition) && (lt == Types.DATE) && (rt == Types.TIME)) {
        ret = JdbcDataType.DT_TIMESTAMP;
      } else if (lt == Types.DOUBLE || rt == Types.DOUBLE || lt == Types.FLOAT || rt == Types.FLOAT) {
        ret = JdbcDataType.createDataType(Types.DOUBLE);
      } else if (lt == Types.REAL || rt == Types.REAL) {
        ret = JdbcDataType.createDataType(Types.REAL);
      } else if (lt == Types.DECIMAL || rt == Types.DECIMAL || lt == Types.NUMERIC || rt == Types.NUMERIC) {
        // For exact decimals, division always goes to DOUBLE.
        if (expr instanceof Division) {
          ret = JdbcDataType.createDataType(Types.DOUBLE);
        } else if (expr instanceof Multiplication) {
          // Multiplication adds precisions and scales, so DECIMAL(10,2) * DECIMAL(8,4) gives
          // DECIMAL(18,6); a precision sum above 38 gives DOUBLE instead.
          int precision = lDataType.getPrecision() + rDataType.getPrecision();
          if (precision > 38) {
            return JdbcDataType.createDataType(Types.DOUBLE);  // Auto upgrade to DOUBLE.
          } else {
            int scale = lDataType.getScale() + rDataType.getScale();
            ret = JdbcDataType.createDataType(Types.DECIMAL, precision, scale);
          }
        } else {
          // Addition, subtraction and modulo keep the larger count of integer digits plus the
          // larger scale, capped at 38. Example: DECIMAL(10,2) + DECIMAL(8,4) has integer digits
          // max(8, 4) = 8 and scale 4, so DECIMAL(12,4). A non-decimal side contributes 0 to both.
          int beforeDecimal = (lt == Types.DECIMAL || lt == Types.NUMERIC ? lDataType.getPrecision() - lDataType.getScale() : 0);
          beforeDecimal = Math.max(beforeDecimal, (rt == Types.DECIMAL || rt == Types.NUMERIC ? rDataType.getPrecision() - rDataType.getScale() : 0));
          int scale = Math.max((lt == Types.DECIMAL || lt == Types.NUMERIC ? lDataType.getScale() : 0),
                                (rt == Types.DECIMAL || rt == Types.NUMERIC ? rDataType.getScale() : 0));
          ret = JdbcDataType.createDataType(Types.DECIMAL, Math.min(38, beforeDecimal + scale), scale);
        }
      } else if (lt == Types.BIGINT || rt == Types.BIGINT) {
        ret = JdbcDataType.createDataType(Types.BIGINT);
      } else if (lt == Types.INTEGER || rt == Types.INTEGER) {
        ret = JdbcDataType.createDataType(Types.INTEGER);
      } else {
        ret = JdbcDataType.createDataType(Types.SMALLINT);
      }
    } else if (expr instanceof Concat) {
      Concat concat = (Concat) expr;
      JdbcDataType   lDataType = getJdbcDataType(concat.getLeftExpression());
      JdbcDataType   rDataType = getJdbcDataType(concat.getRightExpression());
      int lt = lDataType == null ? Integer.MAX_VALUE : lDataType.getType();
      int rt = rDataType == null ? Integer.MAX_VALUE : rDataType.getType();
      // Concatenation always yields a character type, national when either side is national.
      if (lt == Types.NCHAR || lt == Types.NVARCHAR || rt == Types.NCHAR || rt == Types.NVARCHAR) {
        ret = JdbcDataType.createDataType(Types.NVARCHAR);
      } else {
        ret = JdbcDataType.createDataType(Types.VARCHAR);
      }
    } else if (expr instanceof ExtractExpression) {
      // EXTRACT always gives BIGINT.
      return JdbcDataType.DT_BIGINT;
    } else if (expr instanceof CaseExpression) {
      CaseExpression caseExpr = (CaseExpression) expr;
      // CASE combines the types of all THEN results and the ELSE result through
      // getCombinedDataType. NULL branches are ignored, so CASE WHEN p THEN NULL ELSE 1 END is
      // BIGINT, and when every branch is NULL the result is null.
      for (Expression wc : caseExpr.getWhenClauses()) {
        Expression thenExpr = ((WhenClause) wc).getThenExpression();
        if (thenExpr == null || thenExpr instanceof NullValue) {
          continue;
        }
        ret = getCombinedDataType(ret, getJdbcDataType(thenExpr));
      }
      // Compare data type with ELSE expression as well.
      if (caseExpr.getElseExpression() != null && !(caseExpr.getElseExpression() instanceof NullValue)) {
        ret = getCombinedDataType(ret, getJdbcDataType(caseExpr.getElseExpression()));
      }
    } else if (expr instanceof AJdbcParameter) {
      ret = ((AJdbcParameter) expr).getDataType();
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("%s.%s(%s) => %s",
          SQLUtils.class.getSimpleName(), "getJdbcDataType", expr, ret));
    }
    return ret;
  }

  /**
   * Turns a SQL LIKE pattern into a case-insensitive regular expression; a blank or null filter
   * gives null. With filterAsIdentifier the whole trimmed filter is matched literally and the
   * translation below is not used. Otherwise _ becomes ., % becomes .*, and other text is quoted
   * with \Q...\E. A token ending in the escape character makes the next _ or % literal; the escape
   * is taken to be one character long.
   */
  public static Pattern getPattern(String filter, String escapeChar, boolean filterAsIdentifier) {
    Pattern ret = null;
    if (filter == null || filter.trim().length() == 0) {
      return null;
    } else {
      filter = filter.trim();
      if (filterAsIdentifier) {
        ret = Pattern.compile("\\Q" + filter + "\\E", Pattern.CASE_INSENSITIVE);
      }
      escapeChar = (escapeChar == null || escapeChar.length() == 0 ? null : escapeChar);
      StringBuilder p = new StringBuilder();
      StringBuilder l = new StringBuilder("\\Q");  // Minimized protection region.
      // Returning the delimiters as tokens lets the loop see each _ and % on its own.
      StringTokenizer tk = new StringTokenizer(filter, "_%", true);
      String s = null;
      while (tk.hasMoreTokens()) {
        s = tk.nextToken();
	if (s.equals("_")) {   // any single character
	  p.append(".");
          l = new StringBuilder("\\Q");
        } else if (s.equals("%")) { // any string
          p.append(".*");
          l = new StringBuilder("\\Q");
        } else if (escapeChar != null && s.endsWith(escapeChar)) {
	  l.append(s.substring(0, s.length() - 1));
	  boolean afterEscape = true;
          while (tk.hasMoreTokens()) {
            s = tk.nextToken();
	    if (s.equals("_") || s.equals("%")) {
	      // Only the wildcard right after an escape is literal; a second wildcard is a real one.
	      if (afterEscape) {
                l.append(s);
	        afterEscape = false;
		continue;
              }
              l.append("\\E");  // unescaped '_' or '%' ends the literal region
              p.append(l.toString());  
              l = new StringBuilder("\\Q");
              p.append(s.equals("_") ? "." : ".*");
	      break;
            } else if (s.endsWith(escapeChar)) {
	      l.append(s.substring(0, s.length() - 1));
	      afterEscape = true;
	    } else {
              l.append(s).append("\\E");
              p.append(l.toString());
              l = new StringBuilder("\\Q");
	      break;
	    }
          }
	} else {
          l.append(s).append("\\E");
          p.append(l.toString());
          l = new StringBuilder("\\Q");
        }
      }
      if (l.length() > 2) {  // trailing literal region
        p.append(l.toString()).append("\\E");
      }
      // The translated pattern is compiled only when no literal identifier pattern was built
      // above.
      if (ret == null) {
        ret = Pattern.compile(p.toString(), Pattern.CASE_INSENSITIVE);
      }
      if (LOGGER.isTraceEnabled())
        LOGGER.trace(String.format("%s.%s(%s, %s, %s) => %s",
          SQLUtils.class.getSimpleName(), "getPattern", filter, escapeChar, filterAsIdentifier, ret));
    }
    return ret;
  }

  /**
   * Renames alternative aggregate spellings in place: TOTAL to SUM, MINIMUM to MIN, MAXIMUM to
   * MAX, AVERAGE to AVG, and COUNTD to COUNT with DISTINCT. After renaming, each call is handed
   * back to the base visitor to continue the walk.
   */
  public static void rewriteRollupFunctions(PlainSelect ps) throws SQLException {
    ps.accept(new SelectParser.Visitor() {
      @Override
      public void visit(Function f) {
        String n = f.getName().toUpperCase();
        if (n.equals("TOTAL")) {
          f.setName("SUM");
        } else if (n.equals("COUNTD")) {
          f.setName("COUNT");
          f.setDistinct(true);
        } else if (n.equals("MINIMUM")) {
          f.setName("MIN");
        } else if (n.equals("MAXIMUM")) {
          f.setName("MAX");
        } else if (n.equals("AVERAGE")) {
          f.setName("AVG");
        }
        super.visit(f);
      }
    });
  }

  /**
   * True when every referenced table has schema SESSION, ignoring case. An unqualified table
   * counts as not SESSION, and a query with no tables gives true.
   */
  public static boolean refSessionTablesOnly(SelectBody sBody) throws SQLException {
    for (Table tbl : getRefTables(sBody)) {
      if (!"SESSION".equalsIgnoreCase(tbl.getSchemaName())) {
        return false;
      }
    }
    return true;
  }

  /**
   * True when the expression contains SUM, COUNT, AVG, MIN, MAX or one of their listed synonyms
   * anywhere in its function nesting. The StringBuilder serves as a flag the anonymous visitor can
   * set, since a captured local variable cannot be reassigned. Example: ROUND(SUM(x), 2) is true,
   * t.x + 1 is false.
   */
  public static boolean isSummary(Expression expr) {
    final StringBuilder sb = new StringBuilder();
    expr.accept(new SelectParser.Visitor() {
      @Override
      public void visit(Function f) {
        String n = f.getName().toUpperCase();
        if (SQLUtils.SUMMARY_FUNCTIONS.contains(n)) {
          sb.append(1);
        } else if (f.getParameters() != null) {
          // A non-aggregate call is searched through its arguments; an aggregate ends the descent
          // because one hit is enough.
          f.getParameters().accept(this);  // Check nested summary functions.
        }
      }
    });
    return sb.length() > 0;
  }




	/**
	 * Strips every layer of parentheses and keeps their NOT flags by parity. Example: NOT ((a))
	 * becomes NOT (a), NOT (NOT (a)) becomes a, and ((a)) becomes a. A Parenthesis is therefore
	 * returned only when an odd number of NOTs was removed.
	 */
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

	/**
	 * Trims the name, removes one pair of surrounding double quotes or square brackets, trims
	 * again and turns an empty result into null. Example: [ Sales ] gives Sales, and "" gives
	 * null.
	 */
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

	/**
	 * Removes one pair of surrounding double quotes without trimming; other text comes back
	 * unchanged. The date function helpers apply it to unit names written in quotes.
	 */
	public static String removeDoubleQuotes(String value) {
		if (value == null)
			return null;
		if (value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		} else {
			return value;
		}
	}

	/**
	 * Reads a single-quoted SQL literal: strips the outer quotes and turns each doubled quote back
	 * into one, so 'it''s' gives it's. Text without surrounding quotes comes back unchanged.
	 */
	public static String getCharacterValue(String value) {
		if (value == null)
			return null;
		if (value.startsWith("'") && value.endsWith("'")) {
			return value.substring(1, value.length() - 1).replaceAll("''", "'");
		} else {
			return value;
		}
	}

	/**
	 * String form of an object cut to at most limit characters; null gives null.
	 */
	public static String toString(Object obj, int limit) {
		if (obj == null)
			return null;

		String str = obj.toString();
		return str.substring(0, Math.min(str.length(), limit));
	}

	/**
	 * Builds error text from the node's simple class name and the first 100 characters of its
	 * printed form, e.g. SubJoin is not supported: (a JOIN b).
	 */
	public static String unsupportedSqlString(Object obj) {
		return String.format("%s is not supported: %s.", (obj == null ? "null" : obj.getClass().getSimpleName()),
				toString(obj, 100));
	}

	/**
	 * Function names are looked up without regard to case.
	 */
	public static boolean isSupportedFunction(String funcName) {
		return fhMap.containsKey(funcName.toUpperCase());
	}

	/**
	 * Collects the JDBC parameters of a select and infers a type for each from the nodes around
	 * it. Positional parameters are keyed by index, so a repeated index keeps the last node seen,
	 * and named parameters by name ignoring case. The result lists positional parameters by
	 * ascending index, then named ones in name order. A type is set only on a parameter that has
	 * none yet.
	 */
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

			// Walks the visitor's context from its last entry backwards and stops at the first
			// node that yields a type, so the nearest enclosing node decides. Example: in WHERE
			// t.price > ? the comparison gives the column's type, and in WHERE t.code = ? with
			// code VARCHAR(20) the type is then widened to DT_VARCHAR_MAX.
			public void visitAJdbcParameter(AJdbcParameter jParam) {
			JdbcDataType jDt = null;
	
			try {
				for (int i = context.size() - 1; i >= 0; i--) {
					Object p = context.get(i);
	
					if (p instanceof OldOracleJoinBinaryExpression) {
						OldOracleJoinBinaryExpression oraBiExpr = (OldOracleJoinBinaryExpression) p;
						// A comparison takes the first side whose type is known; the parameter
						// itself counts, which matters only if it already has a type.
						jDt = SQLUtils.getJdbcDataType(oraBiExpr.getLeftExpression(), oraBiExpr.getRightExpression());
					} else if (p instanceof ExpressionList) {
						// Inside an argument or value list the first typed element wins, such as
						// the later column in COALESCE(?, t.a).
						List<Expression> l = ((ExpressionList) p).getExpressions();
						jDt = SQLUtils.getJdbcDataType(l.toArray(new Expression[l.size()]));
					} else if (p instanceof InExpression) {
						InExpression inExpr = (InExpression) p;
						jDt = SQLUtils.getJdbcDataType(inExpr.getLeftExpression());
						if (jDt == null && inExpr.getRightItemsList() instanceof ExpressionList) {
							List<Expression> l = SQLUtils.getExpressions(inExpr.getRightItemsList());
							jDt = SQLUtils.getJdbcDataType(l.toArray(new Expression[l.size()]));
						}
					} else if (p instanceof Addition || p instanceof Subtraction || p instanceof Multiplication
							|| p instanceof Division || p instanceof Modulo) {
						BinaryExpression biExpr = (BinaryExpression) p;
						jDt = SQLUtils.getJdbcDataType(biExpr.getLeftExpression(), biExpr.getRightExpression());
						
						// Arithmetic with no typed operand defaults to DOUBLE.
						if (jDt == null) {
							jDt = JdbcDataType.DT_DOUBLE;
						}
					} else if (p instanceof Concat) {
						// Concatenation makes the parameter a maximal character type, national
						// when either operand is national.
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
						// Inside EXTRACT the parameter is the source value, so it is typed as
						// TIMESTAMP.
						jDt = JdbcDataType.DT_TIMESTAMP;
					} else if (p instanceof Between) {
						Between btw = (Between) p;
						jDt = SQLUtils.getJdbcDataType(btw.getLeftExpression(), btw.getBetweenExpressionStart(),
								btw.getBetweenExpressionEnd());
					} else if (p instanceof CastExpression) {
						CastExpression castExpr = (CastExpression) p;
						// A parameter directly under CAST takes the target type; trimParenthesis
						// lets (?) count as well.
						if (trimParenthesis(castExpr.getLeftExpression()).equals(jParam)) {
							jDt = SQLUtils.getJdbcDataType(castExpr);
						}
					} else if (p instanceof WhenClause) {
						WhenClause wc = (WhenClause) p;
						// A parameter that is a THEN result takes the type of the whole CASE.
						if (trimParenthesis(wc.getThenExpression()).equals(jParam)) {
							// the enclosing case expression sits right before the when clause in the context
							CaseExpression caseExpr = (CaseExpression) context.get(i - 1);
							jDt = SQLUtils.getJdbcDataType(caseExpr);
						}
					} else if (p instanceof CaseExpression) {
						CaseExpression caseExpr = (CaseExpression) p;
						// Likewise for the ELSE result.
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
								// Inside a function call the helper reports the expected type for
								// the argument position the parameter occupies; position 1 of
								// DATEADD, for example, is INTEGER.
								jDt = fhMap.get(f.getName().toUpperCase()).getExpectParameterType(j);
								break;
							}
						}
					}
	
					if (jDt != null)
						break;
				}
	
				// Character types are replaced by their MAX variants; any other kind for which
				// isString is true raises SQLException and leaves the parameter untyped.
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
		// Sorting by index restores placeholder order for positional parameters.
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

    /**
     * Type of the first expression, from left to right, whose type is known; null when none is
     * known or no expression is given.
     */
    private static JdbcDataType getJdbcDataType(Expression ... expressions) throws SQLException {
    	for(Expression expr : expressions) {
    		JdbcDataType jDt = getJdbcDataType(expr);
    		if(jDt != null) {
    			return jDt;
    		}
    	}
    	return null;
	}

	/**
	 * True when every column the expression references resolves to the link column, following
	 * subselects through isColumn. A predicate without columns, such as 1 = 1, therefore counts as
	 * dummy too; null gives false.
	 */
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

	/**
	 * Decides whether a qualified column is ultimately a base-table column with the given name.
	 * The qualifier must match the alias of one FROM item. On a table the column name is compared
	 * ignoring case; on a subselect the item with the matching alias is found, its expression must
	 * reference a single column, and that column is checked in the subselect's first plain select.
	 * Example: s.link over (SELECT f.dim_id AS link FROM fact f) s with name dim_id gives true.
	 */
	public static boolean isColumn(PlainSelect ps, Column col, String columnName)
			throws SQLException {

		if(col.getTable() == null || col.getTable().getName() == null)
			throw new SQLException(String.format("Column %s is not qualified with table name.", col));

		FromItem fi = null;

		for(FromItem tmpFI : getChildFromItems(ps)) {
			// Every FROM item must carry an alias for this comparison.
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
				// An item built from several columns, such as a.x + b.y, cannot be the named
				// column.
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


	/**
	 * Names under which a subselect exposes the given column, returned as columns qualified with
	 * the subselect's alias. Example: (SELECT a.id AS k FROM t a) s with id gives [s.k].
	 */
	public static List<Column> getColumns(SubSelect ss, String columnName) throws SQLException {
		List<Column> l =  getColumns(ss.getSelectBody(), columnName);
		String aliasName = ss.getAlias().getName();
		// The columns were just created by the private overload, so re-qualifying them in place
		// affects no other tree.
		l.forEach(c -> c.setTable(new Table(aliasName)));
		return l;
	}

	/**
	 * For a set operation only the first branch is read. In a plain select each item that is a
	 * bare column is followed to its FROM item: on a base table its name is compared with the
	 * wanted one, on a subselect the names found inside are compared. Matching items are reported
	 * by their alias, which they must have, and every FROM item must be aliased.
	 */
	private static List<Column> getColumns(SelectBody sBody, String columnName) throws SQLException {
		if(sBody instanceof SetOperationList) {
			return getColumns(((SetOperationList) sBody).getSelects().get(0), columnName);
		} else if(sBody instanceof PlainSelect) {
			PlainSelect ps = (PlainSelect) sBody;
			List<Column> l = new ArrayList<>();

			// Alias to FROM item, looked up ignoring case.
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

			// Caches the inner result per subselect alias, so each subselect is searched once.
			Map<String, List<Column>> subColumns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for(SelectItem si : ps.getSelectItems()) {
				if(si instanceof SelectExpressionItem) {
					SelectExpressionItem sei = (SelectExpressionItem) si;
					// Items that are not bare columns once parentheses are removed cannot expose
					// the column and are passed over.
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

	/**
	 * Same resolution path as isColumn, but it checks which base table the column comes from.
	 * Example: s.k over (SELECT f.id AS k FROM fact f) s with table name fact gives true.
	 */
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

	/**
	 * True when some column of the expression resolves to a base-table column other than the link
	 * column; an expression without columns gives false.
	 */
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

	/**
	 * Follows a qualified column to its FROM item: on a table any column except the link column
	 * counts; through a subselect the matching item's whole expression is checked recursively
	 * against the subselect's first plain select.
	 */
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

	/**
	 * Select items of a plain select, or of the first branch of a set operation, as a new list.
	 * Star items mean the list has not been expanded yet and raise SQLException.
	 */
	public static List<SelectExpressionItem> getSelectExpressionItems(SelectBody sBody) throws SQLException {
		if (sBody instanceof SetOperationList) {
			return getSelectExpressionItems(((SetOperationList) sBody).getSelects().get(0));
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
		// Walks backwards so that removing index i does not shift entries still to be visited.
		for (int i = l.size() - 1; i >= 0; i--) {
			Expression expr = l.get(i);
			// A whole conjunct that touches only the link column is dropped.
			if (isDummyPredicate(ps, expr, linkColumnName)) {
				l.remove(i);
			}
			else if((expr instanceof AndExpression) || (expr instanceof OrExpression)) {
				// An AND or OR that is not dummy as a whole is cleaned side by side: with both
				// sides gone it is dropped, with both left it keeps the cleaned sides, and with
				// one left that side stands alone.
				BinaryExpression biExpr = (BinaryExpression) expr;
				Expression left = removeDummyPredicates(ps, biExpr.getLeftExpression(), linkColumnName);
				Expression right = removeDummyPredicates(ps, biExpr.getRightExpression(), linkColumnName);
				if(left == null && right == null)
					l.remove(i);
				else if(left != null && right != null) {
					biExpr.setLeftExpression(left);
					biExpr.setRightExpression(right);
				} else {
					// The survivor inherits the node's NOT flag through a new parenthesis.
					// Example: (f.link = 1 OR d.active = 'Y') keeps only d.active = 'Y'.
					Parenthesis par = new Parenthesis(left != null ? left : right);
					if(biExpr.isNot())
						par.setNot();

					//the container expression of merged expression is lost, so we must split them again
					l.set(i, concatPredicates(splitPredicates(par)));
				}
			}
		}

		// Null when every conjunct was removed, since concatPredicates returns null for an empty
		// list.
		return concatPredicates(l);
	}

	/**
	 * Finds the select item whose visible name equals the given name; for a set operation the
	 * first branch decides, and null means no match. An explicit alias is compared ignoring case,
	 * whereas the name of an unaliased bare column must match with the same letter case.
	 */
	public static SelectExpressionItem getSelectExpressionItemByAliasName(SelectBody sBody, String aliasName)
			throws SQLException {
		if (sBody instanceof SetOperationList) {
			SetOperationList set = (SetOperationList) sBody;
			return getSelectExpressionItemByAliasName(set.getSelects().get(0), aliasName);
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


	
	/**
	 * 1-based position in the select list; out-of-range values raise SQLException and the item
	 * must be a SelectExpressionItem.
	 */
	public static SelectExpressionItem getSelectExpressionItemByIndex(PlainSelect ps, int index)
			throws SQLException {
		if (index < 1) {
			throw new SQLException(String.format("Index out of bound, %d < 1.", index));
		}
		if (index > ps.getSelectItems().size()) {
			throw new SQLException(String.format("Index out of bound, %d > %d.", index,
					ps.getSelectItems().size()));
		}
		return ((SelectExpressionItem) ps.getSelectItems().get(index - 1));
	}

	/**
	 * Visible name of the first select item whose printed expression matches expr, ignoring case
	 * and outer parentheses; for set operations the first branch decides. A matching item without
	 * alias that is not a bare column is passed over, and null is returned when nothing fits.
	 * Example: for SELECT SUM(x) AS s FROM t, sum(x) gives s.
	 */
	public static String getAliasNameByExpression(SelectBody sBody, Expression expr)
			throws SQLException {
		if (sBody instanceof SetOperationList) {
			SetOperationList set = (SetOperationList) sBody;
			return getAliasNameByExpression(set.getSelects().get(0), expr);
		} else if (sBody instanceof PlainSelect) {
			PlainSelect ps = (PlainSelect) sBody;
			for (SelectItem si : ps.getSelectItems()) {
				if (si instanceof SelectExpressionItem) {
					SelectExpressionItem sei = (SelectExpressionItem) si;
					if (sei.getExpression() != null && expr != null
							&& trimParenthesis(sei.getExpression()).toString()
									.equalsIgnoreCase(trimParenthesis(expr).toString())) {
						if (sei.getAlias() != null) {
							return sei.getAlias().getName();
						} else if (sei.getExpression() instanceof Column) {
							return ((Column) sei.getExpression()).getColumnName();
						}
					}
				}
			}
		} else {
			throw new SQLException(SQLUtils.unsupportedSqlString(sBody));
		}
		return null;
	}

	/**
	 * Visible name of the item at a 1-based position, or null when that item is an unaliased
	 * expression other than a column; positions out of range raise SQLException.
	 */
	public static String getAliasNameByColumnIndex(SelectBody sBody, int index)
			throws SQLException {
		if (sBody instanceof SetOperationList) {
			SetOperationList set = (SetOperationList) sBody;
			return getAliasNameByColumnIndex(set.getSelects().get(0), index);
		} else if (sBody instanceof PlainSelect) {
			PlainSelect ps = (PlainSelect) sBody;
			if (index < 1) {
				throw new SQLException(String.format("Index out of bound, %d < 1.", index));
			}
			if (index > ps.getSelectItems().size()) {
				throw new SQLException(String.format("Index out of bound, %d > %d.", index,
						ps.getSelectItems().size()));
			}
			SelectExpressionItem sei = (SelectExpressionItem) ps.getSelectItems().get(index - 1);
			if (sei.getAlias() != null) {
				return sei.getAlias().getName();
			} else if (sei.getExpression() instanceof Column) {
				return ((Column) sei.getExpression()).getColumnName();
			}
		} else {
			throw new SQLException(SQLUtils.unsupportedSqlString(sBody));
		}
		return null;
	}

	/**
	 * True when a query only samples rows: the outer select has TOP, LIMIT or FETCH and no level
	 * has GROUP BY or ORDER BY. Example: SELECT TOP 10 * FROM (SELECT a FROM t) s is sampling,
	 * while adding ORDER BY a at either level is not.
	 */
	public static boolean isSamplingQuery(SelectBody sBody) throws SQLException {
		return isSamplingQuery(null, sBody);
	}

	/**
	 * pSelect is null at the outermost level, where a row limit is required; FROM subselects are
	 * checked with their parent passed in, so they need no limit of their own. Set branches are
	 * checked with the same pSelect as the set itself.
	 */
	private static boolean isSamplingQuery(PlainSelect pSelect, SelectBody sBody)
			throws SQLException {
		if (sBody instanceof SetOperationList) {
			SetOperationList sol = (SetOperationList) sBody;
			// ORDER BY on the whole set disqualifies it, as does any branch that fails.
			if (sol.getOrderByElements() != null && sol.getOrderByElements().size() != 0) {
				return false;
			}
			for (SelectBody sb : sol.getSelects()) {
				if (!isSamplingQuery(pSelect, sb)) {
					return false;
				}
			}
		} else if (sBody instanceof PlainSelect) {
			PlainSelect ps = (PlainSelect) sBody;
			if (pSelect == null && getTopN(ps) == -1) {
				return false;
			}
			if (ps.getGroupByColumnReferences() != null
					&& ps.getGroupByColumnReferences().size() != 0) {
				return false;
			}
			if (ps.getOrderByElements() != null && ps.getOrderByElements().size() != 0) {
				return false;
			}
			for (FromItem fi : getChildFromItems(ps)) {
				if ((fi instanceof SubSelect) && !isSamplingQuery(ps, ((SubSelect) fi).getSelectBody())) {
					return false;
				}
			}
		} else {
			throw new SQLException(SQLUtils.unsupportedSqlString(sBody));
		}
		return true;
	}


	/**
	 * Orders columns with unqualified ones first, then by schema, table name and column name, all
	 * ignoring case, with a missing schema or table name sorting before a present one. It holds no
	 * state, so the shared CASE_INSENSITIVE instance can be reused.
	 */
	public static class ColumnComparator implements Comparator<Column> {
		public static ColumnComparator CASE_INSENSITIVE = new ColumnComparator();

		public int compare(Column c1, Column c2) {
			Table t1 = c1.getTable();
			Table t2 = c2.getTable();
			int i = 0;
			if (t1 == null) {
				if (t2 != null) {
					return -1;
				}
			} else {
				if (t2 == null) {
					return 1;
				}
				i = compareString(t1.getSchemaName(), t2.getSchemaName());
				if (i != 0) {
					return i;
				}
				i = compareString(t1.getName(), t2.getName());
				if (i != 0) {
					return i;
				}
			}
			return String.CASE_INSENSITIVE_ORDER.compare(c1.getColumnName(), c2.getColumnName());
		}

		/**
		 * Null-first comparison ignoring case; two nulls are equal.
		 */
		private int compareString(String s1, String s2) {
			if (s1 == null) {
				if (s2 == null) {
					return 0;
				}
				return -1;
			}
			if (s2 == null) {
				return 1;
			}
			return String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
		}
	}

	/**
	 * Splits the predicate into conjuncts, pushes negation into each one and joins them again with
	 * AND. Example: NOT (a.x > 1 OR a.y = 2) becomes a.x <= 1 AND a.y <> 2.
	 */
	public static Expression normalizePredicate(Expression predicate) throws SQLException {
		List<Expression> predicates = new ArrayList<Expression>();
		for (Expression expr : splitPredicates(predicate)) {
			predicates.add(simplifyPredicate(expr, false));
		}
		return concatPredicates(predicates);
	}

	// when reaches comparison, check if swap left and right is needed
	private static Expression simplifyPredicate(Expression expr, boolean leadingNot)
			throws SQLException {
		// After trimming, a remaining Parenthesis always has its NOT set, so the branch below in
		// effect toggles leadingNot.
		expr = trimParenthesis(expr);
		if (expr instanceof Parenthesis) {
			Parenthesis parExpr = (Parenthesis) expr;
			// if inner not is same as leading, remove not
			if ((leadingNot && parExpr.isNot()) || (!leadingNot && !parExpr.isNot())) {
				leadingNot = false;
			} else {
				leadingNot = true;
			}
			Expression innerExpr = parExpr.getExpression();
			return simplifyPredicate(innerExpr, leadingNot);
		} else if ((expr instanceof OrExpression && leadingNot)
				|| (expr instanceof AndExpression && !leadingNot)) {
			// A plain AND, or an OR under negation, becomes an AND of the simplified sides, since
			// NOT (a OR b) is NOT a AND NOT b. OR results are parenthesized so the AND does not
			// capture their operands.
			BinaryExpression biExpr = (BinaryExpression) expr;
			AndExpression andExpr = new AndExpression((Expression) null, (Expression) null);
			Expression op = simplifyPredicate(biExpr.getLeftExpression(), leadingNot);
			if (op instanceof OrExpression) {
				op = new Parenthesis(op);
			}
			andExpr.setLeftExpression(op);
			op = simplifyPredicate(biExpr.getRightExpression(), leadingNot);
			if (op instanceof OrExpression) {
				op = new Parenthesis(op);
			}
			andExpr.setRightExpression(op);
			return andExpr;
		} else if ((expr instanceof AndExpression && leadingNot)
				|| (expr instanceof OrExpression && !leadingNot)) {

			// A plain OR, or an AND under negation, becomes an OR of the simplified sides.
			BinaryExpression biExpr = (BinaryExpression) expr;
			OrExpression orExpr = new OrExpression((Expression) null, (Expression) null);
			orExpr.setLeftExpression(simplifyPredicate(biExpr.getLeftExpression(), leadingNot));
			orExpr.setRightExpression(simplifyPredicate(biExpr.getRightExpression(), leadingNot));
			return orExpr;
		} else {
			// at comparison, change comparison operator
			return normalizeComparison(expr, leadingNot);
		}
	}

	// make sure column is always on the leading
	private static Expression normalizeComparison(Expression expr, boolean leadingNot)
			throws SQLException {
		// For the six comparisons: a column-bearing right side is first moved left with the
		// mirrored operator, then a net negation is folded into the complementary operator, then
		// the STARTS_WITH or ENDS_WITH rewrite is tried. Example: 5 < t.x becomes t.x > 5, and
		// under negation t.x <= 5. IS NULL, LIKE, BETWEEN and IN toggle their NOT flag in place.
		expr = trimParenthesis(expr);
		if ((expr instanceof GreaterThan) || (expr instanceof GreaterThanEquals)
				|| (expr instanceof MinorThan) || (expr instanceof MinorThanEquals)
				|| (expr instanceof EqualsTo) || (expr instanceof NotEqualsTo)) {
			OldOracleJoinBinaryExpression cmp = (OldOracleJoinBinaryExpression) expr;
			// swap if leftExr doesn't have column but rightExpr does
			if ((getRefColumns(cmp.getLeftExpression()).size() == 0)
					&& (getRefColumns(cmp.getRightExpression()).size() > 0)) {
				// = and <> read the same in both directions, so they keep their class and only
				// swap operands.
				Expression left = cmp.getLeftExpression();
				Expression right = cmp.getRightExpression();
				boolean not = cmp.isNot();

				if (cmp instanceof GreaterThan) {
					cmp = new MinorThan();
				} else if (cmp instanceof GreaterThanEquals) {
					cmp = new MinorThanEquals();
				} else if (cmp instanceof MinorThan) {
					cmp = new GreaterThan();
				} else if (cmp instanceof MinorThanEquals) {
					cmp = new GreaterThanEquals();
				}
				cmp.setLeftExpression(right);
				cmp.setRightExpression(left);
				if (not) {
					cmp.setNot();
				}
			}
			// Complementary pairs are > and <=, >= and <, = and <>; the new node has no NOT flag.
			if ((leadingNot && !cmp.isNot()) || (!leadingNot && cmp.isNot())) {
				Expression left = cmp.getLeftExpression();
				Expression right = cmp.getRightExpression();
				if (cmp instanceof GreaterThan) {
					cmp = new MinorThanEquals();
				} else if (cmp instanceof GreaterThanEquals) {
					cmp = new MinorThan();
				} else if (cmp instanceof MinorThan) {
					cmp = new GreaterThanEquals();
				} else if (cmp instanceof MinorThanEquals) {
					cmp = new GreaterThan();
				} else if (cmp instanceof EqualsTo) {
					cmp = new NotEqualsTo();
				} else if (cmp instanceof NotEqualsTo) {
					cmp = new EqualsTo();
				}
				cmp.setLeftExpression(left);
				cmp.setRightExpression(right);
			}
			Expression e = getTableauWildcardExpression(cmp, leadingNot);
			if (e != null) {
				return e;
			}
			return cmp;
		} else if (expr instanceof IsNullExpression) {
			IsNullExpression ine = (IsNullExpression) expr;
			if (leadingNot) {
				ine.setNot(!ine.isNot());
			}
			return ine;
		} else if (expr instanceof LikeExpression) {
			LikeExpression like = (LikeExpression) expr;
			if (leadingNot) {
				like.setNot(!like.isNot());
			}
			return like;
		} else if (expr instanceof Between) {
			Between btw = (Between) expr;
			if (leadingNot) {
				btw.setNot(!btw.isNot());
			}
			return btw;
		} else if (expr instanceof InExpression) {
			InExpression inExpr = (InExpression) expr;
			if (leadingNot) {
				inExpr.setNot(!inExpr.isNot());
			}
			return inExpr;
		}
		return expr;
	}
	
	
	
	// Rewrites CASE ... ELSE SUBSTRING/SUBSTR(col, start, CHAR_LENGTH('str')) END = 'str'
	// as STARTS_WITH / ENDS_WITH(col, 'str')
	private static Expression getTableauWildcardExpression(Expression expr, boolean leadingNot) throws SQLException {
		// Only = or <> against a string literal qualify, and all column references in the
		// comparison must be one column, compared by upper-cased qualified name.
		if (!((expr instanceof EqualsTo) || (expr instanceof NotEqualsTo))
				|| !(((OldOracleJoinBinaryExpression) expr).getRightExpression() instanceof StringValue)) {
			return null;
		}
		OldOracleJoinBinaryExpression oojbe = (OldOracleJoinBinaryExpression) expr;
		Expression left = trimParenthesis(oojbe.getLeftExpression());
		StringValue strV = (StringValue) trimParenthesis(oojbe.getRightExpression());
		// all references columns are same
		Map<String, Column> colMap = new HashMap<String, Column>();
		for (Column c : getRefColumns(expr)) {
			colMap.put(c.getFullyQualifiedName().toUpperCase(), c);
		}
		if (colMap.size() != 1) {
			return null;
		}

		Function f = null;
		// The left side must be a CASE whose ELSE is a SUBSTRING or SUBSTR call; its WHEN branches
		// are not inspected.
		if ((left instanceof CaseExpression) && ((CaseExpression) left).getElseExpression() != null) {
			left = ((CaseExpression) left).getElseExpression();
			if ((left instanceof Function) && (((Function) left).getName().equalsIgnoreCase("SUBSTRING")
					|| ((Function) left).getName().equalsIgnoreCase("SUBSTR"))) {
				f = (Function) left;
			}
		}
		if (f == null) {
			return null;
		}
		List<Expression> params = f.getParameters() == null ? new ArrayList<Expression>()
				: f.getParameters().getExpressions();
		Expression subject = trimParenthesis(params.get(0));
		Expression start = trimParenthesis(params.get(1));
		if ((start instanceof CaseExpression) && ((CaseExpression) start).getElseExpression() != null) {
			start = ((CaseExpression) start).getElseExpression();
		}
		Expression length = trimParenthesis(params.get(2));

		// The substring subject must be a column, possibly inside case or trim functions, and the
		// length argument must be CHAR_LENGTH of a literal equal to the compared string, ignoring
		// case. Example: CASE WHEN ... ELSE SUBSTRING(t.name, 1, CHAR_LENGTH('ab')) END = 'ab'
		// becomes STARTS_WITH(t.name, 'ab').
		if ((TC_HELPER.removeTrimAndCase(subject) instanceof Column)
				&& (length instanceof Function)
				&& ((Function) length).getName().equalsIgnoreCase("CHAR_LENGTH")
				&& (((Function) length).getParameters().getExpressions()
						.get(0) instanceof StringValue)
				&& ((StringValue) ((Function) length).getParameters().getExpressions()
						.get(0)).getValue().equalsIgnoreCase(strV.getValue())) {
			BooleanFunction bFunc = new BooleanFunction();
			bFunc.setParameters(
					new ExpressionList(Arrays.asList(new Expression[] { params.get(0), strV })));
			bFunc.setEscaped(true);
			// The result is negated for = under a pending NOT, and for <> without one.
			bFunc.setNot(
					((oojbe instanceof EqualsTo) && leadingNot)
							|| ((oojbe instanceof NotEqualsTo) && !leadingNot));
			// A start of 1 compares the leading characters.
			if ((start instanceof LongValue) && ((LongValue) start).getValue() == 1L) {
				bFunc.setName("STARTS_WITH");
				return bFunc;
			} else if ((start instanceof Addition)
					&& (((Addition) start).getLeftExpression() instanceof Subtraction)) {
				Addition add = (Addition) start;
				Subtraction sub = (Subtraction) add.getLeftExpression();
				Expression one = add.getRightExpression();
				Expression lenCol = sub.getLeftExpression();
				Expression lenStr = sub.getRightExpression();
				// A start of CHAR_LENGTH(col) - CHAR_LENGTH('str') + 1 compares the trailing
				// characters, giving ENDS_WITH.
				if ((one instanceof LongValue) && ((LongValue) one).getValue() == 1L
						&& (lenCol instanceof Function)
						&& ((Function) lenCol).getName().toUpperCase().equals("CHAR_LENGTH")
						&& (TC_HELPER.removeTrimAndCase(((Function) lenCol).getParameters()
								.getExpressions().get(0)) instanceof Column)
						&& (lenStr instanceof Function)
						&& ((Function) lenStr).getName().toUpperCase().equals("CHAR_LENGTH")
						&& ((StringValue) ((Function) lenStr).getParameters().getExpressions()
								.get(0)).getValue().equalsIgnoreCase(strV.getValue())) {
					bFunc.setName("ENDS_WITH");
					return bFunc;
				}
			}
		}
		return null;
	}

	
	/**
	 * Common type of two results, used for CASE branches and MOD. A missing side yields the other;
	 * then national character, character, TIMESTAMP, DATE, TIME, floating point, REAL, exact
	 * decimal, BIGINT, INTEGER and SMALLINT are tried in that order, and VARCHAR is the fallback.
	 */
	private static JdbcDataType getCombinedDataType(JdbcDataType jdt1, JdbcDataType jdt2) throws SQLException {
		if (jdt1 == null && jdt2 == null) return null;
		if (jdt1 != null && jdt2 == null) return jdt1;
		if (jdt1 == null && jdt2 != null) return jdt2;
		int t1 = jdt1.getType();
		int t2 = jdt2.getType();
		if (t1 == Types.NCHAR || t1 == Types.NVARCHAR
				|| t2 == Types.NCHAR || t2 == Types.NVARCHAR) {
			return JdbcDataType.createDataType(Types.NVARCHAR);
		}
		if (t1 == Types.CHAR || t1 == Types.VARCHAR 
				|| t2 == Types.CHAR || t2 == Types.VARCHAR) {
			return JdbcDataType.createDataType(Types.VARCHAR);
		}
		if (t1 == Types.TIMESTAMP || t2 == Types.TIMESTAMP) {
			return JdbcDataType.createDataType(Types.TIMESTAMP);
		}
		if (t1 == Types.DATE || t2 == Types.DATE) {
			return JdbcDataType.createDataType(Types.DATE);
		}
		if (t1 == Types.TIME || t2 == Types.TIME) {
			return JdbcDataType.createDataType(Types.TIME);
		}
		if (t1 == Types.DOUBLE || t2 == Types.DOUBLE
				|| t1 == Types.FLOAT || t2 == Types.FLOAT) {
			return JdbcDataType.createDataType(Types.DOUBLE);
		}
		if (t1 == Types.REAL || t2 == Types.REAL) {
			return JdbcDataType.createDataType(Types.REAL);
		}
		if (t1 == Types.DECIMAL || t2 == Types.DECIMAL
				|| t1 == Types.NUMERIC || t2 == Types.NUMERIC) {
			// Exact decimals keep the larger integer-digit count and the larger scale, capped at
			// 38. Example: DECIMAL(5,2) with DECIMAL(7,1) gives max(3, 6) = 6 integer digits and
			// scale 2, so DECIMAL(8,2).
			int beforeDecimal = Math.max(
					(t1 == Types.DECIMAL || t1 == Types.NUMERIC) ? jdt1.getPrecision() - jdt1.getScale() : 0,
					(t2 == Types.DECIMAL || t2 == Types.NUMERIC) ? jdt2.getPrecision() - jdt2.getScale() : 0);
			int scale = Math.max(
					(t1 == Types.DECIMAL || t1 == Types.NUMERIC) ? jdt1.getScale() : 0,
					(t2 == Types.DECIMAL || t2 == Types.NUMERIC) ? jdt2.getScale() :0);
			return JdbcDataType.createDataType(Types.DECIMAL, Math.min(38, beforeDecimal + scale), scale);
		}
		if (t1 == Types.BIGINT || t2 == Types.BIGINT) {
			return JdbcDataType.createDataType(Types.BIGINT);
		}
		if (t1 == Types.INTEGER || t2 == Types.INTEGER) {
			return JdbcDataType.createDataType(Types.INTEGER);
		}
		if (t1 == Types.SMALLINT || t2 == Types.SMALLINT) {
			return JdbcDataType.createDataType(Types.SMALLINT);
		}
		return JdbcDataType.createDataType(Types.VARCHAR);
	}


	/**
	 * Looks up the function's helper by upper-cased name and lets it rewrite the call into its
	 * canonical form; the call object is changed in place and returned. Unregistered functions
	 * raise SQLException.
	 */
	public static Function normalizeFunction(Function f) throws SQLException {
		AFunctionHelper fh = fhMap.get(f.getName().toUpperCase());
		if (fh == null) {
			throw new SQLException(String.format("Unsupported function %s.", f.getName()));
		}
		return fh.normalize(f);
	}


	


	/**
	 * Registers one helper object per function family under every accepted spelling; each family's
	 * normalize maps its spellings to one canonical name. putFunctionHelper overwrites earlier
	 * entries, so a name listed twice ends with the last helper.
	 */
	private static HashMap<String, AFunctionHelper> initFunctionHelpers() {
		HashMap<String, AFunctionHelper> m = new HashMap<>();
		
		// ===============   Aggregate Functions   ===============
		// Both int and bigint return bigint
		putFunctionHelper(m, new AFunctionHelper() {
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				// SUM of an integer type is BIGINT, of a scaled exact number keeps the operand's
				// type, of other numbers DOUBLE. A string literal counts when it parses as a
				// number: SUM('12') is BIGINT and SUM('1.5') is DOUBLE.
				Expression first = params.get(0);
				JdbcDataType jdt = getJdbcDataType(first);
				if (jdt == null) { // should not happen
					throw new SQLException("Operand data type NULL is invalid for sum/total function.");
				}
				if (jdt.isNumber()) { // numeric, float and double and any integer types. 
					if (jdt.isIntegerNumber()) {
						return JdbcDataType.DT_BIGINT;
					} else if (jdt.hasScale()) {
						return jdt;
					} else {  
						return JdbcDataType.DT_DOUBLE;
					}
				} else if (first instanceof StringValue) {  // sum / total ('123.45')
					String v = ((StringValue) first).getValue();
					try { // integer value  
						Long.valueOf(v);
						return JdbcDataType.DT_BIGINT;
					} catch (NumberFormatException e) {
						try { // real value
							Double.parseDouble(v);
							return JdbcDataType.DT_DOUBLE; 
						} catch (NumberFormatException e1) {
							throw new SQLException(String.format("%s cannot is not a valid number.", first));
						}
					}
				} else {
					throw new SQLException(String.format("Invalid parameter data type %s for sum/total function.", jdt));
				}
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_DOUBLE;
			}

			// Also replaces a numeric string argument with a number literal, so SUM('12') becomes
			// SUM(12) and TOTAL('1.5') becomes SUM(1.5).
			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getName().equalsIgnoreCase("TOTAL")) {
					f.setName("SUM");
				}
				Expression first = f.getParameters().getExpressions().get(0);
				if (first instanceof StringValue) {
					String v = ((StringValue) first).getValue();
					try { // integer value  
						f.getParameters().getExpressions().set(0, new LongValue(Long.parseLong(v)));
					} catch (NumberFormatException e) {
						try { // real value
							f.getParameters().getExpressions().set(0, new DoubleValue(String.valueOf(Double.parseDouble(v))));
						} catch (NumberFormatException e1) {
							throw new SQLException(String.format("%s cannot is not a valid number.", first));
						}
					}
				}
				return f;
			}
		}, "SUM", "TOTAL");
		
		// MIN and MAX keep the operand type; the expected parameter type is null, so
		// getJdbcParameters gets no hint from them.
		putFunctionHelper(m, new AFunctionHelper() {
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				JdbcDataType jdt = getJdbcDataType(params.get(0));
				if (jdt == null) { // should not happen
					throw new SQLException("Operand data type NULL is invalid for min/max function.");
				}
				return jdt;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return null;
			}

			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getName().equalsIgnoreCase("MINIMUM")) {
					f.setName("MIN");
				} else if (f.getName().equalsIgnoreCase("MAXIMUM")) {
					f.setName("MAX");
				}
				return f;
			}
		}, "MIN", "MINIMUM", "MAX", "MAXIMUM");

		// AVG is DOUBLE for numbers and for string literals that parse as a double; normalize
		// turns AVERAGE into AVG and AVG('2') into AVG(2.0).
		putFunctionHelper(m, new AFunctionHelper() {
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				Expression first = params.get(0);
				JdbcDataType jdt = getJdbcDataType(first);
				if (jdt == null) { // should not happen
					throw new SQLException("Operand data type NULL is invalid for avg function.");
				}
				if (jdt.isNumber()) {
					return JdbcDataType.createDataType(Types.DOUBLE);
				} else if (first instanceof StringValue) {  // avg ('123.45')
					String v = ((StringValue) first).getValue();
					try { // real value
						Double.parseDouble(v);
						return JdbcDataType.DT_DOUBLE;
					} catch (NumberFormatException e) {
						throw new SQLException(String.format("%s cannot is not a valid number.", first));
					}
				} else {
					throw new SQLException(String.format("Invalid parameter data type %s for avg function.", jdt));
				}
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_DOUBLE;
			}

			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getName().equalsIgnoreCase("AVERAGE")) {
					f.setName("AVG");
				}
				Expression first = f.getParameters().getExpressions().get(0);
				if (first instanceof StringValue) {
					String v = ((StringValue) first).getValue();
					try { // real value
						f.getParameters().getExpressions().set(0, new DoubleValue(String.valueOf(Double.parseDouble(v))));
					} catch (NumberFormatException e1) {
						throw new SQLException(String.format("%s cannot is not a valid number.", first));
					}
				}
				return f;
			}
		}, "AVG", "AVERAGE");

		// All COUNT spellings return BIGINT.
		putFunctionHelper(m, new AFunctionHelper() {
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.createDataType(Types.BIGINT);
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return null;
			}

			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getName().equalsIgnoreCase("COUNT_BIG")) {
					f.setName("COUNT");
				} else if (f.getName().equalsIgnoreCase("COUNTD")) {
					f.setName("COUNT");
					f.setDistinct(true);
				}
				// The star flag is cleared and a literal 1 becomes the only argument, so COUNT(*)
				// turns into COUNT(1).
				if (f.isAllColumns()) {
					f.setAllColumns(false);
					f.setParameters(new ExpressionList(Arrays.<Expression>asList(new LongValue(1L))));
				}
				return f;
			}
		}, "COUNT", "COUNT_BIG", "COUNTD");
		
		// ===============   Mathematical Functions   ===============
		
		putFunctionHelper(m, new AFunctionHelper() {
			// FLOOR, CEILING, CEIL and SIGN are typed BIGINT whatever the operand; CEIL is renamed
			// CEILING.
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.createDataType(Types.BIGINT);
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_DOUBLE;
			}

			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getName().equalsIgnoreCase("CEIL")) {
					f.setName("CEILING");
				}
				return f;
			}
		}, "FLOOR", "CEILING", "CEIL", "SIGN");
	
		// MOD combines the two operand types, so INTEGER with BIGINT gives BIGINT.
		putFunctionHelper(m, new AFunctionHelper() {
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return getCombinedDataType(getJdbcDataType(params.get(0)), getJdbcDataType(params.get(1)));
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index < 0 || index > 1) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_DOUBLE;
			}
		}, "MOD");
		
		// Logarithmic, root, exponential and trigonometric functions all return DOUBLE.
		putFunctionHelper(m, new AFunctionHelper() {
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.createDataType(Types.DOUBLE);
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_DOUBLE;
			}
		}, "LOG", "LOG10", "SQRT", "ACOS", "ASIN", "ATAN", "COS", "SIN", "TAN", "COT", "EXP");

		// Angle conversions return DOUBLE.
		putFunctionHelper(m, new AFunctionHelper() {
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.createDataType(Types.DOUBLE);
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_DOUBLE;
			}
		}, "DEGREES", "RADIANS");

		// ROUND and TRUNCATE keep the first operand's type; for an exact decimal with a literal
		// second argument the scale is set to that literal, so ROUND(price, 2) on DECIMAL(10,4)
		// reports DECIMAL(10,2). TRUNC is renamed TRUNCATE.
		putFunctionHelper(m, new AFunctionHelper() {
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				JdbcDataType jDt = getJdbcDataType(params.get(0));
				if ((jDt.getType() == Types.DECIMAL || jDt.getType() == Types.NUMERIC) && (params.size() > 1) && (params.get(1) instanceof LongValue)) {
					jDt.setScale((int)((LongValue) params.get(1)).getValue());
				}
				return jDt;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index < 0 || index > 1) {
					throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
				return index == 0 ? JdbcDataType.DT_DOUBLE : JdbcDataType.DT_INTEGER;
			}

			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getName().equalsIgnoreCase("TRUNC")) {
					f.setName("TRUNCATE");
				}
				return f;
			}			
		}, "TRUNCATE", "TRUNC", "ROUND");		

		// ABS keeps the operand type.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return getJdbcDataType(params.get(0));
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_DOUBLE;
			}
			
		}, "ABS");
		
		// POWER keeps the type of its base.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return getJdbcDataType(params.get(0));
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index < 0 || index > 1) {
					throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
				return index == 0 ? JdbcDataType.DT_DOUBLE : JdbcDataType.DT_INTEGER;
			}
			
		}, "POWER");
		
		// ===============   Date/Time Functions   ===============
		
		putFunctionHelper(m, new AFunctionHelper() {

			// DATEPART returns INTEGER; its first argument is a unit, so it has no expected value
			// type.
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return null;
					case 1:
						return JdbcDataType.DT_TIMESTAMP;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				// Exactly two arguments are required, and the unit, parsed as a column, is
				// rewritten through DATE_PART_UNIT_MAP, so DATEPART(mm, d) becomes DATEPART(MONTH,
				// d). A first argument that is not a column raises ClassCastException.
				if (f.getParameters() == null || f.getParameters().getExpressions().size() != 2) {
					throw new SQLException(String.format("%s function requires exactly 2 parameters: %s.", f.getName().toUpperCase(), f));
				}
				List<Expression> params = f.getParameters().getExpressions();
				Column column = (Column)params.get(0);
				String unit = removeDoubleQuotes(column.getColumnName()).toUpperCase();
				if (DATE_PART_UNIT_MAP.containsKey(unit)) {
					column.setColumnName(DATE_PART_UNIT_MAP.get(unit));
					return f;
				} else {
					throw new SQLException(String.format("Invalid unit for %s function: %s.", f.getName().toUpperCase(), column));
				}
			}
			
		}, "DATEPART");
		
		// DATEADD returns the type of a function operand, DATE for the literal '1900-01-01', and
		// otherwise DATE or TIMESTAMP from the operand's type.
		putFunctionHelper(m, new AFunctionHelper() {
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				Expression dateParam = params.get(2);
				if (dateParam instanceof Function) {
					Function f = (Function)dateParam;
					return getJdbcDataType(f);
				} else if (dateParam instanceof StringValue) {
					StringValue sv = (StringValue)dateParam;
					if (sv.getValue().equals("1900-01-01")) {
						return JdbcDataType.DT_DATE;
					}
				}
				// The comparison is by reference, so DATE results only when the operand's type is
				// the DT_DATE instance itself.
				return getJdbcDataType(dateParam) == JdbcDataType.DT_DATE ? JdbcDataType.DT_DATE : JdbcDataType.DT_TIMESTAMP;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return null;
					case 1:
						return JdbcDataType.DT_INTEGER;
					case 2:
						return JdbcDataType.DT_TIMESTAMP;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 2.", index));
				}
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getParameters() == null || f.getParameters().getExpressions().size() != 3) {
					throw new SQLException(String.format("%s function requires exactly 3 parameters: %s.", f.getName().toUpperCase(), f));
				}
				List<Expression> params = f.getParameters().getExpressions();
				Column column = (Column)params.get(0);
				String unit = removeDoubleQuotes(column.getColumnName()).toUpperCase();
				// TIMESTAMPADD is renamed before the unit is checked, so an invalid unit is
				// reported under the name DATEADD.
				if ("TIMESTAMPADD".equalsIgnoreCase(f.getName())) {
					f.setName("DATEADD");
				}
				if (DATE_PART_UNIT_MAP.containsKey(unit)) {
					column.setColumnName(DATE_PART_UNIT_MAP.get(unit));
					return f;
				} else {
					throw new SQLException(String.format("Invalid unit for %s function: %s.", f.getName().toUpperCase(), column));
				}
			}
			
		}, "DATEADD", "TIMESTAMPADD");
		
		// DATEDIFF returns INTEGER and expects both compared values as TIMESTAMP.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return null;
					case 1:
					case 2:
						return JdbcDataType.DT_TIMESTAMP;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 2.", index));
				}
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getParameters() == null || f.getParameters().getExpressions().size() != 3) {
					throw new SQLException(String.format("%s function requires exactly 3 parameters: %s.", f.getName().toUpperCase(), f));
				}
				List<Expression> params = f.getParameters().getExpressions();
				Column column = (Column)params.get(0);
				String unit = removeDoubleQuotes(column.getColumnName()).toUpperCase();
				if (DATE_PART_UNIT_MAP.containsKey(unit)) {
					column.setColumnName(DATE_PART_UNIT_MAP.get(unit));
					// TIMESTAMPDIFF is renamed only after the unit is found valid.
					if ("TIMESTAMPDIFF".equalsIgnoreCase(f.getName())) {
						f.setName("DATEDIFF");
					}
					return f;
				} else {
					throw new SQLException(String.format("Invalid unit for %s function: %s.", f.getName().toUpperCase(), column));
				}
			}
			
		}, "DATEDIFF", "TIMESTAMPDIFF");
		
		// CURRENT_DATE and GETDATE return DATE and take no arguments, so asking for a parameter
		// type always throws.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_DATE;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				throw new SQLException("This function does not support parameters.");
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				if ("GETDATE".equals(f.getName().toUpperCase())) {
					f.setName("CURRENT_DATE");
				}
				return f;
			}
			
		}, "CURRENT_DATE", "GETDATE");
		
		// CURRENT_TIMESTAMP returns TIMESTAMP and takes no arguments.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_TIMESTAMP;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				throw new SQLException("This function does not support parameters.");
			}
			
		}, "CURRENT_TIMESTAMP");
		
		// Date-part extractors return INTEGER and expect a TIMESTAMP operand.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_TIMESTAMP;
			}
					
		}, "YEAR", "QUARTER", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND", 
			"DAYOFYEAR", "DAYOFMONTH", "DAYOFWEEK", "WEEK");
		
		// DAYNAME and MONTHNAME return VARCHAR of length 50.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.createDataType(Types.VARCHAR, 50);
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_TIMESTAMP;
			}
					
		}, "DAYNAME", "MONTHNAME");
		
	
		// ===============   String Functions   ===============
	
		putFunctionHelper(m, new AFunctionHelper() {

			// ASCII returns INTEGER for a character operand.
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_CHAR_MAX;
			}
					
		}, "ASCII");

		// CHAR returns a one-character CHAR for an INTEGER code.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.createDataType(Types.CHAR, 1);
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_INTEGER;
			}
					
		}, "CHAR");

		// SPACE returns the widest VARCHAR for an INTEGER count.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_VARCHAR_MAX;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return JdbcDataType.DT_INTEGER;
					default:
						throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
			}
			
		}, "SPACE");

		// The length spellings all return INTEGER and normalize to CHAR_LENGTH, the name
		// getTableauWildcardExpression checks for.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_VARCHAR_MAX;
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				if (!f.getName().equalsIgnoreCase("CHAR_LENGTH")) {
					f.setName("CHAR_LENGTH");
				}
				return f;
			}
			
		}, "CHAR_LENGTH", "CHARACTER_LENGTH", "LEN", "LENGTH");

		// LOCATE and its aliases return INTEGER, with two string arguments and an optional BIGINT
		// start position.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index == 0 || index == 1 ) {
					return JdbcDataType.DT_VARCHAR_MAX;
				}
				if (index == 2) {
					return JdbcDataType.DT_BIGINT;
				}
				throw new SQLException(String.format("Parameter index $d is out of range 0 to 2.", index));
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				if (!"LOCATE".equals(f.getName().toUpperCase())) {
					f.setName("LOCATE");
				}
				return f;
			}
			
		}, "LOCATE", "CHARINDEX", "CHAR_INDEX");

		// STRPOS becomes LOCATE with its two arguments swapped, so STRPOS(s, 'x') turns into
		// LOCATE('x', s); only argument positions 0 and 1 are used.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
					case 1:
						return JdbcDataType.DT_VARCHAR_MAX;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				f.setName("LOCATE");
				List<Expression> params = f.getParameters().getExpressions();
				f.setParameters(new ExpressionList(Arrays.asList(params.get(1), params.get(0))));
				return f;
			}
			
		}, "STRPOS");
		
		// Case and trim functions keep their operand type; LOWER and UPPER normalize to LCASE and
		// UCASE, the names TrimCaseHelper strips.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return getJdbcDataType(params.get(0));
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_VARCHAR_MAX;
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getName().equalsIgnoreCase("LOWER")) {
					f.setName("LCASE");
				} else if (f.getName().equalsIgnoreCase("UPPER")) {
					f.setName("UCASE");
				}
				return f;
			}
			
		}, "LCASE", "LOWER", "UCASE", "UPPER", "LTRIM", "RTRIM", "TRIM");
		
		// SUBSTRING keeps the string operand type; SUBSTR normalizes to SUBSTRING.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return getJdbcDataType(params.get(0));
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return JdbcDataType.DT_VARCHAR_MAX;
					case 1:
					case 2:
						return JdbcDataType.DT_INTEGER;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 2.", index));
				}
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getName().equalsIgnoreCase("SUBSTR")) {
					f.setName("SUBSTRING");
				}
				return f;
			}
			
		}, "SUBSTRING", "SUBSTR");

		// LEFT and RIGHT keep the operand type; LTRUNC and RTRUNC map to them.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return getJdbcDataType(params.get(0));
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return JdbcDataType.DT_VARCHAR_MAX;
					case 1:
						return JdbcDataType.DT_INTEGER;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getName().equalsIgnoreCase("LTRUNC")) {
					f.setName("LEFT");
				} else if (f.getName().equalsIgnoreCase("RTRUNC")) {
					f.setName("RIGHT");
				}
				return f;
			}
			
		}, "LEFT", "LTRUNC", "RIGHT", "RTRUNC");
		
		
		// REPLACE keeps the type of its first argument.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return getJdbcDataType(params.get(0));
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
					case 1:
					case 2:
						return JdbcDataType.DT_VARCHAR_MAX;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 2.", index));
				}
			}
					
		}, "REPLACE");
		
		// CONCAT adds the precisions of both operands, capped at 4000 for national and 8000 for
		// other character types, so VARCHAR(10) with VARCHAR(20) gives VARCHAR(30). Both operand
		// types must be known.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				JdbcDataType t0 = getJdbcDataType(params.get(0));
				JdbcDataType t1 = getJdbcDataType(params.get(1));
				if (t0.getType() == Types.NCHAR || t0.getType() == Types.NVARCHAR || t1.getType() == Types.NCHAR || t1.getType() == Types.NVARCHAR) {
					return JdbcDataType.createDataType(Types.NVARCHAR, Math.min(t0.getPrecision() + t1.getPrecision(), 4000));
				} else {
					return JdbcDataType.createDataType(Types.VARCHAR, Math.min(t0.getPrecision() + t1.getPrecision(), 8000));
				}
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
					case 1:
						return JdbcDataType.DT_VARCHAR_MAX;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getName().equalsIgnoreCase("TEXTCAT")) {
					f.setName("CONCAT");
				}
				return f;
			}
			
		}, "CONCAT", "TEXTCAT");
		
		// These return BOOLEAN, which is what makes addPredicate accept them as predicates,
		// including the STARTS_WITH and ENDS_WITH calls built by getTableauWildcardExpression.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_BOOLEAN;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
					case 1:
						return JdbcDataType.DT_VARCHAR_MAX;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
					
		}, "CONTAINS", "STARTS_WITH", "ENDS_WITH");
				
		//=======================================================================
		//
		//  ===============   Conversion Functions   ===============
		//
		//=======================================================================
		putFunctionHelper(m, new AFunctionHelper() {

			// The second argument names the target type: a parsed call such as VARCHAR(20)
			// supplies its function name, anything else its printed text with quotes removed.
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				Expression second = params.get(1);
				String sqlTypeName = (second instanceof Function) ? ((Function)second).getName() : trimIdentifier(second.toString()); 
				return JdbcDataType.createDataType(JdbcDataType.sqlNameToType(sqlTypeName));
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
					case 1:
						return null;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
					
		}, "CONVERT");
		
		// ===============   Null-related Functions   ===============
		
		putFunctionHelper(m, new AFunctionHelper() {

			// IFNULL and ISNULL normalize to COALESCE and take the first argument's type.
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return getJdbcDataType(params.get(0));
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
				case 0:
					return null;
				default:
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				f.setName("COALESCE");
				return f;
			}
			
		}, "IFNULL", "ISNULL");
		
		// COALESCE takes its first argument's type; no argument position gets an expected type.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {				
				return getJdbcDataType(params.get(0));
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				return null;
			}
					
		}, "COALESCE");
		
		// ===============   System Information Functions   ===============
	
		putFunctionHelper(m, new AFunctionHelper() {

			// User and database name functions return VARCHAR of length 50 and take no arguments.
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.createDataType(Types.VARCHAR, 50);
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				throw new SQLException("This function does not support parameters.");
			}
					
		}, "APP_USER", "DB_USER", "CURRENT_USER", "SESSION_USER", "DB_NAME", "USER", "CURRENT_DATABASE", "CURRENT_SCHEMA");
			
		//
		// Some functions that may be present in Postgres query.
		//
		
		putFunctionHelper(m, new AFunctionHelper() {

			// TO_CHAR returns VARCHAR.
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.createDataType(Types.VARCHAR);
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return null;
					case 1:
						return JdbcDataType.DT_VARCHAR_MAX;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				// A format literal starting with MON turns the call into MONTHNAME(x), one
				// starting with DAY or equal to DY into DAYNAME(x), and the format argument is
				// removed; TO_CHAR(d, 'Month') becomes MONTHNAME(d). The second argument must be a
				// string literal.
				List<Expression> params = f.getParameters().getExpressions();
				String format = ((StringValue)params.get(1)).getValue().toUpperCase();
				if (format.startsWith("MON")) {
					f.setName("MONTHNAME");
					params.remove(1);
				} else if (format.startsWith("DAY") || format.equals("DY")) {
					f.setName("DAYNAME");
					params.remove(1);
				}
				return f;
			}
				
		}, "TO_CHAR");
		
		putFunctionHelper(m, new AFunctionHelper() {
			// Accepts YYYY-MM-DD with the month written as MM, MON or MONTH in a few letter cases,
			// e.g. YYYY-Mon-DD.
			private final Pattern FORMAT_REG = Pattern.compile("YYYY-(?:MM|MONTH|Month|month|MON|Mon|mon)-DD");

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_DATE;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
					case 1:
						return JdbcDataType.DT_VARCHAR_MAX;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
			
			// Requires exactly two arguments with a string literal format matching FORMAT_REG;
			// anything else raises SQLException.
			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getParameters().getExpressions().size() != 2) {
					throw new SQLException(String.format("Invalid expression '%s'.", f));
				}
				Expression second = f.getParameters().getExpressions().get(1); 
				if (!(second instanceof StringValue)) {
					throw new SQLException(String.format("Invalid expression '%s'.", f));
				}
				String format = ((StringValue)second).getNotExcapedValue();
				if (!FORMAT_REG.matcher(format).matches()) {
					throw new SQLException(String.format("Unsupported date format '%s'.", format));
				}
				return f;
			}
				
		}, "TO_DATE");
		
		putFunctionHelper(m, new AFunctionHelper() {
			// The TO_DATE format followed by HH, HH12 or HH24 with :MI:SS, an optional .NNNNNN
			// fraction and an optional AM or PM marker, with or without dots, e.g. YYYY-MM-DD
			// HH24:MI:SS.NNNNNN.
			private final Pattern FORMAT_REG = Pattern.compile("YYYY-(?:MM|MONTH|Month|month|MON|Mon|mon)-DD (?:HH|HH12|HH24):MI:SS(?:\\.NNNNNN)?(?: [aApP]\\.?[mM]\\.?)?");

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_TIMESTAMP;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
					case 1:
						return JdbcDataType.DT_VARCHAR_MAX;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
						
			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getParameters().getExpressions().size() != 2) {
					throw new SQLException(String.format("Invalid expression '%s'.", f));
				}
				Expression second = f.getParameters().getExpressions().get(1); 
				if (!(second instanceof StringValue)) {
					throw new SQLException(String.format("Invalid expression '%s'.", f));
				}
				String format = ((StringValue)second).getNotExcapedValue();
				if (!FORMAT_REG.matcher(format).matches()) {
					throw new SQLException(String.format("Unsupported date format '%s'.", format));
				}
				return f;
			}
				
		}, "TO_TIMESTAMP");

		// Returns the widest VARCHAR; the second argument is expected as INTEGER.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_VARCHAR_MAX;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return null;
					case 1:
						return JdbcDataType.DT_INTEGER;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
		
		}, "PG_GET_EXPR");
	
		// These return INTEGER and expect INTEGER arguments.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
					case 1:
						return JdbcDataType.DT_INTEGER;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
		
		}, "GENERATE_SERIES", "ARRAY_LOWER", "ARRAY_UPPER");
	
		//
		// SQL Server functions
		//
		
		putFunctionHelper(m, new AFunctionHelper() {

			// The first argument must be a string literal; the name ENGINEEDITION yields INTEGER
			// and every other name NVARCHAR.
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				String pn = ((StringValue)params.get(0)).getNotExcapedValue().toUpperCase();
				if ("ENGINEEDITION".equals(pn)) {
					return JdbcDataType.DT_INTEGER;
				}
				return JdbcDataType.DT_NVARCHAR_MAX;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return JdbcDataType.DT_VARCHAR_MAX;
					default:
						throw new SQLException(String.format("Parameter index $d is greater than 0.", index));
				}
			}
		
		}, "SERVERPROPERTY");
		
		
		// Decides by the first argument's text: SQLCHARSET gives INTEGER, anything else NVARCHAR;
		// that argument must be a string literal.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				String pn = ((StringValue)params.get(0)).getNotExcapedValue().toUpperCase();
				if ("SQLCHARSET".equals(pn)) {
					return JdbcDataType.DT_INTEGER;
				}
				return JdbcDataType.DT_NVARCHAR_MAX;
			}
			
			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return JdbcDataType.createDataType(Types.NVARCHAR, 128);
					case 1:
						return JdbcDataType.DT_VARCHAR_MAX;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
		
		}, "DATABASEPROPERTYEX");
		
		// Returns INTEGER for an NVARCHAR(128) argument.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return JdbcDataType.createDataType(Types.NVARCHAR, 128);
					default:
						throw new SQLException(String.format("Parameter index $d is greater than 0.", index));
				}
			}
		
		}, "HAS_DBACCESS");
		
		// Returns NVARCHAR(128) for an INTEGER argument.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.createDataType(Types.NVARCHAR, 128);
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return JdbcDataType.DT_INTEGER;
					default:
						throw new SQLException(String.format("Parameter index $d is greater than 0.", index));
				}
			}
		
		}, "SCHEMA_NAME", "OBJECT_NAME");
		
		// Returns INTEGER for a string argument.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return JdbcDataType.DT_VARCHAR_MAX;
					default:
						throw new SQLException(String.format("Parameter index $d is greater than 0.", index));
				}
			}
		
		}, "ISNUMERIC");
		
		// Returns NVARCHAR(128) for two INTEGER arguments.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.createDataType(Types.NVARCHAR, 128);
			}

			@Override
			JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
					case 1:
						return JdbcDataType.DT_INTEGER;
					default:
						throw new SQLException(String.format("Parameter index $d is greater than 1.", index));
				}
			}
		
		}, "COL_NAME");
		
		// Returns INTEGER; the arguments are an INTEGER and an NVARCHAR(128).
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return JdbcDataType.DT_INTEGER;
					case 1:
						return JdbcDataType.createDataType(Types.NVARCHAR, 128);
					default:
						throw new SQLException(String.format("Parameter index $d is greater than 1.", index));
				}
			}
		
		}, "OBJECTPROPERTY");
		
		// Returns INTEGER for an INTEGER argument.
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return JdbcDataType.DT_INTEGER;
					default:
						throw new SQLException(String.format("Parameter index $d is greater than 0.", index));
				}
			}
		
		}, "OP_SCHEMA_ID");
		return m;
	}








    /**
     * Registers one helper under several names; a later registration of the same name replaces the
     * earlier one.
     */
    private static void putFunctionHelper(HashMap<String, AFunctionHelper> m, AFunctionHelper helper,
            String... names) {
        for (String n : names) {
            m.put(n, helper);
        }
    }

    /**
     * Keyword counterpart of putFunctionHelper, with the same overwrite rule.
     */
    private static void putKeywordHelper(HashMap<String, KeywordHelper> m, KeywordHelper helper,
            String... names) {
        for (String n : names) {
            m.put(n, helper);
        }
    }

    /**
     * Trims and uppercases before the lookup; null is never a keyword.
     */
    public static boolean isKeyword(String name) {

        return name == null ? false : khMap.containsKey(name.trim().toUpperCase());
    }

    /**
     * Rewrites the keyword to its canonical spelling, e.g. SESSION_USER to USER. The keyword must
     * be registered, since the looked-up helper is used without a null check; test with isKeyword
     * first.
     */
    public static void normalizeKeyword(Keyword k) {
        k.setName(khMap.get(k.getName().toUpperCase()).normalizeName());
    }

    /**
     * Registers the keywords getJdbcDataType can type. DB_USER, CURRENT_USER, SESSION_USER and
     * USER share one helper whose canonical name is USER, the spelling replaceEnvVariables
     * replaces with the connection's user name.
     */
    private static HashMap<String, KeywordHelper> initKeywordHelpers() {
        HashMap<String, KeywordHelper> m = new HashMap<>();

        putKeywordHelper(m, new KeywordHelper() {
            @Override
            public JdbcDataType getReturnType() throws SQLException {
                return JdbcDataType.createDataType(Types.DATE);
            }

            @Override
            public String normalizeName() {
                return "CURRENT_DATE";
            }
        }, "CURRENT_DATE");

        putKeywordHelper(m, new KeywordHelper() {
            @Override
            public JdbcDataType getReturnType() throws SQLException {
                return JdbcDataType.createDataType(Types.TIME);
            }

            @Override
            public String normalizeName() {
                return "CURRENT_TIME";
            }
        }, "CURRENT_TIME");

        putKeywordHelper(m, new KeywordHelper() {
            @Override
            public JdbcDataType getReturnType() throws SQLException {
                return JdbcDataType.createDataType(Types.TIMESTAMP);
            }

            @Override
            public String normalizeName() {
                return "CURRENT_TIMESTAMP";
            }
        }, "CURRENT_TIMESTAMP");

        putKeywordHelper(m, new KeywordHelper() {
            @Override
            public JdbcDataType getReturnType() throws SQLException {
                return JdbcDataType.createDataType(Types.VARCHAR, 50);
            }

            @Override
            public String normalizeName() {
                return "APP_USER";
            }
        }, "APP_USER");

        putKeywordHelper(m, new KeywordHelper() {
            @Override
            public JdbcDataType getReturnType() throws SQLException {
                return JdbcDataType.createDataType(Types.VARCHAR, 50);
            }

            @Override
            public String normalizeName() {
                return "USER";
            }
        }, "DB_USER", "CURRENT_USER", "SESSION_USER", "USER");

        putKeywordHelper(m, new KeywordHelper() {
            @Override
            public JdbcDataType getReturnType() throws SQLException {
                return JdbcDataType.createDataType(Types.VARCHAR, 50);
            }

            @Override
            public String normalizeName() {
                return "CURRENT_DATABASE";
            }
        }, "CURRENT_DATABASE");

        putKeywordHelper(m, new KeywordHelper() {
            @Override
            public JdbcDataType getReturnType() throws SQLException {
                return JdbcDataType.createDataType(Types.VARCHAR, 50);
            }

            @Override
            public String normalizeName() {
                return "CURRENT_SCHEMA";
            }
        }, "CURRENT_SCHEMA");
        return m;
    }

    /**
     * Keeps only the tables the select list uses and strips the rest of the query down to them, in
     * place. Relevant tables are the qualifiers of columns in the select items, so each such
     * column must be qualified, and star items raise SQLException. Example: SELECT d.name FROM f
     * JOIN d ON ... JOIN x ON ... WHERE f.k = 1 ends as SELECT d.name FROM d with no WHERE.
     */
    public static void removeIrrelativeDimensions(PlainSelect ps) throws SQLException {
        TreeSet<String> relativeTables = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        // collect relative tables
        for (SelectItem si : ps.getSelectItems()) {
            if (si instanceof SelectExpressionItem) {
                Expression expr = ((SelectExpressionItem) si).getExpression();
                for (Column col : getRefColumns(expr)) {
                    if (col.getTable() == null || col.getTable().getName() == null) {
                        throw new SQLException(
                                String.format("Missing table name in column '%s'.", col));
                    }
                    relativeTables.add(col.getTable().getName());
                }
            } else {
                throw new SQLException(unsupportedSqlString(si));
            }
        }

        // remove irrelative tables and corresponding joins
        FromItem fi = null;
        if (ps.getJoins() != null && ps.getJoins().size() > 0) {
            // Backwards, so removing join i leaves the unvisited indexes unchanged. A join stays
            // if its alias or, for a table, its name is relevant.
            for (int i = ps.getJoins().size() - 1; i >= 0; i--) {
                fi = ps.getJoins().get(i).getRightItem();
                if ((fi.getAlias() == null || !relativeTables.contains(fi.getAlias().getName()))
                        && (!(fi instanceof Table)
                                || !relativeTables.contains(((Table) fi).getName()))) {
                    ps.getJoins().remove(i);
                }
            }
            // An emptied join list is set to null rather than left empty.
            if (ps.getJoins().size() == 0) {
                ps.setJoins(null);
            }
        }
        fi = ps.getFromItem();
        // When the FROM item is irrelevant, the first remaining join's right item takes its place
        // and that join's ON condition goes with the removed join. With no joins left, the FROM
        // item stays.
        if ((fi.getAlias() == null || !relativeTables.contains(fi.getAlias().getName()))
                && (!(fi instanceof Table) || !relativeTables.contains(((Table) fi).getName()))
                && ps.getJoins() != null && ps.getJoins().size() > 0) {
            ps.setFromItem(ps.getJoins().get(0).getRightItem());
            ps.getJoins().remove(0);
        }
        if (ps.getJoins() != null && ps.getJoins().size() == 0) {
            ps.setJoins(null);
        }

        // remove irrelative where predicates
        if (ps.getWhere() != null) {
            ps.setWhere(removeIrrelativePredicates(ps.getWhere(), relativeTables));
        }

        // remove irrelative group by expressions
        List<Expression> groups = ps.getGroupByColumnReferences();
        // GROUP BY entries are removed from the existing list in place, backwards.
        if (groups != null) {
            for (int i = groups.size() - 1; i >= 0; i--) {
                if (!refRelativeTablesOnly(groups.get(i), relativeTables)) {
                    groups.remove(i);
                }
            }
        }

        // remove irrelative having predicates
        if (ps.getHaving() != null) {
            ps.setHaving(removeIrrelativePredicates(ps.getHaving(), relativeTables));
        }

        // remove irrelative order by expressions
        List<OrderByElement> orders = ps.getOrderByElements();
        if (orders != null) {
            // ORDER BY may use an unqualified select alias; it is replaced by the aliased
            // expression for the test, and that alias must exist in the select list.
            for (int i = orders.size() - 1; i >= 0; i--) {
                Expression oe = orders.get(i).getExpression();
                if (oe instanceof Column && (((Column) oe).getTable() == null || ((Column) oe).getTable().getName() == null)) {
                    // might be an alias, search and replace with corresponding expression
                    oe = getSelectExpressionItemByAliasName(ps, ((Column) oe).getColumnName())
                            .getExpression();
                }
                if (!refRelativeTablesOnly(oe, relativeTables)) {
                    orders.remove(i);
                }
            }
        }
    }

    /**
     * Prunes a predicate tree to the parts that mention only relevant tables. AND and OR collapse
     * to the surviving side when one side is removed and become null when both are; a parenthesis
     * whose content vanishes becomes null. Leaves without columns, such as 1 = 1, are kept.
     * Example: f.k = 1 AND d.a = 2 with only d relevant gives d.a = 2.
     */
    private static Expression removeIrrelativePredicates(Expression expr,
            TreeSet<String> relativeTables) throws SQLException {
        if (expr instanceof Parenthesis) {
            Parenthesis p = (Parenthesis) expr;
            p.setExpression(removeIrrelativePredicates(p.getExpression(), relativeTables));
            if (p.getExpression() == null) {
                return null;
            }
            return p;
        }
        if (expr instanceof AndExpression || expr instanceof OrExpression) {
            BinaryExpression binExpr = (BinaryExpression) expr;
            Expression l =
                    removeIrrelativePredicates(binExpr.getLeftExpression(), relativeTables);
            Expression r =
                    removeIrrelativePredicates(binExpr.getRightExpression(), relativeTables);
            if (l != null & r != null) {
                binExpr.setLeftExpression(l);
                binExpr.setRightExpression(r);
                return binExpr;
            } else if (l != null) {
                return l;
            } else if (r != null) {
                return r;
            } else {
                return null;
            }
        }

        if (refRelativeTablesOnly(expr, relativeTables)) {
            return expr;
        }
        return null;
    }

    /**
     * True when every referenced column's qualifier is in the relevant set, compared ignoring
     * case; a column with no table raises SQLException, and an expression without columns gives
     * true.
     */
    private static boolean refRelativeTablesOnly(Expression expr, TreeSet<String> relativeTables)
            throws SQLException {
        for (Column col : getRefColumns(expr)) {
            if (col.getTable() != null) {
                if (!relativeTables.contains(col.getTable().getName())) {
                    return false;
                }
            } else {
                throw new SQLException(String.format("Missing table name in column '%s'.", col));
            }
        }

        return true;
    }

    /**
     * Compare the precedence of two expressions
     * 
     * @return negative (expr1 binds tighter), 0 (same level), positive (expr2 binds tighter)
     */
    public static int comparePrecedence(Expression expr1, Expression expr2) {
        // Example: a * b against a + b gives 2 - 3 = -1, so the product binds tighter.
        return getPrecedence(expr1).getLevel() - getPrecedence(expr2).getLevel();
    }

    /**
     * Maps an expression to its Precedence. Atoms, calls, casts, CASE, parameters and
     * parenthesized expressions are UNARY, so rewriteChildExpression never wraps them; null and
     * unknown kinds are UNDEFINED.
     */
    public static Precedence getPrecedence(Expression expr) {
        if (expr == null)
            return Precedence.UNDEFINED;

        if (expr instanceof Column || expr instanceof Function || expr instanceof CastExpression
                || expr instanceof NullValue || expr instanceof LongValue
                || expr instanceof DoubleValue || expr instanceof DateValue
                || expr instanceof TimeValue || expr instanceof TimestampValue
                || expr instanceof StringValue || expr instanceof Parenthesis
                || expr instanceof CaseExpression || expr instanceof AJdbcParameter) {
            return Precedence.UNARY;
        }

        if (expr instanceof SignedExpression) {
            return Precedence.SIGN;
        }
        if (expr instanceof Addition) {
            return Precedence.ADDITION;
        }
        if (expr instanceof Division) {
            return Precedence.DIVISION;
        }
        if (expr instanceof Multiplication) {
            return Precedence.MULTIPLICATION;
        }
        if (expr instanceof Subtraction) {
            return Precedence.SUBTRACTION;
        }
        if (expr instanceof Modulo) {
            return Precedence.MODULUS;
        }
        if (expr instanceof Concat) {
            return Precedence.CONCATENAION;
        }

        if (expr instanceof AndExpression) {
            return Precedence.AND;
        }
        if (expr instanceof OrExpression) {
            return Precedence.OR;
        }

        // Matches is also an OldOracleJoinBinaryExpression but ranks with LIKE, so it is kept out
        // of the comparison level here and mapped further down.
        if ((expr instanceof OldOracleJoinBinaryExpression) && !(expr instanceof Matches)) {
            return Precedence.COMPARISON;
        }

        if (expr instanceof Between) {
            return Precedence.BETWEEN;
        }
        if (expr instanceof InExpression) {
            return Precedence.IN;
        }
        if (expr instanceof NotExpression) {
            return Precedence.NOT;
        }
        if (expr instanceof LikeExpression) {
            return Precedence.LIKE;
        }
        if (expr instanceof IsNullExpression) {
            return Precedence.ISNULL;
        }
        if (expr instanceof AllComparisonExpression) {
            return Precedence.ALL;
        }
        if (expr instanceof AnyComparisonExpression) {
            return Precedence.ANY;
        }
        if (expr instanceof Matches) {
            return Precedence.LIKE;
        }

        if (expr instanceof BitwiseAnd) {
            return Precedence.BITWISE_AND;
        }
        if (expr instanceof BitwiseOr) {
            return Precedence.BITWISE_OR;
        }
        if (expr instanceof BitwiseXor) {
            return Precedence.BITWISE_XOR;
        }

        return Precedence.UNDEFINED;
    }


    /**
     * Convert to a quoted string value, doubling embedded single quotes
     */
    public static StringValue toStringValue(String value) {
        // Example: O'Brien becomes 'O''Brien'. The value must not be null.
        return new StringValue('\'' + value.replaceAll("'", "''") + '\'');
    }

    // escape LIKE wildcards with a backslash
    public static String escapeWildcard(String value) {
        if (value == null) {
            return null;
        }
        // Each replacement string holds two backslashes because replaceAll treats a single
        // backslash as an escape in the replacement; the output gets one literal backslash, so
        // 50%_off becomes 50\%\_off.
        return value.replaceAll("%", "\\\\%").replaceAll("_", "\\\\_");
    }

    /**
     * Drains the scanner into a list in the order it produces segments; null from next marks the
     * end.
     */
    public static List<SQLSegmentScanner.SQLSegment> getSegments(String query) {
        List<SQLSegmentScanner.SQLSegment> ret = new ArrayList<>();
        SQLSegmentScanner scanner = new SQLSegmentScanner(query);
        SQLSegmentScanner.SQLSegment seg = null;
        while ((seg = scanner.next()) != null) {
            ret.add(seg);
        }
        return ret;
    }

    /**
     * Concatenates the segment texts, which rebuilds the query after segment edits.
     */
    public static String toString(List<SQLSegmentScanner.SQLSegment> segs) {
        StringBuilder sb = new StringBuilder();
        for (SQLSegmentScanner.SQLSegment s : segs) {
            sb.append(s.getText());
        }
        return sb.toString();
    }

    public static String removeComments(String query) {
        if (query == null) {
            return null;
        }
        if (query.length() <= 1) {
            return query;
        }
        List<SQLSegmentScanner.SQLSegment> segs = getSegments(query);
        removeComments(segs);
        return toString(segs);
    }

    // replace each comment segment with a single space
    public static void removeComments(List<SQLSegmentScanner.SQLSegment> segs) {
        for (SQLSegmentScanner.SQLSegment s : segs) {
            if (s.getType() == SQLSegmentScanner.Type.COMMENT_LINE
                    || s.getType() == SQLSegmentScanner.Type.COMMENT_BLOCK) {
                s.setText(" ");
            }
        }
    }

    /**
     * Replaces each GROUP BY () with a space inside NORMAL segments only, so string literals and
     * comments are untouched. A clause split across two segments is not seen.
     */
    public static void removeEmptyGroupBy(List<SQLSegmentScanner.SQLSegment> segs) {
        for (SQLSegmentScanner.SQLSegment s : segs) {
            if (s.getType() == SQLSegmentScanner.Type.NORMAL) {
                Matcher m = REGEX_EMPTY_GROUP_BY.matcher(s.getText());
                if (m.find()) {
                    s.setText(m.replaceAll(" "));
                }
            }
        }
    }

    // replace "max" lengths with a fixed length depending on the character type
    public static void replaceMaxLength(List<SQLSegmentScanner.SQLSegment> segs) {
        // National types get 4000, varchar 8000 and char 255. Example: nvarchar(max) becomes
        // nvarchar(4000) and varchar ( max ) becomes varchar ( 8000 ). Because the pattern is
        // case-sensitive, VARCHAR(MAX) stays unchanged, which also lets replace("max") find the
        // text it must swap.
        for (SQLSegmentScanner.SQLSegment s : segs) {
            if (s.getType() == SQLSegmentScanner.Type.NORMAL) {
                String txt = s.getText();
                StringBuilder sb = new StringBuilder();
                Matcher matcher = REGEX_REPLACE_MAX.matcher(txt);
                int lastEnd = 0;
                while (matcher.find()) {
                    // Text between matches is copied unchanged; lastEnd marks the end of the
                    // previous match.
                    sb.append(txt.substring(lastEnd, matcher.start()));
                    int length = 255;
                    String type = matcher.group().toUpperCase();
                    // The match is upper-cased only for this test; the text written back keeps its
                    // original case.
                    if (type.startsWith("NCHAR") || type.startsWith("NVARCHAR")) {
                        length = 4000;
                    } else if (type.startsWith("VARCHAR")) {
                        length = 8000;
                    } else {
                        length = 255;
                    }
                    sb.append(matcher.group().replace("max", String.valueOf(length)));
                    lastEnd = matcher.end();
                }
                sb.append(txt.substring(lastEnd));
                s.setText(sb.toString());
            }
        }
    }

    // cut the query at the option clause and blank out every following segment
    public static void removeOptionClause(List<SQLSegmentScanner.SQLSegment> segs) {
        // Every segment after the match also becomes NORMAL with empty text, so later passes treat
        // it as plain, empty code. The inner loop advances the shared index to the end, which also
        // ends the outer loop.
        for (int i = 0; i < segs.size(); i++) {
            SQLSegmentScanner.SQLSegment s = segs.get(i);
            String txt = s.getText();
            if (s.getType() == SQLSegmentScanner.Type.NORMAL) {
                Matcher m = REGEX_OPTION_CLAUSE.matcher(txt);
                if (m.find()) {
                    // Example: SELECT a FROM t OPTION (x) keeps only SELECT a FROM t followed by
                    // its space.
                    s.setText(txt.substring(0, m.start()));
                    for (i++; i < segs.size(); i++) {
                        s = segs.get(i);
                        s.setType(SQLSegmentScanner.Type.NORMAL);
                        s.setText("");
                    }
                }
            }
        }
    }

    /**
     * Returns the subselect of a special EXISTS form: for >= the subselect on either side, bare or
     * in one parenthesis, checked left, right, then parenthesized left and right; for EXISTS the
     * subselect in the FROM of the EXISTS query, whose body must be a plain select. Otherwise
     * null.
     */
    public static SubSelect extractSpecialCaseExistsSubSelect(Expression expression) {
        if (expression instanceof GreaterThanEquals) {
            GreaterThanEquals gte = (GreaterThanEquals) expression;
            if (gte.getLeftExpression() instanceof SubSelect) {
                return (SubSelect) gte.getLeftExpression();
            }
            if (gte.getRightExpression() instanceof SubSelect) {
                return (SubSelect) gte.getRightExpression();
            }
            if (gte.getLeftExpression() instanceof Parenthesis) {
                Parenthesis p = (Parenthesis) gte.getLeftExpression();
                if (p.getExpression() instanceof SubSelect) {
                    return (SubSelect) p.getExpression();
                }
            }
            if (gte.getRightExpression() instanceof Parenthesis) {
                Parenthesis p = (Parenthesis) gte.getRightExpression();
                if (p.getExpression() instanceof SubSelect) {
                    return (SubSelect) p.getExpression();
                }
            }
        }
        if (expression instanceof ExistsExpression) {
            ExistsExpression exists = (ExistsExpression) expression;
            if (exists.getRightExpression() instanceof SubSelect) {
                SubSelect parentSs = (SubSelect) exists.getRightExpression();
                PlainSelect parentSelect = (PlainSelect) parentSs.getSelectBody();
                if (parentSelect.getFromItem() instanceof SubSelect) {
                    return (SubSelect) parentSelect.getFromItem();
                }
            }
        }
        return null;
    }

    // "(subselect aliased with CS) >= 1" stands for an EXISTS test
    public static boolean isSpecialCaseExists(Expression expression) {
        // Only the left side is examined here. The subselect's alias must contain CS,
        // case-sensitive, and the right side must be the literal 1. Example: (SELECT COUNT(*) FROM
        // u) AS CS1 >= 1 is true, while the same with >= 2 or with alias X1 is false.
        if (expression instanceof GreaterThanEquals) {
            GreaterThanEquals gte = (GreaterThanEquals) expression;
            if (gte.getLeftExpression() instanceof SubSelect
                    && gte.getRightExpression() instanceof LongValue) {
                SubSelect ss = (SubSelect) gte.getLeftExpression();
                LongValue countArgument = (LongValue) gte.getRightExpression();
                if (ss.getAlias() == null) {
                    return false;
                }
                String subSelectAlias = ss.getAlias().getName();
                return subSelectAlias.contains("CS")
                        && Objects.equals(Long.valueOf(countArgument.getValue()), Long.valueOf(1L));
            }
            if (gte.getLeftExpression() instanceof Parenthesis
                    && gte.getRightExpression() instanceof LongValue) {
                Parenthesis p = (Parenthesis) gte.getLeftExpression();
                LongValue countArgument = (LongValue) gte.getRightExpression();
                if (p.getExpression() instanceof SubSelect) {
                    SubSelect ss = (SubSelect) p.getExpression();
                    if (ss.getAlias() == null) {
                        return false;
                    }
                    String subSelectAlias = ss.getAlias().getName();
                    return subSelectAlias.contains("CS")
                            && Objects.equals(Long.valueOf(countArgument.getValue()), Long.valueOf(1L));
                }
            }
        }
        return false;
    }


	/**
	 * First column referenced by the select, in getRefColumns order, whose upper-cased name
	 * differs from dummyLinkColumn, so the link name must be passed in upper case to be skipped.
	 * When every column is the link column the search continues in a FROM subselect, which must
	 * hold a plain select. Null is returned when nothing is found or resolution throws
	 * SQLException.
	 */
	public static Column getFirstColumn(PlainSelect ps, String dummyLinkColumn) {
		try {
			List<Column> columns = getRefColumns(ps);
			for (Column column : columns) {
				 String columnName = column.getColumnName();
				 if (!columnName.toUpperCase().equals(dummyLinkColumn)) {
					 return column;
				 }
			}
			FromItem fromItem = ps.getFromItem();
			if (fromItem instanceof SubSelect) {
				SubSelect subSelect = (SubSelect) fromItem;
				return getFirstColumn((PlainSelect) subSelect.getSelectBody(), dummyLinkColumn);
			}
			return null;
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * Same search, but it returns the alias of the first select item that is a bare column with
	 * exactly the candidate's name, and that item must have an alias. If no candidate has such an
	 * item the FROM subselect is searched; an empty string means nothing was found or SQLException
	 * occurred.
	 */
	public static String getFirstColumnAlias(PlainSelect ps, String dummyLinkColumn) {
		try {
			List<Column> columns = getRefColumns(ps);
			for (Column column : columns) {
				 String columnName = column.getColumnName();
				 if (!columnName.toUpperCase().equals(dummyLinkColumn)) {
		                for (SelectItem si : ps.getSelectItems()) {
		                    if (si instanceof SelectExpressionItem) {
		                        SelectExpressionItem sei = (SelectExpressionItem) si;
		                        if (sei.getExpression () instanceof Column) {
		                            Column siColumn = (Column)sei.getExpression ();
		                            if (columnName.equals (siColumn.getColumnName ())) {
		                                return sei.getAlias ().getName ();
		                            }
		                        }
		                    }
		                }
		            }
			}
			FromItem fromItem = ps.getFromItem();
			if (fromItem instanceof SubSelect) {
				SubSelect subSelect = (SubSelect) fromItem;
				return getFirstColumnAlias((PlainSelect) subSelect.getSelectBody(), dummyLinkColumn);
			}
			return "";
		} catch (SQLException e) {
			return "";
		}
	}

	/**
	 * Only the main FROM item is tested; subselects in joins do not count.
	 */
	public static boolean isSelectingFromSubSelect(PlainSelect ps) {
		FromItem fromItem = ps.getFromItem();
		if (fromItem instanceof SubSelect) {
			return true;
		}
		return false;
	}
}
