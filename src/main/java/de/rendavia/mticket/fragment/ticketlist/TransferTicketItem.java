/*
 * Option dialog entry that opens TicketRowBinder's shared transfer confirmation for its ticket,
 * using the fragment's context at click time. TicketRowBinder adds it only for tickets not bound
 * to this device.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.DialogInterface;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.common.OptionDialog;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;

final class TransferTicketItem extends OptionDialog.OptionItem {
    final BaseTicketMeta meta;
    final BaseFragment fragment;

    TransferTicketItem(CharSequence title, BaseTicketMeta meta, BaseFragment fragment) {
        super(title);
        this.meta = meta;
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TicketRowBinder.showTransferDialog(fragment.getContext(), meta);
    }
}
