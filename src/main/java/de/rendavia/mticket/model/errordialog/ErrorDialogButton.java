package de.rendavia.mticket.model.errordialog;

import java.io.Serializable;
import java.util.Map;

/**
 * A button of a server error dialog. Type "action" runs the action named by the parameter
 * "identifier"; type "cancel" closes the dialog.
 */
public class ErrorDialogButton implements Serializable {

    private String label;
    private String type;
    private Map<String, Object> parameters;

    public final String getLabel() {
        return label;
    }

    public final String getType() {
        return type;
    }

    public final Map<String, Object> getParameters() {
        return parameters;
    }
}
