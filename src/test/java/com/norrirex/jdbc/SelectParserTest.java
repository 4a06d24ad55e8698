/*
 * Parses selects against a small catalog with one schema and two tables, and checks the printed
 * normalised SQL and the result metadata derived from it. It also checks that an ORDER BY on a
 * selected column survives removeIrrelativeDimensions. Unknown tables, unknown schemas and
 * non-select statements must fail with an SQLException.
 */
package com.norrirex.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.sql.Types;

import org.junit.Test;

import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;

public class SelectParserTest {

    /**
     * The JdbcColumn objects are discarded; the later lookups find them through their tables, so
     * the tests rely on the constructor attaching each column to the given table.
     */
    static JdbcCatalog<JdbcColumn> salesCatalog() throws SQLException {
        JdbcCatalog<JdbcColumn> catalog = new JdbcCatalog<>("SALES_DB");
        JdbcSchema<JdbcColumn> sales = new JdbcSchema<>(catalog, "SALES");
        JdbcTable<JdbcColumn> orders = new JdbcTable<>(sales, "ORDERS", JdbcCatalog.TABLE);
        new JdbcColumn(orders, "REGION_ID", null, JdbcDataType.createDataType(Types.INTEGER));
        new JdbcColumn(orders, "AMOUNT", null, JdbcDataType.createDataType(Types.DECIMAL, 10, 2));
        JdbcTable<JdbcColumn> regions = new JdbcTable<>(sales, "REGIONS", JdbcCatalog.TABLE);
        new JdbcColumn(regions, "ID", null, JdbcDataType.createDataType(Types.INTEGER));
        new JdbcColumn(regions, "NAME", null, JdbcDataType.createDataType(Types.VARCHAR, 20));
        return catalog;
    }

    @Test
    public void normalisesAJoinWithAFilterAndAGroupBy() throws SQLException {
        JdbcCatalog<JdbcColumn> catalog = salesCatalog();
        SelectBody body = new SelectParser().parse("SELECT r.NAME, SUM(o.AMOUNT) AS TOTAL FROM ORDERS o JOIN REGIONS r"
            + " ON o.REGION_ID = r.ID WHERE o.AMOUNT > 10 GROUP BY r.NAME", catalog);
        // Normalisation gives each plain column item an alias from its name, qualifies each table
        // with its schema and spells JOIN as INNER JOIN, while aliases and column case stay as
        // written.
        assertEquals("SELECT r.NAME AS NAME, SUM(o.AMOUNT) AS TOTAL FROM SALES.ORDERS o INNER JOIN SALES.REGIONS r"
            + " ON o.REGION_ID = r.ID WHERE o.AMOUNT > 10 GROUP BY r.NAME", body.toString());

        // The metadata comes from the body and the catalog: column 1 takes VARCHAR from
        // REGIONS.NAME, and column 2's label is its alias.
        JdbcResultSetMetaData md = SQLUtils.getResultSetMetaData(body, catalog);
        assertEquals(2, md.getColumnCount());
        assertEquals(Types.VARCHAR, md.getColumnType(1));
        assertEquals("TOTAL", md.getColumnLabel(2));
    }

    @Test
    public void anOrderByOnASelectedColumnOutlivesTheDimensionCut() throws SQLException {
        SelectBody body = new SelectParser().parse("SELECT o.REGION_ID FROM ORDERS o ORDER BY region_id", salesCatalog());
        SQLUtils.removeIrrelativeDimensions((PlainSelect) body);
        // The lower-case ORDER BY still names the selected REGION_ID, so the cut keeps it
        // unchanged.
        assertEquals("SELECT o.REGION_ID AS REGION_ID FROM SALES.ORDERS o ORDER BY region_id", body.toString());
    }

    @Test
    public void rejectsWhatTheCatalogDoesNotHold() throws SQLException {
        JdbcCatalog<JdbcColumn> catalog = salesCatalog();
        // In order: a table missing from the catalog, a schema missing from it, and an UPDATE.
        for (String query : new String[] {"SELECT * FROM CUSTOMERS", "SELECT * FROM NOPE.ORDERS", "UPDATE ORDERS SET AMOUNT = 1"}) {
            try {
                new SelectParser().parse(query, catalog);
                fail(query);
            } catch (SQLException expected) {
                // (?s) lets the final .* span line breaks in a multi-line message.
                assertTrue(expected.getMessage(), expected.getMessage().matches("(?s)(Invalid|Update is not supported).*"));
            }
        }
    }
}
