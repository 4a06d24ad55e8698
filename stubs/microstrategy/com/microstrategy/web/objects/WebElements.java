// Stand-in for WebElements of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
package com.microstrategy.web.objects;

public interface WebElements {
    int size();
    WebElement get(int index);
    void clear();
    void add(String elementId, String displayName);
}
