/*
 * Fills the widget row layout for a list that holds tickets first and then widget products, and
 * caps the list at ten rows; getItem maps one flat index across both lists. Both lists start empty
 * and reset empties them again after clearing the backend cache. getView reuses a ViewHolder kept
 * in each row's tag, then binds either a ticket or a product. A ticket row gets its description
 * and valid time, plus a remaining-time text and an icon from TicketProgressRenderer. A product
 * row gets its description, a location decoded from JSON, a status or a spinner, and a buy button.
 */
package de.rendavia.mticket.overview;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonParseException;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.helpers.HtmlSpans;
import de.rendavia.mticket.helpers.ViewUtils;
import de.rendavia.mticket.model.location.LocationItem;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.widget.AppWidgetItem;
import de.rendavia.mticket.services.widget.AppWidgetItemPeer;
import de.rendavia.mticket.services.widget.BaseRemoteViewsFactory;
import de.rendavia.mticket.ticketstorage.TicketRepository;
import de.rentero.mobile.android.R;

import java.util.Collections;
import java.util.List;

/**
 * Adapter listing tickets and widget items using the widget row layout
 */
public class OverviewAdapter extends BaseAdapter {

    /**
     * Tag under which JSON parse failures in getView are logged.
     */
    private static final String TAG = "a";

    private final Context context;
    private final TicketRepository repository;
    private final TicketProgressRenderer renderer;
    private final AppWidgetItemPeer widgetPeer;
    /**
     * Tickets fill positions from zero upward and products follow them, so the order of the two
     * lists decides the row order.
     */
    private List<BaseTicketMeta> tickets = Collections.emptyList();
    private List<AppWidgetItem> products = Collections.emptyList();

    /**
     * One builder is reused for every ticket description, so no new builder is allocated for each
     * row.
     */
    private final SpannableStringBuilder descriptionBuilder = new SpannableStringBuilder();
    /**
     * A single span instance in the theme's description color, applied to both description and
     * location text.
     */
    private ForegroundColorSpan descriptionColor;


    /**
     * Create a new adapter instance
     *
     * @param context context
     */
    public OverviewAdapter(Context context) {
        this.context = context;
        this.widgetPeer = new AppWidgetItemPeer(context);
        this.repository = new TicketRepository(context, DatabaseProvider.getInstance(context));
        this.renderer = new TicketProgressRenderer(context, true);
        int descriptionTextColor;

       // The theme color is resolved once here rather than on every getView call.
       descriptionTextColor = ViewUtils.getThemeColor(context, R.attr.rentero_text_color_description);

        this.descriptionColor = new ForegroundColorSpan(descriptionTextColor);
    }

    /**
     * Clear the backend cache and reset the adapter
     */
    public final void reset() {
        // clear backend cache
        BackendConfig.getBackend().clearCache();

        // After this, hasTickets returns false and getCount returns 0 until the lists are
        // replaced.
        tickets = Collections.emptyList();
        products = Collections.emptyList();
    }

    /**
     * Check if the adapter shows any tickets
     *
     * @return true, if tickets are available
     */
    public final boolean hasTickets() {
        return !tickets.isEmpty();
    }

    @Override
    public int getCount() {
        // With 7 tickets and 5 products the sum is 12, but only 10 rows exist: positions 0 to 6
        // are tickets and 7 to 9 are the first three products.
        return Math.min(10, tickets.size() + products.size());
    }

    @Override
    public Object getItem(int index) {
        // Indexes past the ticket list are shifted into the product list, e.g. index 8 with 7
        // tickets gives products.get(1).
        if (index < tickets.size()) {
            return tickets.get(index);
        } else {
            return products.get(index - tickets.size());
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the row position and not the item.
        return position;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View content = convertView;

        // Create row view if necessary or resolve existing view holder
        Object tag = convertView != null ? convertView.getTag() : null;
        // A new row is inflated when there is no view to recycle or its tag is not a ViewHolder;
        // passing parent with false gives layout params without attaching the row.
        if (!(tag instanceof ViewHolder)) {
            LayoutInflater inflater = LayoutInflater.from(context);
            content = inflater.inflate(R.layout.rentero_row_widget, parent, false);

            // initialize view holder
            holder = new ViewHolder(content);

            // attach view holder to view
            content.setTag(holder);
        } else {
            holder = (ViewHolder) tag;
        }

        // get item for row index
        Object item = this.getItem(index);

        String entryTitle = null;
        if (item instanceof BaseTicketMeta) {
            // For BaseTicketMeta:
            BaseTicketMeta meta = (BaseTicketMeta) item;

            // bind title
            entryTitle = meta.getTitle();
            holder.titleText.setText(entryTitle);

            // bind description and valid time
            String desc = meta.getDescription();
            String validDatetimeString = meta.getValidDatetimeString();

            // The description view is only shown when at least one of the two strings exists; when
            // both exist they are joined by a newline.
            if (desc != null || validDatetimeString != null) {
                // The shared builder goes through HtmlSpans.clearText, and its return value
                // receives the new text.
                SpannableStringBuilder builder = HtmlSpans.clearText(descriptionBuilder);

                if (desc != null) {
                    builder.append(desc);
                }
                if (validDatetimeString != null) {
                    if (desc != null) {
                        builder.append("\n");
                    }
                    builder.append(validDatetimeString);
                }

                // apply styles
                builder.setSpan(BaseRemoteViewsFactory.SPAN_DESC, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Both spans cover the whole text from 0 to its current length, so they must be
                // set after all appends.
                builder.setSpan(this.descriptionColor, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // bind text
                holder.descriptionText.setText(builder);
                holder.descriptionText.setVisibility(View.VISIBLE);
            } else {
                // Every branch sets visibility explicitly, because a recycled row may still show
                // views from a different item type.
                holder.descriptionText.setVisibility(View.GONE);
            }

            // bind progress
            long currentTimestamp = ServerTime.getCurrentTime(context);
            float progress;
            long remaining;
            // A ticket that has not begun shows the time until its start and a fixed future icon
            // instead of a progress circle.
            if (meta.getValidityBegin() > currentTimestamp) {
                // we are before validity begin, render the time until it starts and the future ticket icon
                remaining = meta.getValidityBegin() - currentTimestamp;
                CharSequence remainingText = this.renderer.formatRemainingTime(remaining, false);
                holder.statusText.setText(remainingText);
                holder.statusImage.setImageResource(R.drawable.rentero_ic_future_ticket);
            } else {
                remaining = meta.getValidityEnd() - currentTimestamp;
                // Progress is the elapsed share of the validity span: with begin 0, end 3600000
                // and now 2700000, remaining is 900000 and progress is 1 - 0.25 = 0.75. After the
                // end, remaining is negative and progress exceeds 1, so the renderer picks its
                // expired color and the text becomes the invalid string.
                progress = 1.f - (remaining) / (float) (meta.getValidityEnd() - meta.getValidityBegin());
                CharSequence remainingText = this.renderer.formatRemainingTime(remaining, true);
                holder.statusText.setText(remainingText);
                Bitmap image = this.renderer.renderIcon(progress);
                holder.statusImage.setImageBitmap(image);
            }

            // Ticket rows always show the status icon and text and hide both spinners and the
            // location.
            holder.statusImage.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusProgress.setVisibility(View.GONE);
            holder.locationText.setVisibility(View.GONE);
            holder.locationProgress.setVisibility(View.GONE);

            // buy button is only needed for products
            holder.buyButton.setVisibility(View.GONE);
        } else if (item instanceof AppWidgetItem) {
            // For AppWidgetItem:
            AppWidgetItem product = (AppWidgetItem) item;

            // bind title
            entryTitle = product.getTitle();
            holder.titleText.setText(entryTitle);

            // bind description
            String desc = product.getDescription();

            // Product descriptions get the same two spans as tickets, but on a fresh
            // SpannableString rather than the shared builder.
            if (desc != null) {
                SpannableString descExpandedSpan = new SpannableString(desc);
                descExpandedSpan.setSpan(BaseRemoteViewsFactory.SPAN_DESC, 0, descExpandedSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                descExpandedSpan.setSpan(this.descriptionColor, 0, descExpandedSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.descriptionText.setText(descExpandedSpan);
                holder.descriptionText.setVisibility(View.VISIBLE);
            } else {
                holder.descriptionText.setVisibility(View.GONE);
            }

            // bind location progress
            if ((product.getFlags() & 2) != 0) {
                // resolve location json to location
                LocationItem location = null;
                // Only products whose flags have bit value 2 set carry a location; a parse failure
                // is logged and handled like a missing location.
                try {
                    location = GsonHolder.getGson().fromJson(product.getLocationJson(), LocationItem.class);
                } catch (JsonParseException e) {
                    LogCat.stackTrace(TAG, e);
                }
                if (location != null) {
                    SpannableString locationSpan = new SpannableString(location.getName());
                    locationSpan.setSpan(BaseRemoteViewsFactory.SPAN_DESC, 0, locationSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    locationSpan.setSpan(this.descriptionColor, 0, locationSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.locationText.setText(locationSpan);
                    holder.locationText.setVisibility(View.VISIBLE);
                    holder.locationProgress.setVisibility(View.GONE);
                } else {
                    holder.locationText.setVisibility(View.GONE);
                    // Without a resolved location the location spinner is shown in place of the
                    // name.
                    holder.locationProgress.setVisibility(View.VISIBLE);
                }
            } else {
                holder.locationProgress.setVisibility(View.GONE);
                holder.locationText.setVisibility(View.GONE);
            }

            // bind status progress
            String status = product.getStatus();
            // A missing status shows the status spinner; setText(null) clears text a recycled row
            // may still hold.
            if (status != null) {
                holder.statusText.setText(status);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusProgress.setVisibility(View.GONE);
            } else {
                holder.statusText.setText(null);
                holder.statusText.setVisibility(View.GONE);
                holder.statusProgress.setVisibility(View.VISIBLE);
            }

            // hide status image
            holder.statusImage.setVisibility(View.GONE);

            // show a buy button
            holder.buyButton.setVisibility(View.VISIBLE);
        }

        // Returns either the recycled view or the newly inflated row, now bound to this index.
        return content;
    }

    /**
     * View holder implementation for the row view
     */
    private final class ViewHolder {
        /**
         * The holder caches the row's child views so that getView does not look them up again for
         * each bind.
         */
        private final View locationProgress;
        private final TextView locationText;
        private final TextView titleText;
        private final TextView descriptionText;
        private final View statusProgress;
        private final TextView statusText;
        private final ImageView statusImage;
        private final View buyButton;

        /**
         * Create a new view holder and bind views
         *
         * @param root root view
         */
        public ViewHolder(View root) {
            // All lookups run once per inflated row, against the IDs of the widget row layout
            // inflated in getView.
            locationProgress = root.findViewById(R.id.progress_location);
            locationText = (TextView) root.findViewById(R.id.tv_location);
            titleText = (TextView) root.findViewById(R.id.tv_title);
            descriptionText = (TextView) root.findViewById(R.id.tv_description);
            statusText = (TextView) root.findViewById(R.id.tv_status);
            statusProgress = root.findViewById(R.id.progress_status);
            statusImage = (ImageView) root.findViewById(R.id.img_status);
            buyButton = root.findViewById(R.id.btn_buy);
        }
    }
}
