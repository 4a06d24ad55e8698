package net.sf.jsqlparser.expression;

/**
 * A <code>?</code> parameter. It prints as <code>?</code> even when numbered, as HSQLDB takes no <code>?n</code>.
 */
public class JdbcParameter extends AJdbcParameter {

    private Integer index;

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    @Override
    public void accept(ExpressionVisitor expressionVisitor) {
        expressionVisitor.visit(this);
    }

    @Override
    public String toString() {
        return "?";
    }
}
