/*
 * Parsed FETCH command naming the cursor to read from and how many rows to fetch; the count is
 * stored as given, with no range check.
 */
package com.norrirex.server;

public class FetchStatement extends AStatement {

    private final String cursorName;
    private final int fetchSize;

    FetchStatement(ASession parentSession, String query, String cursorName, int fetchSize) {
        super(parentSession, query);
        this.cursorName = cursorName;
        this.fetchSize = fetchSize;
    }

    public String getCursorName() {
        return cursorName;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    @Override
    public final Type getType() {
        return Type.FETCH;
    }
}
