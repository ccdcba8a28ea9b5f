/*
 * Jackson binding for one suggestion: only "name" is read, and any other property is skipped.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One autocomplete suggestion. Unknown properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class AutoCompleteJSON {

    /**
     * Filled through the field, so no setter is needed; it stays null when the reply has no name.
     */
    @JsonProperty("name")
    String name;

    public String getName() {
        return name;
    }
}
