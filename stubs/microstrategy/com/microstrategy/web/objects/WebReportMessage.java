// Stand-in for WebReportMessage of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
package com.microstrategy.web.objects;

public interface WebReportMessage {
    void removeFromInbox() throws WebObjectsException;
    int getLastErrorNumber();
    String getMessageText();
}
