/*
 * Parsed CLOSE command that keeps the raw query plus the name of the cursor to close, and always
 * reports Type.CLOSE.
 */
package com.norrirex.server;

public class CloseStatement extends AStatement {

    private final String cursorName;

    CloseStatement(ASession parentSession, String query, String cursorName) {
        super(parentSession, query);
        this.cursorName = cursorName;
    }

    public String getCursorName() {
        return cursorName;
    }

    @Override
    public final Type getType() {
        return Type.CLOSE;
    }
}
