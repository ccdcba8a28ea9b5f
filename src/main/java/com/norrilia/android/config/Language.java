/*
 * Holds a language code and its display name, both set only in the constructor and read through
 * the two getters.
 */
package com.norrilia.android.config;

/**
 * A language the app offers: its code, e.g. "nl", and its name in that language, e.g.
 * "Nederlands".
 */
public class Language {

    private String code;
    private String display;

    public Language( String code, String display ) {
        this.code = code;
        this.display = display;
    }

    public String getCode(){
        return code;
    }

    public String getDisplay(){
        return display;
    }
}
