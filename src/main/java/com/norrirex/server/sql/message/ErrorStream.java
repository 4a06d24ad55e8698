/*
 * Builds ERROR tokens from a fixed catalog. Each Number pairs an error number with its class and a
 * message format, and getInstance fills the format with the caller's arguments before passing
 * everything to AbstractInfo.
 */
package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlSession;

/** The ERROR token (0xAA). Class 20 and above ends the connection on the client side. */
public class ErrorStream extends AbstractInfo {

    public enum Number {
        LOGIN_FAILED(18456, 14, "Login failed for user '%s'."),
        POST_LOGIN_FAILED(50001, 20, "Failed to prepare the session after the login."),
        QUERY_EXECUTION_FAILED(50000, 16, "%s"),
        /**
         * Takes two arguments; passing fewer makes String.format throw.
         */
        NETWORK_FATAL_ERROR(50002, 20, "A fatal network error occurred: %s%s"),
        INCORRECT_INCOMING_TDS(4002, 16, "The incoming tabular data stream (TDS) protocol stream is incorrect.");

        private final int number;
        private final int severity;
        private final String format;

        Number(int number, int severity, String format) {
            this.number = number;
            this.severity = severity;
            this.format = format;
        }
    }

    private ErrorStream(SqlSession session, Number number, String msgText) {
        // The state is always 1 for every error.
        super(session, Token.ERROR, number.number, (byte) 1, number.severity, msgText);
    }

    public static ErrorStream getInstance(SqlSession session, Number number, Object... args) {
        // LOGIN_FAILED with "sa" gives number 18456, class 14 and the text Login failed for user
        // 'sa'.
        return new ErrorStream(session, number, String.format(number.format, args));
    }
}
