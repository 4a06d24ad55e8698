/*
 * Builds an in-memory HSQLDB metadata database once for all tests and loads the session,
 * pg_catalog and pg_information scripts into it. It then registers one BI database with a table
 * public.orders and checks three ways of reading it back. One test rebuilds the PgCatalog model
 * from the catalog tables, one queries the information schema views, and one runs a client catalog
 * query after PgSelectRewriter has turned it into HSQLDB syntax. The tests only read the shared
 * connection.
 */
package com.norrirex.server.postgresql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrirex.jdbc.JdbcSchema;
import com.norrirex.jdbc.SelectParser;
import com.norrirex.server.ServerUtil;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.sf.jsqlparser.statement.select.SelectBody;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The metadata database of a session: the three scripts loaded through ServerUtil and one BI table
 * added, as PgSession.initMdConnection does it, then read back and queried.
 */
public class PgMetadataDatabaseTest {

    private static Connection mdConn;

    @BeforeClass
    public static void createMetadataDatabase() throws Exception {
        // An in-memory database lives only in this JVM; shutdown=true drops it when the connection
        // closes, and get_column_name=false makes HSQLDB report column labels as column names.
        mdConn = DriverManager.getConnection(
                "jdbc:hsqldb:mem:PG_bob__sales;user=bob;close_result=true;shutdown=true;get_column_name=false");
        try (Statement stmt = mdConn.createStatement()) {
            // IGNORECASE must be set before the scripts create their tables, because HSQLDB
            // applies it only to VARCHAR columns defined afterwards, making their comparisons
            // case-insensitive.
            stmt.execute("SET IGNORECASE TRUE");
            // DUAL is a session-local table with one row, and ON COMMIT PRESERVE ROWS keeps that
            // row through the commit at the end of setup.
            stmt.execute("DECLARE LOCAL TEMPORARY TABLE DUAL (X CHAR(1)) ON COMMIT PRESERVE ROWS");
            stmt.execute("INSERT INTO SESSION.DUAL VALUES('X')");
        }
        // The scripts run in this order, each read from PgType's package with GO passed as the
        // separator and an empty case-insensitive map as the last argument.
        for (String schemaName : new String[] {"session", "pg_catalog", "pg_information"}) {
            try (InputStream is = PgType.class.getResourceAsStream(schemaName + ".sql")) {
                ServerUtil.executeQueries(mdConn, is, "GO", new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER));
            }
        }
        // a BI database with the table public.orders (region varchar(20), amount numeric(12,2))
        try (Statement stmt = mdConn.createStatement()) {
            // The BI objects take oids 32768 to 32770, and the table's relnamespace points at the
            // public namespace.
            stmt.execute("insert into pg_catalog.pg_database (oid, datname) values (32768, 'sales')");
            stmt.execute("insert into pg_catalog.pg_namespace (oid, nspname) values (32769, 'public')");
            stmt.execute("insert into pg_catalog.pg_class (oid, relname, relnamespace, relkind, relhasoids, relhasrules, relhassubclass) values (32770, 'orders', 32769, 'r', false, false, false)");
            // The later join to pg_type reads atttypid 1043 and 1700 back as varchar and numeric.
            // getMod gives the modifiers 24 for varchar(20) and 786434 for numeric(12,2), the
            // values the rewritten-query test expects.
            stmt.execute("insert into pg_catalog.pg_attribute (attrelid, attname, atttypid, attlen, attnum, atttypmod, attnotnull, atthasdef, attidentity, attisdropped) values (32770, 'region', 1043, -1, 1, "
                    + PgType.getMod(PgType.VARCHAR, 20, 0) + ", false, false, '', false)");
            stmt.execute("insert into pg_catalog.pg_attribute (attrelid, attname, atttypid, attlen, attnum, atttypmod, attnotnull, atthasdef, attidentity, attisdropped) values (32770, 'amount', 1700, -1, 2, "
                    + PgType.getMod(PgType.NUMERIC, 12, 2) + ", false, false, '', false)");
            // With no WHERE clause, every namespace, the catalog's own included, is tied to the
            // sales database.
            stmt.execute("update pg_catalog.pg_namespace set nspdatabase = (select oid from pg_catalog.pg_database where datname = 'sales')");
            stmt.execute("insert into pg_catalog.pg_settings ( name, setting ) values ( 'DateStyle', 'ISO' );");
        }
        mdConn.commit();
    }

    @AfterClass
    public static void closeMetadataDatabase() throws Exception {
        mdConn.close();
    }

    @Test
    public void catalogTablesDescribeThemselves() throws Exception {
        // populateCatalog, step 1: the catalog's own schemas, tables and columns read back
        PgCatalog pgCatalog = new PgCatalog("sales");
        // Rebuilds the catalog model in three nested reads: namespaces listed exactly once, their
        // relations of kind r or v, then each relation's columns. Each statement is prepared once
        // and re-bound per parent row.
        try (PreparedStatement pStmt1 = mdConn.prepareStatement(
                "select oid, nspname from pg_catalog.pg_namespace where nspname in ( 'pg_catalog', 'pg_information' ) group by oid, nspname having count(*) = 1");
                PreparedStatement pStmt2 = mdConn.prepareStatement(
                "select oid, relname from pg_catalog.pg_class where relnamespace = ? and relkind in  ( 'r', 'v' )");
                PreparedStatement pStmt3 = mdConn.prepareStatement(
                "select attname, atttypid, attnum, atttypmod from pg_catalog.pg_attribute where attrelid = ?");
                ResultSet rs1 = pStmt1.executeQuery()) {
            while (rs1.next()) {
                // Creating the schema, table and column objects registers each with its parent, so
                // nothing is kept in local lists; the lookups after the loop find them through
                // pgCatalog.
                JdbcSchema<PgColumn> jSchema = new JdbcSchema<>(pgCatalog, rs1.getString(2));
                pStmt2.setInt(1, rs1.getInt(1));
                try (ResultSet rs2 = pStmt2.executeQuery()) {
                    while (rs2.next()) {
                        // Every relation is typed TABLE here, views included.
                        PgTable jTable = new PgTable(jSchema, rs2.getString(2), "TABLE", rs2.getInt(1));
                        pStmt3.setInt(1, rs2.getInt(1));
                        try (ResultSet rs3 = pStmt3.executeQuery()) {
                            while (rs3.next()) {
                                new PgColumn(jTable, rs3.getString(1), PgType.fromOid(rs3.getInt(2)), rs3.getShort(3), rs3.getInt(4));
                            }
                        }
                        // Each described table must have at least one pg_attribute row.
                        assertFalse(jTable + " has no columns", jTable.getColumns().isEmpty());
                        // every described table is there
                        try (ResultSet rs = mdConn.createStatement().executeQuery(
                                "select count(*) from " + jSchema.getName() + "." + jTable.getName())) {
                            assertTrue(rs.next());
                        }
                    }
                }
            }
        }
        // pg_attribute describes itself with oid 1249; getColumns is zero-based, so index 4 is
        // attnum, whose own attnum is 5 and whose relId is the table's oid.
        PgTable pgAttribute = (PgTable) pgCatalog.getSchema("pg_catalog").getTable("pg_attribute");
        assertEquals(1249, pgAttribute.getOid());
        PgColumn attnum = pgAttribute.getColumns().get(4);
        assertEquals("attnum", attnum.getName());
        assertEquals(PgType.INT2, attnum.getPgType());
        assertEquals(5, attnum.getNum());
        assertEquals(1249, attnum.getRelId());
        // pg_information describes three relations.
        assertEquals(3, pgCatalog.getSchema("pg_information").getTables().size());
    }

    @Test
    public void informationSchemaShowsTheBiTables() throws Exception {
        List<String> rows = new ArrayList<>();
        // The information schema lists the BI table with catalog sales from the nspdatabase link,
        // BASE TABLE for relkind r, nullable YES with attnotnull false, and spelled-out type
        // names.
        try (ResultSet rs = mdConn.createStatement().executeQuery(
                "select t.table_catalog, t.table_type, c.column_name, c.ordinal_position, c.is_nullable, c.data_type"
                + " from pg_information.tables t join pg_information.columns c on c.table_schema = t.table_schema and c.table_name = t.table_name"
                + " where t.table_schema = 'public' order by c.ordinal_position")) {
            while (rs.next()) {
                rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getInt(4) + "|" + rs.getString(5) + "|" + rs.getString(6));
            }
        }
        assertEquals("[sales|BASE TABLE|region|1|YES|character varying, sales|BASE TABLE|amount|2|YES|numeric]", rows.toString());
    }

    @Test
    public void rewrittenClientCatalogQueryRuns() throws Exception {
        // parameters, :: casts (oid among them) and ILIKE, as a PostgreSQL client writes them
        SelectBody sBody = new SelectParser().parse("SELECT c.relname, a.attname, a.atttypmod::int4 AS typmod, t.typname::text"
                + " FROM pg_catalog.pg_class c JOIN pg_catalog.pg_namespace n ON c.relnamespace = n.oid"
                + " JOIN pg_catalog.pg_attribute a ON a.attrelid = c.oid JOIN pg_catalog.pg_type t ON t.oid = a.atttypid::oid"
                + " WHERE n.nspname = $1 AND c.relname ILIKE $2 AND a.attnum > 0 ORDER BY a.attnum");
        // The rewrite turns $n into ?, :: casts into CAST with HSQLDB types (oid as INTEGER, text
        // as VARCHAR(8000)), ILIKE into LIKE on UPPER of both sides, and plain JOIN into INNER
        // JOIN.
        String query = new PgSelectRewriter().rewrite(sBody).toString();
        assertEquals("SELECT c.relname, a.attname, CAST(a.atttypmod AS INTEGER) AS typmod, CAST(t.typname AS VARCHAR (8000))"
                + " FROM pg_catalog.pg_class c INNER JOIN pg_catalog.pg_namespace n ON c.relnamespace = n.oid"
                + " INNER JOIN pg_catalog.pg_attribute a ON a.attrelid = c.oid INNER JOIN pg_catalog.pg_type t ON t.oid = CAST(a.atttypid AS INTEGER)"
                + " WHERE n.nspname = ? AND (UPPER(c.relname) LIKE UPPER(?)) AND a.attnum > 0 ORDER BY a.attnum", query);
        List<String> rows = new ArrayList<>();
        try (PreparedStatement pStmt = mdConn.prepareStatement(query)) {
            pStmt.setString(1, "public");
            // The pattern is upper case while relname holds orders, so a match shows the rewritten
            // ILIKE ignores case.
            pStmt.setString(2, "ORD%");
            try (ResultSet rs = pStmt.executeQuery()) {
                while (rs.next()) {
                    rows.add(rs.getString(2) + " " + rs.getInt(3) + " " + rs.getString(4));
                }
            }
        }
        // attnum > 0 and ORDER BY keep the two columns in position order, with the modifiers set
        // in setup and the type names from pg_type.
        assertEquals("[region 24 varchar, amount 786434 numeric]", rows.toString());
    }
}
