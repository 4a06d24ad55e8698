// Stand-in for WebObjectsFactory of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
package com.microstrategy.web.objects;

public class WebObjectsFactory {
    /** The session of this factory; it is also its object and report source. */
    private final Session session = new Session();

    private WebObjectsFactory() {
    }

    /** Each call gives a new factory with a session of its own. */
    public static WebObjectsFactory getInstance() {
        return new WebObjectsFactory();
    }

    public WebIServerSession getIServerSession() {
        return session;
    }

    public WebObjectSource getObjectSource() {
        return session;
    }

    public WebReportSource getReportSource() {
        return session;
    }
}
