/*
 * Builds error dialogs for failed requests and for plain error messages. buildErrorDialog starts
 * from the base builder titled R.string.error and lets getErrorMessage pick a title and text from
 * the response status code. An error dialog description sent with the response may then replace
 * the message and add up to three buttons. The server buttons are set after getErrorMessage has
 * run, so they replace the neutral default button. Where they take the positive slot, they also
 * replace the settings button added for status 4.
 */
package de.rendavia.mticket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;

import de.rendavia.mticket.action.ActionClickListener;
import de.rendavia.mticket.helpers.TextGraphics;
import de.rendavia.mticket.model.errordialog.ErrorDialogButton;
import de.rendavia.mticket.model.errordialog.ErrorDialogResponse;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rentero.mobile.android.R;

import java.util.List;

/**
 * Klasse zum Anzeigen von Fehlerdialogen.
 */
public class ErrorDialog extends BaseAlertDialog {

    private static final String TAG = "g";

    // Button positions by number of server-supplied buttons
    private static final int[][] BUTTON_LAYOUTS = new int[][] {
        new int[0],
        new int[] {
            DialogInterface.BUTTON_NEUTRAL
        },
        new int[] {
            DialogInterface.BUTTON_NEUTRAL,
            DialogInterface.BUTTON_POSITIVE
        },
        new int[] {
            DialogInterface.BUTTON_NEGATIVE,
            DialogInterface.BUTTON_NEUTRAL,
            DialogInterface.BUTTON_POSITIVE
        }
    };

    public ErrorDialog(Context context) {
        super(context);
    }

    public static Builder createErrorBuilder(Context context) {
        // This title is replaced when getErrorMessage is given the builder.
        return BaseAlertDialog.createBaseBuilder(context)
                .setTitle(R.string.error);
    }

    /**
     * Generiert einen {@link AlertDialog.Builder} für den gegebenen
     * HTTP-Status. 
     * 
     * @param context Der Activity-Context.
     * @param response Der anzuzeigende HTTP-Status
     * @return Ein {@link AlertDialog.Builder}, mit dem der Dialog erstellt wird.
     */
    public static Builder buildErrorDialog(Context context, HttpResponseStatus response) {
        final Builder builder = createErrorBuilder(context);
        // Called first so the builder already carries the status title; the server text below may
        // still replace the message.
        CharSequence message = getErrorMessage(context, response, builder);

        if (response.getErrorDialog() != null) {
            ErrorDialogResponse serverErrorDialog = 
                    response.getErrorDialog();
            if (serverErrorDialog.getMessage() != null) {
                message = serverErrorDialog.getMessage();
            }

            List<ErrorDialogButton> buttons =
                    serverErrorDialog.getButtons();
            // BUTTON_LAYOUTS is indexed by the button count, capped at its last entry. One button
            // goes to the neutral slot, two to neutral and positive, and three to negative,
            // neutral and positive. With more than three, only the first three are used; with
            // none, the builder's buttons stay as they are.
            int[] layout = BUTTON_LAYOUTS[
                    Math.min(buttons.size(), BUTTON_LAYOUTS.length - 1)];
 
            int buttonIndex = 0;
            for (int button : layout) {
                final ErrorDialogButton buttonResponse =
                        buttons.get(buttonIndex);

                final String label = buttonResponse.getLabel();
                final OnClickListener listener;
                // Only an "action" button gets a listener, built from its "identifier" parameter.
                // A "cancel" button or any other type gets null, so it only dismisses the dialog.
                if ("action".equals(buttonResponse.getType())) {
                    String identifier = (String) buttonResponse.getParameters().get(
                            "identifier");
                    listener = ActionClickListener.create(context, identifier);
                } else if ("cancel".equals(buttonResponse.getType())) {
                    listener = null;
                } else {
                    listener = null;
                }

                switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    builder.setPositiveButton(label, listener);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    builder.setNegativeButton(label, listener);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    builder.setNeutralButton(label, listener);
                    break;
                }

                // buttonIndex follows the position in the layout, so the n-th server button fills
                // the n-th slot.
                buttonIndex++;
            }
        }

        // Set at the end so a server message wins over the status text.
        builder.setMessage(message);

        return builder;
    }

    public static Builder buildMessageDialog(Context context, CharSequence message) {
        return createErrorBuilder(context).setMessage(message);
    }

    public static Builder buildMessageDialogById(Context context, int messageId) {
        return createErrorBuilder(context).setMessage(messageId);
    }

    /**
     * Ermittelt die Fehlermeldung zum Status und setzt, falls ein Builder
     * übergeben wird, dessen Titel.
     */
    public static CharSequence getErrorMessage(Context context, final HttpResponseStatus response,
            @Nullable Builder builder) {
        // Besides HTTP codes, the switch handles the codes 0 to 5 from the response. Any code not
        // listed, including other HTTP errors, falls to the generic unknown-error title and text.
        final int statusCode = response.getStatusCode();
        int title;
        int text;
        boolean message_regarding_internet_connection = false;
        switch (statusCode) {
        case 0:
            title = R.string.error_network_unreachable_title;
            text = R.string.error_network_unreachable;
            break;

        case 2:
            title = R.string.error_network_unreachable_title;
            text = R.string.error_network_connection_timeout;
            break;

        case 3:
            title = R.string.error_network_unreachable_title;
            text = R.string.error_network_socket_timeout;
            break;

        case 1:
            title = R.string.error_network_unreachable_title;
            text = R.string.error_network_no_http_response;
            break;

        case 500:
            title = R.string.error_internal_server_error_title;
            text = R.string.error_internal_server_error;
            break;

        case 401:
            title = R.string.error_wrong_auth_title;
            text = R.string.error_wrong_auth;
            break;

        case 400:
            title = R.string.error_unknown_error_occured_title;
            text = R.string.error_request_structure_wrong;
            break;

        case 5:
            title = R.string.error_network_unreachable_title;
            text = R.string.error_invalid_signature;
            break;

        case 409:
            title = R.string.error_app_version_outdated_title;
            text = R.string.error_app_version_outdated;
            break;

        case 410:
            title = R.string.error_app_version_outdated_title;
            text = R.string.error_os_version_outdated;
            break;

        case 503:
            title = R.string.error_system_maintenance_title;
            text = R.string.error_system_maintenance;
            break;

        case 404:
            title = R.string.error_network_unreachable_title;
            text = R.string.error_not_found;
            break;

        case 4:
            title = R.string.error_network_unreachable_title;
            text = R.string.error_network_no_internet;
            // Only this case adds a button, the settings one below.
            message_regarding_internet_connection = true;
            break;
        default:
            title = R.string.error_unknown_error_occured_title;
            text = R.string.error_unknown_error_occured;
            break;
        }

        // Without a builder only the message is computed, so callers can get the text without a
        // dialog.
        if (builder != null) {
            builder.setTitle(title);

            if (message_regarding_internet_connection) {
                // Takes the positive slot; a server layout with two or three buttons, set later in
                // buildErrorDialog, overrides it.
                builder.setPositiveButton(R.string.dialog_settings,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system Wi-Fi settings screen from the context passed in.
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        context.startActivity(intent);
                    }
                });
            }
        }

        CharSequence message = context.getText(text);
        // The server's own message replaces the status text only when TextGraphics.hasGraphicText
        // accepts it.
        if (TextGraphics.hasGraphicText(response.getServerMessage())) {
            message = response.getServerMessage();
        }
        return message;
    }

    @Override
    @Deprecated
    protected void onCreate(Bundle savedInstanceState) {
        // Only delegates, so the BaseAlertDialog setup of title, message and positive button still
        // runs.
        super.onCreate(savedInstanceState);
    }
}
