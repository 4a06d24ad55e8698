/*
 * Declares one visit overload per expression class for double dispatch: each node's accept calls
 * visit(this), as Column and JdbcNamedParameter do, and Java picks the overload from the static
 * class of this inside that accept. Only the NotExpression overload has a body. Every
 * implementation must therefore supply all the others, and adding another abstract overload here
 * breaks each existing implementation until it is given a body.
 */
package net.sf.jsqlparser.expression;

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
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.Matches;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.RegExpMatchOperator;
import net.sf.jsqlparser.expression.operators.relational.RegExpMySQLOperator;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.SubSelect;

/**
 * The visitor of expressions, with a default visit of {@link NotExpression} that visits the negated expression,
 * so that visitors written for the parser alone still work.
 */
public interface ExpressionVisitor {

    /**
     * These are literal and bind-parameter nodes. JdbcParameter and JdbcNamedParameter each reach
     * their own overload, not a shared one for their common base class.
     */
    void visit(NullValue nullValue);

    void visit(Function function);

    void visit(SignedExpression signedExpression);

    void visit(JdbcParameter jdbcParameter);

    void visit(JdbcNamedParameter jdbcNamedParameter);

    void visit(DoubleValue doubleValue);

    void visit(LongValue longValue);

    void visit(HexValue hexValue);

    void visit(DateValue dateValue);

    void visit(TimeValue timeValue);

    void visit(TimestampValue timestampValue);

    void visit(Parenthesis parenthesis);

    void visit(StringValue stringValue);

    /**
     * From here on the nodes have operands. Apart from the NotExpression default, nothing in this
     * interface recurses, so an implementation that needs the operands must call accept on them
     * itself.
     */
    void visit(Addition addition);

    void visit(Division division);

    void visit(Multiplication multiplication);

    void visit(Subtraction subtraction);

    void visit(AndExpression andExpression);

    void visit(OrExpression orExpression);

    void visit(Between between);

    void visit(EqualsTo equalsTo);

    void visit(GreaterThan greaterThan);

    void visit(GreaterThanEquals greaterThanEquals);

    void visit(InExpression inExpression);

    void visit(IsNullExpression isNullExpression);

    void visit(LikeExpression likeExpression);

    void visit(MinorThan minorThan);

    void visit(MinorThanEquals minorThanEquals);

    void visit(NotEqualsTo notEqualsTo);

    /**
     * A Column also carries a JDBC data type and a map of properties, which a visitor can read or
     * set here.
     */
    void visit(Column column);

    void visit(SubSelect subSelect);

    void visit(CaseExpression caseExpression);

    void visit(WhenClause whenClause);

    void visit(ExistsExpression existsExpression);

    void visit(AllComparisonExpression allComparisonExpression);

    void visit(AnyComparisonExpression anyComparisonExpression);

    void visit(Concat concat);

    void visit(Matches matches);

    void visit(BitwiseAnd bitwiseAnd);

    void visit(BitwiseOr bitwiseOr);

    void visit(BitwiseXor bitwiseXor);

    void visit(CastExpression castExpression);

    void visit(Modulo modulo);

    void visit(AnalyticExpression analyticExpression);

    void visit(WithinGroupExpression withinGroupExpression);

    void visit(ExtractExpression extractExpression);

    void visit(IntervalExpression intervalExpression);

    void visit(OracleHierarchicalExpression oracleHierarchicalExpression);

    void visit(RegExpMatchOperator regExpMatchOperator);

    void visit(JsonExpression jsonExpression);

    void visit(RegExpMySQLOperator regExpMySQLOperator);

    void visit(UserVariable userVariable);

    void visit(NumericBind numericBind);

    void visit(KeepExpression keepExpression);

    void visit(MySQLGroupConcat mySQLGroupConcat);

    void visit(RowConstructor rowConstructor);

    /**
     * There is no overload for Keyword, whose accept does nothing, so visitors never receive
     * keyword nodes.
     */
    void visit(OracleHint oracleHint);

    /**
     * Override this to see the negation itself; with the default, the visitor treats NOT x exactly
     * as x.
     */
    default void visit(NotExpression notExpression) {
        // accept(this) sends the operand back into this same visitor, so for NOT applied to a
        // column the call ends in visit(Column).
        notExpression.getExpression().accept(this);
    }
}
