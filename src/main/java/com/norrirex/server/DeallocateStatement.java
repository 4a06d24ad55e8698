/*
 * Parsed DEALLOCATE command holding the name of the prepared statement to drop; getType is final
 * and always yields Type.DEALLOCATE.
 */
package com.norrirex.server;

public class DeallocateStatement extends AStatement {

    private final String stmtName;

    DeallocateStatement(ASession parentSession, String query, String stmtName) {
        super(parentSession, query);
        this.stmtName = stmtName;
    }

    public String getStmtName() {
        return stmtName;
    }

    @Override
    public final Type getType() {
        return Type.DEALLOCATE;
    }
}
