package de.rendavia.mticket.view.validation;

import java.util.Comparator;

/**
 * Orders date rules by their date, the earliest first.
 */
public class DateRuleComparator implements Comparator<DateRule> {

    @Override
    public int compare(DateRule a, DateRule b) {
        return a.getDate().compareTo(b.getDate());
    }
}
