package net.sf.jsqlparser.expression;

/**
 * <code>NOT expression</code>, built by the project's own code (the parser marks negation with flags).
 */
public class NotExpression implements Expression {

    private Expression expression;

    public NotExpression(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    @Override
    public void accept(ExpressionVisitor expressionVisitor) {
        expressionVisitor.visit(this);
    }

    @Override
    public String toString() {
        return "NOT " + expression;
    }
}
