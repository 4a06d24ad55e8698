/*
 * Runs one interactive query test: it reads SQL from the console or falls back to a built-in
 * default, connects through DriverManager using the Server and Database properties, and asks for a
 * value for each statement parameter. It then prints the column metadata, runs the query and
 * prints every row separated by tabs. Each phase prints its own elapsed time, measured from the
 * moving timestamp l, and the final line prints the total since start.
 */
package com.norrirex.jdbc;

import com.norrirex.util.ConsoleUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Properties;

/**
 * Norrirex for Cognos JDBC Driver test application class - Query.
 */

class Query extends JdbcTest {
  
  @Override
  void run(Properties info) throws Exception {

    System.out.println("*** Reading query ***");
    
    String value;

    String sql = null;

    value = "SELECT \"Products\".\"Product line\" AS \"Product_line\", \n  YEAR(\"Time\".\"Date\") AS Year_ok, \n  SUM(\"Sales\".\"Revenue\") AS \"sum_Revenue_ok\" \nFROM \"Sales (query)\".\"Sales\" \"Sales\" \n  INNER JOIN \"Sales (query)\".\"Products\" \"Products\" ON (\"Sales\".\"AAA_LINK\" = \"Products\".\"AAA_LINK\") \n  INNER JOIN \"Sales (query)\".\"Time\" \"Time\" ON (\"Sales\".\"AAA_LINK\" = \"Time\".\"AAA_LINK\") \nWHERE \"Time\".\"Date\" >= '2012-01-01' \nGROUP BY \"Products\".\"Product line\" \nORDER BY \"Product line\" DESC";
    
    StringBuilder sb = new StringBuilder();

    // an empty first line keeps the default query, otherwise lines are read until an empty one
    String str = ConsoleUtil.readLine(String.format("sql:\n%s\n\n", value));
    if (str.trim().length() != 0) {
      sb.append(str).append(" ");
      while ((str = ConsoleUtil.readLine("")).trim().length() != 0) {
        // Every line after the first is preceded by the platform line separator, and each line is
        // followed by one space, so input lines a and b become "a " + separator + "b ", ending in
        // a space.
        sb.append(System.getProperty("line.separator")).append(str).append(" ");
      }
      sql = sb.toString();
    }
    else {
      sql = value;
    }

    System.out.println(sql + "\n");
    
    long start = System.currentTimeMillis();
    // l is reset at the start of each phase to time that phase, while start stays fixed for the
    // total.
    long l = start;

    String serverName = info.getProperty("Server");
    String dbName = info.getProperty("Database");
    
    System.out.println(String.format("\n*** Logging on sever %s, databse %s ***", serverName, dbName));

    // The URL places the server name between the driver prefix and a semicolon, so a missing
    // Server property puts the text null there; the whole info set, Database included, also goes
    // to the driver as connection properties.
    try (Connection conn = DriverManager.getConnection("jdbc:norrirex://" + serverName + ";", info)) {
      conn.setCatalog(dbName);
      
      System.out.println(String.format("Done, time elapsed: %.2f seconds.", (System.currentTimeMillis() - l) / 1000.0));
      l = System.currentTimeMillis();
      
      System.out.println("\n*** Preparing query ***");
      try(PreparedStatement pStmt = conn.prepareStatement(sql)) {
        ParameterMetaData paramMetaData = pStmt.getParameterMetaData();
        // Every parameter is bound as a string whatever type the driver reports, the type
        // appearing only in the prompt; a count of zero skips the loop.
        for (int i = 1; i <= paramMetaData.getParameterCount(); i++) {
          value = ConsoleUtil.readLine("Parameter %d (%s), value: ", i, JdbcDataType.createDataType(paramMetaData.getParameterType(i)));
          pStmt.setString(i, value);
        }
        // Column metadata comes from the prepared statement before execution, and this colCount
        // drives both the header and the row loops below.
        ResultSetMetaData rstMetaData = pStmt.getMetaData();
        int colCount = rstMetaData.getColumnCount();
        System.out.println(String.format("ResultSet Metadata"));
        System.out.println("Column Name\tColumn Label\tData Type");
        for(int i = 1; i <= colCount; i++) {
          System.out.println(String.format("%s\t%s\t%s", 
              rstMetaData.getColumnName(i), rstMetaData.getColumnLabel(i), rstMetaData.getColumnTypeName(i)));
        }
        System.out.println(String.format("Done, time elapsed: %.2f seconds.", (System.currentTimeMillis() - l) / 1000.0));
        
        l = System.currentTimeMillis();
        System.out.println("\n*** Executing query ***");
        // The result set is not a try resource; under JDBC, closing pStmt also closes it.
        ResultSet rst = pStmt.executeQuery();
        System.out.println(String.format("Done, time elapsed: %.2f seconds.", (System.currentTimeMillis() - l) / 1000.0));
        
        l = System.currentTimeMillis();
        System.out.println("\n*** Retrieving data ***");
        for (int i = 1; i <= colCount; i++) {
          System.out.print(rstMetaData.getColumnName(i) + (i < colCount ? "\t" : "\n"));
        }
        
        // The first next both tests for an empty result and moves onto row one, so the do-while
        // prints that row before advancing.
        if (rst.next()) {
          do {
            for (int i = 1; i <= colCount; i++) {
              value = rst.getString(i);
              // wasNull must follow getString on the same column; it turns SQL NULL into the text
              // null.
              System.out.print((rst.wasNull() ? "null" : value) + (i < colCount ? "\t" : ""));
            }
            System.out.println();
          }
          while (rst.next());
        }
        else {
          System.out.println("No data.");
        }
        System.out.println(String.format("Done, time elapsed: %.2f seconds.", (System.currentTimeMillis() - l) / 1000.0));

        // The total covers connecting, parameter prompts and every later phase, but not reading
        // the SQL.
        System.out.println(String.format("\nTotal time elapsed: %.2f seconds.", (System.currentTimeMillis() - start) / 1000.0));
      }
    }
  }
}
