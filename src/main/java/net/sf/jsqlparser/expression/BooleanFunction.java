package net.sf.jsqlparser.expression;

/**
 * A function that returns a boolean, such as <code>CONTAINS</code>, which may be negated.
 */
public class BooleanFunction extends Function {

    private boolean not;

    public boolean isNot() {
        return not;
    }

    public void setNot(boolean not) {
        this.not = not;
    }

    @Override
    public String toString() {
        return (not ? "NOT " : "") + super.toString();
    }
}
