package com.norrirex.jdbc;

import com.norrirex.util.NamedObjectList;

import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import net.sf.jsqlparser.expression.Expression;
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
 * Finds out any missing properties of any referenced columns from a login
 * catalog.
 * 
 * @param <T>
 *            An object extends JdbcColumn.
 */
public class SelectEnhancer<T extends JdbcColumn> {
	/**
	 * Converted catalog columns, keyed by schema name and then by table name. It is replaced on
	 * every call to enhance.
	 */
	private Map<String, Map<String, NamedObjectList<Column>>> database = null;
	/**
	 * Tables visible in the select body being walked, keyed case-insensitively by alias.
	 * enhanceSelectBody replaces it on entry and restores it on return, so the rewriter always
	 * resolves against the current scope.
	 */
	private Map<String /* alias */, NamedObjectList<Column>> fromTables = null;
	private IColumnEnhancer<T> colEnhancer;
	private AExpressionRewriter exprRewriter = new AExpressionRewriter() {
		@Override
		public SubSelect rewrite(SubSelect ss) throws SQLException {
			// A sub select inside an expression starts from the enclosing scope, so it can resolve
			// correlated references to outer aliases.
			enhanceSelectBody(ss.getSelectBody(), fromTables);
			return ss;
		}

		public Expression rewrite(Expression expr) throws SQLException {
			if (expr == null) {
				return null;
			}
			if (expr instanceof Column) {
				Column c = (Column) expr;
				// A column is looked up by its table name as an alias in the current scope. This
				// matches because registered columns carry the alias as their table name.
				Column src = fromTables.get(c.getTable().getName()).get(c.getColumnName());
				colEnhancer.copyProperties(src, c);
			}
			return expr;
		}
	};

	public SelectEnhancer() {
		super();
	}

	/**
	 * Synchronized because database, fromTables and colEnhancer are instance state shared across
	 * the whole recursive walk.
	 */
	public synchronized void enhance(SelectBody sBody, JdbcCatalog<T> jCatalog, IColumnEnhancer<T> colEnhancer)
			throws SQLException {
		// Transforms all JdbcColumns of the catalog into SqlColumns.
		database = SQLUtils.convertToSqlColumn(jCatalog, sBody, colEnhancer);
		// Must be set before the walk, because the rewriter uses it for every resolved column.
		this.colEnhancer = colEnhancer;
		// Goes through and enhance each sub select statement in sBody.
		enhanceSelectBody(sBody, new TreeMap<String, NamedObjectList<Column>>(String.CASE_INSENSITIVE_ORDER));
	}

	/**
	 * 
	 * @param sBody              The SelectBody object to enhance.
	 * @param outerContextTables SqlTable Objects keyed by table alias referenced in
	 *                           outer context.
	 * @throws SQLException
	 */
	private void enhanceSelectBody(SelectBody sBody, Map<String, NamedObjectList<Column>> outerContextTables)
			throws SQLException {
		// Referenced names.
		fromTables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// Puts references from outer context.
		fromTables.putAll(outerContextTables);

		// Each branch starts from this level's scope. The restore at the end of the recursive call
		// keeps one branch's aliases out of the next branch.
		if (sBody instanceof SetOperationList) {
			// Enhances each select of the set operation.
			for (SelectBody subSBody : ((SetOperationList) sBody).getSelects()) {
				enhanceSelectBody(subSBody, fromTables);
			}

		} else if (sBody instanceof PlainSelect) {
			// FROM items are handled first so that every alias is registered before select items,
			// WHERE, GROUP BY, HAVING and ORDER BY are resolved.
			PlainSelect ps = (PlainSelect) sBody;
			// Enhance every table and sub select.
			enhanceFromItems(ps);
			// Applies to each sub expression in the select items.
			enhanceSelectItems(ps);
			// Applies to each sub expression in the WHERE clause.
			enhanceWhere(ps);

			// Applies to GROUP BY column list.
			enhanceGroupBy(ps);
			// Applies to each sub expression in the HAVING clause.
			enhanceHaving(ps);
			// Applies to ORDER BY column list.
			enhanceOrderBy(ps);

		} else {
			throw new SQLException(SQLUtils.unsupportedSqlString(sBody));
		}
		// Restores the caller's scope, so aliases registered in this body stay out of sibling
		// bodies.
		fromTables = outerContextTables;
	}

	/**
	 * Enhances all columns in the tables and sub selects in FROM clause and JOIN
	 * clauses.
	 * 
	 * @param ps
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	private void enhanceFromItems(PlainSelect ps) throws SQLException {
		enhanceFromItem(ps.getFromItem());

		// Treats JOIN from left to right as in the query.
		if (ps.getJoins() != null) {
			for (@SuppressWarnings("rawtypes")
					Join j : ps.getJoins()) {
				enhanceFromItem(j.getRightItem());
				// ON is resolved after its right item is registered. It sees the FROM item and
				// joins up to this one, not later joins.
				enhanceExpression(j.getOnExpression());
			}
		}
	}

	/**
	 * Enhances the columns of a single table or a sub select.
	 * 
	 * @param fi
	 * @throws SQLException
	 */
	private void enhanceFromItem(FromItem fi) throws SQLException {
		// Something like Select ... FROM T [ JOIN T2 ...].
		if (fi instanceof Table) {
			Table t = (Table) fi;

			NamedObjectList<Column> columns = new NamedObjectList<Column>();

			// The table must exist in the converted catalog under its schema and name.
			for (Column c : database.get(t.getSchemaName()).get(t.getName()).values()) {
				// Makes a copy of column from database and uses alias as table name.
				Column copy = c.copy();
				// Requires the table to carry an alias. Copies take the alias as table name so
				// that lookups by alias find them.
				copy.getTable().setName(t.getAlias().getName());
				columns.add(copy.getColumnName(), copy);
			}
			// Registers the columns under the table alias.
			fromTables.put(fi.getAlias().getName(), columns);

		} else if (fi instanceof SubSelect) {
			// Something like ... FROM (...) AS T [ JOIN T2 ...].
			SubSelect ss = (SubSelect) fi;
			enhanceSubSelect(ss);

		} else if (fi instanceof SubJoin) {
			// Something like ... FROM (... JOIN ...) AS T [ JOIN T2 ...].
			SubJoin sj = (SubJoin) fi;
			enhanceSubJoin(sj);

		} else {
			// Other include LATERAL, TABLE FUNCTION and etc. Not supported yet!
			throw new SQLException(SQLUtils.unsupportedSqlString(fi));
		}
	}

	/**
	 * Enhances the select columns of a sub select and use them as columns of the
	 * table T in statement like: ... FROM (...) AS T [ JOIN T2 ...].
	 * 
	 * @param ss
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	private void enhanceSubSelect(SubSelect ss) throws SQLException {
		NamedObjectList<Column> table = new NamedObjectList<Column>();
		SelectBody sBody = ss.getSelectBody();
		// The body is enhanced first so its expressions carry properties before they populate the
		// derived columns. fromTables is restored to the same map afterwards, so the put below
		// lands in the current scope.
		enhanceSelectBody(sBody, fromTables);

		// Only direct select expression items become columns.
		for (Object si : SQLUtils.getSelectExpressionItems(sBody)) {
			// Every item must have an alias, which becomes the column name. For example, "SELECT
			// a.x AS total ... AS s" yields column s.total.
			SelectExpressionItem sei = (SelectExpressionItem) si;
			String n = sei.getAlias().getName();
			Column c = new Column(new Table(ss.getAlias().getName()), n, SQLUtils.getJdbcDataType(sei.getExpression()));
			colEnhancer.populateProperties(sei.getExpression(), c);
			table.add(n, c);
		}
		fromTables.put(ss.getAlias().getName(), table);
	}

	/**
	 * Enhances the columns of tables in the sub join, and applies the join ON
	 * expression.
	 * 
	 * @param sj
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	private void enhanceSubJoin(SubJoin sj) throws SQLException {
		// Works on left part of sub join.
		enhanceFromItem(sj.getLeft());
		// Only the single join of the sub join is handled, after its left item.
		enhanceFromItem(sj.getJoin().getRightItem());
		enhanceExpression(sj.getJoin().getOnExpression());
	}

	/**
	 * Enhances the expressions of select items in a query body.
	 * 
	 * @param ps
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	private void enhanceSelectItems(PlainSelect ps) throws SQLException {
		// Only expression items are accepted; star items must already be expanded.
		for (SelectItem si : ps.getSelectItems()) {
			if (si instanceof SelectExpressionItem) {
				SelectExpressionItem sei = (SelectExpressionItem) si;
				enhanceExpression(sei.getExpression());

			} else {
				// AllColumns or AllTableColumns should have been expanded before.
				throw new SQLException(String.format("'%s' should have been expended.", si));
			}
		}
	}

	/**
	 * Enhances the WHERE expression of a query.
	 * 
	 * @param ps
	 * @throws SQLException
	 */
	private void enhanceWhere(PlainSelect ps) throws SQLException {
		if (ps.getWhere() != null) {
			enhanceExpression(ps.getWhere());
		}
	}

	/**
	 * Process the Group By clause and enhance columns in them.
	 * 
	 * @param ps
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	private void enhanceGroupBy(PlainSelect ps) throws SQLException {
		if (ps.getGroupByColumnReferences() != null) {
			for (Expression expr : ps.getGroupByColumnReferences()) {
				enhanceExpression(expr);
			}
		}
	}

	/**
	 * Enhances the HAVING expression of a query.
	 * 
	 * @param ps
	 * @throws SQLException
	 */
	private void enhanceHaving(PlainSelect ps) throws SQLException {
		if (ps.getHaving() != null) {
			enhanceExpression(ps.getHaving());
		}
	}

	/**
	 * Enhances all order by expressions, skipping references to select
	 * expressions by alias or index.
	 * 
	 * @param ps
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	private void enhanceOrderBy(PlainSelect ps) throws SQLException {
		if (ps.getOrderByElements() != null) {
			for (OrderByElement obe : ps.getOrderByElements()) {
				Expression expr = obe.getExpression();
				// References select expression item by alias or indexed
				if (expr instanceof Column && (((Column) expr).getTable() == null
						|| ((Column) expr).getTable().getName() == null)) {
					continue;
				}
				enhanceExpression(obe.getExpression());
			}
		}
	}

	/**
	 * Enhances an expression, all columns will be updated with missing properties.
	 * 
	 * @param expr
	 * @throws SQLException
	 */
	private void enhanceExpression(Expression expr) throws SQLException {
		if (expr == null) {
			return;
		}
		// The rewriter visits each sub expression and fills in properties of every column it
		// meets.
		SQLUtils.rewriteExpression(exprRewriter, expr);
	}

}
