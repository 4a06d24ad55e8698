// Stand-in for WebExpression of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
package com.microstrategy.web.objects;

public interface WebExpression {
    WebNode getRootNode();
    WebOperatorNode createOperatorNode(int expressionType, int function, WebNode parent);
    void createFormShortcutNode(WebAttribute attribute, WebAttributeForm form, WebNode parent);
    void createShortcutNode(WebObjectInfo object, WebNode parent);
    void createConstantNode(String value, int dataType, WebNode parent);
    void createTimeNode(String value, WebNode parent);
}
