/*
 * Adapts ticket meta records to list rows, handing holder creation and all row binding to
 * TicketRowBinder together with the owning fragment and a source tag.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;

import java.util.List;

public class TicketMetaAdapter extends ArrayAdapter<BaseTicketMeta> {

    private static final String TAG = "e";
    private BaseFragment fragment;
    private int itemLayoutRes;
    private String sourceTag;

    public TicketMetaAdapter(BaseFragment fragment,
                             int itemLayoutRes,
                             List<BaseTicketMeta> tickets,
                             String sourceTag) {
        // getView below inflates itemLayoutRes itself and never calls the ArrayAdapter row code.
        super(fragment.getContext(), itemLayoutRes, tickets);
        this.fragment = fragment;
        this.itemLayoutRes = itemLayoutRes;
        this.sourceTag = sourceTag;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every row reports as enabled, so every row takes clicks.
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseTicketMeta ticket = this.getItem(position);

        TicketRowHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(itemLayoutRes, parent, false);
            holder = TicketRowBinder.createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled row reuses the holder that was stored as its tag when it was inflated
            // here.
            holder = (TicketRowHolder) convertView.getTag();
        }

        // When the item or the holder is null, binding is skipped and the row is returned as
        // inflated or as last bound.
        if (ticket != null && holder != null) {
            TicketRowBinder.bindTicket(fragment, holder, ticket, sourceTag);
        }

        return convertView;
    }

}
