/*
 * When any button of the dialog this listener is attached to is pressed, it navigates back out of
 * the entitlement screen; which button it was does not matter.
 */
package de.rendavia.mticket.fragment.externalentitlement;

import android.content.DialogInterface;

final class CloseFragmentClickListener implements DialogInterface.OnClickListener {

    final ExternalEntitlementFragment fragment;

    CloseFragmentClickListener(ExternalEntitlementFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.getEosFragmentManager().goBack();
    }

}
