/*
 * Command-line tester that checks prerequisites and a license key, asks for connection settings,
 * then runs one of two test modes against the driver. main checks the single option argument, then
 * runs checkEnv and checkKey in that order, exiting with -1 on the first failure. It then gathers
 * four console answers into a Properties object keyed Server, UID, PWD and Database. The option
 * picks a subclass whose run override receives those properties, and any exception from run is
 * printed with each nested cause.
 */
package com.norrirex.jdbc;

import com.norrirex.util.ConsoleUtil;
import com.norrirex.util.WinRegistry;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Properties;

/**
 * Norrirex for Cognos JDBC Driver test application class - main class.
 */

public class JdbcTest {

  public static void main(String[] args) throws Exception {
    // Forces JdbcDriver to load and initialize, so its static setup runs before DriverManager is
    // used.
    Class.forName(JdbcDriver.class.getName());

    if (args.length != 1) {
      System.err.println(String.format("Missing arguments.\n"));
      help();
      System.exit(-1);
    }

    // matches tests the whole string, so only a single character l, L, q or Q passes; "lq" or
    // "log" is rejected.
    if (!(args[0].matches("[lLqQ]"))) {
      System.err.println(String.format("Invalid option %s.\n", args[0]));
      help();
      System.exit(-1);
    }

    if (!checkEnv()) {
      System.exit(-1);
    }

    if (!checkKey()) {
      System.exit(-1);
    }
    
    String serverName = ConsoleUtil.readLine("Server Name [cognos]: ");
    // Only blank input falls back to the default; other input is kept untrimmed, so " srv " stays
    // " srv ".
    serverName = serverName.trim().length() == 0 ? "cognos" : serverName;
    String userName = ConsoleUtil.readLine("User Name [cognos]: ");
    userName = userName.trim().length() == 0 ? "cognos" : userName;
    String password = ConsoleUtil.readPassword("Password [password]: ");
    password = password.trim().length() == 0 ? "password" : password;
    String dbName = ConsoleUtil.readLine("Database Name [GO Sales (query)]: ");
    dbName = dbName.trim().length() == 0 ? "GO Sales (query)" : dbName;

    Properties info = new Properties();
    info.setProperty("Server", serverName);
    info.setProperty("UID", userName);
    info.setProperty("PWD", password);
    info.setProperty("Database", dbName);
    
    JdbcTest test = null;
    
    // The regex check above guarantees one branch matches, so test is never null when run is
    // called.
    if (args[0].equalsIgnoreCase("l")) {
      test = new Logon();
    }
    else if (args[0].equalsIgnoreCase("q")) {
      test = new Query();
    }
    
    try {
      test.run(info);
    }
    catch (Exception e) {
      e.printStackTrace();
      Throwable inner = e;
      while (inner.getCause() != null) {
        inner = inner.getCause(); 
        System.err.println("Nested error:");
        inner.printStackTrace();
      }
    }
  }
  
  private static void help() {
    System.out.println(String.format("Usage java %s [l|q]", JdbcTest.class.getName()));
    System.out.println("\noptions:");
    System.out.println("  l    logon and get metadata");
    System.out.println("  q    execute query");
  }
  
  private static boolean checkEnv() throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
    StringBuilder sb = new StringBuilder();
    
    String value = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, 
        "SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full", "Version");
    // The version strings are compared character by character, so "4.6.1" passes and "4.5.1"
    // fails, and a missing registry value also fails.
    if (value == null || value.compareTo("4.5.2") < 0) {
      sb.append("Microsoft .NET Framework 4.5.2, ");
    }
    
    if (sb.length() > 0) {
      // Strips the trailing ", " left by the last appended entry before printing the list.
      sb.delete(sb.length() - 2, sb.length());
      System.err.println(String.format("Prerequisite software are missing: %s.", sb.toString()));
      return false;
    }

    return true;
  }
  
  private static boolean checkKey() throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {

    String helpMsg = "Please contact support@vendor.example or (555)555-0100x000 for assistance.";
    
    String h = System.getenv("NORRIREX_SERVER_HOME");
    if (h == null) {
      System.err.println(String.format("Failed to read NORRIREX_SERVER_HOME directory from system environment variables. %s", helpMsg));
      return false;
    }
    
    File file = new File(h, "Norrirex.key");
    if (!file.exists() || !file.canRead()) {
      System.err.println(String.format("License file '%s' doesn't exist or not accessible. %s", file.getAbsolutePath(), helpMsg));
      return false;
    }
    
    JdbcDriver.License k = null;
    try {
      String str = new String(Files.readAllBytes(Paths.get(file.getAbsolutePath())), StandardCharsets.UTF_8);
      // Any read or decrypt failure, such as a malformed key file, is reported the same way and
      // fails the check.
      k = JdbcDriver.License.decrypt(str);
    }
    catch (Exception e) {
      System.err.println(String.format("Failed to read license file '%s'. %s", file.getAbsolutePath(), helpMsg));
      return false;
    }
    
    // Trial and subscription keys are checked against today's date, permanent keys against the
    // driver's release date, and any other type passes unchecked.
    if (k.getType().equals(JdbcDriver.License.Type.Trial) || k.getType().equals(JdbcDriver.License.Type.Subscription)) {
      if (k.getExpiryDate().before(new Date())) {
        System.err.println(String.format("You trial license has expired on %tD. %s", k.getExpiryDate(), helpMsg));
        return false;
      }
    }
    else if (k.getType().equals(JdbcDriver.License.Type.Permanent)) {
      if (k.getMaintenanceDate().before(JdbcDriver.RELEASE_DATE)) {
        System.err.println(String.format("This with maintenance is expired on %tD. %s", k.getMaintenanceDate(), helpMsg));
        return false;
      }
    }

    return true;
  }

  /**
   * Base no-op that each mode overrides; main calls it with the collected connection properties.
   */
  void run(Properties info) throws Exception {
    return;
  }
}
