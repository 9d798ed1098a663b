package de.rendavia.mticket.model.product.summary;

/**
 * One line of a product summary: a field's label and its value as shown.
 */
public class SummaryEntry {
    private final String label;
    private final String value;

    public SummaryEntry(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
