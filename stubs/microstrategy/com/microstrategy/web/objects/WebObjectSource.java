// Stand-in for WebObjectSource of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
package com.microstrategy.web.objects;

public interface WebObjectSource {
    WebSearch getNewSearchObject();
    WebObjectInfo getObject(String id, int type, boolean populate) throws WebObjectsException;
    WebObjectInfo getObject(String id, int type) throws WebObjectsException;
}
