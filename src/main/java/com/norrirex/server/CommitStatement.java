/*
 * Parsed COMMIT with no extra fields; AStatement.isSilentStatement counts its type as silent.
 */
package com.norrirex.server;

public class CommitStatement extends AStatement {

    CommitStatement(ASession parentSession, String query) {
        super(parentSession, query);
    }

    @Override
    public Type getType() {
        return Type.COMMIT;
    }
}
