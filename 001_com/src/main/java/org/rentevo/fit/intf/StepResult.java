/*
 * Holds one step of a loop run as three plain fields: request text, response text and messages.
 * Each is stored by reference exactly as set, with no checks.
 */
package org.rentevo.fit.intf;

import java.util.List;

/**
 * One step of a loop run.
 */
public class StepResult {

    private String request;

    private String response;

    private List<String> messages;

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }
}
