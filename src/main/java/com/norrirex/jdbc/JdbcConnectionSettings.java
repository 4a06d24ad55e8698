package com.norrirex.jdbc;

import java.util.Arrays;
import java.util.Objects;
import java.util.Properties;

/**
 * The settings of one connection: the configured server and database, the user, and the connection
 * properties. Two settings are equal when they would open the same session; the statement timeout,
 * which a session may change at any time, is left out.
 */
public abstract class JdbcConnectionSettings<
    S extends JdbcDataSourceConfiguration.Server, D extends JdbcDataSourceConfiguration.Database> {
  protected S svr;
  protected D db;
  protected String uid;
  protected byte[] pwd;
  protected Properties props = new Properties();
  /** Statement timeout in seconds; 0 means none. */
  protected long stmtTimeout;

  public S getServer() {
    return svr;
  }

  public D getDatabase() {
    return db;
  }

  public String getUid() {
    return uid;
  }

  public byte[] getPwd() {
    return pwd;
  }

  public Properties getProps() {
    return props;
  }

  public long getStatementTimeout() {
    return stmtTimeout;
  }

  public void setStatementTimeout(long seconds) {
    this.stmtTimeout = seconds;
  }

  private String serverName() {
    return svr == null ? null : svr.getName();
  }

  private String databaseName() {
    return db == null ? null : db.getName();
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass(), serverName(), uid, Arrays.hashCode(pwd), props, databaseName());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    JdbcConnectionSettings<?, ?> other = (JdbcConnectionSettings<?, ?>) obj;
    return Objects.equals(serverName(), other.serverName())
        && Objects.equals(uid, other.uid)
        && Arrays.equals(pwd, other.pwd)
        && Objects.equals(props, other.props)
        && Objects.equals(databaseName(), other.databaseName());
  }
}
