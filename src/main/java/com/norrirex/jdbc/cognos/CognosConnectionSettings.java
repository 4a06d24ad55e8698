/*
 * Builds and validates the settings for one Cognos connection from a server configuration and a
 * map of connection properties. The constructor checks the user ID first. It then needs either a
 * passport or token, or a namespace and password pair, plus an optional numeric statement timeout
 * and the target database, and throws SQLException on the first failure. Values are written to the
 * inherited fields only after every check passes. The namespace is added to the inherited fields
 * in equality, hashing and the masked text form.
 */
package com.norrirex.jdbc.cognos;

import com.norrirex.jdbc.JdbcConnectionSettings;

import java.sql.SQLException;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class CognosConnectionSettings extends JdbcConnectionSettings<CognosDataSourceConfiguration.Server, CognosDataSourceConfiguration.Database> {
    /**
     * Stays null when a passport or token is given, because the namespace branch is then skipped.
     */
    private String ns = null;

    public CognosConnectionSettings(CognosDataSourceConfiguration.Server server, TreeMap<String, String> info) throws SQLException {
        String tmpCamPass = null, tmpNS = null, tmpUid = null, tmpPass = null, tmpTsp = null,
            tmpStmtTimtout = null;
        
        tmpUid = info.get("UID");
        if (tmpUid == null || tmpUid.trim().length() == 0) {
            throw new SQLException(String.format("%s is empty.", "UID"));
        }

        tmpCamPass = info.get("cam_passport");
        tmpTsp = info.get("norrirex_tsp");
        // Namespace and password are only required when no passport or token is supplied
        if (tmpCamPass == null && tmpTsp == null) {
	        tmpNS = info.get("Namespace");
	        if (tmpNS == null) {
	            tmpNS = server.getNamespace();
	        }

	        if (!tmpNS.equalsIgnoreCase(server.getNamespace())) {
	            throw new SQLException(String.format("Invalid namespace '%s'.", tmpNS));
	        }
	        tmpNS = server.getNamespace();

	        // PWD is read only in this branch, so with a passport or token pwd is left unset.
	        tmpPass = info.get("PWD");
	        if (tmpPass == null || tmpPass.trim().length() == 0) {
	            throw new SQLException(String.format("%s is empty.", "PWD"));
	        }
       }

        tmpStmtTimtout = info.get("STATEMENT_TIMEOUT");
        if (tmpStmtTimtout != null && tmpStmtTimtout.trim().length() > 0) {
            tmpStmtTimtout = tmpStmtTimtout.trim();
            try {
                Long.parseLong(tmpStmtTimtout);
            } catch (NumberFormatException exc) {
                throw new SQLException(String.format("%s is not a valid number for %s.", tmpStmtTimtout, "STATEMENT_TIMEOUT"));
            }
        }

        String tmpDbName = info.get("Database");
        // With no Database key, the first configured database is used.
        if (tmpDbName == null) {
        	tmpDbName = server.getDatabases().get(0).getName();
        }
        CognosDataSourceConfiguration.Database tmpDb = (CognosDataSourceConfiguration.Database) server.getDatabase(tmpDbName);
        // A database name that is not configured but equals the UID, ignoring case, gets a new
        // database entry named after the UID. This is why the error message below lists the UID as
        // one of the choices.
        if (tmpDb == null && tmpDbName.equalsIgnoreCase(tmpUid)) {
            tmpDb = new CognosDataSourceConfiguration.Database();
            tmpDb.setName(tmpUid);
        }

        if (tmpDb == null) {
            throw new SQLException(String.format("Invalid database name '%s', please select one from the following: %s, %s.", tmpDbName, tmpUid, server.getDatabases().stream().map(d -> d.getName()).collect(Collectors.joining(", "))));
        }

        // Fields are assigned only here, after every check above has passed.
        svr = server;
        ns = tmpNS;
        uid = tmpUid;
        if (tmpPass != null) {
            pwd = tmpPass.getBytes();
        }
        if (tmpCamPass != null) {
            props.setProperty("cam_passport", tmpCamPass);
        }
        if (tmpTsp != null) {
            props.setProperty("norrirex_tsp", tmpTsp);
        }

        if (tmpStmtTimtout != null) {
            stmtTimeout = Long.parseLong(tmpStmtTimtout);
        }
        db = tmpDb;
    }

    public String getNamespace() {
        return ns;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Adds the namespace to the inherited hash so that hashing matches equals.
        result = prime * result + ((ns == null) ? 0 : ns.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The superclass compares the inherited settings, and the class check after it stops a
        // subclass instance from being equal to this one.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CognosConnectionSettings other = (CognosConnectionSettings) obj;
        if (ns == null) {
            if (other.ns != null) {
                return false;
            }
        } else if (!ns.equals(other.ns)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Quotes are escaped as &quot; for the attribute form. The password is shown only as ****,
        // and the passport and token keep just their first eight characters.
        sb.append(String.format("<connectionSettings server=\"%s\" serverType=\"%s\" namespace=\"%s\" UID=\"%s\" PWD=\"%s\" cam_passport=\"%s\" jwt=\"%s\" database=\"%s\" package=\"%s\" />",
        		svr.getName().replaceAll("\"", "&quot;"), svr.getType().name().replaceAll("\"", "&quot;"), ns == null ? null : ns.replaceAll("\"", "&quot;"),
                uid.replaceAll("\"", "&quot;"), pwd == null ? null : "****", props.getProperty("cam_passport") == null ? null : props.getProperty("cam_passport").substring(0, 8) + "****",
                props.getProperty("norrirex_tsp") == null ? null : props.getProperty("norrirex_tsp").substring(0, 8) + "****",
                db.getName().replaceAll("\"", "&quot;"), db.getPackage() == null ? "null" : db.getPackage().replaceAll("\"", "&quot;")));
        return sb.toString();
    }
}
