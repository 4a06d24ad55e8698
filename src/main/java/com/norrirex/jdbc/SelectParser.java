/*
 * Parses SQL text into a jsqlparser SELECT tree, rejects constructs outside a supported subset,
 * and can rewrite the tree against a catalog so that every name is resolved. parse(String) first
 * tightens escape braces, then parses the text and rejects anything that is not a SELECT, along
 * with WITH and SELECT INTO. It then walks the tree with Visitor, which throws
 * UnsupportedSQLException on unsupported nodes and fills in a DUAL source and join flags along the
 * way. Normalizer resolves tables and columns through a stack of per-query scopes, expands stars,
 * assigns aliases, binds parameters, and rewrites keywords, functions and CONVERT calls.
 * parse(String) and normalize turn the unchecked UnsupportedSQLException into SQLException.
 */
package com.norrirex.jdbc;

import com.norrirex.util.NamedObjectList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.AJdbcParameter;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.AllComparisonExpression;
import net.sf.jsqlparser.expression.AnalyticExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitor;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.HexValue;
import net.sf.jsqlparser.expression.IntervalExpression;
import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.JsonExpression;
import net.sf.jsqlparser.expression.KeepExpression;
import net.sf.jsqlparser.expression.Keyword;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.MySQLGroupConcat;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.NumericBind;
import net.sf.jsqlparser.expression.OracleHierarchicalExpression;
import net.sf.jsqlparser.expression.OracleHint;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.RowConstructor;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.UserVariable;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.WithinGroupExpression;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseAnd;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseOr;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseXor;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Modulo;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsListVisitor;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.Matches;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.MultiExpressionList;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.RegExpMatchOperator;
import net.sf.jsqlparser.expression.operators.relational.RegExpMySQLOperator;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Database;
import net.sf.jsqlparser.schema.Server;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.ColDataType;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.FromItemVisitor;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.LateralSubSelect;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.OrderByVisitor;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectItemVisitor;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.TableFunction;
import net.sf.jsqlparser.statement.select.ValuesList;
import net.sf.jsqlparser.statement.select.WithItem;

import org.apache.log4j.Logger;

/**
 * Holds no instance state; each call builds its own Visitor or Normalizer, so calls do not share
 * scopes or alias counters.
 */
public class SelectParser {
	private final static Logger LOGGER = Logger.getLogger(SelectParser.class);
	/**
	 * Case-insensitive set of function names that are really data type names, such as DECIMAL in
	 * DECIMAL(10,2) given as a CONVERT target. The Visitor lets these through without the
	 * supported-function check and without visiting their arguments.
	 */
	private final static TreeSet<String> TYPE_NAMES_AS_FUNC = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Plays the same role for the SQL_-prefixed spellings. When such a type is written as a bare
	 * name, CONVERT rewriting strips the prefix.
	 */
	private final static TreeSet<String> SQL_TYPE_NAMES_AS_FUNC;

	static {
		TYPE_NAMES_AS_FUNC.add("DECIMAL");
		TYPE_NAMES_AS_FUNC.add("NUMERIC");
		TYPE_NAMES_AS_FUNC.add("CHAR");
		TYPE_NAMES_AS_FUNC.add("VARCHAR");
		TYPE_NAMES_AS_FUNC.add("NCHAR");
		TYPE_NAMES_AS_FUNC.add("NVARCHAR");
		SQL_TYPE_NAMES_AS_FUNC = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		SQL_TYPE_NAMES_AS_FUNC.add("SQL_DECIMAL");
		SQL_TYPE_NAMES_AS_FUNC.add("SQL_NUMERIC");
		SQL_TYPE_NAMES_AS_FUNC.add("SQL_CHAR");
		SQL_TYPE_NAMES_AS_FUNC.add("SQL_VARCHAR");
		SQL_TYPE_NAMES_AS_FUNC.add("SQL_NCHAR");
		SQL_TYPE_NAMES_AS_FUNC.add("SQL_NVARCHAR");
	}

	/**
	 * Parses the query, then normalizes the same body in place against the catalog. The returned
	 * object is the one parse(String) produced, now rewritten. Null arguments raise
	 * NullPointerException, not SQLException.
	 */
	public SelectBody parse(final String query, final JdbcCatalog<?> jCatalog) throws SQLException {
		if (query == null)
			throw new NullPointerException("Parameter query is null.");
		if (jCatalog == null)
			throw new NullPointerException("Parameter jCatalog is null.");
		SelectBody sBody = parse(query);
		new Normalizer().normalize(sBody, jCatalog);
		return sBody;
	}

	public SelectBody parse(final String query) throws SQLException {
		if (query == null)
			throw new NullPointerException("Parameter query is null.");
		// CR and LF characters are replaced in a copy that is used only for trace logging and
		// error text, so a multi-line query logs on one line. The parser still receives the
		// original query.
		final String nQuery = query.replaceAll("[\\r\\n]", "\\r\\n");
		// The first 50 characters go into every error message, so long queries do not flood the
		// message.
		final String nQuery50 = nQuery.substring(0, Math.min(50, query.length()));
		if (LOGGER.isTraceEnabled())
			LOGGER.trace(String.format("%s.%s(%s)", this, "parse", nQuery));
		// Removes whitespace just inside escape braces that sit outside quoted literals, e.g. "{
		// fn NOW() }" becomes "{fn NOW()}", before the text reaches the parser.
		String query1 = LBRACKET_SPACE.matcher(query).replaceAll("{");
		query1 = RBRACKET_SPACE.matcher(query1).replaceAll("}");
		try {
			final Statement statement;
			try {
				statement = CCJSqlParserUtil.parse(query1);
			} catch (JSQLParserException ex) {
				// Only the first line of the cause's message is kept, so the SQLException text
				// stays on one line. The full parser exception is kept as the cause.
				String msg = ex.getCause().getMessage();
				msg = msg.split("[\\r\\n]")[0];
				throw new SQLException(
						String.format("Failed parsing sql, error: %s. , sql: %s...", msg, nQuery50), ex);
			}
			// Any other statement kind, such as INSERT or UPDATE, is rejected here, before
			// validation.
			if (!(statement instanceof Select))
				throw new SQLException(SQLUtils.unsupportedSqlString(statement));
			final Select selectStatement = (Select) statement;
			// A non-empty WITH list is rejected up front. The Visitor's WithItem handler would
			// reject it too.
			if (selectStatement.getWithItemsList() != null && selectStatement.getWithItemsList().size() > 0)
				throw new SQLException(String.format("WITH clause is not supported, sql: %s...", nQuery50));
			final SelectBody sBody = selectStatement.getSelectBody();
			// The SELECT INTO check looks only at a top-level plain select. Set operations go
			// straight to the validator.
			if (sBody instanceof PlainSelect) {
				final PlainSelect ps = (PlainSelect) sBody;
				if (ps.getIntoTables() != null && ps.getIntoTables().size() > 0)
					throw new SQLException(String.format("SELECT INTO is not supported, sql: %s...", nQuery50));
			}
			// The validator mutates the tree: it adds a DUAL source and sets join flags. The
			// returned body therefore differs from the raw parser output.
			final Visitor validator = new Visitor();
			sBody.accept(validator);
			return sBody;
		} catch (SelectParser.UnsupportedSQLException ex) {
			throw new SQLException(ex);
		}
	}

	/**
	 * Normalizes a body obtained earlier from parse(String). A fresh Normalizer per call keeps the
	 * scope stack and alias sequences from leaking between queries.
	 */
	public SelectBody normalize(final SelectBody sBody, final JdbcCatalog<?> jCatalog) throws SQLException {
		if (sBody == null)
			throw new NullPointerException("Parameter sBody is null.");
		if (jCatalog == null)
			throw new NullPointerException("Parameter jCatalog is null.");
		try {
			new Normalizer().normalize(sBody, jCatalog);
		} catch (SelectParser.UnsupportedSQLException ex) {
			throw new SQLException(ex);
		}
		return sBody;
	}

	// @formatter:off
	public static class Visitor
		implements SelectVisitor,
			FromItemVisitor,
			SelectItemVisitor,
			ExpressionVisitor,
			ItemsListVisitor,
			OrderByVisitor
	{
		/**
		 * Each visit that walks child nodes pushes its own node first and pops it afterwards.
		 * While a child is visited, the top of the stack is therefore its enclosing node, which
		 * subclasses can read.
		 */
		protected Stack<Object> context = new Stack<>();
		@Override
		public void visit(final PlainSelect plainSelect) {
			// Nodes are walked in this order: select items, FROM, joins with their ON conditions,
			// WHERE, GROUP BY, HAVING, ORDER BY.
			context.push(plainSelect);
			// Plain DISTINCT is accepted. Only DISTINCT ON with a non-empty list is rejected.
			if (plainSelect.getDistinct() != null &&
					plainSelect.getDistinct().getOnSelectItems() != null &&
					plainSelect.getDistinct().getOnSelectItems().size() > 0)
				throw new SelectParser.UnsupportedSQLException("DISTINCT ON () is not supported.");
			// A SELECT without FROM, such as SELECT 1, gets a synthetic SESSION.DUAL table aliased
			// DUAL. The getFromItem().accept call below depends on this being non-null.
			if (plainSelect.getFromItem() == null) {
				Table t = new Table("SESSION", "DUAL");
				t.setAlias(new Alias("DUAL", true));
				t.setDatabase(new Database(new Server(null, null, null), null));
				plainSelect.setFromItem(t);
			}
			if (plainSelect.getSelectItems() != null) {
				for (final SelectItem selectItem : plainSelect.getSelectItems())
					selectItem.accept(this);
			}
			plainSelect.getFromItem().accept(this);
			if (plainSelect.getJoins() != null) {
				for (final Join join : plainSelect.getJoins()) {
					// Cross joins keep their flags. Every other join is flagged outer if it is
					// LEFT, RIGHT or FULL, and inner otherwise, so a bare JOIN and an INNER JOIN
					// look the same downstream.
					if (!join.isCross()) {
						if (join.isLeft() || join.isRight() || join.isFull())
							join.setOuter(true);
						else
							join.setInner(true);
					}
					// Joins whose condition is implicit, through a USING list or NATURAL, are
					// rejected. Only explicit ON conditions, or none at all, pass.
					if ((join.getUsingColumns() != null && join.getUsingColumns().size() > 0) || join.isNatural())
						throw new SelectParser.UnsupportedSQLException(join);
					join.getRightItem().accept(this);
					if (join.getOnExpression() != null)
						join.getOnExpression().accept(this);
				}
			}
			if (plainSelect.getWhere() != null)
				plainSelect.getWhere().accept(this);
			if (plainSelect.getGroupByColumnReferences() != null && plainSelect.getGroupByColumnReferences().size() > 0) {
				for (final Expression exp : plainSelect.getGroupByColumnReferences()) {
					exp.accept(this);
				}
			}
			if (plainSelect.getHaving() != null)
				plainSelect.getHaving().accept(this);
			if (plainSelect.getOrderByElements() != null) {
				for (final OrderByElement orderBy : plainSelect.getOrderByElements())
					orderBy.accept(this);
			}
			context.pop();
		}
		@Override
		public void visit(final SetOperationList setList) {
			context.push(setList);
			// Each branch of the set operation is visited as a full select body. The set's own
			// ORDER BY is visited after all branches.
			for (final SelectBody sBody : setList.getSelects()) {
				sBody.accept(this);
			}
			if (setList.getOrderByElements() != null) {
				for (final OrderByElement orderBy : setList.getOrderByElements()) {
					orderBy.accept(this);
				}
			}
			context.pop();
		}
		@Override
		public void visit(final WithItem withItem) {
			throw new SelectParser.UnsupportedSQLException(withItem);
		}
		@Override
		public void visit(final Table table) {
		}
		@Override
		public void visit(final SubSelect subSelect) {
			context.push(subSelect);
			subSelect.getSelectBody().accept(this);
			context.pop();
		}
		@Override
		public void visit(final SubJoin subJoin) {
			// A subjoin holds one join. Both sides and the ON condition are walked before a pivot
			// on it is rejected.
			context.push(subJoin);
			subJoin.getLeft().accept(this);
			subJoin.getJoin().getRightItem().accept(this);
			if (subJoin.getJoin().getOnExpression() != null)
				subJoin.getJoin().getOnExpression().accept(this);
			if (subJoin.getPivot() != null)
				throw new SelectParser.UnsupportedSQLException(subJoin.getPivot());
			context.pop();
		}
		@Override
		public void visit(final LateralSubSelect lateralSubSelect) {
			throw new SelectParser.UnsupportedSQLException(lateralSubSelect);
		}
		@Override
		public void visit(final ValuesList valuesList) {
			throw new SelectParser.UnsupportedSQLException(valuesList);
		}
		@Override
		public void visit(final TableFunction tableFunction) {
			throw new SelectParser.UnsupportedSQLException(tableFunction);
		}
		@Override
		public void visit(final AllColumns allColumns) {
		}
		@Override
		public void visit(final AllTableColumns allTableColumns) {
		}
		@Override
		public void visit(final SelectExpressionItem selectExprItem) {
			context.push(selectExprItem);
			selectExprItem.getExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(final Column column) {
		}
		@Override
		public void visit(final Function f) {
			// Type-name functions are neither checked nor descended into. Any other name must pass
			// SQLUtils.isSupportedFunction, and each of its arguments is then visited.
			context.push(f);
			final String fn = f.getName();
			if (!TYPE_NAMES_AS_FUNC.contains(fn) && !SQL_TYPE_NAMES_AS_FUNC.contains(fn)) {
				if (!SQLUtils.isSupportedFunction(fn))
					throw new SelectParser.UnsupportedSQLException(String.format("Function %s is not supported.", fn));
				if (f.getParameters() != null) {
					for (final Expression expr : f.getParameters().getExpressions()) {
						expr.accept(this);
					}
				}
				context.pop();
			}
		}
		@Override
		public void visit(final CastExpression castExpr) {
			// Only the operand of a CAST is visited; the target type is not checked.
			context.push(castExpr);
			castExpr.getLeftExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(final NullValue nul) {
		}
		@Override
		public void visit(final LongValue l) {
		}
		@Override
		public void visit(final DoubleValue d) {
		}
		@Override
		public void visit(final DateValue date) {
		}
		@Override
		public void visit(final TimeValue timeValue) {
		}
		@Override
		public void visit(final TimestampValue ts) {
		}
		@Override
		public void visit(final StringValue str) {
		}
		@Override
		public void visit(final SignedExpression exp) {
			// Covers signed operands such as -x; the inner expression is visited.
			context.push(exp);
			exp.getExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(final Parenthesis par) {
			context.push(par);
			final Expression expr = par.getExpression();
			expr.accept(this);
			context.pop();
		}
		@Override
		public void visit(final Addition add) {
			context.push(add);
			add.getLeftExpression().accept(this);
			add.getRightExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(final Division div) {
			context.push(div);
			div.getLeftExpression().accept(this);
			div.getRightExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(final Multiplication mul) {
			context.push(mul);
			mul.getLeftExpression().accept(this);
			mul.getRightExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(final Subtraction sub) {
			context.push(sub);
			sub.getLeftExpression().accept(this);
			sub.getRightExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(final Modulo mod) {
			context.push(mod);
			mod.getLeftExpression().accept(this);
			mod.getRightExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(final Concat concat) {
			context.push(concat);
			concat.getLeftExpression().accept(this);
			concat.getRightExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(final AndExpression andExpr) {
			context.push(andExpr);
			andExpr.getLeftExpression().accept(this);
			andExpr.getRightExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(final OrExpression orExpr) {
			context.push(orExpr);
			orExpr.getLeftExpression().accept(this);
			orExpr.getRightExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(final EqualsTo eq) {
			context.push(eq);
			eq.getLeftExpression().accept(this);
			eq.getRightExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(final NotEqualsTo neq) {
			context.push(neq);
			neq.getLeftExpression().accept(this);
			neq.getRightExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(final GreaterThan gt) {
			context.push(gt);
			gt.getLeftExpression().accept(this);
			gt.getRightExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(final GreaterThanEquals gte) {
			context.push(gte);
			gte.getLeftExpression().accept(this);
			gte.getRightExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(final MinorThan lt) {
			context.push(lt);
			lt.getLeftExpression().accept(this);
			lt.getRightExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(final MinorThanEquals lte) {
			context.push(lte);
			lte.getLeftExpression().accept(this);
			lte.getRightExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(final Between btw) {
			context.push(btw);
			btw.getLeftExpression().accept(this);
			btw.getBetweenExpressionStart().accept(this);
			btw.getBetweenExpressionEnd().accept(this);
			context.pop();
		}
		@Override
		public void visit(final InExpression in) {
			// the left side must be a single value expression; a multi-row right side is not supported
			context.push(in);
			if (in.getRightItemsList() instanceof MultiExpressionList)
				throw new SelectParser.UnsupportedSQLException(in.getRightItemsList());
			// Either a left expression is present, or the left item list must be an ExpressionList
			// holding exactly one expression. For example, "(a, b) IN (...)" with two items is
			// rejected.
			if (in.getLeftExpression() == null &&
					(in.getLeftItemsList() == null ||
						!(in.getLeftItemsList() instanceof ExpressionList) ||
						((ExpressionList) in.getLeftItemsList()).getExpressions().size() != 1)) {
				throw new SelectParser.UnsupportedSQLException(String.format("Error around '%s', left expression must be a single value expression.", in));
			}
			if (in.getLeftExpression() != null)
				in.getLeftExpression().accept(this);
			else
				((ExpressionList) in.getLeftItemsList()).getExpressions().get(0).accept(this);
			// The right side is visited as an items list, so a value list goes through
			// visit(ExpressionList) and a subquery goes through visit(SubSelect).
			in.getRightItemsList().accept(this);
			context.pop();
		}
		@Override
		public void visit(final IsNullExpression isNull) {
			context.push(isNull);
			isNull.getLeftExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(final NotExpression notExpr) {
			// NOT does not push itself, so its operand sees the enclosing node on top of the
			// stack.
			notExpr.getExpression().accept(this);
		}
		@Override
		public void visit(final CaseExpression caseExpr) {
			context.push(caseExpr);
			// Handles both simple CASE, which has a switch expression, and searched CASE. Each
			// WHEN clause goes through visit(WhenClause).
			if (caseExpr.getSwitchExpression() != null)
				caseExpr.getSwitchExpression().accept(this);
			for (final Expression wc : caseExpr.getWhenClauses()) {
				wc.accept(this);
			}
			if (caseExpr.getElseExpression() != null)
				caseExpr.getElseExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(final WhenClause wc) {
			context.push(wc);
			wc.getWhenExpression().accept(this);
			wc.getThenExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(final JdbcParameter param) {
			// Positional and named parameters share one check. It pushes nothing and visits
			// nothing beneath the parameter.
			visitAJdbcParameter(param);
		}
		@Override
		public void visit(final JdbcNamedParameter param) {
			visitAJdbcParameter(param);
		}
		/**
		 * This check is the only step taken for a parameter node. JdbcParameterCollector overrides
		 * the two callers so it can record the parameters as well.
		 */
		private void visitAJdbcParameter(final AJdbcParameter param) {
			// query parameters are only allowed when the license enables the feature
			if (!JdbcDriver.license.hasClient(JdbcDriver.License.Client.PowerBI))
				throw new SelectParser.UnsupportedSQLException("You license does not activate this feature. Please contact support@vendor.example or (555)010-0199 for assistance.");
		}
		@Override
		public void visit(LikeExpression likeExpr) {
			context.push(likeExpr);
			likeExpr.getLeftExpression().accept(this);
			likeExpr.getRightExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(ExtractExpression extract) {
			context.push(extract);
			extract.getExpression().accept(this);
			context.pop();
		}
		@Override
		public void visit(UserVariable userVariable) {
		}
		@Override
		public void visit(ExistsExpression exists) {
			// EXISTS visits only its right expression, typically a subselect, which then gets its
			// own push and pop.
			context.push(exists);
			final Expression rExpr = exists.getRightExpression();
			rExpr.accept(this);
			context.pop();
		}
		@Override
		public void visit(AllComparisonExpression allComparison) {
			// This handler and the ones that follow reject their construct outright. The message
			// is built from the offending node through SQLUtils.unsupportedSqlString.
			throw new SelectParser.UnsupportedSQLException(allComparison);
		}
		@Override
		public void visit(AnyComparisonExpression anyComparison) {
			throw new SelectParser.UnsupportedSQLException(anyComparison);
		}
		@Override
		public void visit(Matches matches) {
			throw new SelectParser.UnsupportedSQLException(matches);
		}
		@Override
		public void visit(BitwiseAnd bitwiseAnd) {
			throw new SelectParser.UnsupportedSQLException(bitwiseAnd);
		}
		@Override
		public void visit(BitwiseOr bitwiseOr) {
			throw new SelectParser.UnsupportedSQLException(bitwiseOr);
		}
		@Override
		public void visit(BitwiseXor bitwiseXor) {
			throw new SelectParser.UnsupportedSQLException(bitwiseXor);
		}
		@Override
		public void visit(AnalyticExpression analyticExpression) {
			throw new SelectParser.UnsupportedSQLException(analyticExpression);
		}
		@Override
		public void visit(WithinGroupExpression withinGroupExpression) {
			throw new SelectParser.UnsupportedSQLException(withinGroupExpression);
		}
		@Override
		public void visit(IntervalExpression intervalExpression) {
			throw new SelectParser.UnsupportedSQLException(intervalExpression);
		}
		@Override
		public void visit(OracleHierarchicalExpression oracleHierarchicalExpression) {
			throw new SelectParser.UnsupportedSQLException(oracleHierarchicalExpression);
		}
		@Override
		public void visit(RegExpMatchOperator regExpMatchOperator) {
			throw new SelectParser.UnsupportedSQLException(regExpMatchOperator);
		}
		@Override
		public void visit(JsonExpression jsonExpression) {
			throw new SelectParser.UnsupportedSQLException(jsonExpression);
		}
		@Override
		public void visit(RegExpMySQLOperator regExpMySQLOperator) {
			throw new SelectParser.UnsupportedSQLException(regExpMySQLOperator);
		}
		@Override
		public void visit(NumericBind numericBind) {
			throw new SelectParser.UnsupportedSQLException(numericBind);
		}
		@Override
		public void visit(KeepExpression keepExpression) {
			throw new SelectParser.UnsupportedSQLException(keepExpression);
		}
		@Override
		public void visit(HexValue hexValue) {
			throw new SelectParser.UnsupportedSQLException(hexValue);
		}
		@Override
		public void visit(MySQLGroupConcat mySQLGroupConcat) {
			throw new SelectParser.UnsupportedSQLException(mySQLGroupConcat);
		}
		@Override
		public void visit(RowConstructor rowConstructor) {
			throw new SelectParser.UnsupportedSQLException(rowConstructor);
		}
		@Override
		public void visit(OracleHint oracleHint) {
			throw new SelectParser.UnsupportedSQLException(oracleHint);
		}
		@Override
		public void visit(ExpressionList expList) {
			// Each element of a flat list, such as the values in IN (1, 2, 3), is visited in
			// order.
			context.push(expList);
			for (final Expression expr : expList.getExpressions())
				expr.accept(this);
			context.pop();
		}
		@Override
		public void visit(MultiExpressionList multiExpressionList) {
			throw new SelectParser.UnsupportedSQLException(multiExpressionList);
		}
		@Override
		public void visit(OrderByElement orderBy) {
			// An ORDER BY element pushes nothing; only its expression is checked, and sort
			// direction is ignored.
			orderBy.getExpression().accept(this);
		}
	}
	// @formatter:on

	private class Normalizer {
		/**
		 * Catalog view mapping schema, then table name, to columns. It is built once per normalize
		 * call and read only when resolving FROM tables.
		 */
		private Map<String, Map<String, NamedObjectList<Column>>> database = null;
		/**
		 * One map per select body being normalized, keyed case-insensitively by alias. Lookups
		 * walk from the top of the stack down, so inner aliases shadow outer ones and correlated
		 * references reach the enclosing queries.
		 */
		private Stack<Map<String, NamedObjectList<Column>>> fromTablesStack = new Stack<>();
		/**
		 * Counter for generated derived-table aliases "T<n>", seeded from the query by
		 * SQLUtils.getTableSeq.
		 */
		private final SQLUtils.Sequence tblSeq = new SQLUtils.Sequence();
		/**
		 * Counter for generated column aliases "C<n>", seeded from the query by
		 * SQLUtils.getColumnSeq.
		 */
		private final SQLUtils.Sequence colSeq = new SQLUtils.Sequence();
		/**
		 * Created in normalize once the parameter maps are known. It must exist before
		 * normalizeSelectBody runs, since every rewrite goes through it.
		 */
		private ExpressionRewriter exprRewriter;

		/**
		 * Reuses Visitor's full walk to gather parameters in tree order. The Visitor's validation,
		 * including the parameter check, still runs during collection.
		 */
		private class JdbcParameterCollector extends Visitor {
			private List<AJdbcParameter> params = new ArrayList<>();
			@Override
			public void visit(final JdbcParameter p) {
				super.visit(p);
				params.add(p);
			}
			@Override
			public void visit(final JdbcNamedParameter p) {
				params.add(p);
				super.visit(p);
			}
			public List<AJdbcParameter> getJdbcParameters() {
				return params;
			}
		}

		/**
		 * Per-node rewriter driven by SQLUtils.rewriteExpression. It resolves columns against the
		 * current scope stack, so its results depend on which scopes are pushed at the time of the
		 * call.
		 */
		private class ExpressionRewriter extends AExpressionRewriter {
			private final Map<Integer, JdbcParameter> indexedParams;
			private final Map<String, JdbcNamedParameter> namedParams;
			private ExpressionRewriter(final Map<Integer, JdbcParameter> indexedParams, final Map<String, JdbcNamedParameter> namedParams) {
				this.indexedParams = indexedParams;
				this.namedParams = namedParams;
			}
			@Override
			public SubSelect rewrite(final SubSelect ss) throws SQLException {
				// A subselect inside an expression, such as under EXISTS or IN, is normalized with
				// a new scope pushed above the current ones. Its columns can therefore resolve to
				// tables of the enclosing query.
				normalizeSelectBody(ss.getSelectBody());
				return ss;
			}
			@Override
			public Expression rewrite(final Expression expr) throws SQLException {
				if (expr == null)
					return null;
				if (expr instanceof Column) {
					final Column c = (Column) expr;
					// An unqualified name that SQLUtils.isKeyword accepts becomes an upper-cased
					// Keyword instead of a column, even if a table has a column of that name.
					if ((c.getTable() == null || c.getTable().getName() == null) && SQLUtils.isKeyword(c.getColumnName())) {
						final Keyword k = new Keyword(c.getColumnName().toUpperCase());
						SQLUtils.normalizeKeyword(k);
						return k;
					}
					else {
						// For a qualified column, the alias is looked up through all scopes. Both
						// an unknown alias and a column missing from that alias raise
						// SQLException.
						if (c.getTable() != null && c.getTable().getName() != null) {
							NamedObjectList<Column> tbl = getTableByTableName(c.getTable().getName());
							if (tbl.get(c.getColumnName()) == null)
								throw new SQLException(String.format("Invalid column %s.", c));
						}
						else {
							// For an unqualified column, the innermost scope that has the name
							// supplies the table. Two tables in that scope raise "Arbitrary
							// column", and the column is then qualified with the matching alias.
							Entry<String, NamedObjectList<Column>> te = getTableByColumnName(c.getColumnName());
							c.setTable(new Table(te.getKey()));
						}
						// Copies the JDBC type from the resolved scope column, so later typing,
						// such as the derived-table output columns, sees real column types.
						c.setJdbcDataType(getTableByTableName(c.getTable().getName()).get(c.getColumnName()).getJdbcDataType());
						return c;
					}
				}
				if (expr instanceof Function) {
					final Function f = (Function) expr;
					final String fn = f.getName().toUpperCase();
					// A function whose upper-cased name is a keyword is replaced by a Keyword, and
					// its arguments are dropped.
					if (SQLUtils.isKeyword(fn)) {
						final Keyword k = new Keyword(f.getName().toUpperCase());
						SQLUtils.normalizeKeyword(k);
						return k;
					}
					else if ("CONVERT".equals(fn)) {
						final List<Expression> params = f.getParameters().getExpressions();
						final CastExpression cast = new CastExpression();
						cast.setLeftExpression(params.get(0));
						final ColDataType cdt = new ColDataType();
						final Expression p1 = params.get(1);
						if (p1 instanceof Column) {
							String typeName = ((Column) p1).getColumnName();
							// A bare type name parses as a Column. The leading "SQL_" is stripped,
							// so SQL_INTEGER becomes INTEGER.
							if (typeName.startsWith("SQL_")) {
								typeName = typeName.substring("SQL_".length());
							}
							cdt.setDataType(typeName);
						}
						else {
							// A type with arguments parses as a Function. Its name becomes the
							// data type, and each argument is kept as its SQL text.
							final Function ff = (Function) p1;
							cdt.setDataType(ff.getName());
							if (ff.getParameters() != null &&
									ff.getParameters().getExpressions() != null &&
									ff.getParameters().getExpressions().size() > 0) {
								final List<String> list = ff.getParameters().getExpressions().stream().map(arg -> arg.toString()).collect(Collectors.toList());
								cdt.setArgumentsStringList(list);
							}
						}
						cast.setType(cdt);
						return cast;
					}
					else {
						// Every other function is handed to SQLUtils.normalizeFunction.
						return SQLUtils.normalizeFunction(f);
					}
				}
				else if (expr instanceof AJdbcParameter) {
					// A parameter is replaced by the node registered in normalize under the same
					// index or name. When the same name occurs several times, every occurrence
					// maps to the node registered last.
					if (expr instanceof JdbcParameter)
						return indexedParams.get(((JdbcParameter) expr).getIndex());
					else if (expr instanceof JdbcNamedParameter)
						return namedParams.get(((JdbcNamedParameter) expr).getName());
					else
						throw new SQLException(SQLUtils.unsupportedSqlString(expr));
				}
				return expr;
			}
		}

		/**
		 * Collects parameters first, so indexes are fixed before any rewrite. It then builds the
		 * catalog view, seeds the alias counters and creates the rewriter, in that order, before
		 * normalizing the body.
		 */
		private void normalize(final SelectBody sBody, final JdbcCatalog<?> jCatalog) throws SQLException {
			final JdbcParameterCollector collector = new JdbcParameterCollector();
			sBody.accept(collector);
			final List<AJdbcParameter> params = collector.getJdbcParameters();
			final Map<Integer, JdbcParameter> indexedParams = new HashMap<>();
			final Map<String, JdbcNamedParameter> namedParams = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			// A ? without an index gets its position plus one in the combined list of all
			// parameters. For "a = :x AND b = ?", the ? gets index 2. A duplicate index keeps the
			// last node.
			for (int i = 0; i < params.size(); ++i) {
				final AJdbcParameter p = params.get(i);
				if (p instanceof JdbcParameter) {
					final JdbcParameter pi = (JdbcParameter) p;
					if (pi.getIndex() == null)
						pi.setIndex(i + 1);
					indexedParams.put(pi.getIndex(), pi);
				}
				else if (p instanceof JdbcNamedParameter) {
					final JdbcNamedParameter pn = (JdbcNamedParameter) p;
					namedParams.put(pn.getName(), pn);
				}
				else
					throw new SQLException(SQLUtils.unsupportedSqlString(p));
			}
			this.database = SQLUtils.convertToSqlColumn(jCatalog, sBody, null);
			tblSeq.set(SQLUtils.getTableSeq(sBody));
			colSeq.set(SQLUtils.getColumnSeq(sBody));
			this.exprRewriter = new ExpressionRewriter(indexedParams, namedParams);
			normalizeSelectBody(sBody);
		}

		private void normalizeSelectBody(final SelectBody sBody) throws SQLException {
			// Opens a fresh scope for this select body. It is popped at the end of the method,
			// once every clause is done.
			final Map<String, NamedObjectList<Column>> fromTables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			fromTablesStack.push(fromTables);
			if (sBody instanceof SetOperationList) {
				final SetOperationList set = (SetOperationList) sBody;
				final List<SelectBody> list = set.getSelects();
				// Branches are normalized from last to first. Each branch pushes its own scope
				// above the set's scope, which stays empty.
				for (int i = list.size() - 1; i >= 0; --i) {
					normalizeSelectBody(list.get(i));
				}
				// The same map is pushed a second time while the set's ORDER BY is handled.
				// Together with the pops at the end of this branch and of the method, this keeps
				// the stack balanced.
				fromTablesStack.push(fromTables);
				normalizeOrderBy(sBody);
				// Runs after normalizeOrderBy, so a positional item such as ORDER BY 2 has already
				// become a Column named by the alias at that position. Every item must then be a
				// bare column naming an output alias.
				final Set<String> colNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
				for (final SelectExpressionItem sei : SQLUtils.getSelectExpressionItems(sBody)) {
					colNames.add(sei.getAlias().getName());
				}
				if (set.getOrderByElements() != null) {
					for (final OrderByElement obe : set.getOrderByElements()) {
						if (obe.getExpression() instanceof Column) {
							final Column col = (Column) obe.getExpression();
							if (!colNames.contains(col.getColumnName()))
								throw new SQLException(
										String.format("ORDER BY item %s does not appear in the select list when the statement contains a UNION, INTERSECT or EXCEPT operator.",
												col.getColumnName()));
						}
						else
							throw new SQLException(
									"ORDER BY items must appear in the select list if the statement contains a UNION, INTERSECT or EXCEPT operator.");
					}
				}
				fromTablesStack.pop();
			}
			else if (sBody instanceof PlainSelect) {
				final PlainSelect ps = (PlainSelect) sBody;
				// FROM runs first so the scope is filled before anything resolves names. Select
				// items come before GROUP BY and ORDER BY, because those look up the aliases
				// assigned there.
				normalizeFromItems(ps);
				normalizeSelectItems(ps);
				normalizeWhere(ps);
				normalizeGroupBy(ps);
				normalizeHaving(ps);
				normalizeOrderBy(ps);
			}
			else
				throw new SQLException(SQLUtils.unsupportedSqlString(sBody));
			fromTablesStack.pop();
		}

		private void normalizeFromItems(final PlainSelect ps) throws SQLException {
			// Each ON condition is normalized right after its right-hand item is registered, so it
			// can see that table and everything to its left.
			normalizeFromItem(ps.getFromItem());
			if (ps.getJoins() != null) {
				for (final Join j : ps.getJoins()) {
					normalizeFromItem(j.getRightItem());
					if (j.getOnExpression() != null)
						j.setOnExpression(normalizeSearchCondition(j.getOnExpression()));
				}
			}
		}

		private void normalizeFromItem(final FromItem fi) throws SQLException {
			if (fi instanceof Table) {
				final Table t = (Table) fi;
				String sn = null;
				// An unqualified table is searched case-insensitively in every schema. A match in
				// two schemas raises "Arbitrary table", no match raises "Invalid table", and the
				// schema name is then filled in.
				if (t.getSchemaName() == null) {
					for (final Entry<String, Map<String, NamedObjectList<Column>>> e : database.entrySet()) {
						for (final Entry<String, NamedObjectList<Column>> e1 : e.getValue().entrySet()) {
							if (e1.getKey().equalsIgnoreCase(t.getName())) {
								if (sn != null)
									throw new SQLException(String.format("Arbitrary table '%s'.", t));
								sn = e.getKey();
							}
						}
					}
					if (sn == null)
						throw new SQLException(String.format("Invalid table '%s'.", t));
					t.setSchemaName(sn);
				}
				else {
					// A qualified table needs both its schema and its table present in the catalog
					// view.
					if (database.get(t.getSchemaName()) == null)
						throw new SQLException(String.format("Invalid schema '%s'.", t.getSchemaName()));
					if (database.get(t.getSchemaName()).get(t.getName()) == null)
						throw new SQLException(String.format("Invalid table '%s'.", t));
				}
				// A table without an alias gets its own name as the alias, so its columns are
				// always registered under some alias.
				if (t.getAlias() == null)
					t.setAlias(new Alias(t.getName(), true));
				// Catalog columns are copied, and each copy's table name is set to the alias.
				// Qualified references through the alias then find matching columns, and a table
				// joined twice under two aliases gets two column lists.
				final NamedObjectList<Column> columns = new NamedObjectList<>();
				for (final Column c : database.get(t.getSchemaName()).get(t.getName()).values()) {
					final Column copy = c.copy();
					copy.getTable().setName(t.getAlias().getName());
					columns.add(copy.getColumnName(), copy);
				}
				fromTablesStack.peek().put(t.getAlias().getName(), columns);
			}
			else if (fi instanceof SubSelect) {
				final SubSelect ss = (SubSelect) fi;
				// An unaliased derived table gets a generated "T<n>" name, because its output
				// columns must be registered under an alias.
				if (fi.getAlias() == null || fi.getAlias().getName() == null)
					fi.setAlias(new Alias("T" + tblSeq.next()));
				normalizeSubSelect(ss);
			}
			else if (fi instanceof SubJoin) {
				final SubJoin sj = (SubJoin) fi;
				normalizeSubJoin(sj);
			}
			else
				throw new SQLException(SQLUtils.unsupportedSqlString(fi));
		}

		private void normalizeSubSelect(final SubSelect ss) throws SQLException {
			// Collects the derived table's output columns, typed from its select items. After the
			// inner scope is popped, they are registered in the enclosing scope under the derived
			// alias.
			final NamedObjectList<Column> outputTable = new NamedObjectList<>();
			final SelectBody sBody = ss.getSelectBody();
			if (sBody instanceof SetOperationList) {
				final SetOperationList set = (SetOperationList) sBody;
				for (int i = set.getSelects().size() - 1; i >= 0; --i) {
					normalizeSelectBody(set.getSelects().get(i));
				}
				// Output columns come from the first plain select of the set. The cast holds
				// because normalizeSelectItems leaves only SelectExpressionItems, with stars
				// already expanded.
				for (final SelectItem si : SQLUtils.getFirstPlainSelect(set).getSelectItems()) {
					final SelectExpressionItem sei = (SelectExpressionItem) si;
					final String n = sei.getAlias().getName();
					final Column c = new Column(new Table(ss.getAlias().getName()), n, SQLUtils.getJdbcDataType(sei.getExpression()));
					outputTable.add(n, c);
				}
				// A derived set operation may carry ORDER BY only together with LIMIT or FETCH.
				// The plain-select case below also accepts TOP.
				if (set.getOrderByElements() != null && set.getOrderByElements().size() > 0 && (set.getLimit() == null && set.getFetch() == null))
					throw new SQLException(String.format("Invalid SubSelect '%s', order by clause is invalid without limit or fetch clause.", ss.getAlias().getName()));
			}
			else if (sBody instanceof PlainSelect) {
				final PlainSelect ps = (PlainSelect) ss.getSelectBody();
				normalizeSelectBody(ps);
				for (final SelectItem si : ps.getSelectItems()) {
					final SelectExpressionItem sei = (SelectExpressionItem) si;
					final String n = sei.getAlias().getName();
					// Two output columns with the same alias are rejected. For example, SELECT
					// a.id, b.id yields the alias id twice.
					if (outputTable.get(n) != null)
						throw new SQLException(String.format("Duplicate output column name '%s' in subselect '%s'.", n, ss.getAlias().getName()));
					final Column c = new Column(new Table(ss.getAlias().getName()), n, SQLUtils.getJdbcDataType(sei.getExpression()));
					outputTable.add(n, c);
				}
				if (ps.getOrderByElements() != null && ps.getOrderByElements().size() > 0 && (ps.getTop() == null && ps.getLimit() == null && ps.getFetch() == null))
					throw new SQLException(String.format("Invalid SubSelect '%s', order by clause is invalid without top, limit or fetch clause.", ss.getAlias().getName()));
			}
			else
				throw new SQLException(SQLUtils.unsupportedSqlString(sBody));
			fromTablesStack.peek().put(ss.getAlias().getName(), outputTable);
		}

		private void normalizeSubJoin(final SubJoin sj) throws SQLException {
			// Both sides of a subjoin register in the current scope, and its ON condition is
			// resolved afterwards.
			normalizeFromItem(sj.getLeft());
			normalizeFromItem(sj.getJoin().getRightItem());
			if (sj.getJoin().getOnExpression() != null)
				sj.getJoin().setOnExpression(normalizeSearchCondition(sj.getJoin().getOnExpression()));
		}

		private void normalizeSelectItems(final PlainSelect ps) throws SQLException {
			final List<SelectItem> siList = new ArrayList<>();
			for (final SelectItem si : ps.getSelectItems()) {
				if (si instanceof AllColumns) {
					// * expands only the tables in the innermost scope, in case-insensitive alias
					// order. Each column is aliased by its own name.
					for (final Entry<String, NamedObjectList<Column>> tableEntry : fromTablesStack.peek().entrySet()) {
						for (final Column c : tableEntry.getValue().values()) {
							final SelectExpressionItem sei = new SelectExpressionItem(c);
							sei.setAlias(new Alias(c.getColumnName(), true));
							siList.add(sei);
						}
					}
				}
				else if (si instanceof AllTableColumns) {
					// t.* finds its alias through all scopes, the enclosing ones included.
					final String tableName = ((AllTableColumns) si).getTable().getName();
					final NamedObjectList<Column> table = getTableByTableName(tableName);
					for (final Column c : table.values()) {
						final SelectExpressionItem sei = new SelectExpressionItem(c);
						sei.setAlias(new Alias(c.getColumnName(), true));
						siList.add(sei);
					}
				}
				else if (si instanceof SelectExpressionItem) {
					final SelectExpressionItem sei = (SelectExpressionItem) si;
					sei.setExpression(SQLUtils.rewriteExpression(exprRewriter, sei.getExpression()));
					// Default aliases work as follows: a bare column keeps its column name, and
					// anything else gets "C<n>". For example, SELECT a, a + 1 yields the aliases a
					// and C<next>.
					if (sei.getAlias() == null) {
						Alias a = null;
						if (sei.getExpression() instanceof Column)
							a = new Alias(((Column) sei.getExpression()).getColumnName(), true);
						else
							a = new Alias("C" + colSeq.next(), true);
						sei.setAlias(a);
					}
					siList.add(sei);
				}
				else
					throw new SQLException(SQLUtils.unsupportedSqlString(si));
			}
			// The select list is replaced, so afterwards it holds only SelectExpressionItems, each
			// with an alias. Later steps and derived-table output extraction rely on this.
			ps.setSelectItems(siList);
		}

		private void normalizeWhere(final PlainSelect ps) throws SQLException {
			if (ps.getWhere() != null)
				ps.setWhere(normalizeSearchCondition(ps.getWhere()));
		}

		private void normalizeGroupBy(final PlainSelect ps) throws SQLException {
			if (ps.getGroupByColumnReferences() == null)
				return;
			final List<Expression> groupBys = ps.getGroupByColumnReferences();
			for (int i = 0; i < groupBys.size(); ++i) {
				Expression expr = groupBys.get(i);
				if (expr instanceof Column) {
					final Column c = (Column) expr;
					// An unqualified name matching a select alias is replaced by a copy of that
					// item's expression. For example, SELECT x + 1 AS y ... GROUP BY y groups by x
					// + 1.
					if (c.getTable() == null || c.getTable().getName() == null) {
						final SelectExpressionItem sei = SQLUtils.getSelectExpressionItemByAliasName(ps, c.getColumnName());
						if (sei != null)
							expr = SQLUtils.clone(sei.getExpression());
					}
				}
				else if (expr instanceof LongValue) {
					// GROUP BY with a number takes the expression of the select item that
					// SQLUtils.getSelectExpressionItemByIndex returns. The copy keeps the GROUP BY
					// list from sharing that node with the select list.
					final SelectExpressionItem sei = SQLUtils.getSelectExpressionItemByIndex(ps, (int) ((LongValue) expr).getValue());
					expr = SQLUtils.clone(sei.getExpression());
				}
				groupBys.set(i, SQLUtils.rewriteExpression(exprRewriter, expr));
			}
		}

		private void normalizeHaving(final PlainSelect ps) throws SQLException {
			if (ps.getHaving() != null)
				ps.setHaving(normalizeSearchCondition(ps.getHaving()));
		}

		private void normalizeOrderBy(final SelectBody sBody) throws SQLException {
			List<OrderByElement> list = null;
			if (sBody instanceof SetOperationList)
				list = ((SetOperationList) sBody).getOrderByElements();
			else
				list = ((PlainSelect) sBody).getOrderByElements();
			if (list == null)
				return;
			for (int i = 0; i < list.size(); ++i) {
				final OrderByElement obe = list.get(i);
				// Surrounding parentheses are removed before matching, so ORDER BY (a) is treated
				// like ORDER BY a.
				Expression expr = SQLUtils.trimParenthesis(obe.getExpression());
				if (expr instanceof Column) {
					final Column c = (Column) expr;
					// An unqualified name that already is an output alias is left unchanged, and
					// the loop moves on.
					if (c.getTable() == null || c.getTable().getName() == null) {
						if (SQLUtils.getSelectExpressionItemByAliasName(sBody, c.getColumnName()) != null)
							continue;
					}
				}
				String aliasName = null;
				// A number maps to the alias at that position. Any other expression is rewritten
				// and then matched against the select items, so ORDER BY a + 1 can become a
				// reference to the alias of a select item with that expression.
				if (expr instanceof LongValue) {
					aliasName = SQLUtils.getAliasNameByColumnIndex(sBody, (int) ((LongValue) expr).getValue());
				}
				else {
					expr = SQLUtils.rewriteExpression(exprRewriter, expr);
					aliasName = SQLUtils.getAliasNameByExpression(sBody, expr);
				}
				// When a matching select item is found, the element becomes a bare Column naming
				// its alias. Otherwise the rewritten expression is kept.
				if (aliasName != null) {
					final Column c = new Column(aliasName);
					obe.setExpression(c);
				}
				else
					obe.setExpression(SQLUtils.rewriteExpression(exprRewriter, expr));
			}
		}

		/**
		 * Shared by ON, WHERE and HAVING: names are resolved first, and the predicate is then
		 * passed to SQLUtils.normalizePredicate.
		 */
		private Expression normalizeSearchCondition(Expression expr) throws SQLException {
			expr = SQLUtils.rewriteExpression(exprRewriter, expr);
			expr = SQLUtils.normalizePredicate(expr);
			return expr;
		}

		/**
		 * Searches from the innermost scope outward and returns the first table registered under
		 * the alias. If none is found, "Invalid table" is raised.
		 */
		private NamedObjectList<Column> getTableByTableName(final String tn) throws SQLException {
			NamedObjectList<Column> ret = null;
			for (int i = fromTablesStack.size() - 1; i >= 0; --i) {
				final Map<String, NamedObjectList<Column>> fromTables = fromTablesStack.get(i);
				ret = fromTables.get(tn);
				if (ret != null)
					return ret;
			}
			throw new SQLException(String.format("Invalid table '%s'.", tn));
		}

		/**
		 * Scopes are scanned from innermost outward, and the search stops at the first scope with
		 * any match. Two tables with the column in that scope raise "Arbitrary column", and no
		 * match anywhere raises "Invalid column".
		 */
		private Map.Entry<String, NamedObjectList<Column>> getTableByColumnName(final String cn) throws SQLException {
			Map.Entry<String, NamedObjectList<Column>> ret = null;
			for (int i = fromTablesStack.size() - 1; i >= 0; --i) {
				final Map<String, NamedObjectList<Column>> fromTables = fromTablesStack.get(i);
				for (final Entry<String, NamedObjectList<Column>> te : fromTables.entrySet()) {
					if (te.getValue().get(cn) != null) {
						if (ret != null)
							throw new SQLException(String.format("Arbitrary column '%s'.", cn));
						ret = te;
					}
				}
				if (ret != null)
					break;
			}
			if (ret == null)
				throw new SQLException(String.format("Invalid column '%s'.", cn));
			return ret;
		}
	}

	/**
	 * Matches an opening brace and the whitespace after it only when an even number of quote
	 * characters follow to the end of the text, with ' and " counted alike. A brace inside a
	 * literal such as '{ x }' is therefore left alone.
	 */
	private static final Pattern LBRACKET_SPACE = Pattern.compile("\\{\\s+(?=([^\\\"']*[\\\"'][^\\\"']*[\\\"'])*[^\\\"']*$)");

	/**
	 * Mirror of LBRACKET_SPACE: matches the whitespace before a closing brace that lies outside
	 * quoted literals.
	 */
	private static final Pattern RBRACKET_SPACE = Pattern.compile("\\s+\\}(?=([^\\\"']*[\\\"'][^\\\"']*[\\\"'])*[^\\\"']*$)");

	/**
	 * Unchecked, so that visitor methods, whose interface signatures declare no checked
	 * exceptions, can abort a traversal. parse(String) and normalize wrap it in SQLException.
	 */
	private static class UnsupportedSQLException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private UnsupportedSQLException(final String msg) {
			super(msg);
		}
		/**
		 * Builds the message from the offending node through SQLUtils.unsupportedSqlString.
		 */
		private UnsupportedSQLException(final Object obj) {
			super(SQLUtils.unsupportedSqlString(obj));
		}
	}
}
