// Part of the in-process stand-in for a MicroStrategy Intelligence Server (see IServer):
// the grid of a report: row headers (the view forms of the row attributes) and metric values, as text.
package com.microstrategy.web.objects;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

final class Grid implements WebReportData, WebReportGrid {
    private final List<Cells> headers = new ArrayList<>();
    private final List<Cells> rows = new ArrayList<>();

    void add(List<String> header, List<String> values) {
        headers.add(new Cells(header));
        rows.add(new Cells(values));
    }

    @Override
    public WebReportGrid getWebReportGrid() {
        return this;
    }

    @Override
    public int getGridTotalRows() {
        return rows.size();
    }

    @Override
    public WebGridHeaders getRowHeaders() {
        return headers::get;
    }

    @Override
    public WebGridRows getGridRows() {
        return rows::get;
    }

    /** A value as text: numbers plain (no exponent), NULL as empty text. */
    static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof Double) {
            return BigDecimal.valueOf((Double) v).toPlainString();
        }
        return v.toString();
    }

    private static final class Cells implements WebHeaders, WebRow {
        private final List<String> texts;

        Cells(List<String> texts) {
            this.texts = texts;
        }

        @Override
        public int size() {
            return texts.size();
        }

        @Override
        public Cell get(int index) {
            return new Cell(texts.get(index));
        }
    }

    private static final class Cell implements WebHeader, WebRowValue {
        private final String text;

        Cell(String text) {
            this.text = text;
        }

        @Override
        public String getDisplayName() {
            return text;
        }

        @Override
        public String getRawValue() {
            return text;
        }
    }
}
