/*
 * Holds an alias and prints it with or without AS. setName keeps both the normalized name and the
 * name as typed, and toString prints the typed form when there is one.
 */
package net.sf.jsqlparser.expression;

import net.sf.jsqlparser.JSQLParserEnv;

public class Alias {

    private String name;
    /** The name as the parser read it unquoted, else null. */
    private String typedName;
    private boolean useAs = true;

    public Alias(String name) {
        setName(name);
    }

    public Alias(String name, boolean useAs) {
        setName(name);
        this.useAs = useAs;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = JSQLParserEnv.name(name);
        this.typedName = JSQLParserEnv.typed(name);
    }

    public boolean isUseAs() {
        return useAs;
    }

    public void setUseAs(boolean useAs) {
        this.useAs = useAs;
    }

    public Alias copy() {
        // The constructor runs setName on the already normalized name, so the typed form is
        // restored afterwards to keep the original spelling.
        Alias copy = new Alias(name, useAs);
        copy.typedName = typedName;
        return copy;
    }

    @Override
    public String toString() {
        return (useAs ? " AS " : " ") + (typedName != null ? typedName : JSQLParserEnv.identifier(name));
    }
}
