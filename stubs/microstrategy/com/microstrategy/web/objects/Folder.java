// Part of the in-process stand-in for a MicroStrategy Intelligence Server (see IServer):
// a folder, also the holder of search results and working set objects.
package com.microstrategy.web.objects;

import java.util.ArrayList;
import java.util.List;

final class Folder extends Obj implements WebFolder {
    final List<WebObjectInfo> children = new ArrayList<>();

    Folder(String id, String name, Folder parent) {
        super(id, name, 8, parent);
    }

    @Override
    public int size() {
        return children.size();
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    @Override
    public WebObjectInfo get(int index) {
        return children.get(index);
    }

    @Override
    public void add(WebObjectInfo object) {
        children.add(object);
    }

    @Override
    public void clear() {
        children.clear();
    }
}
