/*
 * Parsed SAVEPOINT command holding the name of the savepoint to create; like the other
 * transaction-control types it is silent per AStatement.isSilentStatement.
 */
package com.norrirex.server;

public class SavepointStatement extends AStatement {

    private final String savepointName;

    SavepointStatement(ASession parentSession, String query, String savepointName) {
        super(parentSession, query);
        this.savepointName = savepointName;
    }

    public String getSavepointName() {
        return savepointName;
    }

    @Override
    public Type getType() {
        return Type.SAVEPOINT;
    }
}
