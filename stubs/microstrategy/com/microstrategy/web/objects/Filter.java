// Part of the in-process stand-in for a MicroStrategy Intelligence Server (see IServer):
// the filter of a working set: a tree of nodes under a root that ANDs its children.
package com.microstrategy.web.objects;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

final class Filter implements WebFilter, WebExpression {
    final Node root = new Node(14, 19, null, null);

    @Override
    public WebExpression getExpression() {
        return this;
    }

    @Override
    public WebNode getRootNode() {
        return root;
    }

    @Override
    public WebOperatorNode createOperatorNode(int expressionType, int function, WebNode parent) {
        return ((Node) parent).add(new Node(expressionType, function, null, null));
    }

    /**
     * Ignores the attribute, unlike MicroStrategy, whose form shortcut node keeps both attribute
     * and form.
     */
    @Override
    public void createFormShortcutNode(WebAttribute attribute, WebAttributeForm form, WebNode parent) {
        ((Node) parent).add(new Node(0, 0, ((Form) form).column, null));
    }

    @Override
    public void createShortcutNode(WebObjectInfo object, WebNode parent) {
        ((Node) parent).add(new Node(0, 0, ((Metric) object).expression, null));
    }

    /** A constant of data type 9 (text), 34 (64-bit integer) or 6 (double). */
    @Override
    public void createConstantNode(String value, int dataType, WebNode parent) {
        ((Node) parent).add(new Node(0, 0, null, dataType == 34 ? Long.valueOf(value) : dataType == 6 ? Double.valueOf(value) : value));
    }

    /** A date (yyyy-MM-dd), time (HH:mm:ss) or timestamp (yyyy-MM-dd HH:mm:ss); IllegalArgumentException if neither. */
    @Override
    public void createTimeNode(String value, WebNode parent) {
        ((Node) parent).add(new Node(0, 0, null, value.length() == 10 ? Date.valueOf(value) : value.length() == 8 ? Time.valueOf(value) : Timestamp.valueOf(value)));
    }
}
