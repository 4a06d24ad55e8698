/*
 * Builds the catalog that an in-memory HSQLDB session would have, adds one view to it, and checks
 * that SYS.SP_TABLES finds that view by a name pattern. The connection first switches on
 * case-insensitive text and then runs the three scripts with the current-database token replaced.
 * Only after that does it insert the catalog rows and call the procedure. The name Sales must
 * match in three places: the replacement, the sys.databases row and the qualifier argument.
 */
package com.norrirex.server.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrirex.server.ServerUtil;

import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The three metadata scripts loaded into HSQLDB as {@code SqlSession} loads them, a BI view added as it adds
 * them, and {@code sp_tables} called as it calls procedures by name. The build runs the tests with the
 * hsqldb.method_class_names setting that lets the scripts call SysProcedures.
 */
public class MetadataScriptsTest {

    @Test
    public void spTablesListsTheBiViewsThroughSysProcedures() throws Exception {
        // shutdown=true drops the in-memory database when this connection closes, so each run
        // starts from an empty one.
        try (Connection md = DriverManager.getConnection(
                "jdbc:hsqldb:mem:SQL_bob__Sales;user=bob;close_result=true;shutdown=true;get_column_name=false;")) {
            // This runs before the scripts because HSQLDB applies IGNORECASE only to text columns
            // created after it.
            md.createStatement().execute("SET IGNORECASE TRUE");
            Map<String, String> replacement = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            replacement.put("\\{\\@CURRENT\\_DATABASE\\}", "Sales");
            for (String script : new String[] {"session", "sys", "sql_information"}) {
                // The name is relative, so each script is read from the package of SysProcedures.
                try (InputStream is = SysProcedures.class.getResourceAsStream(script + ".sql")) {
                    ServerUtil.executeQueries(md, is, "GO", replacement);
                }
            }

            try (Statement s = md.createStatement()) {
                s.execute("insert into sys.databases (name, database_id, create_date, service_broker_guid, is_current_db) values ('Sales', 5, current_timestamp, 'G', 1)");
                s.execute("insert into sys.schemas (schema_id, name) values (5, 'gosales');");
                // schema_id 5 ties the view to the gosales schema inserted above.
                s.execute("insert into sys.objects (object_id, name, schema_id, type, type_desc, create_date, modify_date) values (600000002, 'Orders', 5, 'V', 'VIEW', current_timestamp, current_timestamp)");
                try (ResultSet rs = s.executeQuery("select o.object_id from sys.all_objects as o join sys.schemas as s on (o.schema_id = s.schema_id) "
                        + "where o.type in ('P', 'FN', 'TF', 'IF') and s.name = 'SYS' and o.name = 'SP_TABLES'")) {
                    assertTrue(rs.next());
                }
            }

            try (CallableStatement call = md.prepareCall("call \"SYS\".\"SP_TABLES\"(?, ?, ?, ?, ?)")) {
                call.setString(1, "Ord%");
                call.setString(2, "%");
                call.setString(3, "Sales");
                call.setString(4, "'TABLE', 'VIEW'");
                call.setBoolean(5, true);
                // execute returns false and getMoreResults returns true, so the first result is
                // not a result set and the table list comes second.
                assertFalse(call.execute());
                assertTrue(call.getMoreResults());
                try (ResultSet rs = call.getResultSet()) {
                    assertTrue(rs.next());
                    assertEquals("Sales.gosales.Orders VIEW",
                            rs.getString("TABLE_QUALIFIER") + "." + rs.getString("TABLE_OWNER") + "." + rs.getString("TABLE_NAME") + " " + rs.getString("TABLE_TYPE"));
                    // Only Orders matches Ord%, so there is exactly one row.
                    assertFalse(rs.next());
                }
            }
        }
    }
}
