package com.norrirex.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.AJdbcParameter;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.Keyword;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.UserVariable;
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
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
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
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SubSelect;

import org.apache.log4j.Logger;

public class SQLUtils {
	private static final Logger LOGGER = Logger.getLogger(SQLUtils.class);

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

		private int level = 0;

		private Precedence(int level) {
			this.level = level;
		}

		public int getLevel() {
			return this.level;
		}
	}

	public static Expression rewriteExpression(AExpressionRewriter rewriter, Expression expr) throws SQLException {
		if (expr == null) {
			return null;
		}
		if (expr instanceof NullValue || expr instanceof LongValue || expr instanceof DoubleValue
				|| expr instanceof DateValue || expr instanceof TimeValue || expr instanceof TimestampValue
				|| expr instanceof StringValue) {
			return rewriter.rewrite(expr);
		} else if (expr instanceof Column) {
			return rewriter.rewrite(expr);
		} else if (expr instanceof Function) {
			Function f = (Function) expr;
			if (f.getParameters() != null) {
				String fn = f.getName().toUpperCase();
				List<Expression> params = f.getParameters().getExpressions();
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
			OldOracleJoinBinaryExpression biExpr = (OldOracleJoinBinaryExpression) expr;
			biExpr.setLeftExpression(
					rewriteChildExpression(rewriter, biExpr.getLeftExpression(), Precedence.COMPARISON));
			biExpr.setRightExpression(
					rewriteChildExpression(rewriter, biExpr.getRightExpression(), Precedence.COMPARISON));
			return rewriter.rewrite(biExpr);
		} else if (expr instanceof AndExpression) {
			AndExpression andExpr = (AndExpression) expr;
			andExpr.setLeftExpression(rewriteChildExpression(rewriter, andExpr.getLeftExpression(), Precedence.AND));
			andExpr.setRightExpression(rewriteChildExpression(rewriter, andExpr.getRightExpression(), Precedence.AND));
			return rewriter.rewrite(andExpr);
		} else if (expr instanceof OrExpression) {
			OrExpression orExpr = (OrExpression) expr;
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
			if (in.getLeftExpression() != null) {
				in.setLeftExpression(
						rewriteChildExpression(rewriter, in.getLeftExpression(), Precedence.UNDEFINED));
			} else {
				Expression tmp = ((ExpressionList) in.getLeftItemsList()).getExpressions().get(0);
				tmp = rewriteChildExpression(rewriter, tmp, Precedence.UNDEFINED);
				((ExpressionList) in.getLeftItemsList()).getExpressions().set(0, tmp);
			}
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
			ne.setExpression(rewriteChildExpression(rewriter, ne.getExpression(), Precedence.NOT));
			return rewriter.rewrite(ne);
		} else if (expr instanceof CaseExpression) {
			CaseExpression caseExpr = (CaseExpression) expr;
			if (caseExpr.getSwitchExpression() != null) {
				caseExpr.setSwitchExpression(rewriteChildExpression(rewriter,
						caseExpr.getSwitchExpression(), Precedence.UNDEFINED));
			}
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
		SQLUtils.rewriteExpression(new AExpressionRewriter() {
			@Override
			public Expression rewrite(Expression expr) throws SQLException {
				if (expr == null) {
					return null;
				} else if (expr instanceof Keyword) {
					Keyword k = (Keyword) expr;
					String kn = k.getName().toUpperCase();
					if ("USER".equals(kn)) {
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
		List<Expression> predicates = new ArrayList<Expression>();

		if (expr instanceof Parenthesis) {
			Parenthesis pareExpr = (Parenthesis) expr;
			leadingNot = leadingNot && !pareExpr.isNot() || !leadingNot && pareExpr.isNot();
			Expression innerExpr = pareExpr.getExpression();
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
			predicates.addAll(splitPredicates(andExpr.getLeftExpression(), leadingNot));
			predicates.addAll(splitPredicates(andExpr.getRightExpression(), leadingNot));
		} else {
			addPredicate(expr, leadingNot, predicates);
		}

		return predicates;
	}

	private static void addPredicate(Expression expr, boolean leadingNot, List<Expression> predicates)
			throws SQLException {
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
			copy.setLeftExpression(orig.getLeftExpression());
			copy.setRightExpression(orig.getRightExpression());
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
			OrExpression copy = new OrExpression(orExpr.getLeftExpression(), orExpr.getRightExpression());
			if (leadingNot && !orExpr.isNot() || !leadingNot && orExpr.isNot()) {
				copy.setNot();
			}
			predicates.add(copy);
		} else if (expr instanceof Parenthesis) {
			Parenthesis pareExpr = (Parenthesis) expr;
			Parenthesis copy = new Parenthesis();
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
}
