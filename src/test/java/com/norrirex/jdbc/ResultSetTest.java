/*
 * Feeds tab-separated text through CsvResultSet with shared four-column metadata (VARCHAR,
 * INTEGER, DECIMAL(10,2), TIMESTAMP) and checks the conversion of each cell to its column type.
 * Further tests cover empty cells read as NULL, a row-number column, timestamp columns with
 * several formats, and errors on bad cells or names. Two more cover ValueResultSet's single row
 * and the full path: DatabaseSink loads a result into HSQLDB, then SelectParser,
 * HsqlSelectRewriter and DatabaseSelectExecutor run a select there, with WrapperResultSet reading
 * its result.
 */
package com.norrirex.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.SelectBody;

public class ResultSetTest {

    /**
     * Builds new metadata on each call, so a test that marks a column, as the row-number test
     * does, leaves the other tests alone.
     */
    private static JdbcResultSetMetaData ordersMetaData() throws SQLException {
        return new JdbcResultSetMetaData(Arrays.asList(
            new JdbcColumn(null, "REGION", null, JdbcDataType.createDataType(Types.VARCHAR, 20)),
            new JdbcColumn(null, "QTY", null, JdbcDataType.createDataType(Types.INTEGER)),
            new JdbcColumn(null, "AMOUNT", null, JdbcDataType.createDataType(Types.DECIMAL, 10, 2)),
            new JdbcColumn(null, "SOLD_AT", null, JdbcDataType.createDataType(Types.TIMESTAMP))));
    }

    private static ResultSet orders() throws SQLException {
        // Row 1 gives QTY as "1,200", which Locale.US reads as 1200. Row 2 quotes a region that
        // holds the field separator and leaves QTY empty. The last row has no closing line
        // separator.
        String csv = "East\t1,200\t10.50\t2022-08-23 10:15:00\n\"West\tCoast\"\t\t3.25\t2022-08-24 00:00:00\nEast\t5\t7.00\t2022-08-25 12:00:00";
        return new CsvResultSet(null, ordersMetaData(), new StringReader(csv), '\t', "\n", '"', false, Locale.US);
    }

    @Test
    public void readsCsvRowsAsTheirColumnTypes() throws SQLException {
        try (ResultSet rs = orders()) {
            assertTrue(rs.next());
            assertEquals("East", rs.getString("region"));
            assertEquals(1200, rs.getInt(2));
            assertEquals(new BigDecimal("10.50"), rs.getBigDecimal("AMOUNT"));
            assertEquals(Timestamp.valueOf("2022-08-23 10:15:00"), rs.getTimestamp(4));
            assertTrue(rs.next());
            assertEquals("West\tCoast", rs.getString(1));
            assertEquals(0, rs.getInt(2));
            // An empty cell is SQL NULL: getInt gives 0 and wasNull is true, as JDBC requires.
            assertTrue(rs.wasNull());
            assertNull(rs.getObject(2));
            assertTrue(rs.next());
            assertFalse(rs.next());
            assertFalse(rs.next());
        }
    }

    @Test
    public void aRowNumberColumnCountsTheRows() throws SQLException {
        // the link column of a Cognos query, marked by CognosClient and sent as the literal 1 on every row
        JdbcResultSetMetaData md = ordersMetaData();
        // List index 1 is QTY, which is JDBC column 2. Its cell holds 1 on both rows, yet reads 1
        // and then 2, the row's number.
        md.getColumns().get(1).setRowNumber(true);
        try (ResultSet rs = new CsvResultSet(null, md, new StringReader("East\t1\t1\t2022-08-23 10:15:00\nWest\t1\t2\t2022-08-24 00:00:00"),
            '\t', "\n", '"', false, Locale.US)) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt("QTY"));
            assertTrue(rs.next());
            assertEquals(Integer.valueOf(2), rs.getObject(2));
            // AMOUNT reads as BigDecimal "2", scale 0. The cell text is kept as written, not
            // rescaled to the column's two decimals.
            assertEquals(new BigDecimal("2"), rs.getBigDecimal(3));
        }
    }

    @Test
    public void aTimestampColumnKeepsTheTimeOfEachValue() throws SQLException {
        CsvResultSet rs = new CsvResultSet(null, new JdbcResultSetMetaData(Arrays.asList(new JdbcColumn(null, "SOLD_AT", null,
            JdbcDataType.createDataType(Types.TIMESTAMP)))), new StringReader("2022-08-24\n2022-08-25 12:00:00"), '\t', "\n", '"', false, Locale.US);
        // The test expects the date-only cell at midnight and the full one with its time, so one
        // column may mix both formats.
        rs.setTimestampParsers(Arrays.asList(new SimpleDateFormat("yyyy-MM-dd"), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));
        assertTrue(rs.next());
        assertEquals(Timestamp.valueOf("2022-08-24 00:00:00"), rs.getTimestamp(1));
        assertTrue(rs.next());
        assertEquals(Timestamp.valueOf("2022-08-25 12:00:00"), rs.getTimestamp(1));
    }

    @Test
    public void aBadCellOrColumnIsAnSQLException() throws SQLException {
        // QTY holds "many", which is no integer, and PRICE is no column of the metadata; both
        // getInt calls must throw rather than return 0.
        ResultSet rs = new CsvResultSet(null, ordersMetaData(), new StringReader("East\tmany\t1\t2022-08-23 10:15:00"),
            '\t', "\n", '"', false, Locale.US);
        assertTrue(rs.next());
        for (String column : new String[] {"QTY", "PRICE"}) {
            try {
                rs.getInt(column);
                fail(column);
            } catch (SQLException expected) {
            }
        }
    }

    @Test
    public void aValueResultSetHoldsOneRow() throws SQLException {
        ResultSet rs = new ValueResultSet(null, new JdbcColumn(null, "DATABASE", null,
            JdbcDataType.createDataType(Types.VARCHAR, 255)), "Tutorial");
        assertTrue(rs.next());
        assertEquals("Tutorial", rs.getString(1));
        assertEquals("DATABASE", rs.getMetaData().getColumnName(1));
        // A ValueResultSet has exactly one row, so the second next is false.
        assertFalse(rs.next());
    }

    /** The connections' own path: a source result dumped into HSQLDB, then the final select run there. */
    @Test
    public void runsTheFinalSelectOnHsqldb() throws SQLException {
        try (Connection db = DriverManager.getConnection("jdbc:hsqldb:mem:executor", "SA", "")) {
            new DatabaseSink(db, new Table("ORDERS")).dump(orders());

            // WHERE QTY > 2 keeps East's rows with QTY 1200 and 5 and drops West, whose QTY is
            // NULL. SUM(AMOUNT) is 10.50 + 7.00 = 17.50, and LAST_DUE is the latest East sale plus
            // one day, so one group gives one row.
            SelectBody body = new SelectParser().parse("SELECT REGION, SUM(AMOUNT) AS TOTAL,"
                + " MAX(DATEADD(day, 1, SOLD_AT)) AS LAST_DUE FROM SESSION.ORDERS WHERE QTY > 2 GROUP BY REGION");
            // The rewritten body, not the parsed one, is printed and prepared; the test passes
            // only if that text runs on HSQLDB.
            body = new HsqlSelectRewriter().rewrite(body);
            DatabaseSelectExecutor executor = new DatabaseSelectExecutor(null, db);
            // The statement is prepared under a name before executeQuery runs it.
            executor.prepare("q1", body.toString());
            try (ResultSet rs = new WrapperResultSet(executor.executeQuery(), ordersMetaData())) {
                assertTrue(rs.next());
                assertEquals("East", rs.getString(1));
                assertEquals(new BigDecimal("17.50"), rs.getBigDecimal(2));
                assertEquals(Timestamp.valueOf("2022-08-26 12:00:00"), rs.getTimestamp(3));
                assertEquals("REGION", rs.getMetaData().getColumnName(1));
                assertFalse(rs.next());
            }
        }
    }
}
