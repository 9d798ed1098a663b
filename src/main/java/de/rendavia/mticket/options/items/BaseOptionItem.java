package de.rendavia.mticket.options.items;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import de.rendavia.mticket.helpers.ResourceUtils;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;

/**
 * One row of an option screen: a name, an optional description and icon, and the action run when
 * the row is tapped. The icon is the name of a drawable of the app.
 */
public abstract class BaseOptionItem {

    private final Context mContext;

    private CharSequence mName;

    private CharSequence mDescription;

    private String mIcon;

    public BaseOptionItem(Context context, CharSequence name, CharSequence description) {
        mContext = context;
        mName = name;
        mDescription = description;
    }

    public Context getContext() {
        return mContext;
    }

    public CharSequence getName() {
        return mName;
    }

    public void setName(CharSequence name) {
        mName = name;
    }

    public CharSequence getDescription() {
        return mDescription;
    }

    public void setDescription(CharSequence description) {
        mDescription = description;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    private int getIconId() {
        return mIcon == null ? 0 : ResourceUtils.getResourceId(mContext.getResources(), mIcon, "drawable");
    }

    /**
     * @return true if the icon names a drawable that exists
     */
    public boolean hasIcon() {
        return getIconId() != 0;
    }

    public Drawable getIconDrawable() {
        return ContextCompat.getDrawable(mContext, getIconId());
    }

    /**
     * Shown for every auth type unless a subclass says otherwise.
     */
    public boolean isVisible(MobileShopAuthType authType) {
        return true;
    }

    /**
     * Called right before the row is built, so that it shows the current state.
     */
    public void update() {
    }

    /**
     * @return 0 for no checkbox, 1 for an unchecked and 2 for a checked one
     */
    public int getCheckboxState() {
        return 0;
    }

    public abstract void onAction(BaseOptionFragment baseOptionFragment);
}
