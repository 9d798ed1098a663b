package de.rendavia.mticket.model.product.summary;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the summary entries of a product form in the order they are added.
 */
public class SummaryBuilder {
    private final List<SummaryEntry> entries = new ArrayList<>();

    public void addEntry(SummaryEntry entry) {
        entries.add(entry);
    }

    public List<SummaryEntry> getEntries() {
        return entries;
    }
}
