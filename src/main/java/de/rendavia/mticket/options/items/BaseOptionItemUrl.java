package de.rendavia.mticket.options.items;

import android.content.Context;

/**
 * Option row that opens the address given in the option file.
 */
public abstract class BaseOptionItemUrl extends BaseOptionItem {

    protected String url;

    public BaseOptionItemUrl(Context context) {
        super(context, null, null);
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
