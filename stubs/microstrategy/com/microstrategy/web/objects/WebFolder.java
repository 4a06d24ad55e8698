// Stand-in for WebFolder of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
package com.microstrategy.web.objects;

public interface WebFolder extends WebObjectInfo {
    int size();
    int getChildCount();
    WebObjectInfo get(int index);
    void add(WebObjectInfo object);
    void clear();
}
