// Stand-in for WebAttributeForms of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
package com.microstrategy.web.objects;

public interface WebAttributeForms {
    int size();
    WebAttributeForm get(int index);
    SimpleList getChildUnits();
    void remove(int index);
    void add(WebAttributeForm form);
}
