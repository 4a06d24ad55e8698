// Stand-in for WebSearch of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
package com.microstrategy.web.objects;

public interface WebSearch {
    SimpleList types();
    void setSearchFlags(int flags);
    void setFlags(int flags);
    void setAbbreviationPattern(String pattern);
    void setDomain(int domain);
    void setSearchRoot(String folderId);
    void setName(String name);
    void setNamePattern(String pattern);
    void setAsync(boolean async);
    void setPollingFrequency(int frequency);
    void submit() throws WebObjectsException;
    WebFolder getResults() throws WebObjectsException;
}
