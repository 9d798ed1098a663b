/*
 * Shows server-supplied InlineMessage objects in three forms: as text bound into a layout, as HTML
 * in a WebView layout, or as an AlertDialog. Each form fills up to three message buttons plus an
 * optional cancel button. Each button's action (web, store, never-show-again or cancel) becomes
 * listener callbacks and changes to the message's MessageRecord, which the static record methods
 * save through MessageRecordStore. Every render saves a shown date first. Set the listener before
 * binding layouts, because layout buttons only get handlers if a listener is present at bind time.
 */
package de.rendavia.mticket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.message.InlineMessage;
import de.rendavia.mticket.model.message.MessageButton;
import de.rendavia.mticket.model.message.MessageRecord;
import de.rendavia.mticket.dao.general.MessageRecordStore;
import de.rentero.mobile.android.R;

import java.util.Date;

public class MessageDialogPresenter {
    public static final String TAG = "n";
    /**
     * Replaced by a fresh builder on each showDialog call and only kept between those calls.
     */
    private AlertDialog.Builder dialogBuilder;
    /**
     * The dialog that showDialog showed last, kept so that the next call can dismiss it before
     * building a new one.
     */
    private AlertDialog dialog;
    private MessageActionListener listener;

    public final void setListener(MessageActionListener messageActionListener) {
        this.listener = messageActionListener;
    }

    /**
     * Expects a layout holding the title, content, button1 to button3 and cancel views. Visibility
     * 0 is View.VISIBLE and 8 is View.GONE, so a null title or text removes its view from the
     * layout.
     */
    public final void bindInlineView(final Context context, final InlineMessage message, LinearLayout linearLayout) {
        TextView titleTextView = (TextView) linearLayout.findViewById(R.id.title);
        TextView contentTextView = (TextView) linearLayout.findViewById(R.id.content);
        Button button1 = (Button) linearLayout.findViewById(R.id.button1);
        Button button2 = (Button) linearLayout.findViewById(R.id.button2);
        Button button3 = (Button) linearLayout.findViewById(R.id.button3);
        Button cancelButton = (Button) linearLayout.findViewById(R.id.cancel);
        String title = message.getTitle();
        if (title != null) {
            titleTextView.setText(title);
            titleTextView.setVisibility(0);
        } else {
            titleTextView.setVisibility(8);
        }
        String messageText = message.getText();
        if (messageText != null) {
            contentTextView.setText(messageText);
            contentTextView.setVisibility(0);
        } else {
            contentTextView.setVisibility(8);
        }
        // Inline buttons fill button1 to button3 in list order, and any beyond the third are
        // ignored. Example: a list of two shows button1 and button2 with their labels and hides
        // button3, while a null list hides all three.
        if (message.getInlineButtons() != null) {
            if (message.getInlineButtons().size() > 0) {
                button1.setVisibility(0);
                button1.setText(message.getInlineButtons().get(0).getLabel());
                bindButtonClick(context, button1, message.getInlineButtons().get(0), message);
            } else {
                button1.setVisibility(8);
            }
            if (message.getInlineButtons().size() > 1) {
                button2.setVisibility(0);
                button2.setText(message.getInlineButtons().get(1).getLabel());
                bindButtonClick(context, button2, message.getInlineButtons().get(1), message);
            } else {
                button2.setVisibility(8);
            }
            if (message.getInlineButtons().size() > 2) {
                button3.setVisibility(0);
                button3.setText(message.getInlineButtons().get(2).getLabel());
                bindButtonClick(context, button3, message.getInlineButtons().get(2), message);
            } else {
                button3.setVisibility(8);
            }
        } else {
            button1.setVisibility(8);
            button2.setVisibility(8);
            button3.setVisibility(8);
        }
        if (message.getCancelButton() != null) {
            // The cancel button keeps whatever text the layout gives it, because only its click
            // handling is set here.
            bindButtonClick(context, cancelButton, message.getCancelButton(), message);
            cancelButton.setVisibility(0);
        } else {
            cancelButton.setVisibility(8);
        }
        // Saved on every bind, so binding the same message again writes a new shown date.
        recordShown(context, message);
    }

    public final void bindWebView(final Context context, final InlineMessage message, LinearLayout linearLayout) {
        // Uses the same button ids as bindInlineView, with a webview in place of the title and
        // content views.
        WebView webView = (WebView) linearLayout.findViewById(R.id.webview);
        Button button1 = (Button) linearLayout.findViewById(R.id.button1);
        Button button2 = (Button) linearLayout.findViewById(R.id.button2);
        Button button3 = (Button) linearLayout.findViewById(R.id.button3);
        Button cancelButton = (Button) linearLayout.findViewById(R.id.cancel);
        // The message text is loaded as HTML with UTF-8 encoding and an empty base URL; no title
        // is shown in this form.
        webView.loadDataWithBaseURL("", message.getText(), "text/html", "UTF-8", "");
        // Buttons are only hidden here and never made visible, so which ones show depends on the
        // layout's own visibility. When the list is null, none of the three is touched.
        if (message.getInlineButtons() != null) {
            if (message.getInlineButtons().size() > 0) {
                button1.setText(message.getInlineButtons().get(0).getLabel());
                // Handlers come from bindButtonClick just as in the text layout, so the same
                // listener requirement applies.
                bindButtonClick(context, button1, message.getInlineButtons().get(0), message);
            } else {
                button1.setVisibility(8);
            }
            if (message.getInlineButtons().size() > 1) {
                button2.setText(message.getInlineButtons().get(1).getLabel());
                bindButtonClick(context, button2, message.getInlineButtons().get(1), message);
            } else {
                button2.setVisibility(8);
            }
            if (message.getInlineButtons().size() > 2) {
                button3.setText(message.getInlineButtons().get(2).getLabel());
                bindButtonClick(context, button3, message.getInlineButtons().get(2), message);
            } else {
                button3.setVisibility(8);
            }
        }
        if (message.getCancelButton() != null) {
            // Unlike bindInlineView, this method takes the cancel button's label from the message.
            cancelButton.setText(message.getCancelButton().getLabel());
            bindButtonClick(context, cancelButton, message.getCancelButton(), message);
            cancelButton.setVisibility(0);
        } else {
            cancelButton.setVisibility(8);
        }
        recordShown(context, message);
    }

    /**
     * Takes its buttons from getButtons, not from the inline button list that the layout binders
     * use.
     */
    public final void showDialog(final Context context, final InlineMessage message) {
        // A new builder on each call, so no title, message or button from an earlier dialog
        // carries over.
        this.dialogBuilder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = this.dialog;
        if (alertDialog != null) {
            // Any earlier dialog is closed first, so at most one dialog from this presenter is
            // open at a time.
            alertDialog.dismiss();
        }
        String title = message.getTitle();
        // When the title or text is null, the builder leaves that part out of the dialog.
        if (title != null) {
            this.dialogBuilder.setTitle(title);
        }
        String messageText = message.getText();
        if (messageText != null) {
            this.dialogBuilder.setMessage(messageText);
        }
        // List positions 0, 1 and 2 become the positive, negative and neutral buttons; items past
        // the third are dropped.
        if (message.getButtons() != null) {
            if (message.getButtons().size() > 0) {
                // Each call passes its index so that addDialogButton picks the matching button
                // slot.
                addDialogButton(context, this.dialogBuilder, message.getButtons().get(0), message, 0);
            }
            if (message.getButtons().size() > 1) {
                addDialogButton(context, this.dialogBuilder, message.getButtons().get(1), message, 1);
            }
            if (message.getButtons().size() > 2) {
                addDialogButton(context, this.dialogBuilder, message.getButtons().get(2), message, 2);
            }
        }
        // Without configured buttons the dialog gets a single cancel button
        if (message.getButtons() == null || message.getButtons().size() == 0) {
            // The fallback button has the cancel action and the localised dialog_cancel label, so
            // when a listener is set, clicking it records a cancellation just like a configured
            // cancel button.
            MessageButton cancelButton = new MessageButton();
            cancelButton.setAction("cancel");
            cancelButton.setLabel(context.getResources().getString(R.string.dialog_cancel));
            addDialogButton(context, this.dialogBuilder, cancelButton, message, 0);
        }
        // Cancelable, so the dialog can be left without pressing any button.
        this.dialogBuilder.setCancelable(true);
        // Cancelling the dialog, for example with the back key, records a cancellation whether or
        // not a listener is set.
        this.dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public final void onCancel(DialogInterface dialogInterface) {
                MessageDialogPresenter.recordCancelled(context, message);
            }
        });
        // The message is recorded as shown before the dialog appears.
        recordShown(context, message);
        // Kept so that the next showDialog can dismiss this dialog.
        this.dialog = this.dialogBuilder.show();
    }

    /**
     * Attaches a click handler chosen by the button's action, and attaches nothing if no listener
     * is set at this point. The switch on the action's hash, confirmed by equals in each case,
     * gives web 0, store 1, never-show-again 2 and cancel 3. Any other action gives 65535, which
     * matches no handler. A null action throws a NullPointerException.
     */
    private void bindButtonClick(final Context context, final Button button, final MessageButton messageButton, final InlineMessage message) {
        if (this.listener != null) {
            char c;
            switch (messageButton.getAction().hashCode()) {
                case -1367724422:
                    if (messageButton.getAction().equals("cancel")) {
                        c = 3;
                        break;
                    } else {
                        c = 65535;
                        break;
                    }
                case 117588:
                    if (messageButton.getAction().equals("web")) {
                        c = 0;
                        break;
                    } else {
                        c = 65535;
                        break;
                    }
                case 109770977:
                    if (messageButton.getAction().equals("store")) {
                        c = 1;
                        break;
                    } else {
                        c = 65535;
                        break;
                    }
                case 473825905:
                    if (messageButton.getAction().equals("never-show-again")) {
                        c = 2;
                        break;
                    } else {
                        c = 65535;
                        break;
                    }
                default:
                    c = 65535;
                    break;
            }
            if (c == 0) {
                button.setOnClickListener(new View.OnClickListener() {

                    public final void onClick(View view) {
                        // Passes the button's URL on. Only for fullscreen_launch messages does the
                        // click also close the fullscreen message and record a cancellation;
                        // inline messages record nothing here.
                        MessageDialogPresenter.this.listener.notifyMessageOpenWebLinkClicked(messageButton.getUrl());
                        // getDisplayLocation must not be null here, since equals is called on it.
                        if (message.getDisplayLocation().equals("fullscreen_launch")) {
                            MessageDialogPresenter.this.listener.notifyMessageFullscreenDialogCancelClick();
                            MessageDialogPresenter.recordCancelled(context, message);
                        }
                    }
                });
            } else if (c == 1) {
                button.setOnClickListener(new View.OnClickListener() {

                    public final void onClick(View view) {
                        MessageDialogPresenter.this.listener.notifyMessageOpenStoreLinkClicked(messageButton.getUrl());
                        if (message.getDisplayLocation().equals("fullscreen_launch")) {
                            MessageDialogPresenter.this.listener.notifyMessageFullscreenDialogCancelClick();
                            MessageDialogPresenter.recordCancelled(context, message);
                        }
                    }
                });
            } else if (c != 2) {
                // Cancel records the cancellation first. It then calls the inline callback for
                // inline_dashboard and inline_cart, or the fullscreen callback for
                // fullscreen_launch; any other location gets only the record.
                if (c == 3) {
                    button.setOnClickListener(new View.OnClickListener() {

                        public final void onClick(View view) {
                            MessageDialogPresenter.recordCancelled(context, message);
                            if (message.getDisplayLocation().equals("inline_dashboard") || message.getDisplayLocation().equals("inline_cart")) {
                                MessageDialogPresenter.this.listener.notifyMessageInlineDialogCancelClick();
                            }
                            if (message.getDisplayLocation().equals("fullscreen_launch")) {
                                MessageDialogPresenter.this.listener.notifyMessageFullscreenDialogCancelClick();
                            }
                        }
                    });
                }
            } else {
                button.setOnClickListener(new View.OnClickListener() {

                    public final void onClick(View view) {
                        // Never-show-again sets the record's flag first, then notifies by location
                        // the same way cancel does.
                        MessageDialogPresenter.recordNeverShowAgain(context, message);
                        if (message.getDisplayLocation().equals("inline_dashboard") || message.getDisplayLocation().equals("inline_cart")) {
                            MessageDialogPresenter.this.listener.notifyMessageInlineDialogCancelClick();
                        }
                        if (message.getDisplayLocation().equals("fullscreen_launch")) {
                            MessageDialogPresenter.this.listener.notifyMessageFullscreenDialogCancelClick();
                        }
                    }
                });
            }
        }
    }

    /**
     * Adds one dialog button at position 0, 1 or 2 as the positive, negative or neutral button;
     * any other position adds none. The listener is checked at click time, so with no listener a
     * click records nothing. The action codes match bindButtonClick, but here web and store only
     * pass the URL on, without recording a cancellation or calling the fullscreen callback. Cancel
     * and never-show-again dismiss the dialog after saving instead of notifying the listener.
     */
    private void addDialogButton(final Context context, AlertDialog.Builder builder, final MessageButton messageButton, final InlineMessage message, int position) {
        String buttonText = messageButton.getLabel();
        if (position == 0) {
            builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {

                public final void onClick(DialogInterface dialogInterface, int i) {
                    if (MessageDialogPresenter.this.listener != null) {
                        char c;
                        switch (messageButton.getAction().hashCode()) {
                            case -1367724422:
                                if (messageButton.getAction().equals("cancel")) {
                                    c = 3;
                                    break;
                                } else {
                                    c = 65535;
                                    break;
                                }
                            case 117588:
                                if (messageButton.getAction().equals("web")) {
                                    c = 0;
                                    break;
                                } else {
                                    c = 65535;
                                    break;
                                }
                            case 109770977:
                                if (messageButton.getAction().equals("store")) {
                                    c = 1;
                                    break;
                                } else {
                                    c = 65535;
                                    break;
                                }
                            case 473825905:
                                if (messageButton.getAction().equals("never-show-again")) {
                                    c = 2;
                                    break;
                                } else {
                                    c = 65535;
                                    break;
                                }
                            default:
                                c = 65535;
                                break;
                        }
                        // Web and store hand the button's URL to the listener, which is left to
                        // open the link.
                        if (c == 0) {
                            MessageDialogPresenter.this.listener.notifyMessageOpenWebLinkClicked(messageButton.getUrl());
                        } else if (c == 1) {
                            MessageDialogPresenter.this.listener.notifyMessageOpenStoreLinkClicked(messageButton.getUrl());
                        } else if (c != 2) {
                            if (c == 3) {
                                MessageDialogPresenter.recordCancelled(context, message);
                                // Cancel and never-show-again close the dialog themselves after
                                // saving; web and store make no dismiss call.
                                dialogInterface.dismiss();
                            }
                        } else {
                            MessageDialogPresenter.recordNeverShowAgain(context, message);
                            dialogInterface.dismiss();
                        }
                    }
                }
            });
        } else if (position == 1) {
            // Second button; its click handling is the same as the positive button's.
            builder.setNegativeButton(buttonText, new DialogInterface.OnClickListener() {

                public final void onClick(DialogInterface dialogInterface, int i) {
                    if (MessageDialogPresenter.this.listener != null) {
                        char c;
                        switch (messageButton.getAction().hashCode()) {
                            case -1367724422:
                                if (messageButton.getAction().equals("cancel")) {
                                    c = 3;
                                    break;
                                } else {
                                    c = 65535;
                                    break;
                                }
                            case 117588:
                                if (messageButton.getAction().equals("web")) {
                                    c = 0;
                                    break;
                                } else {
                                    c = 65535;
                                    break;
                                }
                            case 109770977:
                                if (messageButton.getAction().equals("store")) {
                                    c = 1;
                                    break;
                                } else {
                                    c = 65535;
                                    break;
                                }
                            case 473825905:
                                if (messageButton.getAction().equals("never-show-again")) {
                                    c = 2;
                                    break;
                                } else {
                                    c = 65535;
                                    break;
                                }
                            default:
                                c = 65535;
                                break;
                        }
                        if (c == 0) {
                            MessageDialogPresenter.this.listener.notifyMessageOpenWebLinkClicked(messageButton.getUrl());
                        } else if (c == 1) {
                            MessageDialogPresenter.this.listener.notifyMessageOpenStoreLinkClicked(messageButton.getUrl());
                        } else if (c != 2) {
                            if (c == 3) {
                                MessageDialogPresenter.recordCancelled(context, message);
                                dialogInterface.dismiss();
                            }
                        } else {
                            MessageDialogPresenter.recordNeverShowAgain(context, message);
                            dialogInterface.dismiss();
                        }
                    }
                }
            });
        }
        if (position == 2) {
            // Third button, handled the same way as the other two.
            builder.setNeutralButton(buttonText, new DialogInterface.OnClickListener() {

                public final void onClick(DialogInterface dialogInterface, int i) {
                    if (MessageDialogPresenter.this.listener != null) {
                        char c;
                        switch (messageButton.getAction().hashCode()) {
                            case -1367724422:
                                if (messageButton.getAction().equals("cancel")) {
                                    c = 3;
                                    break;
                                } else {
                                    c = 65535;
                                    break;
                                }
                            case 117588:
                                if (messageButton.getAction().equals("web")) {
                                    c = 0;
                                    break;
                                } else {
                                    c = 65535;
                                    break;
                                }
                            case 109770977:
                                if (messageButton.getAction().equals("store")) {
                                    c = 1;
                                    break;
                                } else {
                                    c = 65535;
                                    break;
                                }
                            case 473825905:
                                if (messageButton.getAction().equals("never-show-again")) {
                                    c = 2;
                                    break;
                                } else {
                                    c = 65535;
                                    break;
                                }
                            default:
                                c = 65535;
                                break;
                        }
                        if (c == 0) {
                            MessageDialogPresenter.this.listener.notifyMessageOpenWebLinkClicked(messageButton.getUrl());
                        } else if (c == 1) {
                            MessageDialogPresenter.this.listener.notifyMessageOpenStoreLinkClicked(messageButton.getUrl());
                        } else if (c != 2) {
                            if (c == 3) {
                                MessageDialogPresenter.recordCancelled(context, message);
                                dialogInterface.dismiss();
                            }
                        } else {
                            MessageDialogPresenter.recordNeverShowAgain(context, message);
                            dialogInterface.dismiss();
                        }
                    }
                }
            });
        }
    }

    /**
     * Stamps the message's record with the current server time and the session id from
     * preferences, then saves it through saveCancelled. SessionMessages.filterMessages compares
     * this session id with the current one and drops the message for the rest of the session. A
     * once message is dropped in later sessions too.
     */
    private static void recordCancelled(Context context, InlineMessage message) {
        // Dates come from server time rather than the device clock, which matches the period
        // bounds that filterMessages computes.
        Date cancelledDate = new Date(ServerTime.getServerTimeMillis(context));
        SessionMessages.getInstance();
        String sessionId = SessionMessages.getSessionId(context);
        MessageRecord record = getOrCreateRecord(message);
        // The message id is set on each save, so a record created here is tied to the message it
        // came from.
        record.setMessageId(message.getId());
        record.setSessionId(sessionId);
        record.setCancelledDate(cancelledDate);
        // Saved through saveCancelled, while shown and never-show-again records go through save.
        new MessageRecordStore(context, DatabaseProvider.getInstance(context)).saveCancelled(record);
    }

    /**
     * Stores the shown session in shownSessionId, whereas the same-session check in filterMessages
     * reads getSessionId, which recordCancelled sets. filterMessages uses the shown date for its
     * daily, weekly and monthly limits.
     */
    private static void recordShown(Context context, InlineMessage message) {
        Date today = new Date(ServerTime.getServerTimeMillis(context));
        SessionMessages.getInstance();
        String sessionId = SessionMessages.getSessionId(context);
        MessageRecord record = getOrCreateRecord(message);
        // Reuses the message's existing record when it has one, so fields such as the
        // never-show-again flag or the cancel session stay as loaded.
        record.setMessageId(message.getId());
        record.setShownDate(today);
        record.setShownSessionId(sessionId);
        new MessageRecordStore(context, DatabaseProvider.getInstance(context)).save(record);
    }

    /**
     * Sets only the flag, with no date or session; filterMessages then drops the message in every
     * session.
     */
    private static void recordNeverShowAgain(Context context, InlineMessage message) {
        MessageRecord record = getOrCreateRecord(message);
        record.setMessageId(message.getId());
        record.setNeverShowAgain(true);
        new MessageRecordStore(context, DatabaseProvider.getInstance(context)).save(record);
    }

    /**
     * A new record is not attached to the message, so each call for a message without a record
     * starts from an empty record that lacks any fields saved by earlier calls.
     */
    private static MessageRecord getOrCreateRecord(InlineMessage message) {
        if (message.getRecord() != null) {
            return message.getRecord();
        }
        return new MessageRecord();
    }
}
