/*
 * Parsed START TRANSACTION keeping its transaction-mode text as given; its type is silent in
 * AStatement.isSilentStatement.
 */
package com.norrirex.server;

public class StartStatement extends AStatement {

    private final String trxMode;

    StartStatement(ASession parentSession, String query, String trxMode) {
        super(parentSession, query);
        this.trxMode = trxMode;
    }

    public String getTrxMode() {
        return trxMode;
    }

    @Override
    public Type getType() {
        return Type.START;
    }
}
