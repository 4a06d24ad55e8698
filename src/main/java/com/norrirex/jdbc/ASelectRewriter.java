/*
 * Decides whether a parsed select refers to database columns other than the link column, and
 * rewrites select trees around that column. refDatabaseColumns walks select lists, WHERE and
 * HAVING clauses, FROM items and join ON clauses, deferring each expression test to
 * SQLUtils.refDatabaseColumns. changeToDualTable turns every real table into SESSION.DUAL, drops
 * items and conjuncts that refer to database columns, and then replaces link columns with 1.
 * replaceLinkColumns and replaceLinkColumnsInFilters swap link-column references for a given
 * expression, and getApplicablePredicate keeps only predicates that compare columns of known
 * tables with literals.
 */
package com.norrirex.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.OldOracleJoinBinaryExpression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;

public abstract class ASelectRewriter implements ISelectRewriter {

	/**
	 * Compared case-insensitively with column names by every check and rewrite here; nothing in
	 * this class assigns it, and it must be non-null before any call because toLowerCase and
	 * equalsIgnoreCase are called on it.
	 */
	protected String linkColumnName;

	// find if it references database columns (that can't be pushed down) in any part of the sql
	protected boolean refDatabaseColumns(SelectBody sBody) throws SQLException {
		// also checking the where sections, and any from sections that don't have the db column
		return selectDatabaseColumns(sBody) || filterDatabaseColumns(sBody);
	}

	/**
	 * For a set operation this is true if any branch is true; for a plain select it tests each
	 * select item and then also runs the filter checks.
	 */
	private boolean selectDatabaseColumns(SelectBody sBody) throws SQLException {
		if (sBody instanceof SetOperationList) {
			SetOperationList set = (SetOperationList) sBody;
			for (SelectBody sb : set.getSelects()) {
				if (selectDatabaseColumns(sb))
					return true;
			}
			return false;
		} else if (sBody instanceof PlainSelect) {
			PlainSelect ps = (PlainSelect) sBody;
			for (SelectItem si : ps.getSelectItems()) {
				// Each select item must be a SelectExpressionItem, or this cast throws
				// ClassCastException.
				SelectExpressionItem sei = (SelectExpressionItem) si;
				if (SQLUtils.refDatabaseColumns(ps, sei.getExpression(), linkColumnName))
					return true;
			}
			if (filterDatabaseColumns(sBody)) {
				return true;
			}
			return false;
		} else {
			// Any other body kind becomes an SQLException carrying the text from
			// SQLUtils.unsupportedSqlString.
			throw new SQLException(SQLUtils.unsupportedSqlString(sBody));
		}
	}

	/**
	 * Checks WHERE, then HAVING, then the FROM item, then each join, and stops at the first hit; a
	 * null WHERE, HAVING or join list is skipped.
	 */
	private boolean filterDatabaseColumns(SelectBody sBody) throws SQLException {
		if (sBody instanceof SetOperationList) {
			SetOperationList set = (SetOperationList) sBody;
			for (SelectBody sb : set.getSelects()) {
				if (filterDatabaseColumns(sb))
					return true;
			}
			return false;
		} else if (sBody instanceof PlainSelect) {
			PlainSelect ps = (PlainSelect) sBody;
			if ((ps.getWhere() != null) && (SQLUtils.refDatabaseColumns(ps, ps.getWhere(), linkColumnName))) {
				return true;
			}
			if ((ps.getHaving() != null) && (SQLUtils.refDatabaseColumns(ps, ps.getHaving(), linkColumnName))) {
				return true;
			}
			if (filterDatabaseColumns(ps.getFromItem()))
				return true;
			if (ps.getJoins() != null) {
				for (Join j : ps.getJoins()) {
					// A join counts if its right item holds such columns or its ON clause names
					// anything besides the link column.
					if (filterDatabaseColumns(j.getRightItem()) || doesJoinReferenceRealColumns(j)) {
						return true;
					}
				}
			}
			return false;
		} else {
			throw new SQLException(SQLUtils.unsupportedSqlString(sBody));
		}
	}

	/**
	 * Works on the ON clause text: it splits on "=", counts the pieces whose lower-cased text
	 * contains the link column name, and returns true if any piece lacks it. With link column
	 * LINK, "A.LINK = B.LINK" gives two pieces, both matching, so false; "A.LINK = B.LINK AND A.X
	 * = B.Y" gives three pieces, the last " B.Y" lacks LINK, so true. A join with no ON clause
	 * returns false.
	 */
	private boolean doesJoinReferenceRealColumns(Join j)
	{
		//check to see that the join references columns other than the link column
		if (j.getOnExpression() == null)
			return false;
		String[] onExpression = (j.getOnExpression()).toString().split("=");
			
		int linkColumnCount=0;
	
		for(String side : onExpression)
		{
			if(side.toLowerCase().contains(linkColumnName.toLowerCase()))
				linkColumnCount++;
		}
			
		return linkColumnCount < onExpression.length;
	}
	
	/**
	 * A plain table adds nothing, a subselect is checked as a full body, and a subjoin checks its
	 * left item and its join's right item.
	 */
	private boolean filterDatabaseColumns(FromItem fi) throws SQLException {
		if (fi instanceof Table) {
			// do nothing
			return false;
		} else if (fi instanceof SubSelect) {
			return filterDatabaseColumns(((SubSelect) fi).getSelectBody());
		} else if (fi instanceof SubJoin) {
			return filterDatabaseColumns(((SubJoin) fi).getLeft()) || filterDatabaseColumns(((SubJoin) fi).getJoin().getRightItem());
		} else {
			throw new SQLException(SQLUtils.unsupportedSqlString(fi));
		}
	}
	
	// replace real table with dual, remove all columns from the selection and from
	// the criteria
	protected void changeToDualTable(SelectBody sBody, SQLUtils.Sequence tblSeq, SQLUtils.Sequence colSeq) throws SQLException {
		// Each branch of a set operation is rewritten, and the set's ORDER BY is cleared.
		if (sBody instanceof SetOperationList) {
			SetOperationList set = (SetOperationList) sBody;
			for (SelectBody subSBody : set.getSelects()) {
				changeToDualTable(subSBody, tblSeq, colSeq);
			}
			// discard order by for set operation
			set.setOrderByElements(null);
		} else if (sBody instanceof PlainSelect) {
			PlainSelect ps = (PlainSelect) sBody;
			// From items are rewritten before the select list is filtered, so column qualifiers
			// already point at the new T aliases.
			for (FromItem fi : SQLUtils.getChildFromItems(ps)) {
				changeToDualTable(ps, fi, tblSeq, colSeq);
			}
			List<SelectItem> sis = ps.getSelectItems();
			// Walks backwards so that removing index i leaves the indexes still to be visited
			// unchanged.
			for (int i = sis.size() - 1; i >= 0; i--) {
				// remove all selected expressions referencing real table
				// columns
				SelectExpressionItem sei = (SelectExpressionItem) sis.get(i);
				if (SQLUtils.refDatabaseColumns(ps, sei.getExpression(), linkColumnName)) {
					sis.remove(i);
				}
			}
			ps.setSelectItems(sis);
			// Rewrites the from items a second time: each DUAL table gets a further alias from
			// tblSeq and remaining columns qualified with the previous alias move to it, and
			// subselects are rewritten again.
			for (FromItem fi : SQLUtils.getChildFromItems(ps)) {
				changeToDualTable(ps, fi, tblSeq, colSeq);
			}
			// A select with no items left gets "1 AS Cn"; if colSeq.next() returns 3 the item is
			// "1 AS C3".
			if (sis.size() == 0) {
				// If nothing is selected, select one constant expression.
				SelectExpressionItem sei = new SelectExpressionItem(new LongValue("1"));
				sei.setAlias(new Alias("C" + colSeq.next()));
				sis.add(sei);
			}
			if (ps.getWhere() != null) {
				// The WHERE clause is split into conjuncts, each one referring to database columns
				// is dropped (again walking backwards), and the rest are joined back by
				// SQLUtils.concatPredicates.
				List<Expression> where = SQLUtils.splitPredicates(ps.getWhere());
				for (int i = where.size() - 1; i >= 0; i--) {
					if (SQLUtils.refDatabaseColumns(ps, where.get(i), linkColumnName))
						where.remove(i);
				}
				ps.setWhere(SQLUtils.concatPredicates(where));
			}

			// GROUP BY, HAVING and ORDER BY are cleared whatever they refer to.
			ps.setGroupByColumnReferences(null);
			ps.setHaving(null);
			ps.setOrderByElements(null);

			// Runs last, after removals, so only link columns in the kept items and predicates
			// become the constant 1.
			replaceLinkColumns(ps, new LongValue(1));
		} else {
			throw new SQLException(SQLUtils.unsupportedSqlString(sBody));
		}
	}

	/**
	 * A table is renamed in place, and column references found by SQLUtils.getRefColumns are
	 * retargeted to the new alias; subselects recurse through the body rewrite and subjoins
	 * through both sides.
	 */
	private void changeToDualTable(PlainSelect ps, FromItem fi, SQLUtils.Sequence tblSeq, SQLUtils.Sequence colSeq) throws SQLException {
		if (fi instanceof Table) {
			// Columns are collected before the table is renamed, while oldAliasName still matches
			// their qualifiers.
			List<Column> refColumns = SQLUtils.getRefColumns(ps);
			Table tbl = (Table) fi;
			String oldAliasName = (tbl.getAlias() == null) ? tbl.getName() : tbl.getAlias().getName();
			String newAliasName = "T" + tblSeq.next();
			tbl.setDatabase(null);
			tbl.setSchemaName("SESSION");
			tbl.setName("DUAL");
			tbl.setAlias(new Alias(newAliasName, true));

			// Unqualified columns and those qualified with the old alias or name move to the new
			// alias; with "FROM ITEMS I" and tblSeq giving 1, the table prints as SESSION.DUAL AS
			// T1 and both "I.PRICE" and "PRICE" become "T1.PRICE".
			for (Column c : refColumns) {
				if ((c.getTable() == null) || (c.getTable().getName() == null)
						|| (c.getTable().getName().equalsIgnoreCase(oldAliasName))) {
					c.setTable(new Table(newAliasName));
				}
			}
		} else if (fi instanceof SubSelect) {
			changeToDualTable(((SubSelect) fi).getSelectBody(), tblSeq, colSeq);
		} else if (fi instanceof SubJoin) {
			SubJoin sj = (SubJoin) fi;
			changeToDualTable(ps, sj.getLeft(), tblSeq, colSeq);
			changeToDualTable(ps, sj.getJoin().getRightItem(), tblSeq, colSeq);
		} else {
			throw new SQLException(SQLUtils.unsupportedSqlString(fi));
		}
	}

	/**
	 * Subselects in the FROM list are handled first, recursing through set operations, and then
	 * every expression in ps goes through the rewriter.
	 */
	protected void replaceLinkColumns(final PlainSelect ps, final Expression replacement) throws SQLException {
		for (FromItem fi : SQLUtils.getChildFromItems(ps)) {
			if (fi instanceof SubSelect) {
				replaceLinkColumnsInBody(((SubSelect) fi).getSelectBody(), replacement);
			}
		}

		AExpressionRewriter rewriter = new AExpressionRewriter() {
			@Override
			public Expression rewrite(Expression expr) throws SQLException {
				// A Column whose name equals the link column, ignoring case and any table
				// qualifier, is replaced by the result of SQLUtils.clone(replacement); all other
				// expressions are returned unchanged.
				if ((expr != null) && (expr instanceof Column) && (linkColumnName.equalsIgnoreCase(((Column) expr).getColumnName()))) {
					expr = SQLUtils.clone(replacement);
				}
				return expr;
			}
		};

		SQLUtils.rewriteExpression(rewriter, ps);
	}

	private void replaceLinkColumnsInBody(SelectBody sBody, Expression replacement) throws SQLException {
		if (sBody instanceof SetOperationList) {
			for (SelectBody sb : ((SetOperationList) sBody).getSelects()) {
				replaceLinkColumnsInBody(sb, replacement);
			}
		} else if (sBody instanceof PlainSelect) {
			replaceLinkColumns((PlainSelect) sBody, replacement);
		} else {
			throw new SQLException(SQLUtils.unsupportedSqlString(sBody));
		}
	}
	
	/**
	 * Unlike replaceLinkColumns, only WHERE and HAVING are rewritten, but nested subselects and
	 * EXISTS bodies reached from them are rewritten too, using this same rewriter.
	 */
	protected void replaceLinkColumnsInFilters(SelectBody sBody, Expression replacement) throws SQLException {
		AExpressionRewriter rewriter = new AExpressionRewriter() {
			@Override
			public Expression rewrite(Expression expr) throws SQLException {
				if ((expr != null) && (expr instanceof Column) && (linkColumnName.equalsIgnoreCase(((Column) expr).getColumnName()))) {
					expr = SQLUtils.clone(replacement);
				}
				return expr;
			}

			@Override
			public SubSelect rewrite(SubSelect ss) throws SQLException {
				replaceLinkColumnsInFilters(ss.getSelectBody(), replacement, this);
				return ss;
			}

			@Override
			public Expression rewrite(ExistsExpression exists) throws SQLException {
				// The right side of an EXISTS must be a SubSelect, or this cast fails.
				SubSelect ss = (SubSelect) exists.getRightExpression();
				replaceLinkColumnsInFilters(ss.getSelectBody(), replacement, this);
				exists.setRightExpression(ss);
				return exists;
			}
		};
		replaceLinkColumnsInFilters(sBody, replacement, rewriter);
	}

	private void replaceLinkColumnsInFilters(SelectBody sBody, Expression replacement, AExpressionRewriter rewriter) throws SQLException {
		if (sBody instanceof SetOperationList) {
			SetOperationList set = (SetOperationList) sBody;
			for (SelectBody subSBody : set.getSelects()) {
				replaceLinkColumnsInFilters(subSBody, replacement, rewriter);
			}
		} else if (sBody instanceof PlainSelect) {
			PlainSelect ps = (PlainSelect) sBody;
			SQLUtils.rewriteExpression(rewriter, ps.getWhere());
			SQLUtils.rewriteExpression(rewriter, ps.getHaving());
		} else {
			throw new SQLException(SQLUtils.unsupportedSqlString(sBody));
		}
	}

	/**
	 * Returns expr, with operand parentheses stripped in place, if it is built from AND, OR and
	 * NOT over simple column-versus-literal tests whose tables all appear in inputTableNames;
	 * otherwise it returns null. One failing part anywhere makes the whole result null, and
	 * leadingNot flips at each NOT.
	 */
	protected Expression getApplicablePredicate(Set<String> inputTableNames, Expression expr, boolean leadingNot) throws SQLException {
		if (expr == null) {
			return null;
		}
		TreeSet<String> tns = SQLUtils.getRefColumnTableNames(expr);
		// An expression with no column references yields an empty set and passes here, but it then
		// fails at the leaf test below because no column is found.
		if (!inputTableNames.containsAll(tns)) { // not all tables referenced in
													// this expression are
													// present
			return null;
		}
		expr = SQLUtils.trimParenthesis(expr);
		if ((expr instanceof AndExpression) || (expr instanceof OrExpression)) {
			BinaryExpression biExpr = (BinaryExpression) expr;
			expr = getApplicablePredicate(inputTableNames, biExpr.getLeftExpression(), leadingNot);
			if (expr == null)
				return null;
			// After trimming, "(A=1 OR B=2) AND C=3" would lose its grouping, so an OR placed
			// under an AND is wrapped in a new Parenthesis.
			if ((biExpr instanceof AndExpression) && (expr instanceof OrExpression)) {
				biExpr.setLeftExpression(new Parenthesis(expr));
			} else {
				biExpr.setLeftExpression(expr);
			}
			expr = getApplicablePredicate(inputTableNames, biExpr.getRightExpression(), leadingNot);
			if (expr == null)
				return null;
			if ((biExpr instanceof AndExpression) && (expr instanceof OrExpression)) {
				biExpr.setRightExpression(new Parenthesis(expr));
			} else {
				biExpr.setRightExpression(expr);
			}
			return biExpr;
		}
		if (expr instanceof NotExpression) {
			NotExpression ne = (NotExpression) expr;
			expr = getApplicablePredicate(inputTableNames, ne.getExpression(), !leadingNot);
			if (expr == null)
				return null;
			return ne;
		}
		expr = SQLUtils.trimParenthesis(expr);
		Column col = null;
		List<Expression> values = new ArrayList<>();
		// Only a column on the left counts: "PRICE > 5" yields column PRICE and value 5, while "5
		// < PRICE" leaves col null and returns null.
		if ((expr instanceof GreaterThan) || (expr instanceof GreaterThanEquals) || (expr instanceof MinorThan)
				|| (expr instanceof MinorThanEquals) || (expr instanceof EqualsTo) || (expr instanceof NotEqualsTo)) {
			OldOracleJoinBinaryExpression oojbe = (OldOracleJoinBinaryExpression) expr;
			Expression left = SQLUtils.trimParenthesis(oojbe.getLeftExpression());
			Expression right = SQLUtils.trimParenthesis(oojbe.getRightExpression());
			oojbe.setLeftExpression(left);
			oojbe.setRightExpression(right);
			if (left instanceof Column) {
				col = (Column) left;
			}
			values.add(right);
		} else if (expr instanceof Between) {
			Between btw = (Between) expr;
			Expression left = SQLUtils.trimParenthesis(btw.getLeftExpression());
			Expression start = SQLUtils.trimParenthesis(btw.getBetweenExpressionStart());
			Expression end = SQLUtils.trimParenthesis(btw.getBetweenExpressionEnd());
			btw.setLeftExpression(left);
			btw.setBetweenExpressionStart(start);
			btw.setBetweenExpressionEnd(end);
			if (left instanceof Column) {
				col = (Column) left;
			}
			values.add(start);
			values.add(end);
		} else if (expr instanceof IsNullExpression) {
			IsNullExpression ine = (IsNullExpression) expr;
			Expression left = SQLUtils.trimParenthesis(ine.getLeftExpression());
			ine.setLeftExpression(left);
			if (left instanceof Column) {
				col = (Column) left;
			}
		} else if (expr instanceof LikeExpression) {
			LikeExpression like = (LikeExpression) expr;
			Expression left = SQLUtils.trimParenthesis(like.getLeftExpression());
			like.setLeftExpression(left);
			if (left instanceof Column) {
				col = (Column) left;
			}
			// The LIKE pattern is checked as a value, so only a string literal pattern passes.
			values.add(like.getRightExpression());
		} else if (expr instanceof InExpression) {
			InExpression ie = (InExpression) expr;
			Expression left = SQLUtils.trimParenthesis(ie.getLeftExpression());
			ie.setLeftExpression(left);
			if (left instanceof Column) {
				col = (Column) left;
			}
			// IN list members come from SQLUtils.getExpressions, and each must be a literal.
			values.addAll(SQLUtils.getExpressions(ie.getRightItemsList()));
		}
		if (col != null) {
			boolean valuesOnly = true;
			// For "PRICE BETWEEN 1 AND 10" the values are the two LongValues, so the expression is
			// returned; "PRICE > COST" has a Column value and gives null. IS NULL has no values
			// and passes whenever its left side is a column.
			for (Expression v : values) { // only literal values are accepted
				if (!(v instanceof LongValue) && !(v instanceof DoubleValue) && !(v instanceof DateValue)
						&& !(v instanceof TimeValue) && !(v instanceof TimestampValue) && !(v instanceof StringValue)) {
					valuesOnly = false;
					break;
				}
			}
			if (valuesOnly) {
				return expr;
			}
		}
		// Any other expression kind, or a test without a column on the left, is not applicable.
		return null;
	}
}
