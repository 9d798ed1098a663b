/*
 * Renders each credit ticket as a row with its title, right-hand text and an optional description.
 * When the ticket's product is missing or cannot be bought, the description is replaced by a hint
 * with an info icon. Product states come in a second list that is read at the same position as the
 * ticket list, so both lists must keep the same length and order. The list fragment refills them
 * together before it notifies the adapter.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.rendavia.mticket.helpers.TextGraphics;
import de.rendavia.mticket.model.credit.CreditTicket;
import de.rendavia.mticket.model.product.Product;
import de.rentero.mobile.android.R;

import java.util.List;

public final class CreditTicketAdapter extends ArrayAdapter<CreditTicket> {

    /**
     * Read by position alongside the ticket list; a null entry means no product was found, and the
     * row is then shown as not purchasable.
     */
    private final List<Product> ticketStates;
    private final int rowLayoutRes;

    public CreditTicketAdapter(Context context, int rowLayoutRes, List<CreditTicket> tickets,
                               List<Product> ticketStates2) {
        // Passes 0 as the layout because getView inflates rowLayoutRes itself and never uses the
        // ArrayAdapter row code.
        super(context, 0, tickets);
        this.ticketStates = ticketStates2;
        this.rowLayoutRes = rowLayoutRes;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        CreditViewHolder holder;
        View result = convertView;

        // Reuses only views tagged with this holder type; a null convertView or a view tagged with
        // anything else is replaced by a fresh inflation.
        if ((convertView == null ? null : convertView.getTag()) instanceof CreditViewHolder) {
            // We can reuse the view
            holder = (CreditViewHolder) convertView.getTag();
        } else {
            result = LayoutInflater.from(getContext()).inflate(rowLayoutRes, parent, false);

            holder = new CreditViewHolder(result);
            result.setTag(holder);
        }

        CreditTicket ticket = getItem(position);

        Product state = ticketStates.get(position);
        holder.leftView.setText(ticket.getTitle());
        holder.rightView.setText(ticket.getRightText());
        CharSequence text = ticket.getDescription();
        if (state == null || !state.isPurchasable()) {
            int messageId;
            // Timetable-based products get their own hint, while a null state gets the general
            // one.
            if (state != null && state.isTimetableBased()) {
                messageId = R.string.rentero_credit_notpurchasable_timetable_hint;
            } else {
                messageId = R.string.rentero_credit_notpurchasable_hint;
            }
            CharSequence message = getContext().getText(messageId);
            // The ImageSpan below covers the leading three characters "(i)", so the badge icon
            // shows in their place, followed by the space and the message.
            SpannableString s = new SpannableString("(i) " + message);
            text = s;
            Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.rentero_ic_badge_info);

            int iconSize = getContext().getResources().getDimensionPixelSize(R.dimen.rentero_text_badge_size);
            // ImageSpan draws the drawable within its bounds, so they are set to a square of the
            // text badge dimension.
            icon.setBounds(0, 0, iconSize, iconSize);
            s.setSpan(new ImageSpan(icon), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (TextGraphics.hasGraphicText(text)) {
            holder.descriptionView.setText(text);
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionView.setText("");
            holder.descriptionView.setVisibility(View.GONE);
        }

        return result;
    }

    /**
     * Caches the three text views of a row so that recycled rows skip the findViewById lookups.
     */
    private final class CreditViewHolder {
        TextView leftView;
        TextView rightView;
        TextView descriptionView;

        public CreditViewHolder(View v) {
            leftView = (TextView) v.findViewById(R.id.tv_left);
            rightView = (TextView) v.findViewById(R.id.tv_right);
            descriptionView = (TextView) v.findViewById(R.id.tv_description);
        }

    }
}
