package de.rendavia.mticket.model.order;

/**
 * A receipt: a message, and the URL of the receipt document when there is one.
 */
public class OrderMessage {
    private String message;
    private String url;

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }
}
