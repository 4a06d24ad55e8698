/*
 * Defines one step that maps a parsed select body to a possibly different select body.
 */
package com.norrirex.jdbc;

import java.sql.SQLException;

import net.sf.jsqlparser.statement.select.SelectBody;

public interface ISelectRewriter {
  SelectBody rewrite(SelectBody select) throws SQLException;
}
