/*
 * Closes the entitlement screen: when the dialog this listener is attached to is cancelled, for
 * example with the back key, it navigates back.
 */
package de.rendavia.mticket.fragment.externalentitlement;

import android.content.DialogInterface;

final class CloseFragmentCancelListener implements DialogInterface.OnCancelListener{

    final ExternalEntitlementFragment fragment;

    CloseFragmentCancelListener(ExternalEntitlementFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        fragment.getEosFragmentManager().goBack();
    }

}
