/*
 * Runs SQL queries and stored reports against a Cognos server through its SOAP services and
 * returns the output as JDBC result sets. The constructor logs on at the first working dispatcher,
 * then loads the account locale, a shared catalog and the databases the user may open. Later calls
 * reuse the session cookies carried in the biBusHeader of the previous response. executeQuery
 * turns a parsed SELECT into a report specification and executeReport runs a stored report; both
 * go through runReportOrSpec, which polls the asynchronous reply and wraps the output in one of
 * two inner streams. A volatile status field coordinates running, cancelling and closing across
 * threads.
 */
package com.norrirex.jdbc.cognos;

import com.cognos.developer.schemas.bibus._3.Account;
import com.cognos.developer.schemas.bibus._3.AgentDefinition;
import com.cognos.developer.schemas.bibus._3.AsynchDetail;
import com.cognos.developer.schemas.bibus._3.AsynchDetailParameterValues;
import com.cognos.developer.schemas.bibus._3.AsynchDetailParameters;
import com.cognos.developer.schemas.bibus._3.AsynchDetailReportMetadata;
import com.cognos.developer.schemas.bibus._3.AsynchDetailReportOutput;
import com.cognos.developer.schemas.bibus._3.AsynchDetailReportStatus;
import com.cognos.developer.schemas.bibus._3.AsynchDetailReportStatusEnum;
import com.cognos.developer.schemas.bibus._3.AsynchOptionBoolean;
import com.cognos.developer.schemas.bibus._3.AsynchOptionEnum;
import com.cognos.developer.schemas.bibus._3.AsynchOptionInt;
import com.cognos.developer.schemas.bibus._3.AsynchReply;
import com.cognos.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.cognos.developer.schemas.bibus._3.AsynchSecondaryRequest;
import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.BaseParameter;
import com.cognos.developer.schemas.bibus._3.BaseReport;
import com.cognos.developer.schemas.bibus._3.BiBusHeader;
import com.cognos.developer.schemas.bibus._3.BoundRangeParmValueItem;
import com.cognos.developer.schemas.bibus._3.ContentManagerServiceStub;
import com.cognos.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.cognos.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.cognos.developer.schemas.bibus._3.CookieVar;
import com.cognos.developer.schemas.bibus._3.DeleteOptions;
import com.cognos.developer.schemas.bibus._3.EncodingEnum;
import com.cognos.developer.schemas.bibus._3.HdrSession;
import com.cognos.developer.schemas.bibus._3.Model;
import com.cognos.developer.schemas.bibus._3.Module;
import com.cognos.developer.schemas.bibus._3.MonitorOptionBoolean;
import com.cognos.developer.schemas.bibus._3.MonitorOptionEnum;
import com.cognos.developer.schemas.bibus._3.Option;
import com.cognos.developer.schemas.bibus._3.OrderEnum;
import com.cognos.developer.schemas.bibus._3.Output;
import com.cognos.developer.schemas.bibus._3.OutputEncapsulationEnum;
import com.cognos.developer.schemas.bibus._3.ParameterCapabilityEnum;
import com.cognos.developer.schemas.bibus._3.ParameterDataTypeEnum;
import com.cognos.developer.schemas.bibus._3.ParameterValue;
import com.cognos.developer.schemas.bibus._3.ParmValueItem;
import com.cognos.developer.schemas.bibus._3.PropEnum;
import com.cognos.developer.schemas.bibus._3.Query;
import com.cognos.developer.schemas.bibus._3.QueryOptions;
import com.cognos.developer.schemas.bibus._3.Report;
import com.cognos.developer.schemas.bibus._3.ReportServiceMetadataSpecification;
import com.cognos.developer.schemas.bibus._3.ReportServiceReportSpecification;
import com.cognos.developer.schemas.bibus._3.ReportService_PortType;
import com.cognos.developer.schemas.bibus._3.ReportService_ServiceLocator;
import com.cognos.developer.schemas.bibus._3.ReportView;
import com.cognos.developer.schemas.bibus._3.RoutingInfo;
import com.cognos.developer.schemas.bibus._3.RunOptionBoolean;
import com.cognos.developer.schemas.bibus._3.RunOptionEnum;
import com.cognos.developer.schemas.bibus._3.RunOptionInt;
import com.cognos.developer.schemas.bibus._3.RunOptionOutputEncapsulation;
import com.cognos.developer.schemas.bibus._3.RunOptionStringArray;
import com.cognos.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.cognos.developer.schemas.bibus._3.SearchPathSingleObject;
import com.cognos.developer.schemas.bibus._3.SetCookieVar;
import com.cognos.developer.schemas.bibus._3.SimpleParmValueItem;
import com.cognos.developer.schemas.bibus._3.Sort;
import com.cognos.developer.schemas.bibus._3.Specification;
import com.cognos.developer.schemas.bibus._3.StringProp;
import com.cognos.developer.schemas.bibus._3.UnboundedEndRangeParmValueItem;
import com.cognos.developer.schemas.bibus._3.UnboundedStartRangeParmValueItem;
import com.cognos.developer.schemas.bibus._3.XmlEncodedXML;
import com.cognos.developer.schemas.bibus._3._package;
import com.norrirex.cognos.IAuthentication;
import com.norrirex.jdbc.CsvResultSet;
import com.norrirex.jdbc.IExecutor.Status;
import com.norrirex.jdbc.IReportExecutor;
import com.norrirex.jdbc.JdbcColumn;
import com.norrirex.jdbc.JdbcDataSourceConfiguration;
import com.norrirex.jdbc.JdbcDriver;
import com.norrirex.jdbc.JdbcResultSetMetaData;
import com.norrirex.jdbc.SQLStateClass;
import com.norrirex.jdbc.SQLUtils;
import com.norrirex.util.ConcurrentCacheFactory;
import com.norrirex.util.HttpClientUtil;
import com.norrirex.util.PerformanceLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.rmi.RemoteException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.SetCookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.log4j.Logger;
import org.w3c.dom.NodeList;

/**
 * One instance holds one logged-on session; executeQuery and executeReport are synchronized, so a
 * session runs one request at a time, while cancel and signalCancel act from other threads only
 * through the status field.
 */
public class CognosClient implements IReportExecutor {

	private static final Logger LOGGER = Logger.getLogger(CognosClient.class);
	
    /**
     * Records the session start in the constructor and its end in close, each with the connection
     * settings and the active dispatcher.
     */
    private static final PerformanceLogger CLIENT_LOG = PerformanceLogger.getLogger("cognos");
    /**
     * Records single timed actions such as logon, logoff, cancel, metadata loads and report runs;
     * package-private so other classes of the package can log through it.
     */
    static final PerformanceLogger CLIENT_ACTION_LOG = PerformanceLogger.getLogger("cognos_action");
	/**
	 * Catalogs are shared across clients, keyed by database name and user id; a client borrows one
	 * in _getCatalog and hands it back in close.
	 */
	private static final ConcurrentCacheFactory<ConcurrentCacheFactory.DatabaseUserKey, CognosCatalog> CATALOG_CACHE_FACTORY = new ConcurrentCacheFactory<ConcurrentCacheFactory.DatabaseUserKey, CognosCatalog>();
	
	/**
	 * Page size for HTMLFragment output: runReportOrSpec caps verticalElements at this value and
	 * MultiPagesInputStream counts pages against topN with it.
	 */
	private static final int HTML_ROWS_PER_PAGE = 100;
	private static final String BIBUS_NAMESPACE = "http://developer.cognos.com/schemas/bibus/3/";
	private static final String BIBUS_HEADER_NAME = "biBusHeader";
	/**
	 * Metadata request for the package; the single %s receives the XML-escaped package search
	 * path, and model[last()] selects the last model under it.
	 */
	private static final String METADATA_SPEC_TEMPLATE = "<metadataRequest connection=\"%s/model[last()]\"><Metadata authoringLocale=\"en-us\" xml:lang=\"\" Depth=\"0\" start_atPath=\"\" no_collections=\"1\" _enumLabels=\"1\"><Properties><Property name=\"*/@name\"/><Property name=\"*/@_ref\"/><Property name=\"*/@datatype\"/><Property name=\"*/@precision\"/><Property name=\"*/@scale\"/><Property name=\"*/@currency\"/><Property name=\"*/@usage\"/><Property name=\"*/@hidden\"/><Property name=\"./folder\"/><Property name=\"folder/@isNamespace\"/><Property name=\"./querySubject\"/><Property name=\"./queryItem\"/><Property name=\"./queryItemFolder\"/><Property name=\"./filter\"/><Property name=\"./calculation\"/><Property name=\"./dimension\"/><Property name=\"dimension/@type\"/><Property name=\"./hierarchy\"/><Property name=\"./level\"/><Property name=\"./measure\"/><Property name=\"./measureFolder\"/><Property name=\"./dataSource\"/><Property name=\"dataSource/@interface\"/><Property name=\"dataSource/@queryType\"/></Properties></Metadata></metadataRequest>";
	/**
	 * Suffixes of the per-query specification and output dumps under the driver's Log folder; the
	 * static cleanup thread picks files by these suffixes.
	 */
	private static final String RPT_XML = ".rpt.xml";
	private static final String RPT_DAT = ".rpt.dat";
	/**
	 * Set once by the static initializer; stays null if the key cannot be built, and then the
	 * encryption step in _ssoTsp fails and is reported as a ServiceException.
	 */
	private static PublicKey TSP_PUBLIC_KEY = null; 
	
	private final CognosConnectionSettings connSettings;
	/**
	 * Set by _logon on success and nulled on logon failure or close; calls go through
	 * getCogCMService and getCogRptService so the session header is attached first.
	 */
	private ContentManagerService_PortType cogCMService;
	private ReportService_PortType cogRptService;
	/**
	 * Taken from the account's content locale in _getUserPreferences, falling back to the JVM
	 * default; passed to the CSV and XML result sets for reading values.
	 */
	private Locale outputLocale;
	/**
	 * The dispatcher where logon succeeded; it also gives the cookie domain and the base of the
	 * REST URLs built in _getModuleJson.
	 */
	private URL activeDispatcher;
	private CognosCatalog cogCatalog;
	/** All available and valid databases to user. */
	private List<JdbcDataSourceConfiguration.Database> availableDatabases;
	/**
	 * Holds the session cookies from the logon response plus the XSRF token fetched in
	 * _getModuleJson; it is the cookie store of the module metadata request.
	 */
	private transient CookieStore cookieStore = new BasicCookieStore();
	/**
	 * Volatile because cancel and signalCancel change it from other threads while a synchronized
	 * execute method or wait() polls it.
	 */
	private volatile Status status;
	
	/**
	 * Logs on and loads preferences, catalog and databases before marking the client initialized;
	 * any failure there escapes as SQLException, so no half-built client is returned.
	 */
	CognosClient(CognosConnectionSettings connSettings) throws SQLException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.<init>(%s)", this, connSettings));
		}

		this.connSettings = connSettings;
		logon();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s status %s => %s", this, status, Status.initialized));
		}
		status = Status.initialized;
		
		if (CLIENT_LOG.isEnabled()) CLIENT_LOG.log(toString(), 
												   new Timestamp(System.currentTimeMillis()),
												   null, 
												   this.connSettings.toString(),
												   activeDispatcher);
	}

	public CognosConnectionSettings getConnectionSettings() {
		return connSettings;
	}
	
	public Locale getOutputLocale() {
		return outputLocale;
	}

	/**
	 * Returns the catalog borrowed at logon; null after close.
	 */
	CognosCatalog getCatalog() throws SQLException {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("%s.getCatalog()", this));
		}
		return cogCatalog;
	}
	
	List<JdbcDataSourceConfiguration.Database> getAvailableDatabases() {
		return availableDatabases;
	}

	/**
	 * Runs a SELECT as a generated report. Sampling queries ask for HTMLFragment output read by
	 * CognosHtmlResultSet up to topN rows; other queries ask for CSV read with the server's
	 * configured encoding, delimiter, terminator and qualifier. Status goes to executing, then to
	 * succeeded or failed, and the finally block wakes any thread waiting in cancel.
	 */
	@Override
	public synchronized ResultSet executeQuery(String subId, Statement parentStmt, SelectBody sBody, TreeMap<String, List<String>> params) throws SQLException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.executeQuery(%s, %s, %s, %s)", this, subId, parentStmt, sBody, params));
		}

		// Rejects the call while another request is executing or being cancelled, or after close.
		validateStatus("executeQuery");

		ResultSetMetaData rsMetaData = SQLUtils.getResultSetMetaData(sBody, cogCatalog);

		List<? extends JdbcColumn> jColumns = ((JdbcResultSetMetaData) rsMetaData).getColumns();
		PlainSelect firstPS = SQLUtils.getFirstPlainSelect(sBody);
		// Marks result columns that are plain references to the server's configured link column as
		// row numbers; column i is matched to select item i of the first plain SELECT, so the
		// metadata columns must follow select-item order.
		for (int i = 0; i < jColumns.size(); i++) {
			SelectExpressionItem sei = (SelectExpressionItem) firstPS.getSelectItems().get(i);
			Expression expr = SQLUtils.trimParenthesis(sei.getExpression());
			if (expr instanceof Column && SQLUtils.isColumn(firstPS, (Column) expr, connSettings.getServer().getLinkColumnName())) {
				jColumns.get(i).setRowNumber(true);
			}
		}

		// The report builder reads the metadata built above, including the row-number flags just
		// set.
		CognosReportBuilder rptBuilder = new CognosReportBuilder(this);
		String rptSpec = rptBuilder.buildReport(subId, sBody, ((JdbcResultSetMetaData) rsMetaData));
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s status %s => %s", this, status, Status.executing));
			}
			status = Status.executing;

			CognosDataSourceConfiguration.Settings settings = connSettings.getServer().getSettings();
			boolean isSamplingQuery = SQLUtils.isSamplingQuery(sBody);
			// topN from the first plain SELECT, narrowed from long to int; it limits the rows per
			// HTML page and the number of pages fetched.
			int topN = (int) SQLUtils.getTopN(firstPS);
			InputStream is = runReportOrSpec(subId, null, rptSpec, params, isSamplingQuery ? "HTMLFragment" : "CSV", topN);
			// logReportOutput drains the whole stream into a file and returns a stream over that
			// file, so with trace logging the full result is read before the result set is built.
			if (LOGGER.isTraceEnabled()) {
				is = logReportOutput(subId, is);
			}
			ResultSet rs = null;
			if (isSamplingQuery) {
				rs = new CognosHtmlResultSet(parentStmt, rsMetaData, is, false, topN);
			} else {
				Reader reader = new InputStreamReader(is, settings.get("RSVP.CSV.ENCODING"));
				rs = new CsvResultSet(parentStmt, rsMetaData, reader, settings.get("RSVP.CSV.DELIMITER").charAt(0),
						settings.get("RSVP.CSV.TERMINATOR"),
						settings.get("RSVP.CSV.QUALIFIER").charAt(0),
						true,
						outputLocale);
			}

			// A cancel that arrives after the Cognos request has finished is only seen here, and
			// it still turns the finished result into an error.
			if (status == Status.canceling) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("%s status %s => %s", this, status, Status.cancelled));
				}
				status = Status.cancelled;
			}

			if (status == Status.cancelled) {
				throw new SQLException(String.format("Query '%s' is cancelled.", subId));
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s status %s => %s", this, status, Status.succeeded));
			}
			status = Status.succeeded;
			return rs;
		} catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s status %s => %s", this, status, Status.failed));
			}

			// A cancellation error is rethrown as is, without the error log or the spec dump; the
			// finally block still records the status as failed.
			if (e instanceof SQLException && status == Status.cancelled) {
				throw ((SQLException) e);
			}
			
			status = Status.failed;
			LOGGER.error(String.format("Failed to execute query, subId = %s, sBody = %s, params = %s", subId, sBody, params), LOGGER.isDebugEnabled() ? e : null);

			// The generated specification is written to the Log folder so the failing request can
			// be inspected.
			logReportSpec(subId, rptSpec);
			throw extractErrorDetail(e, String.format("Failed to execute query '%s'.", subId));
		} finally {
			// Any status but succeeded, cancelled included, ends as failed, so the loop in cancel
			// sees the canceling state gone once it wakes.
			if (!Status.succeeded.equals(status)) {
				status = Status.failed;
			}
			// Wakes cancel, which waits on this monitor for the running request to end.
			this.notify();
		}
	}

	/**
	 * Runs a stored report by search path and reads its XML output, decoded as UTF-8, as a
	 * CognosXmlResultSet; status handling matches executeQuery except that every error,
	 * cancellation included, is logged and passed through extractErrorDetail.
	 */
	@Override
	public synchronized ResultSet executeReport(String subId, Statement parentStmt, String rptSearchPath, TreeMap<String, List<String>> params) throws SQLException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.executeReport(%s, %s, %s, %s)", this, subId, parentStmt, rptSearchPath, params));
		}

		validateStatus("executeReport");

		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s status %s => %s", this, status, Status.executing));
			}
			status = Status.executing;

			InputStream xmlIS = runReportOrSpec(subId, rptSearchPath, null, params, "XML", -1);
			if (LOGGER.isTraceEnabled()) {
				xmlIS = logReportOutput(subId, xmlIS);
			}

			Reader reader = new InputStreamReader(xmlIS, StandardCharsets.UTF_8.name());
			ResultSet rst = new CognosXmlResultSet(parentStmt, reader, outputLocale);
			
			if (status == Status.canceling) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("%s status %s => %s", this, status, Status.cancelled));
				}
				status = Status.cancelled;
			}
			
			if (status == Status.cancelled) {
				throw new SQLException(String.format("Query '%s' is cancelled.", subId));
			}
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s status %s => %s", this, status, Status.succeeded));
			}
			status = Status.succeeded;
			return rst;
		} catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s status %s => %s", this, status, Status.failed));
			}
			LOGGER.error(String.format("Failed executing report, subId = %s, searchPath = %s, params = %s", subId, rptSearchPath, params));
			throw extractErrorDetail(e, String.format("Failed to execute report '%s'.", subId));
		} finally {
			if (!Status.succeeded.equals(status)) {
				status = Status.failed;
			}
			this.notify();
		}
	}
	
	/**
	 * Flags a cancel without waiting; the running request notices it in wait() or after its output
	 * is read. It changes the status even when nothing runs, and validateStatus then refuses new
	 * requests until reuse resets it.
	 */
	public void signalCancel() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.signalCancel()", this));
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s status %s => %s", this, status, Status.canceling));
		}
		status = Status.canceling;
	}
	
	/**
	 * Blocks until a running request ends and acts only when the status is executing. It sets
	 * canceling, which wait() in the running thread turns into a cancel call to Cognos, then waits
	 * on the monitor in one-second steps; the monitor is only free once the synchronized execute
	 * method has returned.
	 */
	@Override
	public void cancel() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.cancel()", this));
		}

		long start = System.currentTimeMillis();
		if (Status.executing.equals(status)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s status %s => %s", this, status, Status.canceling));
			}
			status = Status.canceling;
			// Ends once the execute method's finally block has moved the status to failed or
			// succeeded, or once this thread, holding the monitor, sets cancelled itself.
			while (status == Status.canceling) {
				try {
					synchronized (this) {
						this.wait(1000);
						// Holding the monitor means no query is running, so nothing else will leave the canceling state.
						if (status == Status.canceling) {
							status = Status.cancelled;
						}
					}
				} catch (InterruptedException e) {
				}
			}
		}
		if (CLIENT_ACTION_LOG.isEnabled()) CLIENT_ACTION_LOG.log(toString(), 
				  										   		 "cancel", 
				  										   		 new Timestamp(start), 
				  										   		 new Timestamp(System.currentTimeMillis()), null);
	}
	
	/**
	 * Returns the catalog to the shared cache, logs off and drops the stubs. A second call does
	 * nothing; if logoff fails, the status is still set to closed and the error is rethrown as
	 * SQLException.
	 */
	@Override
	public void close() throws SQLException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.close()", this));
		}

		if (Status.closed.equals(status)) {
			return;
		}
	
		try {
			if (cogCatalog != null) {
				// The key must match the one used in _getCatalog: database name plus user id.
				CATALOG_CACHE_FACTORY.returnCache(new ConcurrentCacheFactory.DatabaseUserKey(connSettings.getDatabase().getName(), connSettings.getUid()), cogCatalog);
				cogCatalog = null;
			}

			long start = System.currentTimeMillis();
			getCogCMService(true).logoff();
			if (CLIENT_ACTION_LOG.isEnabled()) CLIENT_ACTION_LOG.log(toString(), 
					  						   						 "logoff", 
					  						   						 new Timestamp(start), 
					  						   						 new Timestamp(System.currentTimeMillis()), null);
			if (CLIENT_LOG.isEnabled()) CLIENT_LOG.log(toString(), 
													   null, 
													   new Timestamp(System.currentTimeMillis()), 
													   connSettings.toString(),
													   activeDispatcher);
		} catch (Exception e) {
			throw extractErrorDetail(e, String.format("Failed to log off Cognos from '%s'.", activeDispatcher));
		} finally {
			cogCMService = null;
			cogRptService = null;
			cogCatalog = null;

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s status %s => %s", this, status, Status.closed));
			}
			status = Status.closed;
		}
	}
	
	@Override
	public Status getStatus() {
		return status;
	}
	
	
	/** 
	 * Log on Cognos, then load user preferences, catalog and available databases.
	 * Logs off again if loading fails.
	 * */
	private void logon() throws SQLException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.logon()", this));
		}

		// A failed _logon keeps no session stub, so only failures after this point need a logoff.
		_logon();
		
		try {
			_getUserPreferences();
			cogCatalog = _getCatalog();
			availableDatabases = _getAvailableDatabases();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s Successfully logged on '%s'.", this, activeDispatcher));
			}
		} catch (Exception e) {
			// Ends the session opened by _logon before the load failure is reported; a failed
			// logoff is only logged, so the original error is the one thrown.
			try {
				getCogCMService(true).logoff();
			} catch (Exception ee) {
				LOGGER.warn("Failed log off from Cognos.", ee);
			}
			
			throw extractErrorDetail(e, String.format("Failed to access package '%s'.", connSettings.getDatabase().getPackage()));
		}
	}

	/** Log on at the first configured dispatcher that accepts the logon. */
	private void _logon() throws SQLException {
		long start = System.currentTimeMillis();
		// Instantiate authentication class
		IAuthentication logon = null;
		try {
			// The authentication class named in the server settings is loaded by reflection and
			// needs a public no-argument constructor; it is built even when a passport or token
			// property selects another logon path.
			logon = (IAuthentication) Class.forName(connSettings.getServer().getAuthenticationClass()).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new SQLException(String.format("Failed to logon Cognos, could not instantiate authentication class '%s'.", connSettings.getServer().getAuthenticationClass()), e);
		}

		// Connect to gateway with authentication class
		URL gateway = connSettings.getServer().getGateway();
		List<URL> dispatchers = connSettings.getServer().getDispatchers();
		Exception firstEx = null;
		// Dispatchers are tried in configured order and the first success breaks the loop; a
		// failure at the last one raises a general error that points to the errors logged for each
		// dispatcher.
		for (int i = 0; i < dispatchers.size(); i++) {
			URL dispUrl = dispatchers.get(i);
			try {
				// Connection properties choose the logon path: an existing cam_passport value
				// first, then a norrirex_tsp value, else user name and password through the
				// authentication class.
				if (connSettings.getProps().getProperty("cam_passport") != null) {
					cogCMService = _ssoCamPassport(dispUrl);
				} else if (connSettings.getProps().getProperty("norrirex_tsp") != null) {
					cogCMService = _ssoTsp(dispUrl);
				} else {
					cogCMService = logon.logon(gateway, dispUrl, connSettings.getNamespace(), connSettings.getUid(), new String(connSettings.getPwd()), new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
				}
				activeDispatcher = dispUrl;
				// The report service stub is bound to the same dispatcher that accepted the logon.
				cogRptService = new ReportService_ServiceLocator().getreportService(dispUrl);

				// Cookies the server asked to set on the logon response are copied into
				// cookieStore, scoped to the dispatcher host and path "/", for the plain HTTP
				// calls in _getModuleJson.
				BiBusHeader biBusHeader = getBiBusHeader((Stub)cogCMService);
				for (SetCookieVar var : biBusHeader.getHdrSession().getSetCookieVars()) {
					BasicClientCookie c = new BasicClientCookie(var.getName(), var.getValue());
					c.setDomain(activeDispatcher.getHost());
					c.setPath("/");
					cookieStore.addCookie(c);
				}
				
				break;
			} catch (Exception e) {
				cogCMService = null;
				cogRptService = null;

				// A fault whose first message string starts with CM-CAM-4005 ends the loop at once
				// with SQL state class C28 instead of trying the next dispatcher; if the XPath
				// lookup fails, the normal retry goes on.
				if (e instanceof AxisFault) {
					try {
						String firstMsg = getFirstMessageString((AxisFault) e);
						if (firstMsg != null && firstMsg.startsWith("CM-CAM-4005")) {
							throw new SQLException(String.format("Failed to logon Cognos at '%s', namespace '%s', user '%s'. %s", dispUrl, connSettings.getNamespace(), connSettings.getUid(), firstMsg), SQLStateClass.C28.getStateCode());
						}
					} catch (XPathExpressionException ee) {}
				} 
					
				LOGGER.error(String.format("Failed to log on Cognos at '%s'", dispUrl), e);
				
				if (firstEx == null) {
					firstEx = e;
				}

				if (i == dispatchers.size() - 1) {
					throw new SQLException(String.format("Failed to logon Cognos at '%s', please refer to previous errors for more information.", dispatchers));
				}
			}	
		}
		
		if (CLIENT_ACTION_LOG.isEnabled()) CLIENT_ACTION_LOG.log(toString(), 
																 "logon", 
																 new Timestamp(start), 
																 new Timestamp(System.currentTimeMillis()), activeDispatcher);
	}

	/**
	 * Logs on with a passport the caller already holds: the passport is sent as a cam_passport
	 * cookie variable in the request header, and a query on the user's own account "~" makes the
	 * server return a response header that getCogCMService later reuses.
	 */
	private ContentManagerService_PortType _ssoCamPassport(URL dispatcher) throws ServiceException, RemoteException {
		ContentManagerService_PortType cms =
				new ContentManagerService_ServiceLocator().getcontentManagerService(dispatcher);
		
		//Add CAM passport to headers
		CookieVar[] cookieVars = new CookieVar[1];
		cookieVars[0] = new CookieVar("cam_passport", connSettings.getProps().getProperty("cam_passport"));
		HdrSession session = new HdrSession();
		session.setCookieVars(cookieVars);
		BiBusHeader header = new BiBusHeader();
		header.setHdrSession(session);
		((ContentManagerServiceStub)cms).setHeader("http://developer.cognos.com/schemas/bibus/3/","biBusHeader",header);
			
		//Dummy query to get cookies in response headers
		PropEnum[] props = new PropEnum[]{PropEnum.userName};
		cms.query(new SearchPathMultipleObject("~"), props, new Sort[0], new QueryOptions());
		return cms;
	}

	/**
	 * Logs on with a token: the norrirex_tsp property text is RSA-encrypted with TSP_PUBLIC_KEY
	 * and URL-safe Base64 encoded, sent as a cookie on an HTTP GET to the dispatcher, and each
	 * cookie left in the local store afterwards becomes a cookie variable in the biBusHeader of a
	 * new content manager stub.
	 */
	private ContentManagerService_PortType _ssoTsp(URL dispatcher) throws ServiceException, RemoteException {
		String json = connSettings.getProps().getProperty("norrirex_tsp");
		byte[] b  = null;
		try {
			Cipher rsa = Cipher.getInstance("RSA");
			rsa.init(Cipher.ENCRYPT_MODE, TSP_PUBLIC_KEY);
			b = rsa.doFinal(json.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
			throw new ServiceException(String.format("Failed to encrypt value for cookie %s. Caused by: %s", 
													 "norrirex_tsp", e.getMessage()));
		}
		String token = Base64.getUrlEncoder().encodeToString(b);

		// The doubled percent sign in the format yields a literal %2F in the URL.
		String close_url = String.format("%s?b_action=xts.run&m=portal%%2Fclose.xts&gohome=&h_CAM_action=logonAs&CAMNamespace=NorrirexTSP", dispatcher.toString());
		HttpGet httpGet = new HttpGet(close_url);
		HttpClientContext clientContext = HttpClientContext.create();
		// A local store, separate from the cookieStore field; it starts with the token cookie and
		// collects the cookies the GET response sets.
		CookieStore cookieStore = new BasicCookieStore();
		clientContext.setCookieStore(cookieStore);
		
		SetCookie setCookie = new BasicClientCookie("norrirex_tsp", token);
		setCookie.setDomain(dispatcher.getHost());
		setCookie.setPath("/");
		cookieStore.addCookie(setCookie);
		
		try (CloseableHttpClient httpclient = HttpClientUtil.getBuilder().build()) {
			try (CloseableHttpResponse response = httpclient.execute(httpGet, clientContext)) {
				// Any status other than 200 is a failure; RemoteException is an IOException, so
				// the catch below rethrows it unchanged.
				if (response.getStatusLine().getStatusCode() != 200) {
					throw new RemoteException(String.format("Failed to connect dispatcher '%s'. Return HTTP status code %d", dispatcher, response.getStatusLine().getStatusCode())); 
				}
			}
		} catch (IOException e) {
			if (e instanceof RemoteException) {
				throw (RemoteException) e;
			}
			
			throw new RemoteException(String.format("Failed to connect dispatcher '%s'. Caused by: %s", dispatcher, e.getMessage()), e);
		}
		
		ContentManagerService_PortType cms = new ContentManagerService_ServiceLocator().getcontentManagerService(dispatcher);
		// Every cookie in the local store, the token included, is copied into the header.
		CookieVar[] cookieVars = new CookieVar[cookieStore.getCookies().size()];
		for (int i = 0; i < cookieVars.length; i++) {
			Cookie cookie = cookieStore.getCookies().get(i);
			cookieVars[i] = new CookieVar(cookie.getName(), cookie.getValue());
		}
		HdrSession session = new HdrSession();
		session.setCookieVars(cookieVars);
		BiBusHeader header = new BiBusHeader();
		header.setHdrSession(session);
		((ContentManagerServiceStub)cms).setHeader("http://developer.cognos.com/schemas/bibus/3/","biBusHeader",header);
		
		//Dummy query to get cookies in response headers
		PropEnum[] props = new PropEnum[]{PropEnum.userName};
		cms.query(new SearchPathMultipleObject("~"), props, new Sort[0], new QueryOptions());
		return cms;
	}

	/** Get account preferences and set content locale for log output. */
	private void _getUserPreferences() throws Exception {
		SearchPathMultipleObject searchPath = new SearchPathMultipleObject();
		searchPath.set_value("~");
		BaseClass[] bc = getCogCMService(true).query(searchPath, 
													 new PropEnum[] {PropEnum.searchPath, PropEnum.timeZoneID, PropEnum.defaultName, PropEnum.contentLocale}, 
													 new Sort[0], 
													 new QueryOptions());
		// Account "~" must come back as an Account; anything else fails the logon as if the
		// preferences could not be read.
		if (bc == null || bc.length <= 0 || bc[0] == null) {
			throw new SQLException("Cannot access user preferences.");
		}
		
		if (bc[0] instanceof Account) {
			Account account = (Account) bc[0];
			Object v = account.getContentLocale().getValue();
			// The locale text is parsed as an IETF language tag; a null value leaves the JVM
			// default.
			outputLocale = v == null ? Locale.getDefault() : Locale.forLanguageTag((String) v);				
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s preference, outputLocale = '%s'.", this, outputLocale));
			}
		} else {
			throw new SQLException("Cannot access user preferences.");
		}
	}
	
	/** Get package or module object.*/
	BaseClass _getPackageOrModule() throws RemoteException, Exception {
		// With no package configured this returns null rather than failing.
		if (connSettings.getDatabase().getPackage() == null)
			return null;
		SearchPathMultipleObject searchPath = new SearchPathMultipleObject();
		searchPath.set_value(connSettings.getDatabase().getPackage());
		BaseClass[] bc = getCogCMService(true).query(searchPath, 
													 new PropEnum[] {PropEnum.searchPath, PropEnum.storeID, PropEnum.routingServerGroup, PropEnum.modificationTime}, 
													 new Sort[0], 
													 new QueryOptions());
		if (bc == null || bc.length <= 0 || bc[0] == null) {
			throw new SQLException(String.format("Failed to access package or module '%s', it doesn't exist or you don't have acceess permission.", connSettings.getDatabase().getPackage()));
		}
		
		// Both packages and modules are accepted; _getModuleJson reads the store id of the object
		// returned here.
		if (!(bc[0] instanceof _package) && !(bc[0] instanceof Module)) {
			throw new SQLException(String.format("'%s' points to a '%s' instead of a pakcage or a module.", connSettings.getDatabase().getPackage(), bc[0].getClass().getSimpleName()));
		}

		return bc[0];
	}

	/** @return package as a XML string. */
	String _getPackageXml() throws RemoteException, Exception {
		long start = System.currentTimeMillis();

		if (connSettings.getDatabase().getPackage() == null) {
			return null;
		}
		
		String metadataXml = null;
		// The metadata request runs as a specification with prompting off and a primary wait
		// threshold of 10.
		Option[] options = new Option[2];
		RunOptionBoolean promptOpt = new RunOptionBoolean();
		promptOpt.setName(RunOptionEnum.prompt);
		promptOpt.setValue(false);

		options[0] = promptOpt;

		AsynchOptionInt roPrimary = new AsynchOptionInt();
		roPrimary.setName(AsynchOptionEnum.primaryWaitThreshold);
		roPrimary.setValue(10);
		options[1] = roPrimary;

		XmlEncodedXML encodedSpec = new XmlEncodedXML();
		encodedSpec.set_value(String.format(METADATA_SPEC_TEMPLATE, StringEscapeUtils.escapeXml(connSettings.getDatabase().getPackage())));

		Specification spec = new Specification();
		spec.set_value(encodedSpec.toString());
		ReportServiceMetadataSpecification metaspec = new ReportServiceMetadataSpecification();
		metaspec.setValue(spec);

		AsynchReply reply = getCogRptService(false).runSpecification(metaspec, new ParameterValue[0], options);

		// wait() gets a null id here, so a cancel during this call reports the report name as
		// null.
		reply = wait(reply, null);
		if (!reply.getStatus().equals(AsynchReplyStatusEnum.complete) && !reply.getStatus().equals(AsynchReplyStatusEnum.conversationComplete)) {
			throw new SQLException("Unable to retrieve the metadata.  The runSpecification response is: " + reply.getStatus().getValue());
		}

		metadataXml = getMetadataOutput(reply);

		// When the finished reply carries no metadata detail but offers getOutput, the metadata is
		// fetched with a second call.
		if (metadataXml == null && outputIsReady(reply)) {
			AsynchReply outputResp = getCogRptService(false).getOutput(reply.getPrimaryRequest(), new ParameterValue[0], new Option[0]);
			metadataXml = getMetadataOutput(outputResp);
		}

		if (CLIENT_ACTION_LOG.isEnabled()) CLIENT_ACTION_LOG.log(toString(), 
					  						   						 "getPackageXml", 
					  						   						 new Timestamp(start), 
					  						   						 new Timestamp(System.currentTimeMillis()), connSettings.getDatabase().getPackage());
		return metadataXml;
	}

	/** Get module JSON text. */
	String _getModuleJson() throws RemoteException, Exception {
		long start = System.currentTimeMillis();
		
		// Base of the REST API, "<protocol>://<host>[:<port>]/bi/v1", built from the active
		// dispatcher with its path dropped; the port is left out when the URL has none.
		StringBuilder sb = new StringBuilder();
		sb.append(activeDispatcher.getProtocol());
		sb.append("://");
		sb.append(activeDispatcher.getHost());
		if (activeDispatcher.getPort() != -1) {
			sb.append(":").append(activeDispatcher.getPort());
		}
		sb.append("/bi/v1");
		String gateway = sb.toString();

		String xsrfToken = null;
		// The first call only collects the XSRF-TOKEN cookie from /ui/sso; its value goes into the
		// request header below and the cookie itself into cookieStore, so the second request sends
		// it both ways.
		HttpGet httpGet = new HttpGet(gateway + "/ui/sso");
		HttpClientContext clientContext = HttpClientContext.create();
		CookieStore cs = new BasicCookieStore();
		clientContext.setCookieStore(cs);
		try(CloseableHttpClient httpclient = HttpClientUtil.getBuilder().build();
			CloseableHttpResponse response = httpclient.execute(httpGet, clientContext)) {
			for (Cookie c : cs.getCookies()) {
				if (c.getName().equalsIgnoreCase("XSRF-TOKEN")) {
					xsrfToken = c.getValue();
					cookieStore.addCookie(c);
				}
			}
		} catch (IOException e) {
			throw new RemoteException(String.format("Failed to get XSRF-TOKEN, url '%s'.", httpGet.getURI()), e);
		}
		clientContext = HttpClientContext.create();
		clientContext.setCookieStore(cookieStore);
		
		// The metadata URL uses the store id of the configured package or module.
		BaseClass bc = _getPackageOrModule();
		String uri = String.format("%s/metadata/modules/%s/metadata?item=on", gateway, bc.getStoreID().getValue().get_value());
		HttpUriRequest request = RequestBuilder.get().setUri(new URI(uri))
		                                         .setHeader("X-XSRF-TOKEN", xsrfToken)
		                               		     .setHeader("Content-Type", "application/json; charset=utf-8")
		                               		     .setHeader("Accept", "application/json, text/javascript, */*; q=0.01")
		                               		     .setHeader("Accept-Encoding", "gzip, deflate")
		                               		     .setHeader("Accept-Language", "en-US,en;q=0.9").build();
		try (CloseableHttpClient httpclient = HttpClientUtil.getBuilder().build();
				CloseableHttpResponse response = httpclient.execute(request, clientContext)) {
	            // BasicResponseHandler returns the body as text and throws an IOException for
	            // status codes of 300 and above, which the catch turns into a RemoteException.
	            String json = new BasicResponseHandler().handleResponse(response);
	            if (CLIENT_ACTION_LOG.isEnabled()) CLIENT_ACTION_LOG.log(toString(), 
					  								  						 "_getModuleJson", 
					  								  						 new Timestamp(start), 
					  								  						 new Timestamp(System.currentTimeMillis()), uri);
	            return json;
		} catch (IOException e) {
			throw new RemoteException(String.format("Failed to get metadata of module at '%s', url '%s'.", connSettings.getDatabase().getPackage(), uri), e);
		}
	}

	/** Get the last modified model of the package. */
	Model _getModel() throws RemoteException, Exception {
		SearchPathMultipleObject searchPath = new SearchPathMultipleObject();
		searchPath.set_value(connSettings.getDatabase().getPackage() + "/model");
		PropEnum[] props = new PropEnum[]{PropEnum.searchPath, PropEnum.storeID, PropEnum.modificationTime};
		// Results are sorted newest first, yet the loop still picks the newest Model on its own
		// and skips other object types.
		Sort[] sorts = {new Sort(OrderEnum.descending, PropEnum.modificationTime)};
		QueryOptions opts = new QueryOptions(); 
		BaseClass[] baseClasses = getCogCMService(true).query(searchPath, props, sorts, opts);
		
		if (baseClasses == null || baseClasses.length <= 0) {
			throw new SQLException(String.format("Cannot find model child under package '%s'.", connSettings.getDatabase().getPackage()));
		}
		
		Model model = null;
		for (BaseClass bc : baseClasses) {
			if (bc != null && bc instanceof Model) {
				if (model == null) {
					model = (Model) bc;
				} else if (bc.getModificationTime().getValue().after(model.getModificationTime().getValue())) {
					model = (Model) bc;
				}
			}
		}
		
		if (model != null) {
			return model;
		} else {
			throw new SQLException(String.format("'%s' does not point to a pakcage model.", searchPath.get_value()));
		}
	}

	/**
	 * Groups the reports, report views and queries of the configured report folders by folder
	 * name, case-insensitively, each list in ascending default-name order; objects whose parent is
	 * an agent definition are left out. An empty folder list gives an empty map without a server
	 * call.
	 */
	TreeMap<String, List<BaseReport>> _getFld2Rpts() throws RemoteException, Exception {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s._getFdl2Rpts()", this));
		}
		
		TreeMap<String, List<BaseReport>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		if (connSettings.getDatabase().getReportFolders().size() == 0) {
			return map;
		}
		
		StringBuilder sb = new StringBuilder();		
		for (JdbcDataSourceConfiguration.ReportFolder rptFld : connSettings.getDatabase().getReportFolders()) {
			if (rptFld.isIncludeSubfolder()) {
				sb.append(rptFld.getPath()).append("//*");
			} else {
				sb.append(rptFld.getPath()).append("/*");
			}
			sb.append('|');
		}
		// Drops the trailing separator; the size check above means there is always one.
		sb.delete(sb.length() - 1, sb.length());

		SearchPathMultipleObject searchPath = new SearchPathMultipleObject();
		searchPath.set_value(sb.toString());
		BaseClass[] bcArray = getCogCMService(true).query(searchPath, 
														  new PropEnum[] {PropEnum.searchPath, PropEnum.defaultName, PropEnum.type, PropEnum.parent}, 
														  new Sort[] {new Sort(OrderEnum.ascending, PropEnum.defaultName)}, 
														  new QueryOptions());
		for (BaseClass bc : bcArray) {
			if ((bc instanceof Report || bc instanceof ReportView || bc instanceof Query) && !(bc.getParent() != null && bc.getParent().getValue() != null && bc.getParent().getValue().length > 0 && bc.getParent().getValue()[0] instanceof AgentDefinition)) {
				String fldName = null;
				for (JdbcDataSourceConfiguration.ReportFolder rptFld : connSettings.getDatabase().getReportFolders()) {
					// A report goes to the first configured folder whose path is a
					// case-insensitive prefix of its search path, so with nested folders the
					// configured order decides; no match is an error.
					if (bc.getSearchPath().getValue().toUpperCase().startsWith(rptFld.getPath().toUpperCase())) {
						fldName = rptFld.getName();
						break;
					}
				}
				if (fldName == null) {
					throw new RuntimeException(String.format("Failed to find folder for report %s.", bc.getSearchPath().getValue()));
				}
				List<BaseReport> l = map.get(fldName);
				if (l == null) {
					l = new ArrayList<>();
					map.put(fldName, l);
				}
				l.add((BaseReport) bc);
			}
		}
		
		return map;
	}
	
	private List<JdbcDataSourceConfiguration.Database> _getAvailableDatabases() throws RemoteException, Exception {
		List<JdbcDataSourceConfiguration.Database> dbs = new ArrayList<>();
		List<String> allDbs = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		Map<String, JdbcDataSourceConfiguration.Database> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (JdbcDataSourceConfiguration.Database d : connSettings.getServer().getDatabases()) {
			CognosDataSourceConfiguration.Database cogDb = (CognosDataSourceConfiguration.Database) d;
			sb.append(cogDb.getPackage());
			sb.deleteCharAt(sb.length() - 1);
			sb.append(" and permission('traverse') and permission('read') and permission('execute')]");
			sb.append('|');
			m.put(cogDb.getPackage(), cogDb);
			allDbs.add(d.getName());
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		SearchPathMultipleObject searchPath = new SearchPathMultipleObject();
		searchPath.set_value(sb.toString());
		BaseClass[] bc = getCogCMService(true).query(searchPath, 
													 new PropEnum[] {PropEnum.searchPath}, 
													 new Sort[0], 
													 new QueryOptions());
		for (int i = 0; i < bc.length; i++) {
			// Returned search paths are matched back to databases case-insensitively; a path
			// spelled otherwise than the configured one is dropped.
			JdbcDataSourceConfiguration.Database db = m.get(bc[i].getSearchPath().getValue());
			if (db != null) {
				dbs.add(db);
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s: All valid databases: %s", this, allDbs.toString()));
			List<String> dbNames = new ArrayList<>();
			dbs.forEach(db -> dbNames.add(db.getName()));
			LOGGER.debug(String.format("%s: Databases available to logged in user: %s", this, dbNames.toString()));
		}

		return dbs;
	}
	
	/**
	 * One catalog per database name and user id is built lazily through the factory, with this
	 * client passed to the CognosCatalog constructor; the idle time of 0 is handed to the factory
	 * as is.
	 */
	private CognosCatalog _getCatalog() throws Exception {
		return CATALOG_CACHE_FACTORY.getCache(new ConcurrentCacheFactory.DatabaseUserKey(connSettings.getDatabase().getName(), connSettings.getUid()), new ConcurrentCacheFactory.CacheBuilder<ConcurrentCacheFactory.DatabaseUserKey, CognosCatalog>() {
			@Override
			public CognosCatalog buildCache(ConcurrentCacheFactory.DatabaseUserKey key) throws Exception {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("%s: Creating new catalog object, key = %s.", this, key));
				}
				return new CognosCatalog(CognosClient.this);
			}
			
			@Override
			public long getIdleTime() {
				return 0l;
			}
		});
	}
	
	/**
	 * Runs a stored report (strSearchPath) or a specification (strRptSpec, used whenever it is not
	 * null) and returns its output as a stream. Parameters are the data source credential entries
	 * plus caller values matched against the report's declared parameters; options fix the output
	 * format, turn off prompting and saving, and set wait thresholds. After wait() the output is
	 * read as one stored document for CSV and XML, or page by page otherwise.
	 */
	InputStream runReportOrSpec(String subId, String strSearchPath, String strRptSpec, TreeMap<String, List<String>> nvPairs, String format, int topN) throws Exception {
		long start = System.currentTimeMillis();
		InputStream is = null;

		if (LOGGER.isTraceEnabled()) {
			// Only the first 100 characters of a specification are traced.
			LOGGER.trace(String.format("%s.runReportOrSpec(%s, %s, %s, %s)", this, subId, strSearchPath, strRptSpec == null ? "null" : strRptSpec.substring(0, Math.min(strRptSpec.length(), 100)) + "...", nvPairs));
		}

		if (LOGGER.isDebugEnabled() && strRptSpec != null) {
			logReportSpec(subId, strRptSpec);
		}
		
		SearchPathSingleObject searchPath = null;
    	ReportServiceReportSpecification rptSpec = null;
		if (strRptSpec == null) {
			searchPath = new SearchPathSingleObject(strSearchPath);
		} else {
			rptSpec = new ReportServiceReportSpecification();
			rptSpec.setValue(new Specification(strRptSpec));
		}
		List<ParameterValue> pvs = new ArrayList<>();

		/* credential parameter values */
		ParameterValue pv = null;
		// One credential parameter per configured data source connection, named "credential:<data
		// source>:password", whose value is a credential XML with the escaped connection path and
		// empty user name and password.
		for (CognosDataSourceConfiguration.DataSourceConnection dsConn : connSettings.getDatabase().getDataSourceConnections()) {
			String path = dsConn.getPath();
			String dsName = extractDataSourceName(path);
			String dsConnName = extractDataSourceConnectionName(path);

			pv = new ParameterValue();
			pv.setName("credential:" + dsName +":password");
			String dbSource = "<credential><dataSourceConnection name='" + StringEscapeUtils.escapeXml(dsConnName) + "'>" + StringEscapeUtils.escapeXml(path) + "</dataSourceConnection><username/><password/></credential>";
			SimpleParmValueItem item = new SimpleParmValueItem();
			item.setUse(dbSource);
			item.setDisplay(dsConnName);
			item.setInclusive(true);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s: set DataSourceConnection, name = %s, use = %s, display = %s", this, pv.getName(), item.getUse(), item.getDisplay()));
			}

			pv.setValue(new ParmValueItem[] { item });
			pvs.add(pv);
		}
		/* business user parameters */
		if (nvPairs != null && nvPairs.size() > 0) {
			pvs.addAll(createParameterValues(subId, searchPath, rptSpec, nvPairs));
		}

		List<Option> runOpts = new ArrayList<>();
		Option opt = null;

		RunOptionBoolean rob = new RunOptionBoolean();
		rob.setName(RunOptionEnum.saveOutput);
		rob.setValue(false);
		runOpts.add(rob);
		
		// URL query string encapsulation is requested for the single-document formats, which
		// SinglePageInputStream reads from the output object named in the reply.
		if ("CSV".equals(format) || "XML".equals(format)) {
			RunOptionOutputEncapsulation encapsulation = new RunOptionOutputEncapsulation();
			encapsulation.setName(RunOptionEnum.outputEncapsulation);
			encapsulation.setValue(OutputEncapsulationEnum.URLQueryString);
			runOpts.add(encapsulation);
		}
		
		if ("HTMLFragment".equals(format)) {
			RunOptionInt roi = new RunOptionInt();
			roi.setName(RunOptionEnum.verticalElements);
			// Rows per HTML page are the smaller of 100 and topN: topN 30 gives 30, and topN -1
			// gives 100.
			roi.setValue(Math.min(HTML_ROWS_PER_PAGE, topN == -1 ? Integer.MAX_VALUE : topN));
			runOpts.add(roi);
			
			RunOptionBoolean rob1 = new RunOptionBoolean();
			rob1.setName(RunOptionEnum.selectionBasedFeatures);
			rob1.setValue(false);
			runOpts.add(rob1);
			
			RunOptionBoolean rob2 = new RunOptionBoolean();
			rob2.setName(RunOptionEnum.returnOutputWhenAvailable);
			rob2.setValue(true);
			runOpts.add(rob2);
		}
		
		RunOptionBoolean rob1 = new RunOptionBoolean();
		rob1.setName(RunOptionEnum.prompt);
		rob1.setValue(false);
		runOpts.add(rob1);
		
		// prompt=false&outputFormat=CSV&primaryWaitThreshold=5&&secondaryWaitThreshold=10&alwaysIncludePrimaryRequest=true
		RunOptionStringArray array = new RunOptionStringArray();
		array.setName(RunOptionEnum.outputFormat);
		array.setValue(new String[] { format });
		runOpts.add(array);

		AsynchOptionInt aoi = new AsynchOptionInt();
		aoi.setName(AsynchOptionEnum.primaryWaitThreshold);
		aoi.setValue(5);
		runOpts.add(aoi);

		AsynchOptionInt aoi1 = new AsynchOptionInt();
		aoi1.setName(AsynchOptionEnum.secondaryWaitThreshold);
		aoi1.setValue(10);
		runOpts.add(aoi1);

		AsynchOptionBoolean aob = new AsynchOptionBoolean();
		aob.setName(AsynchOptionEnum.alwaysIncludePrimaryRequest);
		aob.setValue(true);
		runOpts.add(aob);
		
		MonitorOptionBoolean mob = new MonitorOptionBoolean();
		mob.setName(MonitorOptionEnum.background);
		mob.setValue(true);
		runOpts.add(mob);

		AsynchReply reply = null;
		// searchPath is set exactly when no specification was given.
		if (searchPath != null) {
			reply = getCogRptService(true).run(searchPath, pvs.toArray(new ParameterValue[pvs.size()]), runOpts.toArray(new Option[runOpts.size()]));
		} else {
			reply = getCogRptService(true).runSpecification(rptSpec, pvs.toArray(new ParameterValue[pvs.size()]), runOpts.toArray(new Option[runOpts.size()]));
		}

		// Blocks until the reply completes or is cancelled; a cancel throws from here before any
		// stream exists.
		reply = wait(reply, subId);
		if ("CSV".equals(format) || "XML".equals(format)) {
			is = new SinglePageInputStream(subId, reply);
		} else {
			is = new MultiPagesInputStream(subId, reply, topN);
		}
		if (CLIENT_ACTION_LOG.isEnabled()) CLIENT_ACTION_LOG.log(toString(), 
				  						   						 rptSpec == null ? "runReport" : "runReportSpec",  
				  						   						 new Timestamp(start), 
				  						   						 new Timestamp(System.currentTimeMillis()), rptSpec == null ? searchPath : subId);
		return is;
	}
	
	/**
	 *<p>Set cookies and header for Cognos query service.</p>
	 * 
	 *<p>Once a conversation on Cognos Application Firewall (CAF) is opened, all messages 
	 *related to that object must be logically in the same conversation and should 
	 *follow the prescribed conversation policy to avoid the conversation being expired. 
	 *</p>
	 * 
	 * @param newConversation if true, start new conversation.
	 * */
	private ContentManagerService_PortType getCogCMService(boolean newConversation) throws Exception {
    	//Set biBusHeader for content manager so we could reuse cookies got on logon
    	BiBusHeader biBusHeader = getBiBusHeader((Stub)cogCMService);
    	((Stub)cogCMService).clearHeaders();
		((Stub)cogCMService).setHeader(BIBUS_NAMESPACE, BIBUS_HEADER_NAME, biBusHeader);
		// Reuses the header read from the last response so session cookies carry over; clearing
		// its tracking starts a new conversation, while keeping it continues the current one, as
		// the paged and blockwise reads do.
		if (newConversation) {
			biBusHeader.setTracking(null);
		}
		return cogCMService;
	}
	
	/**
	 * Works like getCogCMService for the report service. Before its first response the report stub
	 * has no header, so the content manager's header from logon is borrowed; a configured routing
	 * server group is written into the header on every call.
	 */
	private ReportService_PortType getCogRptService(boolean newConversation) throws Exception {
    	//Set biBusHeader for report so we could reuse cookies got from logon
    	BiBusHeader biBusHeader = getBiBusHeader((Stub)cogRptService);
    	if (biBusHeader == null) {
    		biBusHeader = getBiBusHeader((Stub)cogCMService);
    	}
    	((Stub)cogRptService).clearHeaders();
		((Stub)cogRptService).setHeader(BIBUS_NAMESPACE, BIBUS_HEADER_NAME, biBusHeader);
		if (newConversation) {
			biBusHeader.setTracking(null);
		}

		if (connSettings.getDatabase().getRoutingSrvGroup() != null) {
			RoutingInfo routingInfo = new RoutingInfo();
			routingInfo.setRoutingServerGroup(connSettings.getDatabase().getRoutingSrvGroup());
			biBusHeader.setRouting(routingInfo);
		}
		return cogRptService;
	}
	
	/**
	 * Execution is allowed only from initialized, cancelled, succeeded or failed; executing,
	 * canceling, closed or a null status throw. It never returns false.
	 */
	private boolean validateStatus(String command) throws SQLException {
		if (!Arrays.asList(Status.initialized, Status.cancelled, Status.succeeded, Status.failed).contains(status)) {
			throw new SQLException(String.format("Cannot execute %s command while '%s' is '%s'.", command, this, status));
		}
		
		return true;
	}
	
	/**
	 * Checks the session with a small query of the user's own name; any failure is logged and
	 * reported as false.
	 */
	boolean validateConnection() {
		try {
			getCogCMService(true).query(new SearchPathMultipleObject("~"), new PropEnum[]{PropEnum.userName}, new Sort[0], new QueryOptions());
			return true;
		} catch (Exception e) {
			String err = String.format("Validation failed for %s.", this);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.error(err, e);
			} else {
				LOGGER.error(err + " " + e.getMessage());
			}
			return false;
		}
	}

	/**
	 * Builds values for the report's declared parameters only; caller names the report does not
	 * declare are ignored, and lookups follow the caller's TreeMap ordering. A missing or empty
	 * value fails for required parameters and is skipped for optional ones.
	 */
	private List<ParameterValue> createParameterValues(String uuid, SearchPathSingleObject searchPath, ReportServiceReportSpecification rptSpec, TreeMap<String, List<String>> nvPairs) throws Exception {
		List<ParameterValue> pvs = new ArrayList<ParameterValue>();
		ParameterValue pv = null;
		BaseParameter[] parameters = null;

		AsynchReply reply = null;
		if (searchPath != null) {
			reply = getCogRptService(true).getParameters(searchPath, new ParameterValue[0], new Option[0]);
		} else {
			reply = getCogRptService(true).getParametersSpecification(rptSpec, new ParameterValue[0], new Option[0]);
		}
		
		reply = wait(reply, uuid);

		// If several parameter details come back, the last one wins; none means no caller
		// parameters are sent.
		for (int i = 0; i < reply.getDetails().length; i++) {
			AsynchDetail detail = reply.getDetails()[i];
			if (detail instanceof AsynchDetailParameters) {
				parameters = ((AsynchDetailParameters) detail).getParameters();
			}
		}

		if (parameters == null) {
			return pvs;
		}

		for (BaseParameter p : parameters) {
			String name = p.getName();
			List<String> values = nvPairs.get(name);
			List<ParameterCapabilityEnum> capabilities = Arrays.asList(p.getCapabilities());
			ParameterDataTypeEnum type = p.getType();
			if (values == null || values.size() == 0) {
				if (!capabilities.contains(ParameterCapabilityEnum.optional)) {
					throw new SQLException(String.format("Missing value for parameter '%s'.", name));
				}
				continue;
			}

			// For a single-valued parameter the extra values are removed from the caller's own
			// list, keeping the first.
			if (!capabilities.contains(ParameterCapabilityEnum.multivalued) && values.size() > 1) {
				String first = values.toArray(new String[values.size()])[0];
				LOGGER.warn(String.format("%s is a single value parameter, but %d values are provided. Only the first value %s is used and others are ignored.", name, values.size(), first));
				values.clear();
				values.add(first);
			}

			pv = new ParameterValue();
			pv.setName(name);
			// Range parameters need exactly two values: a blank first value gives an
			// unbounded-start range from the second, a blank second an unbounded-end range from
			// the first, and otherwise a bound range is built with the second value passed before
			// the first.
			if (capabilities.contains(ParameterCapabilityEnum.boundRange) || capabilities.contains(ParameterCapabilityEnum.unboundedRange)) {
				if (values.size() != 2) {
					throw new SQLException(String.format("Invalid values %s for range parameter '%s'.", values, name));
				}
				ParmValueItem pvi = null;
				if (values.get(0).trim().length() == 0) {
					pvi = new UnboundedStartRangeParmValueItem(true, parseParameterValue(values.get(1), type));
				} else {
					if (values.get(1).trim().length() == 0) {
						pvi = new UnboundedEndRangeParmValueItem(true, parseParameterValue(values.get(0), type));
					} else {
						pvi = new BoundRangeParmValueItem(true, parseParameterValue(values.get(1), type), parseParameterValue(values.get(0), type));
					}
				}
				pv.setValue(new ParmValueItem[]{pvi});
			} else {
				// Other parameters get one simple item per value, in list order.
				List<SimpleParmValueItem> items = new ArrayList<SimpleParmValueItem>();
				for (String s : values) {
					items.add(parseParameterValue(s, type));
				}
				pv.setValue(items.toArray(new ParmValueItem[items.size()]));
			}

			pvs.add(pv);
		}

		return pvs;
	}

	/**
	 * Turns a JDBC-style literal into the text Cognos takes for the type. Dates and date-times
	 * lose a {ts '...'} or {d '...'} escape or plain quotes, then a date is cut to 10 characters
	 * and a date-time of 10 characters or fewer gets " 00:00:00". Times lose {t '...'} or quotes.
	 * String-like types lose outer quotes and collapse doubled quotes, so 'it''s' becomes it's;
	 * other types are only trimmed.
	 */
	private static SimpleParmValueItem parseParameterValue(String str, ParameterDataTypeEnum type) {
		if (type.equals(ParameterDataTypeEnum.xsdDate) || type.equals(ParameterDataTypeEnum.xsdDateTime)) {
			str = str.trim();
			if (str.startsWith("{ts '")) {
				// Keeps the text between the escape prefix and the last quote, e.g. "{d
				// 'yyyy-mm-dd'}" gives "yyyy-mm-dd".
				str = str.substring("{ts '".length(), str.lastIndexOf('\''));
			} else if (str.startsWith("{d '")) {
				str = str.substring("{d '".length(), str.lastIndexOf('\''));
			} else {
				str = removeSingleQuotes(str);
			}
			
			if (type.equals(ParameterDataTypeEnum.xsdDate) && str.length() > 10) {
				str = str.substring(0, 10);
			} else if (type.equals(ParameterDataTypeEnum.xsdDateTime) && str.length() <= 10) {
				str += " 00:00:00";
			}			
		} else if (type.equals(ParameterDataTypeEnum.xsdTime)) {
			if (str.startsWith("{t '")) {
				str = str.substring("{t '".length(), str.lastIndexOf('\''));
			} else {
				str = removeSingleQuotes(str);
			}
		} else if (type.equals(ParameterDataTypeEnum.xsdString) || type.equals(ParameterDataTypeEnum.credential) || type.equals(ParameterDataTypeEnum.hierarchyUniqueName) ||
				   type.equals(ParameterDataTypeEnum.memberUniqueName) || type.equals(ParameterDataTypeEnum.xsdDuration)) {
			str = removeSingleQuotes(str).replaceAll("''", "'");
		} else {
			str = str.trim();
		}
		
		SimpleParmValueItem i = new SimpleParmValueItem();
		i.setUse(str);
		i.setDisplay(str);
		i.setInclusive(true);
		return i;
	}
	
	/**
	 * Polls with the wait follow-up request until the reply is complete or conversation complete.
	 * A canceling status sends cancel for the primary request, marks the client cancelled even if
	 * that call fails, then throws; a reply that is not complete and offers no wait is an error.
	 */
	private AsynchReply wait(AsynchReply reply, String uuid) throws Exception {
		while (!reply.getStatus().equals(AsynchReplyStatusEnum.complete) && !reply.getStatus().equals(AsynchReplyStatusEnum.conversationComplete)) {
			if (status == Status.canceling) {
				try {
					getCogRptService(false).cancel(reply.getPrimaryRequest());
				} finally {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("%s status %s => %s", this, status, Status.cancelled));
					}
					status = Status.cancelled;
				}
				throw new SQLException(String.format("Report '%s' is cancelled.", uuid));
			}
			if (!hasSecondaryRequest(reply, "wait")) {
				throw new SQLException(String.format("No wait request from response while waiting report '%s' finish on Cognos.", uuid));
			}
			reply = getCogRptService(false).wait(reply.getPrimaryRequest(), new ParameterValue[0], new Option[0]);
		}
		return reply;
	}
	
	/**
	 * Removes one enclosing pair of single quotes, e.g. 'abc' gives abc; other strings, and null,
	 * pass through.
	 */
	private static String removeSingleQuotes(String value) {
		if (value == null)
			return null;

		if (value.startsWith("'") && value.endsWith("'"))
			return value.substring(1, value.length() - 1);
		else
			return value;
	}

	/**
	 * Returns the biBusHeader of the stub's last response, or null before any response; each call
	 * also sets the stub timeout to 3,000,000 ms, which is 50 minutes.
	 */
	private static BiBusHeader getBiBusHeader(org.apache.axis.client.Stub stub) throws Exception {
		SOAPHeaderElement soapHeader = stub.getResponseHeader(BIBUS_NAMESPACE, BIBUS_HEADER_NAME);
		stub.setTimeout(3000000);
		if (soapHeader != null) {
			return ((BiBusHeader)soapHeader.getValueAsType(new QName(BIBUS_NAMESPACE, BIBUS_HEADER_NAME)));
		}
		return null;
	}

	/**
	 * Case-insensitive check that the reply offers a named follow-up request such as wait,
	 * getOutput, nextPage or release.
	 */
	private static boolean hasSecondaryRequest(AsynchReply response, String secondaryRequest) {
		AsynchSecondaryRequest[] secondaryRequests = response.getSecondaryRequests();
		for (int i = 0; i < secondaryRequests.length; i++) {
			if( secondaryRequests[i].getName().equalsIgnoreCase(secondaryRequest)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when any report status detail says responseReady and the reply offers getOutput.
	 */
	private static boolean outputIsReady(AsynchReply reply) {
		for (int i = 0; i < reply.getDetails().length; i++) {
			AsynchDetail detail = reply.getDetails()[i];
			if (detail instanceof AsynchDetailReportStatus) {
				AsynchDetailReportStatusEnum status = ((AsynchDetailReportStatus) detail).getStatus();
				if (status == AsynchDetailReportStatusEnum.responseReady && hasSecondaryRequest(reply, "getOutput")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the text of the first metadata detail that has a value, or null.
	 */
	private static String getMetadataOutput(AsynchReply reply) {
		AsynchDetail[] details = reply.getDetails();
		String result = null;
		for (int i = 0; i < details.length; i++) {
			AsynchDetail detail = details[i];
			if (detail instanceof AsynchDetailReportMetadata) {
				XmlEncodedXML xml = ((AsynchDetailReportMetadata) detail).getMetadata();
				if (xml != null) {
					result = xml.get_value();
					break;
				}
			}
		}
		return result;
	}
	
	private static String extractDataSourceName(String dsConnectionPath) {
		final String DS_TAG = "/dataSource[@name='";
		final int DS_TAG_LEN = DS_TAG.length();
		final String DSCONN_TAG = "']/dataSourceConnection[@name='";
		int i = dsConnectionPath.indexOf(DS_TAG) + DS_TAG_LEN;
		int j = dsConnectionPath.indexOf(DSCONN_TAG, i);
		return StringEscapeUtils.unescapeXml(dsConnectionPath.substring(i, j));
	}

	/**
	 * Takes everything after the connection marker except the last two characters, the closing
	 * "']".
	 */
	private static String extractDataSourceConnectionName(String dsConnectionPath) {
		final String DSCONN_TAG = "']/dataSourceConnection[@name='";
		final int DSCONN_TAG_LEN = DSCONN_TAG.length();
		int i = dsConnectionPath.indexOf(DSCONN_TAG) + DSCONN_TAG_LEN;
		return StringEscapeUtils.unescapeXml(dsConnectionPath.substring(i, dsConnectionPath.length() - 2));
	}
	
	/**
	 * Writes the specification to <driver home>/Log/<subId>.rpt.xml in the platform default
	 * charset; a failed write is only logged.
	 */
	private static void logReportSpec(String subId, String rptSpec) {
		Path path = Paths.get(JdbcDriver.DRIVER_HOME, "Log", subId + CognosClient.RPT_XML);
		try {
			Files.write(path, rptSpec.getBytes(), StandardOpenOption.CREATE);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Cognos report specification for query %s is written to %s.", subId, path));
			}
		} catch (IOException e) {
			LOGGER.warn(String.format("Failed to write Cognos report specification for queyr %s to %s.", subId, path));
		}
	}
	
	/**
	 * Copies the whole stream to <driver home>/Log/<subId>.rpt.dat, replacing any older file,
	 * closes the source and returns a new stream over the file; on failure the original stream is
	 * returned.
	 */
	private static InputStream logReportOutput(String subId, InputStream in) {
		Path path = Paths.get(JdbcDriver.DRIVER_HOME, "Log", subId + CognosClient.RPT_DAT);
		try {
			Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
			IOUtils.closeQuietly(in);
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Cognos report output for query %s is written to %s.", subId, path));
			}
			return Files.newInputStream(path);
		} catch (IOException e) {
			LOGGER.warn(String.format("Failed to write Cognos report output for queyr %s to %s.", subId, path));
			return in;
		}
	}
	
	/**
	 * Dumps the reply status and each detail (report status, output objects and pages, parameter
	 * values) to <subId>.reply.txt for diagnosis; parameter values are read as simple items, and
	 * the file is returned even if writing failed.
	 */
	private File saveReplyDetails(String subId, AsynchReply reply) throws IOException {
		AsynchDetail[] details = reply.getDetails();
		File replyFile = Paths.get(JdbcDriver.DRIVER_HOME, "Log", subId + ".reply.txt").toFile();
		try (BufferedWriter w = new BufferedWriter(new FileWriterWithEncoding(replyFile, StandardCharsets.UTF_8))) {
			w.write(String.format("status: %s", reply.getStatus().getValue()));
			w.newLine();
			w.newLine();
			for (int i = 0; i < details.length; i++) {
				w.write(String.format("details %d:", i));
				w.newLine();
				AsynchDetail detail = details[i];
				if (detail instanceof AsynchDetailReportStatus) {
					w.write(String.format("status = %s", ((AsynchDetailReportStatus)detail).getStatus().getValue()));
					w.newLine();
				} else if (detail instanceof AsynchDetailReportOutput) {
					BaseClass[] objects = ((AsynchDetailReportOutput)detail).getOutputObjects();
					for (int j = 0; j < objects.length; j++) {
						w.write(String.format("output object %d: %s", j, objects[j]));
						w.newLine();
					}
					String[] pages = ((AsynchDetailReportOutput)detail).getOutputPages();
					for (int j = 0; j < pages.length; j++) {
						w.write(String.format("output page %d: %s", j, pages[j]));
						w.newLine();
					}
				} else if (detail instanceof AsynchDetailParameterValues) {
					w.write("parameters: {");
					ParameterValue[] pvs = ((AsynchDetailParameterValues) detail).getParameters();
					List<ParameterValue> l = Arrays.asList(pvs);
					for (int j = 0; j < l.size(); j++) {
						w.write(String.format("%s = [", l.get(j).getName()));
						ParmValueItem[] vs = l.get(j).getValue();
						for (int k = 0; k < vs.length; k++) {
							w.write(((SimpleParmValueItem)vs[k]).getUse().toString());
							w.write(k < vs.length - 1 ? ", " : "");
						}
						w.write(j < l.size() - 1 ? "], " : "]");
					}
					w.write("}");
					w.newLine();
				} else {
					w.write("unknown: " + detail);
				}
				w.newLine();
			}
		} catch (IOException ioe) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Failed writing Cognos repsonse for report '%s' to %s.", subId, replyFile));
			}
		}
		
		return replyFile;
	}
	
	/**
	 * Turns any error into an SQLException: an SQLException comes back unchanged, an AxisFault
	 * with a message string in its detail gets the header, fault message and that string, and
	 * anything else the header and the exception class name.
	 */
	private static SQLException extractErrorDetail(Exception cogError, String errorHeader) {
		if (cogError instanceof SQLException) {
			return (SQLException) cogError;
		} 
		
		if (cogError instanceof AxisFault) {
			try {
				String firstMsg = getFirstMessageString((AxisFault) cogError);
				if (firstMsg != null) {
					return new SQLException(String.format("%s Caused by Cognos error '%s - %s'.",  errorHeader, cogError.getMessage(), firstMsg), cogError);
				}
			} catch (XPathExpressionException ee) {}
		}
		
		return new SQLException(String.format("%s Caused by '%s'.", errorHeader, cogError.getClass().getSimpleName()), cogError);
	}
	
	/**
	 * Finds the first element named messageString, in any namespace, under the parent of the
	 * fault's first detail element and returns its first child's text, or null.
	 */
	private static String getFirstMessageString(AxisFault cogError) throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		XPathExpression xPathExpr = xpath.compile("//*[local-name()=\"messageString\"]");
		NodeList nl = (NodeList) xPathExpr.evaluate(cogError.getFaultDetails()[0].getParentNode(), XPathConstants.NODESET);
		if (nl.getLength() > 0) {
			return nl.item(0).getFirstChild().getNodeValue();
		}
		return null;
	}

	/**
	 * Streams a stored CSV or XML output in blocks of up to BUFFER_SIZE bytes fetched from the
	 * content store, and deletes the output on close. The constructor takes the output's search
	 * path from the reply, or asks getOutput for it when the reply has none.
	 */
	private class SinglePageInputStream extends InputStream {
	    /**
	     * 8 MiB, that is 8,388,608 bytes, per fetch.
	     */
	    private static final int BUFFER_SIZE = 1024 * 1024 * 8;
		
    	private final String uuid;
    	private String outputPath;
    	private boolean closed;
    	/**
    	 * Total bytes reported by the server; with the zero-based blockIndex and the cursor within
    	 * the block, it tells read when the output is used up.
    	 */
    	private final long fileSize;
    	private byte[] block;
    	private long blockSize;
    	private long blockIndex;
    	private int cursor;
    	
		private SinglePageInputStream(String uuid, AsynchReply reply) throws Exception {
			this.uuid = uuid;
			closed = false;
			AsynchDetail[] details = reply.getDetails();
			for (int i = 0; i < details.length && outputPath == null; i++) {
				AsynchDetail detail = details[i];
				if (detail instanceof AsynchDetailReportOutput) {
					for (BaseClass bc : ((AsynchDetailReportOutput) detail).getOutputObjects()) { // there should be only one object or none
						if (bc instanceof Output) {
							outputPath = ((Output)bc).getSearchPath().getValue();
							break;
						}
					}
				}
			}

            if (outputPath == null && outputIsReady(reply)) {
				reply = getCogRptService(false).getOutput(reply.getPrimaryRequest(), new ParameterValue[0], new Option[0]);
				details = reply.getDetails();
				for (int i = 0; i < details.length && outputPath == null; i++) {
					AsynchDetail detail = details[i];
					if (detail instanceof AsynchDetailReportOutput) {
						for (BaseClass bc : ((AsynchDetailReportOutput) detail).getOutputObjects()) { // there should be only one object or none
							if (bc instanceof Output) {
								outputPath = ((Output)bc).getSearchPath().getValue();
								break;
							}
						}
					}
				}
            }
			
			// Still no output after getOutput: the reply is saved for diagnosis and the run fails.
			if (outputPath == null) {
				File replyFile = saveReplyDetails(uuid, reply);
				throw new IOException(String.format("Report '%s' request completed but no output generated. Cognos reply is saved at %s.", uuid, replyFile));
			}
			
			// Fetches the first block, Base64-encoded on the wire, along with the total size.
			PropEnum[] properties = {PropEnum.dataSize, PropEnum.data};
			QueryOptions opt = new QueryOptions();
			opt.setMaxDataBytes(new BigInteger(String.valueOf(BUFFER_SIZE)));
			opt.setDataEncoding(EncodingEnum.base64);
			BaseClass[] bc = null;
			try {
				bc = getCogCMService(false).query(new SearchPathMultipleObject(outputPath), properties, new Sort[0], opt);
			} catch (Exception e) {
				throw new IOException(String.format("Failed to get output for report '%s'.", uuid), e);
			}
			
			if (bc == null || bc.length == 0 || !(bc[0] instanceof Output)) {
				throw new IOException(String.format("Failed to get output for report '%s'.", uuid));
			} 
			
			Output output = (Output)bc[0];
			fileSize = output.getDataSize().getValue().longValue();
			block = output.getData().getValue();
			blockSize = block.length;
			blockIndex = 0;
			cursor = 0;

			// Skip a leading UTF-8, UTF-16 or UTF-32 byte order mark.
			if (blockSize >= 3 && block[0] == (byte) 0xef && block[1] == (byte) 0xbb && block[2] == (byte) 0xbf) {
				cursor = 3;
			}
			
			// Checks run from the shortest mark to the longest, so a later match overrides an
			// earlier one: bytes ff fe 00 00 first set the cursor to 2, then to 4.
			if (blockSize >= 2) {
				if (block[0] == (byte) 0xfe && block[1] == (byte) 0xff) {
					cursor = 2;
				} else if (block[0] == (byte) 0xff && block[1] == (byte) 0xfe) {
					cursor = 2;
				}
			}
			
			if (blockSize >= 4) {
				if (block[0] == (byte) 0x00 && block[1] == (byte) 0x00 && block[2] == (byte) 0xfe && block[3] == (byte) 0xff) {
					cursor = 4;
				} else if (block[0] == (byte) 0xff && block[1] == (byte) 0xfe && block[2] == (byte) 0x00 && block[3] == (byte) 0x00) {
					cursor = 4;
				}
			}
		}

		/**
		 * Serves the current block; once it is used up and bytes remain, the next block is fetched
		 * by skipping (blockIndex + 1) × BUFFER_SIZE bytes, which takes every earlier block as
		 * full. A 20 MiB output is read at offsets 0, 8 and 16 MiB; after the third block 2 × 8 +
		 * 4 = 20 is not below 20, so -1 ends the stream.
		 */
		@Override
		public int read() throws IOException {
			if (cursor < blockSize) {
				return (block[cursor++] & 0xff);
			}
			
			if (blockIndex * BUFFER_SIZE + blockSize < fileSize) {
				PropEnum[] properties = {PropEnum.dataSize, PropEnum.data};
				QueryOptions opt = new QueryOptions();
				opt.setMaxDataBytes(new BigInteger(String.valueOf(BUFFER_SIZE)));
				opt.setSkipDataBytes(new BigInteger(String.valueOf((blockIndex + 1) * BUFFER_SIZE))); 
				opt.setDataEncoding(EncodingEnum.base64);
				BaseClass[] bc = null;
				try {
					bc = getCogCMService(false).query(new SearchPathMultipleObject(outputPath), properties, new Sort[0], opt);
				} catch (Exception e) {
					throw new IOException(String.format("Failed to get more output for report '%s'.", uuid));
				}
				
				if (bc == null || bc.length == 0 || !(bc[0] instanceof Output)) {
					throw new IOException(String.format("Failed to get more output for report '%s'.", uuid));
				} 
				
				Output output = (Output)bc[0];
				block = output.getData().getValue();
				blockSize = block.length;
				blockIndex++;
				cursor = 0;
				return (block[cursor++] & 0xff);
			}
			
			return -1;
		}
		
		/**
		 * Deletes the stored output by its search path; a failure is only logged, and the stream
		 * counts as closed either way.
		 */
		@Override
		public synchronized void close() throws IOException {
			Output output = new Output();
			StringProp strProp = new StringProp();
			strProp.setValue(outputPath);
			output.setSearchPath(strProp);
			DeleteOptions opt = new DeleteOptions();
			try {
				getCogCMService(false).delete(new BaseClass[]{output}, opt);
			} catch (Exception e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Failed deleting output for report '%s', the output path is '%s'.", uuid, outputPath), e);
				} else {
					LOGGER.warn(String.format("Failed deleting output for report '%s', the output path is '%s'.", uuid, outputPath));
				}
			} finally {
				closed = true;
			}
		}
		
		@Override
		public boolean markSupported() {
			return false;
		}

		/**
		 * Bytes left are fileSize minus the bytes already passed, a skipped byte order mark
		 * included, cast to int.
		 */
		@Override
		public int available() throws IOException {
			if (closed) {
				throw new IOException(String.format("Stream is closed for report output '%s'.", uuid));
			}
			return (int) (fileSize - (blockIndex * BUFFER_SIZE + cursor));
		}
	}
	
	/**
	 * Streams HTMLFragment output page by page: each page is the first output page of the current
	 * reply, and nextPage is requested only while the server offers it and the pages read stay
	 * below topN rows' worth.
	 */
	private class MultiPagesInputStream extends InputStream {
    	private final String uuid;
    	private AsynchReply reply;
    	private final long topN;
    	private boolean closed;
    	private byte[] block;
    	private int blockSize;
    	private int cursor;
    	
    	/**
    	 * Pages loaded so far; multiplied by HTML_ROWS_PER_PAGE it is compared with topN.
    	 */
    	private int pageCount = 0;
    	
		/** 
		 *<p>Create a multi-page input stream positioned on the first page of the reply.</p>
		 * 
		 *<p>Closing the stream releases the reply on Cognos.</p>
		 * */
    	private MultiPagesInputStream(String uuid, AsynchReply reply, long topN) throws IOException, SQLException {
    		this.uuid = uuid;
    		this.reply = reply;
    		this.topN = topN;
			closed = false;
			
			getPage();
		}
		
    	/**
    	 * Loads the first output page of the current reply as bytes in the platform default
    	 * charset; a reply without a page is saved for diagnosis and raises an error.
    	 */
    	private void getPage() throws IOException {
    		String page = null;
    		
			out:
			for (AsynchDetail detail : reply.getDetails()) {
				if (detail instanceof AsynchDetailReportOutput) {
					String pages[] = ((AsynchDetailReportOutput)detail).getOutputPages();
					if (pages.length > 0) {
						page = pages[0];
						break out;
					}
				}
			}
			
			if (page != null) {
				block = page.getBytes();
				blockSize = block.length;
				cursor = 0;
				pageCount++;
			} else {
				File replyFile = saveReplyDetails(uuid, reply);
				throw new IOException(String.format("Report '%s' request completed but no output generated. Cognos reply is saved at %s.", uuid, replyFile));
			}
    	}
    	
		@Override
		public int read() throws IOException {
			if (cursor < blockSize) {
				return (block[cursor++] & 0xff);
			}
			
			// With topN 250, pages 2 and 3 are fetched and a fourth is not, since 3 × 100 = 300 is
			// not below 250; a topN of -1 stops after the first page.
			if (hasSecondaryRequest(reply, "nextPage") && pageCount * HTML_ROWS_PER_PAGE < topN) {
				try {
					reply = getCogRptService(false).nextPage(reply.getPrimaryRequest(), new ParameterValue[0], new Option[0]);
				} catch (Exception e) {
					throw new IOException(String.format("Failed to get next page for report '%s' because of errror: %s", uuid, e.getMessage()), e);
				}
				getPage();
				return read();
			}
			
			return -1;
		}
		
		/**
		 * Releases the conversation when the server offers release; errors are only logged at
		 * debug level.
		 */
		@Override
		public synchronized void close() throws IOException {
			if (hasSecondaryRequest(reply, "release")) {
				try {
					getCogRptService(false).release(reply.getPrimaryRequest());
				} catch (Exception e) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Failed releasing output for report '%s', the output path is '%s'.", uuid, ""), LOGGER.isDebugEnabled() ? e : null);
					}
				}
			}
			
			closed = true;
		}
		
		@Override
		public boolean markSupported() {
			return false;
		}

		@Override
		public int available() throws IOException {
			if (closed) {
				throw new IOException(String.format("Stream is closed for report output '%s'.", uuid));
			}
			return blockSize - cursor;
		}
	}
	
	/* periodically trim logged report specifications and outputs to the newest 1000 files */
	static {
		// Daemon thread that every 300,000 ms, five minutes, lists the Log folder's .rpt.xml and
		// .rpt.dat files and, when there are more than 1000, deletes all but the 1000 most
		// recently modified.
		Thread t = new Thread() {
			@Override
			public void run() {
				while (true) {
					File[] fArray = new File(JdbcDriver.DRIVER_HOME, "Log").listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							return name.endsWith(RPT_XML) || name.endsWith(RPT_DAT);
						}
					});
					
					if (fArray != null && fArray.length > 1000) {
						List<File> fList = Arrays.asList(fArray);
						fList.sort(new Comparator<File>() {
							@Override
							public int compare(File o1, File o2) {
								// Sorts newest first, so indexes 1000 and up hold the oldest
								// files.
								return o1.lastModified() == o2.lastModified() ? 0 : o1.lastModified() < o2.lastModified() ? 1 : -1;
							}
						});
						for (int i = 1000; i < fList.size(); i++) {
							fList.get(i).delete();
						}
					}
					
					try {
						sleep(300000);
					} catch (Throwable ignored) {}
				}
			}
		};
		t.setDaemon(true);
		t.setName(CognosClient.class.getSimpleName() + "-spec_cleanup");
		t.start();
		
		// Builds TSP_PUBLIC_KEY from the embedded X.509 key; a failure is logged as fatal and
		// leaves the key null, while the other logon paths still work.
		try {
			byte[] keyBytes = Base64.getDecoder().decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuPIbet05kErVoEXvINMzfmGxI+enODMLiYtCJGkqe/1iR7Skx//WXGUANGQnM8D47P5BdIcwUBJdvA97cy06ynN1D6dtTopSBRResgJsnZMJ4irhNgWWHs0wvmNXUKjOBIKr38ruywFW/wwvo8xqIYRbS5cvqFugmAcpFGUJV/lFGCiQepZ3FvJOdoghuTlptOWe/Y6z2NA4wMHOmGLQLIHpw/SUpKDNa00KwnwgkD8OR9mOF4pLC4Wi2+kY9opWW4rBq60p8T7JT//o/DJmVaiT/jv2foA8LV5XyRT+8bhFQPaCa05eItKSiMcTvwAE6N4Nhi0ZT8glq8NghSp1/wIDAQAB");
	        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
	        KeyFactory kf = KeyFactory.getInstance("RSA");
	        TSP_PUBLIC_KEY = kf.generatePublic(spec);
		} catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
			String err = String.format("%s: Cannot initialize public key for %s. Cognos trusted sign on will not work. Caused by: %s", CognosClient.class.getSimpleName(), "norrirex_tsp", e.getMessage());
			LOGGER.fatal(err, e);
		}
	}
	
	/**
	 * Ids start at 1,000,000,000 plus a random value of at most 214,748,364, so between
	 * 1,000,000,000 and 1,214,748,364; each new client takes the next value for toString.
	 */
	private static int id = 1000000000 + (new Random(System.currentTimeMillis())).nextInt(Integer.MAX_VALUE) / 10;
	private final int pid = id++;

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + '$' + pid;
	}

	/**
	 * Sets the status back to initialized whatever it was, so validateStatus accepts the next
	 * request.
	 */
	public void reuse() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s status %s => %s", this, status, Status.initialized));
		}
		status = Status.initialized;		
	}
}
