// Part of the in-process stand-in for a MicroStrategy Intelligence Server (see IServer):
// a session with the server, also its object source, report source and the user's preferences.
package com.microstrategy.web.objects;

import com.microstrategy.web.preferences.PreferenceLevel;
import com.microstrategy.web.preferences.Preferences;

import java.util.UUID;

final class Session implements WebIServerSession, WebObjectSource, WebReportSource, Preferences {
    private String host;
    private int port;
    private String login;
    private String password;
    private String project;

    /** The server while logged on, else null. */
    private IServer server;
    private String id;
    private boolean closed;

    @Override
    public void setServerName(String serverName) {
        host = serverName;
    }

    @Override
    public void setServerPort(int port) {
        this.port = port;
    }

    /** The stand-in checks the user's password in every login mode. */
    @Override
    public void setAuthMode(int authMode) {
    }

    @Override
    public void setLogin(String login) {
        this.login = login;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void setProjectName(String projectName) {
        project = projectName;
    }

    /** Logs on at the first call; fails once the session is closed. */
    @Override
    public synchronized String getSessionID() throws WebObjectsException {
        if (closed) {
            throw new WebObjectsException("The session is closed.");
        }
        if (server == null) {
            server = IServer.logon(host, port, project, login, password);
            id = UUID.randomUUID().toString();
        }
        return id;
    }

    @Override
    public synchronized void reconnect() throws WebObjectsException {
        closed = false;
        server = null;
        getSessionID();
    }

    @Override
    public synchronized void closeSession() throws WebObjectsException {
        getSessionID();
        closed = true;
        server = null;
    }

    IServer server() throws WebObjectsException {
        getSessionID();
        return server;
    }

    @Override
    public WebSearch getNewSearchObject() {
        return new Search(this);
    }

    /**
     * This stub ignores populate and always returns the complete object, unlike the SDK, which
     * leaves the object unpopulated when populate is false.
     */
    @Override
    public WebObjectInfo getObject(String id, int type, boolean populate) throws WebObjectsException {
        return server().getObject(id, type);
    }

    @Override
    public WebObjectInfo getObject(String id, int type) throws WebObjectsException {
        return server().getObject(id, type);
    }

    /** The stand-in always runs reports at once and returns the whole grid. */
    @Override
    public void setExecutionFlags(int flags) {
    }

    @Override
    public void setResultFlags(int flags) {
    }

    @Override
    public WebReportExecutionSettings newExecutionSettings() {
        return new Settings();
    }

    /** A new ad hoc report. */
    @Override
    public WebReportInstance getNewInstance() throws WebObjectsException {
        server();
        return new Instance(this, null, false);
    }

    /** A new instance of the report or cube {@code objectId}, with its template and prompts. */
    @Override
    public WebReportInstance getNewInstance(String objectId) throws WebObjectsException {
        return new Instance(this, (WebReportDefinitionImpl) server().getObject(objectId, 3), true);
    }

    /** A new ad hoc report over the cube of {@code settings}. */
    @Override
    public WebReportInstance getNewInstance(WebReportExecutionSettings settings) throws WebObjectsException {
        return new Instance(this, (WebReportDefinitionImpl) server().getObject(((Settings) settings).source, 3), false);
    }

    @Override
    public String getValueFrom(String name, PreferenceLevel level) {
        IServer s = server;
        return s == null ? "-1" : s.getPreference(name, level);
    }

    private static final class Settings implements WebReportExecutionSettings {
        private String source;

        @Override
        public void setSource(String objectId, int sourceType) {
            source = objectId;
        }
    }
}
