// Part of the in-process stand-in for a MicroStrategy Intelligence Server (see IServer):
// a value prompt of a report, qualifying on a metric with the values answered (';' between them).
package com.microstrategy.web.objects;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

final class Prompt implements WebConstantPrompt {
    private final String title;
    private final boolean required;
    private final int dataType;
    private final Metric metric;
    private final int function;
    private String answer;
    private String answerXml;

    Prompt(String title, boolean required, int dataType, Metric metric, int function) {
        this.title = title;
        this.required = required;
        this.dataType = dataType;
        this.metric = metric;
        this.function = function;
    }

    /** The same prompt, unanswered, for a new report instance. */
    Prompt copy() {
        return new Prompt(title, required, dataType, metric, function);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public String getAnswerXML() {
        return answerXml;
    }

    @Override
    public int getPromptType() {
        return 1;
    }

    @Override
    public int getDataType() {
        return dataType;
    }

    @Override
    public void setAnswer(String answer) {
        this.answer = answer;
    }

    void setAnswerXML(String answer) {
        this.answer = answer;
        answerXml = answer;
    }

    boolean isAnswered() {
        return answer != null;
    }

    @Override
    public void validate() throws WebObjectsException {
        values();
    }

    /** The answered values: texts for data type 8, else numbers. */
    private List<Object> values() throws WebObjectsException {
        List<Object> values = new ArrayList<>();
        for (String s : answer.split(";")) {
            try {
                values.add(dataType == 8 ? s : new BigDecimal(s.trim()));
            }
            catch (NumberFormatException e) {
                throw new WebObjectsException(String.format("'%s' is no answer to prompt '%s'.", s, title));
            }
        }
        return values;
    }

    /** The qualification its answer makes. */
    Node qualification() throws WebObjectsException {
        Node q = new Node(10, function, null, null);
        q.add(new Node(0, 0, metric.expression, null));
        for (Object v : values()) {
            q.add(new Node(0, 0, null, v));
        }
        return q;
    }
}
