/*
 * Turns one SQL string from a PostgreSQL client into a typed statement object, and holds helpers
 * that the statement kinds share. parseStatement first normalizes the text through SQLUtils
 * segment passes. It then tries a fixed sequence of regular expressions, and the first one that
 * fits picks the subclass; text that fits none becomes an unsupported statement named by its first
 * word. DECLARE and OPEN parse their trailing query recursively and accept it only if it comes
 * back as SELECT. parseStatements splits a multi-statement string and parses each piece in order,
 * and the boolean helpers map PostgreSQL truth words to quoted literals.
 */
package com.norrirex.server.postgresql;

import com.norrirex.jdbc.SQLSegmentScanner;
import com.norrirex.jdbc.SQLUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.StringValue;

import org.apache.log4j.Logger;

/**
 * Base of the statement kinds; each subclass reports its kind through getType, which toString also
 * uses.
 */
public abstract class PgStatement {
  private static final Logger LOG = Logger.getLogger(PgStatement.class);

  /**
   * Upper-case spellings treated as true; both parseBooleanExpression overloads upper-case and
   * trim before looking a value up here or in FALSE_VALUES.
   */
  static final HashSet<String> TRUE_VALUES = new HashSet<String>(Arrays.asList(new String[] {"TRUE", "T", "YES", "Y", "ON", "1"}));

  static final HashSet<String> FALSE_VALUES = new HashSet<String>(Arrays.asList(new String[] {"FALSE", "F", "NO", "N", "OFF", "0"}));

  /**
   * Kinds returned by getType; isSilentStatement singles out the transaction-control ones.
   */
  enum Type {
    BEGIN,
    CLOSE,
    COMMIT,
    DEALLOCATE,
    DISCARD,
    DECLARE,
    EMPTY,
    FETCH,
    OPEN,
    RELEASE,
    ROLLBACK,
    SAVEPOINT,
    SELECT,
    SET,
    SHOW,
    START,
    UNSUPPORTED
  }

  final PgSession parentSession;

  /**
   * Normalized SQL text; it is not final, and the session-only constructor leaves it null.
   */
  String query;

  PgStatement(PgSession parentSession) {
    // The message calls toString, and so the subclass's getType, before any subclass field has
    // been assigned.
    if (LOG.isTraceEnabled()) {
      LOG.trace(String.format("%s.init<>(parentSession = %s).", this, parentSession));
    } 
    this.parentSession = parentSession;
  }

  public PgStatement(PgSession parentSession, String query) {
    if (LOG.isTraceEnabled()) {
      LOG.trace(String.format("%s.init<>(parentSession = %s, query = %s).", this, parentSession, query));
    } 
    this.parentSession = parentSession;
    this.query = query;
  }

  String getQuery() {
    return query;
  }

  abstract Type getType();

  @Override
  public String toString() {
    return String.format("%s{query = %s}", getType(), query);
  }
  
  /**
   * Tried with lookingAt, so only the leading keyword has to fit; group 1 is that keyword, e.g.
   * "DROP TABLE t" reports "DROP".
   */
  private static final Pattern UNSUPPORTED_STMT_P =
    Pattern.compile("^(create|alter|insert|update|delete|truncate|drop)(?:\\s.)?",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  
  /**
   * Must match the whole text; group 1 is at most one isolation or access-mode clause, e.g. "begin
   * work read only" gives "read only", and null when absent.
   */
  private static final Pattern BEGIN_P =
    Pattern.compile("^begin(?:\\s+(?:work|transaction))?(?:\\s+(serializable|repeatable\\s+read|read\\s+committed|read\\s+uncommitted|read\\s+write|read\\s+only|(?:not\\s+)?deferrable))?$",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private static final Pattern START_P =
    Pattern.compile("^start(?:\\s+transaction)?(?:\\s+(serializable|repeatable\\s+read|read\\s+committed|read\\s+uncommitted|read\\s+write|read\\s+only|(?:not\\s+)?deferrable))?$",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private static final Pattern COMMIT_P =
    Pattern.compile("^commit(?:\\s+(?:work|transaction))?$",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * Group 1 is the savepoint name after TO, either a bare word or a double-quoted identifier where
   * "" stands for one quote; it is passed on still quoted, and is null for a plain rollback.
   */
  private static final Pattern ROLLBACK_P =
    Pattern.compile("^rollback(?:\\s+(?:work|transaction))?(?:\\s+to\\s+(?:savepoint\\s+)?((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\"))?$",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private static final Pattern SAVEPOINT_P =
    Pattern.compile("^savepoint\\s+((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")$",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * Group 1 is the optional SAVEPOINT keyword, so the name is group 2.
   */
  private static final Pattern RELEASE_P =
    Pattern.compile("^release\\s+(savepoint\\s+)?((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")$",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * Matches a whole single-quoted literal or double-quoted identifier, with doubled quotes as
   * escapes inside.
   */
  private static final Pattern DEQUOTE_P =
    Pattern.compile("(?:'(('')|([^']))*')|(?:\"((\"\")|([^\"]))*\")",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  
  private static final Pattern SELECT_P =
    Pattern.compile("^select\\s",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * Needs whitespace on both sides of INTO, which is why the SELECT branch pads parentheses before
   * using it.
   */
  private static final Pattern SELECT_INTO_P =
    Pattern.compile("^select\\s.+\\sinto\\s",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  
  /**
   * Group 1 is the parameter name and group 2 everything after = or TO, e.g. "SET search_path TO
   * public" gives "search_path" and " public".
   */
  private static final Pattern SET_P =
    Pattern.compile("^set\\s+(?:session\\s|local\\s+)?((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")\\s*(?:=|\\sto\\s)(.*)$",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  
  private static final Pattern SHOW_P =
    Pattern.compile("^show\\s+((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")$",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  
  /**
   * Used with lookingAt; group 1 is the cursor name, 2 an optional [NO] SCROLL, 3 a parenthesized
   * argument list with one level of nesting, 4 WITH/WITHOUT HOLD and 5 FOR. The text after the
   * match is the cursor's query, and the REFCURSOR form leaves group 5 null.
   */
  private static final Pattern DECLARE_P =
    Pattern.compile("^declare\\s+((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")\\s+((?:no\\s+)?scroll\\s+)?(?:refcursor|cursor\\s+(?:\\(((?:[^()]*|\\([^()]*\\))*)\\))?\\s*((?:with|without)\\s+hold\\s+)?(for)\\s+)",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * Group 1 is the cursor, 2 an optional [NO] SCROLL, 3 an argument list and 4 an optional FOR;
   * whatever follows the match is the query to open.
   */
  private static final Pattern OPEN_P =
    Pattern.compile("^open\\s+((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")(?:\\s+((?:no\\s+)?scroll))?(?:\\s*\\(((?:[^()]*|\\([^()]*\\))*)\\))?\\s*(for)?",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * Group 1 is the direction word, 2 the count (at most nine digits, so Integer.parseInt stays in
   * int range, or ALL), 3 the cursor, e.g. "fetch forward 10 from c" gives forward, 10 and c.
   */
  private static final Pattern FETCH_P =
    Pattern.compile("^fetch\\s+(?:(?:(\\w+)\\s+)?(\\d{1,9}|ALL)\\s+)?(?:from\\s+|in\\s+)?((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private static final Pattern CLOSE_P =
    Pattern.compile("^close\\s+((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")$",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private static final Pattern DEALLOCATE_P =
    Pattern.compile("^deallocate\\s+(?:prepare\\s+)?((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")$",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  
  private static final Pattern DISCARD_P =
    Pattern.compile("^discard\\s+(all|plans|temp|temporary)$",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  
  static final PgStatement parseStatement(PgSession pgSession, String query) throws SQLException {
    List<SQLSegmentScanner.SQLSegment> segs = SQLUtils.getSegments(query);
    SQLUtils.removeComments(segs);
    SQLUtils.removeEmptyGroupBy(segs);
    SQLUtils.replaceMaxLength(segs);
    // From here on, both the matching and the stored text use this normalized form, not what the
    // client sent.
    query = SQLUtils.toString(segs);
    
    // Checked before the empty test, so any statement opening with one of these keywords is
    // rejected whatever follows it.
    Matcher m = UNSUPPORTED_STMT_P.matcher(query);
    if (m.lookingAt()) {
      return new PgUnsupportedStatement(pgSession, query, m.group(1));
    }

    // Empty only once normalization has removed everything, for example a query holding nothing
    // but a comment.
    if (query.length() == 0) {
      return new PgEmptyStatement(pgSession);
    }

    m = BEGIN_P.matcher(query);
    if (m.matches()) {
      return new PgBeginStatement(pgSession, query, m.group(1));
    }

    m = START_P.matcher(query);
    if (m.matches()) {
      return new PgStartStatement(pgSession, query, m.group(1));
    }

    m = COMMIT_P.matcher(query);
    if (m.matches()) {
      return new PgCommitStatement(pgSession, query);
    }

    m = ROLLBACK_P.matcher(query);
    if (m.matches()) {
      return new PgRollbackStatement(pgSession, query, m.group(1));
    }

    m = SAVEPOINT_P.matcher(query);
    if (m.matches()) {
      return new PgSavepointStatement(pgSession, query, m.group(1));
    }

    m = RELEASE_P.matcher(query);
    if (m.matches()) {
      return new PgReleaseStatement(pgSession, query, m.group(2));
    }

    // Only the prefix "select " must fit; SELECT INTO is then filtered out before a select
    // statement is built.
    m = SELECT_P.matcher(query);
    if (m.lookingAt()) {
      // Mask quoted literals and identifiers so their contents cannot look like INTO
      String str = DEQUOTE_P.matcher(query).replaceAll("nv");
      // Pads parentheses so INTO next to one still has whitespace around it, e.g. "select
      // count(*)into t" becomes "... ( * ) into t" and is rejected.
      str = str.replaceAll("\\(", " ( ").replaceAll("\\)", " ) ");
      m = SELECT_INTO_P.matcher(str);
      if (m.lookingAt()) {
        return new PgUnsupportedStatement(pgSession, query, "SELECT INTO");
      }
      return new PgSelectStatement(pgSession, query);
    }
        
    m = SET_P.matcher(query);
    if (m.matches()) {
      // The name loses its double quotes, and the value is trimmed before getCharacterValue reads
      // it.
      return new PgSetStatement(pgSession,
                                query,
                                SQLUtils.removeDoubleQuotes(m.group(1)),
                                SQLUtils.getCharacterValue(m.group(2).trim()));
    }

    m = SHOW_P.matcher(query);
    if (m.matches()) {
      return new PgShowStatement(pgSession, query, SQLUtils.removeDoubleQuotes(m.group(1)));
    }

    m = DECLARE_P.matcher(query);
    if (m.lookingAt()) {
      String cursorName = SQLUtils.removeDoubleQuotes(m.group(1));
      // Only a plain SCROLL is refused; "no scroll" does not equal "scroll" after trimming, so it
      // passes.
      if (m.group(2) != null && m.group(2).trim().equalsIgnoreCase("scroll")) {
        return new PgUnsupportedStatement(pgSession, query, "declare cursor scroll");
      }
      // Without FOR there is no query; otherwise the query is the text after the prefix, and since
      // lookingAt anchors at the start, the prefix length is the offset.
      String selectQuery = m.group(5) == null ? null : query.substring(m.group().length()).trim();
      if (selectQuery == null || selectQuery.length() == 0) {
        return new PgUnsupportedStatement(pgSession, query, "query is not defined in declare cursor statement");
      }
      // The inner query gets its own full normalization and classification; anything but SELECT is
      // refused, and the message shows the text up to its first space.
      PgStatement subStmt = PgStatement.parseStatement(pgSession, selectQuery);
      if (!subStmt.getType().equals(Type.SELECT)) {
        return new PgUnsupportedStatement(pgSession,
                                          query,
                                          "declare cursor for " +
                                          selectQuery.substring(0, selectQuery.indexOf(' ')));
      }
      return new PgDeclareStatement(pgSession, query, cursorName, (PgSelectStatement)subStmt, m.group(3));
    }

    m = OPEN_P.matcher(query);
    if (m.lookingAt()) {
      String cursorName = SQLUtils.removeDoubleQuotes(m.group(1));
      String selectQuery = query.substring(m.group().length()).trim();

      if (m.group(2) != null && m.group(2).trim().equalsIgnoreCase("scroll")) {
        return new PgUnsupportedStatement(pgSession, query, "open cursor scorll");
      }
      // EXECUTE is refused only when FOR was written, since only then does the remainder stand for
      // a query.
      if (m.group(4) != null && selectQuery.toUpperCase().startsWith("EXECUTE ")) {
        return new PgUnsupportedStatement(pgSession, query, "open cursor for execute");
      }
      // Nothing after the prefix means an open statement with no select query, keeping any
      // argument list from group 3.
      if (selectQuery.length() == 0) {
        return new PgOpenStatement(pgSession, query, cursorName, null, m.group(3));
      }
      
      PgStatement subStmt = PgStatement.parseStatement(pgSession, selectQuery);
      if (!subStmt.getType().equals(Type.SELECT)) {
        return new PgUnsupportedStatement(pgSession,
                                          query,
                                          "declare cursor for " +
                                          selectQuery.substring(0, selectQuery.indexOf(' ')));
      }
      return new PgOpenStatement(pgSession, query, cursorName, (PgSelectStatement)subStmt, m.group(3));
    }

    m = FETCH_P.matcher(query);
    if (m.lookingAt()) {
      String cursorName = SQLUtils.removeDoubleQuotes(m.group(3));
      // A missing direction defaults to forward and a missing count to all, and only forward is
      // accepted, e.g. "fetch backward 3 from c" becomes unsupported "fetch backward".
      String dir = (m.group(1) == null) ? "forward" : m.group(1).trim().toLowerCase();
      String count = (m.group(2) == null) ? "all" : m.group(2).trim().toLowerCase();
      if (dir != null && !dir.equals("forward")) {
        return new PgUnsupportedStatement(pgSession, query, "fetch " + dir);
      }
      // The count is lower-cased, so ALL in any case becomes 0 here; otherwise the digits are
      // parsed.
      return new PgFetchStatement(pgSession,
                                  query,
                                  cursorName,
                                  count.equals("all") ? 0 : Integer.parseInt(count));
    }

    m = CLOSE_P.matcher(query);
    if (m.matches()) {
      return new PgCloseStatement(pgSession, query, SQLUtils.removeDoubleQuotes(m.group(1)));
    }

    m = DEALLOCATE_P.matcher(query);
    if (m.matches()) {
      return new PgDeallocateStatement(pgSession, query, SQLUtils.removeDoubleQuotes(m.group(1)));
    }

    m = DISCARD_P.matcher(query);
    if (m.matches()) {
      return new PgDiscardStatement(pgSession, query, m.group(1));
    }

    // No pattern fitted, so the first whitespace-separated word names the statement, e.g. "VACUUM
    // full" reports "VACUUM".
    String tmp = query.trim();
    return new PgUnsupportedStatement(pgSession, query, tmp.split("\\s")[0]);
  }

  static List<PgStatement> parseStatements(PgSession pgSession, String queries) throws SQLException {
    List<PgStatement> stmts = new ArrayList<PgStatement>();
    // Comments are removed from the whole text before splitting; each piece is then normalized
    // again by parseStatement, and results keep input order.
    queries = SQLUtils.removeComments(queries);
    for (String s : SQLUtils.splitStatements(queries)) {
      stmts.add(parseStatement(pgSession, s));
    }
    return stmts;
  }

  /**
   * Upper-cases and trims before the set lookup, e.g. " on " yields a StringValue built from
   * "'true'"; any other word throws SQLException showing the upper-cased value.
   */
  static StringValue parseBooleanExpression(String value) throws SQLException {
    value = value.toUpperCase().trim();
    if (TRUE_VALUES.contains(value)) {
      return new StringValue("'true'");
    } else if (FALSE_VALUES.contains(value)) {
      return new StringValue("'false'");
    } 
    throw new SQLException(String.format("Cannot parse '%s' to boolean.", value));
  }
  
  /**
   * Only StringValue operands are mapped, with the same rules as the String overload; any other
   * expression, such as a column reference, comes back unchanged.
   */
  static Expression parseBooleanExpression(Expression expr) throws SQLException {
    if (expr instanceof StringValue) {
      String value = ((StringValue)expr).getValue().toUpperCase().trim();
      if (TRUE_VALUES.contains(value)) {
        return new StringValue("'true'");
      } else if (FALSE_VALUES.contains(value)) {
        return new StringValue("'false'");
      } else {
        throw new SQLException(String.format("Cannot parse '%s' to boolean.", value));
      }
    } else {
      return expr;
    }
  }

  /**
   * True only for the six transaction-control kinds BEGIN, START, COMMIT, ROLLBACK, SAVEPOINT and
   * RELEASE.
   */
  static boolean isSilentStatement(PgStatement pgStmt) {
    switch (pgStmt.getType()) {
    case BEGIN:
    case START:
    case COMMIT:
    case ROLLBACK:
    case SAVEPOINT:
    case RELEASE:
      return true;
    default:
      return false;
    }
  }
}
