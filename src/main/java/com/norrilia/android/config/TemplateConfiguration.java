/*
 * Holds one template's six values, set only in the constructor; subject and body are read back
 * through getters and are names to look up, for instance with StringUtils.getResource.
 */
package com.norrilia.android.config;

/**
 * One message template from the config's templates section, such as "share". Subject and body
 * hold string resource names, not text.
 */
public class TemplateConfiguration {

    private String name;
    private String to;
    private String subject;
    private String body;
    private String url;
    private String tag;

    public TemplateConfiguration( String name, String to, String subject, String body,
            String url, String tag ) {
        this.name = name;
        this.to = to;
        this.subject = subject;
        this.body = body;
        this.url = url;
        this.tag = tag;
    }

    public String getSubject(){
        return subject;
    }

    public String getBody(){
        return body;
    }
}
