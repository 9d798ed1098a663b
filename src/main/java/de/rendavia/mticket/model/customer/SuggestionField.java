package de.rendavia.mticket.model.customer;

/**
 * A value a suggestion sets: the property of an object of the customer data.
 */
public class SuggestionField {
    private String object;
    private String property;
    private String value;

    public String getObject() {
        return object;
    }

    public String getProperty() {
        return property;
    }

    public String getValue() {
        return value;
    }
}
