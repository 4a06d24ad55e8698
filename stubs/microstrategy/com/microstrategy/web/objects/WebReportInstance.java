// Stand-in for WebReportInstance of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
package com.microstrategy.web.objects;

public interface WebReportInstance {
    WebReportManipulation getReportManipulator() throws WebObjectsException;
    WebTemplate getTemplate() throws WebObjectsException;
    WebWorkingSet getWorkingSet() throws WebObjectsException;
    WebPrompts getPrompts() throws WebObjectsException;
    void setExecutionMode(int mode);
    void setResultFlags(int flags);
    void setAsync(boolean async);
    void setPollingFrequency(int frequency);
    void setMaxWait(int maxWait);
    int pollStatus() throws WebObjectsException;
    WebReportMessage getMessage() throws WebObjectsException;
    WebReportMessage getMessage(boolean populate) throws WebObjectsException;
    WebReportData getResults() throws WebObjectsException;
}
