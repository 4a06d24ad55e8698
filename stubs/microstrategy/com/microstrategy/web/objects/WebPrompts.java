// Stand-in for WebPrompts of the MicroStrategy Web SDK (not available here): the members the
// com.norrirex.jdbc.microstrategy package calls, implemented by the in-process server of this folder.
package com.microstrategy.web.objects;

public interface WebPrompts {
    void populateAnswers(String xml) throws WebObjectsException;
    int size();
    WebPrompt get(int index);
    void answerPrompts() throws WebObjectsException;
}
