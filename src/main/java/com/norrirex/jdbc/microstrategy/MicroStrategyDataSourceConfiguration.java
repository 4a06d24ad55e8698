package com.norrirex.jdbc.microstrategy;

import com.norrirex.jdbc.JdbcDataSourceConfiguration;
import com.norrirex.jdbc.JdbcDriver;
import com.norrirex.jdbc.microstrategy.MicroStrategyDriver.LoginMode;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * MicroStrategy data source configuration (server and database).
 */
public abstract class MicroStrategyDataSourceConfiguration {

	/** Path separator. */
	public static final String PATH_SEPARATOR = " > ";

	/**
	 * MicroStrategy server.
	 */
	public static class Server extends JdbcDataSourceConfiguration.Server {

		/** Hostname. */
		private String host = null;

		/** TCP port. */
		private int port = 0;

		/** Accepted login modes. */
		private List<LoginMode> loginModes = new ArrayList<>();

		public Server() {
			this.type = JdbcDriver.ServerType.MicroStrategy;
		}

		/**
		 * Constructs server with user-defined {@code name}, host name
		 * ({@code host}) and port ({@code port}),
		 * login modes ({@code loginModes}), auto reconnect flag and
		 * databases ({@code databases}).
		 *
		 * @param name - server name.
		 * @param host - host name.
		 * @param port - host port.
		 * @param loginModes - login modes.
		 * @param autoReconnect - auto reconnect flag.
		 * @param databases - databases.
		 */
		public Server(String name, String host, int port, List<LoginMode> loginModes,
				boolean autoReconnect, List<Database> databases) {
			super(name, JdbcDriver.ServerType.MicroStrategy, autoReconnect, databases);
			this.host = host;
			this.port = port;
			setLoginModes(loginModes);
		}

		/**
		 * @return host name.
		 */
		public String getHost() { return host; }
		/**
		 * Sets host name to {@code host}.
		 * @param host - host name.
		 */
		public void setHost(String host) { this.host = host; }

		/**
		 * @return host port.
		 */
		public int getPort() { return port; }
		/**
		 * Sets host port to {@code port}.
		 * @param port - host port.
		 */
		public void setPort(int port) { this.port = port; }

		/**
		 * @return unmodifiable view of login mode list.
		 */
		public List<LoginMode> getLoginModes() { return Collections.unmodifiableList(loginModes); }
		/**
		 * Sets login modes from {@code loginModes} (copies the list).
		 * @param loginModes - login modes.
		 */
		public void setLoginModes(List<LoginMode> loginModes) {
			this.loginModes.clear();
			if (loginModes != null) this.loginModes.addAll(loginModes);
		}

		@Override
		public void load(Element eSvr, BigDecimal version) {
			super.load(eSvr, version);
			String hostAndPort = eSvr.getAttribute("host");
			int idx = hostAndPort.lastIndexOf(':');
			if (idx == -1)
				setHost(hostAndPort);
			else {
				setHost(hostAndPort.substring(0, idx));
				setPort(Integer.parseInt(hostAndPort.substring(idx + 1)));
			}
			String loginModesStr = eSvr.getAttribute("loginModes");
			String [] tmp = loginModesStr.split(",");
			loginModes.clear();
			for (String s : tmp) {
				s = s.trim();
				if (s.length() == 0) continue;
				try {
					LoginMode m = LoginMode.valueOf(s.toUpperCase());
					loginModes.add(m);
				}catch(IllegalArgumentException e) {
					throw new IllegalArgumentException(String.format("Invalid loginMode '%s'.", s));
				}
			}
		}

		@Override
		public Server getSettingCopy(TreeMap<String,String> info) throws SQLException {

			String loginModeStr = info.get(MicroStrategyDriver.PROP_LOGIN_MODE);
			String uid = info.get("UID");
			String pwd = info.get("PWD");
			if (loginModeStr == null)
				throw new SQLException(String.format("Missing property '%s'.",  MicroStrategyDriver.PROP_LOGIN_MODE));
			LoginMode loginMode = null;
			try {
				loginMode = LoginMode.valueOf(loginModeStr.toUpperCase());
			}catch(IllegalArgumentException e) {
				throw new SQLException(String.format("Invalid loginMode '%s'.", loginModeStr));
			}
			if (!loginModes.contains(loginMode))
				throw new SQLException(String.format("Invalid loginMode '%s'.", loginModeStr));
			if (uid == null || uid.trim().length() == 0)
				throw new SQLException(String.format("%s is empty.", "UID"));
			if (pwd == null || pwd.trim().length() == 0)
				throw new SQLException(String.format("%s is empty.", "PWD"));

			String databaseStr = info.get("Database");
			if (databaseStr == null)
				throw new SQLException(String.format("Missing property '%s'.", "Database"));
			Database database = (Database) getDatabase(databaseStr);
			if (database == null) {
				throw new SQLException(String.format("Invalid database name '%s'.", databaseStr));
			}

			Server copy = new Server();
			copy.setName(name);
			copy.setAutoReconnect(autoReconnect);
			copy.setHost(host);
			copy.setPort(port);
			copy.setLoginModes(Arrays.asList(loginMode));
			copy.setDatabases(Arrays.asList(database));

			return copy;
		}

		/**
		 * @param loginMode - login mode name (case insensitive).
		 * @return matching accepted login mode or {@code null}.
		 */
		public LoginMode getLoginMode(String loginMode) {
			for (LoginMode m : loginModes) {
				if (m.name().equalsIgnoreCase(loginMode)) {
					return m;
				}
			}
			return null;
		}
	}

	/**
	 * MicroStrategy database references MicroStrategy project.
	 */
	public static class Database extends JdbcDataSourceConfiguration.Database {
		/** Corresponding project name. */
		private String project = null;

		public Database() {}

		/**
		 * Constructs database with user-defined {@code name},
		 * {@code project} and report folders ({@code rptFolders}) paths.
		 * @param name - database name.
		 * @param project - project name.
		 * @param rptFolders - report folder paths.
		 */
		public Database(String name, String project, List<JdbcDataSourceConfiguration.ReportFolder> rptFolders) {
			super(name, rptFolders);
			this.project = project;
		}

		/**
		 * @return project name.
		 */
		public String getProject() {
			return project;
		}
		/**
		 * Sets project name to {@code project}.
		 * @param project - project name.
		 */
		public void setProject(String project) {
			this.project = project;
		}

		/**
		 * Loads database from XML node {@code eDb}.
		 * @param eDb - database XML node.
		 * @param version - JDBC configuration version.
		 */
		@Override
		public void load(Element eDb, BigDecimal version) {
			super.load(eDb, version);
			this.setProject(eDb.getAttribute("project"));
			for (JdbcDataSourceConfiguration.ReportFolder fld : reportFolders) {
				StringBuilder sb = new StringBuilder();
				String [] tmp = fld.getPath().trim().replaceAll("&quot;", "\"").split(">");
				for (String s : tmp)
					sb.append(s.trim()).append(PATH_SEPARATOR);
				sb.delete(sb.length() - PATH_SEPARATOR.length(), sb.length());
				fld.setPath(sb.toString());
			}
		}
	}
}
