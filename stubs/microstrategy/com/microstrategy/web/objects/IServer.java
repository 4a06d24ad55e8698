// In-process stand-in for a MicroStrategy Intelligence Server (none can be had here), behind the Web SDK
// stand-in of this folder. It loads the model mstr-standin/server.xml from the class path: the server's
// host and port, its preferences, its users and one project (folders, attributes, metrics, reports, cubes)
// over the data set named there, which it loads into a private in-memory HSQLDB. It logs users on, answers
// searches and computes report grids with SQL over that data set (see Instance).
package com.microstrategy.web.objects;

import com.microstrategy.web.preferences.PreferenceLevel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class IServer {
    private static final Logger LOGGER = Logger.getLogger(IServer.class);

    private static final String MODEL = "mstr-standin/";

    private static IServer instance;

    private final String host;
    private final int port;
    private final Map<String, String> preferences = new HashMap<>();
    private final List<Obj> objects = new ArrayList<>();
    private final Map<String, Obj> byId = new HashMap<>();
    private final Map<String, Folder> folders = new HashMap<>();
    private final Folder root;
    private final Connection db;

    /** The table of the data set. */
    final String table;

    private IServer() throws Exception {
        Element eSvr;
        try (InputStream in = resource("server.xml")) {
            eSvr = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        host = eSvr.getAttribute("host");
        port = Integer.parseInt(eSvr.getAttribute("port"));
        for (Element e : elements(eSvr, "preference")) {
            preferences.put(e.getAttribute("level") + ":" + e.getAttribute("name"), e.getAttribute("value"));
        }
        for (Element e : elements(eSvr, "user")) {
            add(new User(e.getAttribute("id"), e.getAttribute("name"), e.getAttribute("login"), e.getAttribute("password")));
        }

        Element eProj = elements(eSvr, "project").get(0);
        root = add(new Folder("F0", eProj.getAttribute("name"), null));
        table = eProj.getAttribute("table");
        for (Element e : elements(eProj, null)) {
            String id = e.getAttribute("id");
            String name = e.getAttribute("name");
            Folder folder = folder(e.getAttribute("folder"));
            switch (e.getTagName()) {
                case "attribute":
                    Attribute a = add(new Attribute(id, name, folder));
                    for (Element f : elements(e, "form")) {
                        a.forms.add(new Form(f.getAttribute("id"), f.getAttribute("name"), f.getAttribute("column"),
                                Integer.parseInt(f.getAttribute("dssType")), Boolean.parseBoolean(f.getAttribute("idForm")),
                                Boolean.parseBoolean(f.getAttribute("display"))));
                    }
                    break;
                case "metric":
                    add(new Metric(id, name, folder, e.getAttribute("expression")));
                    break;
                default:
                    WebReportDefinitionImpl r = add(new WebReportDefinitionImpl(id, name, Integer.parseInt(e.getAttribute("subType")), folder));
                    for (String ref : e.getAttribute("rows").split(",")) {
                        r.rows.add(byId.get(ref.trim()));
                    }
                    for (String ref : e.getAttribute("metrics").split(",")) {
                        r.metrics.add(byId.get(ref.trim()));
                    }
                    for (Element p : elements(e, "valuePrompt")) {
                        r.prompts.add(new Prompt(p.getAttribute("title"), Boolean.parseBoolean(p.getAttribute("required")),
                                Integer.parseInt(p.getAttribute("dataType")), (Metric) byId.get(p.getAttribute("metric")),
                                Integer.parseInt(p.getAttribute("function"))));
                    }
                    break;
            }
        }

        // the data set: the first line of the CSV file names the columns
        db = DriverManager.getConnection("jdbc:hsqldb:mem:mstr_standin", "SA", "");
        db.createStatement().execute(String.format("CREATE TABLE %s (%s)", table, eProj.getAttribute("columns")));
        try (BufferedReader r = new BufferedReader(new InputStreamReader(resource(eProj.getAttribute("data")), StandardCharsets.UTF_8))) {
            String header = r.readLine();
            PreparedStatement insert = db.prepareStatement(String.format("INSERT INTO %s (%s) VALUES (%s)", table, header,
                    header.replaceAll("[^,]+", "?")));
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                String[] values = line.split(",", -1);
                for (int i = 0; i < values.length; i++) {
                    insert.setString(i + 1, values[i].isEmpty() ? null : values[i]);
                }
                insert.executeUpdate();
            }
        }
    }

    /** Logs {@code login} on to {@code project} of the server at {@code host:port}. */
    static IServer logon(String host, int port, String project, String login, String password) throws WebObjectsException {
        IServer s = get();
        if (!s.host.equalsIgnoreCase(host) || s.port != port) {
            throw new WebObjectsException(String.format("No Intelligence Server at %s:%d.", host, port));
        }
        if (!s.root.name.equalsIgnoreCase(project)) {
            throw new WebObjectsException(String.format("No project '%s'.", project));
        }
        for (Obj o : s.objects) {
            if (o instanceof User && ((User) o).login.equalsIgnoreCase(login) && ((User) o).password.equals(password)) {
                return s;
            }
        }
        throw new WebObjectsException(String.format("Login '%s' failed: wrong user name or password.", login));
    }

    private static synchronized IServer get() throws WebObjectsException {
        if (instance == null) {
            try {
                instance = new IServer();
            }
            catch (Exception e) {
                throw (WebObjectsException) new WebObjectsException("The stand-in's model cannot be loaded.").initCause(e);
            }
        }
        return instance;
    }

    String getPreference(String name, PreferenceLevel level) {
        return preferences.getOrDefault(level.name() + ":" + name, "-1");
    }

    WebObjectInfo getObject(String id, int type) throws WebObjectsException {
        Obj o = byId.get(id);
        if (o == null || o.type != type) {
            throw new WebObjectsException(String.format("No object '%s' of type %d.", id, type));
        }
        return o;
    }

    /** Objects of {@code types} named {@code name} (any name if null) in folder {@code rootId} or anywhere. */
    Folder search(Collection<?> types, String rootId, String name) throws WebObjectsException {
        Collection<? extends WebObjectInfo> scope = rootId == null ? objects : ((Folder) getObject(rootId, 8)).children;
        Folder results = new Folder(null, null, null);
        for (WebObjectInfo o : scope) {
            if (types.contains(o.getType()) && (name == null || name.equalsIgnoreCase(o.getName())
                    || o instanceof User && name.equalsIgnoreCase(((User) o).login))) {
                results.add(o);
            }
        }
        return results;
    }

    synchronized List<Object[]> query(String sql, List<Object> params) throws SQLException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s %s", sql, params));
        }
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            List<Object[]> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[rs.getMetaData().getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /** The folder at {@code path} ('/' between names) under the project root, made on first use. */
    private Folder folder(String path) {
        Folder f = folders.get(path);
        if (f == null) {
            int i = path.lastIndexOf('/');
            Folder parent = i < 0 ? root : folder(path.substring(0, i));
            f = add(new Folder("F" + objects.size(), path.substring(i + 1), parent));
            folders.put(path, f);
        }
        return f;
    }

    private <T extends Obj> T add(T o) {
        objects.add(o);
        byId.put(o.id, o);
        return o;
    }

    private static InputStream resource(String name) {
        return IServer.class.getClassLoader().getResourceAsStream(MODEL + name);
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> l = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || tag.equals(n.getNodeName()))) {
                l.add((Element) n);
            }
        }
        return l;
    }
}
