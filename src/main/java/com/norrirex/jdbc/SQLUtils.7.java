package com.norrirex.jdbc;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.BooleanFunction;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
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
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubSelect;

public class SQLUtils {

	private static HashMap<String,AFunctionHelper> fhMap;
	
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

	public static String getAliasNameByExpression(SelectBody sBody, Expression expr)
			throws SQLException {
		if (sBody instanceof SetOperationList) {
			SetOperationList set = (SetOperationList) sBody;
			return getAliasNameByExpression((SelectBody) set.getSelects().get(0), expr);
		} else if (sBody instanceof PlainSelect) {
			PlainSelect ps = (PlainSelect) sBody;
			for (SelectItem si : (List<SelectItem>) ps.getSelectItems()) {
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

	public static String getAliasNameByColumnIndex(SelectBody sBody, int index)
			throws SQLException {
		if (sBody instanceof SetOperationList) {
			SetOperationList set = (SetOperationList) sBody;
			return getAliasNameByColumnIndex((SelectBody) set.getSelects().get(0), index);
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

	public static boolean isSamplingQuery(SelectBody sBody) throws SQLException {
		return isSamplingQuery(null, sBody);
	}

	private static boolean isSamplingQuery(PlainSelect pSelect, SelectBody sBody)
			throws SQLException {
		if (sBody instanceof SetOperationList) {
			SetOperationList sol = (SetOperationList) sBody;
			if (sol.getOrderByElements() != null && sol.getOrderByElements().size() != 0) {
				return false;
			}
			for (SelectBody sb : (List<SelectBody>) sol.getSelects()) {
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

	public static class Sequence {
		int seq;

		public Sequence() {
			this.seq = -1;
		}

		public Sequence(int start) {
			this.seq = start;
		}

		public synchronized void set(int s) {
			if (s < this.seq) {
				throw new IllegalArgumentException(String.format(
						"%d is less than current sequence %d.", s, this.seq));
			}
			this.seq = s;
		}

		public synchronized int get() {
			return this.seq;
		}

		public synchronized int next() {
			return ++this.seq;
		}

		public synchronized String toString() {
			return getClass().getSimpleName() + "[ seq=" + this.seq + " ]";
		}
	}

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
		expr = trimParenthesis(expr);
		if ((expr instanceof GreaterThan) || (expr instanceof GreaterThanEquals)
				|| (expr instanceof MinorThan) || (expr instanceof MinorThanEquals)
				|| (expr instanceof EqualsTo) || (expr instanceof NotEqualsTo)) {
			OldOracleJoinBinaryExpression cmp = (OldOracleJoinBinaryExpression) expr;
			// swap if leftExr doesn't have column but rightExpr does
			if ((getRefColumns(cmp.getLeftExpression()).size() == 0)
					&& (getRefColumns(cmp.getRightExpression()).size() > 0)) {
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
			Expression e = getTableauWildcardExpressoin(cmp, leadingNot);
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
	
	private static class TrimCaseHelper {
		private Expression removeTrimAndCase(Expression expr) {
			while (expr instanceof Function || expr instanceof Parenthesis) {
				if (expr instanceof Function) {
					Function f = (Function) expr;
					String name = f.getName().toUpperCase();
					if (name.equals("LCASE") || name.equals("UCASE") || name.equals("LCASE")
							|| name.equals("UCASE") || name.equals("LTRIM") || name.equals("RTRIM")
							|| name.equals("TRIM")) {
						expr = (Expression) f.getParameters().getExpressions().get(0);
						continue;
					}
					return expr;
				}
				expr = ((Parenthesis) expr).getExpression();
			}
			return expr;
		}
	}
	
	private static final TrimCaseHelper TC_HELPER;
	
	// Rewrites CASE ... ELSE SUBSTRING/SUBSTR(col, start, CHAR_LENGTH('str')) END = 'str'
	// as STARTS_WITH / ENDS_WITH(col, 'str')
	private static Expression getTableauWildcardExpressoin(Expression expr, boolean leadingNot) throws SQLException {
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
				: (List<Expression>) f.getParameters().getExpressions();
		Expression subject = trimParenthesis((Expression) params.get(0));
		Expression start = trimParenthesis((Expression) params.get(1));
		if ((start instanceof CaseExpression) && ((CaseExpression) start).getElseExpression() != null) {
			start = ((CaseExpression) start).getElseExpression();
		}
		Expression length = trimParenthesis((Expression) params.get(2));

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
			bFunc.setNot(
					(((Object) oojbe instanceof EqualsTo) && leadingNot)
							|| (((Object) oojbe instanceof NotEqualsTo) && !leadingNot));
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
				if ((one instanceof LongValue) && ((LongValue) one).getValue() == 1L
						&& (lenCol instanceof Function)
						&& ((Function) lenCol).getName().toUpperCase().equals("CHAR_LENGTH")
						&& (TC_HELPER.removeTrimAndCase((Expression) ((Function) lenCol).getParameters()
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


	public static Function normalizeFunction(Function f) throws SQLException {
		AFunctionHelper fh = fhMap.get(f.getName().toUpperCase());
		if (fh == null) {
			throw new SQLException(String.format("Unsupported function %s.", f.getName()));
		}
		return fh.normalize(f);
	}

	private static abstract class AFunctionHelper {

		abstract JdbcDataType getReturnType(List<Expression> parameters) throws SQLException;
		abstract JdbcDataType getExpectParameterType(int index) throws SQLException;
		
		Function normalize(Function f) throws SQLException {
			return f;
		}
	}

}
