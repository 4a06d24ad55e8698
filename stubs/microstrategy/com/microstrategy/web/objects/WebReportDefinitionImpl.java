// Stand-in for WebReportDefinitionImpl of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
// Here it is a report (subtype 768) or a cube (subtype 776) of the stand-in's model.
package com.microstrategy.web.objects;

import java.util.ArrayList;
import java.util.List;

public class WebReportDefinitionImpl extends Obj {
    private final int subType;

    /** Attributes on the rows of its template (for a cube: its attributes). */
    final List<WebObjectInfo> rows = new ArrayList<>();

    /** Metrics of its template (for a cube: its metrics). */
    final List<WebObjectInfo> metrics = new ArrayList<>();

    final List<Prompt> prompts = new ArrayList<>();

    WebReportDefinitionImpl(String id, String name, int subType, Folder parent) {
        super(id, name, 3, parent);
        this.subType = subType;
    }

    public int getSubType() {
        return subType;
    }
}
