package com.norrirex.jdbc;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.AJdbcParameter;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.Keyword;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Modulo;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;

import org.apache.log4j.Logger;

public class SQLUtils {

  private static final Logger LOGGER = Logger.getLogger(SQLUtils.class);

  public static class Sequence {
    int seq = -1;
    public Sequence() {}
    public Sequence(int start) { seq = start; }
    public synchronized void set(int i) {
      if (i < seq)
        throw new IllegalArgumentException(String.format("%d is less than current sequence %d.", i, seq));
      seq = i;
    }
    public synchronized int get() {
      return seq;
    }
    public synchronized int next() {
      seq ++;
      return seq;
    }
    @Override
    public synchronized String toString() {
      return getClass().getSimpleName() + "[ seq=" + seq + " ]";
    }
  }

  private static final Pattern COLUMN_SEQ_P = Pattern.compile("^([cC])(\\d+)$");

  private static final Pattern TABLE_SEQ_P = Pattern.compile("^([tT])(\\d+{1,9})$");

  private abstract static class AFunctionHelper {
    abstract JdbcDataType getReturnType(List<Expression> params) throws SQLException;

    abstract JdbcDataType getExpectParameterType(int index) throws SQLException;

    Function normalize(Function f) throws SQLException {
      return f;
    }
  }

  private static final TreeSet<String> SUMMARY_FUNCTIONS = new TreeSet<String>();


  private static HashMap<String, AFunctionHelper> fhMap;

  private static HashMap<String, KeywordHelper> khMap;

  public static int getColumnSeq(SelectBody sBody) throws SQLException {
    final Sequence seq = new Sequence();
    if (sBody instanceof SetOperationList) {
      for (SelectBody sb : ((SetOperationList) sBody).getSelects()) {
        seq.set(Math.max(seq.get(), getColumnSeq(sb)));
      }
    } else {
      PlainSelect ps = (PlainSelect) sBody;
      for (SelectItem si : ps.getSelectItems()) {
        if (si instanceof SelectExpressionItem) {
          SelectExpressionItem sei = (SelectExpressionItem) si;
          String aliasName = null;
          if (sei.getAlias() != null) {
            aliasName = sei.getAlias().getName();
          } else if (sei.getExpression() instanceof Column) {
            aliasName = ((Column) sei.getExpression()).getColumnName();
          } else {
            continue;
          }
          if (aliasName != null) {
            Matcher m = COLUMN_SEQ_P.matcher(aliasName);
            if (m.matches()) {
              seq.set(Math.max(seq.get(), Integer.parseInt(m.group(2))));
            }
          }
        }
      }
      SQLUtils.rewriteExpression(new AExpressionRewriter() {
        @Override
        public Expression rewrite(ExistsExpression exists) throws SQLException {
          if (exists == null)
            return null;
          SubSelect ss = (SubSelect) exists.getRightExpression();
          seq.set(Math.max(seq.get(), SQLUtils.getColumnSeq(ss.getSelectBody())));
          return exists;
        }
        @Override
        public Expression rewrite(Expression expr) throws SQLException {
          if (expr == null)
            return null;
          if (expr instanceof InExpression) {
            InExpression inExpr = (InExpression) expr;
            ItemsList itemList = inExpr.getRightItemsList();
            if (itemList instanceof SubSelect) {
              seq.set(Math.max(seq.get(), SQLUtils.getColumnSeq(((SubSelect) itemList).getSelectBody())));
            }
          }
          return expr;
        }
      }, ps.getWhere());
      for (FromItem fi : getChildFromItems(ps)) {
        if (fi instanceof SubSelect) {
          seq.set(Math.max(seq.get(), SQLUtils.getColumnSeq(((SubSelect) fi).getSelectBody())));
        }
      }
    }
    if (LOGGER.isTraceEnabled()) {
      String text = sBody.toString();
      LOGGER.trace(String.format("%s.%s(%s) => %s",
          SQLUtils.class.getSimpleName(), "getColumnSeq", text.subSequence(0, Math.min(10, text.length())) + "...", seq.get()));
    }
    return seq.get();
  }

  public static int getTableSeq(SelectBody sBody) throws SQLException {
    final Sequence seq = new Sequence();
    if (sBody instanceof SetOperationList) {
      for (SelectBody sb : ((SetOperationList) sBody).getSelects()) {
        seq.set(Math.max(seq.get(), getTableSeq(sb)));
      }
    } else {
      PlainSelect ps = (PlainSelect) sBody;
      for (FromItem fi : getChildFromItems(ps)) {
        seq.set(Math.max(seq.get(), getTableSeq(fi)));
      }
      SQLUtils.rewriteExpression(new AExpressionRewriter() {
        @Override
        public Expression rewrite(ExistsExpression exists) throws SQLException {
          if (exists == null)
            return null;
          SubSelect ss = (SubSelect) exists.getRightExpression();
          seq.set(Math.max(seq.get(), SQLUtils.getTableSeq(ss.getSelectBody())));
          return exists;
        }
        @Override
        public Expression rewrite(Expression expr) throws SQLException {
          if (expr == null)
            return null;
          if (expr instanceof InExpression) {
            InExpression inExpr = (InExpression) expr;
            ItemsList itemList = inExpr.getRightItemsList();
            if (itemList instanceof SubSelect) {
              seq.set(Math.max(seq.get(), SQLUtils.getTableSeq(((SubSelect) itemList).getSelectBody())));
            }
          }
          return expr;
        }
      }, ps.getWhere());
    }
    if (LOGGER.isTraceEnabled()) {
      String text = sBody.toString();
      LOGGER.trace(String.format("%s.%s(%s) => %s",
          SQLUtils.class.getSimpleName(), "getTableSeq", text.substring(0, Math.min(10, text.length())) + "...", seq.get()));
    }
    return seq.get();
  }

  private static int getTableSeq(FromItem fi) throws SQLException {
    int ret = -1;
    String aliasName = null;
    if (fi instanceof Table) {
      if (fi.getAlias() != null) {
        aliasName = fi.getAlias().getName();
      } else {
        aliasName = ((Table) fi).getName();
      }
    } else if (fi instanceof SubSelect || fi instanceof SubJoin) {
      if (fi.getAlias() != null) {
        aliasName = fi.getAlias().getName();
      }
    } else {
      throw new SQLException(unsupportedSqlString(fi));
    }
    if (aliasName != null) {
      Matcher m = TABLE_SEQ_P.matcher(aliasName);
      if (m.matches()) {
        ret = Math.max(ret, Integer.parseInt(m.group(2)));
      }
    }
    if (fi instanceof SubSelect) {
      ret = Math.max(ret, getTableSeq(((SubSelect) fi).getSelectBody()));
    } else if (fi instanceof SubJoin) {
      SubJoin sj = (SubJoin) fi;
      ret = Math.max(ret, getTableSeq(sj.getLeft()));
      ret = Math.max(ret, getTableSeq(sj.getJoin().getRightItem()));
    }
    return ret;
  }

  public static String getAliasName(SelectExpressionItem sei) {
    if (sei.getAlias() != null) {
      return sei.getAlias().getName();
    } else if (sei.getExpression() instanceof Column) {
      return ((Column) sei.getExpression()).getColumnName();
    } else {
      return null;
    }
  }

  public static SelectExpressionItem getSEIByExpression(PlainSelect ps, Expression expr) throws SQLException {
    if (expr instanceof Column) {
      Column c = (Column) expr;
      if (c.getTable() == null || c.getTable().getName() == null) {
        for (SelectItem si : ps.getSelectItems()) {
          if (si instanceof SelectExpressionItem) {
            SelectExpressionItem sei = (SelectExpressionItem) si;
            String aliasName = null;
            if (sei.getAlias() != null) {
              aliasName = sei.getAlias().getName();
            } else {
              if (sei.getExpression() instanceof Column) {
                aliasName = ((Column) sei.getExpression()).getColumnName();
              }
            }
            if (c.getColumnName().equalsIgnoreCase(aliasName)) {
              return sei;
            }
          }
        }
      }
    }
    if (expr instanceof LongValue) {
      int index = (int) ((LongValue) expr).getValue();
      if (index < 1) {
          throw new SQLException(String.format("Index out of bound, %d < 1.", index));
      } else if (index > ps.getSelectItems().size()) {
        throw new SQLException(String.format("Index out of bound, %d > %d.", index, ps.getSelectItems().size()));
      } else
        return (SelectExpressionItem) ps.getSelectItems().get(index - 1);
    } else {
      for (SelectItem si : ps.getSelectItems()) {
        if (si instanceof SelectExpressionItem) {
          SelectExpressionItem sei = (SelectExpressionItem) si;
          if (sei.getExpression() != null && expr != null &&
              trimParenthesis(sei.getExpression()).toString().equalsIgnoreCase(trimParenthesis(expr).toString())) {
            return sei;
          }
        }
      }
    }
    return null;
  }

  public static JdbcDataType getJdbcDataType(Expression expr) throws SQLException {
    JdbcDataType ret = null;
    if (expr == null) {
      return null;
    } else if (expr instanceof NullValue) {
      ret = null;
    } else if (expr instanceof Column) {
      ret = ((Column) expr).getJdbcDataType();
    } else if (expr instanceof LongValue) {
      ret = JdbcDataType.createDataType(Types.BIGINT);
    } else if (expr instanceof DoubleValue) {
      ret = JdbcDataType.createDataType(Types.DOUBLE);
    } else if (expr instanceof DateValue) {
      ret = JdbcDataType.createDataType(Types.DATE);
    } else if (expr instanceof TimestampValue) {
      ret = JdbcDataType.createDataType(Types.TIMESTAMP);
    } else if (expr instanceof StringValue) {
      ret = JdbcDataType.createDataType(Types.VARCHAR);
    } else if (expr instanceof SignedExpression) {
      ret = getJdbcDataType(((SignedExpression) expr).getExpression());
    } else if (expr instanceof Parenthesis) {
      ret = getJdbcDataType(((Parenthesis) expr).getExpression());
    } else if (expr instanceof Function) {
      Function f = (Function) expr;
      String fn = f.getName().toUpperCase();
      AFunctionHelper helper = fhMap.get(fn);
      if (helper == null) {
        throw new SQLException(String.format("Function %s is not supported.", fn));
      } else {
        ret = helper.getReturnType(f.getParameters() == null ? new ArrayList<Expression>() : f.getParameters().getExpressions());
      }
    } else if (expr instanceof Keyword) {
      Keyword k = (Keyword) expr;
      ret = khMap.get(k.getName().toUpperCase()).getReturnType();
    } else if (expr instanceof CastExpression) {
      ret = JdbcDataType.parse(((CastExpression) expr).getType().toString());
    } else if (expr instanceof Addition || expr instanceof Subtraction ||
        expr instanceof Multiplication || expr instanceof Division || expr instanceof Modulo) {
      BinaryExpression biExpr = (BinaryExpression) expr;
      JdbcDataType   lDataType = getJdbcDataType(biExpr.getLeftExpression());
      JdbcDataType   rDataType = getJdbcDataType(biExpr.getRightExpression());
      int lt = lDataType == null ? Integer.MAX_VALUE : lDataType.getType();
      int rt = rDataType == null ? Integer.MAX_VALUE : rDataType.getType();
      if (lt == Integer.MAX_VALUE && rt == Integer.MAX_VALUE) {
        return null;
      } else if (lt == Types.NCHAR || lt == Types.NVARCHAR || rt == Types.NCHAR || rt == Types.NVARCHAR) {
        ret = JdbcDataType.createDataType(Types.NVARCHAR);
      } else if (lt == Types.CHAR || lt == Types.VARCHAR || rt == Types.CHAR || rt == Types.VARCHAR) {
        ret = JdbcDataType.createDataType(Types.VARCHAR);
      } else if ((expr instanceof Addition) && (lt == Types.DATE) && (rt == Types.TIME)) {
        ret = JdbcDataType.DT_TIMESTAMP;
      } else if (lt == Types.DOUBLE || rt == Types.DOUBLE || lt == Types.FLOAT || rt == Types.FLOAT) {
        ret = JdbcDataType.createDataType(Types.DOUBLE);
      } else if (lt == Types.REAL || rt == Types.REAL) {
        ret = JdbcDataType.createDataType(Types.REAL);
      } else if (lt == Types.DECIMAL || rt == Types.DECIMAL || lt == Types.NUMERIC || rt == Types.NUMERIC) {
        if (expr instanceof Division) {
          ret = JdbcDataType.createDataType(Types.DOUBLE);
        } else if (expr instanceof Multiplication) {
          int precision = lDataType.getPrecision() + rDataType.getPrecision();
          if (precision > 38) {
            return JdbcDataType.createDataType(Types.DOUBLE);  // Auto upgrade to DOUBLE.
          } else {
            int scale = lDataType.getScale() + rDataType.getScale();
            ret = JdbcDataType.createDataType(Types.DECIMAL, precision, scale);
          }
        } else {
          int beforeDecimal = (lt == Types.DECIMAL || lt == Types.NUMERIC ? lDataType.getPrecision() - lDataType.getScale() : 0);
          beforeDecimal = Math.max(beforeDecimal, (rt == Types.DECIMAL || rt == Types.NUMERIC ? rDataType.getPrecision() - rDataType.getScale() : 0));
          int scale = Math.max((lt == Types.DECIMAL || lt == Types.NUMERIC ? lDataType.getScale() : 0),
                                (rt == Types.DECIMAL || rt == Types.NUMERIC ? rDataType.getScale() : 0));
          ret = JdbcDataType.createDataType(Types.DECIMAL, Math.min(38, beforeDecimal + scale), scale);
        }
      } else if (lt == Types.BIGINT || rt == Types.BIGINT) {
        ret = JdbcDataType.createDataType(Types.BIGINT);
      } else if (lt == Types.INTEGER || rt == Types.INTEGER) {
        ret = JdbcDataType.createDataType(Types.INTEGER);
      } else {
        ret = JdbcDataType.createDataType(Types.SMALLINT);
      }
    } else if (expr instanceof Concat) {
      Concat concat = (Concat) expr;
      JdbcDataType   lDataType = getJdbcDataType(concat.getLeftExpression());
      JdbcDataType   rDataType = getJdbcDataType(concat.getRightExpression());
      int lt = lDataType == null ? Integer.MAX_VALUE : lDataType.getType();
      int rt = rDataType == null ? Integer.MAX_VALUE : rDataType.getType();
      if (lt == Types.NCHAR || lt == Types.NVARCHAR || rt == Types.NCHAR || rt == Types.NVARCHAR) {
        ret = JdbcDataType.createDataType(Types.NVARCHAR);
      } else {
        ret = JdbcDataType.createDataType(Types.VARCHAR);
      }
    } else if (expr instanceof ExtractExpression) {
      return JdbcDataType.DT_BIGINT;
    } else if (expr instanceof CaseExpression) {
      CaseExpression caseExpr = (CaseExpression) expr;
      for (Expression wc : caseExpr.getWhenClauses()) {
        Expression thenExpr = ((WhenClause) wc).getThenExpression();
        if (thenExpr == null || thenExpr instanceof NullValue) {
          continue;
        }
        ret = getCombinedDataType(ret, getJdbcDataType(thenExpr));
      }
      // Compare data type with ELSE expression as well.
      if (caseExpr.getElseExpression() != null && !(caseExpr.getElseExpression() instanceof NullValue)) {
        ret = getCombinedDataType(ret, getJdbcDataType(caseExpr.getElseExpression()));
      }
    } else if (expr instanceof AJdbcParameter) {
      ret = ((AJdbcParameter) expr).getDataType();
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("%s.%s(%s) => %s",
          SQLUtils.class.getSimpleName(), "getJdbcDataType", expr, ret));
    }
    return ret;
  }

  public static Pattern getPattern(String filter, String escapeChar, boolean filterAsIdentifier) {
    Pattern ret = null;
    if (filter == null || filter.trim().length() == 0) {
      return null;
    } else {
      filter = filter.trim();
      if (filterAsIdentifier) {
        ret = Pattern.compile("\\Q" + filter + "\\E", Pattern.CASE_INSENSITIVE);
      }
      escapeChar = (escapeChar == null || escapeChar.length() == 0 ? null : escapeChar);
      StringBuilder p = new StringBuilder();
      StringBuilder l = new StringBuilder("\\Q");  // Minimized protection region.
      StringTokenizer tk = new StringTokenizer(filter, "_%", true);
      String s = null;
      while (tk.hasMoreTokens()) {
        s = tk.nextToken();
	if (s.equals("_")) {   // any single character
	  p.append(".");
          l = new StringBuilder("\\Q");
        } else if (s.equals("%")) { // any string
          p.append(".*");
          l = new StringBuilder("\\Q");
        } else if (escapeChar != null && s.endsWith(escapeChar)) {
	  l.append(s.substring(0, s.length() - 1));
	  boolean afterEscape = true;
          while (tk.hasMoreTokens()) {
            s = tk.nextToken();
	    if (s.equals("_") || s.equals("%")) {
	      if (afterEscape) {
                l.append(s);
	        afterEscape = false;
		continue;
              }
              l.append("\\E");  // unescaped '_' or '%' ends the literal region
              p.append(l.toString());  
              l = new StringBuilder("\\Q");
              p.append(s.equals("_") ? "." : ".*");
	      break;
            } else if (s.endsWith(escapeChar)) {
	      l.append(s.substring(0, s.length() - 1));
	      afterEscape = true;
	    } else {
              l.append(s).append("\\E");
              p.append(l.toString());
              l = new StringBuilder("\\Q");
	      break;
	    }
          }
	} else {
          l.append(s).append("\\E");
          p.append(l.toString());
          l = new StringBuilder("\\Q");
        }
      }
      ret = Pattern.compile(p.toString(), Pattern.CASE_INSENSITIVE);
      if (LOGGER.isTraceEnabled())
        LOGGER.trace(String.format("%s.%s(%s, %s, %s) => %s",
          SQLUtils.class.getSimpleName(), "getPattern", filter, escapeChar, filterAsIdentifier, ret));
    }
    return ret;
  }

  public static void rewriteRollupFunctions(PlainSelect ps) throws SQLException {
    ps.accept(new SelectParser.Visitor() {
      @Override
      public void visit(Function f) {
        String n = f.getName().toUpperCase();
        if (n.equals("TOTAL")) {
          f.setName("SUM");
        } else if (n.equals("COUNTD")) {
          f.setName("COUNT");
          f.setDistinct(true);
        } else if (n.equals("MINIMUM")) {
          f.setName("MIN");
        } else if (n.equals("MAXIMUM")) {
          f.setName("MAX");
        } else if (n.equals("AVERAGE")) {
          f.setName("AVG");
        }
        super.visit(f);
      }
    });
  }

  public static boolean refSessionTablesOnly(SelectBody sBody) throws SQLException {
    for (Table tbl : getRefTables(sBody)) {
      if (!"SESSION".equalsIgnoreCase(tbl.getSchemaName())) {
        return false;
      }
    }
    return true;
  }

  public static boolean isSummary(Expression expr) {
    final StringBuilder sb = new StringBuilder();
    expr.accept(new SelectParser.Visitor() {
      @Override
      public void visit(Function f) {
        String n = f.getName().toUpperCase();
        if (SQLUtils.SUMMARY_FUNCTIONS.contains(n)) {
          sb.append(1);
        } else if (f.getParameters() != null) {
          f.getParameters().accept(this);  // Check nested summary functions.
        }
      }
    });
    return sb.length() > 0;
  }
}
