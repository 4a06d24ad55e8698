/*
 * Parsed DECLARE CURSOR: the constructor stores the cursor name, passes the inner SELECT through
 * an overridable rewrite hook, and turns the optional parameter list into an ordered name-to-type
 * map.
 */
package com.norrirex.server;

import com.norrirex.jdbc.JdbcDataType;
import com.norrirex.jdbc.SQLUtils;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeclareStatement extends AStatement {

    /**
     * Matches one 'name type' pair, a bare word or a double-quoted name with "" escapes, then a
     * letter-only type with an optional (n) size; find() skips separators, so 'id integer, v
     * varchar(20)' yields (id, integer) and (v, varchar(20)).
     */
    private static final Pattern PARAM_DEF_P = Pattern
            .compile("((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")\\s+([a-zA-Z]+\\s*(?:\\(\\s*\\d+\\s*\\))?)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final String cursorName;
    private SelectStatement selectStmt;
    private final LinkedHashMap<String, Integer> paramMap = new LinkedHashMap<>();

    public DeclareStatement(ASession parentSession, String query, String cursorName, SelectStatement selectStmt, String params) throws SQLException {
        super(parentSession, query);

        this.cursorName = cursorName;
        this.selectStmt = rewriteSelectStatement(selectStmt);

        // With null params the map stays empty; a repeated name overwrites its type but keeps its
        // first position.
        if (params != null) {
            Matcher m = PARAM_DEF_P.matcher(params);
            while (m.find()) {
                String paramName = SQLUtils.removeDoubleQuotes(m.group(1));
                JdbcDataType jDt = JdbcDataType.parse(m.group(2).trim());

                paramMap.put(paramName, jDt.getType());
            }
        }
    }

    /**
     * Hook run from the constructor, before subclass fields are initialised; this default returns
     * the statement unchanged.
     */
    protected SelectStatement rewriteSelectStatement(SelectStatement selectStmt) {
        return selectStmt;
    }

    public String getCursorName() {
        return cursorName;
    }

    public SelectStatement getSelectStatement() {
        return selectStmt;
    }

    public LinkedHashMap<String, Integer> getParameters() {
        return paramMap;
    }

    @Override
    public final Type getType() {
        return Type.DECLARE;
    }
}
