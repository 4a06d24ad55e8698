// Part of the in-process stand-in for a MicroStrategy Intelligence Server (see IServer):
// the forms of an attribute, or the view forms of one in a working set.
package com.microstrategy.web.objects;

import java.util.ArrayList;
import java.util.List;

final class Forms implements WebAttributeForms {
    final List<WebAttributeForm> list = new ArrayList<>();

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public WebAttributeForm get(int index) {
        return list.get(index);
    }

    @Override
    public SimpleList getChildUnits() {
        return new Items(list);
    }

    @Override
    public void remove(int index) {
        list.remove(index);
    }

    @Override
    public void add(WebAttributeForm form) {
        list.add(form);
    }
}
