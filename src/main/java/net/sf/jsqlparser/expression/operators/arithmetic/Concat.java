/*
 * SQL string-concatenation node: accept dispatches to the visitor's Concat overload, and
 * getStringExpression returns the operator text from JSQLParserEnv.CONCAT_OP.
 */
package net.sf.jsqlparser.expression.operators.arithmetic;

import net.sf.jsqlparser.JSQLParserEnv;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.ExpressionVisitor;

public class Concat extends BinaryExpression {

    @Override
    public void accept(ExpressionVisitor expressionVisitor) {
        expressionVisitor.visit(this);
    }

    @Override
    public String getStringExpression() {
        return JSQLParserEnv.CONCAT_OP;
    }
}
