/*
 * Models one backend message with its display window, location, frequency, title, text and
 * buttons, plus a device-side MessageRecord kept beside it. Accessor names differ from field
 * names: the display location reads type, the frequency reads interval, the text reads content and
 * the buttons read actions. The two button helpers split the button list by the "cancel" action.
 */
package de.rendavia.mticket.model.message;

import java.util.ArrayList;
import java.util.List;

/**
 * A message of the backend, shown from "from" to "to" (milliseconds since the epoch) at its
 * display location ("dialog_launch", "fullscreen_launch", "inline_dashboard", "inline_cart"),
 * once, daily, weekly or monthly. The content may be HTML.
 */
public class InlineMessage {

    private String id;
    private long from;
    private long to;
    private String type;
    private String interval;
    private String title;
    private String content;
    private List<MessageButton> actions;

    /**
     * Transient, so Java serialisation and Gson's default settings skip it; a record is attached
     * only through setRecord.
     */
    private transient MessageRecord record;

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final long getFrom() {
        return from;
    }

    public final void setFrom(long from) {
        this.from = from;
    }

    public final long getTo() {
        return to;
    }

    public final void setTo(long to) {
        this.to = to;
    }

    public final String getDisplayLocation() {
        return type;
    }

    public final void setDisplayLocation(String type) {
        this.type = type;
    }

    /** "once", "daily", "weekly" or "monthly". */
    public final String getFrequency() {
        return interval;
    }

    public final void setFrequency(String interval) {
        this.interval = interval;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getText() {
        return content;
    }

    public final void setText(String content) {
        this.content = content;
    }

    public final List<MessageButton> getButtons() {
        return actions;
    }

    public final void setButtons(List<MessageButton> actions) {
        this.actions = actions;
    }

    /** The buttons other than cancel, or null without buttons. */
    public final List<MessageButton> getInlineButtons() {
        // Without buttons the result is null, not an empty list, so callers must test for null.
        if (actions == null) {
            return null;
        }
        // Sized to all buttons, since at most that many pass; a button with a null action is kept
        // because "cancel".equals(null) is false. Example: web, cancel, store yields web, store.
        List<MessageButton> buttons = new ArrayList<MessageButton>(actions.size());
        for (MessageButton button : actions) {
            if (!"cancel".equals(button.getAction())) {
                buttons.add(button);
            }
        }
        return buttons;
    }

    /** The first cancel button, or null. */
    public final MessageButton getCancelButton() {
        if (actions != null) {
            for (MessageButton button : actions) {
                // Returns the first match only; any further cancel button is ignored here and is
                // also left out of getInlineButtons.
                if ("cancel".equals(button.getAction())) {
                    return button;
                }
            }
        }
        return null;
    }

    public final MessageRecord getRecord() {
        return record;
    }

    public final void setRecord(MessageRecord record) {
        this.record = record;
    }
}
