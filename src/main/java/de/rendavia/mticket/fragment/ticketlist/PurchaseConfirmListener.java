/*
 * Handles the positive button of the purchase confirmation dialog that TicketListFragment2 shows
 * after a purchase; pressing it only dismisses that dialog.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.DialogInterface;

final class PurchaseConfirmListener implements DialogInterface.OnClickListener {

    private final TicketListFragment2 fragment;

    PurchaseConfirmListener(TicketListFragment2 fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
