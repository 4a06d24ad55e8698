/*
 * Tests a JDBC Connection over MicroStrategy, built from the "mstr" entry of the home
 * DataSourceConfig.xml. They check the model metadata, SQL over attributes, metrics and cubes,
 * saved reports run with prompt answers, and logon failures. Each test opens its own connection
 * through connect and flattens result sets with rows, so one expected string fixes values, column
 * order and row order at once.
 */
package com.norrirex.jdbc.microstrategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A MicroStrategyConnection to the server entry "mstr" of the shipped driver home, which the in-process stand-in of
 * stubs/microstrategy answers (model and data set: stubs/microstrategy/mstr-standin). Starts behind the licence
 * check: the settings are made from the entry directly, JdbcDriver is never loaded.
 */
public class MicroStrategyConnectionTest {

    /**
     * Parses the home config, finds each server element named "mstr" and loads it into one Server,
     * passing the root's version attribute as a BigDecimal; if no element matches, the Server
     * stays as constructed and is never loaded.
     */
    private static Connection connect(String uid, String pwd) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/home/DataSourceConfig.xml"));
        NodeList servers = doc.getElementsByTagName("server");
        MicroStrategyDataSourceConfiguration.Server server = new MicroStrategyDataSourceConfiguration.Server();
        for (int i = 0; i < servers.getLength(); i++) {
            if ("mstr".equals(((Element) servers.item(i)).getAttribute("name"))) {
                server.load((Element) servers.item(i), new BigDecimal(doc.getDocumentElement().getAttribute("version")));
            }
        }
        // Keys compare without regard to case, so a lookup of "uid" or "Pwd" finds the entries put
        // here.
        TreeMap<String, String> info = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        info.put("UID", uid);
        info.put("PWD", pwd);
        return new MicroStrategyConnection(new MicroStrategyConnectionSettings(server, info));
    }

    /** Rows as "v1|v2;..." */
    private static String query(Connection c, String sql) throws SQLException {
        return rows(c.prepareStatement(sql).executeQuery());
    }

    /**
     * Joins a row's columns with "|" and ends each row with ";", appending getObject through
     * String.valueOf, so a null shows as "null" and a double as "26775.0"; an empty set yields "",
     * and the try closes the set it was handed.
     */
    private static String rows(ResultSet resultSet) throws SQLException {
        StringBuilder sb = new StringBuilder();
        try (ResultSet rs = resultSet) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    sb.append(rs.getObject(i)).append(i < rs.getMetaData().getColumnCount() ? "|" : ";");
                }
            }
        }
        return sb.toString();
    }

    @Test
    public void metaDataListsTheModel() throws Exception {
        try (Connection c = connect("analyst", "secret")) {
            DatabaseMetaData md = c.getMetaData();
            StringBuilder sb = new StringBuilder();
            // The "%" patterns take every table and column; the expected text shows attribute and
            // metric tables each starting with AAA_LINK_COLUMN, which the join tests below use to
            // link them, while report tables and the SESSION schema have no such column.
            try (ResultSet rs = md.getColumns(null, null, "%", "%")) {
                while (rs.next()) {
                    sb.append(rs.getString("TABLE_SCHEM")).append('.').append(rs.getString("TABLE_NAME")).append('.')
                      .append(rs.getString("COLUMN_NAME")).append(' ').append(rs.getString("TYPE_NAME")).append('\n');
                }
            }
            assertEquals("Attributes.Category.AAA_LINK_COLUMN INTEGER\nAttributes.Category.ID INTEGER\nAttributes.Category.DESC NVARCHAR\n"
                    + "Attributes.Region.AAA_LINK_COLUMN INTEGER\nAttributes.Region.ID INTEGER\nAttributes.Region.DESC VARCHAR\n"
                    + "Attributes.Time.AAA_LINK_COLUMN INTEGER\nAttributes.Time.Year ID INTEGER\n"
                    + "Metrics.Profitability.AAA_LINK_COLUMN INTEGER\nMetrics.Profitability.Profit DOUBLE\n"
                    + "Metrics.Stand-alone Metrics.AAA_LINK_COLUMN INTEGER\nMetrics.Stand-alone Metrics.Revenue DOUBLE\n"
                    + "Metrics.Stand-alone Metrics.Cost DOUBLE\nMetrics.Stand-alone Metrics.Units DOUBLE\n"
                    + "Reports.Sales Cube.Region DESC VARCHAR\nReports.Sales Cube.Region ID INTEGER\nReports.Sales Cube.Category DESC NVARCHAR\n"
                    + "Reports.Sales Cube.Category ID INTEGER\nReports.Sales Cube.Year ID INTEGER\nReports.Sales Cube.Revenue DOUBLE\n"
                    + "Reports.Sales Cube.Units DOUBLE\nSESSION.DATABASE.DATABASE VARCHAR\nSESSION.DUAL.X BIGINT\n", sb.toString());
            StringBuilder tables = new StringBuilder();
            // The Reports schema lists "Revenue by Region" as a table, though getColumns above
            // gives it no columns; it is run through RunReport instead of being selected from
            // directly.
            try (ResultSet rs = md.getTables(null, "Reports", "%", null)) {
                while (rs.next()) {
                    tables.append(rs.getString("TABLE_NAME")).append(';');
                }
            }
            assertEquals("Revenue by Region;Sales Cube;", tables.toString());
        }
    }

    @Test
    public void selectFiltersOnFormsAndMetricsAndSums() throws Exception {
        try (Connection c = connect("analyst", "secret")) {
            // attribute form qualification
            assertEquals("Central|26775.0;South|20325.0;", query(c, "SELECT r.\"DESC\", SUM(m.\"Revenue\") AS REV FROM Attributes.Region r"
                    + " INNER JOIN Metrics.\"Stand-alone Metrics\" m ON r.AAA_LINK_COLUMN = m.AAA_LINK_COLUMN"
                    + " WHERE r.\"DESC\" IN ('Central', 'South') GROUP BY r.\"DESC\""));
            // metric qualification, at the level of the attributes selected; run again, the statement makes its temp table anew
            PreparedStatement ps = c.prepareStatement("SELECT r.ID, SUM(m.\"Revenue\") AS REV FROM Attributes.Region r,"
                    + " Metrics.\"Stand-alone Metrics\" m WHERE m.\"Revenue\" > 30000 GROUP BY r.ID");
            // Only one region ID has revenue above 30000; 35400.0 is also the value Northeast
            // shows in the report tests.
            assertEquals("2|35400.0;", rows(ps.executeQuery()));
            assertEquals("2|35400.0;", rows(ps.executeQuery()));
        }
    }

    @Test
    public void cubeIsQueriedThroughItsOwnWorkingSet() throws Exception {
        try (Connection c = connect("analyst", "secret")) {
            // ORDER BY 1 sorts on the region description, so the rows come alphabetically; Units
            // sum as doubles, hence "260.0".
            assertEquals("Central|260.0;Northeast|320.0;South|200.0;", query(c, "SELECT \"Region DESC\", SUM(\"Units\") AS U"
                    + " FROM Reports.\"Sales Cube\" WHERE \"Year ID\" = 2024 GROUP BY \"Region DESC\" ORDER BY 1"));
        }
    }

    @Test
    public void savedReportRunsWithItsPromptAnswered() throws Exception {
        try (Connection c = connect("analyst", "secret")) {
            // the statement runs again with the same rows
            PreparedStatement ps = c.prepareStatement("SELECT * FROM RunReport(Reports.\"Revenue by Region\", \"Minimum Revenue\" = 30000) AS t");
            // With a minimum of 30000 only Northeast (35400.0) passes; at 25000 Central (26775.0)
            // passes as well, which is why the join below gives two rows.
            assertEquals("Northeast|35400.0;", rows(ps.executeQuery()));
            assertEquals("Northeast|35400.0;", rows(ps.executeQuery()));
            // no alias: a clause follows the call
            assertEquals("Northeast|35400.0;", query(c, "SELECT * FROM RunReport(Reports.\"Revenue by Region\", \"Minimum Revenue\" = 30000)"
                    + " WHERE \"Revenue\" > 0"));
            // the same report twice, with other answers, joined
            assertEquals("Central|26775.0;Northeast|35400.0;", query(c, "SELECT a.\"Region DESC\", b.\"Revenue\""
                    + " FROM RunReport(Reports.\"Revenue by Region\", \"Minimum Revenue\" = 25000) AS a INNER JOIN"
                    + " RunReport(Reports.\"Revenue by Region\", \"Minimum Revenue\" = 10000) AS b ON a.\"Region DESC\" = b.\"Region DESC\""));
            // Leaving out the answer to the report's required prompt must fail at execution with
            // an SQLException; contains is used because the message may carry more text around the
            // prompt name.
            try {
                query(c, "SELECT * FROM RunReport(Reports.\"Revenue by Region\") AS t");
                fail("A required prompt left unanswered must fail.");
            }
            catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Missing answers for prompt 'Minimum Revenue'."));
            }
        }
    }

    @Test
    public void wrongPasswordOrEmptyUidFailsToConnect() throws Exception {
        try {
            // A bad password surfaces as an SQLException whose message starts with the logon text
            // and host:port; close runs only if the connection wrongly succeeds.
            connect("analyst", "wrong").close();
            fail("A wrong password must fail.");
        }
        catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to logon MicroStrategy at 'localhost:34952'"));
        }
        try {
            // A UID of a single space counts as empty and fails with its own message, not the
            // logon message seen above.
            connect(" ", "secret").close();
            fail("An empty UID must fail.");
        }
        catch (SQLException e) {
            assertEquals("UID is empty.", e.getMessage());
        }
    }
}
