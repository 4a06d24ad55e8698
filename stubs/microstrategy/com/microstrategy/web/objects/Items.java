// Part of the in-process stand-in for a MicroStrategy Intelligence Server (see IServer):
// the SDK's simple list.
package com.microstrategy.web.objects;

import java.util.ArrayList;
import java.util.Collection;

final class Items extends ArrayList<Object> implements SimpleList {
    private static final long serialVersionUID = 1L;

    Items() {
    }

    Items(Collection<?> items) {
        super(items);
    }

    @Override
    public Object item(int index) {
        return get(index);
    }
}
