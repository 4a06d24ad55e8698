/*
 * Reads DataSourceConfig.xml from the driver home directory into one shared instance that holds a
 * tree of Server, Database and ReportFolder objects, and turns JDBC connection properties into
 * connection settings for a given server type. Loading parses the XML with external entities
 * turned off and strips whitespace-only text. It then reads the root version attribute and lets
 * each server element pick a Server subclass by its type attribute and load itself. The version is
 * passed down so databases and report folders can load in turn. getConnectionSettings looks up the
 * server named by the "Server" property, ignoring case, and hands it with the properties to the
 * matching settings class.
 */
package com.norrirex.jdbc;

import com.norrirex.jdbc.JdbcDriver.ServerType;
import com.norrirex.jdbc.cognos.CognosConnectionSettings;
import com.norrirex.jdbc.cognos.CognosDataSourceConfiguration;
import com.norrirex.jdbc.microstrategy.MicroStrategyConnectionSettings;
import com.norrirex.jdbc.microstrategy.MicroStrategyDataSourceConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JdbcDataSourceConfiguration {
  private static final Logger LOGGER = Logger.getLogger(JdbcDataSourceConfiguration.class);

  /**
   * Built and loaded once during class initialization. Any read or parse failure is logged and
   * rethrown as ExceptionInInitializerError, so the class fails to initialize and later uses of it
   * throw NoClassDefFoundError.
   */
  private static JdbcDataSourceConfiguration singleton = initSingleton();

  private static JdbcDataSourceConfiguration initSingleton(){
    try {
      JdbcDataSourceConfiguration jdsc = new JdbcDataSourceConfiguration();
      jdsc.load();
      return jdsc;
    } catch (XPathExpressionException | IOException | SAXException | ParserConfigurationException e) {
      String msg = String.format("Failed to read data source configuration, caused by %s.", e.getClass().getName());
      LOGGER.fatal(msg, e);
      throw new ExceptionInInitializerError(msg);
    }
  }

  public static JdbcDataSourceConfiguration getInstance(){
    return singleton;
  }

  /**
   * Starts at 5.3, and load sets it back to 5.3 when it finishes. The file's own version attribute
   * only matters while load runs, where it picks defaults such as the link column name.
   */
  private BigDecimal version = new BigDecimal(String.format("%d.%d", 5, 3));
  protected List<Server> servers = new ArrayList<Server>();

  /**
   * Package-private, so code outside the package reaches the configuration only through
   * getInstance.
   */
  JdbcDataSourceConfiguration(){
  }

  void load() throws IOException, SAXException, ParserConfigurationException, XPathExpressionException{
    // The path is DRIVER_HOME/DataSourceConfig.xml. A missing or unreadable file throws
    // IOException, which initSingleton turns into an initialization error.
    String xml = new String(Files.readAllBytes(Paths.get(JdbcDriver.DRIVER_HOME, "DataSourceConfig.xml")),
      StandardCharsets.UTF_8);
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setIgnoringComments(true);
    // With these two features off, the parser does not resolve external general or parameter
    // entities declared in the file.
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    XPath xpath = XPathFactory.newInstance().newXPath();
    // remove white spaces in order to process indent nicely
    XPathExpression expr = null;
    // Selects every text node whose content is empty or only whitespace, such as indentation
    // between elements.
    expr = xpath.compile("//text()[normalize-space(.) = '']");
    NodeList emptyTextNodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
    // Remove each empty text node from document.
    for (int i = 0; i < emptyTextNodes.getLength(); i++) {
        Node n = emptyTextNodes.item(i);
        n.getParentNode().removeChild(n);
    }

    // DOM returns an empty string for a missing attribute, so a missing or blank version becomes
    // 0. A non-numeric value makes the BigDecimal constructor throw NumberFormatException.
    String tmp = doc.getDocumentElement().getAttribute("version");
    if(tmp != null && tmp.trim().length() > 0)
      version = new BigDecimal(tmp);
    else
      version = new BigDecimal("0");

    // Clearing first means reloading replaces the server list instead of appending to it.
    servers.clear();
    // Each child of the document's first child is treated as a server element. Comments are
    // already dropped by setIgnoringComments.
    NodeList nlServers = doc.getFirstChild().getChildNodes();
    for(int i = 0; i < nlServers.getLength(); i++){
      Element eSvr = (Element) nlServers.item(i);
      // The type attribute picks the Server subclass. Types without a dedicated case get the base
      // Server, which getConnectionSettings later rejects.
      ServerType serverType = ServerType.parse(eSvr.getAttribute("type"));
      Server svr = null;
      switch (serverType) {
      case Cognos:
        svr = new CognosDataSourceConfiguration.Server();
        break;

      case MicroStrategy:
        svr = new MicroStrategyDataSourceConfiguration.Server();
        break;

      default:
        svr = new Server();
        break;
      }
      svr.load(eSvr, version);
      servers.add(svr);
    }
    version = new BigDecimal(String.format("%d.%d", 5, 3));
  }

  /**
   * Returns a read-only view. Callers change the list only through setServers, which replaces the
   * whole contents.
   */
  public List<? extends Server> getServers(){
    return Collections.unmodifiableList(servers);
  }

  public void setServers(List<? extends Server> servers){
    this.servers.clear();
    this.servers.addAll(servers);
  }

  /**
   * Returns the first server whose name matches, ignoring case, or null when none does.
   */
  public Server getServer(String serverName){
    for(Server s : servers){
      if(s.getName().equalsIgnoreCase(serverName))
        return s;
    }
    return null;
  }

  public String toString(){
    StringBuilder sb = new StringBuilder();
    sb.append("<dataSources>");
    for(Server svr : servers){
      sb.append(svr.toString());
    }
    sb.append("</dataSources>");
    return sb.toString();
  }

  /**
   * For example, if info maps "Server" to "prod" and a server named "PROD" is configured, the
   * lookup finds it and its type chooses the settings class. A missing property, an unknown name,
   * or a type without a settings class each throws SQLException. The unknown-name message lists
   * every configured server name joined by ", ".
   */
  public final JdbcConnectionSettings<?, ?> getConnectionSettings(TreeMap<String, String> info) throws SQLException{
    String serverName = info.get("Server");
    if(serverName == null)
      throw new SQLException(String.format("Missing property '%s'.", "Server"));

    Server server = getServer(serverName);
    if(server == null)
      throw new SQLException(String.format("Invalid server name '%s', please select one of the following: %s.",
          serverName, getServers().stream().map(s->s.getName()).collect(Collectors.joining(", "))));
    if(server.getType().equals(ServerType.Cognos)){
      return new CognosConnectionSettings((CognosDataSourceConfiguration.Server) server, info);
    } else if(server.getType().equals(ServerType.MicroStrategy)){
      return new MicroStrategyConnectionSettings((MicroStrategyDataSourceConfiguration.Server) server, info);
    } else {
      throw new SQLException(String.format("Unexpected server type %s.", server.getType()));
    }
  }

  public static class Server {
    protected String name = null;
    protected ServerType type = null;
    protected boolean autoReconnect = false;
    /**
     * Default for servers built in code. load always overwrites it from the attribute or from a
     * version-based default.
     */
    protected String linkColumnName = "AAA_LINK_COLUMN";

    protected List<Database> databases = new ArrayList<Database>();

    public Server() {
    }

    /**
     * The database list is copied into this server's own list, so later changes to the caller's
     * list do not affect it.
     */
    public Server(String name, ServerType type, boolean autoReconnect, List<? extends Database> databases) {
      this.name = name;
      this.type = type;
      this.autoReconnect = autoReconnect;

      setDatabases(databases);
    }

    /**
     * The base class has no copy logic and throws UnsupportedOperationException. Only subclasses
     * return a per-connection copy.
     */
    public Server getSettingCopy(TreeMap<String, String> info) throws SQLException{
      throw new UnsupportedOperationException("Sub class should overwrite this method.");
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public ServerType getType() {
      return type;
    }

    public void setType(ServerType type) {
      this.type = type;
    }

    public boolean getAutoReconnect() {
      return autoReconnect;
    }

    public void setAutoReconnect(boolean autoReconnect) {
      this.autoReconnect = autoReconnect;
    }

    public String getLinkColumnName() {
      return linkColumnName;
    }

    public void setLinkColumnName(String linkColumnName) {
      this.linkColumnName = linkColumnName;
    }

    public List<? extends Database> getDatabases(){
      return Collections.unmodifiableList(databases);
    }
    public void setDatabases(List<? extends Database> databases){
      this.databases.clear();
      this.databases.addAll(databases);
    }

    /**
     * Matches ignoring case and returns null when nothing matches. databaseName must not be null,
     * because equalsIgnoreCase is called on it.
     */
    public Database getDatabase(String databaseName){
      for(Database db : databases){
        if(databaseName.equalsIgnoreCase(db.getName()))
          return db;
      }
      return null;
    }

    public void load(Element eSvr, BigDecimal version) {
      setName(eSvr.getAttribute("name"));
      setType(ServerType.parse(eSvr.getAttribute("type")));
      setAutoReconnect(Boolean.parseBoolean(eSvr.getAttribute("autoReconnect")));
      String str = eSvr.getAttribute("linkColumnName");
      // With no attribute, the default depends on the file version. For example, version 2.4 or
      // higher gives "AAA_LINK_COLUMN", and 2.3 gives "_LINK_COLUMN_". A given value is trimmed,
      // so " X " becomes "X".
      if(str == null || str.trim().length() == 0)
        str = (version.doubleValue() >= 2.4) ? "AAA_LINK_COLUMN" : "_LINK_COLUMN_";
      else
        str = str.trim();
      setLinkColumnName(str);

      databases.clear();
      // getElementsByTagName returns every descendant named database, in document order, not only
      // direct children.
      NodeList nlDatabases = eSvr.getElementsByTagName("database");
      for(int i = 0; i < nlDatabases.getLength(); i++){
        Element eDb = (Element) nlDatabases.item(i);
        Database db = null;
        // Depends on setType having run above. The server's type, not any attribute on the
        // database element, decides the Database subclass.
        if(ServerType.Cognos.equals(type)){
          db = new CognosDataSourceConfiguration.Database();
        } else if(ServerType.MicroStrategy.equals(type)){
          db = new MicroStrategyDataSourceConfiguration.Database();
        } else {
          db = new Database();
        }
        db.load(eDb, version);
        databases.add(db);
      }
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Hashes the upper-cased name, so names that differ only in case hash the same, matching the
      // case-insensitive equals.
      result = prime * result + ((name == null) ? 0 : name.toUpperCase().hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      // Comparing runtime classes means a subclass instance never equals a base Server, even when
      // the names match.
      if (getClass() != obj.getClass())
        return false;
      Server other = (Server) obj;
      if (name == null) {
        if (other.name != null)
          return false;
      } else if (!name.equalsIgnoreCase(other.name))
        return false;
      return true;
    }

    /**
     * Builds XML-like text with the server's attributes and then its databases. Only double quotes
     * in the name are escaped, and the name must be non-null.
     */
    public String toString(){
      StringBuilder sb = new StringBuilder();
      sb.append(String.format("<server name=\"%s\", type=\"%s\", autoReconnect=\"%b\">",
        name.replaceAll("\"", "&quot;"), type, autoReconnect));
      for(Database db : databases){
        sb.append(db.toString());
      }
      sb.append("</server>");
      return sb.toString();
    }
  }

  public static class Database {
    protected String name = null;

    protected List<ReportFolder> reportFolders = new ArrayList<ReportFolder>();

    public Database() {
    }

    public Database(String name, List<ReportFolder> reportFolders) {
      this.name = name;
      setReportFolders(reportFolders);
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    /**
     * Unlike Server.getDatabases, this returns the live list, so callers can change it directly.
     */
    public List<ReportFolder> getReportFolders() {
      return reportFolders;
    }

    public void setReportFolders(List<ReportFolder> reportFolders) {
      this.reportFolders.clear();
      this.reportFolders.addAll(reportFolders);
    }

    /**
     * Replaces the name and the whole folder list from the element. Folders are found among all
     * descendants named reportFolder.
     */
    public void load(Element eDb, BigDecimal version) {
      setName(eDb.getAttribute("name"));
      reportFolders.clear();
      NodeList nlReportFolders = eDb.getElementsByTagName("reportFolder");
      for(int i = 0; i < nlReportFolders.getLength(); i++){
        Element eRptFolder = (Element) nlReportFolders.item(i);
        ReportFolder rptFolder = new ReportFolder();
        rptFolder.load(eRptFolder, version);
        reportFolders.add(rptFolder);
      }
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Same case-insensitive hashing as Server, kept consistent with equals below.
      result = prime * result + ((name == null) ? 0 : name.toUpperCase().hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      Database other = (Database) obj;
      if (name == null) {
        if (other.name != null)
          return false;
      } else if (!name.equalsIgnoreCase(other.name))
        return false;
      return true;
    }

    public String toString(){
      StringBuilder sb = new StringBuilder();
      // The name must be non-null, and only double quotes are escaped.
      sb.append(String.format("<database name=\"%s\">", name.replaceAll("\"", "&quot;")));
      for(ReportFolder f : reportFolders){
        sb.append(f.toString());
      }
      sb.append("</database>");
      return sb.toString();
    }
  }

  public static class ReportFolder {
    protected String name;
    protected String path;
    protected boolean includeSubfolder;

    public ReportFolder() {
    }

    public ReportFolder(String name, String path, boolean includeSubfolder) {
      this.name = name;
      this.path = path;
      this.includeSubfolder = includeSubfolder;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getPath() {
      return path;
    }

    public void setPath(String path) {
      this.path = path;
    }

    public boolean isIncludeSubfolder() {
      return includeSubfolder;
    }

    public void setIncludeSubfolder(boolean includeSubfolder) {
      this.includeSubfolder = includeSubfolder;
    }

    /**
     * Missing attributes leave name and path as empty strings. The flag is read from
     * includeSubFolders, and parseBoolean gives true only for "true" in any case. The version
     * argument is not used here.
     */
    public void load(Element eRptFolder, BigDecimal version) {
      String str = eRptFolder.getAttribute("name");
      setName(str);
      str = eRptFolder.getAttribute("path");
      setPath(str);
      str = eRptFolder.getAttribute("includeSubFolders");
      setIncludeSubfolder(Boolean.parseBoolean(str));
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Hashes the upper-cased name so names equal ignoring case share a hash code.
      result = prime * result + ((name == null) ? 0 : name.toUpperCase().hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      ReportFolder other = (ReportFolder) obj;
      if (name == null) {
        if (other.name != null)
          return false;
      } else if (!name.equalsIgnoreCase(other.name))
        return false;
      return true;
    }

    /**
     * Both name and path must be non-null. Only double quotes are escaped, and the output is a
     * self-closing element.
     */
    public String toString(){
      return String.format("<reportFolder name=\"%s\" path=\"%s\" includeSubfolder=\"%b\" />",
        name.replaceAll("\"", "&quot;"),
        path.replaceAll("\"", "&quot;"),
        includeSubfolder);
    }

  }
}
