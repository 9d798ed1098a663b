package de.rendavia.mticket.options;

import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled block of option rows.
 */
public class OptionGroup {

    private final String mName;

    private final List<BaseOptionItem> mItems = new ArrayList<>();

    public OptionGroup(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public List<BaseOptionItem> getItems() {
        return mItems;
    }

    /**
     * Null items, which the option file yields for types this device can't offer, are skipped.
     */
    public void addItem(BaseOptionItem item) {
        if (item != null) {
            mItems.add(item);
        }
    }

    /**
     * A group shows when at least one of its items shows for the auth type.
     */
    public boolean isVisible(MobileShopAuthType authType) {
        for (BaseOptionItem item : mItems) {
            if (item.isVisible(authType)) {
                return true;
            }
        }
        return false;
    }
}
