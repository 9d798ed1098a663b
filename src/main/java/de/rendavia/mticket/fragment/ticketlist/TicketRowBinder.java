/*
 * Fills one row of the ticket list from a BaseTicketMeta. createViewHolder looks up the row's
 * child views once into a TicketRowHolder, and bindTicket then sets texts, status colours,
 * visibilities and click handlers for one ticket on each bind. A plain click opens the ticket or
 * explains why it cannot be opened. A long click and the status icon area open an option dialog
 * built from ShowTicketItem and TransferTicketItem, and those items share showTransferDialog with
 * the row click. getNextChangeDelay tells the caller how long until a relative "valid in" label
 * shown by bindTicket could change.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.OptionDialog;
import de.rendavia.mticket.common.OptionDialog.OptionItem;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.common.StringFormatter;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.exception.TicketNotFoundException;
import de.rendavia.mticket.helpers.ViewUtils;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TicketRowBinder {
    private static final String TAG = "i";


    private TicketRowBinder() {
    }


    /**
     * Casts assume the layout uses these view types for these ids. An id absent from the layout
     * leaves its field null, which bindTicket would then dereference.
     */
    public static TicketRowHolder createViewHolder(View view) {
        TicketRowHolder ticketRowHolder = new TicketRowHolder();

        ticketRowHolder.rootView = view;
        ticketRowHolder.ticketName = (TextView) view.findViewById(R.id.rentero_row_ticket_name);
        ticketRowHolder.validity = (TextView) view.findViewById(R.id.rentero_row_ticket_validity);
        ticketRowHolder.ticketNumber = (TextView) view.findViewById(R.id.rentero_row_ticket_nr);
        ticketRowHolder.description = (TextView) view.findViewById(R.id.rentero_row_ticket_desc);
        ticketRowHolder.status = (TextView) view.findViewById(R.id.rentero_row_ticket_status);
        ticketRowHolder.statusBackground = (ViewGroup) view.findViewById(R.id.rentero_row_ticket_status_background);
        ticketRowHolder.statusIconArea = (ViewGroup) view.findViewById(R.id.rentero_ticket_row_status_icon_area);
        ticketRowHolder.arrow = view.findViewById(R.id.rentero_row_ticket_arrow);
        ticketRowHolder.progressBar = view.findViewById(R.id.rentero_ticket_row_progressbar);
        ticketRowHolder.imageButton = view.findViewById(R.id.rentero_ticket_row_image_button);
        ticketRowHolder.row = view.findViewById(R.id.rentero_list_row_ticket);
        ticketRowHolder.background = (TicketBackground) view.findViewById(R.id.bg);

        return ticketRowHolder;
    }

    /**
     * Every branch below sets or clears its listener or visibility, because a recycled holder
     * would otherwise keep state from the ticket it showed before.
     */
    public static void bindTicket(final BaseFragment fragment, final TicketRowHolder holder, final BaseTicketMeta meta, final String source) {
        final Context context = fragment.getContext();



        // The order of checks is download error, then wrong device, then a template test. A ticket
        // on this device with no error and no template ignores plain clicks.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            /**
             * Shows the ticket.
             *
             * @param v that has been clicked
             */
            @Override
            public void onClick(View v) {
                TrackerRegistry.getTracker().trackListItemEvent(source, null);

                if (meta.hasDownloadError()) {
                    android.app.AlertDialog alertDialog = RenteroLibrary.buildDownloadFailedTicketDialog(context, meta).create();

                    alertDialog.show();
                } else if (!meta.isTicketForThisDevice(context)) {
                    showTransferDialog(context, meta);
                } else {
                    if (meta.hasTemplate()) {
                        try {
                            RenteroTicketActivity.startTicket(context, meta.getPurchaseId());
                        } catch (TicketNotFoundException ignored) {
                        }
                    }
                }
            }
        });

        // When present, the show item is always added first; the transfer item can only follow it.
        final ArrayList<OptionItem> menuItems = new ArrayList<>();
        if (meta.hasTemplate()) {
            menuItems.add(new ShowTicketItem(fragment.getText(R.string.rentero_btn_show_ticket), fragment, meta, source));
        }

        // The backend config is loaded and synced on every bind. refreshData runs only when the
        // loaded config reports needsUpdate.
        BackendConfig.getInstance();
        Backend.prepare();
        BackendConfig.getInstance().loadConfig();
        BackendConfig.getInstance();
        Backend.syncConfig();

        if (BackendConfig.getInstance().needsUpdate()) {
            BackendConfig.getInstance();
            Backend.refreshData();
        }
        if (!meta.isTicketForThisDevice(fragment.getContext())) {
            menuItems.add(new TransferTicketItem(fragment.getText(R.string.rentero_btn_transfer_ticket), meta, fragment));
        }

        // Only two kinds of item exist, so both halves of this test are true exactly when the
        // transfer item was added. With a template, the list holds only the show item until
        // transfer makes two; without one, the list is empty until transfer makes one.
        if (meta.hasTemplate() && menuItems.size() > 1 || !meta.hasTemplate() && menuItems.size() > 0) {
            holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    OptionDialog.createBuilder(fragment.getContext(), menuItems)
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .setTitle(meta.getTitle())
                            .show();

                    return true;
                }
            });
        } else {
            // Clears a long-click handler left by an earlier bind of this holder.
            holder.rootView.setOnLongClickListener(null);
        }

        holder.ticketName.setText(meta.getTitle());

        if (meta.isExternalEntitlement()) {
            holder.ticketNumber.setVisibility(View.GONE);
        } else {
            // With purchase id "A1" and print message "M", a print ticket shows "A1 (M)". An empty
            // print string adds no suffix.
            String ticketNr = meta.getPurchaseId();
            String messagePrint = context.getResources().getString(R.string.ticket_distribution_print);
            if (meta.isPrintTicket() && messagePrint.length() > 0)
                ticketNr += " (" + messagePrint + ")";
            holder.ticketNumber.setText(ticketNr);
            holder.ticketNumber.setVisibility(View.VISIBLE);
        }

        final TextView validity = holder.validity;

        String message;
        String validityFrom = meta.getValidDatetimeString();
        // isGraphic requires at least one printable non-whitespace character, so a blank
        // preformatted string falls through to the computed begin and end.
        if (validityFrom != null && TextUtils.isGraphic(validityFrom)) {
            message = meta.getValidDatetimeString() + " ";
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(meta.getValidityBegin());
            // The pattern gives two-digit day, month and year, then 24-hour hour and minute. Each
            // part is a separate argument, hence the calendar passed five times.
            String validityBegin = StringFormatter.format("%td.%tm.%ty %tH:%tM", cal, cal, cal, cal, cal) + " ";
            cal.setTimeInMillis(meta.getValidityEnd());
            String validityEnd = StringFormatter.format("%td.%tm.%ty %tH:%tM", cal, cal, cal, cal, cal) + " ";
            message = String.format(context.getResources().getString(R.string.ticket_validity), validityBegin, validityEnd) + " ";
        }

        validity.setText(message);

        int statusIconDrawable;
        TicketListLabel label = new TicketListLabel();
        // Server time, not device time, is the reference for expiry and for the countdown below.
        final long now = ServerTime.now(context);
        CharSequence statusText;
        int statusTextColor;

        // Status checks are in priority order: expired template, loading, the no-template cases,
        // then validity begin. Each branch sets text, icon attribute and text colour attribute
        // together.
        if (meta.isTemplateExpired(now)) {
            statusText = context.getText(R.string.rentero_ticketstatus_invalid);
            statusIconDrawable = R.attr.rentero_text_color_loading;
            statusTextColor = R.attr.rentero_text_color_ticket_list_disabled;
        } else if (meta.isLoading()) {
            statusText = context.getText(R.string.rentero_ticketstatus_loading);
            statusIconDrawable = R.attr.rentero_text_color_loading;
            statusTextColor = R.attr.rentero_text_color_ticket_list_loading;
        } else if (!meta.hasTemplate()) {
            if (meta.hasDownloadError()) {
                statusText = context.getText(R.string.rentero_ticketstatus_load_error);
                statusIconDrawable = R.attr.rentero_text_color_error;
                statusTextColor = R.attr.rentero_text_color_ticket_list_error;
                // Only the download-error case changes the overflow button background here; the
                // other cases leave whatever the holder already had.
                holder.imageButton.setBackgroundResource(R.drawable.rentero_ic_action_overflow_light_horizontal_error);
            } else if (!meta.isTicketForThisDevice(context)) {
                // hasAnyDeviceId separates a ticket bound to another device from one bound to
                // none. Both cases use the same colours.
                if (meta.hasAnyDeviceId()) {
                    statusText = context.getText(R.string.rentero_ticketstatus_wrong_device);
                    statusIconDrawable = R.attr.rentero_text_color_wrong_device;
                    statusTextColor = R.attr.rentero_text_color_ticket_list_wrong_device;
                } else {
                    statusText = context.getText(R.string.rentero_ticketstatus_no_device);
                    statusIconDrawable = R.attr.rentero_text_color_wrong_device;
                    statusTextColor = R.attr.rentero_text_color_ticket_list_wrong_device;
                }
            } else {
                statusText = context.getText(R.string.rentero_ticketstatus_not_yet_loaded);
                statusIconDrawable = R.attr.rentero_text_color_loading;
                statusTextColor = R.attr.rentero_text_color_ticket_list_loading;
            }
        } else {

            // A positive delta means validity has not started yet, so a countdown text replaces
            // "valid".
            long delta = meta.getValidityBegin() - (now);
            if (delta > 0) {
                String validInTime;
                String validText;
                // Hours and days are truncated, so 9,000,000 ms (2.5 h) shows 2 hours. Deltas
                // below twice the unit use the singular string, so 1.9 days shows "one day".
                if (delta < DateUtils.DAY_IN_MILLIS)
                    if (delta < DateUtils.HOUR_IN_MILLIS) {
                        // Anything under two minutes reads as one minute, including a few seconds.
                        if (delta < 2 * DateUtils.MINUTE_IN_MILLIS) {
                            validInTime = context.getString(R.string.rentero_ticketstatus_validity_in_one_minute);
                        } else {
                            // Minutes are rounded up: 150,000 ms gives (150,000 + 59,999) / 60,000
                            // = 3.
                            long minutes = (delta + DateUtils.MINUTE_IN_MILLIS - 1) / DateUtils.MINUTE_IN_MILLIS;
                            validInTime = context.getString(R.string.rentero_ticketstatus_validity_in_minutes, String.valueOf(minutes));
                        }
                    } else
                        validInTime = delta < 2 * DateUtils.HOUR_IN_MILLIS ? context.getString(R.string.rentero_ticketstatus_valid_in_one_hour) : context.getString(R.string.rentero_ticketstatus_valid_in_hours, String.valueOf(delta / DateUtils.HOUR_IN_MILLIS));
                else {
                    validInTime = delta < 2 * DateUtils.DAY_IN_MILLIS ? context.getString(R.string.rentero_ticketstatus_valid_in_one_day) : context.getString(R.string.rentero_ticketstatus_valid_in_days, String.valueOf(delta / DateUtils.DAY_IN_MILLIS));
                }

                validText = context.getString(R.string.rentero_ticketstatus_valid_in, validInTime);

                statusText = validText;
                statusIconDrawable = R.attr.rentero_text_color_loading;
                statusTextColor = R.attr.rentero_text_color_ticket_list_loading;
            } else {
                statusText = context.getText(R.string.rentero_ticketstatus_valid);
                statusIconDrawable = R.attr.rentero_text_color_success;
                statusTextColor = R.attr.rentero_text_color_ticket_list_success;
            }
        }


        // The colour span covers the whole status text, resolved from the theme attribute chosen
        // above.
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        ssb.append(statusText);
        ssb.setSpan(new ForegroundColorSpan(ViewUtils.getThemeColor(context, statusTextColor)), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        label.title = ssb;
        label.icon = statusIconDrawable;

        // label.icon holds a theme attribute, resolved to a colour for the status background.
        holder.statusBackground.setBackgroundColor(ViewUtils.getThemeColor(fragment.getContext(), label.icon));

        holder.status.setText(label.title);


        // INVISIBLE keeps the arrow's space, so rows with and without a template stay aligned.
        if (meta.hasTemplate()) {
            holder.arrow.setVisibility(View.VISIBLE);
        } else {
            holder.arrow.setVisibility(View.INVISIBLE);
        }


        if (meta.hasDescription()) {
            holder.description.setText(meta.getDescription());
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }



        // While loading, the progress bar takes the overflow button's place and the status area
        // stops reacting to clicks.
        if (meta.isLoading()) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.imageButton.setVisibility(View.GONE);
            holder.statusIconArea.setOnClickListener(null);
        } else {
            holder.progressBar.setVisibility(View.GONE);

            // External entitlements never get the overflow button. For other tickets, the menu
            // test is the same one used for the long click.
            if (!meta.isExternalEntitlement() && (meta.hasTemplate() && menuItems.size() > 1 || !meta.hasTemplate() && menuItems.size() > 0)) {
                holder.statusIconArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OptionDialog.createBuilder(fragment.getContext(), menuItems)
                                .setNegativeButton(R.string.dialog_cancel, null)
                                .setTitle(meta.getTitle())
                                .show();
                    }
                });

                holder.imageButton.setVisibility(View.VISIBLE);
            } else {
                holder.statusIconArea.setOnClickListener(null);
                holder.imageButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns milliseconds until the nearest moment a countdown label's unit count can change, or
     * -1 when no listed ticket shows a countdown. Expired, loading, templateless and already-valid
     * tickets are skipped.
     */
    public static long getNextChangeDelay(Context context, List<BaseTicketMeta> data) {
        final long now = ServerTime.now(context);
        long minDelta = -1;
        for (BaseTicketMeta meta : data) {
            if (meta.isExpired(now) || meta.isLoading() || !meta.hasTemplate()) {
                continue;
            }
            long delta = meta.getValidityBegin() - now;

            if (delta <= 0)
                continue;

            // The unit matches the one bindTicket displays for this delta: days from one day up,
            // hours from one hour, otherwise minutes.
            long timeInterval = (delta >= DateUtils.DAY_IN_MILLIS ? DateUtils.DAY_IN_MILLIS
                    : delta >= DateUtils.HOUR_IN_MILLIS ? DateUtils.HOUR_IN_MILLIS
                    : DateUtils.MINUTE_IN_MILLIS);

            // The remainder is the time to the next unit boundary. For example, 3,725,000 ms uses
            // the hour unit and leaves 125,000 ms. An exact multiple leaves 0.
            delta %= timeInterval;

            // -1 marks "no candidate yet", so the first remainder is always taken.
            if (minDelta == -1 || delta < minDelta)
                minDelta = delta;
        }
        return minDelta;
    }

    /**
     * Confirming dismisses the dialog and then asks LibraryManager to transfer this ticket to the
     * current device. Cancel only closes the dialog. It is called from the row click,
     * ShowTicketItem and TransferTicketItem.
     */
    static void showTransferDialog(final Context context, final BaseTicketMeta meta) {
        AlertDialog.Builder transferAlert = new AlertDialog.Builder(context);

        transferAlert.setTitle(R.string.rentero_dialog_transfer_ticket_title);
        transferAlert.setMessage(R.string.rentero_dialog_transfer_ticket_message);

        transferAlert.setNegativeButton(R.string.dialog_cancel, null);
        transferAlert.setPositiveButton(R.string.rentero_dialog_transfer_ticket_action_1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface didialog, int id) {
                didialog.dismiss();

                LibraryManager.transferTicket(context, meta);
            }
        });
        transferAlert.show();
    }
}
