/*
 * Parsed SELECT query with a flag that other code sets to mark catalog lookups.
 */
package com.norrirex.server;

import java.sql.SQLException;

public class SelectStatement extends AStatement {

    /**
     * Defaults to false; the constructor leaves it unset, so it changes only through
     * setCatalogQuery.
     */
    private boolean catalogQuery;

    SelectStatement(ASession parentSession, String query) throws SQLException {
        super(parentSession, query);
    }

    public boolean isCatalogQuery() {
        return catalogQuery;
    }

    public void setCatalogQuery(boolean catalogQuery) {
        this.catalogQuery = catalogQuery;
    }

    @Override
    public final Type getType() {
        return Type.SELECT;
    }
}
