/*
 * Option dialog entry that opens one ticket. Its click records two tracking events and then
 * repeats the row-click routing of TicketRowBinder: it shows the download failure dialog, the
 * transfer dialog or the ticket screen. TicketRowBinder adds it only for tickets that have a
 * template.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.common.OptionDialog;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.exception.TicketNotFoundException;
import de.rendavia.mticket.ticket.RenteroTicketActivity;

final class ShowTicketItem extends OptionDialog.OptionItem {
    final BaseFragment fragment;
    final BaseTicketMeta meta;
    final String source;

    ShowTicketItem(CharSequence title, BaseFragment fragment, BaseTicketMeta meta, String source) {
        super(title);
        this.fragment = fragment;
        this.meta = meta;
        this.source = source;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The context is read from the fragment at click time, not at construction, so it reflects
        // the fragment's current attachment.
        TrackerRegistry.getTracker().trackListItemEvent("purchaseList.purchase.dialog", null);
        Context context = fragment.getContext();
        TrackerRegistry.getTracker().trackListItemEvent(source, null);
        // The checks run in this order, so a download error takes precedence over a device
        // mismatch. When neither applies and there is no template, the click does nothing. A
        // TicketNotFoundException from starting the screen also ends the click with nothing shown.
        if (meta.hasDownloadError()) {
            android.app.AlertDialog alertDialog = RenteroLibrary.buildDownloadFailedTicketDialog(context, meta).create();

            alertDialog.show();
        } else if (!meta.isTicketForThisDevice(context)) {
            TicketRowBinder.showTransferDialog(context, meta);
        } else {
            if (meta.hasTemplate()) {
                try {
                    RenteroTicketActivity.startTicket(context, meta.getPurchaseId());
                } catch (TicketNotFoundException ignored) {
                }
            }
        }
    }
}
