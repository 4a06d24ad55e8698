// Stand-in for WebIServerSession of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
package com.microstrategy.web.objects;

public interface WebIServerSession {
    void setServerName(String serverName);
    void setServerPort(int port);
    void setAuthMode(int authMode);
    void setLogin(String login);
    void setPassword(String password);
    void setProjectName(String projectName);
    String getSessionID() throws WebObjectsException;
    void reconnect() throws WebObjectsException;
    void closeSession() throws WebObjectsException;
}
