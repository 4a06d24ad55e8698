// Stand-in for PreferencesMgr of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
package com.microstrategy.web.preferences;

import com.microstrategy.web.objects.WebIServerSession;
import com.microstrategy.web.objects.WebObjectsException;

public class PreferencesMgr {
    private static final PreferencesMgr INSTANCE = new PreferencesMgr();

    private PreferencesMgr() {
    }

    public static PreferencesMgr getInstance() {
        return INSTANCE;
    }

    /** The stand-in's sessions answer the preferences of their server themselves. */
    public Preferences getUserPreferences(WebIServerSession session) throws PreferencesException {
        try {
            session.getSessionID();
        }
        catch (WebObjectsException e) {
            throw new PreferencesException("The session is not logged on.", e);
        }
        return (Preferences) session;
    }
}
