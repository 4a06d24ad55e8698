/*
 * Runs a SELECT through MicroStrategy, with a local database connection as the engine that joins
 * and filters the fetched data. prepare() does the one-time work. It pulls out RunReport calls and
 * runs any report whose columns are not yet known, storing its rows in a local table. It then
 * parses, checks, enhances and rewrites the query and computes the result metadata. executeQuery()
 * works on a copy of that query. It swaps MicroStrategy-ready sub-selects and RunReport tables for
 * local tables, fills them, and runs the final select on the local database. status, guarded by
 * statusLock, is shared with cancel() and close(), and tempTables lists what cleanTempTables()
 * must drop; prepare() must succeed before getMetaData() or executeQuery().
 */
package com.norrirex.jdbc.microstrategy;

import com.norrirex.jdbc.CsvResultSet;
import com.norrirex.jdbc.DatabaseSelectExecutor;
import com.norrirex.jdbc.DatabaseSink;
import com.norrirex.jdbc.HsqlSelectRewriter;
import com.norrirex.jdbc.IColumnEnhancer;
import com.norrirex.jdbc.IExecutor.Status;
import com.norrirex.jdbc.IResultSetSink;
import com.norrirex.jdbc.ISelectExecutor;
import com.norrirex.jdbc.ISelectRewriter;
import com.norrirex.jdbc.JdbcResultSetMetaData;
import com.norrirex.jdbc.NoopSink;
import com.norrirex.jdbc.SQLUtils;
import com.norrirex.jdbc.SelectEnhancer;
import com.norrirex.jdbc.SelectParser;
import com.norrirex.jdbc.TableFunctionPreprocessor;
import com.norrirex.jdbc.WrapperResultSet;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SubSelect;

import org.apache.log4j.Logger;

class MicroStrategySelectExecutor implements ISelectExecutor {
    private static final Logger LOGGER = Logger.getLogger(MicroStrategySelectExecutor.class);
    private final MicroStrategyPreparedStatement parentStmt;
    private final MicroStrategyClient mstrClient;
    private final MicroStrategyCatalog mstrCatalog;
    private final Connection dbConn;

    /**
     * Volatile because cancel(), close() and getStatus() read it without holding this executor's
     * monitor; the executing→canceling and executing→succeeded transitions are both made under
     * statusLock so neither overwrites the other.
     */
    private volatile Status status;
    /**
     * A separate lock is needed because executeQuery() holds the monitor of this object for its
     * whole run, so cancel() could not enter a block synchronized on this.
     */
    private final Object statusLock = new Object();
    /**
     * id, the untouched caller sql, the prepared select and its metadata are all set by prepare();
     * this.sql being non-null is what makes a second prepare() fail.
     */
    private String id;
    private String sql;
    private PlainSelect ps;
    private ResultSetMetaData rsMetaData;
    /**
     * Maps each table called through RunReport to its parsed parameters (name to list of values),
     * filled in step 1 of prepare() and used again on every execution to find or rebuild the local
     * report table.
     */
    private final Map<Table, TreeMap<String, List<String>>> runReportParams = new HashMap<>();
    /**
     * Names of the local tables made for MicroStrategy-side sub-selects, in creation order;
     * RunReport tables are never added, so they survive cleanTempTables() and stay reachable
     * through the connection cache.
     */
    private List<String> tempTables = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The parent statement's connection must be a MicroStrategyConnection, since both the client
     * and the local database connection are read from it through a cast.
     */
    MicroStrategySelectExecutor(MicroStrategyPreparedStatement parentStmt) throws SQLException {
        if (LOGGER.isTraceEnabled()) { LOGGER.trace(String.format("%s.<init>(%s)", this, parentStmt)); }
        this.parentStmt = parentStmt;
        this.mstrClient = ((MicroStrategyConnection) this.parentStmt.getConnection()).getMicroStrategyClient();
        this.mstrCatalog = mstrClient.getCatalog();
        this.dbConn = ((MicroStrategyConnection) this.parentStmt.getConnection()).getDbConnection();

        this.status = Status.initialized;
    }

    /**
     * Single use: a successful call leaves this.sql set, so any later call throws; on SQLException
     * every field is reset and the temp tables dropped, so the same executor can be prepared
     * again.
     */
    @Override
    public synchronized void prepare(String id, String sql) throws SQLException {
        if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("%s.prepare(%s, %s)", this, id, sql)); }
        if (this.sql != null) {
            throw new SQLException("Prepare method is already invoked and cannot be re-used for different sql. Please instantiate another instance.");
        }
        try {
            this.id = id;
            this.sql = sql;
            // Clearing these before any work means a retry after an earlier failed prepare starts
            // from empty state.
            this.ps = null;
            this.rsMetaData = null;
            this.runReportParams.clear();
            tempTables.clear();

            // Step 1: preprocess the sql by handling RunReport function: locating MicroStrategy reports and parsing the parameters
            TableFunctionPreprocessor runReportPreprocessor = new TableFunctionPreprocessor("RunReport");
            // This reassigns the parameter, not the field, so this.sql keeps the caller's text
            // while the local sql carries each rewritten form.
            sql = runReportPreprocessor.process(sql);
            runReportParams.putAll(runReportPreprocessor.getFunctionParams());
            if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("parepare query, id = %s, after preprocess RunReport functions, sql = %s, runReprotParams = %s", id, sql, this.runReportParams)); }

            // Step 2: get the MicroStrategy reports' metadata by running them, and cache the results
            int rrSeq = 0;
            // Each report gets a local table name from the id and a counter, e.g. id "q7" gives
            // "q7_RR0", "q7_RR1"; the numbering follows HashMap iteration order, not the order of
            // the calls in the SQL.
            for (Entry<Table, TreeMap<String, List<String>>> entry : runReportParams.entrySet()) {
                String rptTblName = this.id + "_RR" + rrSeq++;
                Table tbl = SQLUtils.getTable(mstrCatalog, entry.getKey().getFullyQualifiedName());
                MicroStrategyTable rptTable = (MicroStrategyTable) mstrCatalog.getSchema(tbl.getSchemaName()).getTable(tbl.getName());
                // Columns already in the catalog mean the report was run before, so it is neither
                // run nor cached here; executeQuery() runs it later if the cache has no table for
                // these parameters.
                if (rptTable.getColumns() != null && rptTable.getColumns().size() != 0) {
                    // already have it, skip
                    continue;
                }

                // Running the report serves three purposes: its column metadata is copied into the
                // catalog table so the parser can resolve it, its rows are dumped into the local
                // table, and that table is recorded in the connection cache under the table and
                // parameters.
                try (ResultSet rst = mstrClient.executeReport(this.id, parentStmt, rptTable.getMicroStrategyObject().getID(), entry.getValue())){
                    List<MicroStrategyColumn> columns = (List<MicroStrategyColumn>) ((JdbcResultSetMetaData) rst.getMetaData()).getColumns();
                    for (MicroStrategyColumn c : columns) {
                        rptTable.addColumn(c.copy());
                    }

                    IResultSetSink dbSink = new DatabaseSink(dbConn, new Table(rptTblName));
                    dbSink.dump(rst);

                    ((MicroStrategyConnection)parentStmt.getConnection()).putCache(rptTable, entry.getValue(), rptTblName);
                    status = Status.succeeded;
                } catch (SQLException e) {
                    // The rethrown exception is caught by the outer handler below, which then sets
                    // status back to initialized.
                    status = Status.failed;
                    throw e;
                }
            }

            // Step 3: parse the sql with proper catalog
            SelectParser parser = new SelectParser();
            // Parsing with the catalog lets table references resolve against MicroStrategy
            // schemas; steps 4 and 5 cast every non-SESSION table to MicroStrategyTable, so each
            // must exist there.
            ps = (PlainSelect) parser.parse(sql, mstrCatalog);
            sql = ps.toString();
            if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("parepare query, id = %s, after parsing ps = %s", id, ps)); }

            // Step 4: check if query is on MicroStrategy report but without using RunReport function
            for (Table tbl : SQLUtils.getRefTables(ps)) {
                // The schema name is upper-cased before the compare, so "session" and "Session"
                // are skipped as well.
                if (tbl.getSchemaName().toUpperCase().equals("SESSION")) {
                    continue;   // temp tables in session scheme are not report
                }

                MicroStrategyTable mstrTbl = (MicroStrategyTable) mstrCatalog.getSchema(tbl.getSchemaName()).getTable(tbl.getName());
                // A report may only be read through RunReport, which is what places it in
                // runReportParams.
                if (mstrTbl.getMicroStrategyTableType().equals(TableType.report) && !runReportParams.containsKey(tbl)) {
                    throw new SQLException(String.format("%s is a MicroStrategy report, please call RunReport() function to execute it.", tbl.getFullyQualifiedName()));
                }
            }

            // Step 5: check if using multiple cubes or using cube and other tables
            List<Table> cubeTables = new ArrayList<>();
            List<Table> otherTables = new ArrayList<>();
            for (Table tbl : SQLUtils.getRefTables(ps)) {
                if (tbl.getSchemaName().toUpperCase().equals("SESSION")) {
                    continue;   // temp tables in session scheme are not report
                }

                MicroStrategyTable mstrTbl = (MicroStrategyTable) mstrCatalog.getSchema(tbl.getSchemaName()).getTable(tbl.getName());
                if (mstrTbl.getMicroStrategyTableType().equals(TableType.cube)) {
                    cubeTables.add(tbl);
                } else {
                    otherTables.add(tbl);
                }
            }
            // A single cube alone passes (1 + 0 = 1); two cubes (2 > 1) or a cube with any other
            // table (1 + 1 > 1) are rejected.
            if (cubeTables.size() > 0 && (cubeTables.size() + otherTables.size() > 1)) {
                Table tbl = cubeTables.get(0);
                MicroStrategyTable mstrTbl = (MicroStrategyTable) mstrCatalog.getSchema(tbl.getSchemaName()).getTable(tbl.getName());
                throw new SQLException(String.format("%s is a MicroStrategy cube, cannot be mixed with tables.", mstrTbl));
            }

            // Step 6: enhance selected columns with real column name and data type when needed
            SelectEnhancer<MicroStrategyColumn> selectEnhancer = new SelectEnhancer<>();
            IColumnEnhancer<MicroStrategyColumn> columnEnhancer = new MicroStrategyColumnEnhancer();
            selectEnhancer.enhance(ps, mstrCatalog, columnEnhancer);
            if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("parepare query, id = %s, after first column enhancing ps = %s", id, ps)); }

            // Step 7: rewrite the select, enhance it again and get the expected column metadata
            ISelectRewriter rewriter = new MicroStrategySelectRewriter(mstrClient);
            // The rewriter is given the client, and enhancing a second time brings the columns of
            // the rewritten select to the same form as the first pass did for the parsed one.
            ps = (PlainSelect) rewriter.rewrite(ps);
            if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("parepare query, id = %s, after rewriting ps = %s", id, ps)); }

            selectEnhancer.enhance(ps, mstrCatalog, columnEnhancer);
            if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("parepare query, id = %s, after second column enhancing ps = %s", id, ps)); }

            // Setting this last means a non-null rsMetaData marks a finished prepare for
            // getMetaData() and executeQuery().
            rsMetaData = SQLUtils.getResultSetMetaData(ps, mstrCatalog);

            status = Status.prepared;
        } catch (SQLException e) {
            status = Status.initialized;
            this.id = null;
            this.sql = null;
            this.ps = null;
            this.rsMetaData = null;
            this.runReportParams.clear();
            cleanTempTables();
            tempTables.clear();
            throw e;
        }
    }

    /**
     * Metadata is available right after prepare(), without running anything against MicroStrategy.
     */
    @Override
    public synchronized ResultSetMetaData getMetaData() throws SQLException {
        if (LOGGER.isTraceEnabled()) { LOGGER.trace(String.format("%s.getMetaData().", this)); }

        if (rsMetaData == null) {
            throw new SQLException("prepare() method is not called yet.");
        }

        return this.rsMetaData;
    }

    /**
     * Holds the monitor for the whole run, so executions of one executor never overlap; cancel()
     * and close() are not synchronized and can still act while this runs.
     */
    @Override
    public synchronized ResultSet executeQuery() throws SQLException {
        if (LOGGER.isTraceEnabled()) { LOGGER.trace(String.format("%s.executeQuery()", this)); }
        if (rsMetaData == null) {
            throw new SQLException("prepare() method is not called yet.");
        }

        try {
            status = Status.executing;
            // each execution rewrites its own copy of the prepared select
            PlainSelect ps = (PlainSelect) SQLUtils.clone(this.ps);

            // A TOP 1 query gets one tab-separated row of placeholder values built from the column
            // types, e.g. VARCHAR, INTEGER, DATE gives "abc\t1\t1900-01-01" once the trailing tab
            // is deleted; any other type, such as BOOLEAN, throws.
            long topN = SQLUtils.getTopN(ps);
            if (topN == 1) {
                // for TOP 1 queries return one row of dummy data without executing the query

                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
                    switch (rsMetaData.getColumnType(i)) {
                    case Types.NCHAR:
                    case Types.NVARCHAR:
                    case Types.CHAR:
                    case Types.VARCHAR:
                        sb.append("abc");
                        break;
                    case Types.BIGINT:
                    case Types.INTEGER:
                    case Types.SMALLINT:
                        sb.append("1");
                        break;
                    case Types.NUMERIC:
                    case Types.DECIMAL:
                    case Types.FLOAT:
                    case Types.REAL:
                    case Types.DOUBLE:
                        sb.append("1.0");
                        break;
                    case Types.DATE:
                        sb.append("1900-01-01");
                        break;
                    case Types.TIME:
                        sb.append("00:00:00");
                        break;
                    case Types.TIMESTAMP:
                        sb.append("1900-01-01 00:00:00");
                        break;
                    default:
                        throw new SQLException(String.format("Unsupported data type: name %s, type %d.", rsMetaData.getColumnTypeName(i), rsMetaData.getColumnType(i)));
                    }

                    sb.append('\t');
                }
                sb.deleteCharAt(sb.length() - 1);
                if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("%s\tSELECT TOP 1 ..., return dummy data: %s.", this, sb.toString())); }

                // The placeholder text is parsed with tab as delimiter, "\n" as line end, a double
                // quote as quote character and the client's locale, so numbers and dates are read
                // the same way as report data.
                ResultSet rs = new CsvResultSet(parentStmt, rsMetaData, new StringReader(sb.toString()), '\t', "\n", '\"', false, mstrClient.getLocale());
                if (LOGGER.isTraceEnabled()) { LOGGER.trace(String.format("%s\tReturn %s", this, rs)); }

                return rs;
            }

            // If query is only referencing session tables, use the resultset from dbConn directly.
            if (SQLUtils.refSessionTablesOnly(ps)) {
                ISelectRewriter rewriter = new HsqlSelectRewriter();
                ps = (PlainSelect) rewriter.rewrite(ps);
                ResultSet rs = dbConn.createStatement().executeQuery(ps.toString());
                return new WrapperResultSet(rs, rsMetaData);
            }

            // The final local result is dumped into this sink, and its getResultSet() is what the
            // caller receives.
            NoopSink noopSink = new NoopSink();

            // 1.1 execute all mstr-side selects, and dump into temp tables
            int rptSeq = 0;
            // Temp table names come from id and sub-select aliases and so repeat on every
            // execution; the previous run's tables are dropped before they are recreated.
            cleanTempTables();
            // This mutates the cloned select in place, replacing each ready sub-select with a
            // Table whose name is the temp table it will be read from.
            Map<SubSelect, Table> mstrSideSelects = getMicroStrategySideSelects(ps);

            // avoid duplicated queries
            TreeMap<String, Table> queryTableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Iterator<Entry<SubSelect, Table>> it = mstrSideSelects.entrySet().iterator(); it.hasNext();) {
                Entry<SubSelect, Table> entry = it.next();
                String query = entry.getKey().getSelectBody().toString();
                Table tbl = queryTableMap.get(query);
                if (tbl == null) {
                    queryTableMap.put(query, entry.getValue());
                } else {
                    // same query already executed, point this reference to that temp table
                    it.remove();
                    entry.getValue().setName(tbl.getName());
                }
            }

            // executing
            for (Entry<SubSelect, Table> entry : mstrSideSelects.entrySet()) {
                // Cancellation is only checked between reports; a report already running is
                // stopped by mstrClient.cancel() inside cancel().
                if (status == Status.canceling) {
                    break;
                }

                String tmpTbl = entry.getValue().getName();
                // The name is recorded before the report runs, so cleanTempTables() will try to
                // drop it even if the query or dump fails partway; DROP TABLE IF EXISTS tolerates
                // a table never created.
                tempTables.add(tmpTbl);
                if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("%s\tExecuting MicroStrategy report for temporary table %s.", this, tmpTbl)); }
                // Request ids use the suffix "_R" plus a counter, e.g. "q7_R0", which keeps them
                // apart from the "_RR" names used for RunReport.
                ResultSet rs = mstrClient.executeQuery(id + "_R" + rptSeq++, parentStmt, (PlainSelect)entry.getKey().getSelectBody(), new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
                if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("%s\tDumping resultset to temporary table %s.", this, tmpTbl)); }
                IResultSetSink dbSink = new DatabaseSink(dbConn, new Table(tmpTbl));
                dbSink.dump(rs);
            }

            // 1.2 execute all mstr-side RunReport functions, and dump into temp tables
            int rrSeq = 0;
            for (Entry<Table, TreeMap<String, List<String>>> entry : runReportParams.entrySet()) {
                String rptTblName = id + "_RR" + rrSeq++;
                Table tbl = entry.getKey();
                MicroStrategyTable mstrTbl = (MicroStrategyTable) mstrCatalog.getSchema(tbl.getSchemaName()).getTable(tbl.getName());
                // The cache is keyed by report table and parameter values, so a report prepared or
                // run earlier with the same parameters is read from its local table instead of
                // being run again.
                String cacheTable = ((MicroStrategyConnection)parentStmt.getConnection()).getCache(mstrTbl, entry.getValue());

                if (cacheTable == null) {
                    try (ResultSet rst = mstrClient.executeReport(id, parentStmt, mstrTbl.getMicroStrategyObject().getID(), entry.getValue())) {
                        cacheTable = rptTblName;
                        IResultSetSink dbSink = new DatabaseSink(dbConn, new Table(cacheTable));
                        dbSink.dump(rst);

                        ((MicroStrategyConnection)parentStmt.getConnection()).putCache(mstrTbl, entry.getValue(), cacheTable);
                    } catch (SQLException e) {
                        status = Status.failed;
                        throw e;
                    }
                }

                // Every reference to this report in the query is pointed at the cached local
                // table, with the schema removed so the local database looks it up by name alone.
                for (Table sqlTable : SQLUtils.getRefTables(ps)) {
                    if (tbl.equals(sqlTable)) {
                        sqlTable.setSchemaName(null);
                        sqlTable.setName(cacheTable);
                    }
                }
            }

            // 2. execute the final select from temp tables
            if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("%s\tFinal select from tables for query %s. SQL: %s", this, id, ps)); }

            // 2.1 create a query engine in local HSQL DB
            DatabaseSelectExecutor dbExec = new DatabaseSelectExecutor(parentStmt, dbConn);
            ISelectRewriter rewriter = new HsqlSelectRewriter();
            // The HSQL rewrite turns the select into the local database's dialect before it is
            // handed to a plain database executor on the same connection.
            ps = (PlainSelect) rewriter.rewrite(ps);
            dbExec.prepare(id, ps.toString());

            // 2.2 get resultset from HSQL DB, dump into sink resultset, and finish.
            ResultSet rs = dbExec.executeQuery();
            noopSink.dump(new WrapperResultSet(rs, rsMetaData));
            dbExec.close();
            if (LOGGER.isTraceEnabled()) { LOGGER.trace(String.format("%s\tReturn %s", this, noopSink.getResultSet())); }
            // Only executing becomes succeeded; if cancel() has set canceling or cancelled
            // meanwhile, that state is kept.
            synchronized (statusLock) {
                if (status == Status.executing) {
                    status = Status.succeeded;
                }
            }
            return noopSink.getResultSet();
        } catch (SQLException e) {
            status = Status.failed;
            throw e;
        } finally {
            // The method is synchronized, so the monitor is held here; this wakes one thread
            // waiting on this executor, if any.
            notify();
        }
    }

    /**
     * Does nothing unless a query is executing; the status ends as cancelled even when the client
     * cancel or the table drops throw.
     */
    @Override
    public void cancel() throws SQLException {
        if (LOGGER.isTraceEnabled()) { LOGGER.trace(String.format("%s.cancel()", this)); }
        synchronized (statusLock) {
            if (!Status.executing.equals(status)) {
                return;
            }
            status = Status.canceling;
        }
        try {
            mstrClient.cancel();
            cleanTempTables();
        } finally {
            status = Status.cancelled;
        }
    }

    /**
     * Cancels a running query first, then drops the temp tables; status becomes closed whatever
     * happens.
     */
    @Override
    public void close() throws SQLException {
        if (LOGGER.isTraceEnabled()) { LOGGER.trace(String.format("%s.close()", this)); }
        try {
            if (status == Status.executing) {
                cancel();
            }
            cleanTempTables();
        } finally {
            status = Status.closed;
        }
    }

    @Override
    public Status getStatus() {
        if (LOGGER.isTraceEnabled()) { LOGGER.trace(String.format("%s.getStatus() => %s.", this, status)); }
        return status;
    }

    /**
     * Tables are dropped newest first, and each name is removed only after its DROP succeeds, so
     * if one throws, that name and all older ones stay listed for a later call.
     */
    private void cleanTempTables() throws SQLException {
        // With no tables listed, no statement is created on the local connection.
        if (tempTables.size() == 0) {
            return;
        }

        if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("%s.clean()\tDroping following tables from db: %s", this, tempTables)); }
        Statement stmt = dbConn.createStatement();
        // Locking the synchronized list for the whole loop keeps other threads from adding or
        // removing names while indexes are walked backwards.
        synchronized (tempTables) {
            for (int i = tempTables.size() - 1; i >= 0; i--) {  // dropping in reverse order
                stmt.execute(String.format("DROP TABLE IF EXISTS \"SESSION\".\"%s\"", tempTables.get(i)));
                tempTables.remove(i);
            }
        }
        if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("%s.clean()\tAll temp tables are dropped from db", this)); }
    }

    /**
     * Walks the FROM item and every join; a ready sub-select is swapped for a Table named from id
     * and its alias with whitespace as underscores, e.g. "q1" and "my sub" give "q1_my_sub", with
     * the alias kept so outer column references still resolve. A sub-select that is not ready is
     * searched recursively. Each sub-select must have an alias and a PlainSelect body, and each
     * map key is the original sub-select to run later.
     */
    private Map<SubSelect, Table> getMicroStrategySideSelects(PlainSelect ps) throws SQLException {
        Map<SubSelect, Table> m = new HashMap<>();
        SubSelect ss = null;
        PlainSelect sps = null;

        // process in from
        if (ps.getFromItem() instanceof SubSelect) {
            ss = (SubSelect) ps.getFromItem();
            sps = (PlainSelect) ss.getSelectBody();

            // a sub-select ready for MicroStrategy is replaced by a temp table, otherwise look deeper
            if (isMicroStrategyReady(sps)) {
                Table tbl = new Table(id + '_' + ss.getAlias().getName().replaceAll("\\s", "_"));
                tbl.setAlias(new Alias(ss.getAlias().getName()));
                ps.setFromItem(tbl);
                m.put(ss, tbl);
            } else {
                m.putAll(getMicroStrategySideSelects(sps));
            }
        }

        // process in join if there are any
        if (ps.getJoins() != null && ps.getJoins().size() > 0) {
            for (Join j : ps.getJoins()) {
                if (!(j.getRightItem() instanceof SubSelect)) {
                    continue;
                }
                ss = (SubSelect) j.getRightItem();
                sps = (PlainSelect) ss.getSelectBody();
                    if (isMicroStrategyReady(sps)) {
                    Table tbl = new Table(id + '_' + ss.getAlias().getName().replaceAll("\\s", "_"));
                    tbl.setAlias(new Alias(ss.getAlias().getName()));
                    j.setRightItem(tbl);
                    m.put(ss, tbl);
                } else {
                    m.putAll(getMicroStrategySideSelects(sps));
                }
            }
        }

        return m;
    }

    /**
     * A select is ready when every child FROM item is a plain table not called through RunReport;
     * any sub-select or RunReport table makes it not ready so the caller goes deeper, any other
     * kind of item throws, and a select with no child items counts as ready.
     */
    private boolean isMicroStrategyReady(PlainSelect ps) throws SQLException {
        for (FromItem fi : SQLUtils.getChildFromItems(ps)) {
            if (fi instanceof Table) {
                if (runReportParams.containsKey(fi)) {  // mstr report
                    return false;
                }
            } else if (fi instanceof SubSelect) {
                return false;
            } else {   // unsupported yet
                throw new SQLException(SQLUtils.unsupportedSqlString(fi));
            }
        }
        return true;
    }
}
