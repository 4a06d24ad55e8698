/*
 * Converts a SELECT sent by a PostgreSQL client into the query text this statement will run, and
 * decides whether that query targets catalog tables or user tables. parseQuery first strips array
 * subscripts and expands the OpenTable and RunReport functions. It then parses the query, falling
 * back to regex rewrites of known catalog predicates if parsing fails. Next it substitutes
 * environment variables, applies PgSelectRewriter and maps information_schema to pg_information.
 * checkSelectFromCatalog then picks one of two branches. Catalog queries are normalized, their
 * boolean comparisons rewritten, then passed through HsqlSelectRewriter. User queries swap each
 * table function call for a generated id while parsing, then restore the call text.
 */
package com.norrirex.server.postgresql;

import com.norrirex.jdbc.AExpressionRewriter;
import com.norrirex.jdbc.HsqlSelectRewriter;
import com.norrirex.jdbc.JdbcCatalog;
import com.norrirex.jdbc.JdbcTable;
import com.norrirex.jdbc.SQLUtils;
import com.norrirex.jdbc.SelectParser;
import com.norrirex.jdbc.TableFunctionPreprocessor;
import com.norrirex.util.FunctionFinder;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.OldOracleJoinBinaryExpression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.PlainSelect;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

class PgSelectStatement extends PgStatement {

  private static final Logger LOGGER = LogManager.getLogger(PgSelectStatement.class);

  /**
   * Parsing happens in the constructor, so the parsed tree, referenced tables and catalog flag are
   * set once the object exists, and a parse failure aborts construction with SQLException.
   */
  PgSelectStatement(PgSession parentSession, String query) throws SQLException {
    super(parentSession);
    parseQuery(query);
  }
  
  private PlainSelect ps;

  PlainSelect getPlainSelect() {
    return ps;
  }

  private List<Table> refTables;

  List<Table> getRefTables() {
    return refTables;
  }
  
  private boolean selectFromCatalog;
  
  boolean selectFromCatalog() {
    return selectFromCatalog;
  }
  
  @Override
  final Type getType() {
    return Type.SELECT;
  }

  /**
   * Together with the patterns below, this is used only in parseQuery's retry path to turn catalog
   * predicates the parser rejects into expressions it accepts.
   */
  private final Pattern REGEX_NOT_NULL =
      Pattern.compile(
          "\\w+\\.attnotnull\\s+OR\\s*\\(\\s*\\w+\\.typtype\\s*=\\s*'d'\\s+AND\\s+\\w+\\.typnotnull\\s*\\)");
  private final Pattern REGEX_IDENTITY =
      Pattern.compile(
          "\\w+\\.attidentity\\s*!=\\s*''\\s*OR\\s+(?:\\w*.)pg_get_expr\\s*\\(\\s*\\w*.adbin\\s*,\\s*\\w*.adrelid\\s*\\)\\s*LIKE\\s*'%nextval\\(%'");
  private final Pattern REGEX_ISDROPPED = Pattern.compile("\\b(?:\\w+\\.)?attisdropped\\b");
  private final Pattern REGEX_PG_SCHEMA = Pattern.compile("\\b(?:\\w+.)nspname\\s*~\\s*'\\^pg_'");
  private final Pattern REGEX_NOT_PG_SCHEMA =
      Pattern.compile("\\b(?:\\w+.)nspname\\s*!~\\s*'\\^pg_'");
  /**
   * Matches a CASE whose WHEN clause is the boolean condition itself followed by "WHEN true THEN";
   * the two patterns below are applied only after this one matches.
   */
  private final Pattern REGEX_WHEN_PG_SCHEMA_THEN =
      Pattern.compile(
          "\\bsubstring\\((?:n\\.)?nspname, 1, 3\\)\\s*=\\s*'pg_'\\s*OR\\s+(?:n\\.)?nspname\\s*=\\s*'information_schema'\\s*WHEN\\s+true\\s+THEN\\b");
  private final Pattern REGEX_WHEN_FALSE_THEN = Pattern.compile("\\bWHEN\\s+false\\s+THEN\\b");
  private final Pattern REGEX_FALSE_OR = Pattern.compile("\\bfalse\\s* OR\\b");

  private void parseQuery(String orgQuery) throws SQLException {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s parserQuery(), orgQuery = %s", this, orgQuery));
    }

    /* remove array operations */
    orgQuery = removeArrayOps(orgQuery);

    String query = orgQuery;

    /* preprocess SQL queries with table function opentable and runreport */
    query = new TableFunctionPreprocessor("OpenTable").process(query);
    query = new TableFunctionPreprocessor("RunReport").process(query);

    /* parse query */
    try {
      ps = (PlainSelect) new SelectParser().parse(query);
    } catch (SQLException e) {
      /* retry with catalog predicates rewritten into a parsable form */
      String tmpQuery = REGEX_NOT_NULL.matcher(query).replaceAll(" cast(0 as boolean) ");
      tmpQuery = REGEX_IDENTITY.matcher(tmpQuery).replaceAll(" cast(0 as boolean) ");
      tmpQuery = REGEX_ISDROPPED.matcher(tmpQuery).replaceAll(" 1=2 ");
      tmpQuery = REGEX_PG_SCHEMA.matcher(tmpQuery).replaceAll(" substring(n.nspname, 1, 3) = 'pg_' ");
      tmpQuery = REGEX_NOT_PG_SCHEMA.matcher(tmpQuery).replaceAll(" substring(n.nspname, 1, 3) != 'pg_' ");
      Matcher m = REGEX_WHEN_PG_SCHEMA_THEN.matcher(tmpQuery);
      if (m.find()) {
        tmpQuery = m.replaceAll(" WHEN substring(n.nspname, 1, 3) = 'pg_' OR n.nspname = 'information_schema' THEN ");
        tmpQuery = REGEX_WHEN_FALSE_THEN.matcher(tmpQuery).replaceAll(" WHEN NOT(substring(n.nspname, 1, 3) = 'pg_' OR n.nspname = 'information_schema') THEN ");
        tmpQuery = REGEX_FALSE_OR.matcher(tmpQuery).replaceAll(" 1=2 OR ");
      }
      // No pattern applied, so the retry would fail the same way; the original parse error is
      // rethrown instead.
      if (query.equals(tmpQuery)) {
        throw e;
      }
      query = tmpQuery;
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Failed to parse, rewrite query: " + tmpQuery);
      }
      // A failure here propagates as the SQLException from this second parse, not the first one.
      ps = (PlainSelect) new SelectParser().parse(query);
    }

    /* replace environment variable */
    SQLUtils.replaceEnvVariables(ps, parentSession.getJdbcConnection());

    /* rewrite query */
    ps = (PlainSelect) new PgSelectRewriter().rewrite(ps);

    /* replace information_schema to pg_information */
    ps.accept(
        new SelectParser.Visitor() {
          @Override
          public void visit(Table tbl) {
            if (PgServer.information_schema.equalsIgnoreCase(tbl.getSchemaName())) {
              tbl.setSchemaName(PgServer.pg_information);
            }
          }
        });

    /* get reference tables */
    refTables = SQLUtils.getRefTables(ps);

    /* checking if query target on jdbc metadata tables
     * e.g.) pg_catalog.pg_class, information_schema.schemata, and else
     */
    selectFromCatalog = checkSelectFromCatalog(parentSession.getJdbcCatalog(), parentSession.getJdbcConnection().getSchema(), ps);
    
    // A catalog query runs against the metadata connection, while the else branch builds text for
    // the BI server connection, as the debug messages state.
    if (selectFromCatalog) {
      new SelectParser().normalize(ps, parentSession.getJdbcCatalog());

      /* rewrite Boolean expression   */
      SQLUtils.rewriteExpression(
          new AExpressionRewriter() {
            public Expression rewrite(Expression expr) throws SQLException {
              if (expr == null) return null;

              // When one side of a comparison has JDBC type BOOLEAN, only the opposite side is
              // passed through parseBooleanExpression; the left side is checked first.
              if (expr instanceof OldOracleJoinBinaryExpression) {
                OldOracleJoinBinaryExpression oojbe = (OldOracleJoinBinaryExpression) expr;
                if (SQLUtils.getJdbcDataType(oojbe.getLeftExpression()).getType() == Types.BOOLEAN) {
                  oojbe.setRightExpression(parseBooleanExpression(oojbe.getRightExpression()));
                } else if (SQLUtils.getJdbcDataType(oojbe.getRightExpression()).getType()
                    == Types.BOOLEAN) {
                  oojbe.setLeftExpression(parseBooleanExpression(oojbe.getLeftExpression()));
                }
                return oojbe;
              } else if (expr instanceof InExpression) {
                InExpression inExpr = (InExpression) expr;
                @SuppressWarnings("unchecked")
                List<Expression> list = ((ExpressionList) inExpr.getRightItemsList()).getExpressions();
                for (int i = 0; i < list.size(); i++) {
                  Expression item = list.get(i);
                  // String literals in an IN list equal to information_schema, ignoring case, are
                  // replaced, mirroring the schema renaming done on table references above.
                  if (item instanceof StringValue && ((StringValue) item).getValue().equalsIgnoreCase(PgServer.information_schema)) {
                    list.set(i, new StringValue("'pg_information'"));
                  }
                  inExpr.setRightItemsList(new ExpressionList(list));
                }
                return inExpr;
              }

              return expr;
            }
          },
          ps);

      /* Rewrite select clause */
      ps = (PlainSelect) new HsqlSelectRewriter().rewrite(ps);

      /* Remove double quote in the query */
      String mQuery = ps.toString();
      // Removing every double quote from the rendered query also removes them inside string
      // literals.
      mQuery = REGEX_REPLACE_DQUOTE.matcher(mQuery).replaceAll("");
      
      query = mQuery;
      this.query = query;
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("%s run against metadata connecdtion, mQuery = %s", this, query));
      }
    } else {

      // Starts again from the array-stripped text, not from the preprocessed query parsed above,
      // so the tree is rebuilt with placeholders instead of expanded functions.
      String jQuery = orgQuery; 
      /* replace table functions(OpenTable and RunReport) by generated table ids and generate a mapping table */
      Map<String, String> tblFunctionMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      Map<String, String> tblTableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); 

      /* process for OpenTable */ 
      jQuery = replaceTableFunctions(jQuery, "OpenTable", tblFunctionMap, tblTableMap);

      /* process for RunReport */ 
      jQuery = replaceTableFunctions(jQuery, "RunReport", tblFunctionMap, tblTableMap);

      // The placeholder ids take the place of the function calls so the parser sees plain table
      // names.
      ps = (PlainSelect) new SelectParser().parse(jQuery);

      /* replace environment variable */
      SQLUtils.replaceEnvVariables(ps, parentSession.getJdbcConnection());

      // The rewriter's return value is ignored here, so only changes it makes to ps in place reach
      // jQuery.
      new PgSelectRewriter().rewrite(ps);
      jQuery = ps.toString();

      /* restore table function */
      for (Map.Entry<String, String> e : tblFunctionMap.entrySet()) {
        // The optional quotes cover a placeholder that the rendered query quoted. quoteReplacement
        // keeps any $ or \ in the original call text literal.
        jQuery = jQuery.replaceFirst("\"?" + e.getKey() + "\"?", Matcher.quoteReplacement(e.getValue()));
      }

      /* Rewrite table names to the table given in the function argument */
      for (Table tbl : SQLUtils.getRefTables(ps)) {
        if (tblFunctionMap.containsKey(tbl.getName())) {
          String str = tblTableMap.get(tbl.getName());
          Column expr;
          try {
            expr = (Column)CCJSqlParserUtil.parseExpression(str);
          } catch (JSQLParserException e1) {
            throw new SQLException(String.format("Cannot parse table from argument function: %s.", tblFunctionMap.get(tbl.getName())));
          }
          tbl.setName(expr.getColumnName());
          if (expr.getTable() != null) {
            tbl.setSchemaName(expr.getTable().getName());
          }
        }
      }

      query = jQuery;
      this.query = query;
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("%s run against BI server connection, jQuery = %s", this, query));
      }
    }
   
  }

  private static final Pattern REGEX_REPLACE_INDKEY =
      Pattern.compile(Pattern.quote("indkey[ia.attnum-1]"), Pattern.CASE_INSENSITIVE);
  private static final Pattern REGEX_REPLACE_CONKEY =
      Pattern.compile(Pattern.quote("conkey[i]"), Pattern.CASE_INSENSITIVE);
  private static final Pattern REGEX_REPLACE_CONFKEY =
      Pattern.compile(Pattern.quote("confkey[i]"), Pattern.CASE_INSENSITIVE);

  private static final Pattern REGEX_REPLACE_DQUOTE = Pattern.compile("\"");

  /**
   * Rewrites indkey[ia.attnum-1], conkey[i] and confkey[i] (any case) to the bare column names,
   * only outside quoted segments and only when the text mentions pg_index or pg_constraint
   * respectively.
   */
  static String removeArrayOps(String query) throws SQLException {
    boolean refPgIndexTable = query.indexOf("pg_index") != -1;
    boolean refPgConstraintTable = query.indexOf("pg_constraint") != -1;

    StringBuilder sb = new StringBuilder();
    Parser parser = new Parser();
    parser.query = query;
    while (parser.hasMore()) {
      String en = query.substring(parser.start, parser.end);

      if (en.length() != 0 && en.charAt(0) != '\'' && en.charAt(0) != '"') {
        if (refPgIndexTable) {
          en = REGEX_REPLACE_INDKEY.matcher(en).replaceAll("indkey");
        }
        if (refPgConstraintTable) {
          en = REGEX_REPLACE_CONKEY.matcher(en).replaceAll("conkey");
          en = REGEX_REPLACE_CONFKEY.matcher(en).replaceAll("confkey");
        }
      }

      sb.append(en);
    }
    return sb.toString();
  }

  /**
   * Splits a query into consecutive segments, each either a single- or double-quoted span or a run
   * of unquoted text. A doubled quote inside a span is treated as an escaped quote. Example: a
   * 'x''y' b yields "a ", "'x''y'", " b".
   */
  private static class Parser {
    private String query = null;
    private int start = -1;
    private int end = -1;
    private int pos = 0;

    /**
     * Sets start and end to the next segment and returns false once pos passes the end; an
     * unterminated quote throws SQLException instead of returning.
     */
    private boolean hasMore() throws SQLException {
      if (pos > query.length() - 1) return false;

      start = pos;

      char c = query.charAt(pos);

      if (c == '\'') {
        while (++pos != query.length()) {
          c = query.charAt(pos);
          if (c == '\'') {
            if (pos < query.length() - 1 && query.charAt(pos + 1) == '\'') {
              pos++;
              continue;
            }
            end = ++pos;
            return true;
          }
        }
        throw new SQLException(
            String.format(
                "Missing close single quote character, %s.", query.substring(start, query.length())));
      } else if (c == '"') {
        while (++pos != query.length()) {
          c = query.charAt(pos);
          if (c == '"') {
            if (pos < query.length() - 1 && query.charAt(pos + 1) == '"') {
              pos++;
              continue;
            }
            end = ++pos;
            return true;
          }
        }
        throw new SQLException(
            String.format(
                "Missing close double quote character, %s.", query.substring(start, query.length())));
      }

      // An unquoted run stops just before the next quote character or at end of input, so the
      // following call starts on that quote.
      while (pos < query.length()) {
        pos++;
        if (pos == query.length()) {
          end = pos;
          break;
        }

        c = query.charAt(pos);
        if (c == '"' || c == '\'') {
          end = pos;
          break;
        }
      }

      return true;
    }
  }

  /**
   * For each occurrence found by FunctionFinder, the span from extendedStart to extendedEnd is
   * replaced by a space-padded id. The id is "T" plus the last group of a random UUID, 13
   * characters in all. The maps record id to the call text and id to its first indexed argument.
   * Text after the last match is appended unchanged.
   */
  static String replaceTableFunctions(String query, String functionName,
      Map<String, String> tblFunctionMap, Map<String, String> tblTableMap) throws SQLException {
    StringBuilder sb = new StringBuilder();

    FunctionFinder ff = new FunctionFinder(query, functionName);
    int lastEnd = 0;
    while (ff.next()) {
      String tid = UUID.randomUUID().toString();
      tid = tid.substring(tid.lastIndexOf('-') + 1);
      tid = 'T' + tid;

      tblFunctionMap.put(tid, query.substring(ff.start(), ff.end()));

      tblTableMap.put(tid, ff.getIndexedArgs().get(0));

      sb.append(query.substring(lastEnd, ff.extendedStart()));
      sb.append(' ').append(tid).append(' ');

      lastEnd = ff.extendedEnd();
    }
    sb.append(query.substring(lastEnd));

    return sb.toString();
  }

  /**
   * Returns true only when every referenced table outside the SESSION schema is in pg_catalog or
   * pg_information. Mixing catalog and other tables throws SQLException, and a query with no such
   * tables returns false.
   */
  private static boolean checkSelectFromCatalog(JdbcCatalog<PgColumn> pgCatalog, String defaultSch, PlainSelect ps) throws SQLException {
    boolean hasCatalogTable = false;
    boolean hasUserTable = false;
    for (Table tbl : SQLUtils.getRefTables(ps)) {
      JdbcTable<?> jTbl = SQLUtils.getTable(pgCatalog, defaultSch, tbl);
      // Lower-casing makes the equals checks below case-insensitive, since the catalog constants
      // are lower case.
      String schemaName = jTbl.getSchema().getName().toLowerCase();
      if ("SESSION".equalsIgnoreCase(schemaName)) {
        continue;
      }
      if (PgServer.pg_catalog.equals(schemaName) || PgServer.pg_information.equals(schemaName)) {
        hasCatalogTable = true;
      } else {
        hasUserTable = true;
      }
    }
    if (hasCatalogTable && hasUserTable) {
      throw new SQLException("Cannot select from both catalog tables (pg_catalog.*) and user tables.");
    }
    return hasCatalogTable;
  }
  
}
