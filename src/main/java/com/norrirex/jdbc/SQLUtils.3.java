package com.norrirex.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.ItemsListVisitor;
import net.sf.jsqlparser.expression.operators.relational.MultiExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Database;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;

import org.apache.log4j.Logger;

public class SQLUtils {

	private final static Logger LOGGER = Logger.getLogger(SQLUtils.class);

	final private static Pattern QUALIFIER_REGEX;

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
		if (m.group(5) != null || m.group(3) != null) {
			if (m.group(5) != null) {
				cn = trimIdentifier(m.group(1));

				if (!jCatalog.getName().equalsIgnoreCase(cn)) {
					throw new SQLException(String.format("Invalid catalog name %s.", tblName));
				}

				sn = trimIdentifier(m.group(3));
				tn = trimIdentifier(m.group(5));
			} else {
				sn = trimIdentifier(m.group(1));
				tn = trimIdentifier(m.group(3));
			}

			if (jCatalog.getSchema(sn) == null) {
				throw new SQLException(String.format("Invalid schema name %s.", tblName));
			}

			if (jCatalog.getSchema(sn).getTable(tn) == null) {
				throw new SQLException(String.format("Invalid table name table %s.", tblName));
			}

			if (cn != null) {
				table.setDatabase(new Database(cn));
			}
			table.setSchemaName(sn);
			table.setName(tn);
		} else if (m.group(1) != null) {
			JdbcTable<?> theJTable = null;

			tn = trimIdentifier(m.group(1));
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

			table.setSchemaName(theJTable.getSchema().getName());
			table.setName(theJTable.getName());
		} else {
			throw new SQLException(String.format("Invalide table name %s.", tblName));
		}

		return table;
	}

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
			jSchema = jCatalog.getSchema(defaultSch);
			if (jSchema != null) {
				jTbl = jSchema.getTable(tblName);
				if (jTbl != null)
					return jTbl;
			}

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

			List<Expression> whereConditions = splitPredicates(where);
			for (Expression condition : whereConditions) {

				if (condition instanceof ExistsExpression) {
					ExistsExpression exists = (ExistsExpression) condition;
					if (exists.getRightExpression() instanceof SubSelect) {
						SubSelect ss = (SubSelect) exists.getRightExpression();
						tables.addAll(getRefTables(ss.getSelectBody()));
					}
				}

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

	public static TreeSet<String> getRefColumnTableNames(Expression expr) throws SQLException {
		TreeSet<String> tns = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (Column c : getRefColumns(expr)) {
			if (c.getTable() != null && c.getTable().getName() != null) {
				tns.add(c.getTable().getName());
			}
		}
		return tns;
	}

	public static List<Column> getRefColumns(SelectBody sBody) throws SQLException {
		final List<Column> cols = new ArrayList<>();

		sBody.accept(new SelectParser.Visitor() {
			final Stack<Set<String>> fromTablesStack = new Stack<>();

			@Override
			public void visit(Column column) {

				/*
				 * If it is not found from the fromTablesStack, then assume that it
				 * refers to the outside table, because fromTablesStack may not be a complete
				 * representation.
				 */

				int i = fromTablesStack.size() - 1;
				while (i >= 0 && !fromTablesStack.get(i).contains(column.getTable().getName())) {
					i--;
				}

				if (i == 0) {
					cols.add(column);
				}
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
			public void visit(PlainSelect ps) {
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
					if (o instanceof Column && no instanceof LongValue) {
						continue;
					}

					obe.setExpression(no);
					os.add(obe);
				}
				set.setOrderByElements(os);
			}
		} else if (sBody instanceof PlainSelect) {
			PlainSelect ps = (PlainSelect) sBody;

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

}
