/*
 * Parses and prints the server part of a multi-part name. The one-string constructor splits a
 * bracketed server and instance into two parts and otherwise keeps the whole text as a simple
 * name. Printing uses the bracketed form whenever a server name is non-empty.
 */
package net.sf.jsqlparser.schema;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A server part of a table name: either <code>[server\instance]</code> or a simple name.
 */
public class Server implements MultiPartName {

    /**
     * Group 1 is the server, matched lazily so that an optional backslash can start group 2, the
     * instance: [host\inst] gives host and inst, and [host] gives host and null.
     */
    public static final Pattern SERVER_PATTERN = Pattern.compile("\\[([^\\]]+?)(?:\\\\([^\\]]+))?\\]");

    private String serverName;
    private String instanceName;
    private String simpleName;

    public Server(String serverAndInstanceName) {
        if (serverAndInstanceName != null) {
            Matcher matcher = SERVER_PATTERN.matcher(serverAndInstanceName);
            if (matcher.matches()) {
                serverName = matcher.group(1);
                instanceName = matcher.group(2);
            } else {
                // Text that does not match, such as an unbracketed name, is kept whole as the
                // simple name.
                simpleName = serverAndInstanceName;
            }
        }
    }

    public Server(String serverName, String instanceName) {
        this(serverName, instanceName, null);
    }

    public Server(String serverName, String instanceName, String simpleName) {
        this.serverName = serverName;
        this.instanceName = instanceName;
        this.simpleName = simpleName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    @Override
    public String getFullyQualifiedName() {
        if (serverName != null && !serverName.isEmpty()) {
            return "[" + serverName + (instanceName != null && !instanceName.isEmpty() ? "\\" + instanceName : "") + "]";
        }
        // With neither a server name nor a simple name set, this prints the empty string.
        return simpleName == null ? "" : simpleName;
    }

    @Override
    public String toString() {
        return getFullyQualifiedName();
    }
}
