/*
 * Statement for empty input; its query text is always the empty string.
 */
package com.norrirex.server;

public class EmptyStatement extends AStatement {

    EmptyStatement(ASession parentSession) {
        super(parentSession, "");
    }

    @Override
    public final Type getType() {
        return Type.EMPTY;
    }
}
