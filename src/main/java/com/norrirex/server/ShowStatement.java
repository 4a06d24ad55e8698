/*
 * Parsed SHOW command holding the name of the parameter to report; getType is final and returns
 * Type.SHOW.
 */
package com.norrirex.server;

public class ShowStatement extends AStatement {

    private final String paramName;

    ShowStatement(ASession parentSession, String query, String paramName) {
        super(parentSession, query);
        this.paramName = paramName;
    }

    public String getParamName() {
        return paramName;
    }

    @Override
    public final Type getType() {
        return Type.SHOW;
    }
}
