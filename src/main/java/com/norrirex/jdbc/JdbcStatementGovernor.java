package com.norrirex.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

/**
 * Cancels statements that stay open longer than the statement timeout of their connection settings.
 * The clock of a statement starts when it is added; it is signalled once and then no longer watched.
 */
public class JdbcStatementGovernor {
  private static final Logger LOGGER = Logger.getLogger(JdbcStatementGovernor.class);

  private static final long CHECK_INTERVAL_MS = 1000;

  private static JdbcStatementGovernor instance = null;

  // statement -> its watch; weak keys, so that forgotten statements are not kept alive
  private final Map<AJdbcStatement, Watch> stmts = Collections.synchronizedMap(new WeakHashMap<>());

  private JdbcStatementGovernor() {
    Thread t = new Thread(this::run, JdbcStatementGovernor.class.getSimpleName());
    t.setDaemon(true);
    t.start();
  }

  public static synchronized JdbcStatementGovernor getInstance() {
    if (instance == null) {
      instance = new JdbcStatementGovernor();
    }
    return instance;
  }

  public void addStatement(AJdbcStatement stmt) throws SQLException {
    JdbcConnectionSettings<?, ?> settings = ((AJdbcConnection) stmt.getConnection()).getConnectionSettings();
    stmts.put(stmt, new Watch(settings, System.currentTimeMillis()));
  }

  private void run() {
    while (true) {
      try {
        Thread.sleep(CHECK_INTERVAL_MS);
      } catch (InterruptedException e) {
        return;
      }
      long now = System.currentTimeMillis();
      List<AJdbcStatement> expired = new ArrayList<>();
      synchronized (stmts) {
        for (Iterator<Entry<AJdbcStatement, Watch>> it = stmts.entrySet().iterator(); it.hasNext();) {
          Entry<AJdbcStatement, Watch> e = it.next();
          AJdbcStatement stmt = e.getKey();
          if (stmt == null || stmt.closed) {
            it.remove();
            continue;
          }
          long timeout = e.getValue().settings.getStatementTimeout();
          if (timeout > 0 && now - e.getValue().start > timeout * 1000) {
            it.remove();
            expired.add(stmt);
          }
        }
      }
      // signalled outside the lock: a subclass may wait for the execution to stop
      for (AJdbcStatement stmt : expired) {
        try {
          LOGGER.info(String.format("Cancelling %s, it exceeded the statement timeout.", stmt));
          stmt.signalCancel();
        } catch (Exception e) {
          LOGGER.warn(String.format("Failed to cancel %s.", stmt), e);
        }
      }
    }
  }

  private static class Watch {
    private final JdbcConnectionSettings<?, ?> settings;
    private final long start;

    private Watch(JdbcConnectionSettings<?, ?> settings, long start) {
      this.settings = settings;
      this.start = start;
    }
  }
}
