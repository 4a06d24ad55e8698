/*
 * Resolves and validates the login mode, credentials and database for a MicroStrategy connection
 * from URL properties. When LoginMode or Database is absent, it falls back to the first login mode
 * and first database in the server configuration. Every check runs on local variables, and the
 * inherited fields are assigned only at the end, so a rejected setting throws SQLException without
 * leaving a half-filled object. toString renders the settings as an XML-like element.
 */
package com.norrirex.jdbc.microstrategy;

import com.norrirex.jdbc.JdbcConnectionSettings;
import com.norrirex.jdbc.microstrategy.MicroStrategyDriver.LoginMode;

import java.sql.SQLException;
import java.util.TreeMap;

/**
 * MicroStrategy specific connection settings.
 */
public class MicroStrategyConnectionSettings extends JdbcConnectionSettings<MicroStrategyDataSourceConfiguration.Server, MicroStrategyDataSourceConfiguration.Database> {

	/** MicroStrategy login mode. */
	private LoginMode loginMode = null;

	/**
	 * Constructs {@link MicroStrategyConnectionSettings} using {@code server} and {@code info} properties.
	 * @param server - MicroStrategy server configuration.
	 * @param info - connection URL properties.
	 * @throws SQLException
	 */
	public MicroStrategyConnectionSettings(MicroStrategyDataSourceConfiguration.Server server, TreeMap<String,String> info) throws SQLException {
		String tmpLMStr = info.get("LoginMode");
		// This fallback takes the first entry of the server's login mode list, so that list must
		// not be empty when the property is missing.
		tmpLMStr = (tmpLMStr != null) ? tmpLMStr : server.getLoginModes().get(0).name();
		LoginMode tmpLM = null;
		try {
			// Upper-casing makes the property match enum constant names regardless of case, and an
			// unknown name becomes an SQLException instead of an IllegalArgumentException.
			tmpLM = LoginMode.valueOf(tmpLMStr.toUpperCase());
		}catch(IllegalArgumentException e) {
			throw new SQLException(String.format("Invalid loginMode '%s'.", tmpLMStr));
		}
		// A mode that is a valid enum constant is still rejected if the server does not list it as
		// allowed.
		if (!server.getLoginModes().contains(tmpLM))
			throw new SQLException(String.format("Invalid loginMode '%s'.", tmpLMStr));

		String tmpUid = null, tmpPwd = null;
		tmpUid = info.get("UID");
		tmpPwd = info.get("PWD");
		// Values made only of whitespace count as empty, but the untrimmed strings are the ones
		// stored.
		if (tmpUid == null || tmpUid.trim().length() == 0)
			throw new SQLException(String.format("%s is empty.", "UID"));
		if (tmpPwd == null || tmpPwd.trim().length() == 0)
			throw new SQLException(String.format("%s is empty.", "PWD"));
		
		String tmpDbName = info.get("Database");
		tmpDbName = tmpDbName != null ? tmpDbName : server.getDatabases().get(0).getName();
		// A null lookup result means the name is not configured on this server. The same error
		// covers a bad explicit name and a bad fallback.
		MicroStrategyDataSourceConfiguration.Database tmpDb = (MicroStrategyDataSourceConfiguration.Database) server.getDatabase(tmpDbName);
		if (tmpDb == null) {
			throw new SQLException(String.format("Invalid database name '%s'.", tmpDbName));
		}
		
		svr = server;
		loginMode = tmpLM;
		uid = tmpUid;
		// The password is kept as bytes in the platform default charset.
		pwd = tmpPwd.getBytes();
		db = tmpDb;
	}

	/**
	 * @return MicroStrategy login mode.
	 */
	public LoginMode getLoginMode() {
		return loginMode;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Double quotes in names are replaced with &quot; so attribute values stay well-formed.
		// The password is always written as ****, and the server's own toString output is nested
		// inside the element.
		sb.append(String.format("<connectionSettings server=\"%s\" loginMode=\"%s\" UID=\"%s\" PWD=\"%s\" database=\"%s\">",
   				 svr.getName().replaceAll("\"", "&quot;"),
   				 loginMode.name().replaceAll("\"", "&quot;"),
    			 uid.replaceAll("\"", "&quot;"),
    			 "****",
    			 db.getName().replaceAll("\"", "&quot;")));
		sb.append(svr.toString());
		sb.append("</connectionSettings>");
		return sb.toString();
	}
}
