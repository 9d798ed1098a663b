package de.rendavia.mticket.options;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups of an option screen, in the order they are shown.
 */
public class OptionStructure {

    private final List<OptionGroup> mOptionGroups = new ArrayList<>();

    public List<OptionGroup> getOptionGroups() {
        return mOptionGroups;
    }

    public void addOptionGroup(OptionGroup optionGroup) {
        mOptionGroups.add(optionGroup);
    }

    public void addAllOptionGroups(List<OptionGroup> optionGroups) {
        mOptionGroups.addAll(optionGroups);
    }
}
