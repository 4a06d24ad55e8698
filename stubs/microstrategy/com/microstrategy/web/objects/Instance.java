// Part of the in-process stand-in for a MicroStrategy Intelligence Server (see IServer):
// a report instance, also its manipulator, template, working set, prompts and message. It computes its grid
// with one SQL query over the data set: the ID and view form columns of each row attribute and the
// expressions of the metrics, grouped by the attributes; form qualifications of the filter and the prompt
// answers go to WHERE, metric qualifications to HAVING.
package com.microstrategy.web.objects;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class Instance implements WebReportInstance, WebReportManipulation, WebTemplate, WebWorkingSet, WebPrompts, WebReportMessage {
    private final Session session;
    /** The report or cube it comes from, null for an ad hoc report. */
    private final WebReportDefinitionImpl source;
    private final Axis rows = new Axis();
    private final Axis metrics = new Axis();
    private final Map<String, Forms> viewForms = new HashMap<>();
    private final Filter filter = new Filter();
    private final List<Prompt> prompts = new ArrayList<>();
    private boolean answered;
    private Grid grid;
    private String error;
    private int errorNumber;

    /** An instance of {@code source}, with its template and prompts if {@code withTemplate}. */
    Instance(Session session, WebReportDefinitionImpl source, boolean withTemplate) {
        this.session = session;
        this.source = source;
        if (withTemplate) {
            for (WebObjectInfo o : source.rows) {
                rows.add(o);
            }
            for (WebObjectInfo o : source.metrics) {
                metrics.add(o);
            }
            for (Prompt p : source.prompts) {
                prompts.add(p.copy());
            }
        }
    }

    @Override
    public WebReportManipulation getReportManipulator() {
        return this;
    }

    @Override
    public WebTemplate getTemplate() {
        return this;
    }

    @Override
    public WebWorkingSet getWorkingSet() {
        return this;
    }

    @Override
    public WebPrompts getPrompts() {
        return this;
    }

    /** The stand-in always runs at once and returns the whole grid. */
    @Override
    public void setExecutionMode(int mode) {
    }

    @Override
    public void setResultFlags(int flags) {
    }

    @Override
    public void setAsync(boolean async) {
    }

    @Override
    public void setPollingFrequency(int frequency) {
    }

    @Override
    public void setMaxWait(int maxWait) {
    }

    /** 2 while prompts wait for answers, else 1 once the grid is computed, 3 if that failed. */
    @Override
    public int pollStatus() throws WebObjectsException {
        for (Prompt p : prompts) {
            if (!answered || p.isRequired() && !p.isAnswered()) {
                return 2;
            }
        }
        if (grid == null && error == null) {
            execute();
        }
        return error == null ? 1 : 3;
    }

    @Override
    public WebReportMessage getMessage() {
        return this;
    }

    @Override
    public WebReportMessage getMessage(boolean populate) {
        return this;
    }

    @Override
    public WebReportData getResults() throws WebObjectsException {
        if (pollStatus() != 1) {
            throw new WebObjectsException(error != null ? error : "The report waits for prompt answers.");
        }
        return grid;
    }

    @Override
    public WebReportInstance applyChanges() {
        grid = null;
        error = null;
        return this;
    }

    /** The stand-in's templates hold attributes on the rows (axis 1) only. */
    @Override
    public WebAxis getAxis(int axis) {
        if (axis != 1) {
            throw new UnsupportedOperationException("Not implmeneted yet.");
        }
        return rows;
    }

    /** The metrics always stand on the columns. */
    @Override
    public void addMetrics(int axis, int position) {
    }

    @Override
    public WebTemplateMetrics getTemplateMetrics() {
        return metrics;
    }

    @Override
    public WebAttributeForms getViewForms(WebAttribute attribute) {
        return viewForms.computeIfAbsent(attribute.getID(), id -> ((Attribute) attribute).viewForms());
    }

    @Override
    public WebFilter getFilter() {
        return filter;
    }

    /** The attributes and metrics of the report or cube it comes from. */
    @Override
    public WebFolder getWorkingSetObjects() {
        Folder f = new Folder(null, null, null);
        if (source != null) {
            source.rows.forEach(f::add);
            source.metrics.forEach(f::add);
        }
        return f;
    }

    /** Answers from {@code <prompts><prompt title="...">answer</prompt>...</prompts>}. */
    @Override
    public void populateAnswers(String xml) throws WebObjectsException {
        try {
            Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            NodeList l = e.getElementsByTagName("prompt");
            for (int i = 0; i < l.getLength(); i++) {
                Element a = (Element) l.item(i);
                for (Prompt p : prompts) {
                    if (p.getTitle().equalsIgnoreCase(a.getAttribute("title"))) {
                        p.setAnswerXML(a.getTextContent());
                    }
                }
            }
        }
        catch (Exception e) {
            throw (WebObjectsException) new WebObjectsException("Invalid prompt answers.").initCause(e);
        }
    }

    @Override
    public int size() {
        return prompts.size();
    }

    @Override
    public WebPrompt get(int index) {
        return prompts.get(index);
    }

    @Override
    public void answerPrompts() throws WebObjectsException {
        for (Prompt p : prompts) {
            if (p.isAnswered()) {
                p.validate();
            }
        }
        answered = true;
        applyChanges();
    }

    /** The stand-in keeps no inbox. */
    @Override
    public void removeFromInbox() {
    }

    @Override
    public int getLastErrorNumber() {
        return errorNumber;
    }

    @Override
    public String getMessageText() {
        return error;
    }

    private void execute() {
        try {
            List<String> columns = new ArrayList<>();
            List<String> keys = new ArrayList<>();
            List<Integer> headers = new ArrayList<>();
            for (Axis.Unit u : rows.units) {
                Attribute a = (Attribute) u.object;
                // grouped by the ID form, so that elements of the same name stay apart
                keys.add(a.idForm().column);
                columns.add(a.idForm().column);
                for (WebAttributeForm f : ((Forms) getViewForms(a)).list) {
                    headers.add(columns.size());
                    columns.add(((Form) f).column);
                }
            }
            int attributeColumns = columns.size();
            for (Axis.Unit u : metrics.units) {
                columns.add(((Metric) u.object).expression);
            }

            Grid g = new Grid();
            if (!columns.isEmpty()) {
                IServer server = session.server();
                List<Node> quals = new ArrayList<>(filter.root.children);
                for (Prompt p : prompts) {
                    if (p.isAnswered()) {
                        quals.add(p.qualification());
                    }
                }
                List<Object> params = new ArrayList<>();
                String where = Node.sql(quals, false, params);
                String having = Node.sql(quals, true, params);

                StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", columns)).append(" FROM ").append(server.table);
                if (where != null) {
                    sql.append(" WHERE ").append(where);
                }
                if (attributeColumns > 0) {
                    sql.append(" GROUP BY ").append(String.join(", ", columns.subList(0, attributeColumns)));
                }
                if (having != null) {
                    sql.append(" HAVING ").append(having);
                }
                if (!keys.isEmpty()) {
                    sql.append(" ORDER BY ").append(String.join(", ", keys));
                }

                for (Object[] r : server.query(sql.toString(), params)) {
                    List<String> header = new ArrayList<>();
                    List<String> values = new ArrayList<>();
                    for (int i : headers) {
                        header.add(Grid.text(r[i]));
                    }
                    for (int i = attributeColumns; i < r.length; i++) {
                        values.add(Grid.text(r[i]));
                    }
                    g.add(header, values);
                }
            }
            grid = g;
        }
        catch (SQLException e) {
            error = e.getMessage();
            errorNumber = e.getErrorCode();
        }
        catch (WebObjectsException | RuntimeException e) {
            error = String.valueOf(e.getMessage());
            errorNumber = -1;
        }
    }
}
