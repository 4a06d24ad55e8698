/*
 * Turns the argument list of an OPEN cursor statement into either positional or named values, next
 * to the cursor name and its SELECT statement. The constructor passes the SELECT through
 * rewriteSelectStatement before parsing; subclasses may override it. Arguments are split on commas
 * outside single-quoted literals, and each piece is tested against the name := value form. Named
 * pieces go into a case-insensitive map and the others into an ordered list; mixing both forms
 * throws SQLException.
 */
package com.norrirex.server;

import com.norrirex.jdbc.SQLUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenStatement extends AStatement {

    /**
     * Each match is one comma-separated item, and commas inside single quotes ('' escapes a quote)
     * stay in it, so 'a,b', 3 gives two items.
     */
    private static final Pattern CSV_P = Pattern.compile("(?:'(?:''|[^'])*'|[^,])+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The name is a word or a double-quoted identifier and the value is a word or a single-quoted
     * literal; "p 1" := 'x' gives groups "p 1" and 'x'.
     */
    private static final Pattern NV_P = Pattern.compile("((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")\\s*:=\\s*((?:\\w+)|'(?:(?:'')|(?:[^']))*')",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final String cursorName;
    private final SelectStatement selectStmt;
    private final List<String> paramValueList = new ArrayList<>();
    /**
     * Keys ignore case, so P1 and p1 are the same key, and a repeated name overwrites the earlier
     * value.
     */
    private final TreeMap<String, String> paramValueMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public OpenStatement(ASession parentSession, String query, String cursorName, SelectStatement selectStmt, String paramValues) throws SQLException {
        super(parentSession, query);

        this.cursorName = cursorName;
        this.selectStmt = rewriteSelectStatement(selectStmt);

        if (paramValues != null) {
            Matcher m = CSV_P.matcher(paramValues);
            while (m.find()) {
                String str = m.group().trim();
                Matcher nvm = NV_P.matcher(str);

                // named-value parameter (CURSOR x(p1 INT) ... OPEN x(p1 := 5))
                if (nvm.matches()) {
                    // The check runs for each item, so (5, p1 := 6) fails at the second item.
                    if (paramValueList.size() > 0) {
                        throw new SQLException("Cannot mix indexed and named parameters.");
                    }

                    paramValueMap.put(SQLUtils.removeDoubleQuotes(nvm.group(1)), SQLUtils.getCharacterValue(nvm.group(2)));
                }
                // index parameter (OPEN x(5))
                else {
                    if (paramValueMap.size() > 0) {
                        throw new SQLException("Cannot mix indexed and named parameters.");
                    }

                    paramValueList.add(SQLUtils.getCharacterValue(str));
                }
            }
        }
    }

    protected SelectStatement rewriteSelectStatement(SelectStatement selectStmt) {
        return selectStmt;
    }

    public String getCursorName() {
        return cursorName;
    }

    public SelectStatement getSelectStatement() {
        return selectStmt;
    }

    public List<String> getParamValueList() {
        return paramValueList;
    }

    public TreeMap<String, String> getParamValueMap() {
        return paramValueMap;
    }

    @Override
    public final Type getType() {
        return Type.OPEN;
    }
}
