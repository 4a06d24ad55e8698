/*
 * Extends the executor contract with two ways to run a named query on a given Statement: from a
 * parsed select body or from a report name, each with sorted, multi-valued parameters.
 */
package com.norrirex.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.TreeMap;

import net.sf.jsqlparser.statement.select.SelectBody;

public interface IReportExecutor extends IExecutor {
  ResultSet executeQuery(
      String name, Statement stmt, SelectBody selectBody, TreeMap<String, List<String>> parameters)
      throws SQLException;

  ResultSet executeReport(
      String name, Statement stmt, String reportName, TreeMap<String, List<String>> parameters)
      throws SQLException;
}
