package com.norrirex.jdbc;
import java.sql.SQLException;
import java.util.List;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SubSelect;

public class SQLUtils {
	private interface KeywordHelper {
		String normalizeName();
		JdbcDataType getReturnType() throws SQLException;
	}

	public static Column getFirstColumn(PlainSelect ps, String dummyLinkColumn) {
		try {
			List<Column> columns = getRefColumns(ps);
			for (Column column : columns) {
				 String columnName = column.getColumnName();
				 if (!columnName.toUpperCase().equals(dummyLinkColumn)) {
					 return column;
				 }
			}
			FromItem fromItem = ps.getFromItem();
			if (fromItem instanceof SubSelect) {
				SubSelect subSelect = (SubSelect) fromItem;
				return getFirstColumn((PlainSelect) subSelect.getSelectBody(), dummyLinkColumn);
			}
			return null;
		} catch (SQLException e) {
			return null;
		}
	}

	public static String getFirstColumnAlias(PlainSelect ps, String dummyLinkColumn) {
		try {
			List<Column> columns = getRefColumns(ps);
			for (Column column : columns) {
				 String columnName = column.getColumnName();
				 if (!columnName.toUpperCase().equals(dummyLinkColumn)) {
		                for (SelectItem si : ps.getSelectItems()) {
		                    if (si instanceof SelectExpressionItem) {
		                        SelectExpressionItem sei = (SelectExpressionItem) si;
		                        if (sei.getExpression () instanceof Column) {
		                            Column siColumn = (Column)sei.getExpression ();
		                            if (columnName.equals (siColumn.getColumnName ())) {
		                                return sei.getAlias ().getName ();
		                            }
		                        }
		                    }
		                }
		            }
			}
			FromItem fromItem = ps.getFromItem();
			if (fromItem instanceof SubSelect) {
				SubSelect subSelect = (SubSelect) fromItem;
				return getFirstColumnAlias((PlainSelect) subSelect.getSelectBody(), dummyLinkColumn);
			}
			return "";
		} catch (SQLException e) {
			return "";
		}
	}

	public static boolean isSelectingFromSubSelect(PlainSelect ps) {
		FromItem fromItem = ps.getFromItem();
		if (fromItem instanceof SubSelect) {
			return true;
		}
		return false;
	}
}
