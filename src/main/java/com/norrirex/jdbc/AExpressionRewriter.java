/*
 * Base for expression rewriters. Subclasses implement rewrite(Expression), while the subquery and
 * EXISTS forms pass the select body and this rewriter to SQLUtils.rewriteExpression.
 */
package com.norrirex.jdbc;

import java.sql.SQLException;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.statement.select.SubSelect;

public abstract class AExpressionRewriter {
  public SubSelect rewrite(SubSelect ss)
      throws SQLException {
    SQLUtils.rewriteExpression(this, ss.getSelectBody());
    return ss;
  }

  public Expression rewrite(ExistsExpression exists)
      throws SQLException {
    // The cast throws ClassCastException if the right side of the EXISTS is not a SubSelect.
    SubSelect ss = (SubSelect) exists.getRightExpression();
    exists.setRightExpression(rewrite(ss));
    return exists;
  }
  
  public abstract Expression rewrite(Expression expr)
      throws SQLException;
}
