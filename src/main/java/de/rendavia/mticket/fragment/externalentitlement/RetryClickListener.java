/*
 * When the dialog button this listener is attached to is pressed, it calls loadFields again, so it
 * acts as the retry choice after a failed load.
 */
package de.rendavia.mticket.fragment.externalentitlement;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {

    final ExternalEntitlementFragment fragment;

    RetryClickListener(ExternalEntitlementFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.loadFields();
    }

}
