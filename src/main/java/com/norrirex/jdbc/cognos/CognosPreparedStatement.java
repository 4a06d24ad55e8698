/*
 * Prepares and runs a SELECT against a Cognos catalog, using an in-memory database for work that
 * cannot be sent to Cognos as one query. The constructor borrows a pooled Cognos client, runs any
 * RunReport table functions and loads their rows into the in-memory database, collects OpenTable
 * parameters, then parses, validates, rewrites and enhances the statement and derives the result
 * metadata. executeQuery either sends the whole statement to Cognos as one request, or runs each
 * Cognos-ready sub-select into a temporary table and finishes the query with a prepared statement
 * on the in-memory database. Values given to the setters are stored on the shared parameter list
 * and bound positionally by createHsqlPreparedStatement. The status field moves from prepared
 * through executing to succeeded, failed, canceling or cancelled, and finally closed; close
 * returns the client to the pool.
 */
package com.norrirex.jdbc.cognos;

import static java.lang.String.format;

import com.norrirex.jdbc.AExpressionRewriter;
import com.norrirex.jdbc.AJdbcPreparedStatement;
import com.norrirex.jdbc.CsvResultSet;
import com.norrirex.jdbc.DatabaseSink;
import com.norrirex.jdbc.HsqlSelectRewriter;
import com.norrirex.jdbc.IColumnEnhancer;
import com.norrirex.jdbc.IExecutor.Status;
import com.norrirex.jdbc.IResultSetSink;
import com.norrirex.jdbc.ISelectRewriter;
import com.norrirex.jdbc.JdbcDataType;
import com.norrirex.jdbc.JdbcParameterMetaData;
import com.norrirex.jdbc.JdbcResultSetMetaData;
import com.norrirex.jdbc.NoopSink;
import com.norrirex.jdbc.SQLUtils;
import com.norrirex.jdbc.SelectEnhancer;
import com.norrirex.jdbc.SelectParser;
import com.norrirex.jdbc.TableFunctionPreprocessor;
import com.norrirex.jdbc.WrapperResultSet;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.AJdbcParameter;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubSelect;

import org.apache.log4j.Logger;

/**
 * Holds the state of one prepared statement; the fields below are filled by the constructor and
 * prepare, and are reused by every later executeQuery call.
 */
public class CognosPreparedStatement extends AJdbcPreparedStatement {
	private final static Logger LOGGER = Logger.getLogger(CognosPreparedStatement.class);
	
	private CognosConnection parentConn;
	private CognosClient cogClient;
	private CognosCatalog cogCatalog;
	private Connection dbConn;
	/**
	 * Lower-case random UUID with hyphens turned into underscores, e.g. "ab-cd" becomes "ab_cd",
	 * so it can be embedded in table names; it prefixes temp and cache table names and Cognos
	 * request ids, and appears in toString.
	 */
	private String uuid;
	private String orgSql;
	/**
	 * The prepared body; executeQuery clones it on each run because execution replaces sub-selects
	 * and table names in place.
	 */
	private SelectBody orgSBody;
	/**
	 * Parameters in the order found in the parsed statement; setter index i writes to element i -
	 * 1.
	 */
	private final List<AJdbcParameter> jParams = new ArrayList<>();
	// report table -> report parameters
	private final Map<Table, TreeMap<String, List<String>>> runReportParams = new HashMap<>(); 
	/**
	 * Keys compare case-insensitively, and when several OpenTable calls name the same parameter,
	 * the first value merged in is kept.
	 */
	private final TreeMap<String, List<String>> openTableParams = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Names of tables created in the in-memory database by the current execution; cleanTempTables
	 * drops them in reverse order and then empties the list.
	 */
	private final List<String> tempTables = new ArrayList<>();
	private Status status;
	private PreparedStatement dbPStmt; //Statement against the in memory database
	/**
	 * Computed once at the end of prepare and handed to every returned result set; reset to null
	 * when prepare fails.
	 */
	private ResultSetMetaData rsMetaData;
	
	/**
	 * Borrows a Cognos client and prepares the statement; if any step fails, the client is
	 * returned to the pool and the failure is rethrown as an SQLException, wrapping non-SQL
	 * exceptions with their message.
	 */
	public CognosPreparedStatement(CognosConnection parentConn, String sql) throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.init<>(%s, %s)", this, parentConn, sql.replaceAll("[\\t\\n\\r]", " ")));
		}
		
		// Checked before borrowing, so a closed connection never takes a client from the pool.
		if(parentConn.isClosed()) {
			throw new SQLException("Parent connection is closed.");
		}
		
		try {
			this.parentConn = parentConn;
			final CognosConnectionSettings cogConnSettings = (CognosConnectionSettings) this.parentConn.getConnectionSettings();
			this.cogClient = CognosClientPool.getInstance().borrowObject(cogConnSettings);
			this.cogCatalog = this.cogClient.getCatalog();
			this.dbConn = this.parentConn.getDbConnection();
			this.uuid = UUID.randomUUID().toString().toLowerCase().replace("-", "_");
			this.orgSql = sql;
			// Must run last: prepare reads uuid, cogClient, cogCatalog, dbConn and orgSql, all set
			// on the lines above.
			this.orgSBody = prepare();
		}
		catch(Exception e) {
			// cogClient is still null when borrowObject itself threw, and then there is nothing to
			// return.
			if(this.cogClient != null) {
				CognosClientPool.getInstance().returnObject((CognosConnectionSettings) this.parentConn.getConnectionSettings(), this.cogClient);
			}
			this.cogCatalog = null;
			this.cogCatalog = null;
			this.uuid = null;
			this.orgSql = null;
			this.orgSBody = null;
			
			if(e instanceof SQLException) {
				throw (SQLException) e;
			}
			else {
				throw new SQLException(format("Failed creating prepared statement, inner exception: %s", e.getMessage()), e);
			}
		}
	}
	
	/**
	 * Turns the original SQL into the select body used by executeQuery: expands RunReport and
	 * OpenTable functions, parses against the catalog, checks table use, collects parameters,
	 * rewrites, enhances columns and builds metadata. On SQLException it resets status to
	 * initialized and clears every collection it filled before rethrowing.
	 */
	private SelectBody prepare() throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s(%s, %s)", this, "prepare", this.uuid, this.orgSql));
		}
		
		try {
			SelectBody sBody = null;
			
			//Preprocess report functions, query cognos to retrieve the report definition and persist the report result into in memory database
			TableFunctionPreprocessor runReportPreprocessor = new TableFunctionPreprocessor("RunReport");
			// RunReport calls are replaced in the SQL, and their parameter names and values are
			// kept per resulting table.
			String sql = runReportPreprocessor.process(this.orgSql);
			this.runReportParams.putAll(runReportPreprocessor.getFunctionParams());
			
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(format("%s: parepare query, id = %s, after preprocess RunReport functions, sql = %s, runReportParams = %s", 
						this,
						this.uuid, 
						sql, 
						this.runReportParams));
			}
			
			//Execute Cognos reports and persist the report result into in memory database
			for(Entry<Table, TreeMap<String, List<String>>> entry: this.runReportParams.entrySet()) {
				Table tbl = entry.getKey();
				// Both the schema and the table must exist in the catalog, otherwise the statement
				// fails with the name that could not be found.
				if(this.cogCatalog.getSchema(tbl.getSchemaName()) == null) {
					throw new SQLException(format("Invalid schema '%s'.", tbl.getSchemaName()));
				}
				if(this.cogCatalog.getSchema(tbl.getSchemaName()).getTable(tbl.getName()) == null) {
					throw new SQLException(format("Invalid table '%s'.", tbl));
				}
				CognosTable rptTable = (CognosTable) this.cogCatalog.getSchema(tbl.getSchemaName()).getTable(tbl.getName());
				// Columns already present on the catalog table mean its report result is in place,
				// so the report is not run again.
				if(rptTable.getColumns() != null && rptTable.getColumns().size() != 0) {
					//The Cognos report result is already loaded into in memory database or has been returned from cache.
					continue;
				}
				
				try(
						ResultSet rst = this.cogClient.executeReport(this.uuid, 
								this, 
								rptTable.getReport().getSearchPath().getValue(), 
								entry.getValue());
					) {
					
					// The report's columns are copied onto the catalog table, which is what the
					// check above looks for on later statements.
					List<CognosColumn> columns = (List<CognosColumn>) ((JdbcResultSetMetaData) rst.getMetaData()).getColumns();
					for(CognosColumn c: columns) {
						rptTable.addColumn(c.copy());
					}
					
					//Load Cognos resultset to database
					String rptCache = uuid + "_" + tbl.getAlias().getName().replaceAll("\\s", "_");
					IResultSetSink dbSink = new DatabaseSink(this.dbConn, new Table(rptCache));
					dbSink.dump(rst);
					// Records the cache table under the report and its parameter values, which
					// executeQuery looks up through getCache.
					this.parentConn.putCache(rptTable, entry.getValue(), rptCache);
				}
			}
			
			//Preprocess OpenTable functions, collect their parameters
			TableFunctionPreprocessor openTablePreprocessor = new TableFunctionPreprocessor("OpenTable");
			sql = openTablePreprocessor.process(sql);
			Map<Table, TreeMap<String, List<String>>> localOpenTableParams = openTablePreprocessor.getFunctionParams();
			// OpenTable is still honoured but logged as deprecated whenever a query uses it.
			if(localOpenTableParams.size() > 0) {
				LOGGER.warn(format("Query %s contains deprecated function 'OpenTable', replace with 'AnswerParameters' function.", this.uuid));
			}
			// Merges parameters from every OpenTable call into one map; a name seen again, in any
			// letter case, keeps its first value.
			for(TreeMap<String, List<String>> localTbl2PV: localOpenTableParams.values()) {
				for(Entry<String, List<String>> localPV: localTbl2PV.entrySet()) {
					List<String> v = this.openTableParams.get(localPV.getKey());
					if(v == null) {
						this.openTableParams.put(localPV.getKey(), localPV.getValue());
					}
				}
			}
			
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(format("%s: parepare query, id = %s, after preprocess OpenTable functions, sql = %s, openTableParams = %s", 
						this,
						this.uuid, 
						sql, 
						localOpenTableParams));
			}			
			
			SelectParser parser = new SelectParser();
			sBody = parser.parse(sql, this.cogCatalog);
			sql = sBody.toString();
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(format("%s: parepare query, id = %s, after parsing ps = %s", 
						this,
						this.uuid,
						sBody));
			}
			
			// Environment variables are replaced before any table checks or rewriting.
			SQLUtils.replaceEnvVariables(sBody, this.parentConn);
			for(Table tbl: SQLUtils.getRefTables(sBody)) {
				// SESSION tables live in the in-memory database and are not looked up in the
				// Cognos catalog.
				if(tbl.getSchemaName().toUpperCase().equals("SESSION")) {
					continue;
				}
				
				CognosTable cogTbl = (CognosTable) this.cogCatalog.getSchema(tbl.getSchemaName()).getTable(tbl.getName());
				// A report-type table may only be read through RunReport, because its rows exist
				// only after the report runs.
				if(cogTbl.getCognosTableType().isReport()) {
					if(!this.runReportParams.containsKey(tbl)) {
						throw new SQLException(format("%s is a Cognos %s, please call RunReport() function to execute it.", tbl.getFullyQualifiedName(), cogTbl.getCognosTableType()));
					}
				}				
			}
			
			this.jParams.addAll(SQLUtils.getJdbcParameters(sBody));
			
			// The Cognos rewriter runs only when at least one table outside SESSION is referenced.
			if(!SQLUtils.refSessionTablesOnly(sBody)) {
				ISelectRewriter rewriter = new CognosSelectRewriter(this.cogClient);
				sBody = rewriter.rewrite(sBody);
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug(format("parepare query, id = %s, after rewriting ps = %s", 
							this.uuid,
							sBody));
				}
			}
			
			SelectEnhancer<CognosColumn> selectEnhancer = new SelectEnhancer<>();
			IColumnEnhancer<CognosColumn> columnEnhancer = new CognosColumnEnhancer();
			selectEnhancer.enhance(sBody, this.cogCatalog, columnEnhancer);
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(format("%s: parepare query, id = %s, after column enhancing ps = %s", 
						this,
						this.uuid,
						sBody));
			}
			
			// Metadata is derived from the final enhanced body, so its columns match what
			// executeQuery returns.
			this.rsMetaData = SQLUtils.getResultSetMetaData(sBody, this.cogCatalog);
			
			LOGGER.debug(format("%s status %s => %s", this, this.status, Status.prepared));
			this.status = Status.prepared;
			
			return sBody;
		} 
		catch(SQLException e) {
			LOGGER.debug(format("%s status %s => %s", this, this.status, Status.initialized));
			this.status = Status.initialized;
			this.rsMetaData = null;
			
			this.runReportParams.clear();
			this.openTableParams.clear();
			this.jParams.clear();
			this.cleanTempTables();
			throw(e);
		}
	}
	
	@Override
	public Connection getConnection() throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s() => %s", this, "getConnection", this.parentConn));
		}
		
		return this.parentConn;
	}
	
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s() => %s", this, "getMetaData", this.rsMetaData));
		}
		
		return this.rsMetaData;
	}
	
	@Override
	protected void signalCancel() {
		// Marking the status canceling makes executeQuery's sub-select loop stop before starting
		// another Cognos request.
		this.cogClient.signalCancel();
		LOGGER.debug(format("%s status %s => %s", this, this.status, Status.canceling));
		this.status = Status.canceling;
	}
	
	@Override
	public synchronized ResultSet executeQuery() throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s()", this, "executeQuery"));
		}
		
		try {
			LOGGER.debug(format("%s status %s => %s", this, this.status, Status.executing));
			this.status = Status.executing;
			if(this.orgSBody instanceof PlainSelect) {
				// When getTopN returns 0 for a plain select, an empty result with the prepared
				// metadata is returned without contacting Cognos.
				if(SQLUtils.getTopN((PlainSelect) this.orgSBody) == 0) {
					CsvResultSet rs = new CsvResultSet(this, this.rsMetaData, new StringReader(""), '\t', "\n", null, false, Locale.getDefault());
					this.status = Status.succeeded;
					return rs;
				}
			}
			
			// Works on a clone so the in-place table replacements below do not change orgSBody for
			// the next execution.
			SelectBody sBody = SQLUtils.clone(this.orgSBody);
			// A query that only touches SESSION tables runs entirely in the in-memory database.
			if(SQLUtils.refSessionTablesOnly(sBody)) {
				this.dbPStmt = this.createHsqlPreparedStatement(sBody);
				ResultSet rs = this.dbPStmt.executeQuery();
				LOGGER.debug(format("%s status %s => %s", this, this.status, Status.succeeded));
				this.status = Status.succeeded;
				return new WrapperResultSet(rs, this.rsMetaData);
			}
			
			NoopSink noopSink = new NoopSink();
			int rptSeq = 0;
			// an earlier execution's temp tables, and the statement that read them, go before new ones are made
			if(this.dbPStmt != null) {
				this.dbPStmt.close();
			}
			this.cleanTempTables();
			// When the body cannot go to Cognos as one query, each Cognos-ready sub-select is run
			// on its own, loaded into a temp table, and the remaining query runs locally.
			if(!this.isCognosReady(sBody)) {
				Map<SubSelect, Table> cogSideSelects = this.getCognosSideSelects(sBody);
				
				//Remove same Cognos side sub-select queries. sBody will reference a local table.
				TreeMap<String, Table> queryTableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				Iterator<Entry<SubSelect, Table>> it = cogSideSelects.entrySet().iterator();
				while(it.hasNext()) {
					Entry<SubSelect, Table> entry = it.next();
					String query = entry.getKey().getSelectBody().toString();
					Table tbl = queryTableMap.get(query);
					if(tbl == null) {
						queryTableMap.put(query, entry.getValue());
					}
					else {
						it.remove();
						entry.getValue().setName(tbl.getName());
					}
				}
				
				for(Entry<SubSelect, Table> entry: cogSideSelects.entrySet()) {
					// Stops issuing further sub-queries once a cancel has been signalled.
					if(this.status == Status.canceling) {
						break;
					}
					
					String tmpTbl = entry.getValue().getName();
					// The name is recorded before the request runs, so cleanTempTables can drop it
					// even when the request or the load fails.
					this.tempTables.add(tmpTbl);
					
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug(format("%s\tExecuting sub Cognos report %s.", this, tmpTbl));
					}
					
					// Each sub-select gets its own request id, "<uuid>_0", "<uuid>_1" and so on.
					ResultSet rs = this.cogClient.executeQuery(this.uuid + "_" + rptSeq++, this, entry.getKey().getSelectBody(), this.openTableParams);
					
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug(format("%s\tDumping resultset to temporary table %s.", this, tmpTbl));
					}

					IResultSetSink dbSink = new DatabaseSink(this.dbConn, new Table(tmpTbl));
					dbSink.dump(rs);
				}
				
				// Each RunReport table is read from its cache table, running the report again when
				// the connection has no cache entry for these parameter values.
				for(Entry<Table, TreeMap<String, List<String>>> entry: this.runReportParams.entrySet()) {
					Table tbl = entry.getKey();
					CognosTable cogTbl = (CognosTable) this.cogCatalog.getSchema(tbl.getSchemaName()).getTable(tbl.getName());
					CognosConnection cogConn = (CognosConnection) this.getConnection();
					String cacheTable = cogConn.getCache(cogTbl, entry.getValue());
					
					if(cacheTable == null) {
						try(
								ResultSet rst = this.cogClient.executeReport(this.uuid, 
										this, 
										cogTbl.getReport().getSearchPath().getValue(), 
										entry.getValue());
							) {
							
							//Load Cognos resultset to database
							String rptCache = this.uuid + "_" + tbl.getAlias().getName().replaceAll("\\s", "_");
							IResultSetSink dbSink = new DatabaseSink(this.dbConn, new Table(rptCache));
							dbSink.dump(rst);
							this.parentConn.putCache(cogTbl, entry.getValue(), rptCache);
							cacheTable = rptCache;
						}
						catch(SQLException e) {
							LOGGER.debug(format("%s status %s => %s", this, this.status, Status.failed));
							this.status = Status.failed;
							throw e;
						}
					}
					
					// Every referenced table whose alias matches the report table's alias,
					// ignoring case, is pointed at the unqualified cache table.
					for(Table sqlTable: SQLUtils.getRefTables(sBody)) {
						if(sqlTable.getAlias().getName().equalsIgnoreCase(tbl.getAlias().getName())) {
							sqlTable.setSchemaName(null);
							sqlTable.setName(cacheTable);
						}
					}
				}
				
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug(format("%s\tFinal select from tables %s. SQL: %s", this, this.uuid, sBody));
				}
				
				// The rewritten body now refers only to in-memory tables and runs there; the
				// result is wrapped with the prepared metadata.
				this.dbPStmt = this.createHsqlPreparedStatement(sBody);
				ResultSet rs = this.dbPStmt.executeQuery();
				noopSink.dump(new WrapperResultSet(rs, this.rsMetaData));
			}
			else {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug(format("%s\tExecuting one Cognos report %s.", this, this.uuid));
				}
				
				// The whole body is sent to Cognos as one request, together with the merged
				// OpenTable parameters.
				ResultSet rs = this.cogClient.executeQuery(this.uuid, this, sBody, this.openTableParams);
				noopSink.dump(rs);
			}

			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(format("%s\tReturn %s", this, noopSink.getResultSet()));
			}
			
			LOGGER.debug(format("%s status %s => %s", this, this.status, Status.succeeded));
			this.status = Status.succeeded;
			
			return noopSink.getResultSet();
		}
		catch(SQLException e) {
			LOGGER.debug(format("%s status %s => %s", this, this.status, Status.failed));
			throw e;
		}
		finally {
			// Any exit without success, including a non-SQL exception or a cancel from another
			// thread, leaves the status failed.
			if(!Status.succeeded.equals(this.status)) {
				this.status = Status.failed;
			}
			
			// Calling notify needs this object's monitor, which the synchronized method holds
			// here.
			this.notify();
		}
	}
	
	@Override
	public void cancel() throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s()", this, "cancel"));
		}
		
		if(Status.executing.equals(this.status)) {
			try {
				LOGGER.debug(format("%s status %s => %s", this, this.status, Status.canceling));
				this.status = Status.canceling;
				this.cogClient.cancel();
				this.cleanTempTables();
			}
			finally {
				LOGGER.debug(format("%s status %s => %s", this, this.status, Status.cancelled));
				this.status = Status.cancelled;
			}
		}
	}
	
	@Override
	public void close() throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s()", this, "close"));
		}
		
		try {
			if(!this.closed) {
				if(Status.executing.equals(this.status)) {
					this.cancel(); 
				}
				
				this.cleanTempTables();
				
				if(this.dbPStmt != null) {
					try {
						this.dbPStmt.close();
					}
					catch(SQLException e) {
						// A failure to close is logged, not thrown, so the client is still
						// returned; the stack trace is attached only at debug level.
						LOGGER.warn(format("%s: Failed to close in memory db statement %s. Caused by: %s", this, dbPStmt, e.getMessage()), LOGGER.isDebugEnabled() ? e : null);
					}
				}
			}
		}
		finally {
			// Returning the client only while not yet closed keeps it from going back to the pool
			// twice.
			if(!this.closed) {
				CognosConnectionSettings cogConnSettings = (CognosConnectionSettings) this.parentConn.getConnectionSettings();
				CognosClientPool.getInstance().returnObject(cogConnSettings, this.cogClient);
			}
			this.closed = true;
			LOGGER.debug(format("%s status %s => %s", this, this.status, Status.closed));
			this.status = Status.closed;
		}
	}
	
	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s() => %s", this, "getParameterMetaData",
					this.jParams.stream().map(p -> p + "(" + p.getDataType().toString() + ") = " + p.getValue())
								.collect(Collectors.joining(", "))));
		}
		
		JdbcParameterMetaData jpmd = new JdbcParameterMetaData();
		jpmd.setParams(this.jParams);
		return jpmd;
	}
	
	@Override
	public void setBigDecimal(int index, BigDecimal x) throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s(%d, %s)", this, "setBigDecimal", index, x));
		}
		
		this.checkParameter(index, BigDecimal.class);
		this.jParams.get(index - 1).setValue(x);
	}
	
	@Override
	public void setBoolean(int index, boolean x) throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s(%d, %s)", this, "setBoolean", index, x));
		}
		
		this.checkParameter(index, Boolean.class);
		this.jParams.get(index - 1).setValue(x);
	}
		
	@Override
	public void setByte(int index, byte x) throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s(%d, %s)", this, "setByte", index, x));
		}
		
		this.checkParameter(index, Byte.class);
		this.jParams.get(index - 1).setValue(x);
	}
	
	@Override
	public void setDate(int index, Date x) throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s(%d, %s)", this, "setDate", index, x));
		}
		
		this.checkParameter(index, Date.class);
		this.jParams.get(index - 1).setValue(x);
	}
	
	@Override
	public void setDouble(int index, double x) throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s(%d, %s)", this, "setDouble", index, x));
		}
		
		this.checkParameter(index, Double.class);
		this.jParams.get(index - 1).setValue(new Double(x));
	}
	
	@Override
	public void setFloat(int index, float x) throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s(%d, %s)", this, "setFloat", index, x));
		}
		
		this.checkParameter(index, Float.class);
		this.jParams.get(index - 1).setValue(new Float(x));
	}

	@Override
	public void setInt(int index, int x) throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s(%d, %s)", this, "setInt", index, x));
		}
		
		this.checkParameter(index, Integer.class);
		this.jParams.get(index - 1).setValue(new Integer(x));
	}
	
	@Override
	public void setLong(int index, long x) throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s(%d, %s)", this, "setLong", index, x));
		}
		
		this.checkParameter(index, Long.class);
		this.jParams.get(index - 1).setValue(new Long(x));
	}
	
	@Override
	public void setNString(int index, String x) throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s(%d, %s)", this, "setNString", index, x));
		}
		
		this.checkParameter(index, String.class);
		this.jParams.get(index - 1).setValue(x);
	}

	@Override
	public void setNull(int index, int sqlType) throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s(%d, %s)", this, "setNull", index, sqlType));
		}
		
		this.checkParameter(index, null);
		this.jParams.get(index - 1).setValue(null);
	}
	
	@Override
	public void setShort(int index, short x) throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s(%d, %s)", this, "setShort", index, x));
		}
		
		this.checkParameter(index, Short.class);
		this.jParams.get(index - 1).setValue(new Short(x));
	}
	
	@Override
	public void setString(int index, String x) throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s(%d, %s)", this, "setString", index, x));
		}
		
		this.checkParameter(index, String.class);
		this.jParams.get(index - 1).setValue(x);
	}

	@Override
	public void setTime(int index, Time x) throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s(%d, %s)", this, "setTime", index, x));
		}
		
		this.checkParameter(index, Time.class);
		this.jParams.get(index - 1).setValue(x);
	}
	
	@Override
	public void setTimestamp(int index, Timestamp x) throws SQLException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.%s(%d, %s)", this, "setTimestamp", index, x));
		}
		
		this.checkParameter(index, Timestamp.class);
		this.jParams.get(index - 1).setValue(x);
	}
	
	/**
	 * Walks the body and replaces each Cognos-ready sub-select in a FROM or JOIN position with a
	 * placeholder table, returning the sub-select to placeholder map; sub-selects that are not
	 * ready are searched further down. Set operations are handled branch by branch, and any other
	 * body kind throws.
	 */
	private Map<SubSelect, Table> getCognosSideSelects(SelectBody sBody) throws SQLException {
		Map<SubSelect, Table> m = new HashMap<>();
				
		SQLUtils.rewriteExpression(new AExpressionRewriter() {
			@Override
			public Expression rewrite(Expression expr) throws SQLException {
				if(expr instanceof InExpression) {
					InExpression inExpr = (InExpression) expr;
					if(inExpr.getRightItemsList() instanceof SubSelect) {
						// Sub-selects inside IN lists are searched for replaceable sub-selects,
						// but the IN sub-select itself stays in place.
						m.putAll(getCognosSideSelects(((SubSelect) inExpr.getRightItemsList()). getSelectBody()));
					}
					return inExpr;
				}
				else {
					return expr;
				}
			}
		}, sBody);
		
		if(sBody instanceof SetOperationList) {
			SetOperationList set = (SetOperationList) sBody;
			for(SelectBody subSBody: set.getSelects()) {
				m.putAll(this.getCognosSideSelects(subSBody));
			}
		}
		else if(sBody instanceof PlainSelect) {
			PlainSelect  ps = (PlainSelect) sBody;
			SubSelect ss = null;
			SelectBody subSBody = null;
			if(ps.getFromItem() instanceof SubSelect) {
				ss = (SubSelect) ps.getFromItem();
				subSBody = ss.getSelectBody();
				if(this.isCognosReady(subSBody)) {
					// Placeholder name is the uuid, an underscore and the alias with whitespace
					// replaced, e.g. alias "my q" gives "<uuid>_my_q" with alias "my q", so outer
					// column references keep working.
					Table tbl = new Table(this.uuid + '_' + ss.getAlias().getName().replaceAll("\\s", "_"));
					tbl.setAlias(new Alias(ss.getAlias().getName()));
					ps.setFromItem(tbl);
					m.put(ss, tbl);
				}
				else {
					m.putAll(this.getCognosSideSelects(subSBody));
				}
			}
			
			if(ps.getJoins() != null && ps.getJoins().size() > 0) {
				for(Join j: ps.getJoins()) {
					if(j.getRightItem() instanceof SubSelect) {
						ss = (SubSelect) j.getRightItem();
						subSBody = ss.getSelectBody();
						if(this.isCognosReady(subSBody)) {
							Table tbl = new Table(this.uuid + '_' + ss.getAlias().getName().replaceAll("\\s", "_"));
							tbl.setAlias(new Alias(ss.getAlias().getName()));
							j.setRightItem(tbl);
							m.put(ss, tbl);
						}
						else {
							m.putAll(this.getCognosSideSelects(subSBody));
						}
					}
				}
			}
		}
		else {
			throw new SQLException(SQLUtils.unsupportedSqlString(sBody));
		}
		
		return m;
	}
	
	/**
	 * Decides whether a body can be sent to Cognos as one query: a set operation needs every
	 * branch ready, and a plain select needs every sub-select ready and none of the blocking cases
	 * below.
	 */
	private boolean isCognosReady(SelectBody sBody) throws SQLException {
		if(sBody instanceof SetOperationList) {
			for(SelectBody subSBody: ((SetOperationList) sBody).getSelects()) {
				if(!this.isCognosReady(subSBody)) {
					return false;
				}
			}
		}
		else if(sBody instanceof PlainSelect) {
			PlainSelect  ps = (PlainSelect) sBody;
			for(FromItem fi: SQLUtils.getChildFromItems(ps)) {
				if(fi instanceof SubSelect) {
					SelectBody subSBody = ((SubSelect) fi).getSelectBody();
					if(!this.isCognosReady(subSBody)) {
						return false;
					}
				}
			}
			
			// A join-free select from SESSION.DUAL must run in the in-memory database.
			if(ps.getJoins() == null || ps.getJoins().size() == 0) {
				FromItem fi = ps.getFromItem();
				if(fi instanceof Table) {
					Table tbl = (Table) fi;
					if("SESSION".equalsIgnoreCase(tbl.getSchemaName())
						&& "DUAL".equalsIgnoreCase(tbl.getName())) {
						return false;
					}
				}
			}
			
			// RunReport data lives in the in-memory database, so any select reading such a table
			// directly is not ready.
			for(FromItem fi: SQLUtils.getChildFromItems(ps)) {
				if(fi instanceof Table) {
					if(this.runReportParams.containsKey(fi)) {
						return false;
					}
				}
			}
		
			// For multidimensional sources, a select over sub-selects must be a plain projection:
			// only column items, no joins, WHERE or HAVING, and only columns in GROUP BY and ORDER
			// BY.
			if(this.cogCatalog.getDataSourceQueryType().equals(DataSourceQueryType.multidimensional)) {
				boolean hasSubSelects = false;
				
				for(FromItem fi: SQLUtils.getChildFromItems(ps)) {
					if(fi instanceof SubSelect) {
						hasSubSelects = true;
					}
				}
				
				if(hasSubSelects) {
					for(SelectItem si: ps.getSelectItems()) {
						SelectExpressionItem sei = (SelectExpressionItem) si;
						if(!(sei.getExpression() instanceof Column)) {
							return false;
						}
					}
					
					if(ps.getJoins() != null && ps.getJoins().size() > 0) {
						return false;
					}
					
					if(ps.getWhere() != null) {
						return false;
					}
					
					if(ps.getGroupByColumnReferences() != null && ps.getGroupByColumnReferences().size() > 0) {
						for(Expression g: ps.getGroupByColumnReferences()) {
							if(!(g instanceof Column)) {
								return false;
							}
						}
					}
					
					if(ps.getHaving() != null) {
						return false;
					}
					
					if(ps.getOrderByElements() != null && ps.getOrderByElements().size() > 0) {
						for(OrderByElement obe: ps.getOrderByElements()) {
							if(!(obe.getExpression() instanceof Column)) {
								return false;
							}
						}
					}
				}
			}
		}
		else {
			throw new SQLException(SQLUtils.unsupportedSqlString(sBody));
		}
		
		return true;
	}
	
	/**
	 * Drops temp tables newest first; each drop that succeeds removes its name, a failure is
	 * logged, and the list is cleared at the end regardless, so a failed drop is not retried.
	 */
	private void cleanTempTables() {
		if(this.tempTables.size() == 0) {
			return;
		}
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s.clean()\tDroping following tables from db: %s", this, this.tempTables));
		}
		
		try(Statement stmt = this.dbConn.createStatement()) {
			for(int i = this.tempTables.size() -1; i >= 0; i--) {
				try {
					// Double quotes in a name are doubled for the quoted identifier, e.g. a"b
					// becomes "a""b".
					stmt.execute(format("DROP TABLE IF EXISTS \"SESSION\".\"%s\"", this.tempTables.get(i).replace("\"", "\"\"")));
					this.tempTables.remove(i);
				}
				catch(SQLException e) {
					LOGGER.warn(format("%s: Failed to drop in memory temp table %s. Caused by: %s", this, this.tempTables.get(i), e.getMessage()), LOGGER.isDebugEnabled() ? e : null);
				}
			}
		}
		catch(SQLException e) {
			LOGGER.warn(format("%s: Failed to drop temp tables %s from in memory db. Caused by: %s", this, this.tempTables, e.getMessage()), LOGGER.isDebugEnabled() ? e : null);
		}
		finally {
			this.tempTables.clear();
		}
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(format("%s: All temp tables are dropped from in memory db", this));
		}
	}
	
	/**
	 * Index must be 1 to the parameter count, e.g. with 3 parameters index 0 or 4 fails with "out
	 * of range 1 to 3". A null class checks only the index; otherwise number parameters need a
	 * Number class, date parameters a java.util.Date class, boolean parameters exactly Boolean,
	 * and string and other types accept anything.
	 */
	private void checkParameter(int index, Class<?> cls) throws SQLException {
		if(index < 1 || index > this.jParams.size()) {
			throw new SQLException(format("Index %d is out of range 1 to %d.", index, this.jParams.size()));
		}
		
		if(cls == null) {
			return;
		}
		
		final JdbcDataType jDt = this.jParams.get(index - 1).getDataType();
		if(jDt.isNumber()) {
			if(Number.class.isAssignableFrom(cls) == false) {
				throw new SQLException(format("Cannot set %s value to parameter %d, target parameter is %s.", cls.getSimpleName(), index,  jDt.getTypeName()));
			}
		}
		else if(jDt.isString()) {
			//any value can be set to a string parameter
		}
		else if(jDt.isDate()) {
			if(java.util.Date.class.isAssignableFrom(cls) == false) {
				throw new SQLException(format("Cannot set %s value to parameter %d, target parameter is %s.", cls.getSimpleName(), index, jDt.getTypeName()));
			}
		}
		else {
			if(jDt.getType() == Types.BOOLEAN) {
				if(cls != Boolean.class) {
					throw new SQLException(format("Cannot set %s value to parameter %d, target parameter is boolean.", cls.getSimpleName(), index));
				}
			}
		}
	}
	
	/**
	 * Rewrites the body for the in-memory database, prepares it on dbConn and binds each parameter
	 * by its position in the rewritten body, converting the stored value to the declared type.
	 */
	private PreparedStatement createHsqlPreparedStatement(SelectBody sBody) throws SQLException {
		ISelectRewriter rewriter = new HsqlSelectRewriter();
		sBody =  rewriter.rewrite(sBody);
		
		PreparedStatement pStmt = dbConn.prepareStatement(sBody.toString());
		List<AJdbcParameter> l = SQLUtils.getJdbcParameters(sBody);
		for(int i = 1; i <= l.size(); i++) {
			AJdbcParameter jParam = l.get(i - 1);
			JdbcDataType jDt = jParam.getDataType();
			Object value = jParam.getValue();
			
			// A null value is bound as SQL NULL using the parameter's declared type.
			if(value == null) {
				pStmt.setNull(i, jParam.getDataType().getType());
			}
			else {
				if(jDt.isNumber()) {
					if(value instanceof  Number || value instanceof String) {
						// String values for number parameters are parsed as BigDecimal, then
						// narrowed to the target type, e.g. "12.5" binds to an INTEGER as 12.
						Number n = value instanceof  Number ? (Number) value : new BigDecimal((String) value);
						switch(jDt.getType()) {
							case Types.SMALLINT:
								pStmt.setShort(i, n.shortValue());
								break;
							case Types.INTEGER:
								pStmt.setInt(i, n.intValue());
								break;
							case Types.REAL:
								pStmt.setFloat(i, n.floatValue());
								break;
							case Types.FLOAT:
							case Types.DOUBLE:
								pStmt.setDouble(i, n.doubleValue());
								break;
							case Types.BIGINT:
								pStmt.setLong(i, n.longValue());
								break;
							case Types.NUMERIC:
							case Types.DECIMAL:
								// NUMERIC and DECIMAL are bound from the double value through
								// BigDecimal.valueOf, which uses its shortest decimal form, so 0.1
								// binds as 0.1.
								pStmt.setBigDecimal(i, BigDecimal.valueOf(n.doubleValue()));
								break;
							default:
								throw new SQLException(format("Unexpected parameter data type %d(%s).", jDt.getType(), jDt.getTypeName()));
						}
					}
					else {
						throw new SQLException(format("Cannot convert value %s(%s) to parameter %d(%s).", value, value.getClass().getSimpleName(), jDt.getType(), jDt.getTypeName()));
					}
				}
				else if(jDt.isString()) {
					if(value instanceof String) {
						// NCHAR and NVARCHAR parameters use setNString; other string types use
						// setString.
						if(jDt.getType() == Types.NCHAR || jDt.getType() == Types.NVARCHAR) {
							pStmt.setNString(i, (String) value);
						}
						else {
							pStmt.setString(i, (String) value);
						}
					}
					else {
						// Non-string values are bound as their text, e.g. Boolean true becomes
						// "true" and Integer 42 becomes "42".
						pStmt.setString(i, String.valueOf(value));
					}
				}
				else if(jDt.isDate()) {
					if(value instanceof java.util.Date) {
						// Date values pass through epoch milliseconds; DATE and TIME get their own
						// types, and every other date type is bound as a timestamp.
						switch(jDt.getType()) {
							case java.sql.Types.DATE:
								pStmt.setDate(i, new java.sql.Date(((java.util.Date) value).getTime()));
								break;
							case java.sql.Types.TIME:
								pStmt.setTime(i, new java.sql.Time(((java.util.Date) value).getTime()));
								break;
							default:
								pStmt.setTimestamp(i, new java.sql.Timestamp(((java.util.Date) value).getTime()));
								
						}
					}
					else {
						throw new SQLException(format("Cannot convert value % (%d) to %s parameter.", value, value.getClass().getSimpleName(), jDt.getTypeName()));
					}
				}
				else {
					// BOOLEAN is the only remaining type that can be bound; any other type fails.
					if(jDt.getType() == Types.BOOLEAN) {
						if(value instanceof Boolean) {
							pStmt.setBoolean(i, (boolean) value);
						}
						else {
							throw new SQLException(format("Cannot convert value % (%d) to %s parameter.", value, value.getClass().getSimpleName(), jDt.getTypeName()));
						}
					}
					else {
						throw new SQLException(format("Unexpected data type %d(%s).", jDt.getType(), jDt.getTypeName()));
					}
				}
			}
		}
		
		return pStmt;
	}
	
	@Override
	public String toString() {
		// Used as the prefix of every log message here.
		return this.getClass().getSimpleName() + "$" + this.uuid;
	}
}
