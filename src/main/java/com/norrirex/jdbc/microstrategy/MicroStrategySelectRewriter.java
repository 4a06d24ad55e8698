/*
 * Rewrites a parsed SELECT so that, at each query level that reads tables, the tables are wrapped
 * in a generated subquery whose select list exposes the referenced columns, with outer column
 * references renamed to it. rewrite(SelectBody) is the entry point: it rejects set operations,
 * seeds a table counter and a column counter from the query, then either replaces link columns and
 * recurses, or calls changeToDualTable. The recursive rewrite handles nested subselects first,
 * then calls moveTablesToTop and mergeTables, and mergeTables calls rewriteColumns and
 * getApplicablePredicate. Both counters are shared by every level of the recursion.
 */
package com.norrirex.jdbc.microstrategy;

import com.norrirex.jdbc.ASelectRewriter;
import com.norrirex.jdbc.SQLUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubSelect;

class MicroStrategySelectRewriter extends ASelectRewriter {
	private final MicroStrategyClient mstrClient;
	private final MicroStrategyConnectionSettings connSettings;

	MicroStrategySelectRewriter(MicroStrategyClient mstrClient) {
		this.mstrClient = mstrClient;
		this.connSettings = this.mstrClient.getConnectionSettings();
		// The link column name is kept upper-case in the inherited field.
		linkColumnName = connSettings.getServer().getLinkColumnName().toUpperCase();
	}

	@Override
	public SelectBody rewrite(SelectBody sBody) throws SQLException {
		if (sBody instanceof SetOperationList) {
			throw new SQLException("Rewrite Set query is not supported.");
		} else {
			PlainSelect ps = (PlainSelect) sBody;
			SQLUtils.Sequence tableSeq = new SQLUtils.Sequence();
			// The counters are seeded from SQLUtils.getTableSeq and getColumnSeq, and each later
			// next() supplies the number in a generated T or C alias.
			tableSeq.set(SQLUtils.getTableSeq(ps));

			SQLUtils.Sequence columnSeq = new SQLUtils.Sequence();
			columnSeq.set(SQLUtils.getColumnSeq(ps));

			// Only queries that reference database columns are restructured, and their link
			// columns become the literal 1 first; all others go through changeToDualTable.
			if (refDatabaseColumns(ps)) {
				replaceLinkColumns(ps, new LongValue(1l));
				rewrite(null, ps, tableSeq, columnSeq);
			} else {
				changeToDualTable(ps, tableSeq, columnSeq);
			}
		}
		return sBody;
	}

	/**
	 * Works post-order: child subselects are rewritten before their parent, so the parent only
	 * ever sees already-wrapped inner queries.
	 */
	private void rewrite(PlainSelect outerPS, PlainSelect ps, SQLUtils.Sequence tableSeq, SQLUtils.Sequence columnSeq)
			throws SQLException {
		//Step 1. Rewrite inner queries.
		for (FromItem fi : SQLUtils.getChildFromItems(ps)) {
			if (fi instanceof SubSelect) {
				// Assumes every nested subselect body is a PlainSelect.
				rewrite(ps, (PlainSelect) ((SubSelect) fi).getSelectBody(), tableSeq, columnSeq);
			}
		}

		//Step 2. Split current query from items.
		//2.1 Categorize M query from items into Table list and SubSelect list
		List<Table> tables = new ArrayList<Table>();
		List<SubSelect> subSelects = new ArrayList<SubSelect>();
		for (FromItem fi : SQLUtils.getChildFromItems(ps)) {
			if (fi instanceof Table) {
				tables.add((Table) fi);
			} else if (fi instanceof SubSelect) {
				subSelects.add((SubSelect) fi);
			} else {
				throw new SQLException(SQLUtils.unsupportedSqlString(fi));
			}
		}

		//No tables at this level.
		if (tables.size() == 0) {
			// A level whose FROM holds only subselects keeps its shape.
			return;
		} else {
			if (subSelects.size() > 0) {
				// Reordering is needed only when tables and subselects are mixed, so the tables
				// end up adjacent and can be moved together into one subquery.
				moveTablesToTop(ps);
			}
			mergeTables(ps, tableSeq, columnSeq);
		}
	}

	/**
	 * Makes the FROM item a Table, places table joins before subselect joins, and reattaches every
	 * ON conjunct to the first join at which all tables it references are in scope.
	 */
	private void moveTablesToTop(PlainSelect ps) throws SQLException {
		Table t0 = null;
		List<Join> joins = new ArrayList<Join>(ps.getJoins());
		if (!(ps.getFromItem() instanceof Table)) {
			Join join = null;
			for (Join j : joins) {
				if (j.getRightItem() instanceof Table) {
					join = j;
					break;
				}
			}
			if (join != null) {
				//Use Join's RightItem as the new FromItem.
				t0 = (Table) join.getRightItem();
				// The old FROM item becomes an inner join at the front carrying the promoted
				// join's ON clause, e.g. FROM (sub) s JOIN t ON s.a=t.a becomes FROM t JOIN (sub)
				// s ON s.a=t.a.
				Join j0 = new Join();
				j0.setInner(true);
				j0.setRightItem(ps.getFromItem());
				j0.setOnExpression(join.getOnExpression());
				joins.remove(join);
				joins.add(0, j0);
			}
		} else {
			t0 = (Table) ps.getFromItem();
		}

		//Put SubSelect at end of join list
		joins.sort(new Comparator<Join>() {
			@Override
			public int compare(Join j1, Join j2) {
				if (j1.getRightItem() instanceof Table) {
					if (j2.getRightItem() instanceof Table) {
						return 0;
					} else if (j2.getRightItem() instanceof SubSelect) {
						return -1;
					}
				} else if (j1.getRightItem() instanceof SubSelect) {
					if (j2.getRightItem() instanceof Table) {
						return 1;
					} else if (j2.getRightItem() instanceof SubSelect) {
						return 0;
					}
				}
				return 0;
			}
		});

		//Move predicates.
		List<Expression> predicates = new ArrayList<Expression>();
		// All ON conjuncts are gathered and every ON clause is cleared before any of them is
		// placed again.
		for (Join j : joins) {
			predicates.addAll(SQLUtils.splitPredicates(j.getOnExpression()));
		}
		for (Join j : joins) {
			j.setOnExpression(null);
		}

		// Each conjunct's table set loses t0 and then each join's name in turn; e.g. for t0.x =
		// s.y with joins [u, s], the set is still {s} after u and empty after s, so the conjunct
		// goes on the join of s.
		for (Expression p : predicates) {
			Set<String> tns = getReferenceTableNames(p);
			tns.remove(t0.getAlias() == null ? t0.getName() : t0.getAlias().getName());
			for (Join j : joins) {
				if (j.getRightItem() instanceof Table) {
					Table t = (Table) j.getRightItem();
					tns.remove(t.getAlias() == null ? t.getName() : t.getAlias().getName());
				} else {
					// Each subselect join is expected to carry an alias here.
					tns.remove(j.getRightItem().getAlias().getName());
				}

				if (tns.size() == 0) {
					if (j.getOnExpression() == null) {
						j.setOnExpression(p);
					} else {
						j.setOnExpression(new AndExpression(j.getOnExpression(), p));
					}
					break;
				}
			}
		}

		// A join left without any conjunct gets the constant ON 1 = 1.
		for (Join j : joins) {
			if (j.getOnExpression() == null) {
				EqualsTo e = new EqualsTo();
				e.setLeftExpression(new LongValue(1));
				e.setRightExpression(new LongValue(1));
				j.setOnExpression(e);
			}

		}

		ps.setFromItem(t0);
		ps.setJoins(joins);
	}

	/**
	 * Requires every table at this level to have an alias, because inputTableNames is filled from
	 * alias names and later matched against column qualifiers.
	 */
	private void mergeTables(PlainSelect ps, SQLUtils.Sequence tableSeq, SQLUtils.Sequence columnSeq) throws SQLException {
		Set<String> inputTableNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		SubSelect ss = new SubSelect();
		String ssName = "T" + tableSeq.next();
		ss.setAlias(new Alias(ssName));
		PlainSelect sps = new PlainSelect();
		ss.setSelectBody(sps);
		sps.setFromItem(ps.getFromItem());
		inputTableNames.add(sps.getFromItem().getAlias().getName());

		List<Join> joins = new ArrayList<Join>();
		if (ps.getJoins() != null) {
			// Walking backwards lets remove(i) run without shifting unvisited entries, and add(0,
			// j) keeps the original join order; subselect joins stay on the outer query.
			for (int i = ps.getJoins().size() - 1; i >= 0; i--) {
				Join j = ps.getJoins().get(i);
				if (j.getRightItem() instanceof Table) {
					joins.add(0, j);
					inputTableNames.add(j.getRightItem().getAlias().getName());
					ps.getJoins().remove(i);
				}
			}
		}
		if (joins.size() > 0) {
			sps.setJoins(joins);
		}

		if (ps.getWhere() != null) {
			List<Expression> outerPredicates = SQLUtils.splitPredicates(ps.getWhere());
			List<Expression> innerPredicates = new ArrayList<Expression>();
			// Each WHERE conjunct that getApplicablePredicate accepts moves into the inner
			// subquery, keeping its original order; the rest stay outside.
			for (int i = outerPredicates.size() - 1; i >= 0; i--) {
				Expression p = outerPredicates.get(i);
				Expression mstrP = getApplicablePredicate(inputTableNames, p, false);
				if (mstrP != null) {
					outerPredicates.remove(i);
					innerPredicates.add(0, mstrP);
				}
			}
			ps.setWhere(SQLUtils.concatPredicates(outerPredicates));
			sps.setWhere(SQLUtils.concatPredicates(innerPredicates));
		}
		// Columns are rewritten while ps still names the original tables; only after that does the
		// FROM item become the new subquery.
		rewriteColumns(ps, ss, columnSeq, inputTableNames);

		SQLUtils.rewriteRollupFunctions(ps);

		ps.setFromItem(ss);
	}

	/**
	 * Builds the subquery's select list from the columns the outer query references, then points
	 * those outer references at the subquery alias.
	 */
	private void rewriteColumns(PlainSelect ps, SubSelect ss, SQLUtils.Sequence columnSeq, Set<String> inputTableNames)
			throws SQLException {
		PlainSelect sps = (PlainSelect) ss.getSelectBody();
		Set<Column> refColumnSet = new TreeSet<Column>(SQLUtils.ColumnComparator.CASE_INSENSITIVE);
		refColumnSet.addAll(SQLUtils.getRefColumns(ps));
		Map<Column, Column> refColumnMap = new TreeMap<Column, Column>(SQLUtils.ColumnComparator.CASE_INSENSITIVE);
		List<SelectItem> outputSelectItems = new ArrayList<SelectItem>();
		Set<String> outputColumnNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

		// With no referenced columns, the subquery still needs a select list, so it selects the
		// constant 1 AS C<n>.
		if (refColumnSet.size() == 0) {
			SelectExpressionItem sei = new SelectExpressionItem();
			sei.setExpression(new LongValue(1));
			sei.setAlias(new Alias("C" + columnSeq.next(), true));
			outputSelectItems.add(sei);
		} else {
			//Re-order column, Attribute form columns first, then other columns.
			LinkedHashMap<String, List<Column>> afs = new LinkedHashMap<String, List<Column>>();
			List<Column> ms = new ArrayList<Column>();
			for (Column c : refColumnSet) {
				ColumnType ct = (ColumnType) c.getProperty("columnType");
				String parentId = (String) c.getProperty("parentId");
				if (ColumnType.attributeForm.equals(ct)) {
					List<Column> l = afs.get(parentId);
					if (l == null) {
						l = new ArrayList<Column>();
						afs.put(parentId, l);
					}
					l.add(c);
				} else if (ColumnType.metric.equals(ct)) {
					ms.add(c);
				} else {
					throw new SQLException(SQLUtils.unsupportedSqlString(ct));
				}
			}

			List<Column> allColumns = new ArrayList<Column>();
			for (Map.Entry<String, List<Column>> e : afs.entrySet()) {
				allColumns.addAll(e.getValue());
			}
			allColumns.addAll(ms);

			for (Column c : allColumns) {
				// Qualifiers are compared with alias names, so columns belonging to subselect
				// aliases stay untouched.
				if (!inputTableNames.contains(c.getTable().getName())) { //Skip columns of tables outside this subquery.
					continue;
				}
				SelectExpressionItem sei = new SelectExpressionItem(SQLUtils.clone(c));
				String an = c.getColumnName();
				// Name clashes get a generated alias: if two tables both expose NAME, the first
				// keeps NAME and the second becomes C<n>.
				if (outputColumnNames.contains(an)) {
					an = "C" + columnSeq.next();
				}
				sei.setAlias(new Alias(an));
				outputColumnNames.add(an);
				outputSelectItems.add(sei);
				// The key is a copy of the original column; the value names the subquery alias and
				// the output alias, and lookups ignore case through ColumnComparator.
				refColumnMap.put((Column) SQLUtils.clone(c), new Column(new Table(null, ss.getAlias().getName()), an,
						SQLUtils.getJdbcDataType(sei.getExpression())));
			}
		}
		sps.setSelectItems(outputSelectItems);

		// These are the live column objects inside ps, so changing them in place rewrites every
		// outer reference, including ones in WHERE and select items.
		for (Column c : SQLUtils.getRefColumns(ps)) {
			Column newC = refColumnMap.get(c);
			if (newC != null) {
				c.setColumnName(newC.getColumnName());
				if (newC.getTable() == null) {
					c.setTable(null);
				} else {
					c.setTable(new Table(newC.getTable().getSchemaName(), newC.getTable().getName()));
				}
			}
		}

	}

	/**
	 * Tries the inherited rules first; otherwise STARTS_WITH, ENDS_WITH and CONTAINS calls are
	 * accepted as inner predicates.
	 */
	@Override
	protected Expression getApplicablePredicate(Set<String> inputTableNames, Expression e, boolean leadingNot)
			throws SQLException {
		if (e == null) {
			return null;
		}

		Expression r = super.getApplicablePredicate(inputTableNames, e, leadingNot);
		if (r != null) {
			return r;
		} else {
			/*
			 String startsWith(property, string_to_find) returns boolean  
			 String endsWith(property, string_to_find) returns boolean
			 String contains(property, string_to_find) returns boolean
			 */
			if (e instanceof Function) {
				Function f = (Function) e;
				String fn = f.getName().toUpperCase();
				if ("STARTS_WITH".equals(fn) || "ENDS_WITH".equals(fn) || "CONTAINS".equals(fn)) {
					//move tableName to column from '{table}.{column}' to "{column}"
					Column col = SQLUtils.getRefColumns(f.getParameters().getExpressions().get(0)).get(0);
					Expression val = f.getParameters().getExpressions().get(1);
					f.setParameters(new ExpressionList(Arrays.asList(col, val)));
					return f;
				}
			}
			return null;
		}
	}

	/**
	 * Collects column qualifiers without regard to case; unqualified columns add nothing, so a
	 * conjunct using only such columns is placed on the first join.
	 */
	private static Set<String> getReferenceTableNames(Expression expr) throws SQLException {
		TreeSet<String> tns = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (Column c : SQLUtils.getRefColumns(expr)) {
			if (c.getTable() != null && c.getTable().getName() != null) {
				tns.add(c.getTable().getName());
			}
		}
		return tns;
	}
}
