/*
 * Parses single statements with PgStatement.parseStatement and checks the subclass and fields each
 * yields. It covers SET and SHOW, transaction control, cursor commands, DISCARD and the empty
 * string. It also covers statements reported as unsupported, with the keyword that caused it. One
 * test builds a PgDeclareStatement directly to check how its parameter list is read.
 */
package com.norrirex.server.postgresql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Types;

import org.junit.Test;

/**
 * The statements a client sends, parsed as the session parses them. The parser hands the session
 * only to the statements, so none is needed (a PgSession would start the licence check).
 */
public class PgStatementTest {

    /**
     * Each test casts the result to the subclass it expects, so a wrong statement kind fails with
     * ClassCastException.
     */
    private static PgStatement parse(String query) throws Exception {
        return PgStatement.parseStatement(null, query);
    }

    @Test
    public void setAndShowTakeTheParameterNameAndValue() throws Exception {
        // Both TO and = are accepted, the optional session keyword is skipped, a quoted name keeps
        // its case without quotes, and string literals lose their quotes.
        PgSetStatement set = (PgSetStatement) parse("SET application_name TO 'PostgreSQL JDBC Driver'");
        assertEquals("application_name", set.getParamName());
        assertEquals("PostgreSQL JDBC Driver", set.getParamValue());
        set = (PgSetStatement) parse("set session \"DateStyle\" = 'ISO'");
        assertEquals("DateStyle", set.getParamName());
        assertEquals("ISO", set.getParamValue());
        assertEquals("transaction_isolation", ((PgShowStatement) parse("SHOW transaction_isolation")).getParamName());
    }

    @Test
    public void transactionStatements() throws Exception {
        // A bare BEGIN has no mode: null rather than empty.
        assertNull(((PgBeginStatement) parse("BEGIN")).getTrxMode());
        // The mode is the text after BEGIN TRANSACTION, kept in the case written.
        assertEquals("read only", ((PgBeginStatement) parse("begin transaction read only")).getTrxMode());
        // The optional WORK does not change the type.
        assertEquals(PgStatement.Type.COMMIT, parse("COMMIT WORK").getType());
        assertEquals("sp1", ((PgRollbackStatement) parse("ROLLBACK TO SAVEPOINT sp1")).getSavepointName());
        // Plain ROLLBACK has no savepoint: null.
        assertNull(((PgRollbackStatement) parse("ROLLBACK")).getSavepointName());
    }

    @Test
    public void cursorStatements() throws Exception {
        // psqlODBC reads a declared cursor in batches
        PgFetchStatement fetch = (PgFetchStatement) parse("fetch 100 in \"SQL_CUR0000018A\"");
        // Quotes come off the cursor name, and its case is kept.
        assertEquals("SQL_CUR0000018A", fetch.getCursorName());
        assertEquals(100, fetch.getFetchSize());
        // ALL is encoded as a fetch size of 0.
        assertEquals(0, ((PgFetchStatement) parse("FETCH ALL FROM c1")).getFetchSize());
        // A BACKWARD fetch is typed UNSUPPORTED.
        assertEquals(PgStatement.Type.UNSUPPORTED, parse("FETCH BACKWARD 10 FROM c1").getType());
        assertEquals("c1", ((PgCloseStatement) parse("close \"c1\"")).getCursorName());
        // a bound cursor is opened with its arguments only
        assertEquals("[5]", ((PgOpenStatement) parse("OPEN c1(5)")).getParamValueList().toString());

        // SCROLL is refused with its own keyword text; the second declaration is refused for its
        // SHOW query, reported as declare cursor for SHOW.
        assertEquals("declare cursor scroll",
                ((PgUnsupportedStatement) parse("DECLARE c1 SCROLL CURSOR FOR SELECT 1")).getUnsupportedKeyword());
        assertEquals("declare cursor for SHOW",
                ((PgUnsupportedStatement) parse("DECLARE c1 CURSOR WITH HOLD FOR SHOW DateStyle")).getUnsupportedKeyword());
    }

    @Test
    public void declaredCursorParametersKeepTheirOrderAndPostgresTypes() throws Exception {
        // Built directly, with the parameter list text as the last argument, which the constructor
        // takes apart itself.
        PgDeclareStatement dcl = new PgDeclareStatement(null, "DECLARE c1 CURSOR (...) FOR ...", "c1", null,
                "p1 int4, \"P 2\" varchar(10), p3 float8, p4 numeric(10, 2)");
        // Keys keep declaration order, the quoted name keeps its blank, and the comma inside
        // numeric(10, 2) does not split the list.
        assertEquals("[p1, P 2, p3, p4]", dcl.getParameters().keySet().toString());
        // Type names map to java.sql.Types: int4 to INTEGER, varchar to VARCHAR, float8 to DOUBLE,
        // numeric to NUMERIC.
        assertEquals(Types.INTEGER, (int) dcl.getParameters().get("p1"));
        assertEquals(Types.VARCHAR, (int) dcl.getParameters().get("P 2"));
        assertEquals(Types.DOUBLE, (int) dcl.getParameters().get("p3"));
        assertEquals(Types.NUMERIC, (int) dcl.getParameters().get("p4"));
    }

    @Test
    public void discardEmptyAndUnsupportedStatements() throws Exception {
        // DISCARD TEMPORARY is read as the TEMP scope.
        assertEquals(PgDiscardStatement.Scope.ALL, ((PgDiscardStatement) parse("DISCARD ALL")).getScope());
        assertEquals(PgDiscardStatement.Scope.TEMP, ((PgDiscardStatement) parse("discard temporary")).getScope());
        // An empty query string gives an EMPTY statement, not an error.
        assertEquals(PgStatement.Type.EMPTY, parse("").getType());
        // The unsupported keyword is the lower-case verb, insert.
        assertEquals("insert", ((PgUnsupportedStatement) parse("insert into t values (1)")).getUnsupportedKeyword());
    }
}
