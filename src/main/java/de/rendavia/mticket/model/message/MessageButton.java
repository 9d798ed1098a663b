package de.rendavia.mticket.model.message;

/**
 * A button of a message. The action is "web" or "store" (open the url), "never-show-again" or
 * "cancel".
 */
public class MessageButton {

    private String label;
    private String action;
    private String url;

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getAction() {
        return action;
    }

    public final void setAction(String action) {
        this.action = action;
    }

    public final String getUrl() {
        return url;
    }
}
