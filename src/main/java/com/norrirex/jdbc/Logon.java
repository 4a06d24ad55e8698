/*
 * Logon test mode that connects with the collected properties, selects the database as catalog,
 * and prints every table and every column from the connection metadata. A timer l is reset after
 * each step so each "Done" line shows that step's time, while start gives the total at the end.
 */
package com.norrirex.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

class Logon extends JdbcTest {
  
  @Override
  void run(Properties info) throws Exception {
    
    long start = System.currentTimeMillis();
    long l = start;

    String serverName = info.getProperty("Server");
    String dbName = info.getProperty("Database");

    System.out.println(String.format("\n*** Logging on sever %s, databse %s ***", serverName, dbName));
    try (Connection conn = DriverManager.getConnection("jdbc:norrirex://" + serverName + ";", info)) {
      conn.setCatalog(dbName);
      System.out.println(String.format("Done, time elapsed: %.2f seconds.", (System.currentTimeMillis() - l) / 1000.0));
      l = System.currentTimeMillis();

      System.out.println(String.format("\n*** Getting all tables ***"));
      DatabaseMetaData dbMetaData = conn.getMetaData();
      // Null for every argument asks for tables with no filter on catalog, schema, name or type.
      ResultSet rs = dbMetaData.getTables(null, null, null, null);
      System.out.print(String.format("%s\t%s\t%s\t%s\n", "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE"));
      // The first next() call tells an empty result apart, so "No data." prints once instead of
      // only the header.
      if (rs.next()) {
        do {
          System.out.print(String.format("%s\t%s\t%s\t%s\n", rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
        }
        while (rs.next());
      }
      else {
        System.out.println("No data.");
      }
      System.out.println(String.format("Done, time elapsed: %.2f seconds.", (System.currentTimeMillis() - l) / 1000.0));
      l = System.currentTimeMillis();

      System.out.println(String.format("\n*** Getting all columns ***"));
      rs = dbMetaData.getColumns(null, null, null, null);
      System.out.print(String.format("%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\n", "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME",
                                                                         "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "DECIMAL_DIGITS"));
      if (rs.next()) {
        do {
          // Metadata columns 5, 7 and 9 are DATA_TYPE, COLUMN_SIZE and DECIMAL_DIGITS; column 8 is
          // skipped. Because getInt is used, null values print as 0.
          System.out.print(String.format("%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\n", rs.getString(1), rs.getString(2), rs.getString(3),
                                         rs.getString(4), rs.getInt(5), rs.getString(6), rs.getInt(7), rs.getInt(9)));
        }
        while (rs.next());
      }
      else {
        System.out.println("No data.");
      }
      System.out.println(String.format("Done, time elapsed: %.2f seconds.", (System.currentTimeMillis() - l) / 1000.0));

      System.out.println(String.format("\nTotal time elapsed: %.2f seconds.", (System.currentTimeMillis() - start) / 1000.0));
    }
  }
}
