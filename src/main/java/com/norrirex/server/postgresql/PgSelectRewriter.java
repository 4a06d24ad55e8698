package com.norrirex.server.postgresql;

import com.norrirex.jdbc.AExpressionRewriter;
import com.norrirex.jdbc.ASelectRewriter;
import com.norrirex.jdbc.JdbcDataType;
import com.norrirex.jdbc.SQLUtils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.create.table.ColDataType;
import net.sf.jsqlparser.statement.select.SelectBody;

/**
 * Rewrites the PostgreSQL forms of a SELECT that neither the metadata database (HSQLDB) nor the BI
 * server takes, in place:
 * <ul>
 *     <li>parameters <code>$n</code> become JDBC parameters <code>?</code> (index n);</li>
 *     <li>casts <code>x::type</code> become <code>CAST(x AS type)</code>, and PostgreSQL type names
 *     (int4, bool, text, name, oid, ...) become SQL type names;</li>
 *     <li><code>a ILIKE b</code> becomes <code>UPPER(a) LIKE UPPER(b)</code>.</li>
 * </ul>
 * Standard SQL is left unchanged.
 */
class PgSelectRewriter extends ASelectRewriter {

  private static final Pattern PARAMETER_P = Pattern.compile("^\\$(\\d+)$");

  @Override
  public SelectBody rewrite(SelectBody sBody) throws SQLException {
    SQLUtils.rewriteExpression(new AExpressionRewriter() {
      @Override
      public Expression rewrite(Expression expr) throws SQLException {
        if (expr instanceof Column) {
          // the parser reads $n as a column named "$n"
          Column c = (Column) expr;
          Matcher m = PARAMETER_P.matcher(c.getColumnName());
          if ((c.getTable() == null || c.getTable().getName() == null) && m.matches()) {
            JdbcParameter p = new JdbcParameter();
            p.setIndex(Integer.valueOf(m.group(1)));
            return p;
          }
        } else if (expr instanceof CastExpression) {
          CastExpression cast = (CastExpression) expr;
          cast.setUseCastKeyword(true);
          ColDataType type = cast.getType();
          String typeString = type.getDataType();
          if (type.getArgumentsStringList() != null && type.getArgumentsStringList().size() > 0) {
            typeString += "(" + String.join(",", type.getArgumentsStringList()) + ")";
          }
          JdbcDataType jdt;
          try {
            jdt = PgType.parseJdbcDataType(typeString);
          } catch (SQLException e) {
            try {
              // a plain PostgreSQL type name that the pattern of parseJdbcDataType does not read (oid)
              jdt = PgType.fromName(typeString).toJdbcType();
            } catch (IllegalArgumentException notPgType) {
              // not a type name of PostgreSQL nor of the driver, left to the server
              return cast;
            }
          }
          if (!jdt.getTypeName().equalsIgnoreCase(type.getDataType())) {
            cast.setType(SQLUtils.convertToSqlDataType(jdt));
          }
        } else if (expr instanceof LikeExpression && ((LikeExpression) expr).isCaseInsensitive()) {
          LikeExpression like = (LikeExpression) expr;
          like.setCaseInsensitive(false);
          like.setLeftExpression(upper(like.getLeftExpression()));
          like.setRightExpression(upper(like.getRightExpression()));
        }
        return expr;
      }
    }, sBody);
    return sBody;
  }

  private static Function upper(Expression expr) {
    Function f = new Function();
    f.setName("UPPER");
    f.setParameters(new ExpressionList(Arrays.asList(expr)));
    return f;
  }
}
