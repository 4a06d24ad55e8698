/*
 * A statement whose type is always SET, with session and query held by AStatement.
 */
package com.norrirex.server;

public class SetStatement extends AStatement {

    SetStatement(ASession parentSession, String query) {
        super(parentSession, query);
    }

    @Override
    public final Type getType() {
        return Type.SET;
    }
}
