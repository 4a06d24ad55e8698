package com.norrirex.server.postgresql;

import com.norrirex.jdbc.AJdbcConnection;
import com.norrirex.jdbc.AJdbcStatement;
import com.norrirex.jdbc.IColumnEnhancer;
import com.norrirex.jdbc.J2JResultSet;
import com.norrirex.jdbc.JdbcCatalog;
import com.norrirex.jdbc.JdbcDataSourceConfiguration;
import com.norrirex.jdbc.JdbcDataType;
import com.norrirex.jdbc.JdbcDriver;
import com.norrirex.jdbc.JdbcParameterMetaData;
import com.norrirex.jdbc.JdbcResultSetMetaData;
import com.norrirex.jdbc.JdbcSchema;
import com.norrirex.jdbc.JdbcTable;
import com.norrirex.jdbc.SQLStateClass;
import com.norrirex.jdbc.SQLUtils;
import com.norrirex.jdbc.SelectEnhancer;
import com.norrirex.jdbc.SelectParser;
import com.norrirex.jdbc.ValueResultSet;
import com.norrirex.server.ServerUtil;
import com.norrirex.server.postgresql.PgBackEndMessage.Authentication;
import com.norrirex.util.ConcurrentCacheFactory;
import com.norrirex.util.ConcurrentCacheFactory.CacheBuilder;
import com.norrirex.util.ConcurrentCacheFactory.DatabaseUserKey;
import com.norrirex.util.PerformanceLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.SSLSocket;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.apache.log4j.Logger;
import org.hsqldb.jdbcDriver;

/**
 * PostgreSQL server communication session.
 *
 */
class PgSession extends Thread {
	private static final Logger LOG = Logger.getLogger(PgSession.class);
	private static final PerformanceLogger SESSION_LOG = PerformanceLogger.getLogger("session");
	private static final PerformanceLogger REQUEST_LOG = PerformanceLogger.getLogger("request");
	private static final PerformanceLogger SOCKET_LOG = PerformanceLogger.getLogger("socket");
	private static final PerformanceLogger CONNECTION_LOG = PerformanceLogger.getLogger("connection");
	private static final PerformanceLogger STATEMENT_LOG = PerformanceLogger.getLogger("statement");
	private static final PerformanceLogger RESULTSET_LOG = PerformanceLogger.getLogger("resultset");

	private static final ConcurrentCacheFactory<DatabaseUserKey, Connection> MD_CONN_CACHE_FACTORY = new ConcurrentCacheFactory<>();
	private static final ConcurrentCacheFactory<DatabaseUserKey, PgCatalog> PG_CATALOG_CACHE_FACTORY = new ConcurrentCacheFactory<>();

	private static final BigInteger TEN_THOUSAND = BigInteger.TEN.pow(4);

	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
	private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private static final DateFormat DATE_PARSER = new SimpleDateFormat("yyyy-MM-dd");
	private static final DateFormat TIME_PARSER = new SimpleDateFormat("HH:mm:ss");
	private static final DateFormat TIMESTAMP_PARSER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static final int RAW_OFFSET_MS = PgServer.getTimeZone().getRawOffset();
	private static final int DST_SAVING_MS = PgServer.getTimeZone().getDSTSavings();
	private static final int MS_PER_DAY = 86400000;
	private static final String USER = "user";
	private static final String DATABASE = "database";

	/**
	 * The first OID to use for assigning to user objects.
	 */
	private static final int FIRST_OID = 32768;

	private static long getPgJavaTimeLagMS() {
		final Calendar pc = new GregorianCalendar(PgServer.getTimeZone());
		pc.clear();
		return pc.getTime().getTime();
	}

	/**
	 * Milliseconds of Jan. 1 1970 00:00 in the server time zone relative to the
	 * UNIX epoch, subtracted from java times before they are sent as postgres
	 * times.
	 */
	private static final long PG_JAVA_TIME_LAG_MS = getPgJavaTimeLagMS();

	private static long getPgJavaTimestampLagMS() {
		final Calendar pc = new GregorianCalendar(PgServer.getTimeZone());
		pc.clear();
		pc.set(2000, Calendar.JANUARY, 1);
		return pc.getTime().getTime();
	}

	/**
	 * Milliseconds between the UNIX epoch and Jan. 1 2000 in the server time zone.
	 * Postgres binary timestamps count from Jan. 1 2000.
	 */
	private static final long PG_JAVA_TIMESTAMP_LAG_MS = getPgJavaTimestampLagMS();

	/**
	 * Number of days by which to lag java dates relative to postgres timestamps.
	 */
	private static final int PG_JAVA_DAYS_LAG = (int) TimeUnit.DAYS.convert(PG_JAVA_TIMESTAMP_LAG_MS,
			TimeUnit.MILLISECONDS);

	/**
	 * Size of the buffers holding a message.
	 *
	 */
	private static final int MAX_BYTES = 1024 * 1024 - 1;

	private static final List<PgFrontEndMessage> EXTENDED_MESSAGES = Arrays.asList(PgFrontEndMessage.PARSE,
			PgFrontEndMessage.BIND, PgFrontEndMessage.DESCRIBE, PgFrontEndMessage.EXECUTE, PgFrontEndMessage.CLOSE);
	private static final List<PgStatement.Type> UNSPPORTED_STMT_TYPES_IN_PARSE_MSG = Arrays
			.asList(PgStatement.Type.DECLARE, PgStatement.Type.OPEN, PgStatement.Type.FETCH);
	private static final Random RANDOM = new SecureRandom();

	/**
	 * Default jConn schema
	 */
	private static final String DEFAULT_SCHEMA = "public";

	/**
	 * Initializing database driver classes.
	 */
	static {
		try {
			Class.forName(JdbcDriver.class.getName());
			Class.forName(jdbcDriver.class.getName());
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Pattern to normalize user/database name
	 */
	private static final Pattern USER_DB_NAME_NORM = Pattern.compile("[^\\w_]");

	private enum Status {
		OPEN, TERMINATED
	}

	private final PgServer pgServer;
	private final int pid;
	private final String mdDbName;
	private final int secretKey;
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	private Charset clientEncoding = StandardCharsets.UTF_8;
	private Status status;
	/**
	 * Hold runtime parameters user specifies in startup message, and also some
	 * readonly params.
	 */
	private final TreeMap<String, String> runtimeParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * User datasource connection
	 */
	private Connection jConn = null;
	/**
	 * Metadata database connection, cached per database and user so that its
	 * schemas, tables and columns need not be created again.
	 */
	private Connection mdConn = null;
	/**
	 * Database catalog for user objects, we will actually do this with jConn
	 * metadata API call and convert those objects to database catalog
	 */
	private PgCatalog pgCatalog = null;
	private TreeMap<String, StatementWrapper> stmtMap = new TreeMap<String, StatementWrapper>(
			String.CASE_INSENSITIVE_ORDER);
	private TreeMap<String, PortalWrapper> portalMap = new TreeMap<String, PortalWrapper>(String.CASE_INSENSITIVE_ORDER);
	private boolean inTrx = false;
	private int reqSeq = 0; // Sequence number of request message, starts at 0 and increments each time
							// a request message is received

	public PgSession(final PgServer pgServer, final int pid, final Socket socket) {
		this.pgServer = pgServer;
		this.pid = pid;
		this.mdDbName = toString();
		this.secretKey = RANDOM.nextInt(Integer.MAX_VALUE);
		this.socket = socket;
		this.status = null;

		runtimeParams.put("client_encoding", "UTF8");
		runtimeParams.put("DateStyle", "ISO");
		runtimeParams.put("integer_datetimes", "on");
		runtimeParams.put("IntervalStyle", "postgres");
		runtimeParams.put("is_superuser", "off");
		runtimeParams.put("lc_collate", "English_United States.1252");
		runtimeParams.put("max_identifier_length", "511");
		runtimeParams.put("server_encoding", "UTF8");
		runtimeParams.put("server_version", "10.7");
		runtimeParams.put("standard_conforming_strings", "on");
		runtimeParams.put("TimeZone", PgServer.getTimeZoneID());
		runtimeParams.put("transaction_isolation", "read committed");

		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s: Started, remote address = %s.", this, socket.getRemoteSocketAddress()));
		}
		this.setName(mdDbName);

		if (SOCKET_LOG.isEnabled()) {
			SOCKET_LOG.log(this, socket, socket.getRemoteSocketAddress().toString(),
					new Timestamp(System.currentTimeMillis()), null);
		}
	}

	int getPid() {
		return pid;
	}

	Connection getJdbcConnection() {
		return jConn;
	}

	JdbcCatalog<PgColumn> getJdbcCatalog() {
		return pgCatalog;
	}

	@Override
	public void run() {
		try {
			try {
				this.socket.setKeepAlive(true);
			} catch (SocketException e1) {
				LOG.warn(String.format("%s: Failed setting keepalive.", this), e1);
			}
			try {
				this.in = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
				this.out = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
			} catch (IOException e) {
				LOG.error(String.format("%s: Failed getting input or output stream.", this), e);
				this.close();
				return;
			}
			try {
				if (this.doStartup()) { // Returns true, if not a cancel request
					this.doPassword();
					this.status = Status.OPEN;
				}
				this.logSessionLogon(null);
			} catch (PgError e) {
				this.logSessionLogon(e);
				this.sendErrorResponse(e);
				this.sendNoData();
				this.out.flush();
				if (LOG.isDebugEnabled()) {
					LOG.debug(
							String.format("%s: Authetication failed, user = '%s'.", this, this.runtimeParams.get(USER)));
				}
			}
			while (this.status == Status.OPEN) {
				PgFrontEndMessage feMsg = null;
				try {
					char feType = 0;
					this.in.mark(1);
					if (this.in.read() == -1) {
						this.in.close();
						this.status = Status.TERMINATED;
						if (LOG.isDebugEnabled()) {
							LOG.debug(String.format("%s: %s", this, "Socket is closed by client."));
						}
						return;
					}
					this.in.reset();
					feType = (char) this.in.readByte();
					feMsg = PgFrontEndMessage.fromType(feType);
					if (feMsg == null) {
						LOG.error(String.format("%s: Unknown request type '%s(%02x)'.", this, feType, (int) feType));
						this.close();
					} else {
						switch (feMsg) {
						case QUERY:
							this.doQuery();
							break;
						case PARSE:
							this.doParse();
							break;
						case DESCRIBE:
							this.doDescribe();
							break;
						case BIND:
							this.doBind();
							break;
						case EXECUTE:
							this.doExecute();
							break;
						case SYNC:
							this.doSync();
							break;
						case CLOSE:
							this.doClose();
							break;
						case TERMINATE:
							this.doTerminate();
							break;
						default:
							LOG.error(String.format("%s: Unexpected request type '%s'.", this, feType));
							this.close();
							break;
						}
					}
				} catch (PgError | RuntimeException e) {
					this.sendErrorResponse(e instanceof PgError ? (PgError) e
							: new PgError(e, PgSeverity.ERROR, PgCode.internal_error, "Internal runtime exception.",
									e.getMessage()));
				} finally {
					if (!EXTENDED_MESSAGES.contains(feMsg) && this.status.equals(Status.OPEN)) {
						this.sendReadyForQuery();
					}
				}
			}
		} catch (IOException ioe) {
			if (ioe instanceof SocketException) {
				if (ioe.getMessage() != null && ioe.getMessage().contains("Connection reset by peer")) {
					LOG.debug(String.format("%s: %s", this, "Socket is closed by client."));
					this.out = null;
					this.closeSocket();
					return;
				} else {
					LOG.error((ioe.getMessage().startsWith(this + ":") ? ioe.getMessage()
							: this + ": " + ioe.getMessage()), ioe);
					return;
				}
			}

			PgError e = new PgError(ioe, PgSeverity.ERROR, PgCode.io_error, ioe.getMessage(), null);
			try {
				this.sendErrorResponse(e);
			} catch (IOException ioe2) {
				LOG.error(String.format("%s: Failed sending notice to client.", this), ioe2);
			}
		} catch (Throwable th) {
			LOG.error(String.format("Uncaught %s: %s", th.getClass().getName(), th.getMessage()), th);
		} finally {
			this.close();
		}
	}

	/**
	 * Do startup message after client is connecting.
	 *
	 * @throws PgError
	 * @throws IOException
	 */
	private boolean doStartup() throws PgError, IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Responding startup message.", this));
		}
		Timestamp ts0 = new Timestamp(System.currentTimeMillis());
		int reqId = reqSeq++;
		try {
			int len = -1;
			int ver = -1;
			while (true) {
				len = this.in.readInt();
				ver = this.in.readInt();

				// SSL request
				if (ver >> 16 == 1234 && (ver & 0xFFFF) == 5679) {
					if (this.pgServer.getSslSocketFactory() == null) {
						this.out.writeByte('N');
						this.out.flush();
					} else {
						this.out.writeByte('S');
						this.out.flush();
						SSLSocket sslSocket = (SSLSocket) this.pgServer.getSslSocketFactory().createSocket(this.socket,
								this.socket.getLocalAddress().getHostName(), this.socket.getLocalPort(), true);
						sslSocket.setUseClientMode(false);
						sslSocket.startHandshake();
						this.socket = sslSocket;
					}
					this.in = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
					this.out = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
					continue;
				}

				// Cancel request
				if (ver >> 16 == 1234 && (ver & 0xFFFF) == 5678) {
					int targetPid = this.in.readInt();
					int targetSecretKey = this.in.readInt();
					PgSession targetSession = this.pgServer.getSession(targetPid);
					if (targetSession == null || targetSession.secretKey != targetSecretKey) {
						throw new PgError(PgSeverity.ERROR, PgCode.invalid_parameter_value,
								"Cannot cancel request, invalid process ID or secret key.", null);
					}
					targetSession.doCancelRequest();
					return false;
				}

				// Startup message
				if (ver >> 16 == 3 && (ver & 0xFFFF) == 0) {
					break;
				}

				throw new PgError(PgSeverity.FATAL, PgCode.protocol_violation, String.format(
						"%s: Only wire protocol 3.0 is supported, but client protocol is %d.%d.", this, ver >> 16,
						ver & 0xFFFF), null);
			}
			byte[] bytes = new byte[len - 8];
			this.in.readFully(bytes);
			String payload = new String(bytes, clientEncoding);
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("%s: Start up message, payload = '%s'.", this, payload));
			}

			String a[] = payload.split("\u0000");
			for (int i = 0; i < a.length; i += 2) {
				setRuntimeParams(a[i], i + 1 < a.length ? a[i + 1] : null);
			}

			String pv = this.runtimeParams.get(USER);
			if (pv == null || pv.trim().length() == 0) {
				throw new PgError(PgSeverity.FATAL, PgCode.invalid_authorization_specification,
						String.format("%s: Database user name is missing.", this), null);
			}
			this.runtimeParams.put("session_authorization", pv);

			pv = this.runtimeParams.get("database");
			if (pv == null || pv.trim().length() == 0) {
				setRuntimeParams(DATABASE, this.runtimeParams.get(USER));
			}

			// Authentication using cleartext password after start up
			this.sendAuthenticationCleartextPassword();

			if (REQUEST_LOG.isEnabled()) {
				REQUEST_LOG.log(this, reqId, "STARTUP", ts0, new Timestamp(System.currentTimeMillis()), "",
						Authentication.CLEARTEXT.name(), "");
			}
			return true;
		} catch (PgError | RuntimeException e) {
			if (REQUEST_LOG.isEnabled()) {
				REQUEST_LOG.log(this, reqId, "STARTUP", ts0, new Timestamp(System.currentTimeMillis()), "",
						PgBackEndMessage.ERROR, e.getMessage());
			}
			throw e;
		}
	}

	/**
	 * Do password after start up message.
	 *
	 * @throws IOException
	 * @throws PgError
	 */
	private void doPassword() throws PgError, IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Responding %s.", this, PgFrontEndMessage.PASSWORD));
		}
		Timestamp ts0 = new Timestamp(System.currentTimeMillis());
		int reqId = reqSeq++;
		try {
			char feType = (char) this.in.readByte();
			if (feType != PgFrontEndMessage.PASSWORD.getType()) {
				throw new PgError(PgSeverity.FATAL, PgCode.invalid_authorization_specification,
						String.format("%s: PgServer exepected %s from client, but received %s.", this,
								PgFrontEndMessage.PASSWORD, feType),
						null);
			}

			// Login
			int len = this.in.readInt();
			byte[] bytes = new byte[len - 4 - 1];
			this.in.readFully(bytes);
			String password = new String(bytes, clientEncoding);
			this.in.skipBytes(1);
			if (password.length() >= 2 && password.charAt(0) == '{' && password.charAt(password.length() - 1) == '}') {
				password = password.substring(1, password.length() - 1);
				password = password.replaceAll("}}", "}");
			}

			this.initConnection(password);
			String timeout = this.runtimeParams.get("statement_timeout");
			if (timeout != null) {
				this.setRuntimeParams("statement_timeout", timeout);
			}

			this.sendAuthenticationOK();
			this.sendParameterStatus("application_name");
			this.sendParameterStatus("client_encoding");
			this.sendParameterStatus("DateStyle");
			this.sendParameterStatus("integer_datetimes");
			this.sendParameterStatus("IntervalStyle");
			this.sendParameterStatus("is_superuser");
			this.sendParameterStatus("server_encoding");
			this.sendParameterStatus("server_version");
			this.sendParameterStatus("session_authorization");
			this.sendParameterStatus("standard_conforming_strings");
			this.sendParameterStatus("TimeZone");
			this.sendParameterStatus("max_identifier_length");
			this.sendBackendKeyData();
			this.sendReadyForQuery();

			this.initMdConnection();
			this.populateCatalog();
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format(
						"%s: User '%s' successfully logged in, pid = '%s', catalog db = '%s', user db = '%s'.", this,
						this.runtimeParams.get(USER), this.pid, this.mdDbName, this.runtimeParams.get(DATABASE)));
			}
			if (REQUEST_LOG.isEnabled()) {
				REQUEST_LOG.log(this, reqId, PgFrontEndMessage.PASSWORD, ts0,
						new Timestamp(System.currentTimeMillis()), "",
						PgBackEndMessage.AUTHENTICATION + " " + Authentication.OK, "");
			}
		} catch (PgError | RuntimeException e) {
			if (REQUEST_LOG.isEnabled()) {
				REQUEST_LOG.log(this, reqId, PgFrontEndMessage.PASSWORD, ts0,
						new Timestamp(System.currentTimeMillis()), "", PgBackEndMessage.ERROR.name(), e.getMessage());
			}
			throw e;
		}
	}

	/**
	 * Do query, handles a single query or multiple queries concatenated by ';'
	 *
	 * @throws PgError
	 * @throws IOException
	 */
	private void doQuery() throws PgError, IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Responding %s.", this, PgFrontEndMessage.QUERY));
		}
		this.closePortal(); // unnamed portal is closed before a simple query
		@SuppressWarnings("unused")
		int len = this.in.readInt();
		String queries = this.readString();
		skipTrailingBytes();
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("%s: %s, queries = '%s'.", this, PgFrontEndMessage.QUERY, queries));
		}

		queries = SQLUtils.removeComments(queries);
		for (String query : SQLUtils.splitStatements(queries)) {
			Timestamp ts0 = new Timestamp(System.currentTimeMillis());
			int reqId = reqSeq++;
			try {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("%s: %s, query = %s.", this, PgFrontEndMessage.QUERY, query));
				}
				String resp = null;
				PgStatement pgStmt;
				try {
					pgStmt = PgStatement.parseStatement(this, query);
					if (LOG.isDebugEnabled()) {
						LOG.debug(String.format("%s: parsed pgStmt = %s.", this, pgStmt));
					}
				} catch (SQLException ex) {
					throw new PgError(ex, PgSeverity.ERROR, PgCode.internal_error,
							String.format("%s: Failed parsing query: %s.", this, query), null);
				}
				switch (pgStmt.getType()) {
				case BEGIN:
					resp = this.doBeginStatement((PgBeginStatement) pgStmt);
					break;
				case START:
					resp = this.doStartStatement((PgStartStatement) pgStmt);
					break;
				case COMMIT:
					resp = this.doCommitStatement((PgCommitStatement) pgStmt);
					break;
				case ROLLBACK:
					resp = this.doRollbackStatement((PgRollbackStatement) pgStmt);
					break;
				case SAVEPOINT:
					resp = this.doSavepointStatement((PgSavepointStatement) pgStmt);
					break;
				case RELEASE:
					resp = this.doReleaseStatement((PgReleaseStatement) pgStmt);
					break;
				case CLOSE:
					resp = this.doCloseStatement((PgCloseStatement) pgStmt);
					break;
				case DEALLOCATE:
					resp = this.doDeallocateStatement((PgDeallocateStatement) pgStmt);
					break;
				case DECLARE:
					resp = this.doDeclareStatement((PgDeclareStatement) pgStmt);
					break;
				case EMPTY:
					resp = this.doEmptyStatement((PgEmptyStatement) pgStmt);
					break;
				case FETCH:
					resp = this.doFetchStatement((PgFetchStatement) pgStmt);
					break;
				case OPEN:
					resp = this.doOpenStatement((PgOpenStatement) pgStmt);
					break;
				case SELECT:
					resp = this.doSelectStatement((PgSelectStatement) pgStmt);
					break;
				case SET:
					resp = this.doSetStatement((PgSetStatement) pgStmt);
					break;
				case SHOW:
					resp = this.doShowStatement((PgShowStatement) pgStmt);
					break;
				case DISCARD:
					resp = this.doDiscardStatement((PgDiscardStatement) pgStmt);
					break;
				case UNSUPPORTED:
					resp = this.doUnsupportedStatement((PgUnsupportedStatement) pgStmt);
					break;
				default:
					throw new PgError(PgSeverity.ERROR, PgCode.internal_error,
							String.format("%s: Unexpected statement type '%s'.", this, pgStmt.getType()),
							String.valueOf(pgStmt));
				}
				if (REQUEST_LOG.isEnabled()) {
					REQUEST_LOG.log(this, reqId, PgFrontEndMessage.QUERY, ts0,
							new Timestamp(System.currentTimeMillis()), query, resp, "");
				}
			} catch (PgError | IOException e) {
				if (REQUEST_LOG.isEnabled()) {
					REQUEST_LOG.log(this, reqId, PgFrontEndMessage.QUERY, ts0,
							new Timestamp(System.currentTimeMillis()), query, PgBackEndMessage.ERROR, e.getMessage());
				}
				throw e;
			}
		}
	}

	/**
	 * Do parse.
	 *
	 * @throws IOException
	 * @throws PgError
	 *
	 */
	private String doParse() throws PgError, IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Responding %s.", this, PgFrontEndMessage.PARSE));
		}
		Timestamp ts0 = new Timestamp(System.currentTimeMillis());
		int reqId = reqSeq++;

		@SuppressWarnings("unused")
		int len = this.in.readInt();
		String stmtName = this.readString();
		String orgQuery = this.readString();
		int paramNum = this.in.readShort();
		PgType[] paramTypes = new PgType[paramNum];
		// Get the data type for parameters.
		for (int i = 0; i < paramNum; i++) {
			int oid = this.in.readInt();
			paramTypes[i] = oid == 0 ? null : PgType.fromOid(oid);// null means jConn infers the type.
		}
		skipTrailingBytes();
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("%s: %s, stmtName = '%s', query = '%s', paramTypes = '%s'.", this,
					PgFrontEndMessage.PARSE, stmtName, orgQuery, Arrays.asList(paramTypes)));
		}

		String query = SQLUtils.removeComments(orgQuery);
		try {
			StatementWrapper stmtWrap;
			synchronized (stmtMap) {
				stmtWrap = stmtMap.get(stmtName);
			}
			if (stmtWrap != null) {
				if (!stmtName.equals("")) {
					throw new PgError(PgSeverity.ERROR, PgCode.invalid_transaction_state,
							String.format("%s: Named prepared statement '%s' is not closed yet.", this, stmtName),
							null);
				} else {
					this.closeStatement();
				}
			}

			PgStatement pgStmt = PgStatement.parseStatement(this, query);

			if (UNSPPORTED_STMT_TYPES_IN_PARSE_MSG.contains(pgStmt.getType())) {
				throw new PgError(PgSeverity.ERROR, PgCode.feature_not_supported,
						String.format("%s: %s statement is not supported in parse message.", this, pgStmt.getType()),
						String.valueOf(pgStmt));
			}

			stmtWrap = new StatementWrapper(stmtName, pgStmt, paramTypes);
			if (pgStmt.getType().equals(PgStatement.Type.SELECT)) {
				PgSelectStatement pgSelect = (PgSelectStatement) pgStmt;
				stmtWrap.setStatement(this.prepareStatement(pgSelect));
			}
			synchronized (stmtMap) {
				stmtMap.put(stmtName, stmtWrap);
			}

			String resp = this.sendParseComplete();

			if (REQUEST_LOG.isEnabled()) {
				REQUEST_LOG.log(this, reqId, PgFrontEndMessage.PARSE, ts0,
						new Timestamp(System.currentTimeMillis()),
						String.format("%s, stmtName = '%s', query = '%s', paramTypes = '%s'.", PgFrontEndMessage.PARSE,
								stmtName, orgQuery, Arrays.asList(paramTypes)),
						resp, "");
			}
			return resp;
		} catch (SQLException ex) {
			PgError error = new PgError(ex, PgSeverity.ERROR, PgCode.internal_error,
					String.format("%s: Failed parsing query: %s.", this, query), null);
			if (REQUEST_LOG.isEnabled()) {
				REQUEST_LOG.log(this, reqId, PgFrontEndMessage.PARSE, ts0,
						new Timestamp(System.currentTimeMillis()),
						String.format("%s, stmtName = '%s', query = '%s', paramTypes = '%s'.", PgFrontEndMessage.PARSE,
								stmtName, orgQuery, Arrays.asList(paramTypes)),
						PgBackEndMessage.ERROR, error.getMessage());
			}
			throw error;
		}
	}

	/**
	 * Do describe.
	 *
	 * @throws PgError
	 * @throws IOException
	 *
	 */
	private String doDescribe() throws PgError, IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Responding %s.", this, PgFrontEndMessage.DESCRIBE));
		}
		Timestamp ts0 = new Timestamp(System.currentTimeMillis());
		int reqId = reqSeq++;
		@SuppressWarnings("unused")
		int len = this.in.readInt();
		char type = (char) this.in.readByte();// S: stmt, P: portal
		String name = this.readString();
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("%s: %s, type = '%s', name = '%s'.", this, PgFrontEndMessage.DESCRIBE, type, name));
		}

		try {
			StatementWrapper stmtWrap;
			if (type == 'S') {
				stmtWrap = this.getStmtWrapper(name);
				this.sendParameterDescription(this.getParameterMetaData(stmtWrap));
				this.sendRowDescription(this.getResultSetMetaData(stmtWrap), stmtWrap.resultFormats);
			} else if (type == 'P') {
				PortalWrapper portalWrap = this.getPortalWrapper(name);
				stmtWrap = portalWrap.stmtWrapper;
				this.sendRowDescription(this.getResultSetMetaData(stmtWrap), stmtWrap.resultFormats);
			}

			String resp = PgBackEndMessage.ROW_DESCRIPTION.name();
			if (REQUEST_LOG.isEnabled()) {
				REQUEST_LOG.log(this, reqId, PgFrontEndMessage.DESCRIBE, ts0,
						new Timestamp(System.currentTimeMillis()),
						String.format("%s, %s = '%s'.", type == 'S' ? "statement" : "portal", PgFrontEndMessage.DESCRIBE,
								name),
						resp, "");
			}
			return resp;
		} catch (PgError | IOException e) {
			if (REQUEST_LOG.isEnabled()) {
				REQUEST_LOG.log(this, reqId, PgFrontEndMessage.DESCRIBE, ts0,
						new Timestamp(System.currentTimeMillis()),
						String.format("%s, %s = '%s'.", type == 'S' ? "statement" : "portal", PgFrontEndMessage.DESCRIBE,
								name),
						PgBackEndMessage.ERROR.name(), e.getMessage());
			}
			throw e;
		}
	}

	/**
	 * Do bind.
	 *
	 * @throws PgError
	 * @throws IOException
	 *
	 */
	private String doBind() throws PgError, IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Responding %s.", this, PgFrontEndMessage.BIND));
		}
		Timestamp ts0 = new Timestamp(System.currentTimeMillis());
		int reqId = reqSeq++;

		@SuppressWarnings("unused")
		int len = this.in.readInt();
		String portalName = this.readString();
		String stmtName = this.readString();
		short num = this.in.readShort();
		PgFormat[] paramFormats = null;
		if (num == 0) {
			paramFormats = new PgFormat[] { PgFormat.TEXT };
		} else {
			paramFormats = new PgFormat[num];
			for (int i = 0; i < num; i++) {
				paramFormats[i] = PgFormat.fromShortValue(this.in.readShort());
				if (paramFormats[i].equals(PgFormat.BINARY)) {
					throw new PgError(PgSeverity.ERROR, PgCode.feature_not_supported,
							String.format("%s, binary parameter is not supported, parameter index %d.", this, i), null);
				}
			}
		}

		num = this.in.readShort();
		String[] paramValues = new String[num];
		for (int i = 0; i < num; i++) {
			len = this.in.readInt();
			if (len == -1) { // null value
				paramValues[i] = null;
			} else {
				byte[] bytes = new byte[len];
				this.in.readFully(bytes);
				paramValues[i] = new String(bytes, clientEncoding);
			}
		}

		num = this.in.readShort();
		PgFormat[] resultFormats = null;
		if (num == 0) {
			resultFormats = new PgFormat[] { PgFormat.TEXT };
		} else {
			resultFormats = new PgFormat[num];
			for (int i = 0; i < num; i++) {
				resultFormats[i] = PgFormat.fromShortValue(this.in.readShort());
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format(
					"%s: %s, portalName = '%s', stmtName = '%s', paramFormats = '%s', paramValues = '%s', resultFormats = '%s'.",
					this, PgFrontEndMessage.BIND, portalName, stmtName, Arrays.asList(paramFormats),
					Arrays.asList(paramValues), Arrays.asList(resultFormats)));
		}

		try {
			StatementWrapper stmtWrap = this.getStmtWrapper(stmtName);
			stmtWrap.paramFormats = paramFormats;
			stmtWrap.resultFormats = resultFormats;
			PortalWrapper portalWrap = this.portalMap.get(portalName);
			if (portalWrap != null) {
				if (!portalName.equals("")) {
					throw new PgError(PgSeverity.ERROR, PgCode.invalid_cursor_state,
							String.format("%s: Named portal '%s' is not closed yet.", this, portalName), null);
				} else {
					this.closePortal();
				}
			}
			portalWrap = new PortalWrapper(stmtWrap, portalName, paramValues);
			portalMap.put(portalName, portalWrap);
			this.bindParameters(portalWrap);

			String resp = this.sendBindComplete();

			if (REQUEST_LOG.isEnabled()) {
				REQUEST_LOG.log(this, reqId, PgFrontEndMessage.BIND, ts0,
						new Timestamp(System.currentTimeMillis()),
						String.format(
								"%s, portalName = '%s', stmtName = '%s', paramFormats = '%s', paramValues = '%s', resultFormats = '%s'.",
								PgFrontEndMessage.BIND, portalName, stmtName, Arrays.asList(paramFormats),
								Arrays.asList(paramValues), Arrays.asList(resultFormats)),
						resp, "");
			}
			return resp;
		} catch (SQLException ex) {
			PgError error = new PgError(ex, PgSeverity.ERROR, PgCode.internal_error, String.format(
					"%s: Failed parsing prepared statement '%s' to portal '%s'.", this, stmtName, portalName), null);
			if (REQUEST_LOG.isEnabled()) {
				REQUEST_LOG.log(this, reqId, PgFrontEndMessage.BIND, ts0,
						new Timestamp(System.currentTimeMillis()),
						String.format(
								"%s, portalName = '%s', stmtName = '%s', paramFormats = '%s', paramValues = '%s', resultFormats = '%s'.",
								PgFrontEndMessage.BIND, portalName, stmtName, Arrays.asList(paramFormats),
								Arrays.asList(paramValues), Arrays.asList(resultFormats)),
						PgBackEndMessage.ERROR, error.getMessage());
			}
			throw error;
		}
	}

	/**
	 * Do execute.
	 *
	 * @throws PgError
	 * @throws IOException
	 *
	 */
	private String doExecute() throws PgError, IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Responding %s.", this, PgFrontEndMessage.EXECUTE));
		}
		Timestamp ts0 = new Timestamp(System.currentTimeMillis());
		int reqId = reqSeq++;

		@SuppressWarnings("unused")
		int len = this.in.readInt();
		String portalName = this.readString();
		int limit = this.in.readInt();
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("%s: %s, portalName = '%s', limit = %d.", this, PgFrontEndMessage.EXECUTE,
					portalName, limit));
		}

		PgStatement pgStmt = null;
		try {
			PortalWrapper portalWrap = this.getPortalWrapper(portalName);
			StatementWrapper stmtWrap = portalWrap.stmtWrapper;

			pgStmt = stmtWrap.pgStmt;
			PreparedStatement jStmt = stmtWrap.jStmt;
			String resp = null;

			switch (pgStmt.getType()) {
			case BEGIN:
				resp = this.doBeginStatement((PgBeginStatement) pgStmt);
				break;
			case START:
				resp = this.doStartStatement((PgStartStatement) pgStmt);
				break;
			case COMMIT:
				resp = this.doCommitStatement((PgCommitStatement) pgStmt);
				break;
			case ROLLBACK:
				resp = this.doRollbackStatement((PgRollbackStatement) pgStmt);
				break;
			case SAVEPOINT:
				resp = this.doSavepointStatement((PgSavepointStatement) pgStmt);
				break;
			case RELEASE:
				resp = this.doReleaseStatement((PgReleaseStatement) pgStmt);
				break;
			case CLOSE:
				resp = this.doCloseStatement((PgCloseStatement) pgStmt);
				break;
			case DEALLOCATE:
				resp = this.doDeallocateStatement((PgDeallocateStatement) pgStmt);
				break;
			case DECLARE:
			case FETCH:
			case OPEN:
				throw new PgError(PgSeverity.ERROR, PgCode.feature_not_supported,
						String.format("%s: Executing %s statement is not supported.", this, pgStmt.getType()),
						String.valueOf(pgStmt));
			case EMPTY:
				resp = this.doEmptyStatement((PgEmptyStatement) pgStmt);
				break;
			case SELECT:
				PgSelectStatement pgSelect = (PgSelectStatement) pgStmt;
				if (portalWrap.jRst == null) {
					portalWrap.setResultSet(executeQuery(jStmt, pgSelect));
				}
				int rowCount = this.sendResultSet(portalWrap.jRst, portalWrap.stmtWrapper.resultFormats, limit, false);
				if (limit > 0 && rowCount == limit) {
					// PortalSuspended: more rows may follow on the next execute
					this.out.writeByte('s');
					this.out.writeInt(4);
					resp = "PORTAL_SUSPENDED";
				} else {
					resp = this.sendCommandComplete("SELECT " + rowCount);
				}
				break;
			case SET:
				resp = this.doSetStatement((PgSetStatement) pgStmt);
				break;
			case SHOW:
				resp = this.doShowStatement((PgShowStatement) pgStmt);
				break;
			case DISCARD:
				resp = this.doDiscardStatement((PgDiscardStatement) pgStmt);
				break;
			case UNSUPPORTED:
				resp = this.doUnsupportedStatement((PgUnsupportedStatement) pgStmt);
				break;
			default:
				throw new PgError(PgSeverity.ERROR, PgCode.feature_not_supported,
						String.format("%s: Unexpected statement type %s.", this, pgStmt.getType()),
						String.valueOf(pgStmt));
			}

			if (REQUEST_LOG.isEnabled()) {
				REQUEST_LOG.log(this, reqId, PgFrontEndMessage.EXECUTE, ts0,
						new Timestamp(System.currentTimeMillis()),
						String.format("%s, portalName = '%s', limit = %d, query = '%s'.", PgFrontEndMessage.EXECUTE,
								portalName, limit, pgStmt.query),
						resp, "");
			}
			return resp;
		} catch (PgError | IOException e) {
			if (REQUEST_LOG.isEnabled()) {
				REQUEST_LOG.log(this, reqId, PgFrontEndMessage.EXECUTE, ts0,
						new Timestamp(System.currentTimeMillis()),
						String.format("%s, portalName = '%s', limit = %d, query = '%s'.", PgFrontEndMessage.EXECUTE,
								portalName, limit, pgStmt == null ? null : pgStmt.query),
						PgBackEndMessage.ERROR.name(), e.getMessage());
			}
			throw e;
		}
	}

	/**
	 * Do sync.
	 *
	 * @throws IOException
	 *
	 */
	private String doSync() throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Responding %s.", this, PgFrontEndMessage.SYNC));
		}
		this.in.skip(4); // int len
		return "";
	}

	/**
	 * Do cancel request
	 */
	private void doCancelRequest() {
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("%s: Cancel request.", this));
		}
		List<StatementWrapper> stmtWraps;
		synchronized (this.stmtMap) {
			stmtWraps = new ArrayList<>(this.stmtMap.values());
		}
		for (StatementWrapper stmtWrap : stmtWraps) {
			try {
				if (stmtWrap.jStmt != null) {
					stmtWrap.jStmt.cancel();
				}
			} catch (SQLException e) {
				;
			}
		}
		List<String> stmtNames;
		synchronized (this.stmtMap) {
			stmtNames = new ArrayList<>(this.stmtMap.keySet());
		}
		for (String stmtName : stmtNames) {
			try {
				this.closeStatement(stmtName);
			} catch (PgError e) {
				;
			}
		}
	}

	/**
	 * Do close.
	 *
	 * @throws PgError
	 * @throws IOException
	 *
	 */
	private String doClose() throws PgError, IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Responding %s.", this, PgFrontEndMessage.CLOSE));
		}
		Timestamp ts0 = new Timestamp(System.currentTimeMillis());
		int reqId = reqSeq++;

		@SuppressWarnings("unused")
		int len = this.in.readInt();
		char type = (char) this.in.readByte();// S: stmt, P: portal
		String name = this.readString();
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("%s: %s, type = '%s', name = '%s'.", this, PgFrontEndMessage.CLOSE, type, name));
		}

		try {
			if (type == 'S') {
				this.closeStatement(name);
			} else if (type == 'P') {
				this.closePortal(name);
			}

			String resp = this.sendCloseComplete();

			if (REQUEST_LOG.isEnabled()) {
				REQUEST_LOG.log(this, reqId, PgFrontEndMessage.CLOSE, ts0, new Timestamp(System.currentTimeMillis()),
						String.format("%s, %s = '%s'.", PgFrontEndMessage.CLOSE, type == 'S' ? "statement" : "portal",
								name),
						resp, "");
			}
			return resp;
		} catch (PgError | IOException e) {
			if (REQUEST_LOG.isEnabled()) {
				REQUEST_LOG.log(this, reqId, PgFrontEndMessage.CLOSE, ts0,
						new Timestamp(System.currentTimeMillis()),
						String.format("%s, %s = '%s'.", PgFrontEndMessage.CLOSE, type == 'S' ? "statement" : "portal",
								name),
						PgBackEndMessage.ERROR, e.getMessage());
			}
			throw e;
		}
	}

	/**
	 * Do terminate.
	 *
	 * @throws IOException
	 *
	 */
	private String doTerminate() throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Responding %s.", this, PgFrontEndMessage.TERMINATE));
		}
		Timestamp ts0 = new Timestamp(System.currentTimeMillis());
		int reqId = reqSeq++;

		this.in.skip(4); // int len
		this.status = Status.TERMINATED;
		if (REQUEST_LOG.isEnabled()) {
			REQUEST_LOG.log(this, reqId, PgFrontEndMessage.TERMINATE, ts0, new Timestamp(System.currentTimeMillis()),
					PgFrontEndMessage.TERMINATE, "", "");
		}
		return "";
	}

	/**
	 * Send AuthenticationCleartextPassword message.
	 *
	 * @throws IOException
	 */
	private String sendAuthenticationCleartextPassword() throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Sending %s, %s.", this, PgBackEndMessage.AUTHENTICATION, Authentication.CLEARTEXT));
		}
		this.out.writeByte(PgBackEndMessage.AUTHENTICATION.getType());
		this.out.writeInt(4 + 4);
		this.out.writeInt(Authentication.CLEARTEXT.getCode());
		this.out.flush();
		return Authentication.CLEARTEXT.name();
	}

	/**
	 * Send AuthenticationOK message.
	 *
	 * @throws IOException
	 */
	private String sendAuthenticationOK() throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Sending %s, %s.", this, PgBackEndMessage.AUTHENTICATION, Authentication.OK));
		}
		this.out.writeByte(PgBackEndMessage.AUTHENTICATION.getType());
		this.out.writeInt(4 + 4);
		this.out.writeInt(Authentication.OK.getCode());
		return Authentication.OK.name();
	}

	/**
	 * Send BackendKeyData message.
	 *
	 * @throws IOException
	 */
	private String sendBackendKeyData() throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Sending %s, pid = '%s', secretKey = '%s'.", this,
					PgBackEndMessage.BACKEND_KEY_DATA, this.pid, this.secretKey));
		}
		this.out.writeByte(PgBackEndMessage.BACKEND_KEY_DATA.getType());
		this.out.writeInt(4 + 4 + 4);
		this.out.writeInt(this.pid);
		this.out.writeInt(this.secretKey);
		return PgBackEndMessage.BACKEND_KEY_DATA.name();
	}

	/**
	 * Send ReadyForQuery message.
	 *
	 * @throws IOException
	 */
	private String sendReadyForQuery() throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Sending %s, status = '%s'.", this, PgBackEndMessage.READY_FOR_QUERY,
					this.status));
		}
		// I - idle (not in a transaction block)
		// T - in a transaction block
		// E - in a failed transaction block (queries will be rejected until block is
		// ended)
		this.out.writeByte(PgBackEndMessage.READY_FOR_QUERY.getType());
		this.out.writeInt(4 + 1);
		this.out.writeByte(this.inTrx ? 'T' : 'I');
		this.out.flush();
		return String.format("%s(%s)", PgBackEndMessage.READY_FOR_QUERY.name(), (this.inTrx ? 'T' : 'I'));
	}

	/**
	 * Send no data message.
	 *
	 * @throws IOException
	 */
	private String sendNoData() throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Sending %s.", this, PgBackEndMessage.NO_DATA));
		}
		this.out.writeByte(PgBackEndMessage.NO_DATA.getType());
		this.out.writeInt(4);
		return PgBackEndMessage.NO_DATA.name();
	}

	/**
	 * Send ParameterStatus message.
	 *
	 * @param name
	 * @throws IOException
	 */
	private String sendParameterStatus(String name) throws IOException {
		String value = this.runtimeParams.get(name);
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("%s: Sending %s, %s = '%s'.", this, PgBackEndMessage.PARAMETER_STATUS, name,
					value));
		}
		ByteBuffer bb = ByteBuffer.allocate(65535);
		bb.put(name.getBytes(clientEncoding)).put((byte) 0);
		bb.put(value == null ? new byte[0] : value.getBytes(clientEncoding)).put((byte) 0);

		this.out.writeByte(PgBackEndMessage.PARAMETER_STATUS.getType());
		this.out.writeInt(4 + bb.position());
		byte[] bytes = new byte[bb.position()];
		bb.rewind();
		bb.get(bytes);
		this.out.write(bytes);
		return PgBackEndMessage.PARAMETER_STATUS.name();
	}

	/**
	 * Send CommandComplete message.
	 *
	 * @param tag
	 * @throws IOException
	 */
	private String sendCommandComplete(String tag) throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Sending %s, tag = '%s'.", this, PgBackEndMessage.COMMAND_COMPLETE, tag));
		}
		byte[] bytes = tag.getBytes(this.clientEncoding);
		this.out.writeByte(PgBackEndMessage.COMMAND_COMPLETE.getType());
		this.out.writeInt(4 + bytes.length + 1);
		this.out.write(bytes);
		this.out.writeByte(0);
		return tag;
	}

	/**
	 * Send EmptyQueryResponse message.
	 *
	 * @throws IOException
	 */
	private String sendEmptyQueryResponse() throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Sending %s.", this, PgBackEndMessage.EMPTY_QUERY_RESPONSE));
		}
		this.out.writeByte(PgBackEndMessage.EMPTY_QUERY_RESPONSE.getType());
		this.out.writeInt(4);
		return "";
	}

	/**
	 * Send ParseComplete message.
	 *
	 * @throws IOException
	 */
	private String sendParseComplete() throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Sending %s.", this, PgBackEndMessage.PARSE_COMPLETE));
		}
		this.out.writeByte(PgBackEndMessage.PARSE_COMPLETE.getType());
		this.out.writeInt(4);
		return PgBackEndMessage.PARSE_COMPLETE.name();
	}

	/**
	 * Send resultset.
	 *
	 * @param rs
	 * @param resultFormats
	 * @param fetchSize
	 * @param includeRowDesc
	 * @throws PgError
	 * @throws IOException
	 */
	private int sendResultSet(ResultSet rs, PgFormat[] resultFormats, int fetchSize, boolean includeRowDesc)
			throws PgError, IOException {
		resultFormats = resultFormats == null ? new PgFormat[0] : resultFormats;
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format(
					"%s: Sending result set rs = %s, resultFormats = %s, fetchSize = %d, includeRowDesc = %s", this, rs,
					resultFormats == null ? new ArrayList<PgFormat>() : Arrays.asList(resultFormats), fetchSize,
					includeRowDesc));
		}
		try {
			resultFormats = this.normalizeResultFormat(resultFormats, rs.getMetaData());
			if (includeRowDesc) {
				sendRowDescription(rs.getMetaData(), resultFormats);
			}
			return sendDataRow(rs, resultFormats, fetchSize);
		} catch (SQLException ex) {
			throw new PgError(ex, PgSeverity.ERROR, PgCode.internal_error, "Failed sending resultset to client.",
					null);
		}
	}

	/**
	 * Send RowDescription message.
	 *
	 * @param rsMd
	 * @param resultFormats
	 * @throws IOException
	 */
	private String sendRowDescription(ResultSetMetaData rsMd, PgFormat[] resultFormats) throws PgError, IOException {
		try {
			resultFormats = this.normalizeResultFormat(resultFormats, rsMd);
			if (LOG.isTraceEnabled()) {
				LOG.trace(String.format("%s: Sending %s.", this, PgBackEndMessage.ROW_DESCRIPTION));
			}
			ByteBuffer bb = ByteBuffer.allocate(MAX_BYTES);
			bb.putShort((short) rsMd.getColumnCount());

			/*
			 * Description of each field (a column of a table). If the field can be
			 * identified as a column of a specific table, the object ID of the table; if
			 * the field is a combination of columns or not a real table column, 0. The
			 * attribute number of the column; or zero if not a column of a table; 0 if ot
			 * column of a table The object ID of the field's data type. The data type size
			 * (see pg_type.typlen). Note that negative values denote variable-width types.
			 * The type modifier (see pg_attribute.atttypmod). The meaning of the modifier
			 * is type-specific The format code being used for the field. Currently will be
			 * zero (text) or one (binary). In a RowDescription returned from the statement
			 * variant of Describe, the format code is not yet known and will always be zero
			 */
			List<PgColumn> pgColumns = null;
			if (rsMd instanceof JdbcResultSetMetaData) {
				pgColumns = ((JdbcResultSetMetaData) rsMd).getColumns().stream().map(c -> (PgColumn) c)
						.collect(Collectors.toList());
			}
			for (int i = 1; i <= rsMd.getColumnCount(); i++) {
				PgType pgType = null;
				if (pgColumns != null) {
					PgColumn iColumn = pgColumns.get(i - 1);
					pgType = iColumn.getPgType();
					bb.put(iColumn.getName().getBytes(clientEncoding)).put((byte) 0);
					bb.putInt(iColumn.getRelId());
					bb.putShort(iColumn.getNum());
				} else {
					pgType = PgType.fromJdbcType(rsMd.getColumnType(i));
					bb.put(rsMd.getColumnName(i).getBytes(clientEncoding)).put((byte) 0);
					bb.putInt(0);
					bb.putShort((short) 0);
				}
				bb.putInt((pgType.getBaseType() != null ? pgType.getBaseType() : pgType).getOid());
				bb.putShort(pgType.getLen());
				bb.putInt(PgType.getMod(pgType, rsMd.getPrecision(i), rsMd.getScale(i)));
				bb.putShort(resultFormats[i - 1].getShortValue());

				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("%s: %s, index = %d, colName = '%s', pgType = '%s', sqlType = '%s'.", this,
							PgBackEndMessage.ROW_DESCRIPTION, i, rsMd.getColumnName(i), pgType,
							rsMd.getColumnTypeName(i)));
				}
			}
			this.out.writeByte(PgBackEndMessage.ROW_DESCRIPTION.getType());
			this.out.writeInt(4 + bb.position());
			byte[] bytes = new byte[bb.position()];
			bb.rewind();
			bb.get(bytes);
			this.out.write(bytes);
			return PgBackEndMessage.ROW_DESCRIPTION.name();
		} catch (SQLException ex) {
			throw new PgError(ex, PgSeverity.ERROR, PgCode.internal_error,
					String.format("%s: Failed sending %s to client.", this, PgBackEndMessage.ROW_DESCRIPTION), null);
		}
	}

	private String sendParameterDescription(ParameterMetaData pMd) throws PgError, IOException {
		try {
			if (LOG.isTraceEnabled()) {
				LOG.trace(String.format("%s: Sending %s.", this, PgBackEndMessage.PARAMETER_DESCRIPTION));
			}
			ByteBuffer bb = ByteBuffer.allocate(MAX_BYTES);

			bb.putShort((short) pMd.getParameterCount());
			for (int i = 1; i <= pMd.getParameterCount(); i++) {
				int sqlType = pMd.getParameterType(i);
				PgType pgType = PgType.fromJdbcType(sqlType);

				bb.putInt(pgType.getOid());
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("%s: %s, index = %d, pgType = '%s'.", this,
							PgBackEndMessage.PARAMETER_DESCRIPTION, i, pgType));
				}
			}
			this.out.writeByte(PgBackEndMessage.PARAMETER_DESCRIPTION.getType());
			this.out.writeInt(4 + bb.position());
			byte[] bytes = new byte[bb.position()];
			bb.rewind();
			bb.get(bytes);
			this.out.write(bytes);
			return PgBackEndMessage.PARAMETER_DESCRIPTION.name();
		} catch (SQLException ex) {
			throw new PgError(ex, PgSeverity.ERROR, PgCode.internal_error,
					String.format("%s: Failed sending %s to client.", this, PgBackEndMessage.PARAMETER_DESCRIPTION),
					null);
		}
	}

	/**
	 * Send data row.
	 *
	 * @param rs
	 * @param resultFormats
	 * @param fetchSize
	 * @throws PgError
	 * @throws IOException
	 */
	private int sendDataRow(ResultSet rs, PgFormat[] resultFormats, int fetchSize) throws PgError, IOException {
		try {
			if (LOG.isTraceEnabled()) {
				LOG.trace(String.format("%s: Sending %s.", this, PgBackEndMessage.DATA_ROW));
			}
			ByteBuffer rowBuf = ByteBuffer.allocate(MAX_BYTES); // Buffer to hold a row
			ByteBuffer cellBuf = ByteBuffer.allocate(65535); // Buffer to hold a cell
			ResultSetMetaData rsMd = rs.getMetaData();
			int rowCnt = 0; // Row count
			byte[] bytes = null;
			Date d = null;
			Time t = null;
			Timestamp ts = null;
			long l = -1;
			BigDecimal dec = null;
			int sign = -1;
			int precision = -1;
			int scale = -1;
			BigInteger bi = null;
			short weight = 0;
			short dScale = 0;
			List<Short> intDigits;
			List<Short> decDigits;

			// Row data format:
			// Int16 - The number of column values, then for each column
			// Int32 - The length of the column value; or -1 for null value
			// Byte_n - The value of the column
			while ((rowCnt < fetchSize || fetchSize == 0) && rs.next()) {
				rowCnt++;
				rowBuf.clear();
				rowBuf.putShort((short) rsMd.getColumnCount());
				for (int i = 1; i <= rsMd.getColumnCount(); i++) {
					cellBuf.clear();
					if (resultFormats[i - 1].equals(PgFormat.TEXT)) {
						String cellValue = null;
						switch (rsMd.getColumnType(i)) {
						case Types.BOOLEAN:
							cellValue = (rs.getBoolean(i)) ? "t" : "f";
							break;
						case Types.DATE:
							d = rs.getDate(i);
							cellValue = (d == null) ? null : formatDate(DATE_FORMAT, d);
							break;
						case Types.TIME:
							t = rs.getTime(i);
							cellValue = (t == null) ? null : formatDate(TIME_FORMAT, t);
							break;
						case Types.TIMESTAMP:
							ts = rs.getTimestamp(i);
							cellValue = (ts == null) ? null : formatDate(TIMESTAMP_FORMAT, ts);
							break;
						default:
							cellValue = rs.getString(i);
						}
						bytes = (cellValue == null) ? new byte[0] : cellValue.getBytes(clientEncoding);
					} else {
						switch (rsMd.getColumnType(i)) {
						case Types.TINYINT:
							cellBuf.put(rs.getByte(i));
							break;
						case Types.BIGINT:
							cellBuf.putLong(rs.getLong(i));
							break;
						case Types.DECIMAL:
						case Types.NUMERIC:
							dec = rs.getBigDecimal(i);

							if (dec != null) {
								sign = dec.signum();
								precision = dec.precision();
								scale = dec.scale();
								bi = dec.unscaledValue().abs();
								int append = 0;
								weight = 0;
								dScale = 0;
								intDigits = new ArrayList<Short>();
								decDigits = new ArrayList<Short>();

								if (scale <= 0) { // dec is integer
									append = -1 * scale % 4;
									if (append != 0) {
										bi = bi.multiply(BigInteger.TEN.pow(append));
									}
									for (int k = precision + append; k > 0; k -= 4) {
										BigInteger[] dr = bi.divideAndRemainder(TEN_THOUSAND);
										if (dr[1].compareTo(BigInteger.ZERO) > 0 || intDigits.size() > 0) {
											intDigits.add(0, dr[1].shortValue());

										}
										bi = dr[0];
									}
									weight = (short) ((precision + -1 * scale - 1) / 4);
									dScale = 0;
								} else if (scale >= precision) { // dec is fraction
									append = 4 - scale % 4;
									if (append == 4) {
										append = 0;
									}
									if (append != 0) {
										bi = bi.multiply(BigInteger.TEN.pow(append));
									}
									for (int k = precision + append; k > 0; k -= 4) {
										BigInteger[] dr = bi.divideAndRemainder(TEN_THOUSAND);
										if (dr[1].compareTo(BigInteger.ZERO) > 0 || decDigits.size() > 0) {
											decDigits.add(0, dr[1].shortValue());

										}
										bi = dr[0];
									}
									weight = (short) (-1 * ((scale - precision) / 4) - 1);
									dScale = (short) scale;
								} else { // precision > scale
									append = 4 - scale % 4;
									if (append == 4) {
										append = 0;
									}
									if (append != 0) {
										bi = bi.multiply(BigInteger.TEN.pow(append));
									}
									for (int k = scale + append; k > 0; k -= 4) {
										BigInteger[] dr = bi.divideAndRemainder(TEN_THOUSAND);
										decDigits.add(0, dr[1].shortValue());
										bi = dr[0];
									}
									for (int k = precision - scale; k > 0; k -= 4) {
										BigInteger[] dr = bi.divideAndRemainder(TEN_THOUSAND);
										intDigits.add(0, dr[1].shortValue());
										bi = dr[0];
									}

									weight = (short) (int) (Math.ceil((precision - scale) / 4.0) - 1);
									dScale = (short) scale;
								}
								cellBuf.putShort((short) (intDigits.size() + decDigits.size()));
								cellBuf.putShort(weight);
								cellBuf.putShort((short) (sign == -1 ? 0x4000 : 0));
								cellBuf.putShort(dScale);

								intDigits.forEach((num) -> {
									cellBuf.putShort(num);
								});

								decDigits.forEach((num) -> {
									cellBuf.putShort(num);
								});
							}

							break;
						case Types.INTEGER:
							cellBuf.putInt(rs.getInt(i));
							break;
						case Types.SMALLINT:
							cellBuf.putShort(rs.getShort(i));
							break;
						case Types.FLOAT:
						case Types.DOUBLE:
							cellBuf.putDouble(rs.getDouble(i));
							break;
						case Types.REAL:
							cellBuf.putFloat(rs.getFloat(i));
							break;
						case Types.BOOLEAN:
							cellBuf.put((byte) (rs.getBoolean(i) ? 1 : 0));
							break;
						case Types.DATE:
							d = rs.getDate(i);

							if (d != null) {
								cellBuf.putInt(
										(int) ((d.getTime() - RAW_OFFSET_MS + 3600000) / MS_PER_DAY) - PG_JAVA_DAYS_LAG);
							}
							break;
						case Types.TIME:
							t = rs.getTime(i);
							if (t != null) {
								cellBuf.putLong((t.getTime() - PG_JAVA_TIME_LAG_MS) * 1000);
							}
							break;
						case Types.TIMESTAMP:
							ts = rs.getTimestamp(i);
							if (ts != null) {
								l = ts.getTime() - PG_JAVA_TIMESTAMP_LAG_MS;
								if (PgServer.getTimeZone().inDaylightTime(ts)) {
									l = l + DST_SAVING_MS;
								}
								cellBuf.putLong(l * 1000);
							}
							break;
						default:
							if (rs.getString(i) != null) {
								cellBuf.put(rs.getString(i).getBytes(clientEncoding));
							}
						}
						bytes = new byte[cellBuf.position()];
						cellBuf.rewind();
						cellBuf.get(bytes);
					}
					if (rs.wasNull()) {
						rowBuf.putInt(-1);
					} else {
						rowBuf.putInt(bytes.length);
						rowBuf.put(bytes);
					}
				}
				this.out.writeByte(PgBackEndMessage.DATA_ROW.getType());
				this.out.writeInt(4 + rowBuf.position());
				bytes = new byte[rowBuf.position()];
				rowBuf.rewind();
				rowBuf.get(bytes);
				this.out.write(bytes);
			}
			return rowCnt;
		} catch (SQLException ex) {
			throw new PgError(ex, PgSeverity.ERROR, PgCode.internal_error, "Failed sending result set to client.", null);
		}
	}

	/**
	 * Send BindComplete message.
	 *
	 * @throws IOException
	 */
	private String sendBindComplete() throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Sending %s.", this, PgBackEndMessage.BIND_COMPLETE));
		}
		this.out.writeByte(PgBackEndMessage.BIND_COMPLETE.getType());
		this.out.writeInt(4);
		return PgBackEndMessage.BIND_COMPLETE.name();
	}

	/**
	 * Send CloseComplete message.
	 *
	 * @throws IOException
	 */
	private String sendCloseComplete() throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Sending %s.", this, PgBackEndMessage.CLOSE_COMPLETE));
		}
		this.out.writeByte(PgBackEndMessage.CLOSE_COMPLETE.getType());
		this.out.writeInt(4);
		return PgBackEndMessage.CLOSE_COMPLETE.name();
	}

	private void sendErrorResponse(PgError e) throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Sending error response %s.", this, e));
		}
		this.sendNoticeOrErrorResponse(e, PgBackEndMessage.ERROR);
	}

	private void sendNoticeResponse(PgError e) throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Sending notice response %s.", this, e));
		}
		this.sendNoticeOrErrorResponse(e, PgBackEndMessage.NOTICE);
	}

	private void sendNoticeOrErrorResponse(PgError e, PgBackEndMessage beMsg) throws IOException {
		LOG.error(e.getMessage().startsWith(this + ":") ? e.getMessage() : this + ": " + e.getMessage(), e);
		if (e.getDetail() != null) {
			LOG.error("Detail info: " + e.getDetail());
		}
		ByteBuffer bb = ByteBuffer.allocate(64 + (e.getMessage() + e.getDetail()).getBytes(clientEncoding).length);
		bb.put((byte) 'S').put(e.getSeverity().name().getBytes(clientEncoding)).put((byte) 0);
		bb.put((byte) 'C').put(e.getCode().getCode().getBytes(clientEncoding)).put((byte) 0);
		bb.put((byte) 'M').put(e.getMessage().getBytes(clientEncoding)).put((byte) 0);
		if (e.getDetail() != null) {
			bb.put((byte) 'D').put(e.getDetail().getBytes(clientEncoding)).put((byte) 0);
		}
		bb.put((byte) 0);
		this.out.writeByte(beMsg.getType());
		this.out.writeInt(4 + bb.position());
		byte[] bytes = new byte[bb.position()];
		bb.rewind();
		bb.get(bytes);
		this.out.write(bytes);
	}

	private String doBeginStatement(PgBeginStatement beginStmt) throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Executing %s'.", this, beginStmt));
		}
		this.inTrx = true;
		return this.sendCommandComplete("BEGIN");
	}

	private String doCommitStatement(PgCommitStatement commitStmt) throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Executing %s'.", this, commitStmt));
		}
		this.inTrx = false;
		return this.sendCommandComplete("COMMIT");
	}

	private String doCloseStatement(PgCloseStatement closeStmt) throws PgError, IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Executing %s'.", this, closeStmt));
		}
		this.closePortal(closeStmt.getCursorName());
		return this.sendCommandComplete("CLOSE CURSOR");
	}

	private String doDeclareStatement(PgDeclareStatement dclStmt) throws PgError, IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Executing %s'.", this, dclStmt));
		}
		String cursorName = dclStmt.getCursorName();
		PgType[] pgTypes = new PgType[dclStmt.getParameters().size()];
		int i = 0;
		for (Integer jDt : dclStmt.getParameters().values()) {
			pgTypes[i++] = PgType.fromJdbcType(jDt);
		}
		StatementWrapper stmtWrap = new StatementWrapper(null, dclStmt, pgTypes);
		PgSelectStatement selStmt = dclStmt.getSelectStatement();
		PreparedStatement jStmt = this.prepareStatement(selStmt);
		stmtWrap.setStatement(jStmt);

		try {
			PortalWrapper portalWrap = this.portalMap.get(cursorName);
			if (portalWrap != null) {
				throw new PgError(PgSeverity.ERROR, PgCode.invalid_cursor_state,
						String.format("%s: Cursor '%s' is not closed yet.", this, cursorName), null);
			}
			portalWrap = new PortalWrapper(stmtWrap, cursorName, null);
			portalMap.put(cursorName, portalWrap);
			return this.sendCommandComplete("DECLARE CURSOR");
		} catch (SQLException ex) {
			throw new PgError(ex, PgSeverity.ERROR, PgCode.internal_error,
					String.format("%s: Failed creating cursor '%s'.", this, cursorName), null);
		}
	}

	private String doDeallocateStatement(PgDeallocateStatement dStmt) throws PgError, IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Executing %s'.", this, dStmt));
		}
		this.closeStatement(dStmt.getStmtName());
		return this.sendCommandComplete("DEALLOCATE");
	}

	private String doDiscardStatement(PgDiscardStatement discardStmt) throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Executing %s'.", this, discardStmt));
		}
		this.sendParameterStatus("is_superuser");
		this.sendParameterStatus("session_authorization");
		if (discardStmt.getScope().equals(PgDiscardStatement.Scope.ALL)) {
			this.closePortals();
			this.closeStatements();
		}
		return this.sendCommandComplete("DISCARD");
	}

	private String doEmptyStatement(PgEmptyStatement eStmt) throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Executing %s'.", this, eStmt));
		}
		return this.sendEmptyQueryResponse();
	}

	private String doFetchStatement(PgFetchStatement fStmt) throws PgError, IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Executing %s'.", this, fStmt));
		}
		String cursorName = fStmt.getCursorName();
		PortalWrapper portalWrap = getPortalWrapper(cursorName);
		StatementWrapper stmtWrap = portalWrap.stmtWrapper;
		if (portalWrap.jRst == null) {
			portalWrap
					.setResultSet(executeQuery(stmtWrap.jStmt, ((PgDeclareStatement) stmtWrap.pgStmt).getSelectStatement()));
		}
		int rowCnt = sendResultSet(portalWrap.jRst, stmtWrap.resultFormats, fStmt.getFetchSize(), true);
		return this.sendCommandComplete("FETCH " + rowCnt);
	}

	private String doOpenStatement(PgOpenStatement oStmt) throws PgError, IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Executing %s'.", this, oStmt));
		}
		String cursorName = oStmt.getCursorName();
		PortalWrapper portalWrap = getPortalWrapper(cursorName);
		StatementWrapper stmtWrap = portalWrap.stmtWrapper;
		PgDeclareStatement dclStmt = (PgDeclareStatement) stmtWrap.pgStmt;

		if (portalWrap.jRst != null) {
			throw new PgError(PgSeverity.ERROR, PgCode.invalid_cursor_state,
					String.format("%s: Cursor '%s' is already open.", this, cursorName), null);
		}

		if (oStmt.getParamValueList().size() > 0) {
			portalWrap.paramValues = oStmt.getParamValueList().toArray(new String[0]);
		} else if (oStmt.getParamValueMap().size() > 0) {
			portalWrap.paramValues = new String[oStmt.getParamValueMap().size()];
			int i = 0;
			for (String n : dclStmt.getParameters().keySet()) {
				portalWrap.paramValues[i++] = oStmt.getParamValueMap().get(n);
			}
		}

		bindParameters(portalWrap);
		portalWrap.setResultSet(executeQuery(stmtWrap.jStmt, ((PgDeclareStatement) stmtWrap.pgStmt).getSelectStatement()));
		return this.sendCommandComplete("OPEN CURSOR");
	}

	private String doReleaseStatement(PgReleaseStatement pgStmt) throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Executing %s'.", this, pgStmt));
		}
		return this.sendCommandComplete("RELEASE");
	}

	private String doRollbackStatement(PgRollbackStatement rollbackStmt) throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Executing %s'.", this, rollbackStmt));
		}
		this.inTrx = rollbackStmt.getSavepointName() != null;
		return this.sendCommandComplete("ROLLBACK");
	}

	private String doSavepointStatement(PgSavepointStatement pgStmt) throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Executing %s'.", this, pgStmt));
		}
		return this.sendCommandComplete("SAVEPOINT");
	}

	private String doSelectStatement(PgSelectStatement selectStmt) throws PgError, IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Executing %s'.", this, selectStmt));
		}
		PreparedStatement jStmt = null;
		ResultSet rs = null;
		boolean bJConn = false;
		try {
			jStmt = prepareStatement(selectStmt);
			bJConn = jStmt.getConnection() == jConn;
			if (STATEMENT_LOG.isEnabled() && bJConn) {
				STATEMENT_LOG.log(jConn, jStmt, new Timestamp(System.currentTimeMillis()), null);
			}
			rs = executeQuery(jStmt, selectStmt);
			if (RESULTSET_LOG.isEnabled() && bJConn) {
				RESULTSET_LOG.log(jStmt, rs, new Timestamp(System.currentTimeMillis()), null);
			}
			int rowCount = sendResultSet(rs, null, 0, true);
			return this.sendCommandComplete("SELECT " + rowCount);
		} catch (SQLException ex) {
			throw new PgError(ex, PgSeverity.ERROR, PgCode.internal_error,
					String.format("%s: Failed executing query: %s.", this, selectStmt.getQuery()), null);
		} finally {
			if (rs != null) {
				try {
					rs.close();
					if (RESULTSET_LOG.isEnabled() && bJConn) {
						RESULTSET_LOG.log(jStmt, rs, null, new Timestamp(System.currentTimeMillis()));
					}
				} catch (SQLException e) {
					;
				}
			}
			if (jStmt != null) {
				try {
					jStmt.close();
					if (STATEMENT_LOG.isEnabled() && bJConn) {
						STATEMENT_LOG.log(jConn, jStmt, null, new Timestamp(System.currentTimeMillis()));
					}
				} catch (SQLException e) {
					;
				}
			}
		}
	}

	private String doSetStatement(PgSetStatement setStmt) throws PgError, IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Executing %s'.", this, setStmt));
		}
		setRuntimeParams(setStmt.getParamName(), setStmt.getParamValue());
		return this.sendCommandComplete("SET");
	}

	private String doShowStatement(PgShowStatement showStmt) throws PgError, IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Executing %s'.", this, showStmt));
		}
		String paramName = showStmt.getParamName();
		String paramValue = runtimeParams.get(paramName);
		if (paramValue == null) {
			throw new PgError(PgSeverity.ERROR, PgCode.feature_not_supported,
					String.format("%s: Unsupported runtime parameter: %s", this, showStmt.getParamName()), null);
		}
		try {
			PgColumn column = new PgColumn(null, paramName, PgType.TEXT, (short) 0, -1);
			ValueResultSet rs = new ValueResultSet(null, column, paramValue);
			sendResultSet(rs, null, 0, true);
			return this.sendCommandComplete("SHOW");
		} catch (SQLException ex) {
			throw new PgError(ex, PgSeverity.ERROR, PgCode.data_exception,
					String.format("Failed getting value for runtime parameter '%s'.", paramName), null);
		}
	}

	private String doStartStatement(PgStartStatement pgStmt) throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Executing stmt = '%s'.", this, pgStmt));
		}
		return this.sendCommandComplete("RELEASE");
	}

	private String doUnsupportedStatement(PgUnsupportedStatement uStmt) throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Executing stmt = '%s'.", this, uStmt));
		}
		PgError e = new PgError(PgSeverity.ERROR, PgCode.feature_not_supported, "Unsupported query.",
				String.valueOf(uStmt));
		this.sendErrorResponse(e);
		return "Unsupported query";
	}

	/**
	 * Initialize jConn from user login information
	 *
	 * @throws PgError
	 * @throws IOException
	 */
	void initConnection(String password) throws PgError, IOException {
		String serverName = JdbcDataSourceConfiguration.getInstance().getServers().get(0).getName();
		Properties info = new Properties();
		info.setProperty("Server", serverName);
		info.setProperty("UID", this.runtimeParams.get(USER));
		info.setProperty("PWD", password);
		info.setProperty("Database", this.runtimeParams.get(DATABASE));

		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: initConnection(server = '%s', database = '%s', user = '%s', password ='%s').",
					this, serverName, this.runtimeParams.get(DATABASE), this.runtimeParams.get(USER),
					"********"));
		}

		try {
			// Use norrirex jdbc driver
			String url = "jdbc:norrirex://" + serverName + ";";
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("%s: Connecting to '%s', user = '%s', database = '%s'.", this, url,
						this.runtimeParams.get(USER), this.runtimeParams.get(DATABASE)));
			}
			jConn = DriverManager.getConnection(url, info);
			jConn.setCatalog(this.runtimeParams.get(DATABASE));
			jConn.setSchema(DEFAULT_SCHEMA);
			if (CONNECTION_LOG.isEnabled()) {
				CONNECTION_LOG.log(this, jConn, new Timestamp(System.currentTimeMillis()), null);
			}
		} catch (SQLException ex) {
			if (ex.getSQLState() != null && ex.getSQLState().startsWith(SQLStateClass.C28.getClassCode())) {
				throw new PgError(ex, PgSeverity.ERROR, PgCode.invalid_authorization_specification,
						String.format("Invalid authentication.", this, serverName), null);
			} else {
				throw new PgError(ex, PgSeverity.ERROR, PgCode.connection_exception,
						String.format("%s: Failed connecting to BI server '%s'.", this, serverName), null);
			}
		}
	}

	/**
	 * Create user datasource schema, tables, etc
	 *
	 * @throws PgError
	 */
	private void createMetadataSchema(String schemaName) throws PgError {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Initializing %s schema/tables and inserting metadata.", this, schemaName));
		}
		Map<String, String> replacement = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		try (InputStream is = PgSession.class.getResourceAsStream(schemaName + ".sql")) {
			if (is == null) {
				throw new PgError(PgSeverity.FATAL, PgCode.internal_error,
						String.format("%s: Could not load '%s.sql'.", this, schemaName), null);
			}
			ServerUtil.executeQueries(mdConn, is, "GO", replacement);
		} catch (IOException e) {
			throw new PgError(e, PgSeverity.FATAL, PgCode.internal_error,
					String.format("%s: Could not load '%s.sql'.", this, schemaName), null);
		} catch (SQLException e) {
			throw new PgError(e, PgSeverity.FATAL, PgCode.internal_error,
					String.format("%s: Could not initialized %s schema.", this, schemaName), null);
		}
	}

	private void initMdConnection() throws PgError {
		DatabaseUserKey dbUserKey = new DatabaseUserKey(this.runtimeParams.get(DATABASE), this.runtimeParams.get(USER));
		String tmpl = String.format("%s: %%s metadata database, key = %s.", this, dbUserKey);
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format(tmpl, "Connecting to"));
		}

		CacheBuilder<DatabaseUserKey, Connection> mdConnBuilder = new CacheBuilder<DatabaseUserKey, Connection>() {
			@Override
			public Connection buildCache(DatabaseUserKey key) throws Exception {
				String userDbName = String.format("%s__%s", key.getUser(), key.getDatabase());
				userDbName = USER_DB_NAME_NORM.matcher(userDbName).replaceAll("_");
				userDbName = "PG_" + userDbName;
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format(tmpl, "Creating new") + String.format(" Database name = %s.", userDbName));
				}
				mdConn = DriverManager
						.getConnection(String.format(
								"jdbc:hsqldb:mem:%s;user=%s;close_result=true;shutdown=true;get_column_name=false",
								userDbName, key.getUser()));
				mdConn.createStatement().execute("SET IGNORECASE TRUE");

				try (Statement stmt = mdConn.createStatement()) {
					// One-row dummy table in the session schema
					stmt.execute(String.format("DECLARE LOCAL TEMPORARY TABLE %s (%s CHAR(1)) ON COMMIT PRESERVE ROWS",
							"DUAL", "X"));
					stmt.execute(String.format("INSERT INTO %s.%s VALUES('%s')", "SESSION", "DUAL", "X"));
				}
				createMetadataSchema("SESSION".toLowerCase());

				createMetadataSchema("pg_catalog");
				createMetadataSchema("pg_information");

				try (PreparedStatement pStmt0 = mdConn
						.prepareStatement("insert into pg_catalog.pg_database (oid, datname) values (?, ?)")) {
					try (PreparedStatement pStmt1 = mdConn.prepareStatement(
							"insert into pg_catalog.pg_namespace (oid, nspname) values (?, ?)")) {
						try (PreparedStatement pStmt2 = mdConn.prepareStatement(
								"insert into pg_catalog.pg_class (oid, relname, relnamespace, relkind, relhasoids, relhasrules, relhassubclass) values (?, ?, ?, 'r', false, false, false)")) {
							try (PreparedStatement pStmt3 = mdConn.prepareStatement(
									"insert into pg_catalog.pg_attribute (attrelid, attname, atttypid, attlen, attnum, atttypmod, attnotnull, atthasdef, attidentity, attisdropped) values (?, ?, ?, ?, ?, ?, false, false, '', false)")) {
								try (PreparedStatement pStmt4 = mdConn.prepareStatement(
										"update pg_catalog.pg_namespace set nspdatabase = (select oid from pg_catalog.pg_database where datname = ?)")) {
									try (PreparedStatement pStmt5 = mdConn.prepareStatement(
											"insert into pg_catalog.pg_settings ( name, setting ) values ( ?, ? );")) {

										int oid = FIRST_OID;

										try (PreparedStatement tmpStmt = jConn
												.prepareStatement("SELECT DATABASE FROM SESSION.DATABASE");
												ResultSet rs = tmpStmt.executeQuery();) {
											int dbCount = 0;
											while (rs.next()) {
												dbCount++;
												pStmt0.clearParameters();
												pStmt0.setInt(1, oid++);
												pStmt0.setString(2, rs.getString(1));
												pStmt0.addBatch();
											}
											if (dbCount > 0) {
												pStmt0.executeBatch();
											}
										}

										DatabaseMetaData dbMD = jConn.getMetaData();
										try (ResultSet rs0 = dbMD.getCatalogs();) {
											while (rs0.next()) {
												String catName = rs0.getString(1);
												try (ResultSet rs1 = dbMD.getSchemas(catName, null);) {
													while (rs1.next()) {
														int schOid = oid++;
														String schName = rs1.getString(1);
														if (schName.equalsIgnoreCase("SESSION")) {
															continue;
														}
														pStmt1.clearParameters();
														pStmt1.setInt(1, schOid);
														pStmt1.setString(2, schName);
														pStmt1.execute();

														try (ResultSet rs2 = dbMD.getTables(catName, schName, null,
																new String[] { "TABLE" });) {
															while (rs2.next()) {
																int tblOid = oid++;
																String tblName = rs2.getString(3);

																if (!schName.equalsIgnoreCase("SESSION")) {
																	pStmt2.clearParameters();
																	pStmt2.setInt(1, tblOid);
																	pStmt2.setString(2, tblName);
																	pStmt2.setInt(3, schOid);
																	pStmt2.execute();
																}
																try (ResultSet rs3 = dbMD.getColumns(catName, schName,
																		tblName, null);) {

																	int colNum = 0;
																	while (rs3.next()) {
																		colNum++;
																		String colName = rs3.getString("COLUMN_NAME");
																		PgType pgType = PgType
																				.fromJdbcType(rs3.getInt("DATA_TYPE"));
																		int mod = PgType.getMod(pgType,
																				rs3.getInt("COLUMN_SIZE"),
																				rs3.getInt("DECIMAL_DIGITS"));

																		if (!schName.equalsIgnoreCase("SESSION")) {
																			pStmt3.clearParameters();
																			pStmt3.setInt(1, tblOid);
																			pStmt3.setString(2, colName);
																			pStmt3.setInt(3, pgType.getOid());
																			pStmt3.setInt(4, pgType.getLen());
																			pStmt3.setInt(5, colNum);
																			pStmt3.setInt(6, mod);
																			pStmt3.addBatch();
																		}
																	}
																	if (colNum > 0) {
																		pStmt3.executeBatch();
																	}
																}
															}
														}
													}
												}
											}
										}

										pStmt4.clearParameters();
										pStmt4.setString(1, runtimeParams.get(DATABASE));
										pStmt4.executeUpdate();

										for (Map.Entry<String, String> setting : runtimeParams.entrySet()) {
											pStmt5.clearParameters();
											pStmt5.setString(1, setting.getKey());
											pStmt5.setString(2, setting.getValue());
											pStmt5.addBatch();
										}
										pStmt5.executeBatch();

										if (LOG.isDebugEnabled()) {
											LOG.debug(String.format(tmpl, "Finished creating new"));
										}
										mdConn.commit();
									}
								}
							}
						}
					}
				} catch (SQLException ex) {
					try {
						mdConn.rollback();
					} catch (SQLException e) {
						LOG.warn(String.format(tmpl, "Rollback failed while creating new"), e);
					}
					throw ex;
				}
				return mdConn;
			}

			public long getIdleTime() {
				// 5 minutes
				return 300000l;
			}
		};
		try {
			mdConn = MD_CONN_CACHE_FACTORY.getCache(dbUserKey, mdConnBuilder);
			if (CONNECTION_LOG.isEnabled()) {
				CONNECTION_LOG.log(this, mdConn, new Timestamp(System.currentTimeMillis()), null);
			}
		} catch (Exception ex) {
			if (ex instanceof PgError) {
				throw (PgError) ex;
			}
			throw new PgError(ex, PgSeverity.FATAL, PgCode.internal_error,
					String.format(tmpl, "Failed connecting to"), null);
		}
	}

	/**
	 * Populate PgCatalog from user metadata database
	 */
	private void populateCatalog() throws PgError {
		DatabaseUserKey dbUserKey = new DatabaseUserKey(this.runtimeParams.get(DATABASE), this.runtimeParams.get(USER));
		String tmpl = String.format("%s: %%s catalog object, key = %s.", this, dbUserKey);
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format(tmpl, "Getting", this));
		}
		CacheBuilder<DatabaseUserKey, PgCatalog> pgCatalogBuilder = new CacheBuilder<DatabaseUserKey, PgCatalog>() {
			@Override
			public PgCatalog buildCache(DatabaseUserKey key) throws Exception {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format(tmpl, "Creating new"));
				}

				pgCatalog = new PgCatalog(runtimeParams.get(DATABASE));

				// Step 1: populate pg_catalog and pg_information schema/tables/columns
				try (PreparedStatement pStmt1 = mdConn.prepareStatement(
						"select oid, nspname from pg_catalog.pg_namespace where nspname in ( 'pg_catalog', 'pg_information' ) group by oid, nspname having count(*) = 1")) {
					try (PreparedStatement pStmt2 = mdConn.prepareStatement(
							"select oid, relname from pg_catalog.pg_class where relnamespace = ? and relkind in  ( 'r', 'v' )")) {
						try (PreparedStatement pStmt3 = mdConn.prepareStatement(
								"select attname, atttypid, attnum, atttypmod from pg_catalog.pg_attribute where attrelid = ?")) {
							JdbcSchema<PgColumn> jSchema = null;
							PgTable jTable = null;
							int schemaOid = -1;
							int tableOid = -1;

							try (ResultSet rs1 = pStmt1.executeQuery();) {
								while (rs1.next()) {
									jSchema = new JdbcSchema<>(pgCatalog, rs1.getString(2));
									schemaOid = rs1.getInt(1);

									jTable = null;
									tableOid = -1;
									pStmt2.clearParameters();
									pStmt2.setInt(1, schemaOid);
									try (ResultSet rs2 = pStmt2.executeQuery();) {
										while (rs2.next()) {
											tableOid = rs2.getInt(1);
											jTable = new PgTable(jSchema, rs2.getString(2), "TABLE", tableOid);
											pStmt3.clearParameters();
											pStmt3.setInt(1, tableOid);
											try (ResultSet rs3 = pStmt3.executeQuery();) {
												while (rs3.next()) {
													new PgColumn(jTable, rs3.getString(1), PgType.fromOid(rs3.getInt(2)),
															rs3.getShort(3), rs3.getInt(4));
												}
											}
										}
									}
								}
							}
						}
					}
				}

				// Step 2: populate public and user-defined schema/tables/columns
				int oid = FIRST_OID;
				DatabaseMetaData dbMD = jConn.getMetaData();
				try (ResultSet rs0 = dbMD.getCatalogs();) {
					while (rs0.next()) {
						String catName = rs0.getString(1);
						try (ResultSet rs1 = dbMD.getSchemas(catName, null);) {
							while (rs1.next()) {
								String schName = rs1.getString(1);
								if (schName.equalsIgnoreCase("SESSION")) {
									continue;
								}
								JdbcSchema<PgColumn> jSchema = new JdbcSchema<PgColumn>(pgCatalog, schName);
								try (ResultSet rs2 = dbMD.getTables(catName, schName, null, new String[] { "TABLE" });) {
									while (rs2.next()) {
										int tblOid = oid++;
										String tblName = rs2.getString(3);
										PgTable jTable = new PgTable(jSchema, tblName, "TABLE", tblOid);
										try (ResultSet rs3 = dbMD.getColumns(catName, schName, tblName, null);) {
											int colNum = 0;
											while (rs3.next()) {
												colNum++;
												String colName = rs3.getString("COLUMN_NAME");
												PgType pgType = PgType.fromJdbcType(rs3.getInt("DATA_TYPE"));
												int mod = PgType.getMod(pgType, rs3.getInt("COLUMN_SIZE"),
														rs3.getInt("DECIMAL_DIGITS"));
												new PgColumn(jTable, colName, pgType, (short) (colNum - 1), mod);
											}
										}
									}
								}
							}
						}
					}
				}

				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format(tmpl, "Finished creating new"));
				}
				return pgCatalog;
			}

			public long getIdleTime() {
				// 5 minutes
				return 300000l;
			}
		};
		try {
			pgCatalog = PG_CATALOG_CACHE_FACTORY.getCache(dbUserKey, pgCatalogBuilder);
		} catch (Exception ex) {
			if (ex instanceof PgError) {
				throw (PgError) ex;
			}
			throw new PgError(ex, PgSeverity.FATAL, PgCode.internal_error, String.format(tmpl, "Failed getting"),
					null);
		}
	}

	/**
	 * Populate column metadata for a table
	 */
	private void populateTableColumns(PgTable jTable) throws PgError {
		String errorMsg = String.format("Failed populating columns for table %s.", jTable);
		try (Statement stmt = mdConn.createStatement();) {
			try (ResultSet rs = stmt.executeQuery(String.format(
					"select c.oid from pg_catalog.pg_class as c join pg_catalog.pg_namespace as ns on (c.relnamespace = ns.oid) where c.relname = '%s' and ns.nspname = '%s'",
					jTable.getName().replaceAll("'", "''"), jTable.getSchema().getName().replaceAll("'", "''")));) {
				try (PreparedStatement pStmt3 = mdConn.prepareStatement(
						"insert into pg_catalog.pg_attribute (attrelid, attname, atttypid, attlen, attnum, atttypmod, attnotnull, atthasdef, attidentity, attisdropped) values (?, ?, ?, ?, ?, ?, false, false, '', false)");) {
					int tblOid = 0;
					if (rs.next()) {
						tblOid = rs.getInt(1);
					} else {
						throw new SQLException(String.format("Table %s not found in pg_catalog.", jTable));
					}
					DatabaseMetaData dbMD = jConn.getMetaData();
					try (ResultSet rs3 = dbMD.getColumns(pgCatalog.getName(), jTable.getSchema().getName(),
							jTable.getName(), null);) {
						int colNum = 0;
						while (rs3.next()) {
							colNum++;
							String colName = rs3.getString("COLUMN_NAME");
							PgType pgType = PgType.fromJdbcType(rs3.getInt("DATA_TYPE"));
							int mod = PgType.getMod(pgType, rs3.getInt("COLUMN_SIZE"), rs3.getInt("DECIMAL_DIGITS"));
							new PgColumn(jTable, colName, pgType, (short) (colNum - 1), mod);

							pStmt3.clearParameters();
							pStmt3.setInt(1, tblOid);
							pStmt3.setString(2, colName);
							pStmt3.setInt(3, pgType.getOid());
							pStmt3.setInt(4, pgType.getLen());
							pStmt3.setInt(5, colNum);
							pStmt3.setInt(6, mod);
							pStmt3.addBatch();
						}
						if (colNum > 0) {
							pStmt3.executeBatch();
						}
					}
					if (LOG.isTraceEnabled()) {
						LOG.trace(String
								.format("%s: Finished creating user db schema objects for user datasource.", this));
					}
					mdConn.commit();
				}
			}
		} catch (SQLException ex) {
			try {
				mdConn.rollback();
			} catch (SQLException e) {
				LOG.warn(String.format("Rollback failed while trying to populate columns for table %s.", jTable), e);
			}
			throw new PgError(ex, PgSeverity.FATAL, PgCode.internal_error, errorMsg, null);
		}
	}

	private PreparedStatement prepareStatement(PgSelectStatement selectStmt) throws PgError {
		PreparedStatement jStmt = null;
		try {
			if (selectStmt.selectFromCatalog()) {
				jStmt = mdConn.prepareStatement(selectStmt.getQuery());
			} else {
				jStmt = jConn.prepareStatement(selectStmt.getQuery());
				for (Table tbl : selectStmt.getRefTables()) {
					JdbcTable<?> jTbl = SQLUtils.getTable(pgCatalog, jConn.getSchema(), tbl);
					if (jTbl.getColumns().size() == 0) {
						populateTableColumns((PgTable) pgCatalog.getSchema(jTbl.getSchema().getName())
								.getTable(jTbl.getName()));
					}
				}
			}
			return jStmt;
		} catch (SQLException e) {
			if (jStmt != null) {
				try {
					jStmt.close();
				} catch (SQLException e1) {
					LOG.warn(String.format("%s: Failed closing statement", this), e1);
				}
			}
			throw new PgError(e, PgSeverity.ERROR, PgCode.internal_error,
					String.format("%s: Failed to prepare query: %s.", this, selectStmt.getQuery()), null);
		}
	}

	private ResultSet executeQuery(PreparedStatement jStmt, PgSelectStatement pgSelectStmt) throws PgError {
		try {
			ResultSet rst = jStmt.executeQuery();
			return new J2JResultSet(null, rst, getResultSetMetaData(pgSelectStmt));
		} catch (SQLException ex) {
			throw new PgError(ex, PgSeverity.ERROR, PgCode.internal_error,
					String.format("%s: Failed executing %s.", this, pgSelectStmt), null);
		}
	}

	private ParameterMetaData getParameterMetaData(StatementWrapper stmtWrap) throws PgError {
		try {
			PgStatement pgStmt = stmtWrap.pgStmt;
			PreparedStatement jStmt = stmtWrap.jStmt;
			switch (pgStmt.getType()) {
			case SELECT:
				return jStmt.getParameterMetaData();
			default:
				return new JdbcParameterMetaData();
			}
		} catch (SQLException ex) {
			throw new PgError(ex, PgSeverity.ERROR, PgCode.internal_error,
					String.format("%s: Failed getting parameter metadata, stmtWrap = %s.", this, stmtWrap), null);
		}
	}

	/**
	 * Get ResultSetMetaData of a select statement. The column types are inferred
	 * from the parsed and enhanced select items rather than taken from the
	 * metadata of the prepared jStmt.
	 *
	 * @param selectStmt
	 * @return
	 * @throws SQLException
	 */
	private ResultSetMetaData getResultSetMetaData(PgSelectStatement selectStmt) throws SQLException {
		PlainSelect ps = selectStmt.getPlainSelect();
		new SelectParser().normalize(ps, pgCatalog);
		SelectEnhancer<PgColumn> selectEnhancer = new SelectEnhancer<>();
		IColumnEnhancer<PgColumn> columnEnhancer = new PgColumnEnhancer();
		selectEnhancer.enhance(ps, pgCatalog, columnEnhancer);

		List<PgColumn> jColumns = new ArrayList<PgColumn>();
		for (SelectItem si : ps.getSelectItems()) {
			SelectExpressionItem sei = (SelectExpressionItem) si;
			String aliasName = sei.getAlias().getName();
			// Sometimes there are unnecessary nested parenthesis in sei.getExpression(),
			// here we remove those parenthesis.
			Expression expr = SQLUtils.trimParenthesis(sei.getExpression());
			PgColumn jColumn = null;
			if (expr instanceof Column) {
				Column col = (Column) expr;
				PgType pgType = (PgType) col.getProperty("atttypid");
				jColumn = new PgColumn(null, aliasName, pgType, (Short) col.getProperty("attnum"),
						PgType.getMod(pgType, col.getJdbcDataType().getPrecision(), col.getJdbcDataType().getScale()));
				jColumn.setRelId((Integer) col.getProperty("attrelid"));
			} else {
				JdbcDataType jDt = SQLUtils.getJdbcDataType(sei.getExpression());
				jColumn = new PgColumn(null, aliasName, jDt == null ? JdbcDataType.DT_VARCHAR_MAX : jDt, (short) 0);
			}
			jColumns.add(jColumn);
		}
		return new JdbcResultSetMetaData(jColumns);
	}

	private ResultSetMetaData getResultSetMetaData(StatementWrapper stmtWrap) throws PgError {
		try {
			PgStatement pgStmt = stmtWrap.pgStmt;
			switch (pgStmt.getType()) {
			case SELECT:
				return stmtWrap.getResultSetMetaData();
			case SHOW:
				return stmtWrap.getResultSetMetaData();
			default:
				return new JdbcResultSetMetaData(Arrays.asList(new PgColumn[0]));
			}
		} catch (SQLException ex) {
			throw new PgError(ex, PgSeverity.ERROR, PgCode.internal_error,
					String.format("%s: Failed getting result set metadata, stmtWrap = %s.", this, stmtWrap), null);
		}
	}

	/**
	 * Bind the portal's parameter values to its statement.
	 *
	 * @param portalWrap
	 * @throws PgError
	 */
	private void bindParameters(PortalWrapper portalWrap) throws PgError {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Bind parameter.", this));
		}
		StatementWrapper stmtWrap = portalWrap.stmtWrapper;
		PgStatement pgStmt = stmtWrap.pgStmt;
		PreparedStatement jStmt = stmtWrap.jStmt;
		String[] paramValues = portalWrap.paramValues;
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format(
					"%s: Binding parameters to underlying statement, stmtName = '%s', portalName = '%s', paramValues = %s.",
					this, stmtWrap.stmtName, portalWrap.portalName, Arrays.asList(paramValues)));
		}

		if (paramValues.length == 0) {
			return;
		}

		try {
			switch (pgStmt.getType()) {
			case SELECT:
				ParameterMetaData pMd = jStmt.getParameterMetaData();
				for (int i = 1; i <= paramValues.length; i++) {
					String value = paramValues[i - 1];
					int type = pMd.getParameterType(i);
					String typeName = pMd.getParameterTypeName(i);
					if (value == null) {
						jStmt.setNull(i, type);
					} else {
						try {
							switch (type) {
							// Integers (SMALLINT, INTEGER, BIGINT)
							case Types.SMALLINT:
								jStmt.setShort(i, Short.parseShort(value));
								break;
							case Types.INTEGER:
								jStmt.setInt(i, Integer.parseInt(value));
								break;
							case Types.BIGINT:
								jStmt.setLong(i, Long.parseLong(value));
								break;
							// Decimal Numbers (FLOAT, REAL, DOUBLE)
							case Types.REAL:
								jStmt.setFloat(i, Float.parseFloat(value));
								break;
							case Types.FLOAT:
							case Types.DOUBLE:
								jStmt.setDouble(i, Double.parseDouble(value));
								break;
							// Arbitrary Precision Numbers (NUMERIC, DECIMAL)
							case Types.NUMERIC:
							case Types.DECIMAL:
								jStmt.setBigDecimal(i, new BigDecimal(value));
								break;
							// Strings (CHAR, VARCHAR, NCHAR, NVARCHAR)
							case Types.NVARCHAR:
							case Types.NCHAR:
								jStmt.setNString(i, value);
								break;
							case Types.VARCHAR:
							case Types.CHAR:
								jStmt.setString(i, value);
								break;
							// Booleans
							case Types.BOOLEAN:
								value = value.toUpperCase().trim();
								jStmt.setBoolean(i, PgStatement.parseBooleanExpression(value).getValue()
										.equalsIgnoreCase("true"));
								break;
							// Date & Time (DATE, TIME, TIMESTAMP)
							case Types.DATE:
								jStmt.setDate(i, new Date(parseTime(DATE_PARSER, value)));
								break;
							case Types.TIME:
								jStmt.setTime(i, new Time(parseTime(TIME_PARSER, value)));
								break;
							case Types.TIMESTAMP:
								jStmt.setTimestamp(i, new Timestamp(parseTime(TIMESTAMP_PARSER, value)));
								break;
							default:
								throw new PgError(PgSeverity.ERROR, PgCode.invalid_parameter_value,
										String.format("%s: Unsupported parameter type '%s' at index %d.", this, typeName,
												i),
										null);
							}
						} catch (NumberFormatException | ParseException ex) {
							throw new PgError(ex, PgSeverity.ERROR, PgCode.invalid_parameter_value, String.format(
									"%s: Invalid value '%s' for '%s' parameter at index %d.", this, value, typeName, i),
									null);
						}
					}
				}
				break;

			case SET:
				((PgSetStatement) pgStmt).setParamValue(paramValues[0]);
				break;

			default:
				throw new PgError(PgSeverity.ERROR, PgCode.feature_not_supported,
						String.format("%s: Binding parameter values to %s statement is not supported.", this,
								pgStmt.getType()),
						String.valueOf(pgStmt));
			}
		} catch (SQLException ex) {
			throw new PgError(ex, PgSeverity.ERROR, PgCode.internal_error,
					String.format("%s: Failed binding parameters to portal.", this),
					String.format("stmtWrap = %s, portalWrap = %s, paramValues = %s.", stmtWrap, portalWrap,
							paramValues));
		}
	}

	private void closeSocket() {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Closing socket.", this));
		}
		if (this.in != null) {
			try {
				this.in.close();
			} catch (IOException e) {
				LOG.warn(String.format("%s: Failed to close input stream. Caused by: %s", this, e.getMessage()),
						LOG.isDebugEnabled() ? e : null);
			}
		}
		if (this.out != null) {
			try {
				this.out.close();
			} catch (IOException e) {
				LOG.warn(String.format("%s: Failed to close output stream. Caused by: %s", this, e.getMessage()),
						LOG.isDebugEnabled() ? e : null);
			}
		}
		if (!this.socket.isClosed()) {
			try {
				this.socket.close();
			} catch (IOException e) {
				LOG.error(String.format("%s: Failed closing socket %s. Caused by: %s", this, this.socket, e.getMessage()),
						LOG.isDebugEnabled() ? e : null);
			}
		}
		if (SOCKET_LOG.isEnabled()) {
			SOCKET_LOG.log(this, this.socket, this.socket.getRemoteSocketAddress().toString(), null,
					new Timestamp(System.currentTimeMillis()));
		}
	}

	private void closeConnections() {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Closing connections.", this));
		}
		try {
			if (this.jConn != null && !jConn.isClosed()) {
				this.jConn.close();
				if (CONNECTION_LOG.isEnabled()) {
					CONNECTION_LOG.log(this, this.jConn, null, new Timestamp(System.currentTimeMillis()));
				}
			}
			this.jConn = null;
		} catch (SQLException e) {
			LOG.error(String.format("%s: Failed to close connection %s. Caused by: %s", this, jConn, e.getMessage()),
					LOG.isDebugEnabled() ? e : null);
		}
		if (this.mdConn != null) {
			MD_CONN_CACHE_FACTORY.returnCache(new DatabaseUserKey(this.runtimeParams.get(DATABASE),
					this.runtimeParams.get(USER)), mdConn);
			if (CONNECTION_LOG.isEnabled()) {
				CONNECTION_LOG.log(this, this.mdConn, null, new Timestamp(System.currentTimeMillis()));
			}
			this.mdConn = null;
		}
	}

	/**
	 * Close a named statement and its jConn statement.
	 *
	 * @param stmtName
	 * @throws PgError
	 */
	private void closeStatement(String stmtName) throws PgError {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Closing statement, stmtName = '%s'.", this, stmtName));
		}
		try {
			StatementWrapper stmtWrap = getStmtWrapper(stmtName);
			if (stmtWrap != null) {
				stmtWrap.close();
				synchronized (stmtMap) {
					stmtMap.remove(stmtName);
				}
			}
		} catch (SQLException ex) {
			throw new PgError(ex, PgSeverity.ERROR, PgCode.data_exception,
					String.format("%s: Failed closing prepared statement '%s'.", this, stmtName), null);
		}
	}

	private void closeStatement() throws PgError {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Closing unnamed statement implicitly.", this));
		}
		try {
			StatementWrapper stmtWrap;
			synchronized (stmtMap) {
				stmtWrap = stmtMap.get("");
			}
			if (stmtWrap != null) {
				stmtWrap.close();
				synchronized (stmtMap) {
					stmtMap.remove("");
				}
			}
		} catch (SQLException ex) {
			throw new PgError(ex, PgSeverity.ERROR, PgCode.data_exception,
					String.format("%s: Failed closing unnamed prepared statement implicitly.", this), null);
		}
	}

	private void closeStatements() {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Closing all statements.", this));
		}
		try {
			this.closeStatement();
		} catch (PgError e) {
			LOG.error(String.format("%s: Failed closing unnamed statement.", this), e);
		}
		List<String> stmtNames;
		synchronized (this.stmtMap) {
			stmtNames = new ArrayList<>(this.stmtMap.keySet());
		}
		for (String n : stmtNames) {
			try {
				this.closeStatement(n);
			} catch (PgError e) {
				LOG.error(String.format("%s: Failed closing statement '%s'.", this, n), e);
			}
		}
	}

	private void closePortal(String portalName) throws PgError {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Closing portal, portalName = '%s'.", this, portalName));
		}
		try {
			PortalWrapper portalWrap = getPortalWrapper(portalName);
			if (portalWrap != null) {
				portalWrap.close();
				portalMap.remove(portalName);
			}
		} catch (SQLException ex) {
			throw new PgError(ex, PgSeverity.ERROR, PgCode.data_exception,
					String.format("%s: Failed closing portal '%s'.", this, portalName), null);
		}
	}

	private void closePortal() throws PgError {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Closing unnamed portal implicitly.", this));
		}
		try {
			PortalWrapper portalWrap = this.portalMap.get("");
			if (portalWrap != null) {
				portalWrap.close();
				portalMap.remove("");
			}
		} catch (SQLException ex) {
			throw new PgError(ex, PgSeverity.ERROR, PgCode.data_exception,
					String.format("%s: Failed closing unnamed portal implicitly.", this), null);
		}
	}

	private void closePortals() {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Closing all portals.", this));
		}
		try {
			this.closePortal();
		} catch (PgError e) {
			LOG.error(String.format("%s: Failed closing unnamed portal.", this), e);
		}
		for (String n : new ArrayList<>(this.portalMap.keySet())) {
			try {
				this.closePortal(n);
			} catch (PgError e) {
				LOG.error(String.format("%s: Failed closing portal '%s'.", this, n), e);
			}
		}
	}

	private void returnCatalog() {
		if (pgCatalog != null) {
			PG_CATALOG_CACHE_FACTORY.returnCache(new DatabaseUserKey(this.runtimeParams.get(DATABASE),
					this.runtimeParams.get(USER)), pgCatalog);
			pgCatalog = null;
		}
	}

	/**
	 * Unregister session from PgServer, close socket, close connection, close
	 * resources, etc.
	 */
	synchronized void close() {
		try {
			this.closeSocket();
			this.closePortals();
			this.closeStatements();
			this.closeConnections();
			this.returnCatalog();
			if (LOG.isInfoEnabled()) {
				LOG.info(String.format("%s: Closed, remote address = %s.", this, this.socket.getRemoteSocketAddress()));
			}
			logSessionLogoff();
		} finally {
			this.pgServer.removeSession(this);
		}
	}

	void setRuntimeParameter(String name, String value) {
		runtimeParams.put(name, value);
	}

	private void setRuntimeParams(String name, String value) throws PgError {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s: Set runtime parameter, %s = '%s'.", this, name, value));
		}
		if (name.equalsIgnoreCase("options")) {
			throw new PgError(PgSeverity.ERROR, PgCode.feature_not_supported,
					"Runtime parameter 'options' is not supported, please set runtime parameters individually.", null);
		}

		if (name.equalsIgnoreCase("DateStyle") && !value.equalsIgnoreCase("ISO")) {
			throw new PgError(PgSeverity.ERROR, PgCode.feature_not_supported,
					String.format("%s: Invalid runtime parameter value '%s' for %s, only '%s' is supported.", this, value,
							name, "ISO"),
					null);
		} else if (name.equalsIgnoreCase("server_encoding")) {
			if (!(value.equalsIgnoreCase("UTF8") || value.equalsIgnoreCase("UTF-8"))) {
				throw new PgError(PgSeverity.ERROR, PgCode.feature_not_supported,
						String.format("%s: Invalid runtime parameter value '%s' for %s, only '%s' is supported.", this,
								value, name, StandardCharsets.UTF_8.name()),
						null);
			}
			StandardCharsets.UTF_8.name();
		} else if (name.equalsIgnoreCase("client_encoding")) {
			if (!(value.equalsIgnoreCase("UTF8") || value.equalsIgnoreCase("UTF-8"))) {
				throw new PgError(PgSeverity.ERROR, PgCode.feature_not_supported,
						String.format("%s: Invalid runtime parameter value '%s' for %s, only '%s' is supported.", this,
								value, name, StandardCharsets.UTF_8.name()),
						null);
			}
			value = StandardCharsets.UTF_8.name();
		} else if (name.equalsIgnoreCase("statement_timeout")) {
			long l = -1;
			try {
				l = Long.parseLong(value);
			} catch (NumberFormatException e) {
				throw new PgError(PgSeverity.ERROR, PgCode.invalid_parameter_value, String.format(
						"%s: Invalid runtime parameter value '%s' for %s, only integer value is supported.", this, value,
						name), null);
			}
			if (l > 86400 && (l / 1000.0 == l / 1000)) { // large value and multiples of 1000, convert to seconds
				l = l / 1000;
			}
			if (jConn != null) {
				((AJdbcConnection) jConn).getConnectionSettings().setStatementTimeout(l);
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("%s: Set runtime parameter %s = '%s'.", this, name, value));
		}
		runtimeParams.put(name, value);
	}

	private StatementWrapper getStmtWrapper(String stmtName) throws PgError {
		StatementWrapper stmtWrap;
		synchronized (this.stmtMap) {
			stmtWrap = this.stmtMap.get(stmtName);
		}
		if (stmtWrap == null) {
			throw new PgError(PgSeverity.ERROR, PgCode.invalid_sql_statement_name,
					String.format("%s: Invalid prepared statement name '%s'.", this, stmtName), null);
		}
		return stmtWrap;
	}

	private PortalWrapper getPortalWrapper(String portalName) throws PgError {
		PortalWrapper portalWrap = this.portalMap.get(portalName);
		if (portalWrap == null) {
			throw new PgError(PgSeverity.ERROR, PgCode.invalid_cursor_name,
					String.format("%s: Invalid portal name '%s'.", this, portalName), null);
		}
		return portalWrap;
	}

	private PgFormat[] normalizeResultFormat(PgFormat[] resultFormats, ResultSetMetaData rsMetaData)
			throws SQLException {
		if (resultFormats == null || resultFormats.length == 0) {
			resultFormats = new PgFormat[rsMetaData.getColumnCount()];
			Arrays.setAll(resultFormats, i -> PgFormat.TEXT);
		} else if (resultFormats.length == 1) {
			PgFormat fmt = resultFormats[0];
			resultFormats = new PgFormat[rsMetaData.getColumnCount()];
			Arrays.setAll(resultFormats, i -> fmt);
		}
		return resultFormats;
	}

	private static String formatDate(DateFormat format, java.util.Date value) {
		synchronized (format) {
			return format.format(value);
		}
	}

	private static long parseTime(DateFormat parser, String value) throws ParseException {
		synchronized (parser) {
			return parser.parse(value).getTime();
		}
	}

	private String readString() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte b = 0;
		while ((b = this.in.readByte()) != 0) {
			bos.write(b);
		}
		return new String(bos.toByteArray(), this.clientEncoding);
	}

	/**
	 * Skip a trailing 0x04 byte after a message, if there is one.
	 *
	 * @throws IOException
	 */
	private void skipTrailingBytes() throws IOException {
		if (in.available() > 0) {
			in.mark(10);
			byte nextByte = in.readByte();
			if (nextByte != 04) {
				in.reset();
			}
		}
	}

	private void logSessionLogon(Exception e) {
		if (SESSION_LOG.isEnabled()) {
			SESSION_LOG.log(this, new Timestamp(System.currentTimeMillis()), null, this.runtimeParams.get(USER),
					this.socket.getRemoteSocketAddress().toString(), (e == null) ? null : e.toString());
		}
	}

	private void logSessionLogoff() {
		if (SESSION_LOG.isEnabled()) {
			SESSION_LOG.log(this, null, new Timestamp(System.currentTimeMillis()), this.runtimeParams.get(USER),
					this.socket.getRemoteSocketAddress().toString(), null);
		}
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
	}

	private class StatementWrapper {
		private String stmtName;
		private PgStatement pgStmt;
		private PgType[] paramTypes;
		private PgFormat[] paramFormats;
		private PgFormat[] resultFormats;
		private ResultSetMetaData rsMd;
		private PreparedStatement jStmt;

		private StatementWrapper(String stmtName, PgStatement pgStmt, PgType[] paramTypes)
				throws PgError, IOException {
			this.stmtName = stmtName;
			this.pgStmt = pgStmt;
			this.paramTypes = paramTypes == null ? new PgType[0] : paramTypes;
		}

		private synchronized void setStatement(PreparedStatement jStmt) {
			this.jStmt = jStmt;
			if (STATEMENT_LOG.isEnabled()) {
				STATEMENT_LOG.log(jStmt instanceof AJdbcStatement ? jConn : mdConn, jStmt,
						new Timestamp(System.currentTimeMillis()), null);
			}
		}

		private synchronized ResultSetMetaData getResultSetMetaData() throws SQLException {
			if (this.rsMd != null) {
				return this.rsMd;
			}
			if (pgStmt instanceof PgSelectStatement) {
				PgSelectStatement selectStmt = (PgSelectStatement) pgStmt;
				rsMd = PgSession.this.getResultSetMetaData(selectStmt);
			} else if (pgStmt instanceof PgShowStatement) {
				PgShowStatement showStmt = (PgShowStatement) pgStmt;
				PgColumn col = new PgColumn(null, showStmt.getParamName(), PgType.TEXT, (short) 0, -1);
				rsMd = new JdbcResultSetMetaData(Arrays.asList(col));
			}
			return this.rsMd;
		}

		@Override
		public String toString() {
			return String.format("%s{stmtName = %s, pgStmt = %s}", this.getClass().getSimpleName(), this.stmtName,
					this.pgStmt);
		}

		public synchronized void close() throws SQLException {
			if (this.jStmt != null && !this.jStmt.isClosed()) {
				Connection conn = this.jStmt.getConnection();
				this.jStmt.close();
				if (STATEMENT_LOG.isEnabled() && conn == jConn) {
					STATEMENT_LOG.log(conn, this.jStmt, null, new Timestamp(System.currentTimeMillis()));
				}
			}
		}
	}

	private class PortalWrapper {
		private StatementWrapper stmtWrapper;
		private String portalName;
		private String[] paramValues;
		private ResultSet jRst;

		private PortalWrapper(StatementWrapper stmtWrapper, String name, String[] paramValues)
				throws PgError, SQLException {
			this.stmtWrapper = stmtWrapper;
			this.portalName = name;
			this.paramValues = paramValues == null ? new String[0] : paramValues;
		}

		private void setResultSet(ResultSet jRst) {
			this.jRst = jRst;
			if (RESULTSET_LOG.isEnabled() && this.stmtWrapper.jStmt instanceof AJdbcStatement) {
				RESULTSET_LOG.log(this.stmtWrapper.jStmt, jRst, new Timestamp(System.currentTimeMillis()), null);
			}
		}

		public void close() throws SQLException {
			if (this.jRst != null && !this.jRst.isClosed()) {
				Connection conn = jRst.getStatement().getConnection();
				this.jRst.close();
				if (RESULTSET_LOG.isEnabled() && conn == jConn) {
					RESULTSET_LOG.log(jRst.getStatement(), this.jRst, null, new Timestamp(System.currentTimeMillis()));
				}
			}
		}

		@Override
		public String toString() {
			return String.format("%s{stmtName = %s, portalName = %s, paramValue = %s}",
					this.getClass().getSimpleName(), this.stmtWrapper.stmtName, this.portalName,
					Arrays.asList(this.paramValues));
		}
	}
}
