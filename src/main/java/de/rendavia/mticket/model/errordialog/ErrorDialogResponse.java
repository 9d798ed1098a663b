package de.rendavia.mticket.model.errordialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The error dialog a failed request's body describes: a message and up to three buttons.
 */
public class ErrorDialogResponse implements Serializable {

    private String message;
    private List<ErrorDialogButton> buttons = new ArrayList<ErrorDialogButton>();

    public final String getMessage() {
        return message;
    }

    public final List<ErrorDialogButton> getButtons() {
        return buttons;
    }
}
