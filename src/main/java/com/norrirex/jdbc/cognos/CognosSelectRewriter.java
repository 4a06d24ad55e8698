/*
 * Rewrites a parsed SELECT statement into a shape the catalog's data source can run. The work is
 * bottom-up. Filters on the link column are replaced first. A set-operation list is wrapped in a
 * plain select. Each nested select is then rewritten before its parent: parenthesized joins are
 * split or merged, simple sub selects are pulled up, and runs of tables are folded into generated
 * sub selects by a relational or multidimensional rule. After that, EXISTS predicates become IN or
 * COUNT comparisons, duplicate sub-select aliases are renamed, and the tree is normalized. Every
 * step that invents a name draws it from the two shared sequences (T for tables, C for columns),
 * which are reset at the start of each public call.
 */
package com.norrirex.jdbc.cognos;

import com.norrirex.jdbc.AExpressionRewriter;
import com.norrirex.jdbc.ASelectRewriter;
import com.norrirex.jdbc.SQLUtils;
import com.norrirex.jdbc.SelectParser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.schema.Column;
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

/**
 * Holds per-call naming state in tableSeq and columnSeq, so the public rewrite is synchronized and
 * re-seeds both sequences before each statement.
 */
class CognosSelectRewriter extends ASelectRewriter {

	private final CognosClient cogClient;
	private final CognosConnectionSettings connSettings;
	/**
	 * Read once at construction and used only in an error message; the recursive rewrite reads the
	 * query type from the catalog again on every call.
	 */
	private final DataSourceQueryType dsQueryType;
	/**
	 * Supplies numbers for new "T" table and sub-select aliases; it is re-seeded in rewrite from a
	 * value SQLUtils derives from the incoming statement.
	 */
	private SQLUtils.Sequence tableSeq;
	/**
	 * Supplies numbers for new "C" column aliases, seeded the same way as tableSeq.
	 */
	private SQLUtils.Sequence columnSeq;
	/**
	 * Numbers the "CS" aliases of COUNT sub selects built from uncorrelated EXISTS predicates; it
	 * is not reset between calls.
	 */
	private int subQueryCount = 0;

	CognosSelectRewriter(CognosClient cogClient) throws SQLException {
		this.cogClient = cogClient;
		this.connSettings = this.cogClient.getConnectionSettings();
		this.dsQueryType = this.cogClient.getCatalog().getDataSourceQueryType();
		// Stored upper-cased; this inherited field names the column that dummy join predicates
		// compare and that generated joins use to connect pieces of the same source.
		this.linkColumnName = connSettings.getServer().getLinkColumnName().toUpperCase();
	}

	/**
	 * Order matters here. The sequences are seeded first because nearly every later step takes
	 * fresh names. Link-column filters are replaced before the reference check. EXISTS is
	 * converted only after the main rewrite, and its handler rewrites the inner bodies itself.
	 * Renaming follows all merges because the merges create new sub selects. Normalization runs
	 * last, on the final tree.
	 */
	@Override
	public synchronized SelectBody rewrite(SelectBody sBody) throws SQLException {

		this.tableSeq = new SQLUtils.Sequence();
		this.tableSeq.set(SQLUtils.getTableSeq(sBody));

		this.columnSeq = new SQLUtils.Sequence();
		this.columnSeq.set(SQLUtils.getColumnSeq(sBody));

		replaceLinkColumnsInFilters(sBody, new LongValue(1));

		// A statement that references no database column is turned into a select from the dual
		// table and returned at once, skipping every later step.
		if (!refDatabaseColumns(sBody)) {
			changeToDualTable(sBody, this.tableSeq, this.columnSeq);
			return sBody;
		}

		PlainSelect ps = null;

		// Wrapping a set-operation list leaves a single PlainSelect at the top, so the steps below
		// deal with one select whose FROM item is the list.
		if (sBody instanceof SetOperationList) {
			ps = wrapSetOperationList((SetOperationList) sBody);
		} else if (sBody instanceof PlainSelect) {
			ps = (PlainSelect) sBody;
		}

		rewrite(null, ps);
		
		rewriteExistsExpression(ps);
		
		// Case-insensitive, so aliases such as t3 and T3 count as the same sub-select name when
		// duplicates are renamed.
		Set<String> inputTables = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		renameSubSelects(inputTables, ps);

		SelectParser helper = new SelectParser();
		helper.normalize(ps, this.cogClient.getCatalog());
		
		return ps;
	}

	/**
	 * outerSBody is the enclosing select, or null for the top level; the multidimensional rule
	 * treats null as the top level and always merges its tables there. Each branch of a
	 * set-operation list is rewritten with the list as its outer body.
	 */
	private void rewrite(SelectBody outerSBody, SelectBody sBody) throws SQLException {
		if (sBody instanceof SetOperationList) {
			SetOperationList set = (SetOperationList) sBody;
			for (SelectBody subSBody : set.getSelects()) {
				rewrite(set, subSBody);
			}
		} else if (sBody instanceof PlainSelect) {

			PlainSelect ps = (PlainSelect) sBody;
			replaceSubJoins(ps);

			// rewrite inner first.
			for (FromItem fi : SQLUtils.getChildFromItems(ps)) {
				if (fi instanceof SubSelect) {
					rewrite(ps, ((SubSelect) fi).getSelectBody());
				}
			}

			// Pull-up runs only after the children have been rewritten, so shouldPullUp judges
			// each child sub select in its final merged form.
			pullUpTables(ps);

			DataSourceQueryType dsQueryType = cogClient.getCatalog().getDataSourceQueryType();
			switch (dsQueryType) {
			case relational:
				rewriteRelational(outerSBody, ps);
				break;
			case multidimensional:
				rewriteMultiDimensional(outerSBody, ps);
				break;
			default:
				throw new SQLException("Unexpected DataSourceQueryType " + this.dsQueryType);
			}
			// Dummy link-column predicates are stripped only at the very end, because reOrgTables,
			// mergeTables and pullUpTables all rely on them to tell link joins from user joins.
			removeDummyPredicates(ps);
		}
	}

	/**
	 * Flattens parenthesized joins. A sub join in FROM is split: its first piece becomes the FROM
	 * item, and each further piece becomes an inner join on FROM-link = piece-link. A joined sub
	 * join whose ON is a dummy join is split the same way, each piece joined to the FROM item's
	 * link column. All other joins are kept in order, and an empty list is stored as null.
	 */
	private void replaceSubJoins(PlainSelect ps) throws SQLException {
		List<Join> oldJoins = ps.getJoins();
		List<Join> newJoins = new ArrayList<Join>();
		FromItem newFI = null;
		Column newFILinkColumn = null;
		if (ps.getFromItem() instanceof SubJoin) {
			List<FromItem> l = splitSubJoin(ps, (SubJoin) ps.getFromItem());
			newFI = l.get(0);
			newFILinkColumn = getLinkColumn(newFI);
			ps.setFromItem(newFI);
			for (int i = 1; i < l.size(); i++) {
				FromItem fi = l.get(i);
				Join newJ = new Join();
				newJ.setInner(true);
				newJ.setRightItem(fi);
				EqualsTo eq = new EqualsTo();
				// Cloned for every generated join so each ON expression owns its own Column node;
				// later steps rename column nodes in place, and a shared node would be renamed in
				// every join at once.
				eq.setLeftExpression(SQLUtils.clone(newFILinkColumn));
				eq.setRightExpression(getLinkColumn(fi));
				newJ.setOnExpression(eq);
				newJoins.add(newJ);
			}
		} else {
			newFI = ps.getFromItem();
			newFILinkColumn = getLinkColumn(newFI);
		}

		if (oldJoins != null) {
			for (Join oldJ : oldJoins) {
				if (oldJ.getRightItem() instanceof SubJoin && isDummyJoin(ps, oldJ.getOnExpression())) {
					List<FromItem> l = splitSubJoin(ps, (SubJoin) oldJ.getRightItem());
					for (int i = 0; i < l.size(); i++) {
						FromItem fi = l.get(i);
						Join newJ = new Join();
						newJ.setInner(true);
						newJ.setRightItem(fi);
						EqualsTo eq = new EqualsTo();
						eq.setLeftExpression(SQLUtils.clone(newFILinkColumn));
						eq.setRightExpression(getLinkColumn(fi));
						newJ.setOnExpression(eq);
						newJoins.add(newJ);
					}
				} else {
					newJoins.add(oldJ);
				}
			}
		}
		ps.setJoins(newJoins.size() > 0 ? newJoins : null);
	}

	/**
	 * For a table, builds a fresh column qualified by its alias, so the table must have an alias.
	 * For a sub select, returns the first matching output column SQLUtils finds, or null if there
	 * is none. Any other item raises SQLException.
	 */
	private Column getLinkColumn(FromItem fi) throws SQLException {
		if (fi instanceof Table) {
			return new Column(new Table(fi.getAlias().getName()), linkColumnName);
		}
		if (fi instanceof SubSelect) {
			List<Column> l = SQLUtils.getColumns((SubSelect) fi, linkColumnName);
			return l.size() >= 1 ? l.get(0) : null;
		}
		throw new SQLException(SQLUtils.unsupportedSqlString(fi));
	}

	/**
	 * Returns the pieces of a sub join in left-to-right order. When its ON is a dummy join, both
	 * sides are added, recursing into nested sub joins. Otherwise the whole sub join collapses
	 * into one sub select. Example: ((A join B on link) join C on link) yields [A, B, C], while (A
	 * join B on A.X = B.Y) yields a single generated sub select.
	 */
	private List<FromItem> splitSubJoin(PlainSelect ps, SubJoin sj) throws SQLException {
		List<FromItem> l = new ArrayList<FromItem>();
		if (isDummyJoin(ps, sj.getJoin().getOnExpression())) {
			if (sj.getLeft() instanceof SubJoin) {
				l.addAll(splitSubJoin(ps, (SubJoin) sj.getLeft()));
			} else {
				l.add(sj.getLeft());
			}
			if (sj.getJoin().getRightItem() instanceof SubJoin) {
				l.addAll(splitSubJoin(ps, (SubJoin) sj.getJoin().getRightItem()));
			} else {
				l.add(sj.getJoin().getRightItem());
			}
		} else {
			l.add(mergeSubjoins(ps, sj));
		}
		return l;
	}

	/**
	 * Nested sub joins are merged first, so by the time the new sub select is built both sides are
	 * single items carrying aliases.
	 */
	private SubSelect mergeSubjoins(PlainSelect ps, SubJoin sj) throws SQLException {
		if (sj.getLeft() instanceof SubJoin) {
			sj.setLeft(mergeSubjoins(ps, (SubJoin) sj.getLeft()));
		}
		if (sj.getJoin().getRightItem() instanceof SubJoin) {
			sj.getJoin().setRightItem(mergeSubjoins(ps, (SubJoin) sj.getJoin().getRightItem()));
		}

		FromItem leftFI = sj.getLeft();
		String leftFIName = leftFI.getAlias().getName();
		FromItem rightFI = sj.getJoin().getRightItem();
		String rightFIName = rightFI.getAlias().getName();

		SubSelect ss = new SubSelect();
		String ssName = "T" + this.tableSeq.next();
		ss.setAlias(new Alias(ssName));
		PlainSelect sps = new PlainSelect();
		ss.setSelectBody(sps);

		// Every column of the enclosing select that refers to either side must be exported by the
		// new sub select, so those references can be redirected to it afterwards.
		List<Column> refColumns = new ArrayList<Column>();
		for (Column col : SQLUtils.getRefColumns(ps)) {
			if (col.getTable().getName().equalsIgnoreCase(leftFIName)
					|| col.getTable().getName().equalsIgnoreCase(rightFIName)) {
				refColumns.add(col);
			}
		}

		List<SelectItem> newSIs = new ArrayList<SelectItem>();
		Map<String, String> colMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		Set<String> newAliasNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (Column col : new HashSet<Column>(refColumns)) {
			Column newCol = col.copy();
			// A repeated column name gets a fresh C alias. Example: A.ID and B.ID give output
			// names ID and, say, C7, which one keeps ID depending on set iteration order.
			String aliasName = newAliasNames.contains(col.getColumnName()) ? "C" + this.columnSeq.next()
					: col.getColumnName();
			SelectExpressionItem sei = new SelectExpressionItem();
			sei.setExpression(newCol);
			sei.setAlias(new Alias(aliasName));
			// Keyed by the column's printed form, so references that print identically share a
			// single output alias.
			colMap.put(col.toString(), aliasName);
			newAliasNames.add(newCol.getColumnName());
			newSIs.add(sei);
		}
		sps.setSelectItems(newSIs);
		sps.setFromItem(leftFI);
		List<Join> newJs = new ArrayList<Join>();
		// The join is cloned before the outer column nodes are renamed below. The ON expression
		// inside the new sub select therefore keeps the original table and column names.
		Join newJ = SQLUtils.clone(sj.getJoin());
		newJs.add(newJ);
		sps.setJoins(newJs);

		// link to new sub select
		for (Column col : refColumns) {
			// Each outer reference node is renamed in place to the alias chosen for its printed
			// form and requalified with the new sub-select name.
			col.setColumnName(colMap.get(col.toString()));
			col.getTable().setName(ssName);
		}

		return ss;
	}

	/**
	 * Inlines pullable sub selects. A FROM sub select is replaced by its FROM item, with its joins
	 * prepended. A sub select joined by a dummy predicate is replaced by a join to its FROM item,
	 * with its own joins inserted right after. In both cases the inner WHERE is ANDed into the
	 * outer WHERE, and outer references to the sub select are rewritten to the inner expressions.
	 */
	private void pullUpTables(PlainSelect ps) throws SQLException {
		if (ps.getJoins() == null) {
			ps.setJoins(new ArrayList<Join>());
		}

		// firstJ and lastJ bracket the original joins so that joins inserted by a pull-up are not
		// revisited. Example: two original joins (0..1) plus three prepended joins give firstJ = 3
		// and lastJ = 4.
		int firstJ = 0;
		int lastJ = ps.getJoins().size() - 1;

		// Names already visible in this select; beforePullUpTables checks inner names against this
		// set to avoid clashes.
		TreeSet<String> tableNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		tableNames.add(getRefTableName(ps.getFromItem()));
		for (Join j : ps.getJoins()) {
			tableNames.add(getRefTableName(j.getRightItem()));
		}

		if (!(ps.getFromItem() instanceof Table)) {
			if (ps.getFromItem() instanceof SubSelect) {
				SubSelect ss = (SubSelect) ps.getFromItem();
				if (shouldPullUp(ss)) {
					beforePullUpTables(ps, ss, tableNames);
					PlainSelect sps = (PlainSelect) ss.getSelectBody();
					ps.setFromItem(sps.getFromItem());
					if (sps.getJoins() != null) {
						ps.getJoins().addAll(0, sps.getJoins());
						firstJ += sps.getJoins().size();
						lastJ += sps.getJoins().size();
					}
					if (sps.getWhere() != null) {
						if (ps.getWhere() == null) {
							ps.setWhere(sps.getWhere());
						} else {
							List<Expression> l = SQLUtils.splitPredicates(ps.getWhere());
							l.addAll(SQLUtils.splitPredicates(sps.getWhere()));
							ps.setWhere(SQLUtils.concatPredicates(l));
						}
					}
					afterPullUpTables(ps, ss);
					tableNames.remove(ss.getAlias().getName().toUpperCase());
				}
			} else {
				throw new SQLException(SQLUtils.unsupportedSqlString(ps.getFromItem()));
			}
		}

		if (ps.getJoins() != null) {
			for (int i = firstJ; i <= lastJ; i++) {
				Join j = ps.getJoins().get(i);
				if (j.getRightItem() instanceof Table) {
				} else if (j.getRightItem() instanceof SubSelect) {
					SubSelect ss = (SubSelect) j.getRightItem();
					if (SQLUtils.isDummyPredicate(ps, j.getOnExpression(), linkColumnName) && shouldPullUp(ss)) {
						beforePullUpTables(ps, ss, tableNames);
						PlainSelect sps = (PlainSelect) ss.getSelectBody();
						Join newJ = new Join();
						newJ.setRightItem(sps.getFromItem());
						newJ.setInner(true);
						newJ.setOnExpression(null);
						Column col1 = null;
						Column col2 = null;
						// Splits the link equality into its outer side (col1) and the side
						// qualified by the sub select (col2). col2 still names the sub select
						// until afterPullUpTables replaces it with the inner link expression.
						for (Column col : SQLUtils.getRefColumns(j.getOnExpression())) {
							if (col.getColumnName().equalsIgnoreCase(linkColumnName)) {
								if (col.getTable().getName().equalsIgnoreCase(ss.getAlias().getName()))
									col2 = col;
								else
									col1 = col;
							}
						}
						EqualsTo eq = new EqualsTo();
						eq.setLeftExpression(col1);
						eq.setRightExpression(col2);
						newJ.setOnExpression(eq);
						tableNames.remove(ss.getAlias().getName().toUpperCase());

						ps.getJoins().set(i, newJ);
						if (sps.getJoins() != null) {
							ps.getJoins().addAll(i + 1, sps.getJoins());
							// Skips past the inserted inner joins, which were already rewritten
							// with their own select, and widens the upper bound to match.
							i = i + sps.getJoins().size();
							lastJ += sps.getJoins().size();
						}
						if (sps.getWhere() != null) {
							if (ps.getWhere() == null) {
								ps.setWhere(sps.getWhere());
							} else {
								List<Expression> l = SQLUtils.splitPredicates(ps.getWhere());
								l.addAll(SQLUtils.splitPredicates(sps.getWhere()));
								ps.setWhere(SQLUtils.concatPredicates(l));
							}
						}
						afterPullUpTables(ps, ss);
						tableNames.remove(ss.getAlias().getName().toUpperCase());
					}
				} else {
					throw new SQLException(SQLUtils.unsupportedSqlString(ps.getFromItem()));
				}
			}
		}

		// no need to keep an empty join list
		if (ps.getJoins().size() == 0) {
			// Stored as null rather than empty, because other steps test getJoins() for null.
			ps.setJoins(null);
		}
	}

	/**
	 * Only a plain select whose joins are all dummy links, with no summary items, no GROUP BY, no
	 * ORDER BY and no row limit, can be inlined. Merging a grouped, sorted or limited select into
	 * its parent would change its result. A getTopN of 0 also counts as a limit. Set-operation
	 * lists are never pulled up.
	 */
	private boolean shouldPullUp(SubSelect ss) throws SQLException {
		PlainSelect sps = null;
		if (ss.getSelectBody() instanceof PlainSelect) {
			sps = (PlainSelect) ss.getSelectBody();
			if (sps.getJoins() != null && sps.getJoins().size() > 0) {
				for (Join j : sps.getJoins()) {
					if (!SQLUtils.isDummyPredicate(sps, j.getOnExpression(), linkColumnName))
						return false;
				}
			}
			for (SelectItem si : sps.getSelectItems()) {
				if (si instanceof SelectExpressionItem
						&& SQLUtils.isSummary(((SelectExpressionItem) si).getExpression())) {
					return false;
				}
			}
			if (sps.getGroupByColumnReferences() != null && sps.getGroupByColumnReferences().size() > 0)
				return false;
			if (sps.getOrderByElements() != null && sps.getOrderByElements().size() > 0)
				return false;
			if (SQLUtils.getTopN(sps) > -1)
				return false;

			return true;
		} else if (ss.getSelectBody() instanceof SetOperationList) {
			return false;
		} else {
			throw new SQLException(SQLUtils.unsupportedSqlString(ss.getSelectBody()));
		}
	}

	/**
	 * Renames inner FROM items whose names clash with the outer select. A table first tries its
	 * own upper-cased name (dropping the alias), then a fresh T name; a sub select always gets a
	 * fresh T name. Example: outer S and inner SALES S, with SALES unused, make the inner alias
	 * SALES and turn S.AMOUNT inside into SALES.AMOUNT.
	 */
	private void beforePullUpTables(PlainSelect ps, SubSelect ss, TreeSet<String> tableNames) throws SQLException {
		PlainSelect sps = (PlainSelect) ss.getSelectBody();
		// Collected before any renaming, so the loop below can still find the columns under their
		// old table names.
		List<Column> refColumns = SQLUtils.getRefColumns(sps);
		TreeMap<String, String> tableMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (FromItem fi : SQLUtils.getChildFromItems(sps)) {
			String oldTN = getRefTableName(fi);
			String newTN = oldTN;
			if (tableNames.contains(newTN)) {
				if (fi instanceof Table) {
					newTN = ((Table) fi).getName().toUpperCase();
					if (tableNames.contains(newTN)) {
						newTN = "T" + this.tableSeq.next();
					}
				} else {
					newTN = "T" + this.tableSeq.next();
				}
			}
			if (!oldTN.equalsIgnoreCase(newTN)) {
				tableMap.put(oldTN, newTN);
				fi.setAlias(new Alias(newTN, true));
			}
			// Every inner name is recorded, renamed or not, so later pull-ups into this same
			// select see it as taken.
			tableNames.add(newTN);
		}
		for (Column c : refColumns) {
			String newName = tableMap.get(c.getTable().getName());
			if (newName != null) {
				c.getTable().setName(newName);
			}
		}
	}

	/**
	 * Maps each output name of the inlined select (its alias, or the bare column name) to its
	 * expression. Every outer column qualified by the sub-select name is then replaced by a clone
	 * of that expression. An unaliased non-column item cannot be mapped and raises SQLException.
	 */
	private void afterPullUpTables(PlainSelect ps, SubSelect ss) throws SQLException {
		final PlainSelect sps = (PlainSelect) ss.getSelectBody();
		final String subSelectName = ss.getAlias().getName().toUpperCase();
		final TreeMap<String, Expression> columnMap = new TreeMap<String, Expression>(String.CASE_INSENSITIVE_ORDER);
		for (SelectItem si : sps.getSelectItems()) {
			if (si instanceof SelectExpressionItem) {
				SelectExpressionItem sei = (SelectExpressionItem) si;
				Expression expr = sei.getExpression();
				if (sei.getAlias() != null) {
					columnMap.put(sei.getAlias().getName().toUpperCase(), expr);
				} else if (expr instanceof Column) {
					columnMap.put(((Column) expr).getColumnName().toUpperCase(), expr);
				} else {
					throw new SQLException(String.format("Alias name is missing: %s.", sei));
				}
			} else {
				throw new SQLException(SQLUtils.unsupportedSqlString(si));
			}
		}
		SQLUtils.rewriteExpression(new AExpressionRewriter() {
			@Override
			public Expression rewrite(Expression expr) throws SQLException {
				if (expr == null)
					return null;
				else if (expr instanceof net.sf.jsqlparser.schema.Column) {
					net.sf.jsqlparser.schema.Column col = (net.sf.jsqlparser.schema.Column) expr;
					if (col.getTable() == null || col.getTable().getName() == null)
						return col;
					// Cloned so each replaced reference gets its own node, safe for later in-place
					// renames.
					if (col.getTable().getName().equalsIgnoreCase(subSelectName))
						return SQLUtils.clone(columnMap.get(col.getColumnName()));
					else
						return col;
				} else
					return expr;
			}
		}, ps);

	}

	/**
	 * Sorts child items into report tables, ordinary tables and sub selects. A join counts as a
	 * user join when its ON is not a dummy link predicate. No merging is needed when there are
	 * only ordinary tables joined by links, or at most one sub select and no tables, or only
	 * reports. Otherwise tables are regrouped and merged into sub selects, then sub selects are
	 * merged pairwise, and a remaining cross join is rewritten.
	 */
	private void rewriteRelational(SelectBody outerSBody, PlainSelect ps) throws SQLException {
		List<String> tableNames = new ArrayList<String>();
		List<String> subSelectNames = new ArrayList<String>();
		List<String> reportNames = new ArrayList<String>();

		boolean hasUserJoins = false;

		// gather tables and sub selects
		for (FromItem fi : SQLUtils.getChildFromItems(ps)) {
			if (fi instanceof Table) {
				if (isReportTable((Table) fi))
					reportNames.add(getRefTableName(fi));
				else
					tableNames.add(getRefTableName(fi));
			} else if (fi instanceof SubSelect) {
				subSelectNames.add(getRefTableName(fi));
			} else {
				throw new SQLException(SQLUtils.unsupportedSqlString(fi));
			}
		}

		if (ps.getJoins() != null) {
			for (Join j : ps.getJoins()) {
				if (SQLUtils.isDummyPredicate(ps, j.getOnExpression(), linkColumnName) == false) {
					hasUserJoins = true;
					break;
				}
	}
}

		// rules to decide if any kind of merge is required or not
		if (reportNames.size() == 0 && subSelectNames.size() == 0 && tableNames.size() > 0 && hasUserJoins == false)
			;
		else if (reportNames.size() == 0 && subSelectNames.size() < 2 && tableNames.size() == 0)
			;
		else if (reportNames.size() > 0 && subSelectNames.size() == 0 && tableNames.size() == 0)
			;
		else {

			// Regrouping is needed only when ordinary tables appear alongside at least one other
			// item.
			if (tableNames.size() > 0 && (tableNames.size() + subSelectNames.size() + reportNames.size()) > 1)
				reOrgTables(ps);

			// Each mergeTables call folds one run of link-joined ordinary tables into a sub
			// select, and the names are then recomputed from the changed tree. Example: A, B
			// linked, then S1, then C linked: the first pass merges A and B, the second merges C.
			while (tableNames.size() > 0) {
				mergeTables(ps);
				tableNames.clear();
				for (FromItem fi : SQLUtils.getChildFromItems(ps)) {
					if (fi instanceof Table) {
						if (!isReportTable((Table) fi))
							tableNames.add(getRefTableName(fi));
					}
	}
}

			if (tableNames.size() == 0)
				mergeSubSelects(ps);

			replaceCrossJoins(ps);
}

		// A limit of 0 is turned into an always-false predicate with the limit clauses removed, so
		// no rows are fetched; a positive limit without report tables is applied to a wrapping
		// select instead.
		long topN = SQLUtils.getTopN(ps);
		if (topN == 0) {
			// add a false where condition so that no rows are fetched
			EqualsTo eq = new EqualsTo();
			eq.setLeftExpression(new LongValue(1));
			eq.setRightExpression(new LongValue(2));
			Expression where = ps.getWhere();
			if (where == null)
				ps.setWhere(eq);
			else {
				// A disjunction is parenthesized so the AND covers all of it: a=1 OR b=2 becomes
				// (a=1 OR b=2) AND 1=2.
				AndExpression andExp = new AndExpression(where instanceof OrExpression ? new Parenthesis(where) : where,
						eq);
				ps.setWhere(andExp);
			}
			ps.setTop(null);
			ps.setLimit(null);
			ps.setFetch(null);
			ps.setOffset(null);
		} else if (topN > 0 && reportNames.size() == 0) {
			wrapLimitSubSelect(ps);
}

	}

	/**
	 * Merges nothing when there are no ordinary tables. Otherwise merges when this is the
	 * top-level select, there are user joins, summaries or grouping, or any sub select is present,
	 * since a nonzero sub-select count makes the sum nonzero too. Unlike the relational rule, it
	 * does no sub-select merge, cross-join rewrite or limit handling.
	 */
	private void rewriteMultiDimensional(SelectBody outerSBody, PlainSelect ps) throws SQLException {
		List<String> tableNames = new ArrayList<String>();
		List<String> subSelectNames = new ArrayList<String>();
		List<String> reportNames = new ArrayList<String>();

		boolean hasUserJoins = false;
		boolean hasSummaries = false;
		boolean hasGroups = false;

		for (FromItem fi : SQLUtils.getChildFromItems(ps)) {
			if (fi instanceof Table) {
				if (isReportTable((Table) fi))
					reportNames.add(getRefTableName(fi));
				else
					tableNames.add(getRefTableName(fi));
			} else if (fi instanceof SubSelect) {
				subSelectNames.add(getRefTableName(fi));
			} else {
				throw new SQLException(SQLUtils.unsupportedSqlString(fi));
}

		}

		if (ps.getJoins() != null) {
			for (Join j : ps.getJoins()) {
				if (SQLUtils.isDummyPredicate(ps, j.getOnExpression(), linkColumnName) == false) {
					hasUserJoins = true;
					break;
				}
	}

		}

		for (SelectItem si : ps.getSelectItems()) {
			if (SQLUtils.isSummary(((SelectExpressionItem) si).getExpression())) {
				hasSummaries = true;
				break;
			}

		}

		if (ps.getGroupByColumnReferences() != null && ps.getGroupByColumnReferences().size() > 0) {
			hasGroups = true;
}

		if (tableNames.size() == 0)
			;
		else if (outerSBody == null || hasUserJoins || hasSummaries || hasGroups
				|| (subSelectNames.size() != 0 && subSelectNames.size() + reportNames.size() != 0)) {
			// Regrouping applies only when joins exist; a lone table needs no reordering.
			if ((ps.getJoins() != null && ps.getJoins().size() > 0) && tableNames.size() > 0)
				reOrgTables(ps);

			while (tableNames.size() > 0) {
				mergeTables(ps);
				tableNames.clear();
				for (FromItem fi : SQLUtils.getChildFromItems(ps)) {
					if (fi instanceof Table) {
						if (!isReportTable((Table) fi))
							tableNames.add(getRefTableName(fi));
}

				}

			}

		}

	}

	/**
	 * Groups FROM items into clusters. The FROM item opens the first cluster. A table joined by a
	 * dummy predicate joins the cluster that holds the other table in that equality. Other tables
	 * and every sub select open new clusters. Joins are then reordered cluster by cluster, and
	 * each pooled ON predicate is reattached to the first join by which all of its tables are
	 * present.
	 */
	private void reOrgTables(PlainSelect ps) throws SQLException {
		List<LinkedHashMap<String, FromItem>> clusterTables = new ArrayList<LinkedHashMap<String, FromItem>>();
		FromItem fi = null;
		String tn = null;
		LinkedHashMap<String, FromItem> tnMap = null;

		fi = ps.getFromItem();
		tn = getRefTableName(fi);
		tnMap = new LinkedHashMap<String, FromItem>();
		tnMap.put(tn, fi);
		clusterTables.add(tnMap);

		for (Join j : ps.getJoins()) {
			fi = j.getRightItem();
			tn = getRefTableName(fi);
			tnMap = null;
			if (fi instanceof Table) {
				if (SQLUtils.isDummyPredicate(ps, j.getOnExpression(), linkColumnName)) {
					EqualsTo expr = (EqualsTo) j.getOnExpression();
					// Takes the other side of the link equality: the left table, or the right one
					// when the left is the table being added.
					String otn = ((Column) expr.getLeftExpression()).getTable().getName().toUpperCase();
					if (otn.equalsIgnoreCase(tn))
						otn = ((Column) expr.getRightExpression()).getTable().getName().toUpperCase();
					for (LinkedHashMap<String, FromItem> m : clusterTables) {
						if (m.containsKey(otn)) {
							tnMap = m;
							tnMap.put(tn, fi);
							break;
						}
	}

					// The link equality names a table seen in no earlier cluster, so the join
					// cannot be placed.
					if (tnMap == null) {
						throw new SQLException(String.format("Invalid join on expression near '%s'.", j));
					}

				} else {
					tnMap = new LinkedHashMap<String, FromItem>();
					tnMap.put(tn, fi);
					clusterTables.add(tnMap);
				}
			} else if (j.getRightItem() instanceof SubSelect) {
				tnMap = new LinkedHashMap<String, FromItem>();
				tnMap.put(tn, fi);
				clusterTables.add(tnMap);
			} else {
				throw new SQLException(SQLUtils.unsupportedSqlString(j.getRightItem()));
}

		}

		List<Join> joins = new ArrayList<Join>();
		for (LinkedHashMap<String, FromItem> m : clusterTables) {
			for (String n : m.keySet()) {
				for (Join j : ps.getJoins()) {
					tn = getRefTableName(j.getRightItem());
					if (n.equalsIgnoreCase(tn)) {
						joins.add(j);
						break;
}
	}

}

		}

		// All ON predicates are pooled and removed from their joins before redistribution, because
		// reordering may put a join ahead of the tables its predicate needs.
		List<Expression> predicates = new ArrayList<Expression>();
		for (Join j : joins) {
			if (j.getOnExpression() != null) {
				predicates.addAll(SQLUtils.splitPredicates(j.getOnExpression()));
			}
			j.setOnExpression(null);
		}

		for (Expression p : predicates) {
			// Example: FROM A, join S1 on A.X = S1.Y, join B on A.L = B.L gives the order B, S1.
			// A.L = B.L lands on B's join; A.X = S1.Y is still waiting for S1 after B and lands on
			// S1's join.
			TreeSet<String> tns = SQLUtils.getRefColumnTableNames(p);
			tns.remove(getRefTableName(ps.getFromItem()));
			for (Join j : joins) {
				tns.remove(getRefTableName(j.getRightItem()));
				if (tns.size() == 0) {
					if (j.getOnExpression() == null)
						j.setOnExpression(p);
					else
						j.setOnExpression(new AndExpression(j.getOnExpression(), p));
					break;
				}
	}

}

		// Joins that received no predicate get the always-true 1 = 1 so each one still carries an
		// ON expression.
		for (Join j : joins) {
			if (j.getOnExpression() == null) {
				EqualsTo e = new EqualsTo();
				e.setLeftExpression(new LongValue(1));
				e.setRightExpression(new LongValue(1));
				j.setOnExpression(e);
			}
		}
		ps.setJoins(joins);
	}

	/**
	 * Moves one run of ordinary tables into a new sub select. If FROM is an ordinary table, it and
	 * the following link-joined ordinary tables form the run, and the sub select becomes the FROM
	 * item. Otherwise the run starts at the first joined ordinary table, and that join's slot is
	 * replaced by a join to the sub select that keeps its ON and join flags.
	 */
	private void mergeTables(PlainSelect ps) throws SQLException {
		Set<String> inputTables = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		// Taken before the tree changes, so rewriteAfterMerge can still find the references to the
		// moved tables and redirect them.
		List<Column> refColumns = SQLUtils.getRefColumns(ps);
		SubSelect ss = new SubSelect();
		String ssName = "T" + this.tableSeq.next();
		ss.setAlias(new Alias(ssName));
		PlainSelect sps = new PlainSelect();
		ss.setSelectBody(sps);

		if (ps.getFromItem() instanceof Table && !isReportTable((Table) ps.getFromItem())) {
			Table firstTable = (Table) ps.getFromItem();
			sps.setFromItem(firstTable);
			inputTables.add(getRefTableName(firstTable));
			if (ps.getJoins() != null) {
				List<Join> joins = new ArrayList<Join>();
				for (Join j : ps.getJoins()) {
					// The run ends at the first join that is not an ordinary table or is not a
					// link join.
					if (!(j.getRightItem() instanceof Table) || isReportTable((Table) j.getRightItem())
							|| !SQLUtils.isDummyPredicate(ps, j.getOnExpression(), linkColumnName))
						break;
					joins.add(j);
					inputTables.add(getRefTableName(j.getRightItem()));
				}
				if (joins.size() > 0) {
					ps.getJoins().removeAll(joins);
					sps.setJoins(joins);
				}
			}
			ps.setFromItem(ss);
		} else if (ps.getJoins() != null) {
			Join firstJoin = null;
			List<Join> joins = new ArrayList<Join>();
			for (Join j : ps.getJoins()) {
				if (j.getRightItem() instanceof Table && !isReportTable((Table) j.getRightItem())) {
					if (firstJoin == null)
						firstJoin = j;
					else if (SQLUtils.isDummyPredicate(ps, j.getOnExpression(), linkColumnName))
						joins.add(j);
					else {
						break;
					}
					inputTables.add(getRefTableName(j.getRightItem()));
				} else if (firstJoin != null)
					break;
			}
			sps.setFromItem(firstJoin.getRightItem());
			ps.getJoins().removeAll(joins);
			if (joins.size() > 0) {
				sps.setJoins(joins);
			}

			Join newJoin = new Join();
			newJoin.setRightItem(ss);
			// The first table's original ON, which may be a user join, stays on the outer join;
			// its columns are redirected to the sub select by rewriteAfterMerge.
			newJoin.setOnExpression(firstJoin.getOnExpression());
			newJoin.setCross(firstJoin.isCross());
			newJoin.setFull(firstJoin.isFull());
			newJoin.setInner(firstJoin.isInner());
			newJoin.setLeft(firstJoin.isLeft());
			newJoin.setNatural(firstJoin.isNatural());
			newJoin.setOuter(firstJoin.isOuter());
			newJoin.setRight(firstJoin.isRight());
			int idx = ps.getJoins().indexOf(firstJoin);
			ps.getJoins().set(idx, newJoin);
		}

		rewriteAfterMerge(ps, ss, inputTables, refColumns);
		SQLUtils.rewriteRollupFunctions(ps);
	}

	/**
	 * Any outer join blocks push-down, because filtering before an outer join changes which rows
	 * are null-extended. Otherwise each WHERE conjunct that getApplicablePredicate accepts moves
	 * into the sub select. Iterating backwards while inserting at the front keeps the moved
	 * conjuncts in their original order.
	 */
	private void pushDownWhere(PlainSelect ps, SubSelect ss, Set<String> inputTableNames) throws SQLException {
		if (ps.getJoins() != null) {
			for (Join j : ps.getJoins()) {
				if (j.isOuter())
					return;
			}
		}

		if (ps.getWhere() != null) {
			PlainSelect sps = (PlainSelect) ss.getSelectBody();
			List<Expression> outerPredicates = SQLUtils.splitPredicates(ps.getWhere());
			List<Expression> innerPredicates = new ArrayList<Expression>();
			for (int i = outerPredicates.size() - 1; i >= 0; i--) {
				Expression p = outerPredicates.get(i);
				Expression cogP = getApplicablePredicate(inputTableNames, p, false);
				if (cogP != null) {
					outerPredicates.remove(i);
					innerPredicates.add(0, p);
				}
			}
			ps.setWhere(SQLUtils.concatPredicates(outerPredicates));
			sps.setWhere(SQLUtils.concatPredicates(innerPredicates));
		}
	}

	/**
	 * Decides what the merged sub select must export. It keeps references to its input tables,
	 * drops those used only inside its ON or pushed-down WHERE, and exports the rest under unique
	 * names. Each remaining outer reference is then pointed at the sub select. If nothing remains,
	 * it exports the constant 1 under a fresh C alias so its select list is not empty.
	 */
	private void rewriteAfterMerge(PlainSelect ps, SubSelect ss, Set<String> inputTables, List<Column> refColumns)
			throws SQLException {
		PlainSelect sps = (PlainSelect) ss.getSelectBody();

		// keep only the columns of the merged input tables
		for (int i = refColumns.size() - 1; i >= 0; i--) {
			if (!inputTables.contains(refColumns.get(i).getTable().getName())) {
				refColumns.remove(i);
			}
	}

		// remove columns for join on expression from column list. if they refer to other
		// tables, we should keep them
		if (sps.getJoins() != null) {
			// Columns of an ON that touches only input tables are needed only inside the sub
			// select; an ON that also touches outer tables keeps its columns exported.
			for (Join j : sps.getJoins()) {
				if (j.getOnExpression() != null) {
					boolean refOthers = false;
					for (Column c : SQLUtils.getRefColumns(j.getOnExpression())) {
						if (!inputTables.contains(c.getTable().getName())) {
							refOthers = true;
							break;
						}
	}

					if (!refOthers) {
						for (Column c : SQLUtils.getRefColumns(j.getOnExpression())) {
							for (int i = refColumns.size() - 1; i >= 0; i--) {
								// Removal is by node identity, so only the node inside the
								// predicate goes; an equal-looking reference elsewhere in the
								// outer select stays and is still exported.
								if (c == refColumns.get(i)) {
									refColumns.remove(i);
									break;
								}
	}
}
					}

				}
	}

		}

		// push down where.
		pushDownWhere(ps, ss, inputTables);

		// remove columns for where expression.
		// it should be similar to join on predicate.
		if (sps.getWhere() != null) {
			boolean refOthers = false;
			List<Column> whereColumns = SQLUtils.getRefColumns(sps.getWhere());
			for (Column c : whereColumns) {
				if (!inputTables.contains(c.getTable().getName())) {
					refOthers = true;
					break;
				}
	}

			if (!refOthers)
				for (Column c : whereColumns) {
					for (int i = refColumns.size() - 1; i >= 0; i--) {
						if (c == refColumns.get(i)) {
							refColumns.remove(i);
							break;
				}
	}

			}

		}

		// The case-insensitive comparator merges references such as a.id and A.ID into one output
		// column.
		Set<Column> refColumnSet = new TreeSet<Column>(SQLUtils.ColumnComparator.CASE_INSENSITIVE);
		refColumnSet.addAll(refColumns);
		Map<Column, Column> colMap = new TreeMap<Column, Column>(SQLUtils.ColumnComparator.CASE_INSENSITIVE);
		List<SelectItem> outputSelectItems = new ArrayList<SelectItem>();
		Set<String> outputColumnNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		if (refColumnSet.size() == 0) {
			SelectExpressionItem sei = new SelectExpressionItem();
			sei.setExpression(new LongValue(1));
			sei.setAlias(new Alias("C" + this.columnSeq.next(), true));
			outputSelectItems.add(sei);
		} else {
			for (Column c : refColumnSet) {
				if (inputTables.contains(c.getTable().getName())) {
					SelectExpressionItem sei = new SelectExpressionItem(SQLUtils.clone(c));
					String an = c.getColumnName();
					// A repeated column name gets a fresh C alias: A.ID and B.ID export as ID and,
					// say, C12.
					if (outputColumnNames.contains(an))
						an = "C" + this.columnSeq.next();
					sei.setAlias(new Alias(an));
					outputColumnNames.add(an);
					outputSelectItems.add(sei);
					// Records, for each original column, the output column that outer references
					// must now use, qualified by the sub-select alias.
					colMap.put((Column) SQLUtils.clone(c), new Column(new Table(null, ss.getAlias().getName()), an,
							SQLUtils.getJdbcDataType(sei.getExpression())));
				}
			}
		}

		sps.setSelectItems(outputSelectItems);
		// Renames the outer reference nodes in place; columns without an entry in colMap are left
		// unchanged.
		for (Column c : refColumns) {
			Column newC = colMap.get(c);
			if (newC != null) {
				c.setColumnName(newC.getColumnName());
				if (newC.getTable() == null) {
					c.setTable(null);
				} else {
					c.setTable(new Table(newC.getTable().getName()));
				}
			}
	}

	}

	/**
	 * Needs the FROM item plus at least two joins. It folds the FROM item and the first join into
	 * a new sub select and then recurses. Example: FROM S1 join S2 join S3 becomes FROM T8 join
	 * S3, where T8 is S1 join S2; the recursion then stops because only one join remains.
	 */
	private void mergeSubSelects(PlainSelect ps) throws SQLException {
		if (ps.getJoins() == null || ps.getJoins().size() < 2)
			return;
		Set<String> inputSubSelects = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		List<Column> refColumns = SQLUtils.getRefColumns(ps);
		SubSelect ss = new SubSelect();
		String ssName = "T" + this.tableSeq.next();
		ss.setAlias(new Alias(ssName));
		PlainSelect sps = new PlainSelect();
		ss.setSelectBody(sps);

		// merge the from item and the first join into a new sub select
		sps.setFromItem(ps.getFromItem());
		inputSubSelects.add(sps.getFromItem().getAlias().getName());
		List<Join> joins = new ArrayList<Join>(1);
		Join j = ps.getJoins().get(0);
		joins.add(0, j);
		inputSubSelects.add(j.getRightItem().getAlias().getName());

		sps.setJoins(joins);
		ps.setFromItem(ss);
		ps.getJoins().remove(0);

		rewriteAfterMerge(ps, ss, inputSubSelects, refColumns);
		mergeSubSelects(ps);
	}

	// Replaces a single cross join between two sub selects by an inner join on a
	// constant column added to both sides.
	private void replaceCrossJoins(PlainSelect ps) {
		ArrayList<Join> crossJoins = new ArrayList<>();
		ps.getJoins().forEach(j -> {
			if (j.isCross()) {
				crossJoins.add(j);
			}
		});
		// With no cross join there is nothing to replace.
		if (crossJoins.size() == 0) {
			return;
		}
		if (crossJoins.size() > 1) {
			throw new IllegalStateException(
					String.format("There should be only one join now, but actual number is %d.", ps.getJoins().size()));
		}
		if (!(ps.getFromItem() instanceof SubSelect)) {
			// there should be no other input
			throw new IllegalStateException(String.format("From item should be %s, but actual is %s.",
					SubSelect.class.getSimpleName(), ps.getFromItem().getClass().getSimpleName()));
		}
		if (!(ps.getJoins().get(0).getRightItem() instanceof SubSelect)) {
			// there should be no other input
			throw new IllegalStateException(String.format("Join item should be %s, but actual is %s.",
					SubSelect.class.getSimpleName(), ps.getJoins().get(0).getRightItem().getClass().getSimpleName()));
		}

		SubSelect lSubSelect = (SubSelect) ps.getFromItem();
		SubSelect rSubSelect = (SubSelect) ps.getJoins().get(0).getRightItem();

		// add column 1 to both left and right sub select
		String lColName = addColumnOne(lSubSelect.getSelectBody(), null);
		// For a set-operation body the same alias is passed down to every branch, so all branches
		// gain a column with the same name and position.
		String rColName = addColumnOne(rSubSelect.getSelectBody(), null);

		// replace the join expression
		Join j = ps.getJoins().get(0);
		// The cross join becomes an inner join on the two constant columns, which are equal on
		// every row pair and so keep the cross product.
		j.setCross(false);
		j.setInner(true);
		EqualsTo equals = new EqualsTo();
		equals.setLeftExpression(new Column(new Table(lSubSelect.getAlias().getName()), lColName));
		equals.setRightExpression(new Column(new Table(rSubSelect.getAlias().getName()), rColName));
		j.setOnExpression(equals);
	}

	// adds the constant 1 under the given alias (a new one if null) to the select body
	private String addColumnOne(SelectBody selectBody, String colName) {
		if (colName == null) {
			colName = "C" + columnSeq.next();
		}
		if (selectBody instanceof PlainSelect) {
			PlainSelect ps = (PlainSelect) selectBody;
			SelectExpressionItem sei = new SelectExpressionItem(new LongValue("1"));
			sei.setAlias(new Alias(colName));
			ps.getSelectItems().add(sei);
		} else if (selectBody instanceof SetOperationList) {
			SetOperationList soi = (SetOperationList) selectBody;
			// Every branch gets the same alias, so the combined output stays aligned across
			// branches.
			for (SelectBody sb : soi.getSelects()) {
				addColumnOne(sb, colName);
			}
		} else {
			throw new IllegalStateException(String.format("Select body should be %s or %s, but actual is %s.",
					PlainSelect.class.getSimpleName(), SetOperationList.class.getSimpleName(),
					selectBody.getClass().getSimpleName()));
		}
		return colName;
	}

	/**
	 * An ON that is wholly a dummy link predicate is left as it is; an ON that mixes link and user
	 * predicates has its link parts stripped by SQLUtils.
	 */
	private void removeDummyPredicates(PlainSelect ps) throws SQLException {
		if (ps.getJoins() == null)
			return;
		for (Join j : ps.getJoins()) {
			if (j.getOnExpression() != null) {
				if (!SQLUtils.isDummyPredicate(ps, j.getOnExpression(), linkColumnName)) {
					j.setOnExpression(SQLUtils.removeDummyPredicates(ps, j.getOnExpression(), linkColumnName));
			}
		}
	}

	}

	/**
	 * Walks depth-first, handling inner sub selects before the select that holds them, and
	 * collects names across the whole tree. A sub select whose name was already seen gets a fresh
	 * T name, and the columns of the enclosing select that used the old name are updated. Example:
	 * an outer T2 holding a nested T2 keeps the nested T2 and renames the outer one.
	 */
	private void renameSubSelects(Set<String> ssNames, SelectBody sBody) throws SQLException {
		if (sBody instanceof SetOperationList) {
			for (SelectBody sb : ((SetOperationList) sBody).getSelects()) {
				renameSubSelects(ssNames, sb);
			}
		} else if (sBody instanceof PlainSelect) {
			for (FromItem fi : SQLUtils.getChildFromItems((PlainSelect) sBody)) {
				if (fi instanceof SubSelect) {
					SelectBody subSBody = ((SubSelect) fi).getSelectBody();
					renameSubSelects(ssNames, subSBody);
					String oldName = getRefTableName(fi);
					String newName = oldName;
					if (ssNames.contains(newName)) {
						List<Column> refColumns = SQLUtils.getRefColumns(sBody);
						newName = "T" + this.tableSeq.next();
						fi.getAlias().setName(newName);
						for (Column c : refColumns) {
							if (c.getTable().getName().equalsIgnoreCase(oldName)) {
								c.getTable().setName(newName);
							}
	}

					}

					ssNames.add(newName);
				}
	}

		} else {
			throw new SQLException(SQLUtils.unsupportedSqlString(sBody));
		}
	}
	
	/**
	 * Replaces each EXISTS in the select. When one inner WHERE equality links outer items on one
	 * side to inner items on the other, that equality is removed and becomes outer-side IN (select
	 * inner-side ...), keeping NOT. Example: EXISTS (SELECT * FROM B WHERE B.K = A.K AND B.X > 0)
	 * becomes A.K IN (SELECT B.K FROM B WHERE B.X > 0). Without such an equality, it becomes
	 * (SELECT COUNT(link column) ...) >= 1.
	 */
	private void rewriteExistsExpression(final PlainSelect ps) throws SQLException {
		SQLUtils.rewriteExpression(new AExpressionRewriter() {
			@Override
			public Expression rewrite(ExistsExpression exists) throws SQLException {
				if (exists == null)
					return null;
				Expression left = null;
				Expression right = null;

				// Names of the outer select's items; each item must have an alias for this
				// mapping.
				Set<String> outerFIs = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
				outerFIs.addAll( SQLUtils.getChildFromItems(ps).stream().map(t -> t.getAlias().getName()).collect(Collectors.toSet()) );

				SubSelect ss = (SubSelect) exists.getRightExpression();
				PlainSelect sps = null;

				if (ss.getSelectBody() instanceof PlainSelect) {
					sps = (PlainSelect) ss.getSelectBody();

					Set<String> innerFIs = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

					innerFIs.addAll( SQLUtils.getChildFromItems(sps).stream().map(t -> t.getAlias().getName()).collect(Collectors.toSet()) );
					if (sps.getWhere() != null) {
						List<Expression> where = SQLUtils.splitPredicates(sps.getWhere());
						// Scans conjuncts from the last one backwards and stops at the first
						// correlation found, so the last matching equality in the WHERE is the one
						// used.
						for (int i = where.size() - 1; i >= 0; i--) {
							Expression expr = where.get(i);
							if (expr instanceof EqualsTo) {
								EqualsTo eq = (EqualsTo) expr;
								// find the equality that refers to the outer tables on one side and the inner tables on the other
								if (refTheseFromItemsOnly(eq.getLeftExpression(), outerFIs) // left is outer
										&& refTheseFromItemsOnly(eq.getRightExpression(), innerFIs)) { // right is inner
									left = eq.getLeftExpression();
									right = eq.getRightExpression();
								} else if (refTheseFromItemsOnly(eq.getRightExpression(), outerFIs) // right is outer
										&& refTheseFromItemsOnly(eq.getLeftExpression(), innerFIs)) { // left is inner
									left = eq.getRightExpression();
									right = eq.getLeftExpression();
								}
								if (left != null) {
									where.remove(i);
									// The correlation equality is dropped from the inner WHERE
									// because the IN comparison now expresses it.
									sps.setWhere(where.size() > 0 ? SQLUtils.concatPredicates(where) : null);
									break;
								}
							}
						}
					}
					if (left == null) {
						// no correlation found: replace by (SELECT COUNT(link column) ...) >= 1
						GreaterThanEquals replacement = new GreaterThanEquals();
						replacement.setRightExpression(new LongValue(1));
						
						Function countFunction = new Function();
						countFunction.setName("COUNT");
						
						Column columnToCount = new Column();
						
						// The counted column is the link column of the inner select, named by its
						// output alias when SQLUtils finds one.
						Column columnInfo = SQLUtils.getFirstColumn(sps, linkColumnName);
						String columnAlias = SQLUtils.getFirstColumnAlias(sps, linkColumnName);
						String columnName = columnAlias.equals("") ? columnInfo.getColumnName() : columnAlias;
						
						// Inside a select from a sub select, the count column is qualified by that
						// sub select's alias; otherwise by the table's catalog schema and name.
						if (SQLUtils.isSelectingFromSubSelect(sps)) {
							SubSelect subSelect = (SubSelect) sps.getFromItem();
							String subSelectAlias = subSelect.getAlias().getName(); 
							columnToCount.setColumnName(columnName);
							columnToCount.setTable(new Table(subSelectAlias, ""));
						} else {
							String tableName = columnInfo.getTable().getName();
							Table table = SQLUtils.getTable(cogClient.getCatalog(), tableName);
							columnToCount.setColumnName(columnName);
							columnToCount.setTable(new Table(table.getSchemaName(), tableName));
						}
						
						ExpressionList params = new ExpressionList();
						ArrayList<Expression> expressions = new ArrayList<>();
						expressions.add(columnToCount);
						params.setExpressions(expressions);
						
						countFunction.setParameters(params);
						SelectExpressionItem expression = new SelectExpressionItem();
						expression.setExpression(countFunction);
						ArrayList<SelectItem> selectItems = new ArrayList<>();
						selectItems.add(expression);
						
						// The count is built on a clone, so the original inner select is left as
						// it is.
						PlainSelect clonedSelect = (PlainSelect) SQLUtils.clone(sps);
						clonedSelect.setSelectItems(selectItems);
						
						SubSelect subSelect = new SubSelect();
						subSelect.setAlias(new Alias("CS" + subQueryCount));
						subSelect.setSelectBody(clonedSelect);
						
						replacement.setLeftExpression(subSelect);

						subQueryCount = subQueryCount + 1;
						// The new count select is rewritten like any nested select, with the
						// current select as its outer body.
						CognosSelectRewriter.this.rewrite(ps, subSelect.getSelectBody());
						
						return replacement;
					}

					// The inner select now returns just the inner side of the equality, which is
					// what IN compares against.
					sps.getSelectItems().clear();
					sps.getSelectItems().add(new SelectExpressionItem(right));

					CognosSelectRewriter.this.rewrite(ps, sps);
					// When the rewritten inner select returns only the literal 1 read from a sub
					// select, that item is replaced by a column that names the sub select's first
					// output alias. IN then compares against real values.
					if(ss.getSelectBody() instanceof PlainSelect) {
						PlainSelect ps = (PlainSelect)ss.getSelectBody();
						List<SelectItem> selectItems = ps.getSelectItems();
						if(selectItems != null && selectItems.size() == 1) {
							SelectItem psFirstSelectItem = selectItems.get(0);
							if (psFirstSelectItem instanceof SelectExpressionItem ) {
								SelectExpressionItem sei = (SelectExpressionItem) psFirstSelectItem;
								if (sei.getExpression() instanceof LongValue 
										&& ((LongValue)sei.getExpression()).getValue() == 1l
										&& ps.getFromItem() instanceof SubSelect) {
									SubSelect subSelect = (SubSelect)ps.getFromItem();
									if (subSelect.getSelectBody() instanceof PlainSelect) {
										PlainSelect ssPlain = (PlainSelect)subSelect.getSelectBody();
										List<SelectItem> ssPlainSelectItems = ssPlain.getSelectItems();
										if(ssPlainSelectItems != null) {
											SelectExpressionItem firstSei = (SelectExpressionItem)ssPlainSelectItems.get(0);
											SelectExpressionItem newSei = new SelectExpressionItem();
											Column newColumn = new Column();
											newColumn.setColumnName(firstSei.getAlias().getName());
											Table newTable = new Table();
											newTable.setAlias(ps.getFromItem().getAlias());
											newColumn.setTable(newTable);
											newSei.setExpression(newColumn);
											selectItems.set(0, newSei);
										}
									}
								}
							}
						}
					}
					InExpression in = new InExpression();
					in.setLeftExpression(left);
					in.setRightItemsList(ss);

					in.setNot(exists.isNot());

					return in;
				} else {
					throw new SQLException(String.format(
							"Cannot convert exists expression into a Cognos supported in expression: %s.",
							SQLUtils.toString(exists, 100)));
				}
		}

			// Columns without a table qualifier pass for any set, so an expression with no
			// qualified columns, such as a literal, qualifies as either side.
			private boolean refTheseFromItemsOnly(Expression expr, Set<String> fiNames) throws SQLException {
				for (Column c : SQLUtils.getRefColumns(expr)) {
					if (null != c.getTable() && !fiNames.contains(c.getTable().getName()))
						return false;
				}
				return true;
			}

			@Override
			public Expression rewrite(Expression expr) throws SQLException {
				return expr;
		}
		}, ps);
	}

	/**
	 * Applies a row limit to the joined result by wrapping it. A clone of the select, without
	 * limit clauses, becomes a T sub select. The outer select keeps the limit and selects each
	 * inner item by alias, and its WHERE, GROUP BY and HAVING are cleared because the clone
	 * carries them. A select that is already a single sub select needs no wrapping.
	 */
	private void wrapLimitSubSelect(PlainSelect ps) throws SQLException {
		if ((ps.getJoins() == null || ps.getJoins().size() == 0) && ps.getFromItem() instanceof SubSelect)
			return;
		SubSelect ss = new SubSelect();
		String ssName = "T" + this.tableSeq.next();
		ss.setAlias(new Alias(ssName));
		PlainSelect sps = (PlainSelect) SQLUtils.clone(ps);
		ss.setSelectBody(sps);

		sps.setTop(null);
		sps.setLimit(null);
		sps.setFetch(null);
		sps.setOffset(null);

		ps.setFromItem(ss);
		ps.setJoins(null);

		Set<String> innerAliasNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		ps.getSelectItems().clear();
		// Every select item must be an aliased SelectExpressionItem, since its alias names the
		// outer column.
		for (SelectItem si : sps.getSelectItems()) {
			SelectExpressionItem sei = (SelectExpressionItem) si;
			Alias alias = sei.getAlias();
			String outerAliasName = alias.getName();
			String innerAliasName = outerAliasName;
			// A repeated alias is renamed only inside the clone, and the outer item keeps the
			// original name. Example: two items aliased X export as X and C12, and the outer
			// select shows both as X.
			if (innerAliasNames.contains(innerAliasName.toUpperCase())) {
				innerAliasName = "C" + this.columnSeq.next();
				alias.setName(innerAliasName);
			}
			SelectExpressionItem outerSEI = new SelectExpressionItem(new Column(new Table(ssName), innerAliasName));
			outerSEI.setAlias(new Alias(outerAliasName, true));
			ps.getSelectItems().add(outerSEI);
			innerAliasNames.add(innerAliasName.toUpperCase());
		}

		ps.setWhere(null);
		ps.setGroupByColumnReferences(null);
		ps.setHaving(null);
		// Ordering moves to the outer select. Each sort expression is matched to an inner item, or
		// added as a new inner item with a C alias, and is then replaced by a reference to that
		// item's alias.
		if (ps.getOrderByElements() != null) {
			sps.setOrderByElements(null);
			for (OrderByElement obe : ps.getOrderByElements()) {
				Expression expr = obe.getExpression();
				SelectExpressionItem sei = SQLUtils.getSEIByExpression(sps, expr);
				if (sei == null) {
					sei = new SelectExpressionItem();
					sei.setExpression(SQLUtils.clone(expr));
					sei.setAlias(new Alias("C" + this.columnSeq.next(), true));
					sps.getSelectItems().add(sei);
				}
				obe.setExpression(new Column(new Table(ssName), sei.getAlias().getName()));
			}
		}

	}

	/**
	 * Puts the set-operation list into a T sub select under a new plain select, which selects each
	 * branch output by its alias. ORDER BY, LIMIT, OFFSET and FETCH move to the wrapper so they
	 * apply to the combined result. ORDER BY may hold only plain columns, which are requalified
	 * with the new alias.
	 */
	private PlainSelect wrapSetOperationList(SetOperationList set) throws SQLException {
		PlainSelect ps = new PlainSelect();
		SubSelect ss = new SubSelect();
		ss.setSelectBody(set);
		String t = "T" + this.tableSeq.next();
		ss.setAlias(new Alias(t));
		ps.setFromItem(ss);

		List<SelectItem> sis = new ArrayList<SelectItem>();
		for (SelectItem si : SQLUtils.getSelectExpressionItems(set)) {
			if (si instanceof SelectExpressionItem) {
				SelectExpressionItem sei = new SelectExpressionItem(
						new Column(new Table(t), ((SelectExpressionItem) si).getAlias().getName()));
				sis.add(sei);
			} else {
				throw new SQLException(SQLUtils.unsupportedSqlString(si));
			}
		}
		ps.setSelectItems(sis);

		if (set.getOrderByElements() != null) {
			for (OrderByElement obe : set.getOrderByElements()) {
				Expression expr = obe.getExpression();
				if (expr instanceof Column) {
					((Column) expr).setTable(new Table(t));
				} else {
					throw new SQLException(SQLUtils.unsupportedSqlString(expr));
				}
			}
			ps.setOrderByElements(set.getOrderByElements());
			set.setOrderByElements(null);
		}
		if (set.getLimit() != null) {
			ps.setLimit(set.getLimit());
			set.setLimit(null);
		}
		if (set.getOffset() != null) {
			ps.setOffset(set.getOffset());
			set.setOffset(null);
		}
		if (set.getFetch() != null) {
			ps.setFetch(set.getFetch());
			set.setFetch(null);
		}

		return ps;
	}

	/**
	 * True for LINK = LINK between two link columns. Also true for an OR of that equality with
	 * exactly two IS NULL tests on link columns, as in A.L = B.L OR (A.L IS NULL AND B.L IS NULL).
	 * Any other shape is a user join.
	 */
	private boolean isDummyJoin(PlainSelect ps, Expression expr) throws SQLException {
		if (expr instanceof EqualsTo) {
			EqualsTo eq = (EqualsTo) expr;
			if (!(eq.getLeftExpression() instanceof Column)) {
				return false;
			}
			Column c = (Column) eq.getLeftExpression();
			if (!SQLUtils.isColumn(ps, c, linkColumnName)) {
				return false;
			}
			if (!(eq.getRightExpression() instanceof Column)) {
				return false;
			}
			c = (Column) eq.getRightExpression();
			if (!SQLUtils.isColumn(ps, c, linkColumnName)) {
				return false;
			}
			return true;
		} else if (expr instanceof OrExpression) {
			OrExpression orExpr = (OrExpression) expr;
			List<Expression> left = SQLUtils.splitPredicates(orExpr.getLeftExpression());
			List<Expression> right = SQLUtils.splitPredicates(orExpr.getRightExpression());
			EqualsTo eq = null;
			List<Expression> and = null;
			if (left.size() == 1 && (left.get(0) instanceof EqualsTo)) {
				eq = (EqualsTo) left.get(0);
				if (right.size() == 2)
					and = right;
				else
					return false;
			}
			if (right.size() == 1 && (right.get(0) instanceof EqualsTo)) {
				eq = (EqualsTo) right.get(0);
				if (left.size() == 2)
					and = left;
				else
					return false;
			}
			// Reached with eq still null when neither side of the OR is a single equality; that
			// nested call then returns false.
			if (isDummyJoin(ps, eq) == false)
				return false;

			for (Expression e : and) {
				if (e instanceof IsNullExpression) {
					IsNullExpression isNull = (IsNullExpression) e;
					if (isNull.getLeftExpression() instanceof Column
							&& SQLUtils.isColumn(ps, (Column) isNull.getLeftExpression(), linkColumnName)) {
						continue;
					} else
						return false;
				} else
					return false;
			}
			return true;
		} else
			return false;
	}

	/**
	 * Looks the table up in the catalog by schema and name, and reads whether its table type is a
	 * report.
	 */
	private boolean isReportTable(Table tbl) throws SQLException {
		CognosTable cogTbl = (CognosTable) this.cogClient.getCatalog().getSchema(tbl.getSchemaName())
				.getTable(tbl.getName());
		return cogTbl.getCognosTableType().isReport();
	}

	/**
	 * Returns the upper-cased alias, or the table name when a table has no alias. Sub selects must
	 * have an alias. Upper-casing makes names from different places compare consistently.
	 */
	private String getRefTableName(FromItem fi) throws SQLException {
		if (fi instanceof Table) {
			return fi.getAlias() == null ? ((Table) fi).getName().toUpperCase()
					: fi.getAlias().getName().toUpperCase();
		} else if (fi instanceof SubSelect) {
			return fi.getAlias().getName().toUpperCase();
		} else {
			throw new SQLException(SQLUtils.unsupportedSqlString(fi));
		}
	}

	/**
	 * Decides whether a predicate can move into a merged sub select with the given input tables.
	 * For relational sources, every referenced table must be an input: with inputs {A, B}, A.X =
	 * B.Y moves and A.X = C.Z does not. For multidimensional sources, exactly one input table must
	 * be referenced, and the base class decides the rest.
	 */
	@Override
	protected Expression getApplicablePredicate(Set<String> inputTableNames, Expression expr, boolean leadingNot)
			throws SQLException {
		if (expr == null)
			return null;

		// Extract all the tables names from expression.
		TreeSet<String> refTables = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (Column c : SQLUtils.getRefColumns(expr)) {
			refTables.add(c.getTable().getName());
		}

		// A predicate with no columns references no tables, so here it passes, while the
		// multidimensional branch below rejects it because its table count is 0.
		if (cogClient.getCatalog().getDataSourceQueryType().equals(DataSourceQueryType.relational)) {
			if (!inputTableNames.containsAll(refTables)) {
				return null;
			} else
				return expr;
		}
		// Multi-Dimensional Use Case

		// Case where the expression is referring more than one table.
		if (refTables.size() != 1) {
			return null;
		}

		if (!inputTableNames.containsAll(refTables)) {
			return null;
		}

		return super.getApplicablePredicate(inputTableNames, expr, leadingNot);
	}

}
