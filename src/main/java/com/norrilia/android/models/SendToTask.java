/*
 * Holds a subject and body pair, each set and read through plain accessors; both are null until
 * set.
 */
package com.norrilia.android.models;

/**
 * Subject and HTML body of a task shared by e-mail.
 */
public class SendToTask {

    private String subject;
    private String body;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
