/*
 * A named bind parameter that prints as a colon and its name and dispatches to the visitor's own
 * overload for it.
 */
package net.sf.jsqlparser.expression;

/**
 * A <code>:name</code> parameter.
 */
public class JdbcNamedParameter extends AJdbcParameter {

    private String name;

    public JdbcNamedParameter() {
    }

    public JdbcNamedParameter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void accept(ExpressionVisitor expressionVisitor) {
        expressionVisitor.visit(this);
    }

    @Override
    public String toString() {
        // With no name set, this prints ":null".
        return ":" + name;
    }
}
