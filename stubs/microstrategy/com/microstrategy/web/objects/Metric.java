// Part of the in-process stand-in for a MicroStrategy Intelligence Server (see IServer):
// a metric, an aggregate SQL expression over the data set.
package com.microstrategy.web.objects;

final class Metric extends Obj implements WebMetric {
    final String expression;

    Metric(String id, String name, Folder parent, String expression) {
        super(id, name, 4, parent);
        this.expression = expression;
    }
}
