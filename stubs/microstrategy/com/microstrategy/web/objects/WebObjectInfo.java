// Stand-in for WebObjectInfo of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
package com.microstrategy.web.objects;

public interface WebObjectInfo {
    String getID();
    String getName();
    String getDisplayName();
    int getType();
    boolean isHidden();
    SimpleList getAncestors();
    void populate() throws WebObjectsException;
}
