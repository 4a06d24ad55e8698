// Stand-in for WebObjectsException of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
package com.microstrategy.web.objects;

public class WebObjectsException extends Exception {
    private static final long serialVersionUID = 1L;

    public WebObjectsException(String message) {
        super(message);
    }
}
