package com.norrirex.jdbc.microstrategy;

import com.microstrategy.web.objects.SimpleList;
import com.microstrategy.web.objects.WebAttribute;
import com.microstrategy.web.objects.WebAttributeForm;
import com.microstrategy.web.objects.WebAttributeForms;
import com.microstrategy.web.objects.WebAxis;
import com.microstrategy.web.objects.WebConstantPrompt;
import com.microstrategy.web.objects.WebElement;
import com.microstrategy.web.objects.WebElements;
import com.microstrategy.web.objects.WebElementsPrompt;
import com.microstrategy.web.objects.WebExpression;
import com.microstrategy.web.objects.WebFolder;
import com.microstrategy.web.objects.WebHeaders;
import com.microstrategy.web.objects.WebIServerSession;
import com.microstrategy.web.objects.WebMetric;
import com.microstrategy.web.objects.WebNode;
import com.microstrategy.web.objects.WebObjectInfo;
import com.microstrategy.web.objects.WebObjectSource;
import com.microstrategy.web.objects.WebObjectsException;
import com.microstrategy.web.objects.WebObjectsFactory;
import com.microstrategy.web.objects.WebObjectsPrompt;
import com.microstrategy.web.objects.WebOperatorNode;
import com.microstrategy.web.objects.WebPrompt;
import com.microstrategy.web.objects.WebPrompts;
import com.microstrategy.web.objects.WebReportExecutionSettings;
import com.microstrategy.web.objects.WebReportGrid;
import com.microstrategy.web.objects.WebReportInstance;
import com.microstrategy.web.objects.WebReportManipulation;
import com.microstrategy.web.objects.WebReportMessage;
import com.microstrategy.web.objects.WebReportSource;
import com.microstrategy.web.objects.WebReportValidationException;
import com.microstrategy.web.objects.WebRow;
import com.microstrategy.web.objects.WebSearch;
import com.microstrategy.web.objects.WebTemplate;
import com.microstrategy.web.objects.WebTemplateMetric;
import com.microstrategy.web.objects.WebTemplateMetrics;
import com.microstrategy.web.objects.WebTemplateUnit;
import com.microstrategy.web.objects.WebWorkingSet;
import com.microstrategy.web.objects.admin.users.WebUser;
import com.microstrategy.web.preferences.EnumPreferenceLevels;
import com.microstrategy.web.preferences.PreferenceLevel;
import com.microstrategy.web.preferences.Preferences;
import com.microstrategy.web.preferences.PreferencesException;
import com.microstrategy.web.preferences.PreferencesMgr;
import com.norrirex.jdbc.CsvResultSet;
import com.norrirex.jdbc.IExecutor;
import com.norrirex.jdbc.IReportExecutor;
import com.norrirex.jdbc.JdbcDataType;
import com.norrirex.jdbc.JdbcResultSetMetaData;
import com.norrirex.jdbc.SQLUtils;
import com.norrirex.util.LcidToLocale;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.BooleanFunction;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.OldOracleJoinBinaryExpression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.apache.log4j.Logger;

public class MicroStrategyClient implements IReportExecutor {
    private static final Logger LOGGER = Logger.getLogger(MicroStrategyClient.class);

    private final DateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private final DateFormat ISO_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    private final DateFormat ISO_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final DateFormat ISO_DATE_PARSER = new SimpleDateFormat("yyyy-MM-dd");
    private final DateFormat ISO_TIME_PARSER = new SimpleDateFormat("HH:mm:ss");
    private final DateFormat ISO_TIMESTAMP_PARSER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final String PUBLIC_OBJECTS_FOLDER = "Public Objects";
    private static final String REPORTS_FOLDER = "Reports";
    private static final String PROFILES_FOLDER = "Profiles";
    private static final String SHARED_REPORTS_FOLDER = "Shared Reports";
    private static final String MY_REPORTS_FOLDER = "My Reports";
    private static final String SCHEMA_OBJECTS_FOLDER = "Schema Objects";
    private static final String METRICS_FOLDER = "Metrics";
    private static final String ATTRIBUTES_FOLDER = "Attributes";

    private static final String PROMPTS_ANSWER_XML = "promptsAnswerXML";

    private final MicroStrategyConnection mstrConn;
    private final MicroStrategyConnectionSettings mstrSettings;

    private final WebObjectsFactory objectFactory;
    private final WebIServerSession serverSession;
    private final WebUser user;
    private final WebObjectSource objectSource;
    private final WebReportSource reportSource;
    private final Locale locale;

    private final WebFolder rootFolder;
    private final WebFolder attributesFolder;
    private final WebFolder metricsFolder;
    private final WebFolder sharedReportsFolder;
    private final WebFolder myReportsFolder;

    private List<DateFormat> dateParsers = new ArrayList<>();
    private List<DateFormat> timeParsers = new ArrayList<>();
    private List<DateFormat> timestampParsers = new ArrayList<>();

    private DateFormat promptDateFormat = null;
    private DateFormat promptTimeFormat = null;
    private DateFormat promptTimestampFormat = null;

    private MicroStrategyCatalog mstrCatalog;

    private IExecutor.Status status;

    public MicroStrategyClient(MicroStrategyConnection mstrConn) throws SQLException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s.<init>(%s)", this, mstrConn));
        }

        this.mstrConn = mstrConn;
        this.mstrSettings = (MicroStrategyConnectionSettings)this.mstrConn.getConnectionSettings();

        objectFactory = WebObjectsFactory.getInstance();

        serverSession = objectFactory.getIServerSession();
        serverSession.setServerName(this.mstrSettings.getServer().getHost());
        serverSession.setServerPort(this.mstrSettings.getServer().getPort());

        switch (this.mstrSettings.getLoginMode())  {
            case STANDARD:
                serverSession.setAuthMode(1);
                break;

            case LDAP:
                serverSession.setAuthMode(16);
                break;

            case WINDOWS:
                serverSession.setAuthMode(2);
                break;

            default:
                throw new SQLException(String.format("Unsupported login mode '%s'.", this.mstrSettings.getLoginMode().name()));
        }

        serverSession.setLogin(this.mstrSettings.getUid());
        serverSession.setPassword(new String (this.mstrSettings.getPwd()));
        serverSession.setProjectName(this.mstrSettings.getDatabase().getProject());

        objectSource = objectFactory.getObjectSource();
        reportSource = objectFactory.getReportSource();
        reportSource.setExecutionFlags(65536);
        reportSource.setResultFlags(33554432);

        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Log on to '%s:%s'.", this.mstrSettings.getServer().getHost(), this.mstrSettings.getServer().getPort()));
            }

            // Makes a dummy call to cause a login to the server
            serverSession.getSessionID();

            WebSearch webSearch = objectSource.getNewSearchObject();
            webSearch.setSearchFlags(257);
            webSearch.types().add(new Integer(34));
            webSearch.setAbbreviationPattern(this.mstrSettings.getUid());
            webSearch.setDomain(3);
            webSearch.setAsync(false);
            webSearch.setPollingFrequency(20);
            webSearch.submit();
            WebObjectInfo objectInfo = webSearch.getResults().get(0);
            user = (WebUser) objectSource.getObject(objectInfo.getID(), 34, true);

            if(LOGGER.isTraceEnabled())
            {
                LOGGER.trace(String.format("Successfuly logged on MicroStrategy at '%s:%s'.", this.mstrSettings.getServer().getHost(), this.mstrSettings.getServer().getPort()));
            }
        }
        catch (WebObjectsException e) {
            throw new SQLException(String.format("Failed to logon MicroStrategy at '%s:%d', caused by error '%s'.", this.mstrSettings.getServer().getHost(),
                    this.mstrSettings.getServer().getPort(), e.getClass().getName()), e);
        }

        String lcidStr = "-1";

        try{
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Getting preferences from '%s:%s'.", this.mstrSettings.getServer().getHost(), this.mstrSettings.getServer().getPort()));
            }

            //first try to get "sLoc" preference
            PreferenceLevel[] prefLevels = {EnumPreferenceLevels.USER_PROJECT, EnumPreferenceLevels.USER,EnumPreferenceLevels.PROJECT,
                                           EnumPreferenceLevels.SERVER, EnumPreferenceLevels.SYSTEM};
            Preferences prefs = PreferencesMgr.getInstance().getUserPreferences(serverSession);
            for(int i=0;i<prefLevels.length;i++){
                lcidStr = prefs.getValueFrom("sLoc", prefLevels[i]);
                if(!"-1".equals(lcidStr) && isInteger(lcidStr)){
                     break;
                }
            }
            //fallback to "locale"
            if("-1".equals(lcidStr) || !isInteger(lcidStr)){
                for(int i=0;i<prefLevels.length;i++){
                    lcidStr = prefs.getValueFrom("locale", prefLevels[i]);
                    if(!"-1".equals(lcidStr) && isInteger(lcidStr)){
                         break;
                    }
                }
            }

        }
        catch (PreferencesException e) {
            throw new SQLException(String.format("Failed to get user/project preferences from '%s:%d' (user name '%s', project name '%s'), caused by error '%s'.",
                    this.mstrSettings.getServer().getHost(), this.mstrSettings.getServer().getPort(), this.mstrSettings.getUid(),
                    this.mstrSettings.getDatabase().getProject(), e.getClass().getName()), e);
        }

        if ("-1".equals(lcidStr)){
            locale = Locale.getDefault();
            LOGGER.warn(String.format("Could not detect locale for user %s on project %s, default locale %s is used.", this.mstrSettings.getUid(),
                    this.mstrSettings.getDatabase().getProject(), locale));
        }
        else{
            if(!isInteger(lcidStr)){
                throw new SQLException(String.format("An non integer Locale ID '%s' was returned from '%s:%d' (user name '%s', project name '%s')",
                        lcidStr, this.mstrSettings.getServer().getHost(), this.mstrSettings.getServer().getPort(), this.mstrSettings.getUid(),
                        this.mstrSettings.getDatabase().getProject()));
            }

            locale = LcidToLocale.toLocale(Integer.parseInt(lcidStr));
            if (locale == null){
                throw new SQLException(String.format("An unknown Locale ID '%s' was returned from '%s:%d' (user name '%s', project name '%s')",
                        lcidStr, this.mstrSettings.getServer().getHost(), this.mstrSettings.getServer().getPort(), this.mstrSettings.getUid(),
                        this.mstrSettings.getDatabase().getProject()));

            }
        }

        if (LOGGER.isDebugEnabled()){
            LOGGER.debug(String.format("Got preferred date/number format locale id '%s' from MicroStrategy server, and this client locale is set to '%s'.", lcidStr, locale));
        }

        Set<String> datePatterns = new HashSet<String>();
        Set<String> timePatterns = new HashSet<String>();
        String pattern = null;

        // Time styles with seconds
        int[] timeStyles = new int[]
                {
                        DateFormat.MEDIUM,
                        DateFormat.LONG
                };

        // Date styles with numeric month
        int[] dateStyles = new int[]
                {
                        DateFormat.SHORT,
                        DateFormat.MEDIUM
                };

        for (int style : dateStyles){
            pattern = ((SimpleDateFormat)DateFormat.getDateInstance(style, locale)).toPattern();
            datePatterns.add(pattern);
            // support both yyyy and yy
           if (pattern.indexOf("yyyy") > -1){
               datePatterns.add(pattern.replace("yyyy", "yy"));
           }
           else{
               //convert short style year(yy) to yyyy
               datePatterns.add(pattern.replace("yy", "yyyy"));
           }
        }

        //long date format, also without the day of week
        pattern = ((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.LONG, locale)).toPattern();
        datePatterns.add(pattern);
        datePatterns.add(pattern.replace(" EEEE", ""));
        datePatterns.add(pattern.replace("EEEE, ", ""));

        // ISO date format yyyy-MM-dd
        datePatterns.add("yyyy-MM-dd");

        // short time format, also in 24 hours
        pattern = ((SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.SHORT, locale)).toPattern();
        timePatterns.add(pattern);
        if (pattern.indexOf("a") > -1){
            pattern = pattern.replace("a", "").trim().replace("hh", "HH").replace("h", "H");
            timePatterns.add(pattern);
        }

        for (int style : timeStyles){
            pattern = ((SimpleDateFormat)DateFormat.getTimeInstance(style, locale)).toPattern();
            timePatterns.add(pattern);
            //support milliseconds ss.S
            timePatterns.add(pattern.replace("ss", "ss.S"));

            if (pattern.indexOf("a") > -1){
                pattern = pattern.replace("a", "").trim().replace("hh", "HH").replace("h", "H");
                timePatterns.add(pattern);
                //support milliseconds ss.S
                timePatterns.add(pattern.replace("ss", "ss.S"));
            }
        }

        //add fixed time formats
        timePatterns.add("H:mm:ss");
        timePatterns.add("H:mm:ss.S");
        timePatterns.add("h:mm:ss a");
        timePatterns.add("h:mm:ss.S a");
        //add time formats with timezone
        timePatterns.add("H:mm:ss z");
        timePatterns.add("H:mm:ss.S z");
        timePatterns.add("h:mm:ss a z");
        timePatterns.add("h:mm:ss.S a z");


        for (String df : datePatterns){
            dateParsers.add(new SimpleDateFormat(df));
        }

        for (String tf : timePatterns){
            timeParsers.add(new SimpleDateFormat(tf));
        }

        //make sure more specific date parsers in head
        for (String df : datePatterns){
            for (String tf : timePatterns){
                timestampParsers.add(new SimpleDateFormat(df + " " + tf));
            }
            timestampParsers.add(new SimpleDateFormat(df));
        }

        //use short style's date format as prompt date format, with a 4 digit year(yyyy) instead of 2 digit year(yy)
        pattern = ((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern();
        if (pattern.indexOf("yyyy") == -1){
            pattern = pattern.replace("yy", "yyyy");
        }

        //init default prompt date/time/timestamp format
        promptDateFormat = new SimpleDateFormat(pattern);
        promptTimeFormat = ISO_TIME_FORMAT;
        promptTimestampFormat = new SimpleDateFormat(pattern + " " + ((SimpleDateFormat)ISO_TIME_FORMAT).toPattern());

        // prepare folders for catalog cache building
        rootFolder = getRootFolder();

        WebFolder tmpFolder = getFolder(rootFolder, SCHEMA_OBJECTS_FOLDER);
        attributesFolder= getFolder(tmpFolder, ATTRIBUTES_FOLDER);

        tmpFolder = getFolder(rootFolder, PUBLIC_OBJECTS_FOLDER);
        metricsFolder = getFolder(tmpFolder, METRICS_FOLDER);
        sharedReportsFolder = getFolder(tmpFolder, REPORTS_FOLDER);

        myReportsFolder = getMyReportFolder(); // cannot use getFolder here, leave it to getReports to decide
        
        mstrCatalog = new MicroStrategyCatalog(this);
        
        if(LOGGER.isTraceEnabled())
        {
            LOGGER.trace(String.format("Successfully constructed catalog for project '%s'.", this.mstrSettings.getDatabase().getProject()));
        }

        status = IExecutor.Status.initialized;
    }

    public MicroStrategyConnection getConnection() {
        return mstrConn;
    }
    
    public MicroStrategyCatalog getCatalog() {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("%s.getCatalog().", this));
        }
        
        return mstrCatalog;
    }

    public MicroStrategyConnectionSettings getConnectionSettings() {
        return mstrSettings;
    }

    public Locale getLocale() {
        return locale;
    }
    
    @Override
    public synchronized ResultSet executeQuery(String subId, Statement parentStmt, SelectBody sBody, TreeMap<String, List<String>> params)
            throws SQLException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s.executeQuery(%s, %s, PlainSelect, %s)\t%s", this, subId, parentStmt, params, sBody));
        }

        if (!(sBody instanceof PlainSelect))
        {
            throw new SQLException(SQLUtils.unsupportedSqlString(sBody));
        }
            
        PlainSelect ps = (PlainSelect) sBody;
        
        try {
            status = IExecutor.Status.executing;
            
            // Create a new report instance
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Creating report for '%s'.", subId));
            }
            
            // There are two kinds of columns: attribute or metric.
            // If no metric is selected, remove the dimensions that are of no relevance to the query's meaning,
            // so that the query returns distinct attribute(s).
            
            boolean hasMeasure = false;
            
            for (SelectItem si : ps.getSelectItems()) {
                if (!(si instanceof SelectExpressionItem)) {
                    throw new RuntimeException("Never - SelectParser.mormalize should have expended all select items to SelectExpressionItem.");
                }

                // Attributes and metrics could be embedded in other expressions.
                SelectExpressionItem sei = (SelectExpressionItem) si;

                for (Column col : SQLUtils.getRefColumns(sei.getExpression())) {
                    if (ColumnType.metric.equals(col.getProperty("columnType"))) {
                        hasMeasure = true;
                        break;
                    }
                }

                if (hasMeasure) {
                    break;
                }
            }

            if (!hasMeasure) {
                SQLUtils.removeIrrelativeDimensions(ps);
                
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("There is no measure selected in query '%s', after simplification: %s", subId, ps));
                }
            }
            
            WebReportInstance rptInst = null;
            
            try {
                MicroStrategyTable cubeTbl = null;
                
                for(Table tbl : SQLUtils.getRefTables(ps)) {
                    MicroStrategyTable mstrTbl = (MicroStrategyTable) mstrCatalog.getSchema(tbl.getSchemaName()).getTable(tbl.getName());
                    
                    if (mstrTbl.getMicroStrategyTableType().equals(TableType.cube)) {
                        cubeTbl = mstrTbl;
                        break;
                    }
                }
                
                if (cubeTbl != null) {
                    WebReportExecutionSettings exeSettings = reportSource.newExecutionSettings();

                    exeSettings.setSource(cubeTbl.getMicroStrategyObject().getID(), 2);
                    rptInst = reportSource.getNewInstance(exeSettings);
                }
                else {
                    rptInst = reportSource.getNewInstance();
                }
                
                wait(subId, rptInst);
            }
            catch (WebObjectsException timeoutEx) {
                if (mstrSettings.getServer().getAutoReconnect() == false){
                    throw new SQLException(String.format("Session timed out by MicroStrategy serer '%s:%d'. Set autoReconnect to true may fix this problem.", mstrSettings.getServer().getHost(), mstrSettings.getServer().getPort()));
                }
                
                // must be timed out, try to reconnect
                try {
                    serverSession.reconnect();
                    rptInst = reportSource.getNewInstance();
                } catch (WebObjectsException e) {
                    throw new SQLException(String.format("Session timed out by MicroStrategy serer '%s:%d' and reconnect failed.", mstrSettings.getServer().getHost(), mstrSettings.getServer().getPort()));
                }
            }
            
            // Must call this method whenever we want to modify the report
            WebReportManipulation rptMan = rptInst.getReportManipulator();
            // Get the report template, where add objects on their respective axes
            rptInst.getTemplate();   
            // Get a working set to create filters to restrict the report result set
            rptInst.getWorkingSet();
            
            // select
            addColumns(ps, rptInst);
            
            // where
            addFilters(ps, rptInst);
            
            // Run report
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Running report for '%s' on server.", subId));
            }
            
            rptMan.setResultFlags(67510272);
            rptInst = rptMan.applyChanges();
            
            // Waiting loop for execution
            if (wait(subId, rptInst) == 2) {
                // It may not be possible to answer an embeded attribute prompt.
                throw new SQLException(String.format("Failed to execute query '%s', MicroStrategy server returned a prompt page.", subId));
            }

            // Construct metadata from the query.
            ResultSetMetaData rstMD = SQLUtils.getResultSetMetaData(ps, mstrCatalog);
            
            CsvResultSet rs = convertToResultSet(parentStmt, rstMD, rptInst);
            
            if (status == IExecutor.Status.canceling) {
                status = IExecutor.Status.cancelled;
            }

            if (status == IExecutor.Status.cancelled) {
                throw new SQLException(String.format("Query '%s' is cancelled.", subId));
            }

            status = IExecutor.Status.succeeded;
            
            return rs;
        }
        catch (WebObjectsException | WebReportValidationException | RuntimeException e) {
            status = IExecutor.Status.failed;
            throw new SQLException(String.format("Failed executing query '%s' because of error '%s'.", subId, e.getClass().getName()), e);
        }
        finally {
            notify();
        }
    }

    @Override
    public synchronized ResultSet executeReport(String subId, Statement parentStmt, String rptID, TreeMap<String, List<String>> params) throws SQLException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s.executeReport(%s, %s, %s, %s)", this, subId, parentStmt, rptID, params));
        }

        try {
            status = IExecutor.Status.executing;
            
            WebReportInstance rptInst = reportSource.getNewInstance(rptID);
            
            // Waiting loop for execution
            if (wait(subId, rptInst) == 2) {
                // Answer prompt if required
                answerPrompts(subId, rptInst, params);

                if (wait(subId, rptInst) == 2) {
                    throw new SQLException(String.format("Failed to execute query '%s', MicroStrategy server returned another prompt page after answering all promptos.", subId));
                }
            }
 
            rptInst.setExecutionMode(4);
            rptInst.setResultFlags(67510272);

            // Waiting loop for execution
            if (wait(subId, rptInst) == 2) {
                // It may not be possible to answer an embeded attribute prompt.
                throw new SQLException(String.format("Failed to execute report '%s', MicroStrategy server returned a prompt page.", subId));
            }

            // Construct metadata from the report instance after executed.
            ResultSetMetaData rstMD = getMetaData(rptInst);

            CsvResultSet rs = convertToResultSet(parentStmt, rstMD, rptInst);
            
            if (status == IExecutor.Status.canceling) {
                status = IExecutor.Status.cancelled;
            }
            
            if (status == IExecutor.Status.cancelled) {
                throw new SQLException(String.format("Query '%s' is cancelled.", subId));
            }

            status = IExecutor.Status.succeeded;
            
            return rs;
        }
        catch (WebObjectsException | ParseException | RuntimeException e) {
            status = IExecutor.Status.failed;
            throw new SQLException(String.format("Failed to execute query '%s' because of error '%s'.", subId, e.getClass().getName()), e);
        }
        finally {
            notify();
        }

    }

    @Override
    public void cancel() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s.cancel()", this));
        }

        if (status.equals(IExecutor.Status.executing)) {
            status = IExecutor.Status.canceling;            
            while (status == IExecutor.Status.canceling) {
                try {
                    // The executing thread performs the actual cancel operation
                    synchronized(this) {
                        this.wait(1000);
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
    
    @Override
    public void close() throws SQLException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s.close()", this));
        }
        
        try {
            // Close the session to the server
            serverSession.closeSession();
        }
        catch (WebObjectsException e) {
            throw new SQLException(String.format("Failed to log out MicroStrategy server at '%s:%d' becuase of error '%s'.",
                    mstrSettings.getServer().getHost(), mstrSettings.getServer().getPort(), e.getClass().getName()), e);
        }
        finally {
            status = IExecutor.Status.closed;
        }
    }

    @Override
    public IExecutor.Status getStatus() {
        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace(String.format("%s.getStatus() => %s", this, status));
        }
        
        try {
            serverSession.getSessionID();
        }
        catch (WebObjectsException e) {
            status = IExecutor.Status.closed;
        }
        
        return status;
    }

    WebFolder getAttributes(WebObjectInfo f) throws SQLException {
        try {
            if (f == null) {
                f = attributesFolder;
            }
            
            WebSearch search = objectSource.getNewSearchObject();
            
            search.types().add(new Integer(8));
            search.types().add(new Integer(12));
            search.setSearchFlags(1032);
            search.setFlags(32639);
            
            search.setSearchRoot(f.getID());
            search.setAsync(false);
            search.setPollingFrequency(20);

            search.submit();

            return search.getResults();
        }
        catch (WebObjectsException e) {
            throw new SQLException(e);
        }
    }

    WebFolder getMetrics(WebObjectInfo f) throws SQLException {
        try {
            if (f == null) {
                f = metricsFolder;
            }
            
            WebSearch search = objectSource.getNewSearchObject();
            
            search.types().add(new Integer(8));
            search.types().add(new Integer(4));
            search.setSearchFlags(1032);
            search.setFlags(32639);
            
            search.setSearchRoot(f.getID());
            search.setAsync(false);
            search.setPollingFrequency(20);

            search.submit();

            return search.getResults();
        }
        catch (WebObjectsException e) {
            throw new SQLException(e);
        }
    }

    WebFolder getReports(String path) throws SQLException {
        if (path == null || path.trim().length() == 0) {
            throw new NullPointerException("Parameter path is null or blank.");
        }
            
        WebObjectInfo f = null;
        String[] parts = path.split(" > ");
        
        if (SHARED_REPORTS_FOLDER.equalsIgnoreCase(parts[0].trim())) {
            f = sharedReportsFolder;
        }
        else if (MY_REPORTS_FOLDER.equalsIgnoreCase(parts[0].trim())) {
            f = myReportsFolder;
        }
        else {
            throw new SQLException(String.format("Unexpected report folder path '%s', it should starts with '%s' or '%s' and separated by '%s'.",
                    path, SHARED_REPORTS_FOLDER, MY_REPORTS_FOLDER, " > "));
        }
        
        for(int i = 1; i < parts.length; ++i) {
            f = getFolder(f, parts[i].trim());
        }
        
        return getReports(f);
    }

    WebFolder getReports(WebObjectInfo f) throws SQLException {
        try {
            if (f == null) {
                throw new NullPointerException("Pameter folder is null.");
            }
            
            WebSearch search = objectSource.getNewSearchObject();
            
            search.types().add(new Integer(8));
            search.types().add(new Integer(3));
            search.setSearchFlags(1032);
            
            search.setSearchRoot(f.getID());
            search.setAsync(false);
            search.setPollingFrequency(20);
            
            search.submit();
            
            return search.getResults();
        }
        catch (WebObjectsException e) {
            throw new SQLException(e);
        }
    }

    List<MicroStrategyColumn> getCubeColumns(WebObjectInfo cube) throws SQLException {
        try {
            List<MicroStrategyColumn> columns = new ArrayList<>();

            String subId = "cube_" + cube.getID();
            WebReportInstance rptInst = reportSource.getNewInstance(cube.getID());

            // there should have no prompt or error return from server
            wait(subId, rptInst);
            
            WebFolder objects = rptInst.getWorkingSet().getWorkingSetObjects();
            
            for (int oi = 0; oi < objects.size(); ++oi) {
                WebObjectInfo obj = objects.get(oi);
                
                if (obj instanceof WebAttribute) {
                    WebAttribute wa = (WebAttribute) obj;

                    // Populate inner objects
                    wa.populate();

                    // get all view forms
                    WebAttributeForms viewForms = rptInst.getWorkingSet().getViewForms(wa);
                    boolean hasIDForm = false;

                    for (int fi = 0; fi < viewForms.size(); ++fi) {
                        WebAttributeForm waf = viewForms.get(fi);

                        columns.add(MicroStrategyCatalog.createColumn(wa, waf));

                        if (waf.isIDForm()) {
                            hasIDForm = true;
                        }
                    }

                    if (!hasIDForm) {
                        // add ID form if no ID form in view, so that the simple sql may work.
                        WebAttributeForms forms = wa.getForms();
                        
                        for (int fi = 0; fi < forms.size(); ++fi) {
                            WebAttributeForm waf = forms.get(fi);

                            if(waf.isIDForm()) {
                                columns.add(MicroStrategyCatalog.createColumn(wa, waf));
                                break;
                            }
                        }
                    }
                }
                else if (obj instanceof WebMetric) {
                    WebMetric wm = (WebMetric) obj;
                    
                    columns.add(MicroStrategyCatalog.createColumn(wm));
                }
            }
            
            return columns;
        }
        catch (WebObjectsException e) {
            throw new SQLException(String.format("Failed to get columns for cube %s(id = %s).", cube.getName(), cube.getID()), e);
        }
    }

    //------------------------------------------------------------------------------
    // private functions

    private WebFolder getRootFolder() throws SQLException {
        try {
            String projName = mstrSettings.getDatabase().getProject();            
            WebSearch webSearch = objectSource.getNewSearchObject();
            
            webSearch.types().add(new Integer(8));
            webSearch.setName(projName);
            webSearch.setAsync(false);
            webSearch.setPollingFrequency(20);

            webSearch.submit();

            WebFolder wf = webSearch.getResults();
            
            if(wf == null || wf.getChildCount() == 0) {
                throw new SQLException(String.format("Failed to get root folder for project '%s'.", projName));
            }
            
            // Among possible multiple items in the result, find the folder that has the same name as project does, and it is a top level folder.
            for(int i = 0; i < wf.getChildCount(); i ++) {
                WebObjectInfo wo = wf.get(i);
                
                if (projName.equalsIgnoreCase(wo.getDisplayName()) && wo.getAncestors().size() == 0) {
                    return (WebFolder) wo;
                }
            }
            
            throw new SQLException(String.format("Failed to get root folder for project '%s'.", projName));
        }
        catch (WebObjectsException e) {            
            throw new SQLException(e);
        }
    }

    private WebFolder getFolder(WebObjectInfo parent, String name) throws SQLException {
        try {
            if (parent == null) {
                throw new NullPointerException("Parameter parent is null.");
            }
            
            if (name == null || name.trim().length() == 0) {
                throw new NullPointerException("Parameter name is null or blank.");
            }
            
            name = name.trim();
            
            WebSearch webSearch = objectSource.getNewSearchObject();
            
            webSearch.types().add(new Integer(8));
            webSearch.setSearchRoot(parent.getID());
            
            webSearch.setNamePattern(name);
            webSearch.setSearchFlags(1024);  
            
            webSearch.setAsync(false);
            webSearch.setPollingFrequency(20);

            webSearch.submit();

            WebFolder wf = webSearch.getResults();

            if(wf == null || wf.getChildCount() == 0) {
                throw new SQLException(String.format("Failed to get folder, expected folder is '%s > %s'.", getFullPath(parent), name));
            }

            // Among possible multiple items in the result, find the folder that is exactly the same as the parameter folder.
            for(int i = 0; i < wf.getChildCount(); i ++) {
                WebObjectInfo wo = wf.get(i);
                
                if (name.equalsIgnoreCase(wo.getDisplayName())) {
                    return (WebFolder) wo;
                }
            }

            throw new SQLException(String.format("Failed to get folder, expected folder is '%s > %s'.", getFullPath(parent), name));
        }
        catch (WebObjectsException e) {
            throw new SQLException(e);
        }
    }

    private WebFolder getMyReportFolder() throws SQLException {
        try {
            String name = String.format("%s (%s)", user.getDisplayName(), user.getLoginName());
            WebSearch webSearch = objectSource.getNewSearchObject();
            
            webSearch.types().add(new Integer(8));
            webSearch.setNamePattern(name);
            webSearch.setSearchFlags(1024);  
            
            webSearch.setAsync(false);
            webSearch.setPollingFrequency(20);

            webSearch.submit();

            WebFolder wf = webSearch.getResults();

            if(wf == null || wf.getChildCount() == 0) {
                return null;
            }

            // Among possible multiple items in the result, find the folder that is exactly the same as the parameter folder and its ancestors are as expected.
            for(int i = 0; i < wf.getChildCount(); i ++) {
                WebObjectInfo wo = wf.get(i);

                if (name.equalsIgnoreCase(wo.getDisplayName())) {
                    SimpleList a = wo.getAncestors();

                    if (a.size() == 2 && ((WebObjectInfo)a.item(1)).getDisplayName().equalsIgnoreCase(PROFILES_FOLDER)) {
                        return getFolder(wo, MY_REPORTS_FOLDER);
                    }
                }
            }

            throw new SQLException(String.format("Failed to get my report folder for user '%s', expected folder is '%s > %s > %s > %s'.", 
                mstrSettings.getUid(), mstrSettings.getDatabase().getProject(), PROFILES_FOLDER, name, MY_REPORTS_FOLDER));
        }
        catch (WebObjectsException e) {
            throw new SQLException(e);
        }
    }

    private void addColumns(PlainSelect ps, WebReportInstance rptInst) throws WebObjectsException, IllegalArgumentException, SQLException {
        LinkedHashMap<String, List<Column>> attCols = new LinkedHashMap<String, List<Column>>();
        List<Column> metricCols = new ArrayList<Column>();
        
        // loop all select items and get columns(atts and metrics)
        for(SelectItem si : ps.getSelectItems()) {
            if(si instanceof SelectExpressionItem) {
                SelectExpressionItem sei = (SelectExpressionItem) si;
                Expression expr = sei.getExpression();
                
                if (expr instanceof Column) {
                    Column c = (Column) expr;
                    ColumnType ct = (ColumnType) c.getProperty("columnType");
                    String parentId = (String) c.getProperty("parentId");

                    if (ColumnType.attributeForm.equals(ct)) {
                        List<Column> l = attCols.get(parentId);

                        if (l == null) {
                            l = new ArrayList<Column>();
                            attCols.put(parentId, l);
                        }

                        l.add(c);
                    }
                    else if (ColumnType.metric.equals(ct)) {
                        metricCols.add(c);
                    }
                    else
                    {
                        throw new SQLException(SQLUtils.unsupportedSqlString(ct));                        
                    }
                }
                else {
                    throw new SQLException(String.format("Only simple column is supported, expression '%s' should be postponed to post-processing.", expr));
                }
            }
            else {
                throw new SQLException(String.format("Select item '%s' should be expended first.", si));
            }
        }
        
        // Attribute container for views in working set that identifies a set of forms to be replaced
        WebAttributeForms afsView = null;
        
        for (Map.Entry<String, List<Column>> e : attCols.entrySet()) {
            String aId = e.getKey();
            WebAttribute a = (WebAttribute) objectSource.getObject(aId, 12, true);
            
            // Add into report template's column axis
            rptInst.getTemplate().getAxis(1).add(a);

            // Get the view forms of this attribute
            afsView = rptInst.getWorkingSet().getViewForms(a);
            
            // Clear first
            for (int i = afsView.getChildUnits().size()-1; i >= 0; --i) {
                afsView.remove(i);
            }
            
            // Add new forms
            for (Column column : e.getValue()) {
                String afId = (String) column.getProperty("id");
                
                afsView.add(getAttributeForm(a, afId));
            }
        }

        if (metricCols.size() > 0) {
            // Add metrics
            rptInst.getTemplate().addMetrics(2, 1);
            
            // Loop for metrics
            for (Column column : metricCols) {
                String id = (String) column.getProperty("id");
                WebMetric m = (WebMetric) objectSource.getObject(id, 4);

                rptInst.getTemplate().getTemplateMetrics().add(m);
            }
        }
    }

    private void addFilters(PlainSelect ps, WebReportInstance rptInst) throws WebObjectsException, IllegalArgumentException, SQLException {
        if (ps.getWhere() != null) {
            // Initialize the filter (will hold filter expression)
            WebExpression webExpr = rptInst.getWorkingSet().getFilter().getExpression();
            WebNode rootNode = webExpr.getRootNode();
            
            for (Expression expr : SQLUtils.splitPredicates(ps.getWhere())) {
                addExpression(expr, webExpr, rootNode);
            }
        }
    }
    
    private void addExpression(Expression expr, WebExpression webExpr, WebNode parentNode) throws WebObjectsException, IllegalArgumentException, SQLException {
        WebOperatorNode opNode = null;
        
        expr = SQLUtils.trimParenthesis(expr);
            
        if (expr instanceof AndExpression || expr instanceof OrExpression) {
            BinaryExpression biExpr = (BinaryExpression) expr;
            
            // and/or group node with both sides as its children
            opNode = webExpr.createOperatorNode(14,
                    expr instanceof AndExpression ? 19 : 20,
                    parentNode);
            addExpression(biExpr.getLeftExpression(), webExpr, opNode);
            addExpression(biExpr.getRightExpression(), webExpr, opNode);
        }
        else if (expr instanceof Parenthesis) {
            if (((Parenthesis)expr).isNot()) {
                opNode = webExpr.createOperatorNode(14, 21, parentNode);
                addExpression(expr, webExpr, opNode);
            }
            else {
                addExpression(expr, webExpr, parentNode);
            }
        }
        else {
            addOperatorNode(expr, webExpr, parentNode);
        }
    }

    private WebOperatorNode addOperatorNode(Expression expr, WebExpression webExpr, WebNode parentNode) throws WebObjectsException, IllegalArgumentException, SQLException {
        Expression left = null;
        Expression right = null;
        Expression start = null;     // For between
        Expression end = null;       // For between
        ItemsList inList = null;
        Column col = null;
        
        JdbcDataType jDataType = null;
        WebOperatorNode opNode = null;
        WebAttribute a = null;
        WebAttributeForm af = null;
        WebMetric m = null;
        int dssXmlExprType = -1;
        int dssXmlFunction = -1;
            
        if (expr instanceof BooleanFunction) {
            BooleanFunction bFunc = (BooleanFunction) expr;
            String name = bFunc.getName().toUpperCase();
            List<Expression> params = (bFunc.getParameters() == null ?
                    new ArrayList<Expression>() :
                    bFunc.getParameters().getExpressions());
            
            if (name.equals("CONTAINS") || name.equals("STARTS_WITH") || name.equals("ENDS_WITH")) {
                left = params.get(0);
                right = params.get(1);
                
                if (name.equals("CONTAINS")) {
                    dssXmlFunction = bFunc.isNot() ? 79 : 76;
                }
                else if (name.equals("STARTS_WITH")) {
                    dssXmlFunction = bFunc.isNot() ? 80 : 77;
                }
                else if (name.equals("ENDS_WITH")) {
                    dssXmlFunction = bFunc.isNot() ? 81 : 78;
                }
            }
            else {
                throw new SQLException(String.format("Unexpected predicate function %s.", bFunc));
            }
        }
        else if (expr instanceof EqualsTo
                || expr instanceof NotEqualsTo
                || expr instanceof GreaterThan
                || expr instanceof GreaterThanEquals
                || expr instanceof MinorThan
                || expr instanceof MinorThanEquals) {
            OldOracleJoinBinaryExpression oojbe = (OldOracleJoinBinaryExpression) expr;

            left = oojbe.getLeftExpression();
            right = oojbe.getRightExpression();
            
            // If not, we want to apply complement of the function
            if (expr instanceof EqualsTo) {
                dssXmlFunction = oojbe.isNot() ? 7 : 6;
            }
            else if (expr instanceof NotEqualsTo) {
                dssXmlFunction = oojbe.isNot() ? 6 : 7;
            }
            else if (expr instanceof GreaterThan) {
                dssXmlFunction = oojbe.isNot() ? 11 : 8;
            }
            else if (expr instanceof GreaterThanEquals) {
                dssXmlFunction = oojbe.isNot() ? 9 : 10;
            }
            else if (expr instanceof MinorThan) {
                dssXmlFunction = oojbe.isNot() ? 10 : 9;
            }
            else if (expr instanceof MinorThanEquals) {
                dssXmlFunction = oojbe.isNot() ? 8 : 11;
            }
        }
        else if (expr instanceof IsNullExpression) {
            IsNullExpression ine = (IsNullExpression) expr;
            
            left = ine.getLeftExpression();
            
            dssXmlFunction = ine.isNot() ? 55 : 54;
        }
        else if (expr instanceof Between) {
            Between btw = (Between)expr;
            
            left = btw.getLeftExpression();
            start = btw.getBetweenExpressionStart();
            end = btw.getBetweenExpressionEnd();
            
            dssXmlFunction = btw.isNot() ? 44 : 17;
        }
        else if (expr instanceof LikeExpression) {
            LikeExpression likeExpr = (LikeExpression) expr;
            
            left = likeExpr.getLeftExpression();
            right = likeExpr.getRightExpression();
            
            dssXmlFunction = likeExpr.isNot() ? 43 : 18;
        }
        else if (expr instanceof InExpression) {
            InExpression inExpr = (InExpression) expr;
            
            left = inExpr.getLeftExpression();
            inList = inExpr.getRightItemsList();

            dssXmlFunction = inExpr.isNot() ? 57 : 22;
        }
        else
        {
            throw new SQLException(SQLUtils.unsupportedSqlString(expr));
        }
        
        left = SQLUtils.trimParenthesis(left);
        
        if (left instanceof Column) {
            col = (Column) left;
            jDataType = col.getJdbcDataType();
        }
        else {
            throw new SQLException(String.format("Left hand of expression '%s' is not a column.", expr));
        }
        
        // attribute form qualification or metric qualification
        dssXmlExprType = (col.getProperty("columnType").equals(ColumnType.attributeForm) ? 2 : 10);
    
        opNode = webExpr.createOperatorNode(dssXmlExprType, dssXmlFunction, parentNode);

        if (col.getProperty("columnType").equals(ColumnType.attributeForm)) {
            a = (WebAttribute) objectSource.getObject((String) col.getProperty("parentId"), 12, true);
            af = getAttributeForm(a, (String) col.getProperty("id"));
        
            webExpr.createFormShortcutNode(a, af, opNode);
        }
        else {
            m = (WebMetric) objectSource.getObject((String) col.getProperty("id"), 4, true);
            
            webExpr.createShortcutNode(m, opNode);
        }

        List<Expression> literals = new ArrayList<Expression>();

        if (right != null) {
            literals.add(right);
        }
        else if (start != null) {
            literals.add(start);
            literals.add(end);
        }
        else if (inList != null) {
            for(Expression item : SQLUtils.getExpressions(inList)) {
                literals.add(item);
            }
        }

        switch(jDataType.getType())
        {
            // Texts
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                for(Expression value : literals) {
                    if (value instanceof StringValue) {
                        webExpr.createConstantNode(((StringValue)value).getValue(), 9, opNode);
                    }
                    else
                    {
                        throw new SQLException(String.format("Invalid expresison '%s', cannot compare '%s' and '%s'.",
                                expr, JdbcDataType.typeToName(jDataType.getType()), value.getClass().getSimpleName()));
                    }
                }
                break;
                
            // Numbers
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                for(Expression value : literals) {
                    if (value instanceof LongValue) {
                        webExpr.createConstantNode(((LongValue)value).getStringValue(), 34, opNode);
                    }
                    else if (value instanceof DoubleValue) {
                        webExpr.createConstantNode(String.valueOf(((DoubleValue)value).getValue()), 6, opNode);
                    }
                    else
                    {
                        throw new SQLException(String.format("Invalid expresison '%s', cannot compare '%s' and '%s'.",
                                expr, JdbcDataType.typeToName(jDataType.getType()), value.getClass().getSimpleName()));
                    }
                }
                break;
                
            // Dates
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                for(Expression value : literals) {
                    if (value instanceof DateValue) {
                        webExpr.createTimeNode(ISO_DATE_FORMAT.format(((DateValue) value).getValue()), opNode);
                    }
                    else if (value instanceof TimeValue) {
                        webExpr.createTimeNode(ISO_TIME_FORMAT.format(((TimeValue) value).getValue()), opNode);
                    }
                    else if (value instanceof TimestampValue) {
                        webExpr.createTimeNode(ISO_TIMESTAMP_FORMAT.format(((TimestampValue) value).getValue()), opNode);
                    }
                    else if (value instanceof StringValue) {
                        // support ISO-like format 'date', 'time', 'timestamp' without brackets and prefix(date '', time '', timestamp '')
                        webExpr.createTimeNode(((StringValue) value).getValue(), opNode);                        
                    }
                    else{
                        throw new SQLException(String.format("Invalid expresison '%s', cannot compare '%s' and '%s'.",
                                expr, JdbcDataType.typeToName(jDataType.getType()), value.getClass().getSimpleName()));
                    }
                }
                break;
                
            default:
                throw new SQLException(String.format("Unexpected data type %s.", jDataType));
        }
        
        return opNode;
    }

    private void answerPrompts(String subId, WebReportInstance rptInst, TreeMap<String, List<String>> params) throws WebObjectsException, SQLException, ParseException {
        // Get prompts collection from the report instance
        WebPrompts wps = rptInst.getPrompts();

        // Answer prompt using hidden XML
        if (params.get(PROMPTS_ANSWER_XML) != null && params.get(PROMPTS_ANSWER_XML).size() > 0) {
            final List<String> list = params.remove(PROMPTS_ANSWER_XML);
            String answerXml = list.toArray(new String[list.size()])[0];
            
            answerXml = answerXml.replace("''", "'");
            
            wps.populateAnswers(answerXml);
        }
        
        // Loop for prompted answers
        for (int i = 0; i < wps.size(); ++i) {
            WebPrompt wp  = wps.get(i);
            List<String> answers = params.get(wp.getTitle());
            StringBuilder sb = new StringBuilder();

            // Check for missing prompt answer, or prompted answered in XML
            if(wp.isRequired())
            {
                if ((answers == null || answers.size() == 0)
                        && (wp.getAnswerXML() == null || wp.getAnswerXML().length() == 0))
                {
                    throw new SQLException(String.format("Missing answers for prompt '%s'.", wp.getTitle()));
                }
                else if((answers == null || answers.size() == 0)
                        && wp.getAnswerXML() != null && wp.getAnswerXML().length() > 0)
                {
                    // Answered in XML Prompt
                    continue;
                }
            }
            else if (!wp.isRequired() && (answers == null || answers.size() == 0)) {
                // Optional upon non answer
                continue;
            }

            if (wp.getPromptType() == 1) {
                // Value prompt: answers joined by ';'
                WebConstantPrompt wcp = (WebConstantPrompt) wp;

                for(String a : answers) {
                    switch(wcp.getDataType()) {
                        case 8: {
                            a = removeSingleQuotes(a).replace("''", "'");
                            sb.append(a).append(";");
                            break;
                        }
                        case 14: {
                            // convert ISO date, time or timestamp literal into the prompt date/time formats

                            if (a.startsWith("{d '")) {
                                a = a.substring("{d '".length(), a.lastIndexOf('\''));
                            }
                            else if (a.startsWith("{t '")) {
                                a = a.substring("{t '".length(), a.lastIndexOf('\''));
                            }
                            else if (a.startsWith("{ts '")) {
                                a = a.substring("{ts '".length(), a.lastIndexOf('\''));
                            }
                            else {
                                // support ISO-like date/time without brackets and prefix
                                a = removeSingleQuotes(a);                            
                            }

                            if (a.length() == "yyyy-MM-dd HH:mm:ss".length()) {
                                sb.append(promptTimestampFormat.format(ISO_TIMESTAMP_PARSER.parse(a))).append(";");
                                break;
                            }

                            if (a.length() == "yyyy-MM-dd".length()) {
                                sb.append(promptDateFormat.format(ISO_DATE_PARSER.parse(a))).append(";");
                                break;
                            } 

                            sb.append(promptTimeFormat.format(ISO_TIME_PARSER.parse(a))).append(";");

                            break;
                        }
                        default: {
                            sb.append(a).append(";");
                        }
                    }
                }

                sb.deleteCharAt(sb.length()-1);
                
                wcp.setAnswer(sb.toString());
                wcp.validate();
            }
            else if (wp.getPromptType() == 2) {
                // Element prompt: get object IDs by display names.
                WebElementsPrompt wep = (WebElementsPrompt) wp;
                // find answer from elements by element names.
                WebElements elements = wep.getOrigin().getElementSource().getElements();
                WebElements webAnswers = wep.getAnswer();
                
                webAnswers.clear();
                
                for(String a : answers) {
                    a = removeSingleQuotes(a);
                    a = a.replace("''", "'");
                    
                    for(int idx = 0; idx < elements.size(); ++idx) {
                        WebElement e = elements.get(idx);
                        String eName = e.getDisplayName();
                        String eID = e.getElementID();

                        if(eName.equalsIgnoreCase(a))
                        {
                            webAnswers.add(eID, eName);
                            break;
                        }
                    }
                }
            }
            else if (wp.getPromptType() == 4) {
                // Object prompt: get object IDs by display names.
                WebObjectsPrompt wop = (WebObjectsPrompt) wp;
                wop.getAnswer().clear();

                WebFolder allAnswers = wop.getSuggestedAnswers(true);
            
                if (allAnswers == null || allAnswers.size() == 0) {
                    WebSearch search = wop.getSearchRestriction();

                    search.submit();

                    allAnswers = search.getResults();
                }
                
                if (allAnswers != null && allAnswers.size() > 0) {
                    for(String a : answers) {
                        a = removeSingleQuotes(a);
                        a = a.replace("''", "'");
                        
                        for(int idx=0; idx<allAnswers.size(); idx++){
                            WebObjectInfo att = allAnswers.get(idx);
                            
                            if(att.getDisplayName().equalsIgnoreCase(a))
                            {
                                wop.getAnswer().add(att);
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        // Answer the prompts to continue execution
        wps.answerPrompts();
    }

    private ResultSetMetaData getMetaData(WebReportInstance rptInst) throws SQLException, WebObjectsException {
        List<MicroStrategyColumn> jColumns = new ArrayList<>();

        WebTemplate tmpl = rptInst.getTemplate();
        WebWorkingSet ws = rptInst.getWorkingSet();
        WebAxis columns = tmpl.getAxis(1);

        for (int i = 0; i < columns.size(); ++i) {
            WebTemplateUnit unit = columns.get(i);

            // This is alias from template, which is same to display name of column in the displayed result set by default
            String alias = unit.getAlias();
            WebAttribute a = (WebAttribute) unit.getOI();
            WebAttributeForms afs = ws.getViewForms(a);

            for (int j = 0; j < afs.size(); ++j) {
                WebAttributeForm af = afs.get(j);

                MicroStrategyCatalog.DssDataType ddt = af.hasBaseAttributeForm() ?
                                  MicroStrategyCatalog.DssDataType.fromDssType(af.getBaseAttributeFormDataType()) :
                                  MicroStrategyCatalog.DssDataType.DssDataTypeVarChar;

                // Map the form data type to a JDBC data type
                JdbcDataType jdt = JdbcDataType.createDataType(ddt.sqlType);

                MicroStrategyColumn col = new MicroStrategyColumn(null,
                                                                  alias + " " + af.getDisplayName(),
                                                                  jdt,
                                                                  af.getID(),
                                                                  a.getID(),
                                                                  ColumnType.attributeForm);
                jColumns.add(col);
            }
        }

        WebTemplateMetrics metrics = tmpl.getTemplateMetrics();

        for (int i = 0; i < metrics.size(); ++i) {
            WebTemplateMetric m = metrics.get(i);
            JdbcDataType jdt = JdbcDataType.createDataType(Types.DOUBLE);

            MicroStrategyColumn col = new MicroStrategyColumn(null,
                                                              m.getAlias(),
                                                              jdt,
                                                              m.getID(),
                                                              "",
                                                              ColumnType.attributeForm);
            jColumns.add(col);
        }
        
        return new JdbcResultSetMetaData(jColumns);
    }

    /**
     * Loop and wait until the report status is no longer pending or executing.
     * <p> Returns once the report comes to status 1, 2 (prompted), 20 or 21;
     * status 3 is treated as an error, any other status keeps polling.
     * 
     * @param   subId
     *          Id of the query, used in messages.
     * @param   rptInst
     *          A ref to {@code WebReportInstance} report instance to check status on.
     * @return  The status.
     * @throws  WebObjectsException
     *          If any error occurred.
     * @throws  SQLException
     *          If server sends error message back after report run, or the job is cancelled.
     */
    private int wait(String subId, WebReportInstance rptInst)
            throws SQLException, WebObjectsException {
        if(LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("%s.wait(%s, %s)", this, subId, rptInst));
        }
        
        rptInst.setAsync(false);
        rptInst.setPollingFrequency(1000);
        rptInst.setMaxWait(10000);          // max wait 10 seconds
            
        while (true) {
            if (this.status == IExecutor.Status.canceling) {
                try {
                    LOGGER.info(String.format(" report %s.", subId));
                    WebReportMessage rptMsg  = rptInst.getMessage();
                    rptMsg.removeFromInbox();
                    LOGGER.info(String.format("report %s is cancelled", subId));
                }
                finally {
                    this.status = IExecutor.Status.cancelled;
                }
                
                throw new SQLException( String.format("Report '%s' is cancelled.", subId));
            }
            
            int status = rptInst.pollStatus();
            
            switch (status)
            {
                case 1:
                case 2:
                case 20:
                case 21:{
                    return status;
                }
                case 3:{
                    WebReportMessage msg = rptInst.getMessage(true); 
                 
                    throw new SQLException(String.format("Failed to execute query '%s', MicroStrategy server returned error, number '%s', message '%s'.",
                            subId, msg.getLastErrorNumber(), msg.getMessageText()));
                }
                default: {
                    // continue loop
                    break;
                }
            }
        }   
    }

    private CsvResultSet convertToResultSet(Statement parentStmt, ResultSetMetaData rstMD, WebReportInstance rptInst)
            throws SQLException, WebObjectsException {
        StringBuilder sb = new StringBuilder();
        String nl = "\r";
        
        // Headers row first: display name of columns
        for (int i = 1; i <= rstMD.getColumnCount(); ++i) {
            sb.append(rstMD.getColumnName(i)).append('\0');
        }

        sb.deleteCharAt(sb.length()-1).append(nl);

        WebReportGrid wrGrid = rptInst.getResults().getWebReportGrid();

        // Loop for rows afterwards
        for (int r = 0; r < rptInst.getResults().getGridTotalRows(); ++r) {
            WebHeaders wHeaders = wrGrid.getRowHeaders().get(r);

            for (int c = 0; c < wHeaders.size(); ++c) {
                sb.append(wHeaders.get(c).getDisplayName()).append('\0');
            }

            WebRow wRow = wrGrid.getGridRows().get(r);

            for (int c = 0; c < wRow.size(); ++c) {
                sb.append(wRow.get(c).getRawValue()).append('\0');
            }

            sb.deleteCharAt(sb.length()-1).append(nl);
        }
        
        InputStream csvIS =  new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
        Reader reader = new InputStreamReader(csvIS, StandardCharsets.UTF_8);
        CsvResultSet rst = new CsvResultSet(parentStmt, rstMD, reader, '\0', nl, '\u0001', true, locale);
        
        rst.setDateParsers(dateParsers);
        rst.setTimeParsers(timeParsers);
        rst.setTimestampParsers(timestampParsers);
        
        return rst;
    }

    private static WebAttributeForm getAttributeForm(WebAttribute a, String afId) throws SQLException, WebObjectsException {
        WebAttributeForms afs = a.getForms();

        for(int i = 0; i < afs.size(); ++i) {
            WebAttributeForm af = afs.get(i);

            if (af.getID().equalsIgnoreCase(afId)) {
                return af;
            }
        }
    
        throw new SQLException(String.format("Could not find form from attribute %s by id %s.", a.getDisplayName(), afId));
    }

    private static String removeSingleQuotes(String value) {
        if  (value == null) {
            return null;
        }

        if  (value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1);
        }

        return value;
    }
    
    private static boolean isInteger(String str) {   
        try    {  
            Integer.parseInt(str);  
            return true;  
        } catch( NumberFormatException e )  {  
          return false;  
        }          
   }

    private static String getFullPath(WebObjectInfo wo) throws WebObjectsException {
        if (wo == null) {
            return String.valueOf(wo);
        }
        
        StringBuilder sb = new StringBuilder();
        
        // Complete the folder data
        wo.populate();
        
        // Get the ancestors list of folder f
        SimpleList l = wo.getAncestors();

        // Display path
        for(int i = 0; i < l.size(); i ++) {
            sb.append(((WebObjectInfo) l.item(i)).getDisplayName()).append(" > ");
        }

        sb.append(wo.getDisplayName());
        
        return sb.toString();
    }
}
