// Stand-in for WebReportSource of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
package com.microstrategy.web.objects;

public interface WebReportSource {
    void setExecutionFlags(int flags);
    void setResultFlags(int flags);
    WebReportExecutionSettings newExecutionSettings();
    WebReportInstance getNewInstance() throws WebObjectsException;
    WebReportInstance getNewInstance(String objectId) throws WebObjectsException;
    WebReportInstance getNewInstance(WebReportExecutionSettings settings) throws WebObjectsException;
}
