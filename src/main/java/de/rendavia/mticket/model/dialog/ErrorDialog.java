package de.rendavia.mticket.model.dialog;

import de.rendavia.mticket.model.errordialog.ErrorDialogResponse;

/**
 * The error dialog of a failed request's body, under the name the request reads it by.
 */
public class ErrorDialog extends ErrorDialogResponse {
}
