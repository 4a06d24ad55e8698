/*
 * Implements a JDBC Connection whose own bookkeeping runs on a private in-memory HSQLDB database,
 * one per instance. The constructor opens that database and creates the session tables DUAL and
 * DATABASE. It fills DATABASE from getAvailableDatabases, then starts a background thread that
 * drops expired report cache tables. Subclasses supply doConnect, doClose,
 * prepareStatement(String) and getMetaData; most other Connection methods throw
 * UnsupportedOperationException. Catalog and schema are kept in a small env map rather than sent
 * to a server. The report cache, env and close are all guarded by the instance monitor, which the
 * cleanup thread shares.
 */
package com.norrirex.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

import com.norrirex.jdbc.JdbcDataSourceConfiguration.Database;

public abstract class AJdbcConnection implements Connection {
  private static final Logger LOGGER = Logger.getLogger(AJdbcConnection.class);

  /**
   * Keys accepted by setEnv and getEnv; checkEnvKey upper-cases its input, so "user" and " User "
   * both resolve to USER.
   */
  public static final String ENV_USER = "USER";
  public static final String ENV_CURRENT_DATABASE = "CURRENT_DATABASE";
  public static final String ENV_CURRENT_SCHEMA = "CURRENT_SCHEMA";
  
  /**
   * The whole set of keys checkEnvKey accepts; any other name is rejected with
   * IllegalArgumentException.
   */
  private static final Set<String> ENV_NAMES = new HashSet<String>();
  static {
    ENV_NAMES.addAll(Arrays.asList(
        ENV_USER,
        ENV_CURRENT_DATABASE,
        ENV_CURRENT_SCHEMA));
  }

  /**
   * Incremented under the class lock and zero-padded to 12 digits, so the first instance gets
   * "000000000001" and the URL jdbc:hsqldb:mem:000000000001, giving each instance its own
   * in-memory database.
   */
  private static int SEQUENCE = 0;

  /**
   * Set to true only at the end of close(); the cleanup loop checks it once per wake-up.
   */
  protected boolean closed = false;
  private final String seq;
  /**
   * The internal HSQLDB connection that holds DUAL, DATABASE and the report cache tables.
   */
  protected Connection dbConn;
  protected JdbcConnectionSettings<?, ?> connSettings;
  /**
   * First keyed by table, then by parameter map; lookups use map equality, so the List values must
   * match element by element and in order. A params map must not be changed after it is stored, or
   * its hash no longer finds the entry.
   */
  protected Map<JdbcTable<? extends JdbcColumn>, Map<TreeMap<String, List<String>>, ReportCache>> rptCacheMap =
      new HashMap<JdbcTable<? extends JdbcColumn>, Map<TreeMap<String, List<String>>, ReportCache>>();
  /**
   * Holds only keys from ENV_NAMES; read and written through the synchronized setEnv and getEnv.
   */
  protected Map<String, String> env = new HashMap<String, String>();

  /**
   * Single daemon-thread pool that runs the report cache sweep; shut down in close().
   */
  private final ExecutorService cleanupService;

  protected AJdbcConnection(JdbcConnectionSettings<?, ?> connSettings)
      throws SQLException {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("%s.<init>(%s)", this, connSettings));
    }
    synchronized (AJdbcConnection.class) {
      this.seq = String.format("%012d", ++SEQUENCE);
    }
    // shutdown=true makes HSQLDB shut the in-memory database when its last connection closes; SA
    // with an empty password is the default user of a new HSQLDB database.
    this.dbConn = DriverManager.getConnection("jdbc:hsqldb:mem:" + seq + ";shutdown=true;sql.nulls_order=false", "SA", "");
    this.connSettings = connSettings;
    // setCatalog and setSchema here only store into env; schema starts as SESSION, where HSQLDB
    // places local temporary tables.
    setEnv(ENV_USER, connSettings.getUid());
    setCatalog(connSettings.getDatabase().getName());
    setSchema("SESSION");
    try {
      // On failure the internal connection is closed so it is not left open, then the original
      // exception is rethrown; the cleanup thread has not been started yet.
      doConnect();
    } catch (SQLException e) {
      if (this.dbConn != null && !this.dbConn.isClosed()) {
        try {
          this.dbConn.close();
        } catch (SQLException ee) {
          LOGGER.warn(String.format("Failed to close '%s' within '%s'.", dbConn, this), ee);
        }
      }
      throw e;
    }
    
    // create DUAL
    Statement stmt = this.dbConn.createStatement();
    // Records the primary failure so that an error from closing the statement is added as
    // suppressed instead of replacing it; the same pattern is used for each statement below.
    Throwable stmtError = null;
    try {
      // A one-row, one-column table so queries written as SELECT ... FROM DUAL work. ON COMMIT
      // PRESERVE ROWS keeps its row after the commit below.
      stmt.execute(String.format("DECLARE LOCAL TEMPORARY TABLE %s (%s CHAR(1)) ON COMMIT PRESERVE ROWS", "DUAL", "X"));
      stmt.execute(String.format("INSERT INTO %s.%s VALUES('%s')", "SESSION", "DUAL", "X"));
      this.dbConn.commit();
    } catch (Throwable t) {
      stmtError = t;
      throw t;
    } finally {
      if (stmt != null) {
        if (stmtError != null) {
          try {
            stmt.close();
          } catch (Throwable s) {
            stmtError.addSuppressed(s);
          }
        } else {
          stmt.close();
        }
      }
    }
    
    // initialize DATABASE
    Statement dbStmt = this.dbConn.createStatement();
    Throwable dbStmtError = null;
    try {
      // Single VARCHAR(255) column, also named DATABASE, that lists the names reported by
      // getAvailableDatabases.
      dbStmt.execute(String.format("DECLARE LOCAL TEMPORARY TABLE %s (%s VARCHAR(%d)) ON COMMIT PRESERVE ROWS", "DATABASE", "DATABASE", 255));
      this.dbConn.commit();
    } catch (Throwable t) {
      dbStmtError = t;
      throw t;
    } finally {
      if (dbStmt != null) {
        if (dbStmtError != null) {
          try {
            dbStmt.close();
          } catch (Throwable s) {
            dbStmtError.addSuppressed(s);
          }
        } else {
          dbStmt.close();
        }
      }
    }
    
    // insert databases into DATABASE
    TreeSet<String> dbs = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    for (JdbcDataSourceConfiguration.Database d : getAvailableDatabases()) {
      dbs.add(d.getName());
    }
    // Skipped when there are no databases, so no empty batch is prepared or executed.
    if (dbs.size() > 0) {
      String sql = String.format("INSERT INTO %s.%s VALUES(?)", "SESSION", "DATABASE");
      PreparedStatement pStmt = this.dbConn.prepareStatement(sql);
      Throwable pStmtError = null;
      try {
        for (String d : dbs) {
          pStmt.clearParameters();
          pStmt.setString(1, d);
          pStmt.addBatch();
        }
        pStmt.executeBatch();
        this.dbConn.commit();
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Databases added to %s.%s: %s", "SESSION", "DATABASE", dbs.toString()));
        }
      } catch (Throwable t) {
        pStmtError = t;
        throw t;
      } finally {
        if (pStmt != null) {
          if (pStmtError != null) {
            try {
              pStmt.close();
            } catch (Throwable s) {
              pStmtError.addSuppressed(s);
            }
          } else {
            pStmt.close();
          }
        }
      }
    }
    
    // Setup cache cleanup
    cleanupService = Executors.newFixedThreadPool(1, new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        Thread t = Executors.defaultThreadFactory().newThread(r);
        t.setDaemon(true);
        t.setName(
            String.format(
                "%s-cache_cleanup",
                AJdbcConnection.this.getClass().getSimpleName() +
                "@" +
                Integer.toHexString(System.identityHashCode(AJdbcConnection.this))));
        return t;
      }
    });
    
    // Sleeps 60 seconds, then sweeps the cache. shutdown() does not interrupt a running task, so
    // the loop ends only when a later wake-up sees closed set to true.
    cleanupService.execute(new Runnable() {
      @Override
      public void run() {
        while (!closed) {
          try {
            Thread.sleep(60000);
          } catch (InterruptedException e) {
            // Nop
          }
          // Locks the same instance monitor as getCache, putCache and close, so the maps do not
          // change while they are being iterated.
          synchronized (AJdbcConnection.this) {
          Iterator<Entry<JdbcTable<? extends JdbcColumn>,Map<TreeMap<String,List<String>>,ReportCache>>>
              tableIterator = rptCacheMap.entrySet().iterator();
          while (tableIterator.hasNext()) {
            Entry<JdbcTable<? extends JdbcColumn>,Map<TreeMap<String,List<String>>,ReportCache>> tableEntry =
                tableIterator.next();
            Iterator<Entry<TreeMap<String,List<String>>,ReportCache>> paramIterator =
                tableEntry.getValue().entrySet().iterator();
            while (paramIterator.hasNext()) {
              Entry<TreeMap<String,List<String>>,ReportCache> paramEntry =
                  paramIterator.next();
              ReportCache rptCache = paramEntry.getValue();
              // Entries refreshed more than one hour ago (3,600,000 ms) have their table dropped.
              // Between 30 and 60 minutes, getCache already returns null, but the table still
              // exists and putCache can refresh the entry.
              if (rptCache.refreshDate.before(new Date(System.currentTimeMillis() - (60 * 60 * 1000)))) {
                try {
                  Statement stmt = dbConn.createStatement();
                  Throwable dropError = null;
                  try {
                    // The name is quoted, so HSQLDB keeps its case exactly as stored.
                    stmt.execute(String.format("DROP TABLE \"%s\"", rptCache.cacheTable));
                    dbConn.commit();
                    // The entry is removed only after the drop and commit succeed; if they fail,
                    // it stays and is retried on the next sweep.
                    paramIterator.remove();
                  } catch (Throwable t) {
                    dropError = t;
                    throw t;
                  } finally {
                    if (stmt != null) {
                      if (dropError != null) {
                        try {
                          stmt.close();
                        } catch (Throwable s) {
                          dropError.addSuppressed(s);
                        }
                      } else {
                        stmt.close();
                      }
                    }
                  }
                } catch (SQLException e) {
                  LOGGER.warn(
                      String.format("Failed to drop report cache table %s", rptCache.cacheTable),
                      LOGGER.isDebugEnabled() ? e : null);
                }
              }
            }
            // Per-table maps left empty by the sweep are removed, so rptCacheMap holds only tables
            // that still have entries.
            if (tableEntry.getValue().size() == 0) {
              tableIterator.remove();
            }
          }
          }
        }
      }
    });
  }
  
  public JdbcConnectionSettings<?, ?> getConnectionSettings() {
    return connSettings;
  }

  /**
   * Called from the superclass constructor before any subclass constructor body or field
   * initializer runs. An implementation can rely on connSettings, env and dbConn, but not on its
   * own fields. If it throws, the internal connection is closed.
   */
  protected abstract void doConnect() throws SQLException;

  /**
   * Copies the server's databases into a new list; it is called once from the constructor to fill
   * the DATABASE table.
   */
  protected List<Database> getAvailableDatabases() {
    List<Database> l = new ArrayList<Database>();
    for (Database d : connSettings.getServer().getDatabases()) {
      l.add(d);
    }
    return l;
  }

  /**
   * Returns the cached table name only if the entry was refreshed within the last 30 minutes
   * (1,800,000 ms). For example, an entry stored at 10:00 is returned at 10:29 but not at 10:31.
   * Its table is then dropped by a sweep after 11:00.
   */
  public synchronized String getCache(JdbcTable<? extends JdbcColumn> jTable, TreeMap<String, List<String>> params) {
    Map<TreeMap<String,List<String>>,ReportCache> m = this.rptCacheMap.get(jTable);
    if (m == null) return null;
    ReportCache rptCache = m.get(params);
    if (rptCache == null) return null;
    if (rptCache.refreshDate.before(new Date(System.currentTimeMillis() - (30 * 60 * 1000)))) return null;
    return rptCache.cacheTable;
  }
  
  /**
   * Creates the per-table map and the entry on demand, then stamps the current time. An existing
   * entry just has its name overwritten; the previously named table is not dropped here.
   */
  public synchronized void putCache(JdbcTable<? extends JdbcColumn> jTable, TreeMap<String, List<String>> params, String cacheTable) {
    Map<TreeMap<String,List<String>>,ReportCache> m = this.rptCacheMap.get(jTable);
    if (m == null) {
      m = new HashMap<TreeMap<String,List<String>>,ReportCache>();
      this.rptCacheMap.put(jTable, m);
    }
    ReportCache rptCache = m.get(params);
    if (rptCache == null) {
      rptCache = new ReportCache();
      m.put(params, rptCache);
    }
    rptCache.refreshDate = new Date();
    rptCache.cacheTable = cacheTable;
  }

  /**
   * The key is normalised and checked by checkEnvKey; the value is stored as given, null included.
   */
  public synchronized void setEnv(String key, String value) {
    this.env.put(checkEnvKey(key), value);
  }

  public synchronized String getEnv(String key) {
    return this.env.get(checkEnvKey(key));
  }

  /**
   * Trims and upper-cases the key, so " current_schema " becomes CURRENT_SCHEMA. A null or blank
   * key throws NullPointerException, and an unknown key such as HOME throws
   * IllegalArgumentException.
   */
  private String checkEnvKey(String key) {
    if (key == null || key.trim().length() == 0) {
      throw new NullPointerException("Parameter key is null or blank.");
    }
    key = key.trim().toUpperCase();
    if (!ENV_NAMES.contains(key)) {
      throw new IllegalArgumentException(String.format("Invalid key '%s'.", key));
    }
    return key;
  }

  /**
   * Only records the name in env; no database or schema is switched on any connection.
   */
  @Override
  public synchronized void setCatalog(String catalog) throws SQLException {
    setEnv(ENV_CURRENT_DATABASE, catalog);
  }

  @Override
  public synchronized String getCatalog() throws SQLException {
    return getEnv(ENV_CURRENT_DATABASE);
  }
  
  @Override
  public synchronized void setSchema(String schema) throws SQLException {
    setEnv(ENV_CURRENT_SCHEMA, schema);
  }

  @Override
  public synchronized String getSchema() throws SQLException {
    return getEnv(ENV_CURRENT_SCHEMA);
  }

  @Override
  public synchronized void close() throws SQLException {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("%s.close()", this));
    }
    try {
      doClose();
    } finally {
      cleanupService.shutdown();
      try {
        dbConn.createStatement().execute("SHUTDOWN");
      } catch (Exception e) {
        // NOP
      }
      try {
        dbConn.close();
      } catch (SQLException e) {
        LOGGER.warn(String.format("Failed to close '%s' within '%s'.", dbConn, this), e);
      } catch (Exception e) {
        LOGGER.warn(String.format("Failed to close '%s' within '%s'.", dbConn, this), e);
      }
      this.closed = true;
    }
  }
  
  protected abstract void doClose() throws SQLException;

  /**
   * These methods throw the unchecked UnsupportedOperationException, so callers that catch only
   * SQLException do not catch it.
   */
  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Statement createStatement() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public abstract PreparedStatement prepareStatement(String sql) throws SQLException;

  @Override
  public CallableStatement prepareCall(String sql) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public String nativeSQL(String sql) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void setAutoCommit(boolean autoCommit) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public boolean getAutoCommit() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void commit() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void rollback() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  /**
   * Reflects the flag set at the end of close(), not the state of the internal HSQLDB connection.
   */
  @Override
  public boolean isClosed() throws SQLException {
    return this.closed;
  }

  @Override
  public abstract DatabaseMetaData getMetaData() throws SQLException;

  @Override
  public void setReadOnly(boolean readOnly) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public boolean isReadOnly() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void setTransactionIsolation(int level) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public int getTransactionIsolation() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public SQLWarning getWarnings() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void clearWarnings() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
      throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Map<String, Class<?>> getTypeMap() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void setHoldability(int holdability) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public int getHoldability() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Savepoint setSavepoint() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Savepoint setSavepoint(String name) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void rollback(Savepoint savepoint) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
      throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
      int resultSetHoldability) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
      throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public PreparedStatement prepareStatement(
      String sql,
      int[] columnIndexes)
      throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public PreparedStatement prepareStatement(
      String sql,
      String[] columnNames)
      throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Clob createClob() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Blob createBlob() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public NClob createNClob() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public SQLXML createSQLXML() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public boolean isValid(int timeout) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public String getClientInfo(String name) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Properties getClientInfo() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void abort(Executor executor) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public int getNetworkTimeout() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }
  
  /**
   * Mutable holder pairing a cache table name with its last refresh time. It is read and written
   * only while the instance monitor is held.
   */
  private static class ReportCache {
    private Date refreshDate = null;
    private String cacheTable = null;
  }
}
