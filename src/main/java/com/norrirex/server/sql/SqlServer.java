package com.norrirex.server.sql;

import com.norrirex.jdbc.JdbcDriver;
import com.norrirex.server.Server;
import com.norrirex.server.sql.lang.Collation;
import com.norrirex.server.sql.lang.GenBVarChar;
import com.norrirex.server.sql.lang.GenUByte;
import com.norrirex.server.sql.lang.GenUShort;
import com.norrirex.server.sql.lang.LCID;
import com.norrirex.server.sql.lang.SortId;
import com.norrirex.server.sql.lang.TdsVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class SqlServer {
	private static final Logger LOG = Logger.getLogger(SqlServer.class);
	
	/**
	 * Opened once when the class loads; if the queries file under the driver home's Log folder
	 * cannot be created, class initialization fails with ExceptionInInitializerError, so no
	 * SqlServer can be used.
	 */
	static PrintStream qtLog;
	static {
		try {
			qtLog = new PrintStream(Paths.get(JdbcDriver.DRIVER_HOME, "Log", "queries.txt").toFile());
		} catch (FileNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	public static final GenUByte MAJOR_VERSION = new GenUByte((byte)14);
	public static final GenUByte MINOR_VERSION = new GenUByte((byte)0);
	
	public static final GenUShort BUILD = new GenUShort((short)2027); 
	public static final GenUShort SUB_BUILD = new GenUShort((short)0); 
   
	public static final TdsVersion TDS_VERSION = TdsVersion.TDS74;
	public static final GenBVarChar PROG_NAME = new GenBVarChar("Microsoft SQL Server");
	public static final Collation COLLATION = initCollation();
	/**
	 * Keys compare case-insensitively, so a lookup of "EDITION" or "edition" finds the same entry;
	 * string values keep their SQL single quotes because they are parser literals.
	 */
	public static final Map<String, Expression> SERVER_PROPS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	static {
		SERVER_PROPS.put("version", new StringValue(String.format("'Acme Query Bridge %d.%d.'", 5, 3)));
		SERVER_PROPS.put("EngineEdition", new LongValue("3"));
		SERVER_PROPS.put("SQLCHARSET", new LongValue(1L));
		SERVER_PROPS.put("Edition", new StringValue("'Enterprise Edition'"));
	}

	static final String sys = "sys";
	static final String SQL_INFORMATION = "SQL_INFORMATION";
	static final String INFORMATION_SCHEMA = "INFORMATION_SCHEMA";
	static final GenUByte MARS = new GenUByte((byte)0);
	/**
	 * Built at this point in static initialization, before the Kerberos properties, SUBJECT,
	 * CREDENTIAL and DEFAULT_REALM exist, so the constructor must not read any of them.
	 */
	private static SqlServer singleton = new SqlServer();
	
	/**
	 * Supplies candidate session ids in start(); it is seeded from the clock.
	 */
	private static final Random RANDOM = new Random(System.currentTimeMillis());
	/**
	 * Captured once at class load, so later changes to the JVM default time zone are not seen
	 * through getTimeZone().
	 */
	private static final TimeZone TIME_ZONE = TimeZone.getDefault();
	private static final String TIME_ZONE_ID = TIME_ZONE.getID();

	// Kerberos/JAAS settings must be in place before the subject and credential are created
	static {
		// Each property is only filled in when absent, so a value given on the command line takes
		// precedence over the driver-home default.
		if (System.getProperty("java.security.krb5.conf") == null) {
			System.setProperty("java.security.krb5.conf", Paths.get(JdbcDriver.DRIVER_HOME, "Lib", "krb5.conf").toString());
		}
		if (System.getProperty("java.security.auth.login.config") == null) {
			System.setProperty("java.security.auth.login.config", Paths.get(JdbcDriver.DRIVER_HOME, "Lib", "ServiceLogin.conf").toString());
		}
		if (System.getProperty("javax.security.auth.useSubjectCredsOnly") == null) {
			System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
		}
	}

	/**
	 * Declaration order matters: initCredential reads SUBJECT, so SUBJECT must be assigned first;
	 * a null SUBJECT makes CREDENTIAL null too.
	 */
	private static final Subject SUBJECT = initSubject();
	private static final GSSCredential CREDENTIAL = initCredential();
	private static final String DEFAULT_REALM = initDefaultRealm();

	private final GenBVarChar name;
	private final GenUShort spid;
	private volatile boolean stopped = false;
	private volatile ServerSocket listener;
	private final Map<Short, SqlSession> sessionMap = new ConcurrentHashMap<>();

	public static SqlServer getInstance() {
		return singleton;
	}

	/**
	 * English, case-, width- and kana-insensitive collation advertised to clients.
	 */
	private static Collation initCollation() {
		Collation collation = new Collation();
		collation.setLcid(LCID.English);
		collation.setIgnoreCase(true);
		collation.setIgnoreWidth(true);
		collation.setIgnoreKana(true);
		collation.setSortId(SortId.SQL_Latin1_General_Cp1_CI_AS);
		return collation;
	}

	/**
	 * Logs in through the named entry of the JAAS config file; returns null, which disables
	 * Windows authentication, when the file is missing or unreadable or the login throws
	 * LoginException.
	 */
	private static Subject initSubject() {
		final String login = "ConnectorServiceLogin";
		final File f = new File(System.getProperty("java.security.auth.login.config"));
		try {
			if (f.exists() == false || f.canRead() == false) {
				LOG.info(String.format("System property 'java.security.auth.login.config' not set or specified file '%s' is not accessible. Windows authentication is disabled.", f));
				return null;
			}

			LoginContext lc = new LoginContext(login);
			lc.login();
			Subject subject = lc.getSubject();
			LOG.info(String.format("Successfully created subject '%s', using '%s' defined in '%s'.", subject.getPrincipals().iterator().next().getName(), login, f));
			return subject;
		} catch (LoginException e) {
			LOG.error(String.format("Failed to create subject, using '%s' defined in '%s'. Windows authentication is disabled. %s", login, f, e.getMessage()));
			return null;
		}
	}

	private static GSSCredential initCredential() {
		if (SUBJECT == null) {
			return null;
		}

		final String principalName = SUBJECT.getPrincipals().iterator().next().getName();
		try {
			// Runs inside Subject.doAs so the GSS layer can draw on the logged-in subject's
			// Kerberos credentials.
			return Subject.doAs(SUBJECT, new PrivilegedExceptionAction<GSSCredential>() {
				public GSSCredential run() throws Exception {
					GSSManager gssManager = GSSManager.getInstance();
					GSSName serviceName = gssManager.createName(principalName, GSSName.NT_USER_NAME);
					Oid spnegoOid = new Oid("1.3.6.1.5.5.2");
					Oid krb5Oid = new Oid("1.2.840.113554.1.2.2");
					// Accept-only, so the credential can only validate client tokens;
					// Integer.MAX_VALUE is GSSCredential.INDEFINITE_LIFETIME. The second mechanism
					// is then added to the same credential for the same name.
					GSSCredential cred = gssManager.createCredential(serviceName, Integer.MAX_VALUE, spnegoOid, GSSCredential.ACCEPT_ONLY);
					cred.add(serviceName, Integer.MAX_VALUE, Integer.MAX_VALUE, krb5Oid, GSSCredential.ACCEPT_ONLY);
					LOG.info(String.format("Successfully got credentials of '%s'. Windows authentication is enabled.", principalName));
					return cred;
				}
			});
		} catch (PrivilegedActionException e) {
			LOG.error(String.format("Failed to get credentials of '%s'. Windows authentication is disabled. %s", principalName, e.getMessage()));
			return null;
		}
	}

	/**
	 * Reads the Kerberos default realm through the JVM's internal Config class, choosing the IBM
	 * class when java.vendor contains "IBM"; any reflection failure is logged and yields null.
	 */
	private static String initDefaultRealm() {
		Class<?> classRef;
		try {
			if (System.getProperty("java.vendor").contains("IBM")) {
				classRef = Class.forName("com.ibm.security.krb5.internal.Config");
			} else {
				classRef = Class.forName("sun.security.krb5.Config");
			}
			Method getInstanceMethod = classRef.getMethod("getInstance");
			// getInstance is static, so the receiver argument is ignored.
			Object kerbConf = getInstanceMethod.invoke(classRef);
			Method getDefaultRealmMethod = classRef.getDeclaredMethod("getDefaultRealm");
			return (String) getDefaultRealmMethod.invoke(kerbConf);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			LOG.error("Failed to get default realm.", e);
			return null;
		}
	}

	/**
	 * Host name falls back from the canonical local host name to the COMPUTERNAME, then HOSTNAME
	 * environment variables, then "unknown".
	 */
	private SqlServer() {
		String tName = null;
		try {
			tName = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			LOG.error("Cannot get server's localhost name.");
		}
		if (tName == null) {
			tName = System.getenv().get("COMPUTERNAME");
		}
		if (tName == null) {
			tName = System.getenv().get("HOSTNAME");
		}
		if (tName == null) {
			tName = "unknown";
		}
		name = new GenBVarChar(tName);

		// runtime name has the form "<pid>@<host>"
		String pName = ManagementFactory.getRuntimeMXBean().getName();
		// For "12345@db1" the text before '@' gives 12345; the cast to short wraps values above
		// 32767, e.g. 40000 becomes -25536. A name without that form gives 2^15-1 = 32767.
		if (pName.matches("^\\d+@.*")) {
			String str = pName.substring(0, pName.indexOf('@'));
			spid = new GenUShort((short) Integer.parseInt(str));
		} else {
			spid = new GenUShort((short)(Math.pow(2, 15)-1));
		}
	}

	/**
	 * Returns at once; accepting runs on a new thread named "SqlServer-main" until stop() is
	 * called or the socket closes.
	 */
	public void start(final int port) {
		stopped = false;
		new Thread(new Runnable() {
			public void run() {
				Thread.currentThread().setName(String.format("%s-main", SqlServer.class.getSimpleName()));
				try {
					// Backlog of 128 pending connections; the socket is published in the volatile
					// field so stop() can close it from another thread.
					ServerSocket listener = new ServerSocket(port, 128);
					SqlServer.this.listener = listener;
					try {
						String msg = String.format("Acme Query Bridge SQL server is listening on port %d.", port);
						System.out.println(msg);
						LOG.info(msg);

						while (!stopped) {
							short spid = 0;
							// nextInt(Short.MAX_VALUE) gives 0 to 32766; the id is redrawn until
							// it is not a key of sessionMap, and this loop is the only place keys
							// are added.
							do {
								spid = (short) RANDOM.nextInt(Short.MAX_VALUE);
							} while(sessionMap.containsKey(new Short(spid)));
							
							try {
								// accept() blocks; a session is registered and started only if its
								// constructor left it in the INITIAL state, otherwise it is
								// dropped without entering the map.
								SqlSession session = new SqlSession(SqlServer.this, spid, listener.accept());
								if (session.getState().equals(SqlSession.State.INITIAL)) {
									sessionMap.put(new Short(spid), session);
									session.start();
								}
							} catch (IOException e) {
								// stop() closing the socket makes accept() throw; a closed
								// listener ends the loop, while other I/O errors are logged and
								// accepting continues.
								if (listener.isClosed()) {
									break;
								}
								LOG.error(e.getMessage(), e);
							}
						}
					} finally {
						// Closes the listening socket whichever way the loop ends.
						listener.close();
					}
				} catch (IOException e) {
					LOG.error(e.getMessage(), e);
				}
			}
		}).start();
	}
	
	/**
	 * Setting the flag first and then closing the listener unblocks accept() so the accept thread
	 * exits; every registered session is then closed, with failures logged per session so one
	 * failure does not stop the rest.
	 */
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
		for (SqlSession s : sessionMap.values()) {
			try {
				if (s!=null) s.close();
			} catch (Exception e) {
				LOG.warn(String.format("%s: Failed to close %s.", getClass().getSimpleName(), s), e);
			}
		}
		// Clears the map after the close loop has visited every session.
		sessionMap.clear();
	}
	

	public GenBVarChar getName() {
		return name;
	}

	static TimeZone getTimeZone() {
		return TIME_ZONE;
	}

	static String getTimeZoneID() {
		return TIME_ZONE_ID;
	}
	
	static Subject getSubject() {
		return SUBJECT;
	}

	static GSSCredential getCredential() {
		return CREDENTIAL;
	}

	static String getDefaultRealm() {
		return DEFAULT_REALM;
	}

	GenUShort getSpid() {
		return spid;
	}
	
	SqlSession getSession(short spid) {
		return sessionMap.get(new Short(spid));
	}
	
	/**
	 * Expected to be called by a session when it ends so its id can be reused by start().
	 */
	void removeSession(SqlSession session) {
		sessionMap.remove(session.getSpid());
	}
	
	/**
	 * Delegates to the Server singleton's SSL factory.
	 */
	SSLSocketFactory getSslSocketFactory() {
		return Server.getInstance().getSslSocketFactory();
	}
}
