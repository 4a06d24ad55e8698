/*
 * Registers a JDBC driver whose class initialization does all setup in text order. It finds a home
 * directory, configures log4j from it, loads and checks an RSA-protected license, loads the HSQLDB
 * driver and registers an instance with DriverManager. connect takes the server name from the URL
 * and merges it with the caller's properties. It then asks JdbcDataSourceConfiguration for
 * connection settings and builds the connection type matching the configured server. The nested
 * License class keeps a 128-byte record. Its fields sit at byte offsets chosen by a version byte,
 * and two-byte day counts are measured from DAY0.
 */
package com.norrirex.jdbc;

import com.norrirex.jdbc.cognos.CognosConnection;
import com.norrirex.jdbc.cognos.CognosConnectionSettings;
import com.norrirex.jdbc.microstrategy.MicroStrategyConnection;
import com.norrirex.jdbc.microstrategy.MicroStrategyConnectionSettings;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class JdbcDriver
    extends AJdbcDriver {
  //*** LOGGER and date format
  private static final Logger LOGGER = Logger.getLogger(JdbcDriver.class);
  /**
   * Medium-style date format in the default locale, used both for the startup log line and for the
   * dates quoted in license errors.
   */
  private static final DateFormat DF = DateFormat.getDateInstance(DateFormat.MEDIUM);

  //*** Constants for vendor name, driver name, version and release date
  public static final String VENDOR_NAME = "Norrirex";
  public static final String DRIVER_NAME = "Norrirex JDBC";
  public static final int MAJOR_VERSION = 5;
  public static final int MINOR_VERSION = 3;
  /**
   * Compared against the license maintenance date in loadLicense, so it must be initialized before
   * the license field; static fields initialize in text order, and this one comes first.
   */
  public static final Date RELEASE_DATE = initReleaseDate();

  private static Date initReleaseDate() {
    Calendar c = new GregorianCalendar();
    // Only year, month and day are set, so the time of day stays at the moment the class is
    // initialized; Calendar months count from zero.
    c.set(2022, 7, 23);
    return c.getTime();
  }

  //*** Constant for driver URL
  private static final String URL_PREFIX = "jdbc:norrirex:";

  static {
    // Runs after RELEASE_DATE is set because static blocks and field initializers execute in the
    // order they appear.
    LOGGER.info(
        String.format(
            "Analytics Connector version %d.%d, released on %s.",
            MAJOR_VERSION, MINOR_VERSION, DF.format(RELEASE_DATE)));
  }

  //*** Constants for Driver Home, Property Configurator and License
  private static String initDriverHome() {
    try {
      String helpMsg = "Please contact support@vendor.example for assistance.";

      // The first non-null source wins, in this order: two system properties, then two environment
      // variables.
      String home = System.getProperty("norrirex.server_home");
      if (home != null) {
        LOGGER.info(
            String.format(
                "Set Norrirex driver home to '%s', read from VM arguments '%s'.",
                home, "-Dsenturus.server_home"));
      }
      if (home == null) {
        home = System.getProperty("norrirex.jdbc_home");
        if (home != null) {
          LOGGER.info(
              String.format(
                  "Set Norrirex driver home to '%s', read from VM arguments '%s'.",
                  home, "-Dsenturus.jdbc_home"));
        }
      }
      if (home == null) {
        home = System.getenv("NORRIREX_SERVER_HOME");
        if (home != null) {
          LOGGER.info(
              String.format(
                  "Set Norrirex driver home to '%s', read from system environment variable '%s'.",
                  home, "NORRIREX_SERVER_HOME"));
        }
      }
      if (home == null) {
        home = System.getenv("NORRIREX_JDBC_HOME");
        if (home != null) {
          LOGGER.info(
              String.format(
                  "Set Norrirex driver home to '%s', read from system environment variable '%s'.",
                  home, "NORRIREX_JDBC_HOME"));
        }
      }

      // Throwing this error from a static initializer aborts class initialization, so the driver
      // is never registered and later uses of the class fail.
      if (home == null) {
        throw new ExceptionInInitializerError(
            String.format("Failed to read Norrirex driver home. %s", helpMsg));
      }

      return home;
    } catch (ExceptionInInitializerError e) {
      // Logged before rethrowing so the reason reaches the log even if the caller discards the
      // initialization error.
      LOGGER.fatal(e);
      throw e;
    }
  }

  /**
   * Reads the key from the home directory, falling back to the classpath, then decrypts it and
   * applies the product and date checks. Every failure surfaces as an ExceptionInInitializerError.
   */
  private static License loadLicense() {
    try {
      String helpMsg = "Please contact support@vendor.example for assistance.";

      // Try reading licence from file
      String content = null;
      String keyFileName = "Norrirex.key";
      File file = new File(DRIVER_HOME, keyFileName);
      // A missing or unreadable file is not an error here; content stays null and the classpath is
      // tried next.
      if (file.exists() && file.canRead()) {
        try {
          // The file is read whole as UTF-8, while the classpath resource below contributes only
          // its first line, read with the platform default charset.
          content = new String(Files.readAllBytes(Paths.get(file.getAbsolutePath())), StandardCharsets.UTF_8);
        } catch (Exception e) {
          throw new ExceptionInInitializerError(
              String.format(
                  "Failed to read license file '%s'. %s", file.getAbsolutePath(), helpMsg));
        }
      }

      // If not detected, Try reading licence from classpath
      if (content == null) {
        try (InputStream in = JdbcDriver.class.getResourceAsStream("/" + keyFileName)) {
          if (in != null) {
            content = new BufferedReader(new InputStreamReader(in)).readLine();
          }
        } catch (IOException e) {
          throw new ExceptionInInitializerError(
              String.format(
                  "Failed to read license '%s' from classpath. %s", keyFileName, helpMsg));
        }
      }

      // If still not detected, throw error
      if (content == null) {
        throw new ExceptionInInitializerError(
            String.format("Failed to read license '%s'. %s", keyFileName, helpMsg));
      }

      // Decode the license
      License license = null;
      try {
        // Any failure becomes this one message, including bad Base64, a key that does not match,
        // or a decrypted block shorter than 128 bytes (the copy in decrypt throws).
        license = License.decrypt(content);
      } catch (Exception e) {
        throw new ExceptionInInitializerError(
            String.format("Failed to decode license key. %s", helpMsg));
      }

      // Check the product
      if (!license.getProduct().equals(License.Product.AnalyticsConnector)) {
        throw new ExceptionInInitializerError("Your license is for a different Norrirex product");
      }

      // Check expiration date
      if (license.getType().equals(License.Type.Trial)
          || license.getType().equals(License.Type.Subscription)) {
        if (license.getExpiryDate().before(new Date())) {
          throw new ExceptionInInitializerError(
              String.format(
                  "Your %s license has expired on %s. %s",
                  license.getType().name().toLowerCase(), DF.format(license.getExpiryDate()),
                  helpMsg));
        }
      } else if (license.getType().equals(License.Type.Permanent)) {
        // A permanent key only needs maintenance that runs at least to this build's release date,
        // so it keeps working with older builds after maintenance ends.
        if (license.getMaintenanceDate().before(RELEASE_DATE)) {
          throw new ExceptionInInitializerError(
              String.format(
                  "Your maintenance is expired on %s. %s",
                  DF.format(license.getMaintenanceDate()), helpMsg));
        }
      }

      return license;
    } catch (ExceptionInInitializerError e) {
      LOGGER.fatal(e);
      throw e;
    }
  }

  /**
   * Must come before the log4j block and before the license field, both of which read DRIVER_HOME;
   * placed after them, they would see null.
   */
  public static final String DRIVER_HOME = initDriverHome();

  static {
    // configureAndWatch also re-reads the properties file when it changes, so logging can be
    // adjusted without restarting.
    PropertyConfigurator.configureAndWatch(
        new File(String.format("%s/Lib/log4j.properties", DRIVER_HOME)).getAbsolutePath());
  }

  public static final License license = loadLicense();

  //*** Constants for properties' names
  public static final String PROP_SERVER = "Server";
  public static final String PROP_DATABASE = "Database";
  public static final String PROP_UID = "UID";
  public static final String PROP_PWD = "PWD";
  public static final String PROP_STMT_TIMEOUT = "STATEMENT_TIMEOUT";

  //*** Constants for sub-folder names
  public static final String DIR_DATABASE = "Database";
  public static final String DIR_SSL = "SSL";
  public static final String DIR_LOG = "Log";
  public static final String DIR_PERFORMANCE = "Performance";

  //*** Constants for KeyStore files and passwords
  public final static String FILE_KEY_STORE = "KeyStore.jks";
  public final static char[] PWD_KEY_STORE = "changeit".toCharArray();
  public final static String FILE_TRUST_STORE = "TrustStore.jks";
  public final static char[] PWD_TRUST_STORE = "changeit".toCharArray();

  // Load the HSQLDB driver and register this driver
  static {
    try {
      // Registration is the last static step, so a failure in home lookup, license checks or
      // HSQLDB loading leaves no driver registered.
      Class.forName("org.hsqldb.jdbc.JDBCDriver");
    } catch (ClassNotFoundException e) {
      throw new ExceptionInInitializerError(e);
    }
    try {
      DriverManager.registerDriver(new JdbcDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  //*** enum for server type
  public enum ServerType {
    /**
     * The ids match those of License.Server, which is used for the per-server license bits.
     */
    Cognos((short) 0, "Cognos"),
    BO((short) 1, "BusinessObjects"),
    MicroStrategy((short) 2, "MicroStrategy");

    private final short id;
    private final String longName;

    ServerType(short id, String longName) {
      this.id = id;
      this.longName = longName;
    }

    public int getId() {
      return id;
    }

    public String getLongName() {
      return longName;
    }

    /**
     * Matches the constant names case-insensitively, not the long names. For example "bo" returns
     * BO, while "BusinessObjects" throws IllegalArgumentException.
     */
    public static ServerType parse(String name) {
      if (name == null) {
        throw new NullPointerException("Parameter name is null.");
      }

      if (Cognos.name().equalsIgnoreCase(name)) {
        return Cognos;
      } else if (BO.name().equalsIgnoreCase(name)) {
        return BO;
      } else if (MicroStrategy.name().equalsIgnoreCase(name)) {
        return MicroStrategy;
      } else {
        throw new IllegalArgumentException(String.format("Invalid ServerType name '%s'.", name));
      }
    }
  }

  //*** Constructors are default

  //*** Inherited methods
  @Override
  public boolean acceptsURL(String url) throws SQLException {
    // The prefix comparison is case-sensitive, so an upper-case scheme is rejected.
    if (url == null) {
      throw new SQLException("Parameter url is null.");
    }

    // Check whether starts with "jdbc:norrirex:"
    return (url.startsWith(URL_PREFIX));
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (url == null) {
      throw new SQLException("Parameter url is null.");
    }

    // Check whether starts with "jdbc:norrirex:"
    if (!url.startsWith(URL_PREFIX)) {
      throw new SQLException(String.format("Parameter url does not start with prefix '%s'.",
          URL_PREFIX));
    }

    // Build parameter map
    TreeMap<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    // Keys and values are cast to String, so a non-String entry throws ClassCastException. Because
    // the map ignores case, keys differing only in case collapse to the one seen last.
    for (Map.Entry<Object, Object> e : info.entrySet()) {
      map.put((String) e.getKey(), (String) e.getValue());
    }

    // Get and parse server name
    String str = url.substring(URL_PREFIX.length());
    if (str.length() == 0) {
      throw new SQLException(String.format("Invalid URL '%s', missing server name.", url));
    }

    String serverName = null;
    if (str.startsWith("//")) {
      // Rejects a bare "//" with nothing after it.
      if (str.length() < 3) {
        throw new SQLException(String.format("Invalid URL '%s', missing server name.", url));
      }

      int idx = str.indexOf(';');
      serverName = str.substring(2, (idx == -1) ? str.length() : idx);

      // The name from the URL replaces any Server entry passed in the properties. Text after the
      // first ';' is not parsed into the map here.
      map.put(PROP_SERVER, serverName);
    } else {
      throw new SQLException(String.format("Invalid URL '%s', missing server name.", url));
    }

    // Look up the connection settings for the server
    JdbcDataSourceConfiguration jdsc = JdbcDataSourceConfiguration.getInstance();
    JdbcConnectionSettings<?, ?> jcs = jdsc.getConnectionSettings(map);

    // Create actual connection
    switch (jcs.getServer().getType()) {
      case Cognos:
        return new CognosConnection((CognosConnectionSettings) jcs);

      case MicroStrategy:
        return new MicroStrategyConnection((MicroStrategyConnectionSettings) jcs);

      default:
        throw new RuntimeException("Not implemented yet.");
    }
  }

  /**
   * A license is a 128-byte record. Byte 0 holds the layout version, and the offset arrays,
   * indexed by that clamped version, say where each field lives.
   */
  public static class License {
    /**
     * Reference day; expiry and maintenance are stored as day counts after this date.
     */
    public static final Date DAY0 = _initDay0();

    private static Date _initDay0() {
      try {
        return new SimpleDateFormat("MM/dd/yyyy").parse("12/01/2016");
      } catch (ParseException e) {
        throw new ExceptionInInitializerError(e);
      }
    }

    // define version
    private static final int versionIndex = 0;

    // define types
    public static enum Type {
      Trial((short) 1), Subscription((short) 2), Permanent((short) 3);

      private final short id;

      Type(short id) {
        this.id = id;
      }
    }

    // define offsets of types
    private static final int[] typeOffsets = {-1, 125, 125};

    // define offsets of servers
    private static final int[] serverOffsets = {1, 1, 1};

    public static enum Server {
      Cognos((short) 0), BO((short) 1), MicroStrategy((short) 2);

      private final short id;

      Server(short id) {
        this.id = id;
      }
    }

    // define offsets of clients
    private static final int[] clientOffsets = {-1, 126, 126};

    public static enum Client {
      Tableau((short) 0), PowerBI((short) 1);

      private final short id;

      Client(short id) {
        this.id = id;
      }
    }

    // define offsets for major version and minor version
    private static final int[] versionOffsets = {3, 3, 3};

    // define offsets for expiry date
    private static final int[] expiryOffsets = {4, 4, 4};

    // define offsets for maintenance date
    private static final int[] maintenanceOffsets = {6, 6, 6};

    // define offsets for count
    private static final int[] countOffsets = {8, 8, 8};

    // define offsets for name
    private static final int[] nameOffsets = {10, 10, 10};

    // define offsets for email
    private static final int[] emailOffsets = {51, 51, 51};

    // define products
    public static enum Product {
      AnalyticsConnector((short) 1), MigrationAssistant((short) 2);

      private final short id;

      Product(short id) {
        this.id = id;
      }
    }

    // define offsets of products
    private static final int[] productOffsets = {-1, -1, 101};

    // data
    private final byte[] data = new byte[128];

    public License() {
    }

    /**
     * Encrypts the whole 128-byte record with the private key and returns it as Base64, which
     * decrypt reverses with the embedded public key.
     */
    public String encrypt()
        throws InvalidKeyException, Exception {
      Cipher rsa;
      rsa = Cipher.getInstance("RSA");
      rsa.init(Cipher.ENCRYPT_MODE, getPrivateKey());
      return new String(Base64.getEncoder().encode(rsa.doFinal(data)), "UTF8");
    }

    public static License decrypt(String licenseKey)
        throws InvalidKeyException, Exception {
      Cipher rsa;
      rsa = Cipher.getInstance("RSA");
      rsa.init(Cipher.DECRYPT_MODE, getPublicKey());
      byte[] bytes = rsa.doFinal(Base64.getDecoder().decode(licenseKey));

      License license = new License();
      // Only the first 128 decrypted bytes are kept; a shorter result makes arraycopy throw.
      System.arraycopy(bytes, 0, license.data, 0, license.data.length);
      return license;
    }

    public void setVersion(byte version) {
      data[versionIndex] = version;
    }

    public byte getVersion() {
      byte av = data[versionIndex];
      // The highest known layout is typeOffsets.length - 1 = 2, so a stored version of 5 is
      // treated as 2.
      byte mv = (byte) (((byte) typeOffsets.length) - 1);
      return (mv < av) ? mv : av;
    }

    public void setType(Type type) {
      // Version 0 layouts have no type byte, so the call is ignored for them.
      if (getVersion() >= 1) {
        data[typeOffsets[getVersion()]] = (byte) (type.id & 0xFF);
      }
    }

    public Type getType() {
      // A zero byte means no type was stored; any positive maintenance count then implies
      // Permanent, otherwise Trial.
      if (data[typeOffsets[getVersion()]] == 0) {
        // type not set: derive it from the maintenance days
        if (getMaintenanceDays() > 0) {
          return Type.Permanent;
        }
        return Type.Trial;
      }

      // Stored ids start at 1, so 1 maps to Trial, 2 to Subscription and 3 to Permanent.
      return Type.values()[data[typeOffsets[getVersion()]] - 1];
    }


    public void setProduct(Product product) {
      if (getVersion() >= 2) {
        data[productOffsets[getVersion()]] = (byte) (product.id & 0xFF);
      }
    }

    public Product getProduct() {
      if (getVersion() <= 1) {
        return Product.AnalyticsConnector;
      }

      return Product.values()[data[productOffsets[getVersion()]] - 1];
    }

    public void setServer(Server server, boolean b) {
      // Example: server id 2 gives index 1 + 1 = 2 and mask 1 << 2 = 0x04.
      int i = (server.id <= 7) ? serverOffsets[getVersion()] + 1 : serverOffsets[getVersion()];
      if (b) {
        data[i] = (byte) (data[i] | (1 << (server.id % 8)));
      } else {
        data[i] = (byte) (data[i] & ~(1 << (server.id % 8)));
      }
    }

    public boolean hasServer(Server server) {
      int i = (server.id <= 7) ? serverOffsets[getVersion()] + 1 : serverOffsets[getVersion()];
      return (data[i] & (1 << (server.id % 8))) != 0;
    }

    /**
     * @return The enabled servers.
     */
    public List<Server> getServers() {
      List<Server> servers = new ArrayList<>();
      for (Server server : Server.values()) {
        if (hasServer(server)) {
          servers.add(server);
        }
      }
      return servers;
    }

    /**
     * Version 0 layouts have no client byte, so setting is a no-op.
     */
    public void setClient(Client client, boolean b) {
      if (getVersion() < 1) {
        // Ver 0 license is only for Tableau
        return;
      }
      int i = (client.id <= 7) ? (clientOffsets[getVersion()] + 1) : clientOffsets[getVersion()];
      if (b) {
        data[i] = (byte) (data[i] | (1 << (client.id % 8)));
      } else {
        data[i] = (byte) (data[i] & ~(1 << (client.id % 8)));
      }
    }

    public boolean hasClient(Client client) {
      if (getVersion() < 1) {
        // Ver 0 license is only for Tableau
        switch (client) {
          case Tableau: return true;
          default:      return false;
        }
      }
      // Example: client id 1 in a version 1 key tests bit 0x02 of byte 127.
      int i = (client.id <= 7) ? (clientOffsets[getVersion()] + 1) : clientOffsets[getVersion()];
      return (data[i] & (1 << (client.id % 8))) != 0;
    }

    /**
     * @return The enabled clients.
     */
    public List<Client> getClients() {
      if (getVersion() < 1) {
        // Ver 0 license is only for Tableau
        return Arrays.asList(Client.Tableau);
      }

      List<Client> clients = new ArrayList<>();
      for (Client client : Client.values()) {
        if (hasClient(client)) {
          clients.add(client);
        }
      }
      return clients;
    }

    public void setMajorVersion(byte majorVersion) {
      assert majorVersion <= 31;
      // Example: major 5 with minor 3 stored gives (5 << 3) + 3 = 43; the & 0x07 keeps the minor
      // bits.
      data[versionOffsets[getVersion()]] =
          (byte) ((majorVersion << 3) + (data[versionOffsets[getVersion()]] & 0x07));
    }

    public byte getMajorVersion() {
      return (byte) ((data[versionOffsets[getVersion()]] >> 3) & 0x1F);
    }

    public void setMinorVersion(byte minorVersion) {
      assert minorVersion <= 7;
      // & 0xF8 keeps the major bits while the low three bits are replaced.
      data[versionOffsets[getVersion()]] =
          (byte) (((data[versionOffsets[getVersion()]]) & 0xF8) + minorVersion);
    }

    public byte getMinorVersion() {
      return (byte) (data[versionOffsets[getVersion()]] & 0x07);
    }

    public void setExpiryDays(short days) {
      assert (days <= Short.MAX_VALUE) && (days >= 1);
      writeShort(expiryOffsets[getVersion()], days);
    }

    public short getExpiryDays() {
      return readShort(expiryOffsets[getVersion()]);
    }

    /**
     * The stored day count is added to DAY0; for example 365 gives the date 365 days after DAY0.
     */
    public Date getExpiryDate() {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(DAY0);
      calendar.add(Calendar.DATE, getExpiryDays());
      return calendar.getTime();
    }

    public void setMaintenanceDays(short days) {
      assert (days <= Short.MAX_VALUE) && (days >= 1);
      writeShort(maintenanceOffsets[getVersion()], days);
    }

    public short getMaintenanceDays() {
      return readShort(maintenanceOffsets[getVersion()]);
    }

    public Date getMaintenanceDate() {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(DAY0);
      calendar.add(Calendar.DATE, getMaintenanceDays());
      return calendar.getTime();
    }

    public void setCount(short count) {
      assert (count <= Short.MAX_VALUE) && (count >= 1);
      writeShort(countOffsets[getVersion()], count);
    }

    public short getCount() {
      return readShort(countOffsets[getVersion()]);
    }

    public void setName(String name) throws UnsupportedEncodingException {
      // Null is stored as a zero-length string and reads back as null.
      name = (name == null) ? "" : name;
      assert name.getBytes("UTF8").length <= 40;
      writeString(nameOffsets[getVersion()], name);
    }

    public String getName() throws UnsupportedEncodingException {
      return readString(nameOffsets[getVersion()]);
    }

    public void setEmail(String email) throws UnsupportedEncodingException {
      email = (email == null) ? "" : email;
      assert email.getBytes("UTF8").length <= 50;
      writeString(emailOffsets[getVersion()], email);
    }

    public String getEmail() throws UnsupportedEncodingException {
      return readString(emailOffsets[getVersion()]);
    }

    /**
     * Big-endian: 300 (0x012C) is stored as 0x01 then 0x2C.
     */
    private void writeShort(int i, short value) {
      data[i + 1] = (byte) (value & 0xFF);
      data[i] = (byte) ((value >> 8) & 0xFF);
    }

    private short readShort(int i) {
      // & 0xFF stops sign extension of bytes at or above 0x80; bytes 0x01, 0x90 read back as 400.
      return (short) (((data[i] & 0xFF) << 8) + (data[i + 1] & 0xFF));
    }

    private void writeString(int i, String value) throws UnsupportedEncodingException {
      byte[] bytes = value.getBytes("UTF8");
      // One length byte precedes the UTF-8 bytes; readString uses it to know how many to copy.
      data[i] = (byte) bytes.length;
      for (int j = 0; j < bytes.length; j++) {
        data[i + 1 + j] = bytes[j];
      }
    }

    private String readString(int i) throws UnsupportedEncodingException {
      byte bytes[] = new byte[data[i]];
      for (int j = 0; j < bytes.length; j++) {
        bytes[j] = data[i + 1 + j];
      }
      String str = new String(bytes, "UTF8");
      // A zero length byte is reported as null rather than an empty string.
      return (str.length() == 0) ? null : str;
    }

    private static PrivateKey getPrivateKey()
        throws Exception {
      // Reads a PKCS#8 DER private key file from the user's home directory; only encrypt needs it.
      File f = new File(System.getProperty("user.home"), "NorrirexODBC_private.der");
      DataInputStream dis = new DataInputStream(new FileInputStream(f));
      byte[] keyBytes = new byte[(int) f.length()];
      dis.readFully(keyBytes);
      dis.close();

      PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
      KeyFactory kf = KeyFactory.getInstance("RSA");
      return kf.generatePrivate(spec);
    }

    /**
     * The public key is an embedded Base64 X.509 SubjectPublicKeyInfo, so decrypting needs no
     * external file.
     */
    public static PublicKey getPublicKey()
        throws Exception {
      byte[] keyBytes = Base64.getDecoder().decode(
          ("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyKFXoyMrhlcIJcktxNvEAmWxp"
              + "xFxzKrAnSxBY5yV2Vxnx0nCkKTqylFn/5Y4vMZagxnRA+53D0LYMDMkRGqNzl3a3YRU"
              + "NSiboXLOUNVM3M8ay827MsXKlJ9NnAvte1Cp+cwQxaD+3y8wuXqqM7+bGfFhmzir2mu"
              + "HFNmtsM69+88M6kXjoGC66abLGGCgQYVGpLoDLDOLKzG4/W6se76YSn52TJqDBro0Kk"
              + "Ey+ydOZfApcEiOuwE7E/hhIFsY7Z4HwB3bbdYnXG8np8vpTjSQhE4yennznXidmw+ze"
              + "4sP+4YmgyUIJ/Un7cUA2N+E3OYFqmPtGA+BOevxw4al1LC+jQIDAQAB"
      ).getBytes(StandardCharsets.UTF_8));

      X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
      KeyFactory kf = KeyFactory.getInstance("RSA");
      return kf.generatePublic(spec);
    }
  }
}
