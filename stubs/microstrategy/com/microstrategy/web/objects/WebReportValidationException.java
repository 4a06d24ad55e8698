// Stand-in for WebReportValidationException of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
package com.microstrategy.web.objects;

public class WebReportValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public WebReportValidationException(String message) {
        super(message);
    }
}
