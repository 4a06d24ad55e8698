/*
 * Parsed RELEASE of a savepoint, keeping the savepoint name; AStatement.isSilentStatement treats
 * its type as silent.
 */
package com.norrirex.server;

public class ReleaseStatement extends AStatement {

    private final String savepointName;

    ReleaseStatement(ASession parentSession, String query, String savepointName) {
        super(parentSession, query);
        this.savepointName = savepointName;
    }

    public String getSavepointName() {
        return savepointName;
    }

    @Override
    public Type getType() {
        return Type.RELEASE;
    }
}
