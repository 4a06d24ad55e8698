/*
 * Parsed DISCARD command that maps its scope word onto the Scope enum.
 */
package com.norrirex.server;

public class DiscardStatement extends AStatement {

    public enum Scope {
        ALL,
        PLANS,
        TEMP
    }

    private final Scope scope;

    DiscardStatement(ASession parentSession, String query, String scope) {
        super(parentSession, query);
        // 'temporary' becomes TEMP and anything else is upper-cased, so 'plans' gives PLANS; a
        // word outside ALL, PLANS and TEMP makes valueOf throw IllegalArgumentException.
        scope = scope.equalsIgnoreCase("temporary") ? "TEMP" : scope.toUpperCase();
        this.scope = Scope.valueOf(scope);
    }

    @Override
    public Type getType() {
        return Type.DISCARD;
    }

    public Scope getScope() {
        return scope;
    }
}
