// Part of the in-process stand-in for a MicroStrategy Intelligence Server (see IServer):
// the rows axis or the metrics of a template.
package com.microstrategy.web.objects;

import java.util.ArrayList;
import java.util.List;

final class Axis implements WebAxis, WebTemplateMetrics {
    final List<Unit> units = new ArrayList<>();

    @Override
    public void add(WebObjectInfo object) {
        units.add(new Unit(object));
    }

    @Override
    public void add(WebMetric metric) {
        units.add(new Unit(metric));
    }

    @Override
    public int size() {
        return units.size();
    }

    @Override
    public Unit get(int index) {
        return units.get(index);
    }

    /** An attribute or a metric on a template, named by the object. */
    static final class Unit implements WebTemplateUnit, WebTemplateMetric {
        final WebObjectInfo object;

        Unit(WebObjectInfo object) {
            this.object = object;
        }

        @Override
        public String getAlias() {
            return object.getDisplayName();
        }

        @Override
        public WebObjectInfo getOI() {
            return object;
        }

        @Override
        public String getID() {
            return object.getID();
        }
    }
}
