/*
 * Serves one client connection that speaks TDS and answers it from JDBC sources. start() launches
 * a producer thread and a consumer thread. The producer runs prelogin (optionally tunnelling a TLS
 * handshake) and login, by SQL credentials, Kerberos/SPNEGO with a gateway passport, or a
 * federated JWT, then queues SQL batch, RPC and attention packets. The consumer drains that queue
 * and streams result tokens back. Statements run on the user's JDBC connection or on an in-memory
 * HSQLDB metadata database, which is cached per database and user like the derived catalog.
 * close() sets FINAL, which ends both loops.
 */
package com.norrirex.server.sql;

import com.norrirex.jdbc.AJdbcConnection;
import com.norrirex.jdbc.J2JResultSet;
import com.norrirex.jdbc.JdbcCatalog;
import com.norrirex.jdbc.JdbcDataSourceConfiguration;
import com.norrirex.jdbc.JdbcDataType;
import com.norrirex.jdbc.JdbcDriver;
import com.norrirex.jdbc.JdbcSchema;
import com.norrirex.jdbc.SQLUtils;
import com.norrirex.jdbc.cognos.CognosDataSourceConfiguration;
import com.norrirex.server.ASession;
import com.norrirex.server.AStatement;
import com.norrirex.server.SelectStatement;
import com.norrirex.server.ServerUtil;
import com.norrirex.server.SetStatement;
import com.norrirex.server.StatementParser;
import com.norrirex.server.sql.lang.Collation;
import com.norrirex.server.sql.lang.Encryption;
import com.norrirex.server.sql.lang.EnumValueLookupException;
import com.norrirex.server.sql.lang.GenBVarChar;
import com.norrirex.server.sql.lang.GenNull;
import com.norrirex.server.sql.lang.GenUByte;
import com.norrirex.server.sql.lang.GenULong;
import com.norrirex.server.sql.lang.GenULongLong;
import com.norrirex.server.sql.lang.GenUSVarByte;
import com.norrirex.server.sql.lang.GenUShort;
import com.norrirex.server.sql.lang.PacketDataReader;
import com.norrirex.server.sql.lang.PacketHeader;
import com.norrirex.server.sql.lang.PacketRWException;
import com.norrirex.server.sql.lang.PacketReader;
import com.norrirex.server.sql.lang.PacketWriter;
import com.norrirex.server.sql.lang.SqlBigInt;
import com.norrirex.server.sql.lang.SqlBit;
import com.norrirex.server.sql.lang.SqlDatetime;
import com.norrirex.server.sql.lang.SqlFloat;
import com.norrirex.server.sql.lang.SqlInt;
import com.norrirex.server.sql.lang.SqlReal;
import com.norrirex.server.sql.lang.SqlSmallInt;
import com.norrirex.server.sql.lang.SqlTinyInt;
import com.norrirex.server.sql.lang.TypeInfo;
import com.norrirex.server.sql.message.AbstractDone;
import com.norrirex.server.sql.message.Attention;
import com.norrirex.server.sql.message.ColMetaData;
import com.norrirex.server.sql.message.Done;
import com.norrirex.server.sql.message.DoneProc;
import com.norrirex.server.sql.message.EnvChange;
import com.norrirex.server.sql.message.ErrorStream;
import com.norrirex.server.sql.message.FedAuthInfo;
import com.norrirex.server.sql.message.FedAuthToken;
import com.norrirex.server.sql.message.Info;
import com.norrirex.server.sql.message.Login7;
import com.norrirex.server.sql.message.LoginAck;
import com.norrirex.server.sql.message.PreLogin;
import com.norrirex.server.sql.message.RPC;
import com.norrirex.server.sql.message.ReturnStatus;
import com.norrirex.server.sql.message.ReturnValue;
import com.norrirex.server.sql.message.Row;
import com.norrirex.server.sql.message.SSPI;
import com.norrirex.server.sql.message.SqlBatch;
import com.norrirex.server.sql.message.Token;
import com.norrirex.util.ConcurrentCacheFactory;
import com.norrirex.util.ConcurrentCacheFactory.CacheBuilder;
import com.norrirex.util.ConcurrentCacheFactory.DatabaseUserKey;
import com.norrirex.util.HttpClientUtil;
import com.norrirex.util.JWT;
import com.norrirex.util.PerformanceLogger;
import com.sun.security.jgss.GSSUtil;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.security.auth.Subject;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.create.table.ColDataType;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.hsqldb.jdbcDriver;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class SqlSession extends ASession
{
	/**
	 * Within this class the state moves from INITIAL, through SSL_NEG when TLS is negotiated, to
	 * LOGIN_READY, then through SPNEGO_NEG or FED_AUTH_READY for those login kinds, to LOGGED_IN,
	 * and to FINAL from close(). Both worker threads poll it to decide when to stop.
	 */
	public enum State
	{
		INITIAL,
		SSL_NEG,
		LOGIN_READY,
		SPNEGO_NEG,
		FED_AUTH_READY,
		LOGGED_IN,
		CLIENT_REQ_EXEC,
		ROUTING_COMPLETED,
		FINAL
		;
	}
	
	private static final Logger LOG = Logger.getLogger(SqlSession.class);
	/**
	 * Each performance logger covers one category and is checked with isEnabled() before every
	 * call, so building timestamps and arguments costs nothing while a category is off.
	 */
	private static final PerformanceLogger SESSION_LOG = PerformanceLogger.getLogger("session");
	private static final PerformanceLogger REQUEST_LOG = PerformanceLogger.getLogger("request");
	private static final PerformanceLogger SOCKET_LOG = PerformanceLogger.getLogger("socket");
	private static final PerformanceLogger CONNECTION_LOG = PerformanceLogger.getLogger("connection");
	private static final PerformanceLogger STATEMENT_LOG = PerformanceLogger.getLogger("statement");
	private static final PerformanceLogger RESULTSET_LOG = PerformanceLogger.getLogger("resultset");
	/**
	 * Shared by every session in the JVM and keyed by (database, user). initMdConnection obtains a
	 * connection through getCache and closeConnections hands it back with returnCache, so sessions
	 * of the same user and database reuse one in-memory metadata database.
	 */
	private static final ConcurrentCacheFactory<DatabaseUserKey, Connection> MD_CONN_CACHE_FACTORY = new ConcurrentCacheFactory<>();
	/**
	 * Same keying and get/return discipline as the metadata connection cache, but for the derived
	 * SqlCatalog; see populateCatalog and returnCatalog.
	 */
	private static final ConcurrentCacheFactory<DatabaseUserKey, SqlCatalog> SQL_CATALOG_CACHE_FACTORY = new ConcurrentCacheFactory<>();
	/**
	 * Both initMdConnection and populateCatalog start their object-id counter here and increment
	 * it before each table, so the first user table gets this value plus one. The ids written to
	 * the metadata database and those in the catalog agree only while the JDBC metadata lists
	 * schemas and tables in the same order both times.
	 */
	private static final int FIRST_OBJECT_ID = 600000001;
	/** The resource that FEDAUTHINFO names, and that a federated authentication token must be issued for. */
	private static final String FED_AUTH_SPN = "https://database.windows.net/";
	/**
	 * Maps a session state to the packet types checkMessageType accepts in it. The sets are
	 * unmodifiable, and states with no entry (for example SSL_NEG) are never looked up on the
	 * paths shown here.
	 */
	private static final Map<State, Set<PacketHeader.Type>> validMessageTypes;
	private static final String DEFAULT_SCHEMA = "dbo";
	/**
	 * Matches a whole statement of the form exec[ute] sp_executesql 'text' or N'text', ignoring
	 * case and spanning newlines, and captures what lies between the opening quote and the closing
	 * quote at the very end. doSqlBatch then undoes the doubled quotes in that capture.
	 */
	private static final Pattern EXECUTE_SP_EXECUTESQL_P = Pattern.compile("^(?:exec(?:ute)?\\s+sp_executesql\\s*N?')(.*)'$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	static
	{
		try
		{
			// Loading the driver class runs its static initialiser, which by the JDBC convention
			// registers it with DriverManager. This one serves the jdbc:norrirex: URL that
			// initJConnection opens.
			Class.forName(JdbcDriver.class.getName());
			// Registers the HSQLDB driver that initMdConnection needs for its jdbc:hsqldb:mem:
			// URL. If either class is missing, class initialisation fails with
			// ExceptionInInitializerError and no session can be created.
			Class.forName(jdbcDriver.class.getName());
		}
		catch (ClassNotFoundException e)
		{
			throw new ExceptionInInitializerError(e);
		}
		
		validMessageTypes = new HashMap<>();
		// Before prelogin only a PRE_LOGIN packet is valid. doPreLogin closes the session without
		// a reply if anything else arrives first.
		validMessageTypes.put(
				  State.INITIAL, 
				  Collections.unmodifiableSet(new HashSet<>(Arrays.asList(PacketHeader.Type.PRE_LOGIN))));
		validMessageTypes.put(
				  State.LOGIN_READY, 
				  Collections.unmodifiableSet(new HashSet<>(Arrays.asList(PacketHeader.Type.TDS7_LOGIN))));
		validMessageTypes.put(
				  State.SPNEGO_NEG, 
				  Collections.unmodifiableSet(new HashSet<>(Arrays.asList(PacketHeader.Type.SSPI))));
		validMessageTypes.put(
				  State.FED_AUTH_READY, 
				  Collections.unmodifiableSet(new HashSet<>(Arrays.asList(PacketHeader.Type.FED_AUTH_TOKEN))));
		// After login, normal traffic is limited to these three types, which are the ones the
		// producer loop knows how to turn into queued requests.
		validMessageTypes.put(
				  State.LOGGED_IN, 
				  Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
						  PacketHeader.Type.SQL_BATCH, 
						  PacketHeader.Type.RPC,
						  PacketHeader.Type.ATTENTION))));
	}
	
	/**
	 * Case-insensitive map of database property names to parsed SQL expressions, so lookups for
	 * "collation" and "COLLATION" find the same entry.
	 */
	public static final Map<String, Expression> DB_PROPS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Matches every character that is not a word character, so doLogin can replace it with '_'
	 * when it builds the metadata database name; for example "a.b__Sales DB" becomes
	 * "a_b__Sales_DB".
	 */
	private static final Pattern USER_DB_NAME_NORM = Pattern.compile("[^\\w_]");
	static
	{
		DB_PROPS.put("SQLCHARSET", new LongValue(1L));
		DB_PROPS.put("COLLATION", new StringValue("'SQL_Latin1_General_CP1_CI_AS'"));
	}
	
	/**
	 * Carries the outcome of integrated login. gssContext is the accepted Kerberos/SPNEGO context,
	 * clientName is the principal without its realm, and camPass is the passport cookie from the
	 * HTTP gateway. doLogin rejects the login when camPass stays null.
	 */
	private static class SSPIResult
	{
		private GSSContext gssContext;
		private String clientName;
		private String clientFQN;
		private String camPass;
		
		private void setClientFQN(String fqn)
		{
			this.clientFQN = fqn;
			if (fqn.indexOf('@') > 0) clientName = fqn.substring(0, fqn.indexOf('@'));
			else clientName = fqn;
		}
	}
	
	/**
	 * Holds the verified federated JWT. doLogin reads its upn claim as the login user and passes
	 * getTspToken() to the JDBC driver as a connection property.
	 */
	private static class FedAuthResult
	{
		private static final Pattern JSON_BSLASH_MATCH = Pattern.compile("\\\\");
		private static final String JSON_BSLASH_REPLACEMENT = "\\\\\\\\";
		private static final Pattern JSON_DQUOTE_MATCH = Pattern.compile("\\\"");
		private static final String JSON_DQUOTE_REPLACEMENT = "\\\\\"";

		private JWT jwt;
		
		/**
		 * Builds a small JSON object {"uid": upn, "ip": local address}. The upn is spliced in with
		 * String.format, so its backslashes and double quotes are escaped first to keep the JSON
		 * valid.
		 */
		private String getTspToken()
		{			
			String upn = (String)this.jwt.getClaims().get("upn");
			String myIp = getMyIP();
			
			// Escape backslashes and double quotes for the JSON string.
			upn = JSON_BSLASH_MATCH.matcher(upn).replaceAll(JSON_BSLASH_REPLACEMENT);
			// Quotes are escaped after backslashes so the backslashes added here are not doubled
			// again: a"b\c becomes a"b\\c after the first step and a\"b\\c after this one.
			upn = JSON_DQUOTE_MATCH.matcher(upn).replaceAll(JSON_DQUOTE_REPLACEMENT);
            
			return String.format("{\"%s\":\"%s\", \"%s\":\"%s\"}", "uid", upn, "ip", myIp);
		}
		
		/**
		 * Finds the local address that the host uses to reach the first dispatcher of the first
		 * configured server, by opening a real TCP connection and reading the socket's local
		 * address. When the connection fails it falls back to the local host's address, and then
		 * to the loopback literal.
		 */
		private String getMyIP()
		{
			URL dispatcher = ((CognosDataSourceConfiguration.Server)JdbcDataSourceConfiguration.getInstance().getServers().get(0)).getDispatchers().get(0);
			String host = dispatcher.getHost();
			int port = dispatcher.getPort();
			// URL.getPort() returns -1 when the URL names no port, so the scheme default is used:
			// 443 for HTTPS, 80 for anything else.
			if (port == -1) port = "HTTPS".equalsIgnoreCase(dispatcher.getProtocol()) ? 443 : 80;
			
			try (Socket socket = new Socket(host, port))
			{
				return socket.getLocalAddress().getHostAddress();
			}
			catch (IOException e)
			{
				try
				{
					return InetAddress.getLocalHost().getHostAddress();
				}
				catch (UnknownHostException u)
				{
					return "127.0.0.1";
				}
			}
		}
	}
	
	/**
	 * Supplies JWT.parse with signature verifiers built from RSA public keys that are downloaded
	 * as a JSON Web Key Set and cached by key id.
	 */
	private static class AzureJWTSignatureProvider implements JWT.JWTSignatureProvider
	{
		/**
		 * Creating this singleton triggers class initialisation and therefore the first key
		 * download, so the first getInstance() call blocks on an HTTP request.
		 */
		static AzureJWTSignatureProvider singleton = new AzureJWTSignatureProvider();
		
		static AzureJWTSignatureProvider getInstance()
		{
			return singleton;
		}
		
		private static final Logger LOGGER = Logger.getLogger(AzureJWTSignatureProvider.class);
		private static final String JWKS_URL = "https://login.microsoftonline.com/common/discovery/keys";
		private static final ScriptEngine JS_ENGINE = new ScriptEngineManager().getEngineByName("javascript");
		/**
		 * Key id to public key. getSignature reads and refreshes it inside synchronized (JWKS), so
		 * callers of getSignature never look up a key while another of them is rebuilding the map.
		 */
		private static final Map<String, PublicKey> JWKS = new ConcurrentHashMap<>();
		
		static
		{
			refreshJWKS();
		}
		
		/**
		 * Downloads the key set, parses it, and rebuilds JWKS. A bad HTTP status, an I/O error or
		 * a parse error is logged as fatal and leaves the current keys untouched, because the map
		 * is cleared only once a parsed document exists. A key that fails to convert is logged and
		 * skipped while the others are still stored.
		 */
		private static void refreshJWKS()
		{
			String jsonStr = null;
			Map<String, Object> jsonObj = null;
			try (final CloseableHttpClient httpclient = HttpClientUtil.getBuilder().build();				 
				 final CloseableHttpResponse response = httpclient.execute(new HttpGet(JWKS_URL), HttpClientContext.create()))
			{
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK)
				{
					jsonStr = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
				}
				else
				{
					LOGGER.fatal(String.format("Failed to connect '%s', return HTTP status code %d. OAuth2 may not work propertly.", JWKS_URL, response.getStatusLine().getStatusCode()));
				}
			}
			catch (IOException e)
			{
				LOGGER.fatal(String.format("Failed to connect '%s'. OAuth2 may not work propertly.", JWKS_URL), e);
			}
			
			if (jsonStr != null)
			{
				try
				{
					String script = String.format("Java.asJSONCompatible(%s)", jsonStr);
					jsonObj = (Map<String, Object>)JS_ENGINE.eval(script);
				}
				catch (ScriptException e)
				{
					LOGGER.fatal(String.format("Failed to parse response from '%s'. OAuth2 may not work propertly.", JWKS_URL), e);
				}
			}

			if (jsonObj != null)
			{
				// Clearing before refilling drops keys that the issuer no longer publishes, so a
				// retired kid stops verifying after the next refresh.
				JWKS.clear();
				List<Map<String, Object>> keys = (List<Map<String, Object>>)jsonObj.get("keys");
				for (Map<String, Object> k: keys)
				{
					String kid = (String)k.get("kid");
					String modulus = (String)k.get("n");
					String exponent = (String)k.get("e");
					try
					{
						// The JWK fields n and e are base64url, big-endian unsigned integers.
						byte[] nb = Base64.getUrlDecoder().decode(modulus);
						byte[] eb = Base64.getUrlDecoder().decode(exponent);
						
						// Signum 1 forces a positive value even when the first byte has its top
						// bit set; without it a modulus starting with byte 0x80 or above would be
						// read as negative.
						BigInteger n = new BigInteger(1, nb);
						BigInteger e = new BigInteger(1, eb);
						
						RSAPublicKeySpec pks = new RSAPublicKeySpec(n, e);
						PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(pks);
						
						JWKS.put(kid, publicKey);
					}
					catch (InvalidKeySpecException | NoSuchAlgorithmException e)
					{
						LOGGER.fatal(String.format("Failed to generate public key for kid '%s'. OAuth2 may not work propertly.", kid), e);
					}
				}
			}
		}
		
		/**
		 * Returns a SHA256withRSA verifier for the key named by the header's kid. An unknown kid
		 * causes one synchronous refresh and a second lookup, which lets keys rotated since the
		 * last download be found. Holding the JWKS lock across the network call makes concurrent
		 * verifications wait for it.
		 */
		public Signature getSignature(Map<String, Object> header) throws InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException
		{
			Signature sig = Signature.getInstance("SHA256withRSA");
			PublicKey pubKey = null;
			synchronized (JWKS)
			{
				pubKey = JWKS.get((String)header.get("kid"));
				if (pubKey == null)
				{
					// Unknown key id, refresh the keys and look it up again.
					refreshJWKS();
					pubKey = JWKS.get((String)header.get("kid"));
				}
			}
			
			sig.initVerify(pubKey);
			return sig;
		}		
	}

	private final SqlServer sqlServer;
	/**
	 * Session id given by the server. createResponsePacketHeader and the TLS handshake replies
	 * write it into every outgoing packet header, and doLogin publishes it as the SPID user value.
	 */
	private final short spid;
	private SqlSocket socket;
	/**
	 * Decided in doPreLogin from the client's encryption option and whether the server has an SSL
	 * socket factory; true sends the session through SSL_NEG and the TLS tunnel.
	 */
	private boolean encryptConnection;
	private State state;
	private String loginUser;
	/**
	 * User data connection opened by initJConnection during login. It stays null until then and is
	 * closed in closeConnections.
	 */
	private Connection jConn;
	private String jDatabaseName;
	/**
	 * In-memory metadata connection borrowed from MD_CONN_CACHE_FACTORY and possibly shared with
	 * other sessions of the same key, so it is returned to the cache rather than closed.
	 */
	private Connection mdConn;
	private String mdDatabaseName;
	private SqlCatalog sqlCatalog;
	/**
	 * Hand-off from the producer thread, which parses packets, to the consumer thread, which
	 * executes them. An attention clears it so requests still waiting are dropped.
	 */
	private final BlockingQueue<PacketDataReader> requestQueue = new LinkedBlockingQueue<>();
	/**
	 * Starts at 4096 bytes and is only ever raised at login, to the client's requested size when
	 * that is larger.
	 */
	private int packetSize = 4096;
	private String appName = null;
	/**
	 * Case-insensitive session variables, seeded with SqlServer.SERVER_PROPS in the constructor
	 * and given SPID after login.
	 */
	public final Map<String, Expression> userValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Per-session counter that supplies the stmtId for request, statement and result-set log
	 * entries; each login, batch statement, RPC and attention takes the next value.
	 */
	private int stmtSeq = 0;
	/**
	 * Prepared-statement handles issued by doRPC, mapped to their wrappers.
	 */
	private Map<SqlInt, PreparedStatementWrapper> handleMap = new HashMap<>();
	/**
	 * Last handle issued. doRPC mutates this one object in place while synchronized on it, so the
	 * lock stays on the same object; the first handle handed out is 1.
	 */
	private SqlInt handleSeq = new SqlInt(0);
	
	/**
	 * Listeners told about each new request by the producer thread while the consumer adds and
	 * removes statement wrappers; the copy-on-write list lets both happen without
	 * ConcurrentModificationException.
	 */
	private List<RequestEventListener> reqListeners = new CopyOnWriteArrayList<>();
	
	/* constructors and initialization */
	public SqlSession(SqlServer sqlServer, short spid, Socket socket)
	{
		this.sqlServer = sqlServer;
		this.spid = spid;
		if (LOG.isInfoEnabled()) LOG.info(String.format("%s: Started, remote address = %s.", this, socket.getRemoteSocketAddress()));
		
		try
		{
			// Wrapping the raw socket can fail with IOException when its streams cannot be opened;
			// the catch then closes the session straight away.
			this.socket = new SqlSocket(this, socket);
			this.state = State.INITIAL;
			// Copying the server-wide properties gives each session its own mutable set of values
			// that can change without affecting other sessions.
			this.userValues.putAll(SqlServer.SERVER_PROPS);
			if (SOCKET_LOG.isEnabled())
			{
				SOCKET_LOG.log(
						 this,
						 this.socket.getSocket(),
						 this.socket.getSocket().getRemoteSocketAddress().toString(),
						 new Timestamp(System.currentTimeMillis()),
						 null);
			}
		}
		catch (IOException ex)
		{
			LOG.error(String.format("%s: Failed getting input or output stream.", this), ex);
			this.close();
		}
	}
	
	/* accessors */
	public String getAppName()
	{
		// Null until doLogin has read the LOGIN7 message.
		return appName;
	}
	
	public Map<String, Expression> getUserValues()
	{
		return this.userValues;
	}

	short getSpid()
	{
		return this.spid;
	}
	
	public SqlSocket getSqlSocket()
	{
		return this.socket;
	}
	
	public int getPacketSize()
	{
		return this.packetSize;
	}
	
	public GenBVarChar getServerName()
	{
		return this.sqlServer.getName();
	}
	
	public State getState()
	{
		return state;
	}

	@Override
	public Connection getJdbcConnection()
	{
		return jConn;
	}
	
	JdbcCatalog<SqlColumn> getJdbcCatalog()
	{
		return sqlCatalog;
	}
	
	/* commands */
	public void start()
	{
		// Turns on TCP keepalive and then starts the consumer and producer threads, in that order.
		// A failure to set keepalive is only a warning; any other failure before the threads start
		// closes the session and returns without starting them.
		try
		{
			Socket sckt = this.socket.getSocket();
			try
			{
				sckt.setKeepAlive(true);
			}
			catch (SocketException e)
			{
				LOG.warn(String.format("%s: Failed to set keepalive.", this), e);
			}
			this.state = State.INITIAL;
		} catch (Exception e)
		{
			LOG.error(String.format("%s: Failed to start session.", this), e);
			this.close();
			return;
		}

		// Consumer thread: executes queued requests one at a time until the session reaches FINAL,
		// and closes the session in its finally block whatever way it ends.
		new Thread(new Runnable()
		{
			public void run()
			{
				Thread.currentThread().setName(toString() + "_consumer");

				PacketDataReader request = null;
				PacketHeader.Type reqType = null;
				try
				{
					// A 500 ms poll instead of a blocking take lets the loop notice FINAL within
					// about half a second after either thread calls close(), even when no more
					// requests arrive.
					while (!State.FINAL.equals(SqlSession.this.state))
					{
						try
						{
							request = SqlSession.this.requestQueue.poll(500L, TimeUnit.MILLISECONDS);
							// A null result only means the poll timed out; the loop goes back to
							// check the state again.
							if (request == null) continue;
							
							if (request instanceof SqlBatch)
							{
								reqType = PacketHeader.Type.SQL_BATCH;
								SqlSession.this.doSqlBatch((SqlBatch) request);
								continue;
							}
							
							if (request instanceof RPC)
							{
								reqType = PacketHeader.Type.RPC;
								SqlSession.this.doRPC((RPC) request);
								continue;
							}
							
							if (request instanceof Attention)
							{
								reqType = PacketHeader.Type.ATTENTION;
								SqlSession.this.doAttention((Attention) request);
								continue;
							}
						}
						catch (InterruptedException e)
						{
							//Do nothing
						}
						catch (SQLException | PacketRWException e)
						{
							// A failed request is reported to the client as QUERY_EXECUTION_FAILED
							// and the loop continues, so one bad statement does not end the
							// session. An IOException is not caught here, leaves the loop, and
							// ends the session.
							SqlSession.this.logRespondException(reqType, e);
							SqlSession.this.sendError(ErrorStream.getInstance(SqlSession.this, ErrorStream.Number.QUERY_EXECUTION_FAILED, e.getMessage()));
						}
					}
				}
				catch (IOException ioe)
				{
					// On a socket error the client cannot be reached, so no error packet is
					// attempted. A "Connection reset by peer" message counts as a normal
					// disconnect and is logged at debug level; other socket errors are logged as
					// errors. The finally block still closes the session after either return.
					if (ioe instanceof SocketException)
					{
						if (ioe.getMessage() != null && ioe.getMessage().contains("Connection reset by peer"))
						{
							LOG.debug(String.format("%s: %s", this, "Socket is closed by client."));
							return;
						}
						else
						{
							LOG.error(ioe.getMessage().startsWith(this + ":") ? ioe.getMessage() : this + ": " + ioe.getMessage(), ioe);
							return;
						}
					}
					// reqType is still null when the failure came before the first request was
					// dispatched; SQL_BATCH is then used only as the label in the log.
					SqlSession.this.logRespondException(reqType == null ? PacketHeader.Type.SQL_BATCH : reqType, ioe);
					SqlSession.this.sendError(ErrorStream.getInstance(SqlSession.this, ErrorStream.Number.NETWORK_FATAL_ERROR, ioe.getMessage(), ""));
				}
				catch (Throwable th)
				{
					SqlSession.this.logUncheckedThrowable(th);
					return;
				}
				finally
				{
					SqlSession.this.close();
				}
			}
		})
		.start();

		// Producer thread: performs prelogin and login on this thread, then reads packets and
		// queues them for the consumer while the state is LOGGED_IN.
		new Thread(new Runnable()
		{
			public void run()
			{
				Thread.currentThread().setName(toString() + "_producer");

				PacketReader r = null;
				PacketHeader ph = null;
				try
				{
					// doPreLogin leaves LOGIN_READY only on success and closes the session on
					// failure, so the check below skips doLogin after a failed prelogin; likewise
					// doLogin sets LOGGED_IN only once everything, catalog included, is ready.
					if (SqlSession.this.isAlive())
					{
						SqlSession.this.doPreLogin();
					}
					if (State.LOGIN_READY.equals(SqlSession.this.state) && SqlSession.this.isAlive())
					{
						SqlSession.this.doLogin();
					}
					// Ends when close(), called from either thread, moves the state to FINAL, or
					// when the client disconnects and isAlive() fails.
					while (State.LOGGED_IN.equals(SqlSession.this.state))
					{
						r = null;
						ph = null;

						try
						{
							if (!SqlSession.this.isAlive())
							{
								return;
							}
							
							// Constructing the reader consumes the packet header from the socket,
							// so it blocks here until the client sends the next message.
							r = new PacketReader(SqlSession.this);
							ph = r.getHeader();
							SqlSession.this.checkMessageType(r.getHeader().getType());
							
							PacketDataReader pdr = null;
							
							//read the TDS MSG sent by client
							if (PacketHeader.Type.SQL_BATCH.equals(ph.getType()))
							{
								pdr = r.read(new SqlBatch(SqlSession.this));
							}
							else if (PacketHeader.Type.RPC.equals(ph.getType()))
							{
								pdr = r.read(new RPC(SqlSession.this));
							}
							else if (PacketHeader.Type.ATTENTION.equals(ph.getType()))
							{
								pdr = r.read(new Attention(SqlSession.this));
								// Clearing the queue drops batches and RPCs that were received but
								// not started, so they are not run after the client cancels. The
								// attention itself is queued after the clear, so the consumer
								// still acknowledges it.
								SqlSession.this.requestQueue.clear();
							}
							else
							{
								// Types other than batch, RPC and attention are turned into a
								// PacketRWException, which the catch below reports as malformed
								// input while the loop goes on.
								throw new PacketRWException(
										 "Unexpected %s.%s %s.",
										 PacketHeader.class.getSimpleName(),
										 PacketHeader.Type.class.getSimpleName(),
										 ph.getType());
							}

							// The request is queued before listeners are notified. An attention
							// therefore reaches the running statement's wrapper, which cancels it,
							// even while the consumer is still busy with that statement.
							SqlSession.this.requestQueue.add(pdr);

							for (RequestEventListener l : SqlSession.this.reqListeners)
							{
								l.newRequest(pdr);
							}
						}
						catch (PacketRWException e)
						{
							// A malformed packet is answered with INCORRECT_INCOMING_TDS and
							// reading continues with the next packet instead of ending the
							// session.
							SqlSession.this.logRequestException(ph.getType(), e);
							SqlSession.this.sendError(ErrorStream.getInstance(SqlSession.this, ErrorStream.Number.INCORRECT_INCOMING_TDS));
						}
					}
				}
				catch (IOException ioe)
				{					
					if (ioe instanceof SocketException)
					{
						if (ioe.getMessage() != null && ioe.getMessage().contains("Connection reset by peer"))
						{
							LOG.debug(String.format("%s: %s", this, "Socket is closed by client."));
							return;
						}
						else
						{
							LOG.error(ioe.getMessage().startsWith(this + ":") ? ioe.getMessage() : this + ": " + ioe.getMessage(), ioe);
							return;
						}
					}
					// ph is null when the I/O failure happened while the header itself was being
					// read.
					SqlSession.this.logRequestException(ph == null ? null : ph.getType(), ioe);
					SqlSession.this.sendError(ErrorStream.getInstance(SqlSession.this, ErrorStream.Number.NETWORK_FATAL_ERROR, ioe.getMessage(), ""));
				}
				catch (Throwable th)
				{
					SqlSession.this.logUncheckedThrowable(th);
					return;					
				}
				finally
				{
					SqlSession.this.close();
				}
			}
		})
		.start();
	}
	
	/**
	 * Reads the client's PRE_LOGIN message, answers with the server version, the encryption
	 * decision, the MARS setting and the federated-auth option, and, when encryption was agreed,
	 * runs the TLS handshake framed inside PRE_LOGIN packets. On success the state becomes
	 * LOGIN_READY. Every failure is logged and closes the session, leaving the state FINAL.
	 */
	private void doPreLogin()
	{
		if (LOG.isTraceEnabled()) LOG.trace(String.format("%s: %s.", this, "doPreLogin"));
		
		PacketReader r = null;
		PreLogin inPreLogin = null;
		PacketHeader.Type reqType = null;
		try
		{
			r = new PacketReader(this);
			reqType = r.getHeader().getType();
			// A wrong first packet type closes the connection silently; no error token is sent
			// because no protocol exchange has been set up yet.
			if (!checkMessageType(reqType))
			{
				this.close();
				return;
			}
			inPreLogin = r.read(new PreLogin(this));
		}
		catch (PacketRWException e)
		{
			logRequestException(reqType, e);
			this.close();
			return;
		}
		catch (Exception e)
		{
			logUncheckedThrowable(e);
			this.close();
			return;
		}
	
		PacketWriter w = null;
		PreLogin outPreLogin = null;
		try
		{
			// The response header starts with NORMAL status and is switched to EOM only after the
			// PRE_LOGIN token has been written.
			PacketHeader outHeader = createResponsePacketHeader();
			outHeader.setStatus(new GenUByte(PacketHeader.StatusFlag.NORMAL.getValue()));

			w = new PacketWriter(this, outHeader);
			outPreLogin = new PreLogin(this);
			outPreLogin.setMajorVersion(SqlServer.MAJOR_VERSION);
			outPreLogin.setMinorVersion(SqlServer.MINOR_VERSION);
			outPreLogin.setBuild(SqlServer.BUILD);
			outPreLogin.setSubBuild(SqlServer.SUB_BUILD);		

			/* Client encryption options:
			 * - ENCRYPT_OFF: "Encryption available but off"
			 * - ENCRYPT_ON: "Encryption available and on"
			 * - ENCRYPT_NOT_SUP: "Encryption not available"
			 * - ENCRYPT_REQ: "Encryption required"
			 * - ENCRYPT_CLIENT_CERT_OFF: "Client certificate available but off" 
			 * - ENCRYPT_CLIENT_CERT_ON: "Client certificate available and on"
			 * - ENCRYPT_CLIENT_CERT_REQ: "Client certificate required"
			 */
			if (sqlServer.getSslSocketFactory() == null)
			{
				//TLS NOT Configured, Do not Requst client to do TLS
				switch (inPreLogin.getEncryption())
				{
					// Without a TLS socket factory the server answers ENCRYPT_NOT_SUP to any
					// client that does not insist on encryption.
					case ENCRYPT_OFF:
					case ENCRYPT_ON:
					case ENCRYPT_NOT_SUP:
						outPreLogin.setEncryption(Encryption.ENCRYPT_NOT_SUP);
						this.encryptConnection = false;
						break;
						
					// Client options such as ENCRYPT_REQ or the client-certificate options cannot
					// be met without TLS. The exception is raised before anything is written, so
					// the catch below logs it and closes the socket without sending a PRE_LOGIN
					// reply.
					default:
						outPreLogin.setEncryption(Encryption.ENCRYPT_NOT_SUP);
						throw new PacketRWException("Cannot support client encryption option %s when server encryption is set to %s", inPreLogin.getEncryption(), Encryption.ENCRYPT_NOT_SUP);
				}
			}
			else
			{
				// TLS Configured, reuest client do TLS
				switch (inPreLogin.getEncryption())
				{
					// With TLS available, a client that offered encryption but had it off is told
					// ENCRYPT_REQ, which obliges it to encrypt.
					case ENCRYPT_OFF:
					case ENCRYPT_CLIENT_CERT_OFF:
						outPreLogin.setEncryption(Encryption.ENCRYPT_REQ);
						break;
					
					case ENCRYPT_ON:
					case ENCRYPT_REQ:
					case ENCRYPT_CLIENT_CERT_ON:
					case ENCRYPT_CLIENT_CERT_REQ:
						// A client that wants or requires encryption, with or without a client
						// certificate, gets ENCRYPT_ON.
						outPreLogin.setEncryption(Encryption.ENCRYPT_ON);
						break;
						
					// ENCRYPT_NOT_SUP is not among the cases above and lands here, so a client
					// that cannot encrypt is refused when the server has TLS configured.
					default:
						outPreLogin.setEncryption(Encryption.ENCRYPT_REQ);
						throw new PacketRWException("Cannot support client encryption option %s when server encryption is set to %s", inPreLogin.getEncryption(), Encryption.ENCRYPT_NOT_SUP);
				}
				// Set for every accepted option in this branch, so once a TLS factory exists every
				// accepted session goes through the TLS handshake.
				this.encryptConnection = true;
			}
			
			outPreLogin.setInstValidity(new byte[] { (byte) 0x00 });
			outPreLogin.setMars(SqlServer.MARS);
			if (inPreLogin.getFedAuthRequired() != null)
			{
				//TODO:Current USe SSPI for both federated authentication and SPNEGO login
				outPreLogin.setFedAuthRequired(PreLogin.FedAuthRequired.SSPI);
			}
			outPreLogin.setNonce(null);

			w.write(outPreLogin);

			// The writer was given this same header object, and its status is set to EOM only
			// after all tokens are written and just before flush; every response in this class
			// follows the same order.
			outHeader.setStatus(new GenUByte(PacketHeader.StatusFlag.EOM.getValue()));
			w.flush();
			// SSL_NEG is set only after the reply has been flushed, because the client starts its
			// TLS handshake only after reading that reply.
			if (this.encryptConnection) state = State.SSL_NEG;
		}
		catch (PacketRWException | IOException e)
		{
			logRespondException(reqType, e);
			this.close();
			return;
		}
		catch (Exception e)
		{
			logUncheckedThrowable(e);
			this.close();
			return;
		}
		
		// The TLS handshake records travel inside PRE_LOGIN packets. Each client packet's payload
		// is fed to the TLS engine and the engine's answer goes back in a new PRE_LOGIN packet.
		// The loop stops as soon as the next packet's first byte is no longer the PRE_LOGIN type,
		// which is the first packet after the handshake.
		if (State.SSL_NEG.equals(state))
		{
			// Handshake Preparation
			try
			{
				// Step 1: Create TLS from TCP
				this.socket.startTlsTunnel();
				
				// Step 2: Transmit TLS record on TDS frame
				while (PacketHeader.Type.PRE_LOGIN.getValue().intValue() == (this.socket.peekFirstByte() & 0x000000FF))
				{
					// 2.1 Read message from client
					r = new PacketReader(this);
					// The & 0xFF in the loop condition turns the signed byte into an unsigned int
					// so it can be compared with the type value; for example (byte)0x90 reads as
					// -112 without the mask and as 144 with it.
					inPreLogin = r.read(new PreLogin(this));
					byte[] tlsRep = this.socket.tlsExchange(inPreLogin.getSslPayload());
					
					// 2.2 Write message to client
					PacketHeader outHeader = new PacketHeader();
					// The header is built by hand because createResponsePacketHeader marks replies
					// as TABULAR, while handshake replies must carry the PRE_LOGIN type.
					outHeader.setType(PacketHeader.Type.PRE_LOGIN);
					outHeader.setStatus(new GenUByte(PacketHeader.StatusFlag.NORMAL.getValue()));
					outHeader.setLength(new GenUShort((short) PacketHeader.SIZE));
					outHeader.setSPID(new GenUShort(this.spid));
					outHeader.setPacketID(new GenUByte((byte) 1));
					outHeader.setWindow(GenNull.NULL);

					w = new PacketWriter(this, outHeader);
					outPreLogin = new PreLogin(this);
					outPreLogin.setSslPayload(tlsRep);
					w.write(outPreLogin);

					outHeader.setStatus(new GenUByte(PacketHeader.StatusFlag.EOM.getValue()));
					w.flush();
				}

				// Step 3: Set secure flag for TLS connection
				this.socket.setTlsEnabled(true);
			}
			catch (IOException e)
			{
				logRequestException(reqType, e);
				this.close();
				return;
			}
			catch (Exception e)
			{
				logUncheckedThrowable(e);
				this.close();
				return;
			}		
		}
		
		// Reached both after a plain prelogin and after a completed TLS handshake; every failure
		// path above has already returned with the session closed.
		state = State.LOGIN_READY;
	}

	/**
	 * Reads LOGIN7 and authenticates by SPNEGO, by federated token, or by user name and password.
	 * It then opens the user JDBC connection, sends the login response tokens, builds or borrows
	 * the metadata database and catalog, and sets LOGGED_IN last. Every failure closes the
	 * session; failures in the JDBC connection or the post-login setup also send a LOGIN_FAILED or
	 * POST_LOGIN_FAILED error first. The outcome is logged to the session and request logs.
	 */
	private void doLogin()
	{
		if (LOG.isTraceEnabled()) LOG.trace(String.format("%s: %s.", this, "doLogin"));

		Timestamp ts0 = new Timestamp(System.currentTimeMillis());
		// Takes a request-log id even for login, so the first statement of the session gets the
		// next value.
		int stmtId = stmtSeq++;
		
		PacketReader r = null;
		Login7 login7 = null;
		PacketHeader.Type reqType = null;
		try
		{
			r = new PacketReader(this);
			reqType = r.getHeader().getType();
			if (!checkMessageType(reqType))
			{
				this.close();
				return;
			}
			login7 = r.read(new Login7(this));
			// Recorded before authentication so it is available however the login ends.
			appName = login7.getAppName();
		}
		catch (PacketRWException | IOException e)
		{
			logSessionLogon(e);
			logRequestException(reqType, e);
			this.close();
			return;
		}
		catch (Exception e)
		{
			logSessionLogon(e);
			logUncheckedThrowable(e);
			this.close();
			return;
		}
		
		Properties info = new Properties();
		info.setProperty("Server", ((JdbcDataSourceConfiguration.Server) JdbcDataSourceConfiguration.getInstance().getServers().get(0)).getName());
		String domain = null;
		// The state is set before authentication starts because checkMessageType in
		// sspiAuthenticate accepts SSPI packets only in SPNEGO_NEG, and the one in fedAuthenticate
		// accepts FED_AUTH_TOKEN only in FED_AUTH_READY.
		if (login7.intSecurity()) // SPNEGO / Security
		{
			this.state = State.SPNEGO_NEG;
			SSPIResult result = sspiAuthenticate(login7, reqType);
			// A null result, or one with no GSS context, means authentication failed;
			// sspiAuthenticate has already logged the reason, and close() does nothing more when
			// it already ran there.
			if (result == null || result.gssContext == null)
			{
				this.close();
				return;
			}

			loginUser = result.clientName;
			// Kerberos succeeded but the gateway returned no passport cookie. The JDBC connection
			// cannot be opened without it, so the client is sent LOGIN_FAILED naming the user.
			if (result.camPass == null)
			{
				ErrorStream es = ErrorStream.getInstance(
						 SqlSession.this,
						 ErrorStream.Number.LOGIN_FAILED,
						 ((domain == null ? "" : domain + "\\") + loginUser));
				LOG.error(String.format("%s: %s", this, es.getMsgText()));
				sendError(es);
				this.close();
				return;
			}

			// With integrated login the driver receives the passport instead of a password.
			info.setProperty("cam_passport", result.camPass);
		}
		else if (login7.getFedAuth() != null) //Azure Federation Authentication
		{
			this.state = State.FED_AUTH_READY;
			FedAuthResult result = fedAuthenticate(login7, reqType);
			
			if (result == null || result.jwt == null)
			{
				this.close();
				return;
			}
			
			loginUser = (String) result.jwt.getClaims().get("upn");
			// Federated logins pass the JSON from getTspToken() to the driver in place of a
			// password.
			info.setProperty("norrirex_tsp", result.getTspToken());
		}
		else
		{
			// SQL-credential login: the user name is trimmed and the password characters go
			// straight to the driver as PWD.
			loginUser = login7.getUserName().trim();
			info.setProperty("PWD", new String(login7.getPassword()));
		}

		try
		{
			//To handle explicit initial database/catalog property in login msg. databaseName equals to login name if the field is null or empty
			jDatabaseName = login7.getInitDatabase() == null || login7.getInitDatabase().length() == 0 ? loginUser : login7.getInitDatabase();
			
			info.setProperty("Server", ((JdbcDataSourceConfiguration.Server) JdbcDataSourceConfiguration.getInstance().getServers().get(0)).getName());
			info.setProperty("UID", loginUser);
			info.setProperty("Database", jDatabaseName);
			// Any property set above (PWD, cam_passport or norrirex_tsp) travels with UID,
			// Database and Server in the same Properties object. An SQLException here becomes
			// LOGIN_FAILED for the client.
			this.initJConnection(info);
		}
		catch (SQLException e)
		{
			logSessionLogon(e);
			ErrorStream es = ErrorStream.getInstance(
					 SqlSession.this,
					 ErrorStream.Number.LOGIN_FAILED,
					 ((domain == null ? "" : domain + "\\") + loginUser));
			logError(es.toString(), e);
			sendError(es);
			this.close();
			return;
		}
		catch (Exception e)
		{
			logSessionLogon(e);
			logUncheckedThrowable(e);
			this.close();
			return;
		}
		
		try
		{
			// The login reply is one message: the database change (reported from master), the
			// collation, the language, LoginAck, the packet size change and a final Done.
			PacketHeader outHeader = createResponsePacketHeader();

			PacketWriter w = new PacketWriter(this, outHeader);
			w.write(new EnvChange(this, EnvChange.Type.DATABASE, "master", this.jDatabaseName));
			w.write(Info.getInstance(this, Info.Number.CHANGE_DATABASE, (byte) 2, this.jDatabaseName));
			w.write(new EnvChange(this, EnvChange.Type.SQL_COLLATION, (Collation) null, SqlServer.COLLATION));
			w.write(new EnvChange(this, EnvChange.Type.LANGUAGE, (GenBVarChar) null, new GenBVarChar("us_english")));
			w.write(Info.getInstance(this, Info.Number.CHANGE_LANGUAGE, (byte) 1, "us_english"));
			w.write(new LoginAck(this, login7.getSqlInterface()));
			// TODO: 7. SQL Engine call - if error, send error, must close for escalation
			// TODO: 8. IF security, send notice - I18N ERRORSTREAM.
			int newPacketSize = Math.max((int) login7.getPacketSize().longValue(), packetSize);
			// The EnvChange is written while packetSize still holds the old value, so the client
			// sees old and new sizes. The new size is the larger of the two: a client asking for
			// 8000 gets 8000, while one asking for 512 stays at 4096.
			w.write(new EnvChange(this, EnvChange.Type.PACKET_SIZE, String.valueOf(packetSize), String.valueOf(newPacketSize)));
			packetSize = newPacketSize;

			Done done = new Done(this);
			done.setStatusFlag((short) 0x0000);
			w.write(done);
			outHeader.setStatus(new GenUByte(PacketHeader.StatusFlag.EOM.getValue()));
			w.flush();
			
			logSessionLogon(null);
		}
		catch (PacketRWException | IOException e)
		{
			logSessionLogon(e);
			logRespondException(reqType, e);
			this.close();
			return;
		}		
		catch (Exception e)
		{
			logSessionLogon(e);
			logUncheckedThrowable(e);
			this.close();
			return;
		}
		
		try
		{
			// The metadata database name is SQL_ + user + "__" + database with non-word characters
			// replaced; user "a.b" with database "Sales" gives "SQL_a_b__Sales".
			mdDatabaseName = String.format("%s__%s", this.loginUser, this.jDatabaseName);
			mdDatabaseName = USER_DB_NAME_NORM.matcher(mdDatabaseName).replaceAll("_");
			mdDatabaseName = "SQL_" + mdDatabaseName;

			// The order matters: the metadata database is filled from jConn's metadata, and the
			// catalog builder reads from mdConn, so jConn must exist first and mdConn before
			// populateCatalog.
			this.initMdConnection();
			this.populateCatalog();
			
			// SPID is stored as the expression CAST(<spid> AS smallint), so the value has the
			// smallint type rather than a plain integer literal.
			CastExpression spid = new CastExpression();
			spid.setLeftExpression(new LongValue(this.spid));
			ColDataType cdt = new ColDataType();
			cdt.setDataType("smallint");
			spid.setType(cdt);
			userValues.put("SPID", spid);
			
			// LOGGED_IN is set only after the catalog is ready, and the producer loop starts on
			// this state, so no request is read before the session can answer it.
			state = State.LOGGED_IN;
		}
		catch (SQLException e)
		{
			LOG.error(this + " : " + e.getMessage(), e);
			sendError(ErrorStream.getInstance(this, ErrorStream.Number.POST_LOGIN_FAILED));
			this.close();
		}
		catch (Exception e)
		{
			logUncheckedThrowable(e);
			this.close();
		}

		if (State.LOGGED_IN.equals(this.state))
		{
			if (LOG.isDebugEnabled()) LOG.debug(String.format(
					 "%s: User '%s' successfully logged in, spid = '%s', catalog db = '%s', user db = '%s'.",
					 this, this.loginUser, this.spid, this.mdDatabaseName, this.jDatabaseName));
			if (REQUEST_LOG.isEnabled()) REQUEST_LOG.log(this, stmtId, "doLogin", ts0, new Timestamp(System.currentTimeMillis()), "", "Login successful", "");
		}
		else
		{
			if (LOG.isDebugEnabled()) LOG.debug(String.format(
					 "%s: User '%s' login failed, spid = '%s', catalog db = '%s', user db = '%s'.",
					 this, this.loginUser, this.spid, this.mdDatabaseName, this.jDatabaseName));
			if (REQUEST_LOG.isEnabled()) REQUEST_LOG.log(this, stmtId, "doLogin", ts0, new Timestamp(System.currentTimeMillis()), "", "Login failed", "");
		}
	}

	/**
	 * Runs the server side of Kerberos/SPNEGO under the server's Subject, using the token from
	 * LOGIN7 and up to two more SSPI round trips. It then acts for the user through the delegated
	 * credential to get a Negotiate token for the HTTP gateway, and calls the gateway to get the
	 * passport cookie. Returns null when the GSS exchange fails (the session is then closed), and
	 * a result with camPass null when a later step fails.
	 */
	private SSPIResult sspiAuthenticate(Login7 login7, PacketHeader.Type reqType)
	{
		SSPIResult result;
		try
		{
			result = Subject.doAs(SqlServer.getSubject(), new PrivilegedExceptionAction<SSPIResult>()
			{
				public SSPIResult run() throws GSSException, SQLException
				{
					SSPIResult result = new SSPIResult();

					GSSContext gssContext = GSSManager.getInstance().createContext(SqlServer.getCredential());
					result.gssContext = gssContext;

					byte[] clientToken = login7.getSSPI();
					byte[] serverToken = null;
					// At most three acceptSecContext calls are made. If the context is still not
					// established after them, the SQLException below escapes run(), arrives
					// wrapped in PrivilegedActionException, and is logged through
					// logUncheckedThrowable because its cause is not a GSSException.
					for (int i = 0; i < 3; i++)
					{
						serverToken = gssContext.acceptSecContext(clientToken, 0, clientToken.length);

						if (gssContext.isEstablished())
						{
							break;
						}
						else
						{
							try
							{
								// Each unfinished round sends the server's token to the client in
								// an SSPI message and waits for the client's reply.
								PacketHeader outHeader = createResponsePacketHeader();
								PacketWriter w = new PacketWriter(SqlSession.this, outHeader);
								SSPI sspi = new SSPI(SqlSession.this);
								sspi.setSSPI(new GenUSVarByte(serverToken));
								w.write(sspi);
								outHeader.setStatus(new GenUByte(PacketHeader.StatusFlag.EOM.getValue()));
								w.flush();
							}
							catch (PacketRWException | IOException e)
							{
								logRespondException(reqType, e);
								SqlSession.this.close();
								return result;
							}
							catch (Exception e)
							{
								LOG.error(this + ": " + e.getMessage(), e);
								SqlSession.this.close();
								return result;
							}

							try
							{
								PacketReader r = new PacketReader(SqlSession.this);
								PacketHeader.Type ht = r.getHeader().getType();
								if (!checkMessageType(ht))
								{
									SqlSession.this.close();
									return result;
								}
								// The reply body is taken whole as the next client token: the
								// packet length from the header minus the header size.
								clientToken = r.readBytes(r.getHeader().getLength().intValue() - PacketHeader.SIZE);
							}
							catch (PacketRWException | IOException e)
							{
								logRequestException(reqType, e);
								SqlSession.this.close();
								return result;
							}
							catch (Exception e)
							{
								LOG.error(this + ": " + e.getMessage(), e);
								SqlSession.this.close();
								return result;
							}
						}
					}

					if (gssContext.isEstablished())
					{
						// The source name is the client principal, for example user@REALM, from
						// which setClientFQN derives the bare login name.
						result.setClientFQN(gssContext.getSrcName().toString());
						if (LOG.isDebugEnabled())
						{
							LOG.debug(String.format(
									 "%s: Successfully authenticated user %s.",
									 SqlSession.this,
									 result.clientFQN));
						}
					}
					else
					{
						throw new SQLException("Could not authenticate user based on initial SSPI token.");
					}

					return result;
				}
			});
		}
		catch (PrivilegedActionException pae)
		{
			// GSS failures are logged as authentication failures with the client's address; any
			// other cause, including the three-round limit above, is logged as an unexpected
			// error.
			if (pae.getCause() instanceof GSSException)
			{
				String msg = String.format(
						 "%s: Failed to authenticate client from %s.",
						 this, this.socket.getSocket().getRemoteSocketAddress());
				logError(msg, (GSSException) pae.getCause());
			}
			else
			{
				logUncheckedThrowable(pae.getException());
			}
			this.close();
			return null;
		}
		
		URL gateway = ((CognosDataSourceConfiguration.Server) JdbcDataSourceConfiguration.getInstance().getServers().get(0)).getGateway();
		byte[] negoToken = null;
		try
		{
			// A Subject for the authenticated client lets the context below use the credential the
			// client delegated, so the gateway sees the user rather than the server.
			Subject client = GSSUtil.createSubject(result.gssContext.getSrcName(), null);
			negoToken = Subject.doAs(client, new PrivilegedExceptionAction<byte[]>()
			{
				@Override
				public byte[] run() throws Exception
				{
					// The variable names identify these as the SPNEGO and Kerberos V5 mechanism
					// identifiers; the target name is canonicalised through both.
					Oid spnegoOid = new Oid("1.3.6.1.5.5.2");
					Oid krb5Oid = new Oid("1.2.840.113554.1.2.2");
					GSSManager manager = GSSManager.getInstance();
					// The service name is HTTP/ followed by the gateway URL's host and optional
					// port.
					GSSName spn = manager.createName(String.format("HTTP/%s", gateway.getAuthority()), null);
					GSSContext context = manager.createContext(
							 spn.canonicalize(spnegoOid).canonicalize(krb5Oid),
							 spnegoOid,
							 result.gssContext.getDelegCred(),
							 GSSContext.INDEFINITE_LIFETIME);
					context.requestMutualAuth(false);
					context.requestConf(true);
					context.requestInteg(true);
					// An empty input token starts the initiator side and yields the first token,
					// which is all a Negotiate Authorization header needs.
					return context.initSecContext(new byte[]{}, 0, 0);
				}						
			});
		}
		catch (GSSException | PrivilegedActionException e)
		{
			// A failure here still returns the result, with camPass null, so doLogin answers
			// LOGIN_FAILED instead of dropping the connection silently.
			String err = String.format(
					"%s: Failed to create negotiate token on hehalf of user %s. Exception: %s",
					this, result.clientFQN, e.getMessage());

			logError(err, e);
			return result;
		}

		try (CloseableHttpClient  clt = HttpClientUtil.getBuilder().build())
		{
			HttpClientContext ctx = HttpClientContext.create();
			// A fresh cookie store per call collects the cookies the gateway sets, where the
			// passport is then looked up.
			ctx.setCookieStore(new BasicCookieStore());

			HttpGet httpGet = new HttpGet(gateway.toString());
			httpGet.setHeader("Authorization", "Negotiate " +
					Base64.getEncoder().encodeToString(negoToken));

			try (CloseableHttpResponse rsp = clt.execute(httpGet, ctx))
			{
				if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					String camPassport = null;
					// The first cookie whose name matches cam_passport, ignoring case, is used.
					for (Cookie c : ctx.getCookieStore().getCookies())
					{
						if ("cam_passport".equalsIgnoreCase(c.getName()))
						{
							camPassport = c.getValue();
							break;
						}
					}

					if (camPassport == null)
					{
						LOG.error(String.format("%s: Cannot get cookie %s from gateway %s.", this, "cam_passport", gateway));
					}
					else
					{
						if (LOG.isDebugEnabled()) LOG.debug(String.format("%s: Successfully logged in user %s to Cognos gateway %s.", this, result.clientFQN, gateway));
					}
					// Stored even when null; doLogin treats a null passport as a failed login.
					result.camPass = camPassport;
				}
				else
				{
					// A non-200 response leaves camPass null, which doLogin turns into
					// LOGIN_FAILED.
					LOG.error(String.format(
							 "%s: Unexpected HTTP status code %s returned from Cognos gateway %s.",
							 this, rsp.getStatusLine().getStatusCode(), gateway));
				}
			}
		}
		catch (IOException ioEx)
		{
			String err = String.format("%s: Failed to login Cognos gateway %s", this, gateway);
			logError(err, ioEx);
		}
			
		return result;
	}
	
	/**
	 * Sends FEDAUTHINFO with the token service address and the resource name, reads the
	 * FED_AUTH_TOKEN reply, and verifies its JWT through the key set provider. Transport failures
	 * close the session and return a result without a JWT. A token whose audience differs from
	 * FED_AUTH_SPN throws SecurityException, which doLogin does not catch, so the producer
	 * thread's Throwable handler logs it and closes the session.
	 */
	private FedAuthResult fedAuthenticate(Login7 login7, PacketHeader.Type reqType)
	{
		FedAuthResult result = new FedAuthResult();

		PacketReader r = null;
		FedAuthToken fedAuth = null;

		try
		{
			PacketHeader outHeader = createResponsePacketHeader();
			
			PacketWriter w = new PacketWriter(this, outHeader);
			FedAuthInfo fedAuthInfo = new FedAuthInfo(this);
			// TODO: Auto fetch Security token service url and service pricipal name
			fedAuthInfo.setStsUrl("https://login.windows.net/TENANT_ID_PLACEHOLDER");
			fedAuthInfo.setSpn(FED_AUTH_SPN);
			w.write(fedAuthInfo);
			
			outHeader.setStatus(new GenUByte(PacketHeader.StatusFlag.EOM.getValue()));
			w.flush();
			
		} catch (PacketRWException | IOException e)
		{
			logRespondException(reqType, e);
			this.close();
			return result;
		}

		try
		{
			// Reading the token must follow the flush above, since the client sends it only after
			// receiving FEDAUTHINFO.
			r = new PacketReader(this);
			reqType = r.getHeader().getType();
			if (!checkMessageType(reqType))
			{
				this.close();
				return result;
			}
			fedAuth = r.read(new FedAuthToken(this));
		}
		catch (PacketRWException | IOException e)
		{
			logRequestException(reqType, e);
			this.close();
			return result;
		}
		catch (Exception e)
		{
			logUncheckedThrowable(e);
			this.close();
			return result;
		}

		byte[] b = fedAuth.getToken().getBytes();
		// The token arrives as UTF-16LE text and is decoded before parsing.
		String jwtStr = StandardCharsets.UTF_16LE.decode(ByteBuffer.wrap(b)).toString();
		result.jwt = JWT.parse(jwtStr, AzureJWTSignatureProvider.getInstance());
		// The aud claim must equal the resource name exactly, which rejects tokens issued for any
		// other resource.
		if (!FED_AUTH_SPN.equals(result.jwt.getClaims().get("aud")))
		{
			throw new SecurityException(String.format("The jwt is issued for '%s', not for '%s'.", result.jwt.getClaims().get("aud"), FED_AUTH_SPN));
		}

		return result;
	}
	
	/**
	 * Executes every statement of a SQL batch in order, each answered as its own end-of-message
	 * reply. Comments are removed and the text is split first. sp_set_session_context calls are
	 * acknowledged without running, sp_executesql wrappers are unwrapped, SELECTs run with their
	 * own column metadata, and SETs are handled locally. The first failure is logged and rethrown,
	 * which abandons the remaining statements; the consumer thread then sends
	 * QUERY_EXECUTION_FAILED.
	 */
	private void doSqlBatch(SqlBatch sqlBatch) throws SQLException, PacketRWException, IOException
	{
		// Every batch is written in XML form, with a time stamp, to the server's query trace log
		// before it is processed.
		SqlServer.qtLog.println(String.format("\n%tT\n%s", new Date(), sqlBatch.toXml()));
		
		if (LOG.isTraceEnabled()) LOG.trace(String.format("%s: %s( %s ).", this, "doSqlBatch", sqlBatch));

		String queries = sqlBatch.getSqlText().getString().trim();
		if (LOG.isDebugEnabled()) LOG.debug(String.format("%s: %s, queries = '%s'.", this, "doSqlBatch", queries));
		
		// Comments are stripped before splitting so that separators inside a comment cannot split
		// a statement.
		queries = SQLUtils.removeComments(queries);
		List<String> queriesList = SQLUtils.splitStatements(queries);

		for (int i = 0; i < queriesList.size(); i++)
		{
			String query = queriesList.get(i);
			
			Timestamp ts0 = new Timestamp(System.currentTimeMillis());
			int stmtId = stmtSeq++;
			String resp = null;
			
			PacketHeader ph = createResponsePacketHeader();
			// Unlike other replies, EOM is set before writing, since everything written for this
			// one statement forms a complete message.
			ph.setStatus(new GenUByte(PacketHeader.StatusFlag.EOM.getValue()));
			
			PacketWriter w = new PacketWriter(this, ph);

			try
			{
				if (LOG.isDebugEnabled())
				{
					LOG.debug(String.format("%s: %s, query = %s.", this, "doSqlBatch", query));
				}
				
				// Determine if this is a sp_set_session_context query
				// sys.sp_set_session_context query is within the batch but needs
				// to be skipped
				if (shouldSkipQuery(query))
				{
					// Note that multiple queries can be included in a
					// SQL Server Batch, so we need to determine if this query is
					// the final query.
					boolean isLastQuery = (i == queriesList.size() - 1);
					
					// This will return a DoneProc msg with status flag of 00 if
					// the query to be skipped is the last query, and a status
					// flag of 01 if not
					AbstractDone returnStatus = getReturnStatusForSkippedQuery(query, isLastQuery);
					// Check the return status value (Done message)
					if (returnStatus != null)
					{
						w.write(returnStatus);
						w.flush();
						
						if (LOG.isDebugEnabled())
						{
							String template = "%s: Query has been skipped, query = %s";
							String msg = String.format(template, this, query);
							LOG.debug(msg);
						}
						
						// Done processing this Query
						continue;
					}
				}
				
				//Check to see if this is a EXEC(UTE) sp_executesql statement, if so, extract the actual SQL being submitted 
				Matcher m = EXECUTE_SP_EXECUTESQL_P.matcher(query);
				// Unwraps the SQL text and turns doubled quotes back into single ones: exec
				// sp_executesql N'select ''x''' becomes select 'x'.
				if (m.matches()) query = m.group(1).replaceAll("''", "'");
	
				AStatement aStmt = this.parseStatement(query);
				switch (aStmt.getType())
				{
					case SELECT:
					{
						// Batch SELECTs send their own column metadata, and a DONE token closes
						// each result.
						int rowCount = this.executeSelectStatement(w, new SimpleStatementWrapper(stmtId, aStmt), true, AbstractDone.createInstance(this, Token.DONE));
						resp = "select " + rowCount;
						break;
					}
					
					case SET:
						this.executeSetStatement(w, (SetStatement) aStmt, AbstractDone.createInstance(this, Token.DONE));
						resp = "set";
						break;
						
					// TODO:case other types
					
					default:
						// Any other statement type aborts the batch, including the statements
						// still to come after it.
						throw new SQLException(String.format("%s: Unexpected statement type '%s'. %s", this, aStmt.getType(), aStmt));
				}
				
				w.flush();
				if (REQUEST_LOG.isEnabled()) REQUEST_LOG.log(this, stmtId, "doSqlBatch", ts0, new Timestamp(System.currentTimeMillis()), query, resp, "");
			}
			catch (SQLException | PacketRWException | IOException e)
			{
				// The failure is logged against this statement's id and rethrown unchanged to the
				// consumer loop.
				if (REQUEST_LOG.isEnabled()) REQUEST_LOG.log(this, stmtId, "doSqlBatch", ts0, new Timestamp(System.currentTimeMillis()), query, "Error", e.getMessage());
				throw e;
			}
		}
	}
	
	/**
	 * Handles an RPC either by well-known ProcID (sp_executesql and sp_prepexec are run, the
	 * others are refused) or by procedure name, which is run as a stored procedure on the metadata
	 * connection. The reply is one message: any result tokens, then ReturnStatus, then the new
	 * handle as a ReturnValue for sp_prepexec, then a closing DoneProc. EOM is set only at the
	 * end.
	 */
	private void doRPC(RPC rpc) throws SQLException, PacketRWException, IOException
	{
		if (LOG.isTraceEnabled()) LOG.trace(String.format(
				 "%s: %s, %s(%s).", this, "doRPC",
				 rpc.getProcID() != null ? rpc.getProcID().name() : String.valueOf(rpc.getProcName()), rpc.getParameters()));
		
		SqlServer.qtLog.println(String.format("\n%tT\n%s", new Date(), rpc.toXml()));
		int stmtId = stmtSeq++;

		PacketHeader ph = createResponsePacketHeader();
		PacketWriter w = new PacketWriter(this, ph);
		
		List<RPC.ParameterData> rpcParams = rpc.getParameters();
		ReturnValue returnValue = null;
		DoneProc doneProc = null;
		
		RPC.ParameterData pd = null;
		String query = null;
		String paramDecls = null;
		if (rpc.getProcID() != null)
		{
			PreparedStatementWrapper stmtWrap = null;
			
			switch (rpc.getProcID())
			{
				case Sp_ExecuteSql:
					// Prepare parameterized classes
					{
						// sp_executesql parameters: 0 is the statement text, 1 the optional
						// declarations, the rest the values. spPrepare already writes the column
						// metadata for a SELECT, which is why spExecute is then called with
						// includeColMetaData false, so the metadata is not sent twice.
						pd = rpcParams.get(0);
						query = pd.getValue().stringValue();
							
						stmtWrap = spPrepare(w, stmtId, query);
						if (rpcParams.size() >= 2)
						{
							pd = rpcParams.get(1);
							paramDecls = (pd != null && pd.getValue() != null) ? pd.getValue().stringValue() : null;
							stmtWrap.declareParams(paramDecls);
						}
						
						// Handles count up from 1: the first prepared statement of a session gets
						// 1, the next 2.
						synchronized(handleSeq)
						{
							handleSeq.setValue(handleSeq.intValue() + 1);
							stmtWrap.handle = new SqlInt(handleSeq.intValue());
						}
						handleMap.put(stmtWrap.handle, stmtWrap);
						
						// When only the statement text was sent, min(2, 1) gives subList(1, 1), an
						// empty list, instead of an out-of-range error.
						stmtWrap.setParamData(rpcParams.subList(Math.min(2, rpcParams.size()), rpcParams.size()));
						this.spExecute(w, stmtWrap, false);
						break;
					}

				case Sp_Prepare:
					// Prepare a parameterized SQL statement
					throw new SQLException(String.format("Unsupported ProcID %s.", rpc.getProcID()));
										
				case Sp_Execute:
					// Execute a prepared SQL statement
					throw new SQLException(String.format("Unsupported ProcID %s.", rpc.getProcID()));
										
				case Sp_PrepExec:
					// Prepare and execute a parameterized SQL statement, returning the handle as a ReturnValue
					{
						// sp_prepexec parameters: 0 is the handle output, 1 the declarations, 2
						// the statement text, and 3 onwards the values.
						pd = rpcParams.get(2);
						query = pd.getValue().stringValue();
						
						pd = rpcParams.get(1);
						paramDecls = (pd != null && pd.getValue() != null) ? pd.getValue().stringValue() : null;
						
						stmtWrap = this.spPrepare(w, stmtId, query);
						stmtWrap.declareParams(paramDecls);
						
						synchronized(handleSeq)
						{
							handleSeq.setValue(handleSeq.intValue() + 1);
							stmtWrap.handle = new SqlInt(handleSeq.intValue());
						}
						
						handleMap.put(stmtWrap.handle, stmtWrap);
						
						stmtWrap.setParamData(rpcParams.subList(3, rpcParams.size()));						
						this.spExecute(w, stmtWrap, false);
						
						returnValue = new ReturnValue(this);
						pd = rpcParams.get(0);
						if (pd != null)
						{
							// The ReturnValue copies name and type from the client's parameter 0
							// and carries the new handle, so the client can tie the output value
							// to its handle variable.
							returnValue.setParamOrdinal(new GenUShort((short) 0));
							returnValue.setParamName(pd.getName());
							returnValue.setStatus(ReturnValue.Status.OUTPUT);
							returnValue.setUserType(new GenULong(0));
							returnValue.setTypeInfo(pd.getTypeInfo());
							returnValue.setValue(stmtWrap.handle);
						}
						
						break;
					}
			
				case Sp_PrepExecRpc:
					// Prepare, execute, and unprepare an SQL statement that has been built with Remote Procedure Call (RPC) parameters
					throw new SQLException(String.format("Unsupported ProcID %s.", rpc.getProcID()));
										
				case Sp_Unprepare:
					// Remove a prepared statement
					throw new SQLException(String.format("Unsupported ProcID %s.", rpc.getProcID()));
					
				default:
					// TODO: I18N
					throw new SQLException(String.format("Unsupported ProcID %s.", rpc.getProcID()));
			}
		}
		else
		{
			CallableStatementWrapper stmtWrap = null;
			String procName = rpc.getProcName().getString();
			Column col = null;
			
			try
			{
				// The procedure name is parsed as a column reference, so "dbo.myproc" yields table
				// "dbo" and column "myproc", while a bare name has no table and spPrepare then
				// assumes schema sys.
				col = (Column) CCJSqlParserUtil.parseExpression(procName);
			}
			catch (JSQLParserException e)
			{
				throw new SQLException(String.format("Invalid proc name %s.", procName), e);
			}

			stmtWrap = this.spPrepare(w, stmtId, col.getTable() == null ? null : col.getTable().getName(), col.getColumnName());
			stmtWrap.setParamData(rpcParams);
			// Column metadata is sent with each result because nothing was sent while the call was
			// prepared.
			this.spExecute(w, stmtWrap, true);
		}

		ReturnStatus returnStatus = new ReturnStatus(this);
		w.write(returnStatus);

		if (returnValue != null)
		{
			w.write(returnValue);
		}

		// A DoneProc with status 0 and command SP ends every RPC reply.
		doneProc = (DoneProc) AbstractDone.createInstance(this, Token.DONE_PROC);
		doneProc.setStatusFlag((short) 0x0000);
		doneProc.setCurCmd(AbstractDone.Command.SP);
		w.write(doneProc);

		ph.setStatus(new GenUByte(PacketHeader.StatusFlag.EOM.getValue()));
		w.flush();
	}

	/**
	 * Acknowledges an attention. By the time this runs, the producer has already dropped queued
	 * requests and told listeners, which cancel any running statement. A stmtSeq value is used
	 * whether or not the reply succeeds, and the logged start and end times are taken at the same
	 * moment.
	 */
	private void doAttention(Attention attention) throws PacketRWException, IOException
	{
		// Acknowledge the attention request with a DONE token
		// carrying the attention flag (0x0020).
		try
		{
			PacketHeader ph = createResponsePacketHeader();
						
			PacketWriter w = new PacketWriter(this, ph);

			Done done = new Done(this);
			done.setStatusFlag((short) 0x0020);

			w.write(done);
			ph.setStatus(new GenUByte(PacketHeader.StatusFlag.EOM.getValue()));

			w.flush();
			if (REQUEST_LOG.isEnabled()) REQUEST_LOG.log(this, stmtSeq++, "doAttention", new Timestamp(System.currentTimeMillis()), new Timestamp(System.currentTimeMillis()), "", "", "");
		}
		catch (PacketRWException | IOException e)
		{
			if (REQUEST_LOG.isEnabled()) REQUEST_LOG.log(this, stmtSeq++, "doAttention", new Timestamp(System.currentTimeMillis()), new Timestamp(System.currentTimeMillis()), "", "Error", "");
			throw e;
		}
	}
	
	/* internal and utility methods */	
	private AStatement parseStatement(String query) throws SQLException
	{
		// A new parser per statement, with a select modifier bound to this session, lets each
		// parse use the current session.
		StatementParser stmtParser = new StatementParser();
		stmtParser.setSelectStatementModifier(new SqlSelectStatementModifier(this));
		AStatement aStmt = stmtParser.parseStatement(this, query);
		if (LOG.isDebugEnabled()) LOG.debug(String.format("%s: parsed sqlStmt = %s.", this, aStmt));
		
		return aStmt;
	}

	/**
	 * Binds, executes and streams one SELECT, then writes the given done token with the row count.
	 * The wrapper is a listener during execution so an attention can cancel it. A
	 * SimpleStatementWrapper is prepared here, while a PreparedStatementWrapper brings a statement
	 * prepared earlier and gets its values bound. The result set and statement are closed in all
	 * cases, and the row count is returned.
	 */
	private int executeSelectStatement(PacketWriter w, StatementWrapper stmtWrap, boolean includeColMetaData, AbstractDone done) throws SQLException, PacketRWException, IOException
	{
		if (LOG.isTraceEnabled()) LOG.trace(String.format("%s: %s( %s, %s ).", this, "executeSelectStatement", w, stmtWrap));

		this.reqListeners.add(stmtWrap);
		int rowCount = -1;
		try
		{
			PreparedStatement jStmt = null;
			ResultSet rs = null;
			boolean bJConn = false;
			
			try
			{
				if (stmtWrap instanceof SimpleStatementWrapper)
				{
					jStmt = this.prepareStatement((SelectStatement) stmtWrap.aStmt);
					stmtWrap.jStmt = jStmt;
				}
				else if (stmtWrap instanceof PreparedStatementWrapper)
				{
					jStmt = (PreparedStatement) stmtWrap.jStmt;
					List<RPC.ParameterData> paramTypeInfos = ((PreparedStatementWrapper)stmtWrap).paramTypeInfos;
					List<RPC.ParameterData> paramData = ((PreparedStatementWrapper)stmtWrap).paramData;
					RPC.ParameterData data = null;
					
					// Values that carry a name are indexed by it. For each declared parameter, a
					// value with the same name wins; otherwise the value at the same position is
					// used, so paramData must hold at least as many entries as there are
					// declarations.
					Map<String, RPC.ParameterData> paramDataMap = new HashMap<>();
					for (RPC.ParameterData pd : paramData)
					{
						if (pd.getName() != null && pd.getName().getString() != null && pd.getName().getString().length() > 0)
						{
							paramDataMap.put(pd.getName().getString(), pd);
						}
					}
					
 					//Set parameter values
					for (int paramPos  = 1; paramPos <=  paramTypeInfos.size(); paramPos++)
					{
						RPC.ParameterData paramInfo = paramTypeInfos.get(paramPos - 1);
						data = paramData.get(paramPos - 1);
						
						if (paramInfo.getName() != null && paramInfo.getName().getString() != null && paramInfo.getName().getString().length() > 0)
						{
							RPC.ParameterData tmpPD = paramDataMap.get(paramInfo.getName().getString());
							if (tmpPD != null) data = paramDataMap.get(paramInfo.getName().getString());
						}
						
						Object value = data.getValue();
						TypeInfo ti = paramInfo.getTypeInfo();
						// The declared type decides the JDBC setter, and each value is cast to the
						// matching wrapper class, so a value of another class fails with
						// ClassCastException.
						switch (ti.getType())
						{
							case BITTYPE: // Bit
								if (data.getValue() != null) jStmt.setBoolean(paramPos, ((SqlBit) value).booleanValue());
								break;
							case INT1TYPE: // TinyInt								
								if (data.getValue() != null) jStmt.setByte(paramPos, ((SqlTinyInt) value).byteValue());
								break;
							case INT2TYPE: // SmallInt
								if (data.getValue() != null) jStmt.setShort(paramPos, ((SqlSmallInt) value).shortValue());
								break;
							case INT4TYPE: // INT
								if (data.getValue() != null) jStmt.setInt(paramPos, ((SqlInt) value).intValue());
								break;
							case INT8TYPE: // BigInt
								if (data.getValue() != null) jStmt.setLong(paramPos, ((SqlBigInt) value).longValue());
								break;
							case FLT4TYPE: // real
								if (data.getValue() != null) jStmt.setFloat(paramPos, ((SqlReal) value).floatValue());
								break;	
							case FLT8TYPE: // float
								if (data.getValue() != null) jStmt.setDouble(paramPos, ((SqlFloat) value).doubleValue());
								break;
							case DATETIM4TYPE: // smallDate
							case DATETIMETYPE: // date
								if (data.getValue() != null) jStmt.setTimestamp(paramPos, ((SqlDatetime) value).timestampValue());
								break;
							
							case BITNTYPE: // Nullable Bit
								if (data.getValue() != null) jStmt.setBoolean(paramPos, ((SqlBit) value).booleanValue());
								else jStmt.setNull(paramPos, java.sql.Types.BIT);
								break;
							case INTNTYPE: // Nullable Int (could be TinYInt, SmallInt, INT, BigInt)
								// For a nullable integer the declared length picks the width: 1
								// tinyint, 2 smallint, 4 int, 8 bigint; a length of 4 binds
								// through setInt from an SqlInt.
								if (data.getValue() != null)
								{
									switch (ti.getLength().intValue())
									{
										case 1: jStmt.setInt(paramPos, ((SqlTinyInt) value).byteValue()); break;
										case 2: jStmt.setShort(paramPos, ((SqlSmallInt) value).shortValue()); break;
										case 4: jStmt.setInt(paramPos, ((SqlInt) value).intValue()); break;
										case 8: jStmt.setLong(paramPos, ((SqlBigInt) value).longValue()); break;
										default:break;
									}	
								}
								else
								{
									switch (ti.getLength().intValue())
									{
										case 1: jStmt.setNull(paramPos, java.sql.Types.TINYINT); break;
										case 2: jStmt.setNull(paramPos, java.sql.Types.SMALLINT); break;
										case 4: jStmt.setNull(paramPos, java.sql.Types.INTEGER); break;
										case 8: jStmt.setNull(paramPos, java.sql.Types.BIGINT); break;
										default:break;
									}									
								}
								break;
								
							case FLTNTYPE: // Nullable Float (could be real or float)
								// A nullable float of length 4 is a real; any other length is
								// bound as a double.
								if (ti.getLength().intValue() == 0x04)
								{
									if (value != null) jStmt.setFloat(paramPos, ((SqlReal) value).floatValue());
									else jStmt.setNull(paramPos, java.sql.Types.REAL);
								}
								else
								{
									if (value != null) jStmt.setDouble(paramPos, ((SqlFloat) value).doubleValue());
									else jStmt.setNull(paramPos, java.sql.Types.FLOAT);
								}
								break;
							
							// Every other type is bound as the value's string form, and a null
							// value as an NVARCHAR null.
							default:
								if (value != null) jStmt.setString(paramPos, data.getValue().stringValue());
								else jStmt.setNull(paramPos, java.sql.Types.NVARCHAR);
								break;
						}
					}
				}
				else
				{
					throw new SQLException(String.format("Unexpected StatementWrapper type %s", stmtWrap.getClass().getSimpleName()));
				}
				
				// Only statements on the user connection go to the statement and result-set
				// performance logs; metadata queries are left out.
				bJConn = jStmt.getConnection() == this.jConn;
				if (STATEMENT_LOG.isEnabled() && bJConn) STATEMENT_LOG.log(jConn, jStmt, new Timestamp(System.currentTimeMillis()), null);
				
				// Execute the DB query
				rs = new J2JResultSet(null, jStmt.executeQuery());
				
				if (RESULTSET_LOG.isEnabled() && bJConn) RESULTSET_LOG.log(jStmt, rs, new Timestamp(System.currentTimeMillis()), null);
				
				// An empty result still produces the column metadata (when requested) and a done
				// token with a row count of 0.
				rowCount = this.sendResultSet(w, rs, 0, includeColMetaData);
				done.setStatusFlag((short) 0x0010);
				done.setCurCmd(AbstractDone.Command.SELECT);
				done.setRowCount(new GenULongLong(rowCount));
				w.write(done);
			}
			finally
			{
				// Close failures are swallowed so they cannot replace the exception from the query
				// or undo a reply that has already been written.
				if (rs != null)
				{
					try
					{
						rs.close();
						if (RESULTSET_LOG.isEnabled() && bJConn) RESULTSET_LOG.log(jStmt, rs, null, new Timestamp(System.currentTimeMillis()));
					}
					catch (SQLException e) {}
				}
				if (jStmt != null)
				{
					try
					{
						jStmt.close();
						if (STATEMENT_LOG.isEnabled() && bJConn) STATEMENT_LOG.log(jConn, jStmt, null, new Timestamp(System.currentTimeMillis()));
					}
					catch (SQLException e) {}
				}
			}
		}
		catch (SQLException e)
		{
			if (LOG.isDebugEnabled()) LOG.debug(String.format("%s: failed, %s( %s, %s ).", this, "executeSelectStatement", w, stmtWrap));
			throw e;
		}
		finally
		{
			// The listener is removed even after a failure, so a later attention does not cancel a
			// statement that has already finished.
			this.reqListeners.remove(stmtWrap);
		}
		
		return rowCount;
	}
	
	/**
	 * Normalises the SET text and applies the options it knows. "set  command_timeout   30;"
	 * becomes "COMMAND_TIMEOUT 30" and sets a 30 statement timeout on the user connection.
	 * Isolation level and DATEFIRST are accepted without effect, and any other option also reaches
	 * the final done token without effect. A timeout that is not an integer raises SQLException
	 * with error code 2003.
	 */
	private void executeSetStatement(PacketWriter w, SetStatement setStmt, AbstractDone done) throws SQLException, PacketRWException, IOException
	{
		if (LOG.isTraceEnabled()) LOG.trace(String.format("%s: %s( %s, %s ).", this, "executeSetStatement", w, setStmt));
		
		// Upper-casing happens after collapsing the whitespace, so the prefix tests below match
		// whatever case and spacing the client used.
		String query = setStmt.getQuery().substring("set ".length()).trim();
		query = query.replaceAll("\\s\\s+", " ");
		query = query.toUpperCase();
		if (query.endsWith(";")) query = query.substring(0, query.length() - 1);
		// A trailing batch separator is removed after the semicolon, so "... GO" and "...;" are
		// both handled; "... GO;" loses both.
		if (query.endsWith(" GO")) query = query.substring(0, query.length() - " GO".length());
		
		if (query.startsWith("TRANSACTION ISOLATION LEVEL ")) 
		{
			// Accepted without effect
		}
		else if (query.startsWith("DATEFIRST "))
		{
			// Accepted without effect
		}
		else if (query.startsWith("COMMAND_TIMEOUT "))
		{
			// Store the timeout in the connection settings
			String v = query.substring("COMMAND_TIMEOUT ".length()).trim();
			long l = -1L;
			
			try
			{
				l = Long.parseLong(v);
			}
			catch (NumberFormatException e)
			{
				// TODO: I18N
				throw new SQLException(String.format("%s: Invalid value '%s' in %s, only integer value is supported.", this, v, setStmt), "ERROR", 2003);
			}
			
			((AJdbcConnection)this.jConn).getConnectionSettings().setStatementTimeout(l);
		}
		
		done.setStatusFlag((short) 0x0000);
		done.setCurCmd(AbstractDone.Command.SET);
		w.write(done);
	}
	
	/**
	 * Binds the procedure's parameters and executes the callable statement, then walks its results
	 * with the standard JDBC loop of getMoreResults and getUpdateCount. Each result set is sent
	 * with a DONE_IN_PROC token carrying its row count; update counts produce no token. The
	 * statement is closed by the try-with-resources.
	 */
	private void executeCallableStatement(PacketWriter w, CallableStatementWrapper stmtWrap, boolean includeColMetaData) throws SQLException, PacketRWException, IOException
	{
		if (LOG.isTraceEnabled()) LOG.trace(String.format("%s: %s( %s, %s ).", this, "executeCallableStatement", w, stmtWrap));

		this.reqListeners.add(stmtWrap);
		try
		{
			// addBatch here is the wrapper's own method that binds the parameter values; clearing
			// first removes any JDBC batch entries left on the statement.
			stmtWrap.clearBatch();
			stmtWrap.addBatch();

			try (CallableStatement cStmt = (CallableStatement) stmtWrap.jStmt)
			{
				boolean hasMoreResults = cStmt.execute();
				// By the JDBC contract, when execute() reports no result set the update count
				// decides the next step, and -1 means there are no results at all.
				int updateCount = hasMoreResults ? -1 : cStmt.getUpdateCount();
				while (hasMoreResults || updateCount != -1)
				{
					if (hasMoreResults)
					{
						try (ResultSet rs = cStmt.getResultSet())
						{
							int rowCount = this.sendResultSet(w, rs, 0, includeColMetaData);
							AbstractDone done = AbstractDone.createInstance(this, Token.DONE_IN_PROC);
							done.setStatusFlag((short) 0x0010);
							done.setCurCmd(AbstractDone.Command.SELECT);
							done.setRowCount(new GenULongLong(rowCount));
							w.write(done);
						}
					}
					else if (updateCount == -1)
					{
						break;
					}
					
					// The next result is fetched; getMoreResults also closes the current result
					// set, which the try-with-resources closes as well.
					hasMoreResults = cStmt.getMoreResults();
					updateCount = hasMoreResults ? -1 : cStmt.getUpdateCount();
				}
			}
		}
		catch (SQLException e)
		{
			if (LOG.isDebugEnabled()) LOG.debug(String.format("%s: failed, %s( %s, %s ).", this, "executeCallableStatement", w, stmtWrap));
			throw e;
		}
		finally
		{
			this.reqListeners.remove(stmtWrap);
		}
	}

	/**
	 * Parses the statement and, for a SELECT, prepares it on the proper connection and writes its
	 * column metadata to the reply at once. A SET wrapper gets no JDBC statement. Any other type
	 * raises SQLException. The returned wrapper still needs declareParams, setParamData and
	 * spExecute.
	 */
	private PreparedStatementWrapper spPrepare(PacketWriter w, int stmtId, String query) throws SQLException, PacketRWException, IOException
	{
		// TODO: handle query variable declarations
		AStatement aStmt = this.parseStatement(query);
		PreparedStatementWrapper stmtWrap = new PreparedStatementWrapper(stmtId, aStmt);
		
		switch (aStmt.getType())
		{
			case SELECT:
			{
				PreparedStatement jStmt = this.prepareStatement((SelectStatement) aStmt);
				stmtWrap.jStmt = jStmt;

				// The metadata comes from the prepared statement before it runs; this is the
				// ColMetaData that spExecute then leaves out of the result.
				ColMetaData dsMD = new ColMetaData(this, jStmt.getMetaData());
				w.write(dsMD);
				break;
			}
			case SET:
				// TODO:
				break;
				
			default:
				throw new SQLException(String.format("%s: Unexpected statement type '%s'. %s", this, aStmt.getType(), aStmt));
		}
		
		return stmtWrap;
	}
	
	/**
	 * Resolves a stored procedure in the metadata database and prepares a JDBC call for it. The
	 * object_id is looked up by schema and name among types P, FN, TF and IF, and the parameters
	 * are read in parameter_id order. The call is "schema"."proc" with one ? per parameter:
	 * sp_tables with three parameters becomes call "SYS"."SP_TABLES"(?, ?, ?). An unknown
	 * procedure or parameter type raises SQLException.
	 */
	private CallableStatementWrapper spPrepare(PacketWriter w, int stmtId, String schemaName, String procName) throws SQLException, PacketRWException
	{
		schemaName = schemaName == null ? "sys" : SQLUtils.trimIdentifier(schemaName); // a bare sp_ name is in sys
		procName = SQLUtils.trimIdentifier(procName);
		
		// INFORMATION_SCHEMA names the schema created as SQL_INFORMATION. Names in that schema and
		// in sys are upper-cased because the call quotes them, and quoted identifiers are
		// case-sensitive.
		if (schemaName.equalsIgnoreCase("INFORMATION_SCHEMA")) schemaName = "SQL_INFORMATION";
		if (schemaName.equalsIgnoreCase("sys") || schemaName.equalsIgnoreCase("SQL_INFORMATION"))
		{
			schemaName = schemaName.toUpperCase();
			procName = procName.toUpperCase();
		}
		
		CallableStatementWrapper stmtWrap = new CallableStatementWrapper(stmtId, null);
		stmtWrap.schemaName = schemaName;
		stmtWrap.procName = procName;
		
		int procId = -1;
		// TODO: Create local Map<String, Integer> to cache PROCEDURE_NAME => PROCEDURE_OID,
		// TODO: also cache ColMetaData
		// TODO: thread safe
		try (PreparedStatement procIdStmt =
				  mdConn.prepareStatement(
						   "select o.object_id " +
						   "from sys.all_objects as o " +
						   "join sys.schemas as s on (o.schema_id = s.schema_id) " +
						   "where o.type in ('P', 'FN', 'TF', 'IF') " +
						   "and s.name = ? and o.name = ?"))
		{
			procIdStmt.setString(1, schemaName);
			procIdStmt.setString(2, procName);
			procIdStmt.executeQuery();
			try (ResultSet rst = procIdStmt.getResultSet())
			{
				if (rst.next())
				{
					procId = rst.getInt(1);
				}
				else
				{
					// No match means no such procedure in the metadata database; the error names
					// both parts.
					throw new SQLException(String.format("Invalid procedure name [%s].[%s]", schemaName, procName));
				}
			}
		}
		
		List<ColMetaData.ColumnData> paramMetaData = new ArrayList<>();
		try (PreparedStatement paramStmt =
				  mdConn.prepareStatement(
						   "select p.name, p.parameter_id, p.system_type_id, p.user_type_id, p.max_length, p.precision, p.scale, p.is_output, p.is_cursor_ref, p.is_readonly, p.is_nullable " +
						   "from sys.all_parameters as p " +
						   "where p.object_id = ? " +
						   "order by p.parameter_id"))
		{
			paramStmt.setInt(1, procId);
			paramStmt.executeQuery();
			try (ResultSet rst = paramStmt.getResultSet())
			{
				while (rst.next())
				{
					ColMetaData.ColumnData col = new ColMetaData.ColumnData();
					col.setColumnName(new GenBVarChar(rst.getString("name")));
					try
					{
						// An unknown system type id stops the preparation with an SQLException
						// rather than leaving a parameter without a type.
						TypeInfo ti = TypeInfo.getTypeInfo(
								  rst.getInt("system_type_id"),
								  rst.getInt("max_length"),
								  rst.getInt("precision"),
								  rst.getInt("scale"),
								  rst.getBoolean("is_nullable"));

						col.setTypeInfo(ti);
					}
					catch (EnumValueLookupException lookupEx)
					{
						throw new SQLException(lookupEx.getMessage(), lookupEx);
					}
					col.setUserType(new GenULong(rst.getInt("user_type_id")));
					col.setNullable(rst.getBoolean("is_nullable"));
					paramMetaData.add(col);
				}
			}
		}
		
		// The metadata order is the binding order that addBatch follows.
		stmtWrap.setParamMetaData(paramMetaData);
		
		// TODO: parameter name, must match name from sys.all_parameters
		String callSql = String.format(
				 "call \"%s\".\"%s\"(%s)",
				 schemaName,
				 procName,
				 String.join(", ", Collections.nCopies(paramMetaData.size(), "?")));
		
		// Stored procedures run on the metadata connection, never on the user connection.
		stmtWrap.jStmt = this.mdConn.prepareCall(callSql);
		return stmtWrap;
	}
	
	private void spExecute(PacketWriter w, PreparedStatementWrapper stmtWrap, boolean includeColMetaData) throws SQLException, PacketRWException, IOException
	{
		switch (stmtWrap.aStmt.getType())
		{
			case SELECT:
				// Inside an RPC each result ends with DONE_IN_PROC, because doRPC closes the whole
				// reply with its own DoneProc.
				executeSelectStatement(w, stmtWrap, includeColMetaData, AbstractDone.createInstance(this, Token.DONE_IN_PROC));
				break;
				
			case SET:
				executeSetStatement(w, (SetStatement) stmtWrap.aStmt, AbstractDone.createInstance(this, Token.DONE_IN_PROC));
				break;
				
			default:
				throw new SQLException(String.format("%s: Unexpected statement type '%s'. %s", this, stmtWrap.aStmt.getType(), stmtWrap.aStmt));
		}
	}
	
	private void spExecute(PacketWriter w, CallableStatementWrapper stmtWrap, boolean includeColMetaData) throws SQLException, PacketRWException, IOException
	{
		executeCallableStatement(w, stmtWrap, includeColMetaData);
	}
	
	/**
	 * Template header for a server reply: TABULAR type, NORMAL status, a length equal to the
	 * header size, this session's SPID, packet id 1 and an empty window. Callers switch the status
	 * to EOM themselves just before the final flush.
	 */
	private PacketHeader createResponsePacketHeader()
	{
		PacketHeader ph = new PacketHeader();
		ph.setType(PacketHeader.Type.TABULAR);
		ph.setStatus(new GenUByte(PacketHeader.StatusFlag.NORMAL.getValue()));		
		ph.setLength(new GenUShort((short) PacketHeader.SIZE));
		ph.setSPID(new GenUShort(this.spid));
		ph.setPacketID(new GenUByte((byte) 1)); // TODO:MARS may need sequence
		ph.setWindow(GenNull.NULL);
		
		return ph;
	}

	/**
	 * Writes the column metadata (if requested) and all rows of the result set.
	 * 
	 * @param rs ResultSet to send.
	 * @param fetchSize Not used.
	 * @return Number of rows sent.
	 */
	private int sendResultSet(PacketWriter w, ResultSet rs, int fetchSize, boolean includeColMetaData) throws SQLException, PacketRWException, IOException
	{
		// The metadata is built even when it is not sent, because each Row is encoded against it.
		ColMetaData dsMD = new ColMetaData(this, rs.getMetaData());
		if (includeColMetaData) w.write(dsMD);

		// Rows are numbered from 1, and the number of the last row sent is the returned count.
		int rowNum = 0;
		while (rs.next())
		{
			rowNum++;
			Row row = new Row(this, dsMD, rs, rowNum);
			w.write(row);
		}
		return rowNum;
	}

	/**
	 * Sends the error token followed by a Done token as one message. A send failure is only
	 * logged, never thrown, so the failure paths that call this can still go on to close the
	 * session.
	 */
	private void sendError(ErrorStream error)
	{
		if (LOG.isDebugEnabled()) LOG.debug(String.format("%s: Send error to client: %s", this, error.getMsgText().getString()));
		
		try
		{
			PacketHeader ph = createResponsePacketHeader();
			PacketWriter w = new PacketWriter(this, ph);
	
			w.write(error);
			Done done = new Done(this);
			done.setStatusFlag((short) 0x0002);
			w.write(done);
			ph.setStatus(new GenUByte(PacketHeader.StatusFlag.EOM.getValue()));
	
			w.flush();
		}
		catch (PacketRWException | IOException ex)
		{
			LOG.error(String.format("%s: Failed to send error to client. Error: %s", this, error.getMsgText()), ex);
		}
	}
	
	/**
	 * Opens the user connection through the jdbc:norrirex: driver with every login property
	 * (server, database, user and one of password, passport or token). Secrets are masked in the
	 * debug log. Afterwards it sets the catalog to the login database and the schema to dbo.
	 */
	private void initJConnection(Properties props) throws SQLException
	{
		String svr = props.getProperty("Server");
		String db = props.getProperty("Database");
		String uid = props.getProperty("UID");
		String pass = props.getProperty("PWD");
		String camPass = props.getProperty("cam_passport");
		String tspToken = props.getProperty("norrirex_tsp");
		
		if (LOG.isDebugEnabled())
		{
			LOG.debug(String.format(
					 "%s: initConnection(server = %s, database = '%s', user = '%s', password ='%s', camPass = '%s', tspToken = %s).",
					 this, svr, db, uid, pass == null ? "null" : "********",
					 camPass == null ? "null" : "********",
					 tspToken == null ? "null" : "********"));
		}

		String url = "jdbc:norrirex://" + svr + ";";
		jConn = DriverManager.getConnection(url, props);
		
		jConn.setCatalog(this.jDatabaseName);
		jConn.setSchema(DEFAULT_SCHEMA);
		
		if (CONNECTION_LOG.isEnabled()) CONNECTION_LOG.log(this, jConn, new Timestamp(System.currentTimeMillis()), null);
	}

	/**
	 * Borrows the shared metadata connection for (database, user). When the cache builds a new
	 * one, the builder creates the in-memory HSQLDB database, runs the sys, session and
	 * SQL_INFORMATION scripts, copies the user's databases, schemas, tables and columns from
	 * jConn's metadata into the sys tables, and commits. On failure it rolls back, closes the
	 * connection and rethrows. Any exception from the cache is wrapped in an SQLException that
	 * names the key.
	 */
	private void initMdConnection() throws SQLException
	{
		DatabaseUserKey dbUserKey = new DatabaseUserKey(jDatabaseName, loginUser);
		final String tmpl = String.format("%s: %%s metadata database, key = %s.", this, dbUserKey);
		if (LOG.isDebugEnabled()) LOG.debug(String.format(tmpl, "Connecting to"));
		CacheBuilder<DatabaseUserKey, Connection> mdConnBuilder = new CacheBuilder<DatabaseUserKey, Connection>()
		{
			@Override
			public Connection buildCache(DatabaseUserKey dbUserKey) throws Exception
			{
				if (LOG.isDebugEnabled()) LOG.debug(String.format(tmpl, "Creating new") + String.format(" Database name = %s.", mdDatabaseName));
				// The builder writes straight into the mdConn field because createMetaDataSchema
				// runs its scripts on that field; assigning it first makes the scripts reach the
				// new database.
				mdConn = DriverManager.getConnection(String
						 .format("jdbc:hsqldb:mem:%s;user=%s;close_result=true;shutdown=true;get_column_name=false;", mdDatabaseName, dbUserKey.getUser()));
				// In HSQLDB this makes VARCHAR columns created afterwards compare
				// case-insensitively, so it must run before the schema scripts create their
				// tables.
				mdConn.createStatement().execute("SET IGNORECASE TRUE");
				// TODO: case insensitive statements and file names
				createMetaDataSchema("SESSION".toLowerCase());
				createMetaDataSchema("sys".toLowerCase());
				// The scripts are loaded as session.sql, sys.sql and sql_information.sql next to
				// this class, in that order.
				createMetaDataSchema("SQL_INFORMATION".toLowerCase());
				
				try
				(
				// TODO: Cache metadata, thread safe...
				PreparedStatement dbInsertStmt = mdConn.prepareStatement("insert into sys.databases (name, database_id, create_date, service_broker_guid, is_current_db) values ( ?, ?, current_timestamp, ?, ?)");
				PreparedStatement schemaInsertStmt = mdConn.prepareStatement("insert into sys.schemas (schema_id, name) values (?, ?);");
				PreparedStatement objectInsertStmt = mdConn.prepareStatement("insert into sys.objects (object_id, name, schema_id, type, type_desc, create_date, modify_date) values (?, ?, ?, 'V', 'VIEW', current_timestamp, current_timestamp)");
				PreparedStatement columnInsertStmt = mdConn.prepareStatement("insert into sys.columns (object_id, name, column_id, system_type_id, user_type_id, max_length, precision, scale, collation_name, is_nullable, is_ansi_padded) values (?, ?, ?, ?, ?, ?, ?, ?, ?, true, ?)")
				)
				{
					try (PreparedStatement selectStmt = jConn.prepareStatement("SELECT DATABASE FROM SESSION.DATABASE"))
					{
						try (ResultSet dbRs = selectStmt.executeQuery())
						{
							// Database ids start above 4: the first database listed gets 5, the
							// second 6. is_current_db is 1 for the name that equals the login
							// database, ignoring case.
							int database_id = 4;
							ArrayList<String> dbNames = new ArrayList<>();
							while (dbRs.next())
							{
								database_id++;
								
								String dbName = dbRs.getString(1);
								dbInsertStmt.clearParameters();
								dbInsertStmt.setString(1, dbName);
								dbInsertStmt.setInt(2, database_id);
								dbInsertStmt.setString(3, UUID.randomUUID().toString().toUpperCase());
								dbInsertStmt.setInt(4, jDatabaseName.equalsIgnoreCase(dbRs.getString(1)) ? 1 : 0);
								dbInsertStmt.addBatch();
								dbNames.add(dbName);
							}
							
							// database_id grew past 4 only if at least one row was read, so an
							// empty list runs no batch.
							if (database_id > 4)
							{
								dbInsertStmt.executeBatch();
								
								if (LOG.isDebugEnabled())
								{
									String msg = String.format("Databases added to SYS.DATABASES: %s", dbNames.toString());
									LOG.debug(msg);
								}
							}
						}
					}
					
					DatabaseMetaData dbMD = jConn.getMetaData();
					// Schema ids also start above 4, and SESSION still uses up an id before it is
					// skipped: schemas A, SESSION, B get 5, 6 (unused), and 7. populateCatalog
					// relies on user schemas being above 4, as it reads only schema_id <= 4 as
					// built-in ones.
					int schema_id = 4;
					int object_id = FIRST_OBJECT_ID;
					try (ResultSet schemaRs = dbMD.getSchemas(null, null))
					{
						while (schemaRs.next())
						{
							schema_id++;
							
							String schName = schemaRs.getString("TABLE_SCHEM");
							// TODO: properly handle SESSION schema! Need schema_id and object_id introduction
							// TODO: should be consistant with UserDatabaseSchema
							if (schName.equalsIgnoreCase("SESSION")) continue;
							
							schemaInsertStmt.clearParameters();
							schemaInsertStmt.setInt(1, schema_id);
							schemaInsertStmt.setString(2, schName);
							schemaInsertStmt.execute();
							
							try (ResultSet tableRs = dbMD.getTables(null, schName, null, new String[] { "TABLE" }))
							{
								while (tableRs.next())
								{
									// Every user table is recorded in sys.objects as a VIEW with
									// an id counted from FIRST_OBJECT_ID.
									object_id++;
									
									String tblName = tableRs.getString("TABLE_NAME");
									if (!schName.equalsIgnoreCase("SESSION")) // TODO: need schema_id and object_id
									{
										objectInsertStmt.clearParameters();
										objectInsertStmt.setInt(1, object_id);
										objectInsertStmt.setString(2, tblName);
										objectInsertStmt.setInt(3, schema_id);
										objectInsertStmt.execute();
									}
									
									try (ResultSet columnRs = dbMD.getColumns(null, schName, tblName, null))
									{
										int colNum = 0;
										while (columnRs.next())
										{
											colNum++;
											
											String colName = columnRs.getString("COLUMN_NAME");
											JdbcDataType jdType = JdbcDataType.createDataType(
													 columnRs.getInt("DATA_TYPE"),
													 columnRs.getInt("COLUMN_SIZE"),
													 columnRs.getInt("DECIMAL_DIGITS"));
											
											SqlDataType sqlType = SqlDataType.fromJdbcType(jdType.getType());
											
											if (!schName.equalsIgnoreCase("SESSION")) // TODO: need plus schema_id and object_id
											{
												columnInsertStmt.clearParameters();
												columnInsertStmt.setInt(1, object_id);
												columnInsertStmt.setString(2, colName);
												columnInsertStmt.setInt(3, colNum);
												// system_type_id and user_type_id both receive the
												// system type id.
												columnInsertStmt.setShort(4, sqlType.getSystemTypeID().shortValue());
												columnInsertStmt.setInt(5, sqlType.getSystemTypeID().shortValue());
												// Strings store their byte length: NVARCHAR or NCHAR
												// of precision 50 gives 100, and VARCHAR(50) gives
												// 50. Other types store TypeInfo.getDecimalSize of
												// the precision, cast to a byte first.
												columnInsertStmt.setShort(6,  (short) (jdType.isString() ? (sqlType == SqlDataType.NVARCHAR || sqlType == SqlDataType.NCHAR ? 2 : 1) * jdType.getPrecision() : (int)TypeInfo.getDecimalSize((byte)jdType.getPrecision())));
												// Numbers use their declared precision, or the
												// type's limit when none is declared; other types
												// get precision 0, and a missing scale becomes 0.
												if (jdType.isNumber()) columnInsertStmt.setShort(7, (short) (jdType.hasPrecision() ? jdType.getPrecision() : JdbcDataType.getPrecisionLimit(jdType.getType())));
												else columnInsertStmt.setShort(7, (short) 0);
												columnInsertStmt.setShort(8, (short) (jdType.hasScale() ? jdType.getScale() : 0));
												// Only string columns get a collation name and
												// is_ansi_padded true; is_nullable is fixed to true
												// in the insert text.
												columnInsertStmt.setString(9, jdType.isString() ? "SQL_Latin1_General_CP1_CS_AS" : null);
												columnInsertStmt.setBoolean(10, jdType.isString());
												columnInsertStmt.addBatch();
											}
										}
										
										// colNum restarts for each table, so its batch runs only
										// when that table had columns.
										if (colNum > 0)
										{
											columnInsertStmt.executeBatch();
										}
									}
								}
							}
						}
					}

					if (LOG.isDebugEnabled()) LOG.debug(String.format(tmpl, "Finished creating new"));
					// The commit comes after all inserts, so a database built half way never
					// leaves the builder.
					mdConn.commit();
				} 
				catch (SQLException ex)
				{
					try
					{
						mdConn.rollback();
					} 
					catch (SQLException rollbackEx)
					{
						LOG.warn(String.format(tmpl, "Rollback failed while creating new"), rollbackEx);
					}
					try
					{
						mdConn.close(); // shutdown=true drops the half-built in-memory database
					}
					catch (SQLException closeEx)
					{
						LOG.warn(String.format(tmpl, "Close failed while creating new"), closeEx);
					}
					// Clearing the field after the close keeps closeConnections from returning a
					// dead connection to the cache.
					mdConn = null;
					throw ex;
				}
				
				return mdConn;
			}
			
			// 5 * 60 * 1000 = 300000 ms, five minutes, given to the cache as this entry's idle
			// time.
			public long getIdleTime()
			{
				return 5 * 60 * 1000L;
			}
		};

		try
		{
			mdConn = MD_CONN_CACHE_FACTORY.getCache(dbUserKey, mdConnBuilder);
			if (CONNECTION_LOG.isEnabled()) CONNECTION_LOG.log(this, mdConn, new Timestamp(System.currentTimeMillis()), null);
		}
		catch (Exception e)
		{
			// tmpl still contains one %s, so this format fills it with "Failed creating to" and
			// adds the cause: "SqlSession@1a2b: Failed creating to metadata database, key = K.
			// Caused by: msg".
			throw new SQLException(String.format(tmpl + " Caused by: %s", "Failed creating to", e.getMessage()), e);
		}
	}

	/**
	 * Borrows the cached SqlCatalog for (database, user), building it when needed. The built-in
	 * objects come from the metadata database, for schemas with id up to 4, using their system
	 * types. The user tables and columns come from jConn's metadata, with object ids counted from
	 * FIRST_OBJECT_ID just as initMdConnection counts them. Requires mdConn and jConn to be open.
	 */
	private void populateCatalog() throws SQLException
	{
		DatabaseUserKey dbUserKey = new DatabaseUserKey(jDatabaseName, loginUser);
		final String tmpl = String.format("%s: %%s catalog object, key = %s.", this, dbUserKey);
		if (LOG.isDebugEnabled()) LOG.debug(String.format(tmpl, "Getting"));
		CacheBuilder<DatabaseUserKey, SqlCatalog> sqlCatalogBuilder = new CacheBuilder<DatabaseUserKey, SqlCatalog>()
		{
			@Override
			public SqlCatalog buildCache(DatabaseUserKey dbUserKey) throws Exception
			{
				if (LOG.isDebugEnabled()) LOG.debug(String.format(tmpl, "Creating new"));
				// The builder assigns the field at once, and the field is set again from the
				// cache's answer at the end, which may be a catalog another session built.
				sqlCatalog = new SqlCatalog(jDatabaseName);

				// Get schemas, copy local objects from metadata database,
				// get remote objects otherwise.
				try 
				(
				PreparedStatement schemasStmt = mdConn.prepareStatement("select schema_id, name from sys.schemas where schema_id <= 4");
				PreparedStatement objectsStmt = mdConn.prepareStatement("select object_id, name from sys.all_objects where schema_id = ? and type in ('S', 'U', 'V') order by name");
				PreparedStatement columnsStmt = mdConn.prepareStatement("select name, system_type_id, max_length, precision, scale from sys.all_columns where object_id = ? order by column_id")
				)
				{
					JdbcSchema<SqlColumn> jSchema = null;
					int schema_id = -1;
					String schName = null;
					int object_id = -1;
					String tblName = null;
					SqlTable jTable = null;
					String colName = null;
					SqlDataType sqlType = null;
					short max_length = -1;
					int precision = -1;
					int scale = -1;

					ResultSet schemaRs = schemasStmt.executeQuery();
					while (schemaRs.next())
					{
						schema_id = schemaRs.getInt(1);
						schName = schemaRs.getString(2);
						// INFORMATION_SCHEMA is stored in the catalog under the name
						// SQL_INFORMATION, matching the schema name spPrepare uses.
						schName = "INFORMATION_SCHEMA".equals(schName.toUpperCase()) ? "SQL_INFORMATION" : schName; 
						
						jSchema = new JdbcSchema<>(sqlCatalog, schName);
						objectsStmt.clearParameters();
						objectsStmt.setInt(1, schema_id);
						ResultSet objectRs = objectsStmt.executeQuery();
						while (objectRs.next())
						{
							object_id = objectRs.getInt(1);
							tblName = objectRs.getString(2);
							
							// Tables, views and system objects (types U, V, S) all enter the
							// catalog with the kind "TABLE".
							jTable = new SqlTable(jSchema, tblName, "TABLE", object_id);
							columnsStmt.clearParameters();
							columnsStmt.setInt(1, object_id);
							
							ResultSet columnRs = columnsStmt.executeQuery();
							while (columnRs.next())
							{
								colName = columnRs.getString(1);
								sqlType = SqlDataType.fromSystemTypeID(columnRs.getInt(2));
								max_length = columnRs.getShort(3);
								precision = columnRs.getInt(4);
								scale = columnRs.getInt(5);
								new SqlColumn(jTable, colName, sqlType, max_length, precision, scale);
							}
						}
					}
				} 

				// This is the entry point of remote objects creation,
				// need more logic for multiple databases and database switch in
				// each query, and additional connection for jDatabaseName.
				DatabaseMetaData dbMD = jConn.getMetaData();
				
				// Starting from the same constant and skipping SESSION in the same way is what
				// keeps these ids equal to the object_id values written by initMdConnection.
				int object_id = FIRST_OBJECT_ID;
				ResultSet schemaMdRs = dbMD.getSchemas(null, null);
				while (schemaMdRs.next())
				{
					String schName = schemaMdRs.getString("TABLE_SCHEM");
					if (schName.equalsIgnoreCase("SESSION")) continue; // TODO: properly handle session schema!

					JdbcSchema<SqlColumn> jSchema = new JdbcSchema<>(sqlCatalog, schName);
					
					ResultSet tableMdRs = dbMD.getTables(null, schName, null, new String[] { "TABLE" });
					while (tableMdRs.next())
					{
						object_id++;
						
						String tblName = tableMdRs.getString("TABLE_NAME");
						SqlTable jTable = new SqlTable(jSchema, tblName, "TABLE", object_id);
						
						ResultSet columnMdRs = dbMD.getColumns(null, schName, tblName, null);
						while (columnMdRs.next())
						{
							String colName = columnMdRs.getString("COLUMN_NAME");
							JdbcDataType jdType = JdbcDataType.createDataType(
									 columnMdRs.getInt("DATA_TYPE"),
									 columnMdRs.getInt("COLUMN_SIZE"),
									 columnMdRs.getInt("DECIMAL_DIGITS"));
							
							new SqlColumn(jTable, colName, jdType);
						}
					}
				}

				if (LOG.isDebugEnabled()) LOG.debug(String.format(tmpl, "Finished creating new"));
				return sqlCatalog;
			}
			
			public long getIdleTime()
			{
				return 5 * 60 * 1000L;
			}
		};

		try
		{
			this.sqlCatalog = SQL_CATALOG_CACHE_FACTORY.getCache(dbUserKey, sqlCatalogBuilder);
		}
		catch (Exception e)
		{
			throw new SQLException(String.format(tmpl + " Caused by: %s", "Failed getting", e.getMessage()), e);
		}
	}

	private void createMetaDataSchema(String schemaName) throws SQLException
	{
		if (LOG.isTraceEnabled()) LOG.trace(String.format("%s: %s ( %s ).", this, "createMetaDataSchema", schemaName));

		Map<String, String> replacement = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// The key is a regular expression, which is why the braces, @ and underscore are escaped.
		replacement.put("\\{\\@CURRENT\\_DATABASE\\}", jDatabaseName);
		try (InputStream is = SqlSession.class.getResourceAsStream(schemaName + ".sql")) // TODO:remove hard-coded file name
		{
			if (is == null)
			{
				throw new SQLException(String.format("%s: Could not load '%s.sql'.", this, schemaName));
			}
			
			ServerUtil.executeQueries(mdConn, is, "GO", replacement);
		}
		catch(IOException e)
		{
			throw new SQLException(String.format("%s: Could not load '%s.sql'; %s.", this, schemaName, e.getMessage()), e);
		}
		catch (SQLException e)
		{
			throw new SQLException(String.format("%s: Failed to initialize %s schema; %s", this, schemaName, e.getMessage()), e);
		}
	}

	/**
	 * Catalog queries, as judged by the parser, are prepared on the metadata connection and all
	 * others on the user connection; the statement text is the parsed statement's query.
	 */
	private PreparedStatement prepareStatement(SelectStatement selectStmt) throws SQLException
	{
		PreparedStatement jStmt = null;
		if (selectStmt.isCatalogQuery())
		{
			jStmt = mdConn.prepareStatement(selectStmt.getQuery());
		}
		else
		{
			jStmt = jConn.prepareStatement(selectStmt.getQuery());
		}

		return jStmt;
	}

	/**
	 * Closes the socket only once and logs the closing time to the socket performance log.
	 */
	private void closeSocket()
	{
		if (LOG.isTraceEnabled()) LOG.trace(String.format("%s: %s().", this, "closeSocket"));
		
		if (!this.socket.isClosed())
		{
			this.socket.close();
			if (SOCKET_LOG.isEnabled()) SOCKET_LOG.log(
					 this, 
					 this.socket, 
					 this.socket.getSocket().getRemoteSocketAddress().toString(), 
					 null, 
					 new Timestamp(System.currentTimeMillis()));
		}
	}

	/**
	 * Closes the user connection and hands the metadata connection back to the cache instead of
	 * closing it, since other sessions may share it. A close failure is logged with its stack
	 * trace only at debug level.
	 */
	private void closeConnections()
	{
		if (LOG.isTraceEnabled()) LOG.trace(String.format("%s: %s().", this, "closeConnections"));

		try
		{
			if (jConn != null && !jConn.isClosed())
			{
				jConn.close();
				if (CONNECTION_LOG.isEnabled()) CONNECTION_LOG.log(this, jConn, null, new Timestamp(System.currentTimeMillis()));
			}
		}
		catch (SQLException e)
		{
			LOG.error(String.format("%s: Failed to close connection %s. Caused by: %s", this, jConn, e.getMessage()), LOG.isDebugEnabled() ? e : null);
		}

		if (mdConn != null)
		{
			MD_CONN_CACHE_FACTORY.returnCache(new DatabaseUserKey(jDatabaseName, loginUser), mdConn);
			if (CONNECTION_LOG.isEnabled()) CONNECTION_LOG.log(this, mdConn, null, new Timestamp(System.currentTimeMillis()));
			// Clearing the field after returning it keeps a second call from returning it to the
			// cache twice.
			mdConn = null;
		}
	}

	/**
	 * Gives the catalog back to the shared cache and clears the field, so a second call does
	 * nothing.
	 */
	private void returnCatalog()
	{
		if (sqlCatalog != null)
		{
			SQL_CATALOG_CACHE_FACTORY.returnCache(new DatabaseUserKey(jDatabaseName, loginUser), sqlCatalog);
			sqlCatalog = null;
		}
	}

	/**
	 * Tells whether a packet of this type may arrive in the current state, per validMessageTypes,
	 * and logs the mismatch at debug level when it may not.
	 */
	private boolean checkMessageType(PacketHeader.Type type)
	{
		Set<PacketHeader.Type> validTypes = validMessageTypes.get(this.state);
		if (!validTypes.contains(type))
		{
			if (LOG.isDebugEnabled())
			{
				LOG.debug(String.format(
						 "%s: Current state %s, expecting message type(s) %s, but got %s.",
						 this, this.state, validTypes, type));
			}
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Logs a failure while reading a request; the stack trace is included only when debug logging
	 * is on.
	 */
	private void logRequestException(PacketHeader.Type reqType, Exception e)
	{
		String err = String.format("%s: Exception while reading %s, %s", this, reqType, e.getMessage());
		if (LOG.isDebugEnabled())
		{
			LOG.error(err, e);
		}
		else
		{
			LOG.error(err);
		}
	}

	/**
	 * Message fragments whose exceptions are not logged outside debug mode; they are compared with
	 * the upper-cased exception message.
	 */
	private static final List<String> UNSUPPORTED = Arrays.asList(
																  "UNSUPPORTED(SELECT INTO)",
																  "UNSUPPORTED(CREATE)",
																  "UNSUPPORTED(IF)",
																  "UNSUPPORTED PROCID SP_PREPARE");
	/**
	 * Logs a failure while answering a request. With debug on, everything is logged with its stack
	 * trace; otherwise messages containing an UNSUPPORTED fragment are dropped, so
	 * "Unsupported(select into) ..." produces no log entry.
	 */
	private void logRespondException(PacketHeader.Type reqType, Exception e)
	{
		// TODO: I18N
		String err = String.format("%s: Exception while responding %s. Caused by: %s", this, reqType, e.getMessage());
		if (LOG.isDebugEnabled())
		{
			LOG.error(err, e);
		}
		else // TODO: custom unsupported exception, with all queries and etc.
		{
			String msg = e.getMessage() == null ? "" : e.getMessage().toUpperCase();
			for (String unsupportedMsg : UNSUPPORTED)
			{
				if (msg.indexOf(unsupportedMsg) > -1) return;
			}
			LOG.error(err);
		}
	}
	
	private void logError(String err, Exception e)
	{
		// TODO: I18N
		err = (err.startsWith(this.toString() + ":") ? "" : this.toString() + ": ") + err ;
		// The session prefix is added unless the text starts with it, and the cause unless the
		// text already ends with it: "x" with cause "m" gives "SqlSession@ab: x Caused by: m". The
		// stack trace appears only at debug level.
		err = err + (err.endsWith(" Caused by: " + e.getMessage()) ? "" : " Caused by: " + e.getMessage());
		LOG.error(err, LOG.isDebugEnabled() ? e : null);
	}
	
	private void logUncheckedThrowable(Throwable th)
	{
		// TODO: I18N
		String err = th.getMessage();
		// A throwable with no message is logged under its class name, and its stack trace is
		// always included.
		err = err == null ? th.getClass().getName() : err;
		LOG.error((err.startsWith(this.toString() + ":") ? "" : this.toString() + ": ") + err, th);
	}
	
	/**
	 * Reports whether the underlying socket is still alive and logs a closed socket at debug
	 * level.
	 */
	private boolean isAlive()
	{
		if (!this.socket.isAlive())
		{
			if (LOG.isDebugEnabled())
			{
				LOG.debug(String.format("%s: Socket is closed by client.", this));
			}
			return false;
		}
		return true;
	}

	/**
	 * Synchronized and idempotent, since both threads and the login paths call it and later calls
	 * find FINAL. The socket is closed first so a blocked read in the producer fails, then the
	 * connections and the catalog are released. The finally block sets FINAL and removes the
	 * session from the server even if a step throws, which also ends both worker loops.
	 */
	synchronized void close()
	{
		if (!this.state.equals(State.FINAL))
		{
			try
			{
				this.closeSocket();
				this.closeConnections();
				this.returnCatalog();

				if (LOG.isInfoEnabled())
				{
					LOG.info(String.format(
							 "%s: Closed, remote address = %s.",
							 this, this.socket.getSocket().getRemoteSocketAddress()));
				}
				
				this.logSessionLogoff();
			}
			finally
			{
				this.state = State.FINAL;
				this.sqlServer.removeSession(this);
			}
		}
	}

	/**
	 * Records the logon time, with the exception message when the login failed; doLogin calls it
	 * with null after a successful reply.
	 */
	private void logSessionLogon(Exception e)
	{
		if (SESSION_LOG.isEnabled())
		{
			SESSION_LOG.log(
					 this, new Timestamp(System.currentTimeMillis()), null,
					 this.loginUser,
					 this.socket.getSocket().getRemoteSocketAddress().toString(),
					 e == null ? null : e.getMessage());
		}
	}

	/**
	 * Records the logoff time for the same session and user, from close().
	 */
	private void logSessionLogoff()
	{
		if (SESSION_LOG.isEnabled())
		{
			SESSION_LOG.log(
					 this, null, new Timestamp(System.currentTimeMillis()),
					 this.loginUser,
					 this.socket.getSocket().getRemoteSocketAddress().toString(),
					 null);
		}
	}
	
	/**
	 * Returns a boolean specifying whether we should skip a sql query that
	 * corresponds with a TDS SQL_BATCH msg. This method was created to skip
	 * queries like sys.sp_set_session_context.
	 *
	 * @param query Query to be checked
	 * @return True if the query should be skipped; false otherwise
	 */
	private boolean shouldSkipQuery(String query)
	{
		// A case-sensitive substring test anywhere in the statement text.
		if (query.contains("sys.sp_set_session_context"))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Generates a "Done" msg based on a query to be skipped. This method allows
	 * us to do things like avoid raising an unsupported query error when the query
	 * being skipped is sp_set_session_context. This generated "Done" message
	 * will be sent to the Client of this session.
	 *
	 * @param query Query that should be skipped
	 * @param isFinalQuery Flag to determine if the query to be skipped
	 * is the last query of the list of queries that flow in a TDS SQL_BATCH msg.
	 * @return AbstractDone subclass
	 */
	private AbstractDone getReturnStatusForSkippedQuery(String query, boolean isFinalQuery)
	{
		// Add cases for different queries that need to be skipped
		if (query.contains("sys.sp_set_session_context"))
		{
			AbstractDone returnStatus = (DoneProc) AbstractDone.createInstance(this, Token.DONE_PROC);
			returnStatus.setCurCmd(AbstractDone.Command.SP);
			
			// Status 0x0000 for the last query, 0x0001 (more results follow) otherwise
			if (isFinalQuery)
			{
				returnStatus.setStatusFlag((short) 0x0000);
				
			}
			else
			{
				returnStatus.setStatusFlag((short) 0x0001);
			}
			return returnStatus;
		}
		// For any other text it returns null, and doSqlBatch then parses and runs the statement
		// normally.
		return null;
	}
	
	@Override
	public String toString()
	{
		// The identity hash makes the prefix differ between live sessions; the log helpers test
		// for "<this>:" to avoid writing it twice.
		return this.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
	}
	
	/**
	 * Notified by the producer thread of every request it queues.
	 */
	private interface RequestEventListener
	{
		void newRequest(PacketDataReader request);
	}
	
	/**
	 * Links a parsed statement to its JDBC statement while it runs. On an attention it cancels the
	 * JDBC statement from a new thread, so the producer that delivers the notice is not blocked,
	 * and then stops listening.
	 */
	private abstract class StatementWrapper implements RequestEventListener
	{
		final int stmtId;
		final AStatement aStmt;
		/**
		 * Null until the statement is prepared, so an attention that arrives earlier cancels
		 * nothing.
		 */
		Statement jStmt;
		
		private StatementWrapper(int stmtId, AStatement aStmt)
		{
			this.stmtId = stmtId;
			this.aStmt = aStmt;
		}
		
		@Override
		public void newRequest(PacketDataReader request)
		{
			if (request instanceof Attention)
			{
				new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							if (StatementWrapper.this.jStmt != null)
							{
								StatementWrapper.this.jStmt.cancel();

								if (LOG.isDebugEnabled()) LOG.debug(String.format(
										 "%s: cancel query: %s.",
										 SqlSession.this,
										 this));

								SqlSession.this.reqListeners.remove(StatementWrapper.this);
							}
						}
						catch (SQLException e)
						{
							LOG.error(String.format(
									 "%s: Failed to cancel query: %s.",
									 SqlSession.this,
									 this), e);
						}
					}
				})
				.start();
			}
		}
	}
	
	/**
	 * Wraps a batch statement; executeSelectStatement prepares its JDBC statement each time it
	 * runs.
	 */
	private class SimpleStatementWrapper extends StatementWrapper
	{
		private SimpleStatementWrapper(int stmtId, AStatement aStmt)
		{
			super(stmtId, aStmt);
		}
		
		@Override
		public String toString()
		{
			return String.format("%s[stmtId = %d, aStmt = %s]", this.getClass().getSimpleName(), stmtId, aStmt);
		}
	}

	/**
	 * Wraps a statement prepared through RPC: the handle handed to the client, the declared
	 * parameters from declareParams, and the values from setParamData, matched by name or by
	 * position in executeSelectStatement.
	 */
	private class PreparedStatementWrapper extends StatementWrapper
	{
		SqlInt handle;
		final List<RPC.ParameterData> paramTypeInfos = new ArrayList<>();
		final List<RPC.ParameterData> paramData = new ArrayList<>();
		
		private PreparedStatementWrapper(int stmtId, AStatement aStmt)
		{
			super(stmtId, aStmt);
		}
		
		void declareParams(String declareParams) throws PacketRWException
		{
			paramTypeInfos.clear();
			if (declareParams != null)
			{
				for (String part : declareParams.split("@"))
				{
					part = part.trim();
					if (part.length() == 0) continue;
					if (part.endsWith(",")) part = part.substring(0, part.length() - 1).trim();

					String name = part.substring(0, part.indexOf(' ')).trim();
					String tiString = part.substring(part.indexOf(' ')).trim();
					TypeInfo ti = TypeInfo.parse(tiString);

					RPC.ParameterData param = new RPC.ParameterData();
					param.setName(new GenBVarChar(name));
					param.setTypeInfo(ti);
					paramTypeInfos.add(param);
				}
			}
		}
		
		/**
		 * Replaces all previous values, so a wrapper never mixes values from two calls.
		 */
		void setParamData(List<RPC.ParameterData> newParamData)
		{
			paramData.clear();
			paramData.addAll(newParamData);
		}
		
		@Override
		public String toString()
		{
			return String.format("%s[stmtId = %d, handle = %s, aStmt = %s]", this.getClass().getSimpleName(), stmtId, handle, aStmt);
		}
	}
	
	/**
	 * Wraps a stored-procedure call: its resolved schema and name, the parameter metadata from
	 * sys.all_parameters, and the values sent by the client.
	 */
	private class CallableStatementWrapper extends StatementWrapper
	{
		String schemaName;
		String procName;
		final List<ColMetaData.ColumnData> paramMetaData = new ArrayList<>();
		final List<RPC.ParameterData> paramData = new ArrayList<>();
		
		private CallableStatementWrapper(int stmtId, AStatement aStmt)
		{
			super(stmtId, aStmt);
		}
		
		void setParamMetaData(List<ColMetaData.ColumnData> paramMD)
		{
			paramMetaData.clear();
			if (paramMD != null)
			{
				paramMetaData.addAll(paramMD);
			}
		}

		void setParamData(List<RPC.ParameterData> params)
		{
			paramData.clear();
			if (params != null)
			{
				paramData.addAll(params);
			}
		}
		
		/**
		 * The wrapper's JDBC statement must be a CallableStatement, which spPrepare ensures by
		 * preparing it with prepareCall.
		 */
		void clearBatch() throws SQLException
		{
			CallableStatement cStmt = (CallableStatement) this.jStmt;
			cStmt.clearBatch();
		}
		
		/**
		 * Binds the client's values onto the callable statement in metadata order. A value whose
		 * name matches the parameter name, ignoring case, is used first; otherwise the value at
		 * the same position is. With parameters x and y and a single unnamed value, position 1
		 * takes that value and position 2 fails with "Parameter value at position 2 is not
		 * provided."
		 */
		void addBatch() throws SQLException
		{
			CallableStatement cStmt = (CallableStatement) this.jStmt;
			
			Map<String, RPC.ParameterData> dataMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for(RPC.ParameterData d: paramData)
			{
				if (d.getName() != null && d.getName().getString() != null && d.getName().getString().length() > 0)
				{
					dataMap.put(d.getName().getString(), d);
				}
			}
			
			for (int paramPos  = 1; paramPos <=  paramMetaData.size(); paramPos++)
			{
				ColMetaData.ColumnData md = paramMetaData.get(paramPos - 1);
				
				RPC.ParameterData d = null;
				String name = md.getColumnName() == null ? null : md.getColumnName().getString();
				if (dataMap.containsKey(name))
				{
					d = dataMap.get(name);
				}
				else if (paramPos <= paramData.size())
				{
					d = paramData.get(paramPos - 1);
				}
				
				if (d == null)
				{
					throw new SQLException(String.format("Parameter value at position %d is not provided.", paramPos));
				}
				
				// Bits are bound as booleans and VARCHAR and NVARCHAR as strings, with an SQL null
				// when the value or its string form is null.
				switch (md.getTypeInfo().getType())
				{
					case BITTYPE:
						cStmt.setBoolean(paramPos, ((SqlBit)d.getValue()).booleanValue());
						break;	
					case INT1TYPE:
						break;
					case BITNTYPE:
						if (d.getValue() == null) cStmt.setNull(paramPos, java.sql.Types.BOOLEAN);
						else cStmt.setBoolean(paramPos, ((SqlBit)d.getValue()).booleanValue());
						break;
					case VARCHARTYPE:
					case BIGVARCHARTYPE:
						if (d.getValue() == null || d.getValue().stringValue() == null) cStmt.setNull(paramPos, java.sql.Types.VARCHAR);
						else cStmt.setString(paramPos, d.getValue().stringValue());
						break;
					case NVARCHARTYPE:
						if (d.getValue() == null || d.getValue().stringValue() == null) cStmt.setNull(paramPos, java.sql.Types.NVARCHAR);
						else cStmt.setString(paramPos, d.getValue().stringValue());
						break;
					default:
						if (d.getValue() == null) cStmt.setNull(paramPos, java.sql.Types.NVARCHAR);
						break;
				}
			}
		}
		
		/**
		 * Shows the statement id and the resolved, possibly upper-cased, schema and procedure
		 * names.
		 */
		@Override
		public String toString()
		{
			return String.format(
					 "%s[stmtId = %d, schemaName = %s, procName = %s]",
					 this.getClass().getSimpleName(), stmtId, schemaName, procName);
		}
	}
}
