package de.rendavia.mticket.model.customer;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions the server offers for the entered customer data, with a title and description.
 */
public class SuggestionGroup {
    private String title;
    private String description;
    private List<Suggestion> suggestions;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<Suggestion> getSuggestions() {
        return suggestions != null ? suggestions : new ArrayList<Suggestion>();
    }
}
