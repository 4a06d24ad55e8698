// Part of the in-process stand-in for a MicroStrategy Intelligence Server (see IServer):
// a node of a filter tree, and its SQL.
package com.microstrategy.web.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Node implements WebOperatorNode {
    /** 14 a branch (function 19 AND, 20 OR, 21 NOT), 2 an attribute form and 10 a metric qualification, 0 an operand or constant. */
    private final int type;
    private final int function;
    /** SQL of an operand: the column of a form or the expression of a metric. */
    private final String operand;
    private final Object value;
    final List<Node> children = new ArrayList<>();

    Node(int type, int function, String operand, Object value) {
        this.type = type;
        this.function = function;
        this.operand = operand;
        this.value = value;
    }

    Node add(Node child) {
        children.add(child);
        return child;
    }

    /**
     * SQL of those of {@code quals} that qualify on metrics ({@code having}) or else on attribute forms, joined by AND;
     * null if none. Their constants go to {@code params}.
     */
    static String sql(List<Node> quals, boolean having, List<Object> params) {
        List<String> l = new ArrayList<>();
        for (Node q : quals) {
            if (q.refers(10) && q.refers(2)) {
                throw new IllegalArgumentException("A qualification mixes attribute forms and metrics.");
            }
            if (q.refers(10) == having) {
                l.add(q.sql(params));
            }
        }
        return l.isEmpty() ? null : String.join(" AND ", l);
    }

    private boolean refers(int qualification) {
        return type == qualification || children.stream().anyMatch(c -> c.refers(qualification));
    }

    private String sql(List<Object> params) {
        if (type == 14) {
            List<String> l = new ArrayList<>();
            for (Node c : children) {
                l.add(c.sql(params));
            }
            String s = "(" + String.join(function == 20 ? " OR " : " AND ", l) + ")";
            return function == 21 ? "NOT " + s : s;
        }
        String x = children.get(0).operand;
        List<Node> constants = children.subList(1, children.size());
        for (Node c : constants) {
            params.add(c.value);
        }
        switch (function) {
            case 6: return x + " = ?";
            case 7: return x + " <> ?";
            case 8: return x + " > ?";
            case 9: return x + " < ?";
            case 10: return x + " >= ?";
            case 11: return x + " <= ?";
            case 17: return x + " BETWEEN ? AND ?";
            case 44: return x + " NOT BETWEEN ? AND ?";
            case 18: return x + " LIKE ?";
            case 43: return x + " NOT LIKE ?";
            case 22: return x + " IN (" + String.join(", ", Collections.nCopies(constants.size(), "?")) + ")";
            case 57: return x + " NOT IN (" + String.join(", ", Collections.nCopies(constants.size(), "?")) + ")";
            case 54: return x + " IS NULL";
            case 55: return x + " IS NOT NULL";
            case 76: case 77: case 78: case 79: case 80: case 81: {
                // contains, begins with, ends with and their negations
                String v = String.valueOf(params.remove(params.size() - 1)).replaceAll("([\\\\%_])", "\\\\$1");
                boolean begins = function == 77 || function == 80;
                boolean ends = function == 78 || function == 81;
                params.add((begins ? "" : "%") + v + (ends ? "" : "%"));
                return x + (function > 78 ? " NOT" : "") + " LIKE ? ESCAPE '\\'";
            }
            default:
                throw new IllegalArgumentException(String.format("Unsupported function %d.", function));
        }
    }
}
