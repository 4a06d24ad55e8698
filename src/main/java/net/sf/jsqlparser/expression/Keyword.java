package net.sf.jsqlparser.expression;

/**
 * A bare SQL keyword used as an expression, such as <code>CURRENT_DATE</code> or a date part like <code>DAY</code>.
 */
public class Keyword implements Expression {

    private String name;

    public Keyword(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A keyword holds no expression to visit.
     */
    @Override
    public void accept(ExpressionVisitor expressionVisitor) {
    }

    @Override
    public String toString() {
        return name;
    }
}
