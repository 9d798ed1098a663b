package de.rendavia.mticket.model.message;

import java.util.Date;

/**
 * What the device did with a message: when and in which session it was last shown, when and in
 * which session it was last cancelled, and whether it is never to be shown again.
 */
public class MessageRecord {

    private String messageId;
    private Date shownDate;
    private String shownSessionId;
    /** Session in which the message was last cancelled. */
    private String sessionId;
    private Date cancelledDate;
    private boolean neverShowAgain;

    public final String getMessageId() {
        return messageId;
    }

    public final void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public final Date getShownDate() {
        return shownDate;
    }

    public final void setShownDate(Date shownDate) {
        this.shownDate = shownDate;
    }

    public final String getShownSessionId() {
        return shownSessionId;
    }

    public final void setShownSessionId(String shownSessionId) {
        this.shownSessionId = shownSessionId;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public final Date getCancelledDate() {
        return cancelledDate;
    }

    public final void setCancelledDate(Date cancelledDate) {
        this.cancelledDate = cancelledDate;
    }

    public final boolean isNeverShowAgain() {
        return neverShowAgain;
    }

    public final void setNeverShowAgain(boolean neverShowAgain) {
        this.neverShowAgain = neverShowAgain;
    }
}
