/*
 * Implements catalog procedures that hand one result set back through the first slot of an output
 * array. sp_tables picks one of four queries: three special wildcard argument forms list only
 * database names, schema names or table type names, and any other form builds a filtered object
 * listing. sp_pkeys and sp_fkeys ignore their name arguments and query typed null columns from
 * session.dual, which gives callers the expected column layout. Each method opens a Statement on
 * the caller's connection and does not close it or the result set.
 */
package com.norrirex.server.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SysProcedures {

	public static void sp_tables(Connection conn, String table_name, String table_owner, String table_qualifier, String table_type, Boolean fUsePattern, ResultSet[] results)
            throws SQLException {
        // A null flag counts as true, so the name and owner filters use like unless the caller
        // passes false.
        boolean usePattern = fUsePattern == null? true : fUsePattern;

		Statement stmt = conn.createStatement();
		String sql = null;

		// e.g., sp_tables '%', '', ''
		if ("%".equals(table_qualifier) && "".equals(table_owner) && "".equals(table_name)) {
			sql =
					"select distinct d.name as TABLE_QUALIFIER, \n"
							+ "	cast(null as nvarchar(128)) as TABLE_OWNER, \n"
							+ "	cast(null as nvarchar(128)) as TABLE_NAME, \n"
							+ "	cast(null as varchar(32)) as TABLE_TYPE, \n"
							+ "	cast(null as varchar(254)) as REMARKS \n"
							+ "from sys.databases as d \n"
							+ "where d.name <> 'model' \n"
							+ "order by 1";

		// e.g., sp_tables '', '%', ''
		} else if ("".equals(table_qualifier) && "%".equals(table_owner) && "".equals(table_name)) {
			sql =
				"select distinct cast(null as nvarchar(128)) as TABLE_QUALIFIER, \n"
				+ "	s.name as TABLE_OWNER, \n"
				+ "	cast(null as nvarchar(128)) as TABLE_NAME, \n"
				+ "	cast(null as varchar(32)) as TABLE_TYPE, \n"
				+ "	cast(null as varchar(254)) as REMARKS \n"
				+ "from sys.all_objects as o \n"
				+ "	join sys.schemas as s on (o.schema_id = s.schema_id) \n"
				+ "where o.type in ('S', 'U','V') \n"
				+ "order by 1";

		} else if ("".equals(table_qualifier) &&
                "".equals(table_owner) &&
                "".equals(table_name) &&
                "%".equals(table_type)) {
			// The system_columns rows only supply column ids 1 to 3, which the case maps to the
			// three type labels, so this form yields one row per table type.
			sql = 
				"select distinct cast(null as nvarchar(128)) as TABLE_QUALIFIER, \n"
				+ "	cast(null as nvarchar(128)) as TABLE_OWNER, \n"
				+ "	cast(null as nvarchar(128)) as TABLE_NAME, \n"
				+ "	cast(case c.column_id when 1 then 'SYSTEM TABLE' when 2 then 'TABLE' when 3 then 'VIEW' end as varchar(32)) as TABLE_TYPE, \n"
				+ "	cast(null as varchar(254)) as REMARKS \n"
				+ "from sys.system_objects as o \n"
				+ "	join sys.system_columns as c on (o.object_id = c.object_id) \n"
				+ "where o.name = 'system_columns' \n"
				+ "	and c.column_id <= 3 \n"
				+ "order by 1";
		
		} else {
			// Joining sys.databases on is_current_db = 1 gives every object the current database's
			// name as TABLE_QUALIFIER.
			StringBuilder sb = new StringBuilder();

			sb.append(
				"select d.name as TABLE_QUALIFIER, \n"
				+ "	s.name as TABLE_OWNER, \n"
				+ "	o.name as TABLE_NAME,  \n"
				+ "	cast(case o.type "
				+ "when 'S' then 'SYSTEM TABLE' "
				+ "when 'U' then 'TABLE' "
				+ "when 'V' then 'VIEW' end as varchar(32)) as TABLE_TYPE, \n"
				+ "	cast(null as varchar(254)) as REMARKS \n"
				+ "from sys.all_objects as o \n"
				+ "	join sys.schemas as s on (o.schema_id = s.schema_id) \n"
				+ "	join sys.databases as d on (d.is_current_db = 1) \n"
				+ "where ");

			// Each filter ends in "and" so the next one can follow. A null argument skips its
			// filter, but an empty string is still applied. Single quotes are doubled so the value
			// stays one SQL literal.
			if (table_name != null) {
				sb.append(String.format(
                        "o.name %s '%s' \n\tand ",
                        usePattern? "like" : "=",
                        table_name.replaceAll("'", "''")));
			}
			if (table_owner != null) {
				sb.append(String.format(
                        "s.name %s '%s' \n\tand ",
                        usePattern? "like" : "=",
                        table_owner.replaceAll("'", "''")));
			}
			// The qualifier is always compared with =, whatever usePattern says.
			if (table_qualifier != null) {
				sb.append(String.format(
                        "d.name = '%s' \n\tand ",
                        table_qualifier.replaceAll("'", "''")));
			}
			if (table_type != null) {
                String typel = "";

				// The types must appear quoted. For example, "'TABLE','VIEW'" builds "'U', 'V', ",
				// and the trailing comma and space are trimmed to 'U', 'V'. "'SYSTEM TABLE'" does
				// not also match "'TABLE'", because a space, not a quote, comes before TABLE.
				if (table_type.indexOf("'SYSTEM TABLE'") != -1) {
					typel += "'S', ";
				}
				if (table_type.indexOf("'TABLE'") != -1) {
					typel += "'U', ";
				}
				if (table_type.indexOf("'VIEW'") != -1) {
					typel += "'V', ";
				}
				// If no known type is named, the always-false 1 = 2 returns no rows instead of
				// dropping the type filter.
				if (typel.length() == 0) {
					sb.append("1 = 2 \n");
				} else {
					sb.append(String.format(
                            "o.type in (%s) \n",
                            typel.substring(0, typel.length() - 2)));
				}
			}
			// drop a dangling "and" or an empty "where" clause
			if (sb.substring(sb.length() - "\tand ".length(), sb.length()).equals("\tand ")) {
				sb.delete(sb.length() - "\tand ".length(), sb.length());
			}
			if (sb.substring(sb.length() - "where ".length(), sb.length()).equals("where ")) {
				sb.delete(sb.length() - "where ".length(), sb.length());
			}
			// Rows are ordered by type, then by qualifier, owner and name.
			sb.append("order by 4, 1, 2, 3");
			sql = sb.toString();
		}
		
		// The caller must pass an array with at least one slot.
		results[0] = stmt.executeQuery(sql);
	}

	public static void sp_pkeys(Connection conn, String table_name, String table_owner, String table_qualifier, ResultSet[] results)
			throws SQLException {
		Statement stmt = conn.createStatement();
		// The table arguments are not used, and the columns are null literals cast to fixed types.
		String sql =
				"select cast(null as nvarchar(128)) as TABLE_QUALIFIER \r\n"
						+ "    , cast(null as nvarchar(128)) as TABLE_OWNER \r\n"
						+ "    , cast(null as nvarchar(128)) as TABLE_NAME \r\n"
						+ "    , cast(null as nvarchar(128)) as COLUMN_NAME \r\n"
						+ "    , cast(null as smallint) as KEY_SEQ \r\n"
						+ "    , cast(null as nvarchar(128)) as PK_NAME \r\n"
						+ "from session.dual";

		results[0] = stmt.executeQuery(sql);
	}

	public static void sp_fkeys(
			Connection conn,
			String pktable_name,
			String pktable_owner,
			String pktable_qualifier,
			String fktable_name,
			String fktable_owner,
			String fktable_qualifier,
			ResultSet[] results)
			throws SQLException {
		Statement stmt = conn.createStatement();
		// Like sp_pkeys, this returns fourteen typed null columns and does not read any of its key
		// or table arguments.
		String sql =
				"select cast(null as nvarchar(128)) as PKTABLE_QUALIFIER \r\n"
						+ "    , cast(null as nvarchar(128)) as PKTABLE_OWNER \r\n"
						+ "    , cast(null as nvarchar(128)) as PKTABLE_NAME \r\n"
						+ "    , cast(null as nvarchar(128)) as PKCOLUMN_NAME \r\n"
						+ "    , cast(null as nvarchar(128)) as FKTABLE_QUALIFIER \r\n"
						+ "    , cast(null as nvarchar(128)) as FKTABLE_OWNER \r\n"
						+ "    , cast(null as nvarchar(128)) as FKTABLE_NAME \r\n"
						+ "    , cast(null as nvarchar(128)) as FKCOLUMN_NAME \r\n"
						+ "    , cast(null as smallint) as KEY_SEQ \r\n"
						+ "    , cast(null as smallint) as UPDATE_RULE\r\n"
						+ "    , cast(null as smallint) as DELETE_RULE\r\n"
						+ "    , cast(null as nvarchar(128)) as FK_NAME \r\n"
						+ "    , cast(null as nvarchar(128)) as PK_NAME \r\n"
						+ "    , cast(null as smallint) as DEFERRABILITY \r\n"
						+ "from session.dual";

		results[0] = stmt.executeQuery(sql);
	}
}
