// Stand-in for PreferencesException of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
package com.microstrategy.web.preferences;

public class PreferencesException extends Exception {
    private static final long serialVersionUID = 1L;

    public PreferencesException(String message, Throwable cause) {
        super(message, cause);
    }
}
