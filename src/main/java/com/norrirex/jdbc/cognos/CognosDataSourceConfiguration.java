/*
 * Holds the Cognos connection configuration: a Server with its gateway, dispatchers and options,
 * its Database entries with their data source connections, and a Settings map of named options.
 * Each type fills itself from a DOM element through load, so parsing runs from the server element
 * down to its nested elements. Version-dependent defaults are applied during loading.
 * getSettingCopy checks a connection's properties against the loaded server and returns a new
 * Server narrowed to the one requested database. Settings normalizes values when they are stored
 * and supplies defaults when they are read.
 */
package com.norrirex.jdbc.cognos;

import com.norrirex.cognos.DispatcherAuthentication;
import com.norrirex.jdbc.JdbcDataSourceConfiguration;
import com.norrirex.jdbc.JdbcDriver;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Cognos specific implementation of {@link JdbcDataSourceConfiguration}. This class introduces additional
 * configurations for Cognos.
 *
 */
public abstract class CognosDataSourceConfiguration {

    /**
     * Server-level Cognos options layered on the generic JDBC server; the field initializers are
     * the defaults for a Server built with the no-argument constructor, and load overwrites most
     * of them.
     */
    public static class Server extends JdbcDataSourceConfiguration.Server {
        private URL gateway = null;
        private List<URL> dispatchers = new ArrayList<URL>();
        private String namespace = null;
        /**
         * Fallback authentication class; load also restores this name whenever the
         * authenticationClass attribute is blank.
         */
        private String authenticationClass = DispatcherAuthentication.class.getName();
        /**
         * Kept as a string; load picks "MODEL" instead only when the configuration version is
         * exactly 3.0.
         */
        private String mapSchemaFrom = "PACKAGE";
        private boolean prependFolderName = false;
        /**
         * Not a constructor parameter, so the full constructor leaves this at "CALCULATIONS"; load
         * always replaces it with a version-dependent value.
         */
        private String calculationsTableName = "CALCULATIONS";
        private Settings settings = new Settings();

        public Server() {
            super();
            this.type = JdbcDriver.ServerType.Cognos;
        }

        /**
         * The type is fixed to Cognos through super, so callers cannot pass another server type.
         */
        public Server(String name, URL gateway, List<URL> dispatchers, String namespace, String authenticationClass, String mapSchemaFrom,
                boolean autoReconnect, boolean prependFolderName, Settings settings, List<Database> databases) {
            super(name, JdbcDriver.ServerType.Cognos, autoReconnect, databases);
            setGateway(gateway);
            setDispatchers(dispatchers);
            setNamespace(namespace);
            setAuthenticationClass(authenticationClass);
            setMapSchemaFrom(mapSchemaFrom);
            setAutoReconnect(autoReconnect);
            setPrependFolderName(prependFolderName);
            setSettings(settings);
        }

        public URL getGateway() {
            return gateway;
        }

        public void setGateway(URL gateway) {
            this.gateway = gateway;
        }

        public List<URL> getDispatchers() {
            // Returns a read-only view over the internal list, so callers cannot change the
            // dispatchers, but the view reflects later setDispatchers calls.
            return Collections.unmodifiableList(dispatchers);
        }

        /**
         * Copies the given URLs into the owned list rather than keeping the caller's list; null
         * leaves the list empty.
         */
        public void setDispatchers(List<URL> dispatchers) {
            this.dispatchers.clear();
            if (null != dispatchers) {
                this.dispatchers.addAll(dispatchers);
            }
        }

        public String getNamespace() {
            return namespace;
        }

        public void setNamespace(String namespace) {
            this.namespace = namespace;
        }

        /**
         * The accessors below are package-private, so these options are set through load, the
         * constructor or code in this package.
         */
        String getAuthenticationClass() {
            return authenticationClass;
        }

        void setAuthenticationClass(String authenticationClass) {
            this.authenticationClass = authenticationClass;
        }

        String getMapSchemaFrom() {
            return mapSchemaFrom;
        }

        void setMapSchemaFrom(String mapSchemaFrom) {
            this.mapSchemaFrom = mapSchemaFrom;
        }

        public String getCalculationsTableName() {
            return calculationsTableName;
        }

        public void setCalculationsTableName(String calculationsTableName) {
            this.calculationsTableName = calculationsTableName;
        }

        boolean getPrependFolderName() {
            return prependFolderName;
        }

        void setPrependFolderName(boolean prependFolderName) {
            this.prependFolderName = prependFolderName;
        }

        public Settings getSettings() {
            return settings;
        }

        public void setSettings(Settings settings) {
            this.settings = settings;
        }

        @Override
        public void load(Element eSvr, BigDecimal version) {
            // The base class is loaded first, then the Cognos attributes are read from the same
            // server element.
            super.load(eSvr, version);

            // DOM getAttribute returns an empty string for a missing attribute, so trim is safe; a
            // blank value leaves the current gateway unchanged instead of clearing it.
            String str = eSvr.getAttribute("gateway").trim();
            if (0 != str.length()) {
                try {
                    setGateway(new URL(str));
                } catch (MalformedURLException e) {
                    throw new IllegalArgumentException(String.format("Invalid gateway URL %s.", str), e);
                }
            }

            str = eSvr.getAttribute("dispatcher");
            dispatchers.clear();
            for (String s : str.split(",")) {
                s = s.trim();
                if (0 != s.length()) {
                    try {
                        dispatchers.add(new URL(s));
                    } catch (MalformedURLException e) {
                        // The list was already cleared and may hold the URLs parsed before the bad
                        // entry when this exception leaves load.
                        throw new IllegalArgumentException(String.format("Invalid dispatcher URL %s.", s), e);
                    }
                }
            }

            // Stored exactly as read, untrimmed and without a blank check, under the attribute
            // name "namespaces".
            str = eSvr.getAttribute("namespaces");
            namespace = str;

            str = eSvr.getAttribute("authenticationClass");
            str = (null == str || 0 == str.trim().length()) ? DispatcherAuthentication.class.getName() : str;
            setAuthenticationClass(str);

            str = eSvr.getAttribute("calculationsTableName");
            // A non-blank attribute wins after trimming; otherwise the version chooses: 3.1 or
            // lower gives "_CALCULATIONS_", 3.5 gives "AAA_CALCULATIONS", 4.1 gives
            // "CALCULATIONS".
            str = (null != str && 0 < str.trim().length()) ? str.trim() : version.doubleValue() <= 3.1 ? "_CALCULATIONS_" : version.doubleValue() <= 4.0 ? "AAA_CALCULATIONS" : "CALCULATIONS";
            str = (null == str || 0 == str.trim().length()) ? (version.doubleValue() >= 3.2 ? "AAA_CALCULATIONS" : "_CALCULATIONS_") : str.trim();
            setCalculationsTableName(str);

            str = eSvr.getAttribute("mapSchemaFrom");
            if (null == str || 0 == str.trim().length()) {
                // The version is compared as a double, so 3.00 selects "MODEL" while 3.1 selects
                // "PACKAGE".
                str = (3. == version.doubleValue()) ? "MODEL" : "PACKAGE";
            }
            setMapSchemaFrom(str.trim());

            str = eSvr.getAttribute("prependFolderName");
            str = (null == str || 0 == str.trim().length()) ? "false" : str.trim();
            // Any value other than "true" in any letter case, including "yes" or "1", results in
            // false.
            prependFolderName = "true".equalsIgnoreCase(str);

            // A fresh Settings replaces the old one, so earlier values are dropped; its load
            // collects every descendant setting element of the server element, at any depth.
            settings = new Settings();
            settings.load(eSvr);
        }

        /**
         * Validates the connection properties UID, PWD, Namespace and Database and returns a new
         * Server holding only the requested database; any failure is reported as SQLException.
         */
        @Override
        public Server getSettingCopy(TreeMap<String, String> info) throws SQLException {
            String namespace = null;

            String uid = info.get("UID");
            String pwd = info.get("PWD");

            // Credentials and the namespace are checked only when this server has a namespace
            // configured; otherwise the copy gets a null namespace.
            if (null != this.namespace) {
                namespace = info.get(CognosDriver.PROP_NAMESPACE);
                if (null == namespace) {
                    throw new SQLException(String.format("Missing property '%s'.", CognosDriver.PROP_NAMESPACE));
                }
                // The match ignores case, and the copy then takes this server's spelling, so
                // "SALES" against a configured "Sales" yields "Sales".
                if (!this.namespace.equalsIgnoreCase(namespace)) {
                    throw new SQLException(String.format("Invalid namespace '%s'.", namespace));
                }
                namespace = this.namespace;
                if (null == uid || 0 == uid.trim().length()) {
                    throw new SQLException(String.format("%s is empty.", "UID"));
                }
                if (null == pwd || 0 == pwd.trim().length()) {
                    throw new SQLException(String.format("%s is empty.", "PWD"));
                }
            }

            String databaseName = info.get("Database");
            if (null == databaseName) {
                throw new SQLException(String.format("Missing property '%s'.", "Database"));
            }
            // A null lookup result is reported as an invalid name; the cast assumes databases
            // stored here are Cognos databases.
            Database database = (Database) getDatabase(databaseName);
            if (null == database) {
                throw new SQLException(String.format("Invalid database name '%s'.", databaseName));
            }

            Server copy = new Server();
            copy.setName(this.name);
            copy.setAutoReconnect(autoReconnect);
            copy.setGateway(gateway);
            // The dispatcher list is copied, but the Settings instance below is shared between
            // this server and the copy, so changing one copy's settings affects the other.
            copy.setDispatchers(new ArrayList<URL>(dispatchers));
            copy.setAuthenticationClass(authenticationClass);
            copy.setMapSchemaFrom(mapSchemaFrom);
            copy.setPrependFolderName(prependFolderName);
            copy.setCalculationsTableName(calculationsTableName);
            copy.setSettings(settings);
            copy.setNamespace(namespace);
            // Arrays.asList gives a fixed-size single-element list of the chosen database.
            copy.setDatabases(Arrays.asList(database));

            return copy;
        }
    }

    /**
     * A Cognos database entry: the package path and data source connections come from XML, while
     * modelPath and routingSrvGroup are only set through their setters.
     */
    public static class Database extends JdbcDataSourceConfiguration.Database {
        private String package_ = null;
        /**
         * Transient fields are skipped by Java serialization, so a deserialized Database has null
         * here.
         */
        private transient String modelPath = null;
        private transient String routingSrvGroup = null;
        private List<DataSourceConnection> dataSourceConnections = new ArrayList<DataSourceConnection>();

        public Database() {
            super();
        }

        public Database(String name, String packagePath, List<DataSourceConnection> dscs, List<JdbcDataSourceConfiguration.ReportFolder> rptFolders) {
            super(name, rptFolders);
            this.package_ = packagePath;
            setDataSourceConnections(dscs);
        }

        public String getPackage() {
            return package_;
        }

        public void setPackage(String packagePath) {
            this.package_ = packagePath;
        }

        public String getModelPath() {
            return modelPath;
        }

        public void setModelPath(String modelPath) {
            this.modelPath = modelPath;
        }

        public String getRoutingSrvGroup() {
            return routingSrvGroup;
        }

        public void setRoutingSrvGroup(String routingSrvGroup) {
            this.routingSrvGroup = routingSrvGroup;
        }

        public List<DataSourceConnection> getDataSourceConnections() {
            return Collections.unmodifiableList(dataSourceConnections);
        }

        public void setDataSourceConnections(List<DataSourceConnection> dataSourceConnections) {
            this.dataSourceConnections.clear();
            // ArrayList.addAll throws NullPointerException on a null argument, so callers must
            // pass a list, possibly empty.
            this.dataSourceConnections.addAll(dataSourceConnections);
        }

        @Override
        public void load(Element eDb, BigDecimal version) {
            super.load(eDb, version);

            String str = eDb.getAttribute("package");
            setPackage(str);

            dataSourceConnections.clear();
            // getElementsByTagName matches all descendants, so dataSourceConnection elements
            // nested at any depth under the database element are collected, in document order.
            NodeList nlDataSourceConnections = eDb.getElementsByTagName("dataSourceConnection");
            for (int i = 0; i < nlDataSourceConnections.getLength(); i++) {
                Element eDSC = (Element) nlDataSourceConnections.item(i);
                DataSourceConnection dsc = new DataSourceConnection();
                dsc.load(eDSC);
                dataSourceConnections.add(dsc);
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Only double quotes are escaped for the attributes; name and package must be non-null
            // or replaceAll throws NullPointerException.
            sb.append(String.format("<database name=\"%s\" package=\"%s\">", name.replaceAll("\"", "&quot;"), package_.replaceAll("\"", "&quot;")));
            for (DataSourceConnection dsConn : dataSourceConnections) {
                // Nested items are appended using their own toString output as-is.
                sb.append(dsConn.toString());
            }
            for (JdbcDataSourceConfiguration.ReportFolder f : reportFolders) {
                sb.append(f.toString());
            }
            sb.append("</database>");

            return sb.toString();
        }
    }

    /**
     * Identifies a data source connection by its path; equality and hashing ignore letter case.
     */
    public static class DataSourceConnection {
        private String path = null;

        public DataSourceConnection() {
            super();
        }

        public DataSourceConnection(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void load(Element eDSC) {
            // A missing path attribute gives an empty string, not null.
            setPath(eDSC.getAttribute("path"));
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The path is uppercased before hashing to stay consistent with equalsIgnoreCase in
            // equals, so "/a/B" and "/A/b" share a hash code.
            result = prime * result + ((path == null) ? 0 : path.toUpperCase().hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DataSourceConnection other = (DataSourceConnection) obj;
            if (path == null) {
                if (other.path != null)
                    return false;
            } else if (!path.equalsIgnoreCase(other.path))
                return false;
            return true;
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName() + " [path=" + path + "]";
        }
    }

    /**
     * Named options stored as strings; set validates and normalizes each known name, and get
     * returns the stored value or a default.
     */
    public static class Settings {
        /**
         * Only these names are accepted by set; any other name makes set throw
         * IllegalArgumentException.
         */
        static final String CSV_ENCODING = "RSVP.CSV.ENCODING";
        static final String CSV_DELIMITER = "RSVP.CSV.DELIMITER";
        static final String CSV_QUALIFIER = "RSVP.CSV.QUALIFIER";
        static final String CSV_TERMINATOR = "RSVP.CSV.TERMINATOR";
        static final String PC_ROOT_LEVEL = "DSC.PC.ROOT_LEVEL";
        static final String PC_CATEGORY_CODE = "DSC.PC.CATEGORY_CODE";
        static final String PC_LONG_NAME = "DSC.PC.LONG_NAME";
        static final String PC_SHORT_NAME = "DSC.PC.SHORT_NAME";
        static final String PC_MEMBER_DESCRIPTION = "DSC.PC.MEMBER_DESCRIPTION";
        static final String DC_ROOT_LEVEL = "DSC.DC.ROOT_LEVEL";
        static final String DC_KEY = "DSC.DC.KEY";
        static final String DC_MEMBER_DESCRIPTION = "DSC.DC.MEMBER_DESCRIPTION";
        static final String TM_ROOT_LEVEL = "DSC.TM.ROOT_LEVEL";
        static final String TM_LEAF_LEVEL = "DSC.TM.LEAF_LEVEL";
        static final String TM_NAME = "DSC.TM.NAME";
        static final String TM_NAME_LIST = "DSC.TM.NAME_LIST";
        static final String TM_REGEX_LIST = "DSC.TM.REGEX_LIST";
        static final String TM_SUPPORT_UNNAMED_LEVELS = "DSC.TM.SUPPORT_UNNAMED_LEVELS";
        static final String TM_NUMBER_OF_LEVELS = "DSC.TM.NUMBER_OF_LEVELS";
        static final String OO_HIDE_PROMPTS_AND_FILTERS = "DSC.OO.HIDE_PROMPTS_AND_FILTERS";

        /**
         * Keys are compared ignoring case, although set and get also uppercase names themselves.
         */
        private TreeMap<String, String> props = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        final String get(String name) {
            name = name.trim().toUpperCase();
            String value = props.get(name);
            // A blank stored value counts as absent, so the default below is used.
            value = (null == value || 0 == value.trim().length()) ? null : value.trim();
            if (null == value) {
                if (CSV_ENCODING.equals(name)) {
                    value = "UTF-16LE";

                } else if (CSV_DELIMITER.equals(name)) {
                    value = "\t";

                } else if (CSV_TERMINATOR.equals(name)) {
                    value = "\n";

                } else if (CSV_QUALIFIER.equals(name)) {
                    value = "\"";

                } else if (PC_ROOT_LEVEL.equals(name) || PC_CATEGORY_CODE.equals(name) || PC_LONG_NAME.equals(name) || PC_SHORT_NAME.equals(name) || PC_MEMBER_DESCRIPTION.equals(name) || DC_ROOT_LEVEL.equals(name) || DC_KEY.equals(name) || DC_MEMBER_DESCRIPTION.equals(name) || TM_ROOT_LEVEL.equals(name) || TM_LEAF_LEVEL.equals(name) || TM_NAME.equals(name) || TM_SUPPORT_UNNAMED_LEVELS.equals(name) || OO_HIDE_PROMPTS_AND_FILTERS.equals(name)) {
                    value = "false";

                } else if (TM_NUMBER_OF_LEVELS.equals(name)) {
                    value = "0";

                } else if (TM_NAME_LIST.equals(name) || TM_REGEX_LIST.equals(name)) {
                    // Names not listed here, when absent, make get return null.
                    value = "";

                }
            } else {
                if (CSV_DELIMITER.equals(name)) {
                    // "TAB" in any letter case maps to a tab; any other delimiter is returned as
                    // stored, already uppercased by set.
                    if ("TAB".equalsIgnoreCase(value)) {
                        value = "\t";
                    }
                } else if (CSV_TERMINATOR.equals(name)) {
                    // These comparisons are case-sensitive but safe because set uppercased the
                    // value, so a stored "crlf" is returned as "\r\n"; any other terminator text
                    // throws.
                    if ("CRLF".equals(value)) {
                        value = "\r\n";
                    } else if ("LFCR".equals(value)) {
                        value = "\n\r";
                    } else if ("CR".equals(value)) {
                        value = "\r";
                    } else if ("LF".equals(value)) {
                        value = "\n";
                    } else {
                        throw new IllegalArgumentException(String.format("Invalid %s value %s.", CSV_TERMINATOR, value));
                    }
                }
            }
            return value;
        }

        /**
         * Normalizes the value by the kind of setting, then stores it, or removes the key when the
         * result is blank.
         */
        final void set(String name, String value) {
            name = name.trim().toUpperCase();

            if (CSV_ENCODING.equals(name) || CSV_DELIMITER.equals(name) || CSV_TERMINATOR.equals(name) || CSV_QUALIFIER.equals(name)) {
                // CSV values are trimmed and uppercased, so an encoding "utf-8" is stored as
                // "UTF-8"; a null value here throws NullPointerException.
                value = value.trim().toUpperCase();

            } else if (PC_ROOT_LEVEL.equals(name) || PC_CATEGORY_CODE.equals(name) || PC_LONG_NAME.equals(name) || PC_SHORT_NAME.equals(name) || PC_MEMBER_DESCRIPTION.equals(name) || DC_ROOT_LEVEL.equals(name) || DC_KEY.equals(name) || DC_MEMBER_DESCRIPTION.equals(name) || TM_ROOT_LEVEL.equals(name) || TM_LEAF_LEVEL.equals(name) || TM_NAME.equals(name) || TM_SUPPORT_UNNAMED_LEVELS.equals(name) || OO_HIDE_PROMPTS_AND_FILTERS.equals(name)) {
                // Flags are stored as "true" or "false"; null or any text other than "true" gives
                // "false", which is non-blank and therefore kept.
                value = String.valueOf("true".equalsIgnoreCase(value));

            } else if (TM_NUMBER_OF_LEVELS.equals(name)) {
                // A blank value trims to empty and is removed below, so get then falls back to
                // "0".
                value = (null == value) ? "0" : value.trim();

            } else if (TM_NAME_LIST.equals(name) || TM_REGEX_LIST.equals(name)) {
                value = (null == value) ? "" : value.trim();

            } else {
                throw new IllegalArgumentException(String.format("Unknown setting name '%s'.", name));
            }

            if (null != value && 0 != value.trim().length()) {
                props.put(name, value);
            } else {
                // Removing rather than storing an empty string lets get supply its default.
                props.remove(name);
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : props.entrySet()) {
                // Emits one setting element per stored key in case-insensitive key order, with
                // names uppercased and double quotes escaped.
                sb.append(String.format("<setting name=\"%s\" value=\"%s\"/>", e.getKey().replaceAll("\"", "&quot;"), e.getValue().replaceAll("\"", "&quot;")));
            }
            return sb.toString();
        }

        public void load(Element eDb) {
            // Matches setting elements at any depth under the given element.
            NodeList nlSettings = eDb.getElementsByTagName("setting");
            for (int i = 0; i < nlSettings.getLength(); i++) {
                Element eSetting = (Element) nlSettings.item(i);
                // A missing name attribute yields an empty string, which set rejects with
                // IllegalArgumentException, aborting the load.
                String name = eSetting.getAttribute("name");
                String value = eSetting.getAttribute("value");
                set(name, value);
            }
        }
    }
}
