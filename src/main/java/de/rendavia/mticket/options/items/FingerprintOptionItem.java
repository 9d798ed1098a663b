/*
 * Adds a checkbox row for confirming purchases by fingerprint, backed by the
 * CHECKBOX_FINGERPRINT_CONFIRMATION preference. update() reads the preference into mChecked before
 * the row is built, and getCheckboxState() turns that flag into the checkbox value. onAction()
 * then either clears the preference or hands switching on to the fragment given at construction.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopPrefs;
import de.rentero.mobile.android.R;

/**
 * Option switching the confirmation of purchases by fingerprint. Switching it on needs the
 * password first (BaseOptionFragment.enableFingerprint); switching it off does not.
 */
public class FingerprintOptionItem extends BaseOptionItem {

    private final BaseOptionFragment mFragment;

    private boolean mChecked;

    public FingerprintOptionItem(Context context, BaseOptionFragment fragment) {
        super(context, context.getString(R.string.rentero_btn_summary_confirm_fingerprint), null);
        mFragment = fragment;
    }

    /**
     * Only an account with a password can confirm it.
     */
    @Override
    public boolean isVisible(MobileShopAuthType authType) {
        return MobileShopAuthType.USER_PASSWORD == authType || MobileShopAuthType.AUTHORIZATION == authType;
    }

    @Override
    public void update() {
        mChecked = MobileShopPrefs.getBoolean(getContext(), MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, false);
    }

    @Override
    public int getCheckboxState() {
        // The result is always 1 or 2, so this row always shows a checkbox: 1 while unchecked, 2
        // while checked.
        return mChecked ? 2 : 1;
    }

    @Override
    public void onAction(BaseOptionFragment baseOptionFragment) {
        if (mChecked) {
            MobileShopPrefs.putBoolean(getContext(), MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, false);
            // Switching off writes the preference directly, and refreshList follows the write so
            // that the shown rows catch up with the new value.
            baseOptionFragment.refreshList();
        } else {
            mFragment.enableFingerprint();
        }
    }
}
