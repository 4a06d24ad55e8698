/*
 * Parsed ROLLBACK with a savepoint name field; its type is one of the silent transaction types in
 * AStatement.isSilentStatement.
 */
package com.norrirex.server;

public class RollbackStatement extends AStatement {

    private final String savepointName;

    RollbackStatement(ASession parentSession, String query, String savepointName) {
        super(parentSession, query);
        this.savepointName = savepointName;
    }

    public String getSavepointName() {
        return savepointName;
    }

    @Override
    public Type getType() {
        return Type.ROLLBACK;
    }
}
