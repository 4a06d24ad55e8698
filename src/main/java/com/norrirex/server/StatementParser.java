/*
 * Turns SQL text into typed statement objects for a session. parseStatement trims the text, strips
 * comments, then tries a fixed sequence of regular expressions. The first one that fits decides
 * the statement class, and anything unrecognised or data-changing becomes an UnsupportedStatement
 * naming the offending keyword. Every SELECT goes through the modifier given to
 * setSelectStatementModifier, which must be set before any SELECT is parsed. DECLARE and OPEN call
 * parseStatement again for their cursor query, and parseStatements splits multi-statement text and
 * parses each piece in order.
 */
package com.norrirex.server;

import com.norrirex.jdbc.SQLUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatementParser {
    /**
     * Called on every SelectStatement that parseStatement builds, including the cursor queries
     * inside DECLARE and OPEN.
     */
    private ISelectStatementModifier selectStmtMod = null;

    public void setSelectStatementModifier(ISelectStatementModifier selectStmtMod) {
        this.selectStmtMod = selectStmtMod;
    }

    /**
     * Tested with lookingAt, so only the leading keyword counts; group 1 is that keyword and is
     * reported back, for example 'DROP' for 'DROP TABLE t'.
     */
    private static final java.util.regex.Pattern UNSUPPORTED_STMT_P = java.util.regex.Pattern.compile("^(create|alter|insert|update|delete|truncate|drop)(?:\\s.)?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Group 1 holds the optional isolation or access mode, for example 'READ COMMITTED' from
     * 'BEGIN WORK READ COMMITTED', or null when none is given; used with matches(), so nothing may
     * follow.
     */
    private static final java.util.regex.Pattern BEGIN_P = java.util.regex.Pattern.compile("^begin(?:\\s+(?:work|transaction))?(?:\\s+(serializable|repeatable\\s+read|read\\s+committed|read\\s+uncommitted|read\\s+write|read\\s+only|(?:not\\s+)?deferrable))?$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final java.util.regex.Pattern START_P = java.util.regex.Pattern.compile("^start(?:\\s+transaction)?(?:\\s+(serializable|repeatable\\s+read|read\\s+committed|read\\s+uncommitted|read\\s+write|read\\s+only|(?:not\\s+)?deferrable))?$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final java.util.regex.Pattern COMMIT_P = java.util.regex.Pattern.compile("^commit(?:\\s+(?:work|transaction))?$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Group 1 is the savepoint name after TO, bare or double-quoted with doubled quotes inside, or
     * null for a plain rollback.
     */
    private static final java.util.regex.Pattern ROLLBACK_P = java.util.regex.Pattern.compile("^rollback(?:\\s+(?:work|transaction))?(?:\\s+to\\s+(?:savepoint\\s+)?((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\"))?$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final java.util.regex.Pattern SAVEPOINT_P = java.util.regex.Pattern.compile("^savepoint\\s+((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The name is group 2 because group 1 captures the optional SAVEPOINT keyword.
     */
    private static final java.util.regex.Pattern RELEASE_P = java.util.regex.Pattern.compile("^release\\s+(savepoint\\s+)?((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    // This pattern is used to strip the whole query of any quoted string
    // pattern matches
    //   1. string enclosed single quotes
    //   2. or a string enclosed within double quotes
    private static final java.util.regex.Pattern DEQUOTE_P = java.util.regex.Pattern.compile("(?:'(('')|([^']))*')|(?:\"((\"\")|([^\"]))*\")", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final java.util.regex.Pattern SELECT_P = java.util.regex.Pattern.compile("^select\\s", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Run on the dequoted, bracket-padded text; the greedy .+ lets INTO appear anywhere after the
     * first word, including inside subqueries.
     */
    private static final java.util.regex.Pattern SELECT_INTO_P = java.util.regex.Pattern.compile("^select\\s.+\\sinto\\s", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final java.util.regex.Pattern SET_P = java.util.regex.Pattern.compile("^set\\s+.+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Accepts exactly one bare or double-quoted name, so 'SHOW a b' falls through to the final
     * unsupported case.
     */
    private static final java.util.regex.Pattern SHOW_P = java.util.regex.Pattern.compile("^show\\s+((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Groups: 1 cursor name, 2 the SCROLL option, 3 the text inside the argument parentheses (one
     * nesting level allowed), 4 the hold option, 5 the FOR keyword, which only the CURSOR form
     * has, so REFCURSOR leaves it null.
     */
    private static final java.util.regex.Pattern DECLARE_P = java.util.regex.Pattern.compile("^declare\\s+((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")\\s+((?:no\\s+)?scroll\\s+)?(?:refcursor|cursor\\s+(?:\\(((?:[^()]*|\\([^()]*\\))*)\\))?\\s*((?:with|without)\\s+hold\\s+)?(for)\\s+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final java.util.regex.Pattern OPEN_P = java.util.regex.Pattern.compile("^open\\s+((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")(?:\\s+((?:no\\s+)?scroll))?(?:\\s*\\(((?:[^()]*|\\([^()]*\\))*)\\))?\\s*(for)?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Group 1 is a direction word, allowed only together with a count in group 2 (1 to 9 digits or
     * ALL), and group 3 is the cursor name; nine digits keep Integer.parseInt within int range.
     */
    private static final java.util.regex.Pattern FETCH_P = java.util.regex.Pattern.compile("^fetch\\s+(?:(?:(\\w+)\\s+)?(\\d{1,9}|ALL)\\s+)?(?:from\\s+|in\\s+)?((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final java.util.regex.Pattern CLOSE_P = java.util.regex.Pattern.compile("^close\\s+((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final java.util.regex.Pattern DEALLOCATE_P = java.util.regex.Pattern.compile("^deallocate\\s+(?:prepare\\s+)?((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final java.util.regex.Pattern DISCARD_P = java.util.regex.Pattern.compile("^discard\\s+(all|plans|temp|temporary)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Patterns are tried in a fixed order and the first hit decides the class; those used with
     * matches() must cover the whole text, while lookingAt() ones only need to fit its start. The
     * query must not be null.
     */
    public final AStatement parseStatement(ASession session, String query) throws SQLException {
        // remove leading and trailing blanks
        query = query.trim();
        // remove any comments
        query = SQLUtils.removeComments(query);

        // statements that change data or schema are rejected up front
        Matcher m;
        m = UNSUPPORTED_STMT_P.matcher(query);
        if (m.lookingAt()) {
            return new UnsupportedStatement(session, query, m.group(1));
        }

        // empty statement check
        if (query.length() == 0) {
            return new EmptyStatement(session);
        }

        m = BEGIN_P.matcher(query);
        if (m.matches()) {
            return new BeginStatement(session, query, m.group(1));
        }

        m = START_P.matcher(query);
        if (m.matches()) {
            return new StartStatement(session, query, m.group(1));
        }

        m = COMMIT_P.matcher(query);
        if (m.matches()) {
            return new CommitStatement(session, query);
        }

        m = ROLLBACK_P.matcher(query);
        if (m.matches()) {
            return new RollbackStatement(session, query, m.group(1));
        }

        m = SAVEPOINT_P.matcher(query);
        if (m.matches()) {
            return new SavepointStatement(session, query, m.group(1));
        }

        m = RELEASE_P.matcher(query);
        if (m.matches()) {
            return new ReleaseStatement(session, query, m.group(2));
        }

        m = SELECT_P.matcher(query);
        if (m.lookingAt()) {
            // now for more refined control on identifying query type
            // remove any quoted string from original query
            String unquoted = DEQUOTE_P.matcher(query).replaceAll("nv");
            // salt the query with space between '(' and ')' bracket
            unquoted = unquoted.replaceAll("\\(", " ( ").replaceAll("\\)", " ) ");

            m = SELECT_INTO_P.matcher(unquoted);
            if (m.lookingAt()) {
                return new UnsupportedStatement(session, query, "SELECT INTO");
            }

            // The original query, not the dequoted copy, is stored and passed to the modifier.
            SelectStatement selectStmt = new SelectStatement(session, query);
            selectStmtMod.modify(selectStmt);
            return selectStmt;
        }

        m = SET_P.matcher(query);
        if (m.matches()) {
            return new SetStatement(session, query);
        }

        m = SHOW_P.matcher(query);
        if (m.matches()) {
            return new ShowStatement(session, query, SQLUtils.removeDoubleQuotes(m.group(1)));
        }

        m = DECLARE_P.matcher(query);
        if (m.lookingAt()) {
            String cursorName = SQLUtils.removeDoubleQuotes(m.group(1));

            // 'no scroll' passes because the trimmed group must equal 'scroll' exactly.
            if (m.group(2) != null && m.group(2).trim().equalsIgnoreCase("scroll")) {
                return new UnsupportedStatement(session, query, "declare cursor scroll");
            }
            // The cursor query is whatever follows the matched prefix, which ends after FOR;
            // without FOR, as in the REFCURSOR form, it is null.
            String selectQuery = (m.group(5) == null ? null : query.substring(m.group().length()).trim());

            if (selectQuery == null || selectQuery.length() == 0) {
                return new UnsupportedStatement(session, query, "query is not defined in declare cursor statement");
            } else {
                // The cursor query goes through the full parser, so it is trimmed, stripped of
                // comments and given the select modifier like a plain SELECT.
                AStatement subStmt = parseStatement(session, selectQuery);
                if (!subStmt.getType().equals(AStatement.Type.SELECT)) {
                    return new UnsupportedStatement(session, query, "declare cursor for " + selectQuery.substring(0, selectQuery.indexOf(' ')));
                }
                // Group 3, the raw argument text or null, is handed on unparsed.
                return new DeclareStatement(session, query, cursorName, (SelectStatement) subStmt, m.group(3));
            }
        }

        m = OPEN_P.matcher(query);
        if (m.lookingAt()) {
            String cursorName = SQLUtils.removeDoubleQuotes(m.group(1));
            // Everything after the matched prefix is taken as the cursor query; with no FOR this
            // is whatever remains after the name and options.
            String selectQuery = query.substring(m.group().length()).trim();
            if (m.group(2) != null && m.group(2).trim().equalsIgnoreCase("scroll")) {
                return new UnsupportedStatement(session, query, "open cursor scorll");
            }
            // EXECUTE is checked only when FOR was present, and the prefix test needs a space
            // after EXECUTE.
            if (m.group(4) != null && selectQuery.toUpperCase().startsWith("EXECUTE ")) {
                return new UnsupportedStatement(session, query, "open cursor for execute");
            }
            AStatement subStmt = parseStatement(session, selectQuery);
            if (!subStmt.getType().equals(AStatement.Type.SELECT)) {
                return new UnsupportedStatement(session, query, "declare cursor for " + selectQuery.split("\\s")[0]);
            } else {
                return new OpenStatement(session, query, cursorName, (SelectStatement) subStmt, m.group(3));
            }
        }

        m = FETCH_P.matcher(query);
        if (m.lookingAt()) {
            String cursorName = SQLUtils.removeDoubleQuotes(m.group(3));
            // A missing direction defaults to forward and a missing count to all; any other
            // direction, such as 'backward', is rejected.
            String dir = (m.group(1) == null ? "forward" : m.group(1).trim().toLowerCase());
            String count = (m.group(2) == null ? "all" : m.group(2).trim().toLowerCase());
            if (dir != null && !dir.equals("forward")) {
                return new UnsupportedStatement(session, query, "fetch " + dir);
            }
            // ALL is encoded as a count of 0, so 'fetch 10 from c' gives 10 and 'fetch from c'
            // gives 0.
            return new FetchStatement(session, query, cursorName, (count.equals("all") ? 0 : Integer.parseInt(count)));
        }

        m = CLOSE_P.matcher(query);
        if (m.matches()) {
            return new CloseStatement(session, query, SQLUtils.removeDoubleQuotes(m.group(1)));
        }

        m = DEALLOCATE_P.matcher(query);
        if (m.matches()) {
            return new DeallocateStatement(session, query, SQLUtils.removeDoubleQuotes(m.group(1)));
        }

        m = DISCARD_P.matcher(query);
        if (m.matches()) {
            return new DiscardStatement(session, query, m.group(1));
        }

        String tmp = query.trim();
        // Falls back to the first whitespace-delimited word as the feature name, for example
        // 'vacuum' for 'vacuum full'.
        return new UnsupportedStatement(session, query, tmp.split("\\s")[0]);
    }

    List<AStatement> parseStatements(ASession session, String queries) throws SQLException {
        List<AStatement> stmts = new ArrayList<AStatement>();
        // this here insures that if user enters multiple statements, they are all accounted for
        // after removing comments, if any, split into single statements
        queries = SQLUtils.removeComments(queries);
        // Comments are removed before splitting, and pieces are parsed in order, so the result
        // list follows the statement order of the input.
        List<String> strstmts = SQLUtils.splitStatements(queries);
        for (String s : strstmts) {
            stmts.add(parseStatement(session, s));
        }
        return stmts;
    }
}
