/*
 * Runs a single listener for PostgreSQL wire-protocol clients on a background thread. It gives
 * each accepted connection a random process id not already present in the session map, registers
 * its PgSession under that id and starts it. stop() ends the accept loop by closing the socket,
 * then closes every registered session. The class also holds parameter-name constants and the JVM
 * default time zone read at class load.
 */
package com.norrirex.server.postgresql;

import com.norrirex.server.Server;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

public class PgServer {

  private static final Logger LOG = Logger.getLogger(PgServer.class);
  
  static final String pg_catalog = "pg_catalog";
  static final String information_schema = "information_schema";
  static final String pg_information = "pg_information";

  static final String application_name = "application_name";
  static final String client_encoding = "client_encoding";
  static final String DateStyle = "DateStyle";
  static final String integer_datetimes = "integer_datetimes";
  static final String IntervalStyle = "IntervalStyle";
  static final String is_superuser = "is_superuser";
  static final String max_identifier_length = "max_identifier_length";
  static final String server_encoding = "server_encoding";
  static final String server_version = "server_version";
  static final String session_authorization = "session_authorization";
  static final String standard_conforming_strings = "standard_conforming_strings";
  static final String TimeZone = "TimeZone";
	static final String transaction_isolation = "transaction_isolation";
  static final String lc_collate = "lc_collate";
  static final String statement_timeout = "statement_timeout";

  private static PgServer singleton = new PgServer();

  public static PgServer getInstance() {
    return singleton;
  }

  /**
   * Shared by the accept loop to draw process ids; seeded from the clock at class load.
   */
  private static final Random RANDOM = new Random(System.currentTimeMillis());
  private static final TimeZone timeZone = java.util.TimeZone.getDefault();

  static TimeZone getTimeZone() {
    return timeZone;
  }

  private static final String timeZoneID = timeZone.getID();

  static String getTimeZoneID() {
    return timeZoneID;
  }

  private boolean stopped = false;

  /**
   * Keyed by process id. Entries of sessions that ended stay in the map with a null value, as set
   * by removeSession.
   */
  private final Map<Integer, PgSession> sessionMap = Collections.synchronizedMap(new HashMap<Integer, PgSession>());

  /**
   * Volatile so that stop(), called from another thread, sees the socket assigned by the accept
   * thread.
   */
  private volatile ServerSocket listener;

  PgSession getSession(int pid) {
    return sessionMap.get(pid);
  }

  private PgServer() {}

  public void start(final int port) {
    // Reset so that start can run again after stop.
    stopped = false;

    new Thread(
            new Runnable() {
              public void run() {
                Thread.currentThread().setName(String.format("%s-main", PgServer.class.getSimpleName()));

                try {
                  // The second argument is the backlog of pending connections, 128.
                  ServerSocket listener = new ServerSocket(port, 128);
                  PgServer.this.listener = listener;
                  try {
                    String msg = String.format("Norrirex Analytics Connector Postgres server is listening on port %d.", port);

                    System.out.println(msg);
                    LOG.info(msg);

                    while (!stopped) {
                      int pid = 0;
                      do {
                        // nextInt(Integer.MAX_VALUE) gives ids from 0 to Integer.MAX_VALUE - 1,
                        // retried until the key is absent from the map.
                        pid = RANDOM.nextInt(Integer.MAX_VALUE);
                      } while (sessionMap.containsKey(new Integer(pid)));

                      try {
                        PgSession session = new PgSession(PgServer.this, pid, listener.accept());
                        sessionMap.put(new Integer(pid), session);

                        session.start();
                      } catch (IOException e) {
                        // Closing the socket from stop() makes accept throw, and this check turns
                        // that into a normal exit from the loop.
                        if (listener.isClosed()) {
                          break;
                        }
                        LOG.error(e.getMessage(), e);
                      }
                    }
                  } finally {
                    listener.close();
                  }
                } catch (IOException e) {
                  LOG.error(e.getMessage(), e);
                }
              }
            })
        .start();
  }

  public void stop() {
    stopped = true;
    ServerSocket l = listener;
    if (l != null) {
      try {
        l.close();
      } catch (IOException e) {
        LOG.warn(String.format("%s: Failed to close listener.", getClass().getSimpleName()), e);
      }
    }
    // Iterates a copy of the values, so sessions changing the map while closing do not disturb the
    // loop; null entries from ended sessions are skipped.
    for (PgSession s : new ArrayList<PgSession>(sessionMap.values())) {
      if (s != null) {
        try {
          s.close();
        } catch (Exception e) {
          LOG.warn(String.format("%s: Failed to close %s.", getClass().getSimpleName(), s), e);
        }
      }
    }
    sessionMap.clear();
  }

  void removeSession(PgSession session) {
    // Maps the pid to null instead of removing it, so containsKey in the accept loop still treats
    // that pid as taken until stop() clears the map.
    sessionMap.put(session.getPid(), null);
  }

  SSLSocketFactory getSslSocketFactory() {
    return Server.getInstance().getSslSocketFactory();
  }
}
