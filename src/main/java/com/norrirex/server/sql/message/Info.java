/*
 * Builds INFO tokens from a small catalog of numbered message formats, with the class fixed at 0
 * and the state chosen by the caller.
 */
package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlSession;

/** The INFO token (0xAB): an informational message of class 0. */
public class Info extends AbstractInfo {

    public enum Number {
        CHANGE_DATABASE(5701, "Changed database context to '%s'."),
        CHANGE_LANGUAGE(5703, "Changed language setting to %s.");

        private final int number;
        private final String format;

        Number(int number, String format) {
            this.number = number;
            this.format = format;
        }
    }

    private Info(SqlSession session, Number number, byte state, String msgText) {
        super(session, Token.INFO, number.number, state, 0, msgText);
    }

    public static Info getInstance(SqlSession session, Number number, byte state, Object... args) {
        // CHANGE_DATABASE with "master" yields number 5701 and the text Changed database context
        // to 'master'.
        return new Info(session, number, state, String.format(number.format, args));
    }
}
