package de.rendavia.mticket.model.customer;

import java.util.ArrayList;
import java.util.List;

/**
 * One suggestion: its text and the field values it sets.
 */
public class Suggestion {
    private String text;
    private List<SuggestionField> fields;

    public String getText() {
        return text;
    }

    public List<SuggestionField> getFields() {
        return fields != null ? fields : new ArrayList<SuggestionField>();
    }
}
