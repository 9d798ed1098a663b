/*
 * Callbacks the message presenter fires for link buttons and for closing fullscreen or inline
 * messages.
 */
package de.rendavia.mticket;

public interface MessageActionListener {
    void notifyMessageFullscreenDialogCancelClick();

    void notifyMessageInlineDialogCancelClick();

    void notifyMessageOpenStoreLinkClicked(String str);

    void notifyMessageOpenWebLinkClicked(String str);
}
