/*
 * Root of the parsed-statement model: subclasses report their command through getType and carry
 * that command's fields, while this base keeps the owning session and the query text. Shared
 * checks such as isSilentStatement branch on the Type value rather than on the concrete class.
 */
package com.norrirex.server;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.log4j.Logger;

public abstract class AStatement {
    private static final Logger LOG = Logger.getLogger(AStatement.class);

    /**
     * Recognised boolean spellings, stored in upper case; HashSet lookups are case-sensitive, so a
     * value must be upper-cased before contains, e.g. 'on' misses but 'ON' hits.
     */
    static final HashSet<String> TRUE_VALUES = new HashSet<>(Arrays.asList("TRUE", "T", "YES", "Y", "ON", "1"));
    static final HashSet<String> FALSE_VALUES = new HashSet<>(Arrays.asList("FALSE", "F", "NO", "N", "OFF", "0"));

    public enum Type {
        BEGIN,
        CLOSE,
        COMMIT,
        DEALLOCATE,
        DISCARD,
        DECLARE,
        EMPTY,
        FETCH,
        OPEN,
        RELEASE,
        ROLLBACK,
        SAVEPOINT,
        SELECT,
        SET,
        SHOW,
        START,
        UNSUPPORTED
    }

    private final ASession parentSession;
    String query;

    public AStatement(ASession parentSession, String query) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("%s.init<>(parentSession = %s, query = %s).", this, parentSession, query));
        }
        this.parentSession = parentSession;
        this.query = query;
    }

    public ASession getSession() {
        return parentSession;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public abstract Type getType();

    @Override
    public String toString() {
        return String.format("%s{query = %s}", getClass().getSimpleName(), query);
    }

    /**
     * Returns true only for the six transaction-control types listed; EMPTY, UNSUPPORTED and every
     * other type fall through the switch to false.
     */
    static boolean isSilentStatement(AStatement pgStmt) {
        switch (pgStmt.getType()) {
            case BEGIN:
            case START:
            case COMMIT:
            case ROLLBACK:
            case SAVEPOINT:
            case RELEASE:
                return true;
        }
        return false;
    }
}
